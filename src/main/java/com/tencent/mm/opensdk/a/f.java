package com.tencent.mm.opensdk.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One report event: its name and the time it happened, in milliseconds.
 */
public class f
{
  private final String name;
  private final long time;

  public f(String name, long time)
  {
    this.name = name;
    this.time = time;
  }

  /**
   * The event as JSON, or null when it has no name to report.
   */
  public JSONObject toJson()
  {
    if (this.name == null)
      return null;
    try
    {
      return new JSONObject().put("event", this.name).put("time", this.time);
    }
    catch (JSONException error)
    {
      return null;
    }
  }
}

package com.tencent.mm.opensdk.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One report event: its name and the time it happened, in milliseconds.
 */
public class f
{
  private final String a;
  private final long b;

  public f(String name, long time)
  {
    this.a = name;
    this.b = time;
  }

  /**
   * The event as JSON, or null when it has no name to report.
   */
  public JSONObject b()
  {
    if (this.a == null)
      return null;
    try
    {
      return new JSONObject().put("event", this.a).put("time", this.b);
    }
    catch (JSONException error)
    {
      return null;
    }
  }
}

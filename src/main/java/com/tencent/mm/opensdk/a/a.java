package com.tencent.mm.opensdk.a;

import java.util.List;

/**
 * The report calls of b: send or queue events, and post the queue.
 */
public abstract interface a
{
  public abstract void a(List<f> events, boolean sendNow);

  public abstract void flush();
}

package com.tencent.mm.opensdk.a;

import java.util.List;

/**
 * The report calls of b: send or queue events, and post the queue.
 */
public interface a
{
  void a(List<f> events, boolean sendNow);

  void flush();
}

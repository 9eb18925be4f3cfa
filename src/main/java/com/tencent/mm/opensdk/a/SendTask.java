package com.tencent.mm.opensdk.a;

import java.util.List;

/**
 * Posts a copied list of events on b's pool.
 */
final class SendTask
  implements Runnable
{
  private final List<f> events;

  SendTask(b reporter, List<f> events)
  {
    this.events = events;
  }

  public final void run()
  {
    b.sendCopy(this.events);
  }
}

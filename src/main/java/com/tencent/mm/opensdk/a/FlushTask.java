package com.tencent.mm.opensdk.a;

/**
 * Drains b's queue and posts it on b's pool.
 */
final class FlushTask
  implements Runnable
{
  private final b reporter;

  FlushTask(b reporter)
  {
    this.reporter = reporter;
  }

  public final void run()
  {
    b.sendQueue(this.reporter);
  }
}

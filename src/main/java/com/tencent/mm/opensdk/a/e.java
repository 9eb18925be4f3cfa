package com.tencent.mm.opensdk.a;

/**
 * Drains b's queue and posts it on b's pool.
 */
final class e
  implements Runnable
{
  private final b a;

  e(b reporter)
  {
    this.a = reporter;
  }

  public final void run()
  {
    b.access$14900(this.a);
  }
}

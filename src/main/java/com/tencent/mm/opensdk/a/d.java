package com.tencent.mm.opensdk.a;

import java.util.List;

/**
 * Posts a copied list of events on b's pool.
 */
final class d
  implements Runnable
{
  private final List<f> a;

  d(b reporter, List<f> events)
  {
    this.a = events;
  }

  public final void run()
  {
    b.access$15000(this.a);
  }
}

package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;

/**
 * Makes b's pool threads as daemons, so the pool never keeps the process alive.
 */
final class ReportThreadFactory
  implements ThreadFactory
{
  ReportThreadFactory(b reporter)
  {
  }

  public final Thread newThread(Runnable runnable)
  {
    Thread thread = new Thread(runnable, "MicroMsg.SDK.PayReport");
    thread.setDaemon(true);
    return thread;
  }
}

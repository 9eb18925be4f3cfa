/*
 * Collects report events and posts them as a URL-encoded JSON array to a fixed report endpoint.
 * a() either copies the events and hands them to a two-thread pool to send at once, or appends
 * them to a shared queue capped at 200; flush() submits a task to the same pool. sendQueue copies
 * and empties the queue under its lock and sends outside the lock, so adding events never waits on
 * the network. Sending errors are caught and logged or ignored rather than thrown to the caller.
 */
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class b
  implements a
{
  // Events waiting for the next flush; only the newest 200 are kept
  final List<f> queue;
  private final ExecutorService executor;

  public b()
  {
    this.queue = new ArrayList<f>();
    this.executor = Executors.newFixedThreadPool(2, new ReportThreadFactory(this));
  }

  static void sendQueue(b reporter)
  {
    List<f> pending;
    synchronized (reporter.queue)
    {
      // An empty queue sends nothing, so a flush with no events makes no request.
      if (reporter.queue.isEmpty())
        return;
      // Working from the copy leaves the queue free for a() while the request runs.
      pending = new ArrayList<f>(reporter.queue);
      reporter.queue.clear();
    }
    send(pending);
  }

  static void sendCopy(List<f> events)
  {
    send(events);
  }

  private static void send(List<f> events)
  {
    String eventsJson = buildEventsJson(events);
    if (eventsJson == null)
      return;
    // The JSON is URL-encoded, so an array such as "[{}]" goes out as events=%5B%7B%7D%5D.
    String body = buildBody(eventsJson);
    if (body != null)
      post(body);
  }

  private static String buildEventsJson(List<f> events)
  {
    try
    {
      JSONArray eventArray = new JSONArray();
      for (int i = 0; i < events.size(); i++)
      {
        f event = events.get(i);
        // Null events and those whose toJson() gives null are skipped; if none remain, null means
        // no request.
        if (event == null)
          continue;
        JSONObject eventJson = event.toJson();
        if (eventJson == null)
          continue;
        eventArray.put(eventJson);
      }
      if (eventArray.length() == 0)
        return null;
      return eventArray.toString();
    }
    catch (Throwable error)
    {
      Log.w("MicroMsg.SDK.PayReport", "buildEventsJson fail: " + error.getMessage());
      return null;
    }
  }

  // Reads the response stream to its end and closes it, ignoring any errors
  private static void drain(InputStream in)
  {
    if (in == null)
      return;
    try
    {
      byte[] buffer = new byte[512];
      while (in.read(buffer) != -1)
      {
      }
    }
    catch (Throwable ignored)
    {
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (Throwable ignored)
      {
      }
    }
  }

  private static String buildBody(String eventsJson)
  {
    try
    {
      return "keyid=" + URLEncoder.encode("YOUR_REPORT_KEY_ID", "UTF-8") + "&events=" + URLEncoder.encode(eventsJson, "UTF-8");
    }
    catch (Throwable error)
    {
      Log.w("MicroMsg.SDK.PayReport", "buildBody fail: " + error.getMessage());
      return null;
    }
  }

  private static boolean post(String body)
  {
    HttpURLConnection connection = null;
    OutputStream out = null;
    try
    {
      connection = (HttpURLConnection) new URL("https://log.wechatpay.cn/mmpayendpointreport/opensdkreport").openConnection();
      connection.setRequestMethod("POST");
      // Connecting and reading each give up after 5000 ms.
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      boolean success = true;
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      byte[] bytes = body.getBytes("UTF-8");
      connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
      out = connection.getOutputStream();
      out.write(bytes);
      out.flush();
      int responseCode = connection.getResponseCode();
      // Only 2xx counts as success: 204 succeeds, while 301 or 500 fail and log the code.
      if (responseCode < 200 || responseCode >= 300)
        success = false;
      // On failure the response is read from the error stream, because getInputStream throws for
      // error status codes.
      drain(success ? connection.getInputStream() : connection.getErrorStream());
      if (!success)
        Log.w("MicroMsg.SDK.PayReport", "report http code=" + responseCode);
      return success;
    }
    catch (IOException ioError)
    {
      Log.w("MicroMsg.SDK.PayReport", "report io ex: " + ioError.getMessage());
      return false;
    }
    catch (Throwable error)
    {
      Log.w("MicroMsg.SDK.PayReport", "report ex: " + error.getMessage());
      return false;
    }
    finally
    {
      if (out != null)
      {
        try
        {
          out.close();
        }
        catch (Throwable ignored)
        {
        }
      }
      if (connection != null)
      {
        try
        {
          connection.disconnect();
        }
        catch (Throwable ignored)
        {
        }
      }
    }
  }

  public final void a(List<f> events, boolean sendNow)
  {
    if (events == null || events.isEmpty())
      return;
    try
    {
      if (sendNow)
      {
        // The copy keeps later changes to the caller's list from altering what the task sends.
        ArrayList<f> copy = new ArrayList<f>(events);
        this.executor.execute(new SendTask(this, copy));
        return;
      }
      synchronized (this.queue)
      {
        this.queue.addAll(events);
        // With 190 queued and 15 added, the size is 205, and the five oldest are removed from the
        // front.
        while (this.queue.size() > 200)
          this.queue.remove(0);
      }
    }
    catch (Throwable error)
    {
      Log.w("MicroMsg.SDK.PayReport", "report drop: " + error.getMessage());
    }
  }

  public final void flush()
  {
    try
    {
      // Runs the flush on the pool so the caller returns at once; a rejected submission is only
      // logged.
      this.executor.execute(new FlushTask(this));
    }
    catch (Throwable error)
    {
      Log.w("MicroMsg.SDK.PayReport", "flush drop: " + error.getMessage());
    }
  }
}

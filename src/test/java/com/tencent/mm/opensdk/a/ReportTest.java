/*
 * Tests b, the report sender, against a local HTTPS receiver that queues each posted body. Events
 * sent immediately are posted at once as a copy; queued events wait for flush, which posts the
 * newest 200 and empties the queue. Events without JSON are dropped, empty lists post nothing, and
 * a server error is neither sent again nor thrown on the worker thread.
 */
package com.tencent.mm.opensdk.a;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * b's endpoint host is pointed at this machine by the hosts file in surefire's argLine; a receiver
 * on port 443, with a certificate made here and trusted by the client, records each posted body.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * The name the certificate is issued for; it must match the host that b connects to.
     */
    static final String HOST = "log.wechatpay.cn";
    final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    final List<Throwable> uncaught = new ArrayList<>();
    /**
     * Volatile because the receiver's thread reads the status that the test thread sets.
     */
    volatile int status = 200;
    HttpsServer receiver;
    /**
     * Kept across the tests in this JVM, so keytool runs only once.
     */
    private static SSLContext tls;

    /** Made once: a certificate for HOST that both the receiver and the client use. */
    static SSLContext tls() throws Exception {
        if (tls != null) return tls;
        File store = File.createTempFile("receiver", ".p12");
        // keytool will not write a key into an existing empty file, so the temporary file is
        // deleted and only its name is kept.
        store.delete();
        // Creates an RSA key pair whose certificate names HOST both as its common name and as a
        // DNS subject alternative name, which is what hostname verification checks.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "receiver", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=" + HOST,
                "-ext", "san=dns:" + HOST, "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store also serves as the trust store, so the client accepts the self-signed
        // certificate.
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls = context;
    }

    @Before
    public void startReceiver() throws Exception {
        SSLContext context = tls();
        // Every HttpsURLConnection created after this, including b's, uses this trust.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        receiver = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        receiver.setHttpsConfigurator(new HttpsConfigurator(context));
        receiver.createContext("/mmpayendpointreport/opensdkreport", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        receiver.start();
        // Uncaught errors on worker threads are collected, so a test can assert that none
        // occurred.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
    }

    @After
    public void stopReceiver() {
        receiver.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    static String body(String eventsJson) throws Exception {
        // The expected body: the form-encoded keyid and the events JSON array.
        return "keyid=" + URLEncoder.encode("YOUR_REPORT_KEY_ID", "UTF-8") + "&events=" + URLEncoder.encode(eventsJson, "UTF-8");
    }

    static String json(int from, int to) {
        StringBuilder events = new StringBuilder();
        // Example: json(0, 2) gives [{"event":"e0","time":0},{"event":"e1","time":1}], the same
        // field order that f.toJson produces.
        for (int i = from; i < to; i++) events.append(i > from ? "," : "").append("{\"event\":\"e").append(i).append("\",\"time\":").append(i).append('}');
        return "[" + events + "]";
    }

    static List<f> events(int from, int to) {
        List<f> events = new ArrayList<>();
        for (int i = from; i < to; i++) events.add(new f("e" + i, i));
        return events;
    }

    String next() throws Exception {
        // Waits up to ten seconds for a post to arrive.
        return bodies.poll(10, TimeUnit.SECONDS);
    }

    String nothingMore() throws Exception {
        // A short wait that shows nothing more was posted.
        return bodies.poll(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void sendNowPostsACopyAtOnce() throws Exception {
        List<f> events = events(0, 1);
        new b().a(events, true);
        // Adding to the list after the call does not reach the body, which shows the list was
        // copied first.
        events.add(new f("late", 9));
        assertEquals(body(json(0, 1)), next());
    }

    @Test
    public void queuedEventsWaitForFlushAndKeepTheNewest200() throws Exception {
        b reporter = new b();
        // Of 250 queued events, only the newest 200, e50 to e249, are posted.
        reporter.a(events(0, 250), false);
        assertNull(nothingMore());
        reporter.flush();
        assertEquals(body(json(50, 250)), next());
        // The first flush emptied the queue, so this flush posts nothing.
        reporter.flush();
        assertNull(nothingMore());
    }

    @Test
    public void eventsWithoutJsonAreLeftOutAndEmptyListsPostNothing() throws Exception {
        b reporter = new b();
        // A null entry and an event without a name produce no JSON and are left out of the post.
        reporter.a(Arrays.asList(null, new f(null, 1), new f("e2", 2)), true);
        assertEquals(body(json(2, 3)), next());
        reporter.a(Arrays.asList(null, new f(null, 3)), true);
        reporter.a(new ArrayList<f>(), true);
        reporter.a(null, true);
        assertNull(nothingMore());
    }

    @Test
    public void serverErrorIsNotSentAgain() throws Exception {
        // A 500 status is not posted again by a later flush and raises nothing on the pool thread.
        status = 500;
        b reporter = new b();
        reporter.a(events(0, 1), true);
        assertEquals(body(json(0, 1)), next());
        reporter.flush();
        assertNull(nothingMore());
        assertTrue(uncaught.isEmpty());
    }
}

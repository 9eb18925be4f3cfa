/*
 * Shared Robolectric base for the app tests: before each test it resets the SDKManager singleton,
 * the room id, the install permission and FileProvider's cache, and it captures standard output so
 * that unity() returns what the activity printed. Static helpers play the system's part: signApp
 * and apk give the installed app and a downloaded file their signers and versions in the shadow
 * package manager. answer delivers a result to an opened screen and waits for any threads it
 * starts, and launch builds MainActivity through its full setup.
 */
package com.talrolia.apple5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.jalderen.sdk.SDKManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as Android does, in a fresh process, and records what the Unity stand-in prints. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void freshProcess() {
        // Clearing the static singleton makes SDKManager.me() build a new registry, so APIs added
        // in one test do not carry into the next.
        ReflectionHelpers.setStaticField(SDKManager.class, "instance", null);
        MainActivity._roomid = "";
        // Each test starts without permission to install unknown apps; tests that need it grant it
        // themselves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        // FileProvider caches its path strategy per authority; clearing the cache makes each test
        // build it again from the current application.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Autoflush writes each println straight into the buffer that unity() reads.
        System.setOut(new PrintStream(unity, true));
    }

    @After
    public void restoreOut() {
        System.setOut(out);
    }

    /**
     * KEY signs the installed app through signApp and the downloads meant to match it; OTHER_KEY
     * gives a download a different signer.
     */
    static final Signature KEY = new Signature("0a0b0c"), OTHER_KEY = new Signature("0d0e0f");

    static SigningInfo signedBy(Signature key) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {key});
        return info;
    }

    /** Gives the installed app the signer KEY. */
    static void signApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Edits the package info the shadow package manager keeps for the app itself, so later
        // signer checks compare against KEY.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy(KEY);
    }

    /** Unity's download: a file in the app's files directory that the system reads as this app at version. */
    static File apk(String name, long version, Signature key) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), name);
        // One byte keeps the file non-empty; the package info for it comes from the archive info
        // registered below, not from its content.
        Files.write(file.toPath(), new byte[] {1});
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.setLongVersionCode(version);
        info.signingInfo = signedBy(key);
        // Registered under the canonical path, so a lookup by the resolved path of the file finds
        // it.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getCanonicalPath(), info);
        return file;
    }

    /** The screen the activity opened returns code and data; a worker thread this starts is awaited. */
    static void answer(Activity activity, Intent screen, int code, Intent data) throws Exception {
        // Takes a snapshot of the running threads before the result is delivered; any thread that
        // appears afterwards was started while handling the result and is joined for up to ten
        // seconds, so its work finishes before the main looper is drained.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        shadowOf(activity).receiveResult(screen, code, data);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join(10000);
        }
        // Runs the tasks posted to the main looper, including any that those workers posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JPEG of the given size, written to file. */
    static File jpeg(File file, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // does.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity = controller.get();
    }

    /** The lines the Unity stand-in printed since the last call. */
    String unity() {
        String lines = unity.toString().trim();
        // Resetting empties the buffer, so each call returns only the lines printed since the
        // previous call.
        unity.reset();
        return lines;
    }
}

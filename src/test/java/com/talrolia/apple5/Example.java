/*
 * The start: plays Unity's part. MainActivity is launched under Robolectric (through the room link
 * given as the argument, if any), then each line of standard input is one command: `__name args`
 * calls MainActivity's method of that name and prints what it returns; the host commands play the
 * system's part (see README). The installed app is given a signer, so that an update has one to
 * match.
 */
package com.talrolia.apple5;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.constants.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    /**
     * The optional room link travels through a system property, because JUnitCore creates the test
     * class itself and passes no arguments to it.
     */
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("example.link", args[0]);
        // Runs the single test, prints each failure's trace to standard error and exits with 0
        // only when the test succeeded.
        Result result = new JUnitCore().run(Example.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    ActivityController<MainActivity> controller;
    /**
     * The most recent screen the activity started for a result; the result command answers this
     * screen.
     */
    Intent lastScreen;

    @Test
    public void run() throws Exception {
        String link = System.getProperty("example.link", "");
        // With no link the activity starts as it would from the launcher; otherwise it starts as a
        // VIEW of the link.
        Intent launch = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : AppTest.view(link);
        // Signing the app before launch gives later apk downloads a signer to match.
        AppTest.signApp();
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Reads commands until the end of input and skips blank lines.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                command(line);
            } catch (Exception e) {
                // A reflective call wraps the method's exception, so its cause is printed; an
                // error ends only that command, not the loop.
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            // Drains the main looper after every command, so that posted work and its output
            // appear before the next line is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes every screen opened for a result during the command and keeps the last one.
            for (IntentForResult opened; (opened = shadowOf(controller.get()).getNextStartedActivityForResult()) != null; ) {
                lastScreen = opened.intent;
            }
        }
        // At the end of input the activity is paused, stopped and destroyed in order.
        controller.pause().stop().destroy();
    }

    void command(String line) throws Exception {
        // Example: "battery 30 200" splits into the command and two numbers; a missing argument
        // makes the index throw, and the loop reports that as an error.
        String[] words = line.split("\\s+");
        Context app = RuntimeEnvironment.getApplication();
        switch (words[0]) {
            case "link":
                // Delivers a new VIEW intent to the running activity, as when a room link is
                // opened while the app is already up.
                controller.newIntent(AppTest.view(words[1]));
                return;
            case "battery":
                // A sticky broadcast reaches the registered receiver now and also any receiver
                // registered later.
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(words[1]))
                        .putExtra(BatteryManager.EXTRA_SCALE, Integer.parseInt(words[2])));
                return;
            case "clipboard":
                ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
                // Prints the first clip item; with no clip set, getPrimaryClip returns null, and
                // the loop reports the resulting error.
                System.out.println(cm.getPrimaryClip().getItemAt(0).getText());
                return;
            case "recreate":
                controller.recreate();
                return;
            case "wechat":
                // Without a number, WeChat is installed at the SDK's own Build.SDK_INT; a number
                // such as 0 installs an older version.
                WeChatApp.install(words.length > 1 ? Integer.parseInt(words[1]) : Build.SDK_INT);
                return;
            case "apk":
                // Prints the created file's path; a fourth word "other" signs the file with
                // OTHER_KEY, and any other fourth word or none signs it with KEY.
                System.out.println(AppTest.apk(words[1], Long.parseLong(words[2]),
                        words.length > 3 && words[3].equals("other") ? AppTest.OTHER_KEY : AppTest.KEY).getPath());
                return;
            case "grant":
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                return;
            case "result":
                // Answers lastScreen with the given code; a path given as the third word becomes
                // the result's file URI, as a picked file would.
                AppTest.answer(controller.get(), lastScreen, Integer.parseInt(words[1]),
                        words.length > 2 ? new Intent().setData(Uri.fromFile(new File(words[2]))) : null);
                return;
            case "reply":
                WeChatApp.reply(Integer.parseInt(words[1]));
                return;
        }
        // Any other first word names a MainActivity method, which is called with the rest of the
        // line as its arguments.
        for (Method method : MainActivity.class.getDeclaredMethods()) {
            if (!method.getName().equals(words[0])) continue;
            Class<?>[] types = method.getParameterTypes();
            // Splitting into at most one piece more than the parameter count keeps the last
            // argument whole. Example: for (int, String), "__auth 1 some text" gives "1" and "some
            // text".
            String[] values = line.split("\\s+", types.length + 1);
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // A missing argument becomes an empty string, which fails to parse for int or long
                // parameters; other parameter types receive the string as it is.
                String value = i + 1 < values.length ? values[i + 1] : "";
                args[i] = types[i] == int.class ? Integer.valueOf(value)
                        : types[i] == long.class ? Long.valueOf(value) : value;
            }
            // The bridge methods may be private, so access is opened first.
            method.setAccessible(true);
            Object result = method.invoke(controller.get(), args);
            // Prints the return value, null included; void methods print nothing.
            if (method.getReturnType() != void.class) System.out.println(result);
            return;
        }
        System.out.println("unknown command: " + words[0]);
    }
}

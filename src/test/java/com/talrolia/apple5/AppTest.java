package com.talrolia.apple5;

import android.content.Intent;
import android.net.Uri;

import com.jalderen.sdk.SDKManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as Android does and records what the Unity stand-in prints. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(SDKManager.class, "instance", null);
        MainActivity._roomid = "";
        System.setOut(new PrintStream(unity, true));
    }

    @After
    public void restoreOut() {
        System.setOut(out);
    }

    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity = controller.get();
    }

    /** The lines the Unity stand-in printed since the last call. */
    String unity() {
        String lines = unity.toString().trim();
        unity.reset();
        return lines;
    }
}

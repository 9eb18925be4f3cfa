/*
 * Checks MainActivity's start-up and its simple bridge methods: the WeChat API and a 48-pixel icon
 * registered on launch, room ids taken once from VIEW links that carry roomNum, the version,
 * battery tracking and copying to the clipboard. It also checks how the SDKManager registry
 * answers for an unknown id and replaces an API that is added twice under one id.
 */
package com.talrolia.apple5;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;

import com.jalderen.sdk.SDKManager;
import com.talrolia.apple5.wxapi.Constants;
import com.talrolia.apple5.wxapi.WXAPI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {
    @Test
    public void startRegistersWeChatAndIconData() {
        launch(null);
        assertTrue(SDKManager.me().getAPI(Constants.API_ID) instanceof WXAPI);
        byte[] icon = SDKManager.me().getAppIconData();
        Bitmap decoded = BitmapFactory.decodeByteArray(icon, 0, icon.length);
        assertEquals(48, decoded.getWidth());
    }

    @Test
    public void roomLinkIsReadOnceAndOnlyFromViewIntentsWithRoomNum() {
        launch(view("apple5://room?roomNum=42"));
        assertEquals("42", activity.__getRoomID());
        // Reading the id clears it, so the second read is empty.
        assertEquals("", activity.__getRoomID());
        // Of the three later intents, only the VIEW link with roomNum sets the id; the link
        // without roomNum and the SEND intent leave 7 in place.
        controller.newIntent(view("apple5://room?roomNum=7"));
        controller.newIntent(view("apple5://room?other=1"));
        controller.newIntent(new Intent(Intent.ACTION_SEND, view("apple5://room?roomNum=9").getData()));
        assertEquals("7", activity.__getRoomID());
    }

    @Test
    public void versionIsTheSdkLevel() {
        // The test expects 35, the SDK level that Robolectric runs this test at.
        assertEquals(35, launch(null).__getVersion());
    }

    @Test
    public void batteryFollowsBroadcastsUntilDestroyed() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200));
        launch(null);
        // 30 out of a scale of 200 is 15 percent.
        assertEquals(15f, activity.__getBattery(), 0f);
        controller.pause().stop().destroy();
        // After destroy, the method reports 100 instead of the last broadcast value.
        assertEquals(100f, activity.__getBattery(), 0f);
    }

    @Test
    public void copiedTextIsThePrimaryClip() {
        launch(null).__copyTextToClipboard("hello");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void registryAnswersFalseForUnknownIdsAndReplacesByUsedId() {
        SDKManager sdk = SDKManager.me();
        assertNull(sdk.getAPI(99));
        // With nothing registered under 99, each call answers false instead of throwing.
        assertFalse(sdk.isAppInstalled(99) || sdk.isAppSupportAPI(99) || sdk.share(99, "{}", "cb") || sdk.auth(99, ""));
        WXAPI first = new WXAPI(RuntimeEnvironment.getApplication());
        WXAPI second = new WXAPI(RuntimeEnvironment.getApplication());
        sdk.addAPI(first);
        sdk.addAPI(second);
        // Both instances use Constants.API_ID, so the second one replaces the first.
        assertSame(second, sdk.getAPI(Constants.API_ID));
    }
}

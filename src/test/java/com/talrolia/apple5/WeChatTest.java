/*
 * Tests WeChat login and sharing through WeChatApp, which installs WeChat at a chosen SDK version,
 * returns the last request sent to it and replies with an error code. The login tests check that
 * the reply's code reaches Unity as WXGetToken, and that a missing or old WeChat, a cancel, a
 * failure, or a foreign, late or repeated reply each give their own WXAuthError. The share tests
 * check the request built from JSON, and that the callback fires only on success and is cleared
 * afterwards.
 */
package com.talrolia.apple5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import com.jalderen.sdk.SDKManager;
import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WeChatTest extends AppTest {
    /**
     * A webpage share to scene 0, which the test reads as the chat session.
     */
    static final String WEBPAGE = "{\"title\":\"T\",\"description\":\"D\",\"scene\":0,"
            + "\"mediaObject\":{\"type\":0,\"url\":\"https://example.org/room/7\"}}";

    /**
     * An image share to scene 1, the timeline, naming a directory and a file name; the image test
     * places shot.jpg and shot_thumb.jpg in that directory.
     */
    static String image(String path, String filename) {
        return "{\"title\":\"T\",\"description\":\"D\",\"scene\":1,\"mediaObject\":{\"type\":1,\"path\":\""
                + path + "\",\"filename\":\"" + filename + "\"}}";
    }

    MainActivity withWeChat() throws Exception {
        WeChatApp.install(Build.SDK_INT);
        return launch(null);
    }

    @Test
    public void loginGivesTheAnswersCode() throws Exception {
        withWeChat().__auth(1, "x");
        // reply returns the code it sent, so the test can compare it.
        String code = WeChatApp.reply(0);
        assertEquals("Core.WXGetToken(" + code + ")", unity());
    }

    @Test
    public void loginNeedsAnInstalledSupportedWeChat() throws Exception {
        launch(null).__auth(1, "x");
        assertEquals("Core.WXAuthError(not_installed)", unity());
        // Version 0 counts as installed but too old for the login call.
        WeChatApp.install(0);
        activity.__auth(1, "x");
        assertEquals("Core.WXAuthError(unsupported)", unity());
    }

    @Test
    public void loginErrorsTellCancelFromFailure() throws Exception {
        withWeChat().__auth(1, "x");
        WeChatApp.reply(-2);
        assertEquals("Core.WXAuthError(cancelled)", unity());
        activity.__auth(1, "x");
        WeChatApp.reply(-1);
        assertEquals("Core.WXAuthError(authorization_failed)", unity());
    }

    @Test
    public void loginRejectsForeignLateAndRepeatedAnswers() throws Exception {
        SharedPreferences auth = withWeChat().getSharedPreferences("wechat_auth", Context.MODE_PRIVATE);
        activity.__auth(1, "x");
        // Changing the stored state so it no longer matches the request's state makes the reply
        // invalid.
        auth.edit().putString("state", "another").commit();
        WeChatApp.reply(0);
        activity.__auth(1, "x");
        // Backdating the request's creation time by 181 seconds makes the reply too late.
        auth.edit().putLong("created", System.currentTimeMillis() - 181000).commit();
        WeChatApp.reply(0);
        assertEquals("Core.WXAuthError(invalid_state)\nCore.WXAuthError(invalid_state)", unity());
        activity.__auth(1, "x");
        String code = WeChatApp.reply(0);
        // The same request answered twice: the first reply gives the token and the second is
        // refused, so each state is accepted only once.
        WeChatApp.reply(0);
        assertEquals("Core.WXGetToken(" + code + ")\nCore.WXAuthError(invalid_state)", unity());
    }

    @Test
    public void webpageShareCarriesTheIconAndSceneAndCallsBack() throws Exception {
        withWeChat().__shareLink(1, WEBPAGE, "OnShared");
        // Rebuilds the request from the bundle that WeChat received.
        SendMessageToWX.Req req = new SendMessageToWX.Req(WeChatApp.request());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // The thumbnail is the app icon data that SDKManager holds.
        assertArrayEquals(SDKManager.me().getAppIconData(), req.message.thumbData);
        assertEquals("https://example.org/room/7", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        WeChatApp.reply(0);
        assertEquals("Core.OnShared()", unity());
        assertNull(SDKManager.me().getShareCallback());
    }

    @Test
    public void imageShareReadsTheImageAndItsThumbnail() throws Exception {
        File dir = Files.createTempDirectory("share").toFile();
        jpeg(new File(dir, "shot.jpg"), 400, 300);
        jpeg(new File(dir, "shot_thumb.jpg"), 40, 30);
        withWeChat().__shareLink(1, image(dir.getPath(), "shot"), "OnShared");
        SendMessageToWX.Req req = new SendMessageToWX.Req(WeChatApp.request());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        byte[] picture = ((WXImageObject) req.message.mediaObject).imageData;
        assertEquals(400, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());
        assertEquals(40, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());
    }

    @Test
    public void failedSharesCallNothingAndClearTheCallback() throws Exception {
        withWeChat();
        // A missing image directory makes the share fail before any screen is started.
        assertFalse(SDKManager.me().share(1, image("/nowhere", "shot"), "OnShared"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        activity.__shareLink(1, WEBPAGE, "OnShared");
        // A cancelled share sends Unity no callback but still clears it.
        WeChatApp.reply(-2);
        assertEquals("", unity());
        assertNull(SDKManager.me().getShareCallback());
    }
}

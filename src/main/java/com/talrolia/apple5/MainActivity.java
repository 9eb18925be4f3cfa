/*
 * Hosts the Unity player and adds double-underscore methods that return device data or start
 * Android flows, reporting back through status fields or UnitySendMessage to the Core object. An
 * APK update is posted to the UI thread and validated. It may then detour through the
 * unknown-sources settings screen, after which onActivityResult retries with the saved path or
 * records the installer's result for polling. Image picking keeps one callback name, shrinks the
 * image on a worker thread and delivers Base64 JPEG text once on the UI thread.
 */
package com.talrolia.apple5;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.talrolia.apple5.wxapi.WXAPI;
import com.jalderen.sdk.SDKManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class MainActivity extends UnityPlayerActivity {
    private static final int REQ_PICK_IMAGE = 0x5A01;
    private static final int REQ_APK_PERMISSION = 0x6F0F;
    private static final int REQ_APK_INSTALL = 0x6F10;
    private static final int MAX_PX = 256;
    private static final int JPEG_QUALITY = 80;

    BatteryReceiver receiver;
    /**
     * Static so the static intent reader can store the deep-link room number before any instance
     * method asks for it; empty means none pending.
     */
    static String _roomid = "";
    private String _pickCallback = "";
    /**
     * Path and expected version survive activity recreation through the saved-state bundle, so the
     * retry after the permission screen can still find them.
     */
    private String pendingApkPath;
    private long pendingApkVersion;
    /**
     * Volatile because it is written on the UI thread but may be read by __getApkInstallStatus
     * from another thread. Values move from checking to permission_required, installer_opened or
     * install_failed, then to permission_denied, installed or install_cancelled.
     */
    private volatile String apkInstallStatus = "idle";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (bundle != null) {
            pendingApkPath = bundle.getString("apk_update_path");
            pendingApkVersion = bundle.getLong("apk_update_version", 0);
        }
        readRoomIdFromIntent(getIntent());

        // 更新电池状态
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        receiver = new BatteryReceiver();
        // API 33 and later take an explicit export flag for runtime receivers; older levels use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        registerReceiver(receiver, batteryLevelFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, batteryLevelFilter);

        SDKManager sdkmgr = SDKManager.me();
        sdkmgr.addAPI(new WXAPI(getApplicationContext()));

        // Looks for app_icon as a drawable first, then as a mipmap. A zero id means not found, and
        // decode failures just leave the SDK without an icon.
        int iconId = getResources().getIdentifier("app_icon", "drawable", getPackageName());
        if (iconId == 0) iconId = getResources().getIdentifier("app_icon", "mipmap", getPackageName());
        if (iconId != 0) {
            Bitmap icon = null;
            try {
                icon = BitmapFactory.decodeResource(getResources(), iconId);
            } catch (Throwable t) {
                // 资源decode失败
            }
            if (icon != null) sdkmgr.setAppIcon(icon);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        readRoomIdFromIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            try { unregisterReceiver(receiver); } catch (Exception ignored) {}
            receiver = null;
        }
        super.onDestroy();
    }

    /**
     * Only VIEW intents carrying a roomNum query parameter overwrite the stored value; anything
     * else leaves an earlier room number in place.
     */
    static void readRoomIdFromIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri data = intent.getData();
        if (data == null) return;
        String roomNum = data.getQueryParameter("roomNum");
        if (roomNum != null) _roomid = roomNum;
    }

    /**
     * Read-once: clears the stored room number so the same deep link is not handled twice.
     */
    String __getRoomID() {
        String roomID = _roomid;
        _roomid = "";
        return roomID;
    }

    int __getVersion() {
        return Build.VERSION.SDK_INT;
    }

    float __getBattery() {
        // Falls back to 100 once onDestroy has cleared the receiver.
        return receiver != null ? receiver.battery : 100f;
    }

    void __copyTextToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    void __installApk(String apkPath) {
        // Expected version 0 skips the exact-version check, so any newer signed build is accepted.
        __requestApkInstall(apkPath, 0);
    }

    long __getInstalledVersionCode() {
        try {
            // Returns 0 when the lookup throws, which no installed package has.
            return ApkInstallVerifier.version(getPackageManager().getPackageInfo(getPackageName(), 0));
        } catch (Exception ignored) {
            return 0;
        }
    }

    String __getApkInstallStatus() { return apkInstallStatus; }

    /**
     * Returns at once with requested. The outcome is published later in apkInstallStatus because
     * validation and launching the installer run on the UI thread.
     */
    String __requestApkInstall(final String apkPath, final long expectedVersion) {
        apkInstallStatus = "checking";
        runOnUiThread(new Runnable() {
            public void run() { requestApkInstall(apkPath, expectedVersion); }
        });
        return "requested";
    }

    private void requestApkInstall(String apkPath, long expectedVersion) {
        try {
            File apk = new File(apkPath);
            ApkInstallVerifier.validate(this, apk, expectedVersion);
            // The canonical path is stored so that the retry after the settings screen validates
            // the same file.
            pendingApkPath = apk.getCanonicalPath();
            pendingApkVersion = expectedVersion;
            // From API 26 installing needs the per-app unknown-sources grant. Without it the
            // settings screen is opened, and onActivityResult resumes with the pending values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                apkInstallStatus = "permission_required";
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())), REQ_APK_PERMISSION);
                return;
            }
            // The file is shared through the app's FileProvider authority, packageName plus
            // .provider, and the read grant lets the installer open it.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Asks the installer to return a result code so onActivityResult can tell installed
            // from cancelled.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            startActivityForResult(intent, REQ_APK_INSTALL);
            // Any validation or launch exception, such as wrong_signer, collapses to
            // install_failed; the specific message is not kept.
            apkInstallStatus = "installer_opened";
        } catch (Exception ignored) {
            apkInstallStatus = "install_failed";
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("apk_update_path", pendingApkPath);
        bundle.putLong("apk_update_version", pendingApkVersion);
    }

    public void __auth(int appid, String extra)
    {
        SDKManager sdk = SDKManager.me();
        if(!sdk.isAppInstalled(appid)) {
            // Each failure stage sends its own reason to WXAuthError on Core; success sends
            // nothing from here.
            UnityPlayer.UnitySendMessage("Core", "WXAuthError", "not_installed");
            return;
        }
        if(!sdk.isAppSupportAPI(appid)) {
            UnityPlayer.UnitySendMessage("Core", "WXAuthError", "unsupported");
            return;
        }
        if( !sdk.auth(appid, extra) ) {
            UnityPlayer.UnitySendMessage("Core", "WXAuthError", "send_failed");
        }
    }

    public void __shareLink(int appid, String url, String title)
    {
        SDKManager sdk = SDKManager.me();
        // Unlike __auth, an unavailable app makes sharing return silently without notifying Unity.
        if(!sdk.isAppInstalled(appid)){
            return;
        }
        if(!sdk.isAppSupportAPI(appid)){
            return;
        }
        sdk.share(appid, url, title);
    }

    // 调起系统图片选择器
    public void __pickImage(String callbackMethod) {
        // Only the latest callback name is kept; a second pick before the first returns replaces
        // it.
        _pickCallback = callbackMethod != null ? callbackMethod : "";
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, "选择头像"), REQ_PICK_IMAGE);
        } catch (Exception e) {
            // A failure to launch the chooser still reports an empty result so the caller is not
            // left waiting.
            sendPickResult("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_APK_PERMISSION) {
            // The grant is checked again on return because the user may have left settings without
            // enabling it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                apkInstallStatus = "permission_denied";
            } else if (pendingApkPath != null) {
                requestApkInstall(pendingApkPath, pendingApkVersion);
            }
            return;
        }
        if (requestCode == REQ_APK_INSTALL) {
            apkInstallStatus = resultCode == RESULT_OK ? "installed" : "install_cancelled";
            return;
        }
        if (requestCode != REQ_PICK_IMAGE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            sendPickResult("");
            return;
        }

        // Decoding runs off the UI thread, and only the Unity callback goes back through
        // runOnUiThread.
        final Uri uri = data.getData();
        // 图片解码与缩放放到后台线程，回调仍通过主线程 UnitySendMessage
        new Thread(new Runnable() {
            public void run() {
                final String b64 = decodeScaledBase64(uri);
                runOnUiThread(new Runnable() {
                    public void run() { sendPickResult(b64); }
                });
            }
        }).start();
    }

    private void sendPickResult(String value) {
        // Clearing the name first makes each pick report at most once, even if this is called
        // again.
        String callback = _pickCallback;
        _pickCallback = "";
        if (callback == null || callback.length() == 0) return;
        UnityPlayer.UnitySendMessage("Core", callback, value != null ? value : "");
    }

    /** 读取 -> 缩放到 <=256px -> JPEG q=80 -> Base64(NO_WRAP) */
    private String decodeScaledBase64(Uri uri) {
        InputStream is = null;
        Bitmap sampled = null, scaled = null;
        try {
            // 第一次解码只读边界，得到原图尺寸
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            is = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, bounds);
            closeQuietly(is);

            // The stream is opened twice because the bounds-only pass consumes it. Example:
            // 4000x3000 gives sample 8, so about 500x375 is decoded, then ratio 256/500 yields
            // 256x192.
            int maxSide = Math.max(bounds.outWidth, bounds.outHeight);
            int sample = 1;
            while (maxSide / sample > MAX_PX * 2) sample *= 2; // 预采样到约 <=512 再精确缩放

            BitmapFactory.Options real = new BitmapFactory.Options();
            real.inSampleSize = sample;
            is = getContentResolver().openInputStream(uri);
            sampled = BitmapFactory.decodeStream(is, null, real);
            closeQuietly(is);
            if (sampled == null) return "";

            int w = sampled.getWidth(), h = sampled.getHeight();
            // Capped at 1 so small images are never enlarged; a 100x50 image keeps its size and no
            // copy is made.
            float ratio = Math.min(1f, (float) MAX_PX / Math.max(w, h));
            int nw = Math.max(1, Math.round(w * ratio));
            int nh = Math.max(1, Math.round(h * ratio));
            scaled = (nw == w && nh == h) ? sampled : Bitmap.createScaledBitmap(sampled, nw, nh, true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos);
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable t) {
            return "";
        } finally {
            closeQuietly(is);
            // Scaled is recycled only when it is a separate copy, so the shared bitmap is not
            // recycled twice.
            if (scaled != null && scaled != sampled) scaled.recycle();
            if (sampled != null) sampled.recycle();
        }
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try { is.close(); } catch (Exception ignored) {}
        }
    }
}

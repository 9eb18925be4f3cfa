/*
 * Tests the APK update path and the image picker. check turns ApkInstallVerifier.validate into a
 * single word, either valid or the exception message, so verifierRules can run through the file,
 * path, package, signer and version rules in order. The install tests follow the status through
 * the permission screen, the installer and activity recreation. The pick tests decode what the
 * activity sends back and check the picture's size.
 */
package com.talrolia.apple5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UpdateAndPickTest extends AppTest {
    static String check(File apk, long expectedVersion) {
        try {
            ApkInstallVerifier.validate(RuntimeEnvironment.getApplication(), apk, expectedVersion);
            return "valid";
        } catch (Exception e) {
            // The exception message is the status word that the assertions compare.
            return e.getMessage();
        }
    }

    @Test
    public void verifierRules() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Before signApp the installed app has no signer, so even a file signed with KEY fails as
        // wrong_signer.
        assertEquals("wrong_signer", check(apk("a.apk", 2, KEY), 0));
        signApp();
        // A file with no bytes is rejected as invalid_file, just like a missing one.
        File empty = new File(files, "empty.apk");
        empty.createNewFile();
        // A sibling directory whose path begins with the files directory's path; because it fails
        // as invalid_path, the directory check cannot be a plain string prefix test.
        File sibling = new File(files.getPath() + "2", "u.apk");
        sibling.getParentFile().mkdirs();
        Files.write(sibling.toPath(), new byte[] {1});
        // This file has bytes but no registered archive info, so no package can be read from it,
        // and it fails as wrong_package.
        File unknown = new File(files, "unknown.apk");
        Files.write(unknown.toPath(), new byte[] {1});
        assertEquals("invalid_file", check(new File(files, "missing.apk"), 0));
        assertEquals("invalid_file", check(empty, 0));
        // A .zip name fails as invalid_file even though valid archive info is registered for it.
        assertEquals("invalid_file", check(apk("u.zip", 2, KEY), 0));
        assertEquals("invalid_path", check(sibling, 0));
        // A temporary file outside the files directory fails as invalid_path.
        assertEquals("invalid_path", check(Files.write(File.createTempFile("out", ".apk").toPath(), new byte[] {1}).toFile(), 0));
        assertEquals("wrong_package", check(unknown, 0));
        assertEquals("wrong_signer", check(apk("o.apk", 2, OTHER_KEY), 0));
        // Version 1 is rejected while version 3 passes with the same signer, so a file must be
        // newer than the installed app.
        assertEquals("wrong_version", check(apk("same.apk", 1, KEY), 0));
        // A nonzero expected version must match exactly: 3 against 2 fails and 3 against 3 passes,
        // while 0 skips this match.
        assertEquals("wrong_version", check(apk("u3.apk", 3, KEY), 2));
        assertEquals("valid", check(apk("u3.apk", 3, KEY), 0));
        assertEquals("valid", check(apk("u3.apk", 3, KEY), 3));
    }

    Intent lastScreen() {
        // Takes and removes the next screen started for a result, so each call returns a later
        // screen.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void installWaitsForTheUsersPermission() throws Exception {
        signApp();
        String path = apk("u2.apk", 2, KEY).getPath();
        launch(null).__requestApkInstall(path, 2);
        // Without install permission, the request opens the unknown-sources settings screen and
        // waits there.
        assertEquals("permission_required", activity.__getApkInstallStatus());
        Intent settings = lastScreen();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Cancelling the settings screen while the permission is still off ends as
        // permission_denied.
        answer(activity, settings, Activity.RESULT_CANCELED, null);
        assertEquals("permission_denied", activity.__getApkInstallStatus());
        activity.__installApk(path);
        // The permission is granted before the settings screen returns, so even a cancelled result
        // leads on to the installer: the outcome follows the permission, not the result code.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        answer(activity, lastScreen(), Activity.RESULT_CANCELED, null);
        assertEquals("installer_opened", activity.__getApkInstallStatus());
        Intent installer = lastScreen();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer receives a content URI from the app's own provider, with read permission
        // granted, and the package-archive type.
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.talrolia.apple5.provider", installer.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        answer(activity, installer, Activity.RESULT_OK, null);
        assertEquals("installed", activity.__getApkInstallStatus());
        // A second install of the same file, cancelled in the installer, ends as
        // install_cancelled.
        activity.__installApk(path);
        answer(activity, lastScreen(), Activity.RESULT_CANCELED, null);
        assertEquals("install_cancelled", activity.__getApkInstallStatus());
    }

    @Test
    public void pendingApkSurvivesRecreation() throws Exception {
        signApp();
        launch(null).__installApk(apk("u2.apk", 2, KEY).getPath());
        Intent settings = lastScreen();
        // The pending file is kept across recreation, so the new activity can act on the settings
        // result of the screen the old one opened.
        controller.recreate();
        activity = controller.get();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        answer(activity, settings, Activity.RESULT_OK, null);
        assertEquals("installer_opened", activity.__getApkInstallStatus());
    }

    static Intent picture(int width, int height) throws Exception {
        return new Intent().setData(Uri.fromFile(jpeg(File.createTempFile("pick", ".jpg"), width, height)));
    }

    Bitmap pick(int width, int height) throws Exception {
        launch(null).__pickImage("OnPicked");
        answer(activity, lastScreen(), Activity.RESULT_OK, picture(width, height));
        String line = unity();
        assertTrue(line, line.startsWith("Core.OnPicked("));
        // The line has the form Core.OnPicked(base64): 14 is the length of "Core.OnPicked(", and
        // the last character is the closing parenthesis.
        byte[] jpeg = Base64.decode(line.substring(14, line.length() - 1), Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void largePictureIsShrunkTo256() throws Exception {
        // 4000x3000 is scaled so that its longer side is 256: 3000 × 256 / 4000 = 192.
        Bitmap picked = pick(4000, 3000);
        assertEquals(256, picked.getWidth());
        assertEquals(192, picked.getHeight());
    }

    @Test
    public void smallPictureKeepsItsSize() throws Exception {
        // A picture already within 256 pixels is not enlarged.
        Bitmap picked = pick(100, 50);
        assertEquals(100, picked.getWidth());
        assertEquals(50, picked.getHeight());
    }

    @Test
    public void cancelledPickAnswersEmptyOnce() throws Exception {
        launch(null).__pickImage("OnPicked");
        Intent chooser = lastScreen();
        answer(activity, chooser, Activity.RESULT_CANCELED, null);
        // A second answer to the same chooser does nothing, so Unity gets exactly one empty
        // callback.
        answer(activity, chooser, Activity.RESULT_OK, picture(10, 10));
        assertEquals("Core.OnPicked()", unity());
    }
}

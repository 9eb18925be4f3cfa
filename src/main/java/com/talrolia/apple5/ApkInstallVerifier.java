/*
 * Decides whether a downloaded APK may replace the running app. It must be a non-empty .apk inside
 * the app's internal or external files directory and declare the same package name. Its signer set
 * must equal the installed app's, and its version code must be higher, and equal to the expected
 * version when that is positive. Signer and version reads branch on API 28 so that the fields read
 * back match the flags passed to PackageManager.
 */
package com.talrolia.apple5;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

final class ApkInstallVerifier {
    private ApkInstallVerifier() {}

    static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    static int flags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    static Set<Signature> signers(PackageInfo info) {
        Signature[] values;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            values = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        } else {
            values = info.signatures;
        }
        Set<Signature> result = new HashSet<>();
        if (values != null) for (Signature signature : values) result.add(signature);
        return result;
    }

    static boolean within(File file, File dir) throws Exception {
        // The appended separator keeps a sibling such as files2 from matching files, and the
        // directory itself never matches. A null directory always yields false.
        return dir != null && file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
    }

    static void validate(Context context, File apk, long expectedVersion) throws Exception {
        if (!apk.isFile() || apk.length() == 0 || !apk.getName().endsWith(".apk")) throw new Exception("invalid_file");
        if (!within(apk, context.getFilesDir()) && !within(apk, context.getExternalFilesDir(null))) {
            throw new Exception("invalid_path");
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getCanonicalPath(), flags());
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags());
        if (downloaded == null || !context.getPackageName().equals(downloaded.packageName)) {
            throw new Exception("wrong_package");
        }
        Set<Signature> installedSigners = signers(installed);
        // Rejecting an empty installed set keeps two empty sets from counting as a match.
        if (installedSigners.isEmpty() || !installedSigners.equals(signers(downloaded))) {
            throw new Exception("wrong_signer");
        }
        // Example: installed 5 and downloaded 6 passes with expected 6, fails with expected 7, and
        // passes with expected 0 because a non-positive value skips the exact check.
        if (version(downloaded) <= version(installed)
                || (expectedVersion > 0 && version(downloaded) != expectedVersion)) {
            throw new Exception("wrong_version");
        }
    }
}

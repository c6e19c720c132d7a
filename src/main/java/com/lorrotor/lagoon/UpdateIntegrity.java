/*
 * Guards an app self-update: manifest rejects an update description unless its URL, hash format
 * and size fit fixed rules, and verify checks a downloaded APK against the installed package and
 * returns its version code. Both signal rejection by throwing SecurityException.
 */
package com.lorrotor.lagoon;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

final class UpdateIntegrity {
    static void manifest(String url, String sha256, long bytes) throws Exception {
        URL u = new URL(url);
        // Requires https on the exact host, default port, no user info, a path with a
        // digits-and-dots version ending in .apk, a 64-hex-digit hash, and 1,000,000 to
        // 250,000,000 bytes inclusive.
        if (!"https".equals(u.getProtocol()) || !"updates.example".equals(u.getHost())
                || u.getPort() != -1 || u.getUserInfo() != null
                || !u.getPath().matches("/media/MirSeaLagoon[0-9.]+\\.apk")
                || !sha256.matches("[a-fA-F0-9]{64}") || bytes < 1_000_000L || bytes > 250_000_000L)
            throw new SecurityException("Invalid manifest");
    }

    // Accepts the downloaded APK only if it has this package name and the same signers as the installed app.
    static int verify(Context ctx, File apk) throws Exception {
        // API 28+ reads signingInfo; older releases use the legacy signatures field.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageManager pm = ctx.getPackageManager();
        PackageInfo candidate = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo current = pm.getPackageInfo(ctx.getPackageName(), flags);
        if (candidate == null || !ctx.getPackageName().equals(candidate.packageName)) throw new SecurityException("Invalid package");
        Signature[] candidateSigners = signatures(candidate);
        Signature[] currentSigners = signatures(current);
        // Signers are compared as sets plus a length check, so order is ignored; a candidate with
        // no signers is rejected.
        if (candidateSigners == null || currentSigners == null || candidateSigners.length == 0
                || candidateSigners.length != currentSigners.length
                || !new HashSet<>(Arrays.asList(candidateSigners)).equals(new HashSet<>(Arrays.asList(currentSigners))))
            throw new SecurityException("Invalid signer");
        return candidate.versionCode;
    }

    private static Signature[] signatures(PackageInfo p) {
        return Build.VERSION.SDK_INT >= 28 && p.signingInfo != null
            ? p.signingInfo.getApkContentsSigners() : p.signatures;
    }
}

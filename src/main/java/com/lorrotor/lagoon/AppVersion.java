/*
 * Reads this app's package info and falls back to 0 or "?" when the lookup fails or the name is
 * missing.
 */
package com.lorrotor.lagoon;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

final class AppVersion {
    private AppVersion() { }

    static PackageInfo info(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception ignored) {
            return null;
        }
    }

    static int code(Context context) {
        PackageInfo info = info(context);
        if (info == null) return 0;
        if (Build.VERSION.SDK_INT >= 28) {
            // From API 28 the long version code is clamped to Integer.MAX_VALUE before the cast,
            // so an oversized code cannot wrap to a negative int.
            return (int) Math.min(Integer.MAX_VALUE, info.getLongVersionCode());
        }
        return info.versionCode;
    }

    static String name(Context context) {
        PackageInfo info = info(context);
        return info == null || info.versionName == null ? "?" : info.versionName;
    }
}

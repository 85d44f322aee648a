/*
 * Keeps two strings in one private preferences file: the launcher-list JSON that
 * Util.getInstalledPackageInfo reads, and a launcher package name saved for a later download.
 */
package com.zenlanor.cma.clauncher.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SharepreferenceUtil {
    private static final String PREFS_NAME = "theme_preferences";
    private static final String KEY_SUPPORT_LAUNCHER_INFO = "support_launcher_info";
    private static final String KEY_DOWNLOAD_PACKAGE_NAME = "download_package_name";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void writeSupportLauncherInfo(Context context, String supportLauncherInfos) {
        // commit writes synchronously, so a read made right after it sees the new value.
        getPreferences(context).edit().putString(KEY_SUPPORT_LAUNCHER_INFO, supportLauncherInfos).commit();
    }

    /**
     * The cached launcher list, "" when none is stored.
     */
    public static String readNotNullSupportLauncherInfo(Context context) {
        return getPreferences(context).getString(KEY_SUPPORT_LAUNCHER_INFO, "");
    }

    public static void writeDownLoadPackageName(Context context, String pkgName) {
        // commit is synchronous here as well, so the saved name can be read back immediately.
        getPreferences(context).edit().putString(KEY_DOWNLOAD_PACKAGE_NAME, pkgName).commit();
    }

    public static String readDownLoadPackageName(Context context) {
        // Returns "" when no name has been saved.
        return getPreferences(context).getString(KEY_DOWNLOAD_PACKAGE_NAME, "");
    }
}

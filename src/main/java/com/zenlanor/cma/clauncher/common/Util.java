/*
 * Static helpers for the theme app: screen metrics, asset reading, store and installer intents,
 * network and package queries, and the launcher-support check. getInstalledPackageInfo connects
 * the pieces: it reads the cached JSON through SharepreferenceUtil, parses it with
 * getSupportLauncherInfos, and asks PackageManager about each entry. getTemplateId and getVerCode
 * only see values once PropParser.load has run.
 */
package com.zenlanor.cma.clauncher.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.zenlanor.cma.clauncher.bean.SupportLauncherInfo;
import com.zenlanor.cma.clauncher.bean.UseablePackageInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Util {
    /**
     * Package name used by hasGP to test whether the store app is installed.
     */
    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The decoded asset, or null where it can't be read or decoded.
     */
    public static Bitmap getBitmapFromAssets(Context context, String path) {
        try {
            InputStream in = context.getAssets().open(path);
            try {
                // The finally closes the stream after decoding, whether decoding returned or
                // threw.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The file names in assets/preview.
     */
    public static String[] getAssetsImageArray(Context context) {
        try {
            // Returns bare file names relative to preview, so opening one with getBitmapFromAssets
            // needs the "preview/" prefix.
            return context.getAssets().list("preview");
        } catch (IOException e) {
            return new String[0];
        }
    }

    /**
     * Opens the package's page in the store app, or the same page in a browser where no store app
     * answers.
     */
    public static void startGooglePlayOrByBrowser(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // resolveActivity gives null when no installed app handles market: URIs, and the https
        // page is used instead. The https intent is started without that check.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        // NEW_TASK lets this start from a non-Activity context such as a Service or the
        // application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The launcher list from its JSON text; an empty list for empty or bad text.
     */
    public static List<SupportLauncherInfo> getSupportLauncherInfos(String text) {
        List<SupportLauncherInfo> infos = new ArrayList<SupportLauncherInfo>();
        try {
            // Text that isn't a JSON array throws JSONException here, which leads to the empty
            // result.
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                SupportLauncherInfo info = new SupportLauncherInfo();
                // getString throws when pkgName or apkType is missing. The catch then discards the
                // entries already parsed, so one bad entry empties the whole list.
                info.pkgName = object.getString("pkgName");
                info.apkType = object.getString("apkType");
                // The opt reads turn a missing inGoogle into false and a missing minVersionCode
                // into 0, so such an entry is useable at any installed version.
                info.inGoogle = object.optBoolean("inGoogle");
                info.minVersionCode = object.optInt("minVersionCode");
                infos.add(info);
            }
        } catch (JSONException e) {
            // Clearing keeps the result all or nothing, never a partial list.
            infos.clear();
        }
        return infos;
    }

    /**
     * The theme's template id as PropParser loaded it, or null.
     */
    public static String getTemplateId(Context context) {
        return PropParser.sProperties.getProperty("templateId");
    }

    /**
     * The theme's version as PropParser loaded it, or -1 when it is unknown.
     */
    public static float getVerCode(Context context) {
        try {
            // "3" parses to 3.0. A missing key gives null, which makes parseFloat throw
            // NullPointerException, and non-numeric text throws NumberFormatException; both end up
            // as -1.
            return Float.parseFloat(PropParser.sProperties.getProperty("versionCode"));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * The theme's object id, which its package name carries as the last segment after a "v".
     */
    public static String getObjectId(Context context) {
        String packageName = context.getPackageName();
        // For a package a.b.v42 the last dot is at index 3, so the substring starts at 5 and
        // returns "42". With no dot, lastIndexOf gives -1 and the start is 1, which drops only the
        // first character.
        return packageName.substring(packageName.lastIndexOf('.') + 2);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null. A network that is active but not connected also counts
        // as unavailable.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * From the cached launcher list, the supported launchers that are installed, and those of them
     * installed at or above the entry's least versionCode.
     */
    public static UseablePackageInfo getInstalledPackageInfo(Context context) {
        UseablePackageInfo result = new UseablePackageInfo();
        PackageManager pm = context.getPackageManager();
        String launcherInfoStr = SharepreferenceUtil.readNotNullSupportLauncherInfo(context);
        // An empty or malformed cache parses to an empty list, and both result lists then stay
        // empty.
        for (SupportLauncherInfo info : getSupportLauncherInfos(launcherInfoStr)) {
            try {
                // Flags 0 asks for no extra data. A package that isn't installed throws
                // NameNotFoundException and is skipped entirely.
                PackageInfo packageInfo = pm.getPackageInfo(info.pkgName, 0);
                result.existPackageInfos.add(packageInfo);
                // Example: pro listed with minVersionCode 30 and installed at 29 goes into
                // existPackageInfos only; installed at 30, it goes into both lists.
                if (packageInfo.versionCode >= info.minVersionCode) {
                    result.useablePackageInfos.add(packageInfo);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return result;
    }

    /**
     * The package that answers the HOME intent by default, or null.
     */
    public static String queryDefaultLauncherPackageName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY limits the match to activities that accept CATEGORY_DEFAULT.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // Either null means there is no home answer to report.
        if (resolveInfo == null || resolveInfo.activityInfo == null) {
            return null;
        }
        return resolveInfo.activityInfo.packageName;
    }

    /**
     * Whether the store app is installed.
     */
    public static boolean hasGP(Context context) {
        try {
            // Only existence matters; the returned PackageInfo is discarded.
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks the system's package installer to install the file.
     */
    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uri.fromFile gives a file: URI, and the archive mime type is what selects the package
        // installer.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The file under the app's storage, its folder made; null where no storage can be had.
     */
    public static File makeStoreFile(Context context, String folder, String name) {
        File dir = context.getExternalFilesDir(folder);
        // getExternalFilesDir returns null when shared storage is unavailable. mkdirs creates a
        // missing folder and returns false when it can't.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        return new File(dir, name);
    }
}

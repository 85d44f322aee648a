/*
 * Plain holder that Util.getSupportLauncherInfos fills from one JSON object per launcher.
 */
package com.zenlanor.cma.clauncher.bean;

/**
 * A launcher that can apply this theme, as the theme server lists it.
 */
public class SupportLauncherInfo {
    /**
     * pkgName and apkType must be present in the JSON; the other two fields fall back to false and
     * 0.
     */
    public String pkgName;
    public String apkType;
    /** Whether the launcher is in the store. */
    public boolean inGoogle;
    /** The least versionCode of the launcher that can apply this theme. */
    public int minVersionCode;
}

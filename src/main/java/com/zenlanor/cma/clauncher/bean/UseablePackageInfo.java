/*
 * Result holder that Util.getInstalledPackageInfo fills. Both lists start empty, and every useable
 * entry is also in the exist list.
 */
package com.zenlanor.cma.clauncher.bean;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The supported launchers that are installed (exist), and those of them new enough to apply this
 * theme (useable).
 */
public class UseablePackageInfo {
    public List<PackageInfo> existPackageInfos = new ArrayList<PackageInfo>();
    public List<PackageInfo> useablePackageInfos = new ArrayList<PackageInfo>();
}

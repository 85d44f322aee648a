/*
 * Drives ThemePreviewActivity's apply button end to end under Robolectric, with launchers
 * installed, outdated or missing. Each test seeds the cached launcher list and the installed
 * packages, then checks the outcome through recorded broadcasts, started activities, dialogs,
 * toasts and the service commands host collects. Tests named for the direct channel run with the
 * mcc999 qualifier; the others use the default resources.
 */
package com.zenlanor.cma.clauncher.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zenlanor.cma.clauncher.common.SharepreferenceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ApplyTest {
    /**
     * Two launchers: pro needs version 30 and is in the store, lite needs 12 and isn't. List order
     * puts pro first.
     */
    static final String LAUNCHERS = "[{\"pkgName\":\"com.cma.launcher.pro\",\"apkType\":\"pro\",\"inGoogle\":true,\"minVersionCode\":30},"
            + "{\"pkgName\":\"com.cma.launcher.lite\",\"apkType\":\"lite\",\"inGoogle\":false,\"minVersionCode\":12}]";
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";
    @Rule
    public final Host host = new Host();
    private ThemePreviewActivity activity;
    /**
     * Starts at 0, so the first press in a test never waits.
     */
    private long lastPress;

    private void launch(String launchers) throws Exception {
        SharepreferenceUtil.writeSupportLauncherInfo(host.app, launchers);
        activity = host.launch();
    }

    /** Presses the button; a second press waits the second that the screen lets pass between presses. */
    private void press(View button) throws InterruptedException {
        // Example: a press 300 ms after the previous one waits 1001 - 300 = 701 ms, which lands
        // one millisecond past a full second.
        Thread.sleep(Math.max(0, lastPress + 1001 - System.currentTimeMillis()));
        button.performClick();
        lastPress = System.currentTimeMillis();
        // Runs the work the click queued, so assertions see its results.
        host.run();
    }

    private void apply() throws InterruptedException {
        press(activity.findViewById(R.id.launch_btn));
    }

    private int themeBroadcasts(String pkgName) {
        int count = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // Counts only broadcasts aimed at that package, so a theme sent to the other launcher
            // isn't counted.
            if ("cyou.cma.clauncher.theme.apply.active".equals(intent.getAction()) && pkgName.equals(intent.getPackage())) {
                count++;
            }
        }
        return count;
    }

    private String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test when the latest dialog is no longer showing.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.alert_dialog_title)).getText().toString();
    }

    private void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
    }

    private String nextOpened() {
        return shadowOf(host.app).getNextStartedActivity().getDataString();
    }

    /** The last service command is a version check for that launcher type at that version. */
    private void assertVersionCheck(int version, String apkType) {
        // Only the last command is checked; earlier ones are ignored.
        Intent check = host.commands.get(host.commands.size() - 1);
        assertEquals("cyou.cma.clauncher.theme.check.version", check.getAction());
        assertEquals(version, check.getIntExtra("version", -1));
        assertEquals(apkType, check.getStringExtra("apkType"));
        assertEquals("10001", check.getStringExtra("channel"));
    }

    @Test
    public void usableLauncherGetsTheThemeAndOpensTheDefaultFirst() throws Exception {
        // Both are installed at exactly their minVersionCode, so both are useable.
        host.install("com.cma.launcher.pro", 30);
        host.install("com.cma.launcher.lite", 12);
        launch(LAUNCHERS);
        apply();
        // With no default home set, pro, the first useable entry in list order, gets the theme and
        // is opened through its launcher entry.
        assertEquals(1, themeBroadcasts("com.cma.launcher.pro"));
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.cma.launcher.pro", open.getPackage());
        assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));

        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.cma.launcher.lite";
        // Making lite the default home changes which launcher the next apply picks.
        home.isDefault = true;
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        apply();
        assertEquals(1, themeBroadcasts("com.cma.launcher.lite"));
        assertEquals("com.cma.launcher.lite", shadowOf(host.app).getNextStartedActivity().getPackage());
    }

    @Test
    public void downloadedApkIsInstalledAndTheAddedLauncherGetsTheTheme() throws Exception {
        File apk = new File(host.app.getExternalFilesDir("Download"), "lite-12.apk");
        // An empty file is enough, because getApkFilePath checks status 4 and the file's
        // existence, not its md5.
        new FileOutputStream(apk).close();
        host.app.getSharedPreferences("download_record", 0).edit().putInt("status", 4)
                .putString("dst_file", apk.getPath()).commit();
        launch(LAUNCHERS);
        apply();
        Intent install = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        Uri lite = Uri.parse("package:com.cma.launcher.lite");
        host.install("com.cma.launcher.lite", 12);
        // Installing lite after the apk was offered should send it the theme once.
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, lite));
        host.run();
        assertEquals(1, themeBroadcasts("com.cma.launcher.lite"));
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, lite));
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, lite));
        host.run();
        // The count staying at 1 means the second add sent no new theme broadcast.
        assertEquals(1, themeBroadcasts("com.cma.launcher.lite"));
    }

    @Test
    public void storeChannelWithoutLauncherOffersTheStore() throws Exception {
        launch(LAUNCHERS);
        apply();
        // With nothing installed, the download dialog offers pro, the entry listed in the store.
        assertEquals(activity.getString(R.string.dialog_download), dialogTitle());
        confirm();
        assertEquals(STORE_PAGE + "com.cma.launcher.pro", nextOpened());

        // The replace only touches the inGoogle values, since no other field contains "true". With
        // no entry in the store, a toast appears instead of the dialog.
        SharepreferenceUtil.writeSupportLauncherInfo(host.app, LAUNCHERS.replace("true", "false"));
        apply();
        assertEquals(activity.getString(R.string.download_exception), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void directChannelWithoutLauncherGoesToTheStoreWhereThereIsOne() throws Exception {
        // The store app is installed, so the direct channel still sends the user to the store.
        host.install("com.android.vending", 1);
        launch(LAUNCHERS);
        apply();
        assertEquals(activity.getString(R.string.dialog_download), dialogTitle());
        confirm();
        assertEquals(STORE_PAGE + "com.cma.launcher.pro", nextOpened());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // The last preview page holds a download button; false skips the scroll animation so that
        // page is current at once.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        host.run();
        ArrayList<View> download = new ArrayList<>();
        pager.findViewsWithText(download, activity.getString(R.string.preview_download_text2), View.FIND_VIEWS_WITH_TEXT);
        // press spaces this click at least a second after the apply.
        press(download.get(0));
        assertEquals(STORE_PAGE + "com.cma.launcher.pro", nextOpened());
    }

    @Test
    @Config(qualifiers = "mcc999-zh-rCN")
    public void directChannelInChinaChecksTheSavedLaunchersVersion() throws Exception {
        host.install("com.android.vending", 1);
        // The saved package picks lite, and because lite isn't installed the check carries version
        // 0.
        SharepreferenceUtil.writeDownLoadPackageName(host.app, "com.cma.launcher.lite");
        launch(LAUNCHERS);
        apply();
        assertEquals(activity.getString(R.string.dialog_download), dialogTitle());
        assertVersionCheck(0, "lite");
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void directChannelUpdatesAnOldLauncher() throws Exception {
        // Installed at 11, one below lite's minimum of 12, so lite exists but isn't useable and an
        // upgrade is offered.
        host.install("com.cma.launcher.lite", 11);
        launch(LAUNCHERS);
        apply();
        assertEquals(activity.getString(R.string.dialog_upgrad), dialogTitle());
        assertVersionCheck(11, "lite");
        // The package being upgraded is saved for the later download.
        assertEquals("com.cma.launcher.lite", SharepreferenceUtil.readDownLoadPackageName(host.app));
    }

    @Test
    public void storeChannelUpdatesAnOldLauncherFromTheStoreOnly() throws Exception {
        host.install("com.cma.launcher.lite", 11);
        launch(LAUNCHERS);
        apply();
        // lite isn't in the store, so this channel can't upgrade it and shows download_no_app.
        assertEquals(activity.getString(R.string.download_no_app), ShadowToast.getTextOfLatestToast());

        // pro at 29 is one below its minimum and is in the store, so the upgrade dialog appears
        // and confirm opens pro's store page.
        host.install("com.cma.launcher.pro", 29);
        apply();
        assertEquals(activity.getString(R.string.dialog_upgrad), dialogTitle());
        confirm();
        assertEquals(STORE_PAGE + "com.cma.launcher.pro", nextOpened());
    }
}

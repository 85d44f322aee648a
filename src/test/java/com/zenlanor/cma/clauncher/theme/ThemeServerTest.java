/*
 * Exercises the app's requests to the theme server and how it handles their answers. It covers the
 * launcher list fetched at start, the version check that downloads and installs an apk, the web
 * download dialog, and failed or malformed answers. ThemeServer is started on the port of the
 * app's theme_server_url resource and fed from launchers.txt, so the app reaches it unchanged.
 * Tests that never start it see the request fail. Some tests play answers directly as local
 * broadcasts through answer, which runs the looper so the app handles them before any assertion.
 */
package com.zenlanor.cma.clauncher.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenlanor.cma.clauncher.bean.SupportLauncherInfo;
import com.zenlanor.cma.clauncher.common.SharepreferenceUtil;
import com.zenlanor.cma.clauncher.common.Util;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import themeserver.ThemeServer;

/** The theme server's jobs, on a direct channel, against its stand-in started on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class ThemeServerTest {
    private static final File APK = new File("stubs/server/apk/lite-12.apk");
    @Rule
    public final Host host = new Host();
    private HttpServer server;
    private ThemePreviewActivity activity;

    private void startServer() throws Exception {
        // Only the port is taken from the resource URL; the server is started on it so the app's
        // requests reach it.
        int port = Uri.parse(host.app.getString(
                com.zenlanor.cma.clauncher.theme.v5523a5d01fe6dd2c4a3e39a2.R.string.theme_server_url)).getPort();
        server = ThemeServer.start(port, new File("stubs/server/launchers.txt"));
    }

    @After
    public void stopServer() {
        // The server is null when the test never started it.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Returns the cached launcher list as a string; an empty string means nothing has been cached.
     */
    private String cached() {
        return SharepreferenceUtil.readNotNullSupportLauncherInfo(host.app);
    }

    private void launchWithTheServersList() throws Exception {
        startServer();
        activity = host.launch();
        // Returns once the start-up request has been answered and its list cached.
        host.await(() -> !cached().isEmpty());
    }

    private List<Intent> listen(String action) {
        List<Intent> received = new ArrayList<>();
        // Registers on this test's manager, which Host resets before each test; every intent for
        // the action is kept in arrival order.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    private void answer(String action, int httpStatusCode, int serverCode, String extra, String value) {
        // The broadcast is delivered through the main looper, so run() is needed before its
        // effects can be seen.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(action)
                .putExtra("http_status_code", httpStatusCode).putExtra("server_code", serverCode).putExtra(extra, value));
        host.run();
    }

    private File storeFile() {
        return Util.makeStoreFile(host.app, "Download", APK.getName());
    }

    @Test
    public void launcherListIsFetchedAtStartAndCached() throws Exception {
        launchWithTheServersList();
        List<SupportLauncherInfo> launchers = Util.getSupportLauncherInfos(cached());
        // launchers.txt gives three launchers; the first is the pro package with inGoogle true and
        // minVersionCode 30, and the second has inGoogle false.
        assertEquals(3, launchers.size());
        assertEquals("com.cma.launcher.pro", launchers.get(0).pkgName);
        assertEquals("pro", launchers.get(0).apkType);
        assertTrue(launchers.get(0).inGoogle);
        assertEquals(30, launchers.get(0).minVersionCode);
        assertFalse(launchers.get(1).inGoogle);
    }

    @Test
    public void launcherListIsCachedOnlyFromA2xxAnswerWithCode100() throws Exception {
        String callback = "cyou.cma.clauncher.theme.support.launcher.info.callback";
        List<Intent> answers = listen(callback);
        activity = host.launch();
        // With no server started the start-up request fails: its callback carries status 0 and
        // nothing is cached.
        host.await(() -> !answers.isEmpty());
        assertEquals(0, answers.get(0).getIntExtra("http_status_code", -1));
        assertEquals("", cached());

        // A 2xx status with server code 100 caches the list, here a 204 caching "[]"; a 200 with
        // code 101 is ignored and leaves "[]" in place.
        answer(callback, 204, 100, "supportLauncherInfos", "[]");
        assertEquals("[]", cached());
        answer(callback, 200, 101, "supportLauncherInfos", ApplyTest.LAUNCHERS);
        assertEquals("[]", cached());
    }

    @Test
    public void versionCheckDownloadsTheNewestApkAndInstallsIt() throws Exception {
        launchWithTheServersList();
        // Marks the lite package as the one to download, so the version check asks the server
        // about it.
        SharepreferenceUtil.writeDownLoadPackageName(host.app, "com.cma.launcher.lite");
        activity.findViewById(R.id.launch_btn).performClick();
        host.await(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        // The last service command is the download: action 1, the apk's URL path and its size in
        // bytes.
        Intent download = host.commands.get(host.commands.size() - 1);
        assertEquals(1, download.getIntExtra("action", -1));
        assertTrue(download.getStringExtra("url").endsWith("/apk/lite-12.apk"));
        assertEquals((int) APK.length(), download.getIntExtra("size", 0));
        Intent install = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Uri.fromFile(storeFile()), install.getData());
        // The installed file must equal the served apk byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(storeFile().toPath())));
    }

    @Test
    public void versionCheckInstallsAPresentFileOrDeletesAWrongOne() throws Exception {
        launchWithTheServersList();
        SharepreferenceUtil.writeDownLoadPackageName(host.app, "com.cma.launcher.lite");
        // With the correct apk already in the store folder, the click installs it without
        // downloading.
        Files.copy(APK.toPath(), storeFile().toPath());
        activity.findViewById(R.id.launch_btn).performClick();
        host.await(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        assertEquals(Uri.fromFile(storeFile()), shadowOf(host.app).getNextStartedActivity().getData());

        // Overwritten with three bytes, the file no longer matches, and the next click must delete
        // it.
        Files.write(storeFile().toPath(), new byte[] {1, 2, 3});
        Thread.sleep(1001);
        activity.findViewById(R.id.launch_btn).performClick();
        host.await(() -> !storeFile().exists());
        // No command in the whole test had action 1, so neither the correct file nor the wrong one
        // led to a download.
        for (Intent command : host.commands) {
            assertTrue(command.getIntExtra("action", 0) != 1);
        }
    }

    @Test
    public void unknownApkTypeBringsTheWebDownloadDialog() throws Exception {
        launchWithTheServersList();
        // The classic package is installed at versionCode 4. The click first shows an update
        // dialog, which must be closed once the next dialog appears.
        host.install("com.cma.launcher.classic", 4);
        activity.findViewById(R.id.launch_btn).performClick();
        Dialog update = ShadowDialog.getLatestDialog();
        host.await(() -> ShadowDialog.getLatestDialog() != update);
        assertFalse(update.isShowing());
        Dialog web = ShadowDialog.getLatestDialog();
        TextView message = (TextView) web.findViewById(R.id.alert_dialog_message);
        // The web dialog's message must hold exactly one link span, and confirming opens the site
        // through a started activity.
        assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
        web.findViewById(R.id.dialog_confirm).performClick();
        assertEquals("http://www.theme-site.example/", shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedOrBadVersionAnswersShowAToast() throws Exception {
        // A cached list means the launch needs no list request; with no server running, the
        // version request fails and shows the abnormal-request toast.
        SharepreferenceUtil.writeSupportLauncherInfo(host.app, ApplyTest.LAUNCHERS);
        activity = host.launch();
        activity.findViewById(R.id.launch_btn).performClick();
        String failed = activity.getString(R.string.tip_http_request_abnormal);
        host.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        // A 200 answer with code 100 that carries only a url, without the md5 and size that
        // DownloadTest sends, must show the server-error toast.
        answer("cyou.cma.clauncher.theme.version.callback", 200, 100, "url", "http://127.0.0.1/apk/lite-12.apk");
        assertEquals(activity.getString(R.string.tip_server_response_error), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Drives one theme apk download through the real preview screen against a loopback HTTP server
 * that sends the first half of the file and then blocks on a latch. downloadToHalfway plays the
 * version answer so the app downloads from that server and waits for 50%. From there the tests
 * pause and reopen, resume, or delete. The latch, the last Range header and the store file are
 * shared between the server thread and the test thread. Each test must act on the half-downloaded
 * state before it counts the latch down.
 */
package com.zenlanor.cma.clauncher.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenlanor.cma.clauncher.common.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

/** Download, pause, resume, cancel and install, from an apk host that stops halfway until told. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class DownloadTest {
    @Rule
    public final Host host = new Host();
    /**
     * Counted down at most once per test; until then a request without Range holds its connection
     * open at exactly half the apk.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private byte[] apk;
    private HttpServer server;
    private ThemePreviewActivity activity;
    private File file;
    /**
     * Holds the Range header of the latest request, null when it had none; it is volatile because
     * the handler thread writes it and the test thread reads it.
     */
    private volatile String lastRange;

    @Before
    public void serve() throws Exception {
        apk = Files.readAllBytes(new File("stubs/server/apk/lite-12.apk").toPath());
        // Port 0 lets the system pick a free port, which downloadToHalfway reads back into the URL
        // it sends.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lite-12.apk", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            lastRange = range;
            // Every non-digit is stripped, so a header "bytes=500-" gives from = 500; a request
            // without the header starts at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // The content length is what remains from the offset: for a 1000-byte apk, a resume at
            // 500 answers 206 with 500 bytes, and a fresh request answers 200 with 1000.
            ex.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                if (range == null) {
                    // A fresh request writes and flushes the first half, so the app reaches 50%.
                    // It then waits on the gate before sending the rest from the midpoint.
                    out.write(apk, 0, apk.length / 2);
                    out.flush();
                    gate.await();
                    from = apk.length / 2;
                }
                out.write(apk, from, apk.length - from);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        // The path the app is expected to save the apk under; the tests check its length and
        // whether it exists.
        file = Util.makeStoreFile(host.app, "Download", "lite-12.apk");
    }

    @After
    public void stop() {
        // Counting down first frees a handler still parked on the gate, so its thread can finish
        // instead of staying blocked after the server stops.
        gate.countDown();
        server.stop(0);
    }

    private Button launchButton() {
        return (Button) activity.findViewById(R.id.launch_btn);
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The theme server's answer for lite-12.apk, and the download it starts, to halfway. */
    private void downloadToHalfway() throws Exception {
        activity = host.launch();
        // Formats the digest as 32 hex digits, zero-padded; signum 1 keeps the BigInteger
        // positive, and the padding restores leading zero bytes that the number drops.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        // Plays the theme server's successful version answer (status 200, server code 100, the
        // apk's md5 and size, and a URL on the loopback server), which starts the download.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("cyou.cma.clauncher.theme.version.callback")
                .putExtra("http_status_code", 200).putExtra("server_code", 100).putExtra("md5", md5)
                .putExtra("size", apk.length).putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/lite-12.apk"));
        // The wait ends only when the bar reads 50%, the point where the server stops sending.
        host.await(() -> launchButton().getText().toString().endsWith(" 50%"));
        assertEquals(activity.getString(R.string.bottom_btn_downloading_text) + "50%", launchButton().getText().toString());
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.download_progress_bar)).getProgress());
        assertFalse(shows(R.id.resume_button));
        assertEquals(true, shows(R.id.delete_button));
    }

    @Test
    public void pausedDownloadIsRestoredOnReopeningThenResumedAndInstalled() throws Exception {
        downloadToHalfway();
        // Clicking the launch button mid-download pauses it. The gate opens only after the pause
        // has run, so the rest of the first response never reaches the file, which stays at half
        // length.
        launchButton().performClick();
        host.run();
        gate.countDown();
        host.await(() -> shows(R.id.resume_button));
        assertEquals(apk.length / 2, file.length());

        // Tearing the screen down and launching again checks that the paused state, with its
        // resume button and 50% text, is rebuilt from what was saved and not from the old
        // activity.
        host.controller.pause().stop().destroy();
        activity = host.launch();
        host.await(() -> shows(R.id.resume_button));
        assertEquals(activity.getString(R.string.bottom_btn_downloading_text) + "50%", launchButton().getText().toString());

        activity.findViewById(R.id.resume_button).performClick();
        host.await(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        assertEquals(Uri.fromFile(file), shadowOf(host.app).getNextStartedActivity().getData());
        // The resume must ask only for the remainder, with a Range starting at the half-way
        // offset, instead of starting over.
        assertEquals("bytes=" + apk.length / 2 + "-", lastRange);
        assertEquals(apk.length, file.length());
        assertEquals(activity.getString(R.string.bottom_btn_text_apply), launchButton().getText().toString());
        assertFalse(shows(R.id.delete_button));
    }

    @Test
    public void leavingBeforeTheDownloadServiceConnectsUnbindsIt() {
        // Created and started but never resumed, and with the looper never run, the screen stops
        // before its bind to DownloadService has completed.
        ActivityController<ThemePreviewActivity> screen = Robolectric.buildActivity(ThemePreviewActivity.class).create().start();
        screen.stop();
        assertEquals(0, shadowOf(host.app).getBoundServiceConnections().size());
        screen.destroy();
    }

    @Test
    public void deleteAsksThenCancelsTheDownloadAndDeletesTheFile() throws Exception {
        downloadToHalfway();
        activity.findViewById(R.id.delete_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.tip_cancel_download),
                ((TextView) dialog.findViewById(R.id.alert_dialog_title)).getText().toString());
        assertEquals(activity.getString(R.string.tip_cancel_download_text),
                ((TextView) dialog.findViewById(R.id.alert_dialog_message)).getText().toString());
        // Cancelling must dismiss the dialog and leave the download running; only the second
        // attempt, when confirmed, cancels it.
        dialog.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        activity.findViewById(R.id.delete_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        host.run();
        // The gate opens after the cancel so the blocked request can end; the file must then be
        // gone and the button back to its apply text.
        gate.countDown();
        host.await(() -> !shows(R.id.delete_button));
        assertFalse(file.exists());
        assertEquals(activity.getString(R.string.bottom_btn_text_apply), launchButton().getText().toString());
    }
}

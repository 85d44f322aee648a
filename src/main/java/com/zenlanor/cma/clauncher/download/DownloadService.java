/*
 * Runs one download at a time. onStartCommand turns each command into changes to a preferences
 * record and at most one worker thread, and the worker reports back through the bound handler. The
 * record of status, target file, url, md5 and size outlives the service, so a pause, a failure or
 * process death can be resumed later from the bytes already on disk. mTask is set by startTask and
 * cleared by the worker as it ends; commands check it to choose between acting on the live thread
 * and acting on the record.
 */
package com.zenlanor.cma.clauncher.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zenlanor.cma.clauncher.common.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a launcher apk on a worker thread. The "action" extra says what to do: 0 query
 * status, 1 start (md5, size, url), 2 resume, 3 pause, 4 cancel. The bound handler gets Messages
 * with arg1 = state and arg2 = percent.
 */
public class DownloadService extends Service {
    static final int STATE_NOT_DOWNLOADED = 0;
    static final int STATE_DOWNLOADING = 1;
    static final int STATE_PAUSED = 2;
    static final int STATE_DOWNLOADED = 4;
    static final int STATE_RECOVER = 5;
    static final int STATE_INSTALL = 6;
    /** SharedPreferences of the download: status, dst_file, url, md5 and size. */
    static final String RECORD = "download_record";
    /** The file a worker is writing now, or null. */
    static volatile File sWritingFile;

    private final LocalBinder mBinder = new LocalBinder();
    /**
     * volatile because the worker thread reads it in report while the main thread sets it through
     * the binder. When it is null, reports are dropped.
     */
    private volatile Handler mHandler;
    /**
     * Set on the main thread by startTask and cleared by the worker. Each command reads it once
     * into a local, so every check in that command sees the same value.
     */
    private volatile Task mTask;

    public class LocalBinder extends Binder {
        /**
         * A bound client hands in its handler here; passing null stops further reports.
         */
        public void setHandler(Handler handler) {
            mHandler = handler;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service can be restarted with a null intent. START_NOT_STICKY means the system won't
        // recreate it after a kill, so a download then continues only through action 2.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        Task task = mTask;
        // A missing action defaults to 0, a status query.
        switch (intent.getIntExtra("action", 0)) {
            case 0:
                reportStatus();
                break;
            case 1:
                // A start while a worker runs is ignored, so the running download keeps its url
                // and record.
                if (task == null) {
                    String url = intent.getStringExtra("url");
                    // Example: a url ending /files/lite-12.apk?x=1 is stored as lite-12.apk in the
                    // app's external Download folder.
                    File file = Util.makeStoreFile(this, "Download", DownloadUtil.getFilenameFromUrl(url));
                    if (file == null) {
                        report(STATE_NOT_DOWNLOADED, 0);
                        break;
                    }
                    // Deleting any old file makes the new worker start at byte 0 instead of
                    // sending a Range for a stale partial file.
                    file.delete();
                    // The record is committed before the thread starts, because startTask reads
                    // the url, md5 and file back from it.
                    record().edit().putInt("status", STATE_DOWNLOADING)
                            .putString("dst_file", file.getPath()).putString("url", url)
                            .putString("md5", intent.getStringExtra("md5"))
                            .putInt("size", intent.getIntExtra("size", 0)).commit();
                    startTask();
                }
                break;
            case 2:
                // Resume needs a record; after clear the status reads 0 and nothing starts.
                if (task == null && record().getInt("status", 0) != STATE_NOT_DOWNLOADED) {
                    startTask();
                }
                break;
            case 3:
                if (task != null) {
                    // Pause and cancel only set flags. The worker sees them after its next read
                    // and updates the record itself.
                    task.mPaused = true;
                }
                break;
            case 4:
                if (task != null) {
                    task.mCancelled = true;
                } else {
                    // With no worker running, cancel deletes the file and the record directly.
                    clear();
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    private SharedPreferences record() {
        return getSharedPreferences(RECORD, Context.MODE_PRIVATE);
    }

    private int percent(long done) {
        int size = record().getInt("size", 0);
        // Example: size 2000000 with 500000 bytes done gives 500000*100/2000000 = 25. The long
        // arithmetic keeps done*100 from overflowing an int. A size of 0 reports 0%.
        return size > 0 ? (int) (done * 100 / size) : 0;
    }

    private void report(int state, int percent) {
        // Copied to a local so a setHandler call between the null check and the send can't leave a
        // null to send through.
        Handler handler = mHandler;
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.arg1 = state;
            msg.arg2 = percent;
            handler.sendMessage(msg);
        }
    }

    /**
     * Reports the running download, else the record: a whole file is downloaded, a partial one
     * left behind can be recovered.
     */
    private void reportStatus() {
        Task task = mTask;
        // Progress comes from the length on disk, which covers both a live worker and a partial
        // download left behind.
        File file = new File(record().getString("dst_file", ""));
        if (task != null) {
            report(task.mPaused ? STATE_PAUSED : STATE_DOWNLOADING, percent(file.length()));
            return;
        }
        int status = record().getInt("status", 0);
        if (status == STATE_DOWNLOADED && file.exists()) {
            report(STATE_DOWNLOADED, 100);
        } else if (status != STATE_NOT_DOWNLOADED && file.exists()) {
            report(STATE_RECOVER, percent(file.length()));
        } else {
            report(STATE_NOT_DOWNLOADED, 0);
        }
    }

    /** Deletes the file and the record. */
    private void clear() {
        // The path is read before the record is cleared, since the clear erases it.
        new File(record().getString("dst_file", "")).delete();
        record().edit().clear().commit();
        report(STATE_NOT_DOWNLOADED, 0);
    }

    private void startTask() {
        SharedPreferences record = record();
        mTask = new Task(record.getString("url", ""), record.getString("md5", ""),
                new File(record.getString("dst_file", "")));
        // DOWNLOADING is written on resume too, so if the process dies mid-transfer, reportStatus
        // later shows the download as recoverable.
        record.edit().putInt("status", STATE_DOWNLOADING).commit();
        mTask.start();
    }

    private class Task extends Thread {
        private final String mUrl;
        private final String mMd5;
        private final File mFile;
        volatile boolean mPaused;
        volatile boolean mCancelled;

        Task(String url, String md5, File file) {
            mUrl = url;
            mMd5 = md5;
            mFile = file;
        }

        @Override
        public void run() {
            // Set before the transfer so DownloadUtil.inUse can tell this file is being written.
            sWritingFile = mFile;
            try {
                download();
            } catch (IOException e) {
                // A failed transfer keeps what arrived; resume goes on from there.
                mPaused = true;
            } finally {
                sWritingFile = null;
                // Both are cleared before the outcome branches run, so clear and the reports below
                // already see no running task, and a command arriving now can start a new worker.
                mTask = null;
            }
            // Cancel takes priority over pause, so a download that failed and was then cancelled
            // is still deleted.
            if (mCancelled) {
                clear();
            } else if (mPaused) {
                record().edit().putInt("status", STATE_PAUSED).commit();
                report(STATE_PAUSED, percent(mFile.length()));
            } else if (DownloadUtil.contains(mFile, mMd5)) {
                record().edit().putInt("status", STATE_DOWNLOADED).commit();
                report(STATE_DOWNLOADED, 100);
                // Two messages go out: first the finished state, then the signal to install.
                report(STATE_INSTALL, 100);
            } else {
                clear();
            }
        }

        /** Continues from the bytes on disk; stops early when paused or cancelled. */
        private void download() throws IOException {
            // The bytes already on disk set the starting point, which is why a fresh start deletes
            // the file first.
            long done = mFile.length();
            HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            // Example: 300000 bytes on disk sends "Range: bytes=300000-".
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            try {
                int code = conn.getResponseCode();
                // Any non-2xx answer, including 416 for a range past the end, becomes an
                // IOException and so a pause.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code);
                }
                // Only 206 means the server honoured the range. A 200 carries the whole file, so
                // writing restarts at 0 and the non-append stream truncates the file.
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                if (!append) {
                    done = 0;
                }
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(mFile, append);
                try {
                    byte[] buffer = new byte[8192];
                    int lastPercent = -1;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked after each read, so the bytes from that read are dropped. A
                        // later resume asks for them again, since the file length sets the start.
                        if (mPaused || mCancelled) {
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        int percent = percent(done);
                        // Reports only when the whole-number percent changes, so about 101
                        // messages per download at most.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            report(STATE_DOWNLOADING, percent);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
        }
    }
}

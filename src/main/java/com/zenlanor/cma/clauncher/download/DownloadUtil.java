/*
 * Static checks around the download: validating a version-check answer, naming the target file,
 * md5 verification, and reading DownloadService's record without a running service. inUse and
 * getApkFilePath read the same static field and preferences that DownloadService writes.
 */
package com.zenlanor.cma.clauncher.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadUtil {

    /**
     * Whether a version-check answer can be downloaded: an http(s) url, a size above 0 and an md5
     * of 32 hex digits.
     */
    public static boolean validateParams(String url, int size, String md5) {
        // Example: a size of 0, or an md5 of 31 characters, fails; matches requires the whole
        // string to be exactly 32 hex characters.
        return url != null && (url.startsWith("http://") || url.startsWith("https://")) && size > 0
                && md5 != null && md5.matches("[0-9a-fA-F]{32}");
    }

    /**
     * The last path segment of the url, without its query.
     */
    public static String getFilenameFromUrl(String url) {
        int end = url.indexOf('?');
        if (end < 0) {
            end = url.length();
        }
        return url.substring(url.lastIndexOf('/', end - 1) + 1, end);
    }

    /**
     * Whether the file's md5 is the given one.
     */
    public static boolean contains(File file, String md5) {
        String fileMd5 = md5(file);
        // equalsIgnoreCase accepts an uppercase expected md5 against the lowercase computed one. A
        // file that can't be read never matches.
        return fileMd5 != null && fileMd5.equalsIgnoreCase(md5);
    }

    static String md5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Signum 1 makes BigInteger read the digest as positive. %032x restores the leading
            // zeros that BigInteger drops, so the text is always 32 characters.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Whether the download service is writing that file now.
     */
    public static boolean inUse(File file) {
        // File.equals compares path names, so the same file reached by a differently written path
        // doesn't match.
        return file.equals(DownloadService.sWritingFile);
    }

    /**
     * The recorded downloaded file while it exists, else "".
     */
    public static String getApkFilePath(Context context) {
        SharedPreferences record = context.getSharedPreferences(DownloadService.RECORD, Context.MODE_PRIVATE);
        String path = record.getString("dst_file", "");
        // The downloaded status is required, not just the file, so a partial file at the same path
        // is never offered for install.
        if (record.getInt("status", 0) == DownloadService.STATE_DOWNLOADED && !TextUtils.isEmpty(path)
                && new File(path).exists()) {
            return path;
        }
        return "";
    }
}

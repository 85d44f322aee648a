/*
 * Handles two request actions on the IntentService worker thread, one at a time. request builds
 * the URL from a string resource plus a path and stamps the callback with the HTTP status and the
 * server's code field; each branch then adds the parsed fields it needs. Receivers can tell the
 * outcomes apart: status 0 means no answer, a non-2xx status comes with no payload, and a 2xx body
 * that isn't JSON has a status but no server_code.
 */
package com.zenlanor.cma.clauncher.theme;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlanor.cma.clauncher.theme.v5523a5d01fe6dd2c4a3e39a2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the theme server, off the main thread, for the launchers that can apply this theme and
 * for the newest launcher apk, and answers with a local broadcast. A request that gets no HTTP
 * answer still sends its callback, with http_status_code 0.
 */
public class ThemeApiService extends IntentService {

    public ThemeApiService() {
        super("ThemeApiService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Any other action is ignored and sends nothing.
        if ("cyou.cma.clauncher.theme.get.support.launcher".equals(intent.getAction())) {
            Intent callback = new Intent("cyou.cma.clauncher.theme.support.launcher.info.callback");
            // Each string value is URL-encoded, so a space becomes + and a literal & can't split
            // the query.
            JSONObject answer = request(callback, "launchers?templateId=" + encode(intent.getStringExtra("templateId"))
                    + "&templateVersionCode=" + encode(intent.getStringExtra("templateVersionCode")));
            // Without a launchers array the callback has no supportLauncherInfos extra, which
            // tells failure apart from an empty list sent as "[]".
            JSONArray launchers = answer == null ? null : answer.optJSONArray("launchers");
            if (launchers != null) {
                callback.putExtra("supportLauncherInfos", launchers.toString());
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(callback);
        } else if ("cyou.cma.clauncher.theme.check.version".equals(intent.getAction())) {
            Intent callback = new Intent("cyou.cma.clauncher.theme.version.callback");
            // Int extras default to 0 when absent and are appended without encoding.
            JSONObject answer = request(callback, "version?version=" + intent.getIntExtra("version", 0)
                    + "&apkType=" + encode(intent.getStringExtra("apkType"))
                    + "&channel=" + encode(intent.getStringExtra("channel"))
                    + "&sdkVersion=" + intent.getIntExtra("sdkVersion", 0));
            if (answer != null) {
                // Missing fields arrive as empty text and 0, which DownloadUtil.validateParams
                // rejects.
                callback.putExtra("url", answer.optString("url"));
                callback.putExtra("md5", answer.optString("md5"));
                callback.putExtra("size", answer.optInt("size"));
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(callback);
        }
    }

    private static String encode(String value) {
        try {
            // Java always supports UTF-8, so the IllegalStateException branch isn't expected to
            // run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the GET and puts http_status_code and server_code on the callback. Returns the
     * answer, or null where there is none.
     */
    private JSONObject request(Intent callback, String path) {
        // Set first, so every early return and every exception before the response leaves status 0
        // on the callback.
        callback.putExtra("http_status_code", 0);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(getString(R.string.theme_server_url) + path)
                    .openConnection();
            conn.setConnectTimeout(10000);
            // A timeout throws IOException and returns null; the status extra keeps whatever was
            // set before the timeout.
            conn.setReadTimeout(10000);
            try {
                int status = conn.getResponseCode();
                // Overwrites the 0 once the server has answered at all, even with an error status.
                callback.putExtra("http_status_code", status);
                if (status / 100 != 2) {
                    return null;
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                in.close();
                // The body is decoded as UTF-8 whatever charset the server declares.
                JSONObject answer = new JSONObject(body.toString("UTF-8"));
                // optInt gives 0 when the answer has no code field.
                callback.putExtra("server_code", answer.optInt("code"));
                return answer;
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            return null;
        } catch (JSONException e) {
            return null;
        }
    }
}

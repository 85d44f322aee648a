/*
 * Stand-in for the theme server: a small HTTP server on this machine (JDK only) that answers from
 * the data file stubs/server/launchers.txt and serves the apk files it names from stubs/server/apk.
 * Run: java stubs/server/themeserver/ThemeServer.java [port, default 8765] [data file]
 *
 * GET /launchers?templateId=T&templateVersionCode=V
 *     {"code":100,"launchers":[{"pkgName":..,"apkType":..,"inGoogle":true|false,"minVersionCode":N},..]}
 *     minVersionCode is the least versionCode of the launcher that can apply the theme.
 *     Without templateId: {"code":101,"params":..}.
 * GET /version?version=N&apkType=A&channel=C&sdkVersion=S
 *     the newest apk of type A above version N:
 *     {"code":100,"url":"http://<host>/apk/<file>","md5":<hex>,"size":<bytes>,"params":"versionCode=M"}
 *     md5 and size are computed from the file. An apkType with no apk: {"code":201,"params":..};
 *     nothing newer than N: {"code":202,"params":..}.
 * GET /apk/<file>
 *     the file; "Range: bytes=N-" answers 206 with the bytes from N on (416 past the end).
 * Code 100 is success. Other paths answer 404.
 */
package themeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/launchers.txt");
        start(port, data);
        System.out.println("theme server on http://127.0.0.1:" + port + "/ with " + data);
    }

    /** Starts the server on 127.0.0.1 at the port; stop it with stop(0). */
    public static HttpServer start(int port, File data) throws IOException {
        List<String[]> launchers = new ArrayList<>();
        List<String[]> apks = new ArrayList<>();
        for (String line : Files.readAllLines(data.toPath())) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("launcher")) {
                launchers.add(f);
            } else if (f[0].equals("apk")) {
                apks.add(f);
            }
        }
        File apkDir = new File(data.getParentFile(), "apk");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/launchers", ex -> {
            Map<String, String> q = query(ex);
            if (q.get("templateId") == null) {
                json(ex, "{\"code\":101,\"params\":\"templateId is missing\"}");
                return;
            }
            StringBuilder list = new StringBuilder();
            for (String[] l : launchers) {
                list.append(list.length() == 0 ? "" : ",").append("{\"pkgName\":\"").append(l[1])
                        .append("\",\"apkType\":\"").append(l[2]).append("\",\"inGoogle\":").append(l[3])
                        .append(",\"minVersionCode\":").append(l[4]).append('}');
            }
            json(ex, "{\"code\":100,\"launchers\":[" + list + "]}");
        });
        server.createContext("/version", ex -> {
            Map<String, String> q = query(ex);
            String type = q.get("apkType");
            int version = Integer.parseInt(q.getOrDefault("version", "0"));
            String[] newest = null;
            boolean known = false;
            for (String[] a : apks) {
                if (a[1].equals(type)) {
                    known = true;
                    int code = Integer.parseInt(a[2]);
                    if (code > version && (newest == null || code > Integer.parseInt(newest[2]))) {
                        newest = a;
                    }
                }
            }
            if (newest == null) {
                json(ex, known ? "{\"code\":202,\"params\":\"nothing newer than " + version + "\"}"
                        : "{\"code\":201,\"params\":\"no apk of this type\"}");
                return;
            }
            byte[] file = Files.readAllBytes(new File(apkDir, newest[3]).toPath());
            json(ex, "{\"code\":100,\"url\":\"http://" + ex.getRequestHeaders().getFirst("Host") + "/apk/"
                    + newest[3] + "\",\"md5\":\"" + md5(file) + "\",\"size\":" + file.length
                    + ",\"params\":\"versionCode=" + newest[2] + "\"}");
        });
        server.createContext("/apk/", ex -> {
            File file = new File(apkDir, new File(ex.getRequestURI().getPath()).getName());
            if (!file.isFile()) {
                send(ex, 404, new byte[0]);
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range == null) {
                send(ex, 200, bytes);
                return;
            }
            // Only the start of the range is read, so an end such as the 99 in "bytes=0-99" is
            // ignored and everything from the start on is sent, whereas HTTP would answer with
            // just the bytes asked for.
            int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (from >= bytes.length) {
                send(ex, 416, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            byte[] rest = new byte[bytes.length - from];
            System.arraycopy(bytes, from, rest, 0, rest.length);
            send(ex, 206, rest);
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

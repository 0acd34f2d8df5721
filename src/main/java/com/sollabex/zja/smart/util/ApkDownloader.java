/*
 * Measures download speed on a background thread. run first fetches the version JSON with no time
 * limit to learn the APK URL, then times a second read of that URL capped at 10 s, and reports the
 * speed to the handler. Both fetches go through read, which counts bytes and optionally keeps
 * them.
 */
package com.sollabex.zja.smart.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sollabex.zja.smart.config.AppConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 测网速: downloads the app's released APK (its URL from the version query) for at most 10 s and
 * sends the speed, e.g. "356.2KB/s" or "1.2MB/s", to the handler as message 100.
 */
public class ApkDownloader extends Thread {
    private Context context;
    private Handler handler;

    public ApkDownloader(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        long bytes = 0;
        long start = System.currentTimeMillis();
        try {
            String query = AppConfig.versionQueryUrl + "?osType=0&appType=1&appId=" + AppConfig.appId
                    + "&telephone=" + PrefUtils.getString2(context, "myPhone", "");
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            read(query, 0, reply);
            JSONObject version = new JSONObject(reply.toString("UTF-8"));
            String apkUrl = version.getJSONObject("data").getString("app").trim();
            // The clock restarts here, so the time taken by the version query is not counted in
            // the speed.
            start = System.currentTimeMillis();
            bytes = read(apkUrl, 10000, null);
        } catch (Exception e) {
            // The message is still sent after a failure. bytes stays 0, so the speed reads
            // 0.0KB/s.
            e.printStackTrace();
        }
        // A minimum of 1 ms avoids dividing by zero. For example, 3 MB in 10 s is 307.2 KB/s, and
        // 20 MB in 10 s is 2048 KB/s, shown as 2.0MB/s.
        double seconds = Math.max(System.currentTimeMillis() - start, 1) / 1000.0;
        double kbs = bytes / 1024.0 / seconds;
        // Locale.US keeps the decimal point a dot whatever the phone's language.
        String speed = kbs >= 1024 ? String.format(Locale.US, "%.1fMB/s", kbs / 1024)
                : String.format(Locale.US, "%.1fKB/s", kbs);
        Message msg = handler.obtainMessage(100, speed);
        handler.sendMessage(msg);
    }

    /** Reads the body of a GET into out (if not null), cut short after limitMs (0: no limit); returns its length. */
    private static long read(String url, long limitMs, ByteArrayOutputStream out) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        long start = System.currentTimeMillis();
        long count = 0;
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                count += len;
                if (out != null) {
                    out.write(buffer, 0, len);
                }
                // The limit is checked after each buffer, so a slow read can run past it by up to
                // the 5 s read timeout.
                if (limitMs > 0 && System.currentTimeMillis() - start > limitMs) {
                    break;
                }
            }
        } finally {
            conn.disconnect();
        }
        return count;
    }
}

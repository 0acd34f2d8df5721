// Stand-in for xUtils3's HTTP engine: one request over HttpURLConnection on a worker thread, callbacks on the main looper.
package org.xutils.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.xutils.HttpManager;
import org.xutils.common.Callback;
import org.xutils.x;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class HttpManagerImpl implements HttpManager {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    @Override
    public <T> void get(RequestParams params, Callback.CommonCallback<T> callback) {
        request("GET", params, callback);
    }

    @Override
    public <T> void post(RequestParams params, Callback.CommonCallback<T> callback) {
        request("POST", params, callback);
    }

    /** The result is a String, or the File written when setSaveFilePath was given. */
    @SuppressWarnings("unchecked")
    private static <T> void request(String method, RequestParams params, Callback.CommonCallback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        Callback.ProgressCallback<T> progress = callback instanceof Callback.ProgressCallback
                ? (Callback.ProgressCallback<T>) callback : null;
        if (progress != null) main.post(progress::onWaiting);
        POOL.execute(() -> {
            if (progress != null) main.post(progress::onStarted);
            Object result = null;
            Throwable error = null;
            try {
                result = execute(method, params, progress, main);
            } catch (Throwable t) {
                error = t;
            }
            Object res = result;
            Throwable err = error;
            main.post(() -> {
                try {
                    if (err != null) {
                        callback.onError(err, false);
                    } else {
                        try {
                            // execute yields only a String or a File. If T is any other type that
                            // xUtils would parse the response into, the cast fails inside this try
                            // and reaches onError with isOnCallback true.
                            callback.onSuccess((T) res);
                        } catch (Throwable t) {
                            callback.onError(t, true);
                        }
                    }
                } finally {
                    // Nothing here can cancel a request, so onCancelled is never called, and
                    // onFinished follows every onSuccess or onError.
                    callback.onFinished();
                }
            });
        });
    }

    private static Object execute(String method, RequestParams params, Callback.ProgressCallback<?> progress,
                                  Handler main) throws IOException {
        String url = params.uri;
        boolean get = "GET".equals(method);
        if (get && !params.bodyParams.isEmpty()) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + formEncode(params);
        }
        if (x.isDebug()) Log.d("xUtils", method + " " + url);
        HttpURLConnection conn = open(url, params.sslSocketFactory, params.connectTimeout);
        try {
            conn.setRequestMethod(method);
            if (!get) writeBody(conn, params, progress, main);
            int code = conn.getResponseCode();
            // xUtils raises its own HttpException, which carries the response code. Here the
            // caller's onError gets a plain IOException with the code only in its message.
            if (code >= 300) throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + url);
            try (InputStream in = conn.getInputStream()) {
                if (params.saveFilePath == null) return new String(readAll(in), StandardCharsets.UTF_8);
                File file = new File(params.saveFilePath);
                File dir = file.getParentFile();
                if (dir != null) dir.mkdirs();
                long total = conn.getContentLength();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out, total, true, progress, main);
                }
                return file;
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Internal: also used by the image loader. */
    public static HttpURLConnection open(String url, SSLSocketFactory factory, int timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(15000);
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) conn;
            if (factory != null) https.setSSLSocketFactory(factory);
            HostnameVerifier verifier = x.Ext.hostnameVerifier();
            if (verifier != null) https.setHostnameVerifier(verifier);
        }
        return conn;
    }

    private static String formEncode(RequestParams params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] kv : params.bodyParams) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(kv[0], "UTF-8")).append('=')
                    .append(kv[1] == null ? "" : URLEncoder.encode(kv[1], "UTF-8"));
        }
        return sb.toString();
    }

    /** Form-urlencoded, or multipart/form-data when asked for or when a file parameter is present. */
    private static void writeBody(HttpURLConnection conn, RequestParams params, Callback.ProgressCallback<?> progress,
                                  Handler main) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String contentType;
        if (!params.multipart && params.fileParams.isEmpty()) {
            contentType = "application/x-www-form-urlencoded;charset=UTF-8";
            body.write(formEncode(params).getBytes(StandardCharsets.UTF_8));
        } else {
            String boundary = "----xUtilsBoundary" + System.nanoTime();
            contentType = "multipart/form-data; boundary=" + boundary;
            for (String[] kv : params.bodyParams) {
                part(body, boundary, kv[0], null, null);
                body.write(String.valueOf(kv[1]).getBytes(StandardCharsets.UTF_8));
                body.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            for (Object[] p : params.fileParams) {
                if (p[1] instanceof File) {
                    File f = (File) p[1];
                    part(body, boundary, (String) p[0], f.getName(),
                            p[2] != null ? (String) p[2] : "application/octet-stream");
                    try (InputStream in = new FileInputStream(f)) {
                        copy(in, body, -1, false, null, null);
                    }
                } else {
                    part(body, boundary, (String) p[0], null, (String) p[2]);
                    body.write(String.valueOf(p[1]).getBytes(StandardCharsets.UTF_8));
                }
                body.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = body.toByteArray();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        conn.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = conn.getOutputStream()) {
            copy(new ByteArrayInputStream(bytes), out, bytes.length, false, progress, main);
        }
    }

    private static void part(ByteArrayOutputStream body, String boundary, String name, String fileName,
                             String contentType) throws IOException {
        StringBuilder sb = new StringBuilder("--").append(boundary)
                .append("\r\nContent-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null) sb.append("; filename=\"").append(fileName).append('"');
        if (contentType != null) sb.append("\r\nContent-Type: ").append(contentType);
        body.write(sb.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Copies in to out, reporting onLoading on the main looper at most every 300 ms and at the end. */
    private static void copy(InputStream in, OutputStream out, long total, boolean downloading,
                             Callback.ProgressCallback<?> progress, Handler main) throws IOException {
        byte[] buf = new byte[8192];
        long current = 0;
        long reported = -1;
        long last = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            current += n;
            long now = System.nanoTime() / 1000000;
            if (progress != null && now - last >= 300) {
                last = now;
                long cur = reported = current;
                main.post(() -> progress.onLoading(total, cur, downloading));
            }
        }
        long end = current;
        if (progress != null && reported != end) {
            main.post(() -> progress.onLoading(total < 0 ? end : total, end, downloading));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, -1, true, null, null);
        return out.toByteArray();
    }
}

/*
 * Minimal HTTP helpers over HttpURLConnection: an instance method sends a POST with no body and
 * discards the response, and a static GET returns the response body as one string. Both disconnect
 * in a finally block, so the connection is released on success and on failure.
 */
package com.talririo.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class JfgHttpUtils {
    /**
     * Timeout in milliseconds that post uses for both connect and read; executeHttpGet sets its
     * own 30000 ms connect timeout and no read timeout.
     */
    public static int TIME_OUT = 30000;

    public JfgHttpUtils() {
    }

    public void post(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIME_OUT);
        conn.setReadTimeout(TIME_OUT);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setUseCaches(false);
        try {
            // Opening and closing the input stream is what sends the request; an HTTP error status
            // surfaces here as an IOException.
            conn.getInputStream().close();
        } finally {
            conn.disconnect();
        }
    }

    public static String executeHttpGet(String strurl) throws Throwable {
        HttpURLConnection conn = null;
        InputStreamReader ir = null;
        String result;
        URL url = null;
        try {
            url = new URL(strurl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            ir = new InputStreamReader(conn.getInputStream());
            BufferedReader reader = new BufferedReader(ir);
            StringBuffer sb = new StringBuffer();
            String line = null;
            // Line breaks are dropped, so a body of two lines "a" and "b" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
            return result;
        } catch (Exception exception) {
            // Rethrows the same exception object after resetting its stack trace to this point.
            throw exception.fillInStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
            JfgUtils.closeIO(ir);
        }
    }

}

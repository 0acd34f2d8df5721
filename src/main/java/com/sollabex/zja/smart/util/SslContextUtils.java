package com.sollabex.zja.smart.util;

import android.content.Context;

import javax.net.ssl.SSLContext;

/**
 * 网络请求的SSL上下文: a TLS context with the platform's trust managers.
 */
public class SslContextUtils {

    /** Returns null when no TLS context can be made. */
    public static SSLContext createSslContext(Context context) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            return sslContext;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

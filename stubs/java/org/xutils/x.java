// Stand-in for xUtils3's org.xutils.x: the entry point (x.Ext set-up, x.http(), x.view(), x.image()).
package org.xutils;

import android.app.Application;

import org.xutils.http.HttpManagerImpl;
import org.xutils.image.ImageManagerImpl;
import org.xutils.view.ViewInjectorImpl;

import javax.net.ssl.HostnameVerifier;

public final class x {
    private static final HttpManager HTTP = new HttpManagerImpl();
    private static final ViewInjector VIEW = new ViewInjectorImpl();
    private static final ImageManager IMAGE = new ImageManagerImpl();

    private x() {
    }

    public static boolean isDebug() {
        return Ext.debug;
    }

    public static HttpManager http() {
        return HTTP;
    }

    public static ViewInjector view() {
        return VIEW;
    }

    public static ImageManager image() {
        return IMAGE;
    }

    public static class Ext {
        private static Application app;
        private static boolean debug;
        private static HostnameVerifier hostnameVerifier;

        public static void init(Application app) {
            if (Ext.app == null) Ext.app = app;
        }

        public static void setDebug(boolean debug) {
            Ext.debug = debug;
        }

        /** Used on every HTTPS connection that xUtils opens (the platform default is left alone). */
        public static void setDefaultHostnameVerifier(HostnameVerifier verifier) {
            hostnameVerifier = verifier;
        }

        /** Internal: read by the HTTP and image loaders. */
        public static HostnameVerifier hostnameVerifier() {
            return hostnameVerifier;
        }
    }
}

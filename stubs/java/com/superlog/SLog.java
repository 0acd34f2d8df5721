// Stand-in for the in-house logger com.superlog.SLog: each call goes to android.util.Log at the
// same level, under the tag "SLog" unless a tag is given.
package com.superlog;

import android.util.Log;

public final class SLog {
    private static final String TAG = "SLog";

    private SLog() {
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    /** printf-style message, e.g. i("rate %s, %d fps", size, fps). */
    public static void i(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}

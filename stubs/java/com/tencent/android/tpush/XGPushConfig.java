// Stand-in for Tencent XG push's XGPushConfig: the debug switch makes XGPushManager log more. No
// vendor or FCM channel exists here, so those switches are only logged.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public class XGPushConfig {
    static boolean debug;

    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }

    public static void enableFcmPush(Context context, boolean enable) {
        Log.i("XGPush", "fcm push " + enable);
    }

    public static void enableOtherPush(Context context, boolean enable) {
        Log.i("XGPush", "vendor push " + enable);
    }
}

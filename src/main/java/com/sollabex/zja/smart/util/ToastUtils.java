/*
 * Shows toast messages through one shared static Toast, so a new message replaces the visible one
 * instead of queuing behind it. Calls from other threads are posted to the activity's UI thread.
 */
package com.sollabex.zja.smart.util;

import android.app.Activity;
import android.widget.Toast;

/**
 * 统一管理toast
 */
public class ToastUtils {
    public static Toast toast;
    public static void showToast(final Activity activity, final String msg){
        // The main thread is recognised by its name "main"; on any other thread the work goes
        // through runOnUiThread.
        if ("main".equals(Thread.currentThread().getName())) {
            if (toast == null) {
                // Using the application context means the cached toast does not hold the calling
                // activity.
                toast = Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
            } else {
                toast.setText(msg);
            }
            toast.show();
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (toast == null) {
                        toast = Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    } else {
                            toast.setText(msg);
                        }
                        toast.show();
                    }
            });
        }
    }
}

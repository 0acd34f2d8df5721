/*
 * Handles broadcasts carrying an integer "state" extra, where 1 means plugged in and any other
 * value unplugged. The result goes to the listener and is saved as the "plugIn" preference.
 */
package com.sollabex.zja.smart.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollabex.zja.smart.util.PrefUtils;
import com.superlog.SLog;

public class HeadSetReceiver extends BroadcastReceiver {
    ToggleListener listener;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("state")) {
            boolean isOn = intent.getIntExtra("state", 0) == 1;
            // setListener must be called before a broadcast arrives, because the listener is used
            // here without a null check.
            listener.onToggled(isOn);
            SLog.i("isOn:"+isOn);
            PrefUtils.putBoolean(context,"plugIn",isOn);
        }
    }

    public void setListener(ToggleListener listener) {
        this.listener = listener;
    }
}

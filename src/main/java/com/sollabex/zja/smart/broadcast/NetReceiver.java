/*
 * Turns connectivity-change broadcasts into EventBus "network" events that report offline, mobile
 * or Wi-Fi.
 */
package com.sollabex.zja.smart.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sollabex.zja.smart.event.ResultEvent;
import com.talririo.utils.JfgNetUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Description : 监听网络变化的广播
 */

public class NetReceiver extends BroadcastReceiver {
    /**
     * Maps JfgNetUtils types -1, 0 and 1 to offline, mobile and Wi-Fi under the "network" tag.
     * Any other value posts nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and the network type is read again from JfgNetUtils on each
        // broadcast.
        if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            int type = JfgNetUtils.getInstance(context).getNetType();
            if(type == -1) {
                EventBus.getDefault().post(new ResultEvent("offLine","network"));
            } else if(type == 0) {
                EventBus.getDefault().post(new ResultEvent("mobileOnLine","network"));
            } else if(type == 1) {
                EventBus.getDefault().post(new ResultEvent("wifiOnLine","network"));
            }
        }
    }

}

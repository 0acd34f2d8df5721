/*
 * Turns connectivity changes into EventBus events tagged "network2". Types -1, 0 and 1 post
 * "offLine2", "mobileOnLine2" and "wifiOnLine2". The different tag and values keep these events
 * apart from the "network" ones.
 */
package com.sollabex.zja.smart.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sollabex.zja.smart.event.ResultEvent;
import com.talririo.utils.JfgNetUtils;

import org.greenrobot.eventbus.EventBus;

public class NetReceiver2 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only connectivity broadcasts are handled, and any net type other than -1, 0 or 1 posts
        // nothing.
        if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            int type = JfgNetUtils.getInstance(context).getNetType();
            if(type == -1) {
                EventBus.getDefault().post(new ResultEvent("offLine2","network2"));
            } else if(type == 0) {
                EventBus.getDefault().post(new ResultEvent("mobileOnLine2","network2"));
            } else if(type == 1) {
                EventBus.getDefault().post(new ResultEvent("wifiOnLine2","network2"));
            }
        }
    }
}

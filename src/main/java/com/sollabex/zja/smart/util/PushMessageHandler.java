package com.sollabex.zja.smart.util;

import android.content.Context;
import android.content.Intent;

import com.sollabex.zja.smart.activity.CallActivity;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.superlog.SLog;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import javax.net.ssl.SSLContext;
import java.util.ArrayList;

/**
 * 门铃呼叫推送: checks a call's time against the server's clock and rings.
 */
public class PushMessageHandler {

    /**
     * Opens CallActivity for a call pushed at alarmTime (yyyyMMddHHmmssSSS) if it is less than 20 s
     * old by the server's clock (the phone's when the server doesn't answer) and the plan is
     * "free"; a call already shown (same time within 3 s, same device) is not shown again. The
     * call screen shows imgUrl, the push's scheme-less picture link, when it has one.
     */
    public static void checkServerTime(final Context context, final String alarmTime, final String sn, final String imgUrl) {
        SLog.i("call push: " + sn + " " + alarmTime + " " + imgUrl);
        RequestParams params = new RequestParams(AppConfig.getServerTimeUrl);
        params.setConnectTimeout(5000);
        SSLContext sslContext = SslContextUtils.createSslContext(context);
        if (sslContext == null) {
            startCall(context, alarmTime, sn, imgUrl, System.currentTimeMillis());
            return;
        }
        params.setSslSocketFactory(sslContext.getSocketFactory());
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                long serverTime = System.currentTimeMillis();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("code") == 0) {
                        serverTime = jsonObject.getLong("data");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startCall(context, alarmTime, sn, imgUrl, serverTime);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                startCall(context, alarmTime, sn, imgUrl, System.currentTimeMillis());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private static void startCall(Context context, String alarmTime, String sn, String imgUrl, long now) {
        long callTime = DateUtils.parseCompactTimestampToMillis(alarmTime);
        if (now - callTime >= 20000 || !AppConfig.planType.equals("free")) {
            return;
        }
        if (Math.abs(callTime - AppConfig.updateTime) <= 3000 && AppConfig.deviceCode.equals(sn)) {
            return;
        }
        AppConfig.deviceCode = sn;
        AppConfig.updateTime = callTime;
        String devAlias = sn;
        ArrayList<DeviceData.DeviceList> deviceList = (ArrayList<DeviceData.DeviceList>) PrefUtils.getObject(context, "deviceList");
        if (deviceList != null) {
            for (DeviceData.DeviceList device : deviceList) {
                if (sn.equals(device.getSn())) {
                    devAlias = device.getDev_alias();
                }
            }
        }
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("devAlias", devAlias);
        intent.putExtra("sn", sn);
        intent.putExtra("time", callTime);
        intent.putExtra("imgUrl", imgUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

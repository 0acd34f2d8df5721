/*
 * Receives Meizu push callbacks. Only arriving notifications do real work: when the click-through
 * string carries a "param" query value, that value is parsed as a JSON alarm. The alarm is counted
 * per device in AppConfig.messageSettings and saved under the "message" preference, using the same
 * keys as the Xiaomi receiver. A call alarm may open the call screen, with time and serial used to
 * drop repeats. Other alarm types play a short sound, which stopRingRunnable stops and releases
 * two ticks later.
 */
package com.sollabex.zja.smart.broadcast;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.CallActivity;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.DateUtils;
import com.sollabex.zja.smart.util.PrefUtils;
import com.google.gson.Gson;
import com.renvaria.mqttpush.MqttPushService;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.superlog.SLog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 魅族推送消息接收器
 */

public class MZReceiver extends MzPushMessageReceiver {

    /**
     * The superclass parses the intent and sends it to the callbacks below; this override only
     * adds a log line.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        SLog.i("onReceive");
    }

    /**
     * Registration, switch, tag and alias results are ignored, and no push id is stored.
     */
    @Override
    public void onRegister(Context context, String s) {
    }

    @Override
    public void onUnRegister(Context context, boolean b) {

    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {

    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {

    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {

    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {

    }

    /**
     * The alarm is handled before the superclass's default handling. s is passed as the title, and
     * s2 holds the JSON in its "param" query value. The check only looks for the substring
     * "param".
     */
    @Override
    public void onNotificationArrived(Context context, String s, String s1, String s2) {
        SLog.i("onNotificationArrived");
        if(s2.contains("param")) {
            handleAlarmPush(context, s, Uri.parse(s2).getQueryParameter("param"));
        }
        super.onNotificationArrived(context, s, s1, s2);
    }

    @Override
    public void onNotificationDeleted(Context context, String s, String s1, String s2) {
        super.onNotificationDeleted(context, s, s1, s2);
    }

    /**
     * Clicks are only logged, so tapping opens no alarm screen here.
     */
    @Override
    public void onNotificationClicked(Context context, String s, String s1, String s2) {
        SLog.i("onNotificationClicked");
        super.onNotificationClicked(context, s, s1, s2);
    }

    @Override
    public void onNotifyMessageArrived(Context context, String s) {
        SLog.i("onNotifyMessageArrived");
        super.onNotifyMessageArrived(context, s);
    }

    /**
     * Pass-through string messages are only logged.
     */
    @Override
    public void onMessage(Context context, String s) {
        SLog.i("onMessage");
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        super.onMessage(context, intent);
        SLog.i("onMessage");
    }

    @Override
    public void onHandleIntent(Context context, Intent intent) {
        super.onHandleIntent(context, intent);
    }


    @Override
    public void onUpdateNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {
        super.onUpdateNotificationBuilder(pushNotificationBuilder);
    }

    /**
     * title is unused. Every field is required, including fileUrl, so an alarm without one is
     * neither counted nor handled, but the save below still runs.
     */
    private void handleAlarmPush(Context context, String title, String content) {

        String s = PrefUtils.getString2(context, "message", "");
        Gson gson = new Gson();
        try {
            JSONObject jsonObject = new JSONObject(content);
            String sn = jsonObject.getString("fileType");
            String jgTime = jsonObject.getString("alarmTime");
            String devAlias = jsonObject.getString("devAlias");
            String devSN = jsonObject.getString("sn");
            String imgUrl = jsonObject.getString("fileUrl");
            String devType = jsonObject.getString("alarmType");
            // Stored counters are read from the preference; if none are stored yet, an empty
            // object is used.
            JSONObject nObject = new JSONObject(TextUtils.isEmpty(s) ? "{}" : s);
            // Counts stored before a restart are read in first, so that saving the whole map keeps them.
            Iterator<String> keys = nObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                AppConfig.messageSettings.put(key, nObject.get(key));
            }

            // Types are not grouped here. For example, serial "AB1" with type "53" counts under
            // key "AB153".
            if (!devSN.startsWith("zt")) {
                if (nObject.has(devSN + devType)) {
                    int num = nObject.getInt(devSN + devType);
                    AppConfig.messageSettings.put(devSN + devType, num + 1);
                } else {
                    AppConfig.messageSettings.put(devSN + devType, 1);
                }
            }



            if (devType.equals("7")) {
                // A call is handled only within 20 s of its alarm time and only on the "free"
                // plan; an alarm 25000 ms old is ignored.
                if ((System.currentTimeMillis() - DateUtils.parseCompactTimestampToMillis("" + jgTime) < 20000 && AppConfig.planType.equals("free"))) {
                    // A "cx" device with the MQTT client disconnected only reconnects, and no call
                    // screen opens.
                    if(devSN.startsWith("cx") && !MqttPushService.getInstance().client.isConnected()) {
                        MqttPushService.getInstance().reconnect();
                        SLog.i("Mqtt is reConnectToBroker");
                    } else if (Math.abs(DateUtils.parseCompactTimestampToMillis("" + jgTime) - AppConfig.updateTime) > 3000) {
                        // The serial and time are recorded before launching, so a repeat from the
                        // same device within 3 s is dropped.
                        AppConfig.deviceCode = devSN;
                        AppConfig.updateTime = DateUtils.parseCompactTimestampToMillis("" + jgTime);
                        Log.d("jgTime:", "" + jgTime);
                        Intent i = new Intent(context, CallActivity.class);
                        i.putExtra("devAlias", devAlias);
                        i.putExtra("sn", devSN);
                        i.putExtra("time", DateUtils.parseCompactTimestampToMillis("" + jgTime));
                        i.putExtra("imgUrl", imgUrl);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } else if (!AppConfig.deviceCode.equals(devSN)) {
                        AppConfig.deviceCode = devSN;
                        AppConfig.updateTime = DateUtils.parseCompactTimestampToMillis("" + jgTime);
                        Intent i = new Intent(context, CallActivity.class);
                        i.putExtra("devAlias", devAlias);
                        i.putExtra("sn", devSN);
                        i.putExtra("time", DateUtils.parseCompactTimestampToMillis("" + jgTime));
                        i.putExtra("imgUrl", imgUrl);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                }
            } else if (devType.equals("6")) {
                if (PrefUtils.getBoolean2(context, "alarmVoice", true)) {
                    // If MediaPlayer.create returns null, the bundled alarm sound is used instead.
                    ringPlayer = MediaPlayer.create(context, getAlarmRingtoneUri(context));
                    if (ringPlayer == null) {
                        ringPlayer = MediaPlayer.create(context, R.raw.alarm);
                    }
                    ringPlayer.start();
                    handler.postDelayed(stopRingRunnable, 1000);
                }
            } else if (devType.equals("22") || devType.equals("25")) {
                if (PrefUtils.getBoolean2(context, "alarmVoice", true)) {
                    ringPlayer = MediaPlayer.create(context, getAlarmRingtoneUri(context));
                    if (ringPlayer == null) {
                        ringPlayer = MediaPlayer.create(context, R.raw.alarm);
                    }
                    ringPlayer.start();
                    handler.postDelayed(stopRingRunnable, 1000);
                }
            } else if (devType.equals("11") || devType.equals("12") || devType.equals("13") || devType.equals("14") || devType.equals("15") ||
                    devType.equals("16") || devType.equals("17")) {
                if (PrefUtils.getBoolean2(context, "alarmVoice", true)) {
                    ringPlayer = MediaPlayer.create(context, getAlarmRingtoneUri(context));
                    if (ringPlayer == null) {
                        ringPlayer = MediaPlayer.create(context, R.raw.alarm);
                    }
                    ringPlayer.start();
                    handler.postDelayed(stopRingRunnable, 1000);
                }
                if (devType.equals("14")) {
                    EventBus.getDefault().post(new ResultEvent(sn,"unlockPush"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Always runs, so the merged counters are saved and "ok" is posted even after a parse
        // failure.
        PrefUtils.putString(context, "message", gson.toJson((AppConfig.messageSettings)));
        EventBus.getDefault().post(new MsgEvent("ok", "ok"));
    }

    /**
     * Replaced by each sound and released by the tick loop.
     */
    MediaPlayer ringPlayer = null;
    int ringCounter = 0;
    Handler handler = new Handler();
    /**
     * Ticks every second after a sound starts. The second tick, about 2 s in, stops a playing
     * player, releases it and ends the loop.
     */
    Runnable stopRingRunnable = new Runnable() {
        @Override
        public void run() {
            ringCounter++;
            // Posts the next tick before checking, and the post is cancelled once the count
            // reaches 2.
            handler.postDelayed(stopRingRunnable, 1000);
            if (ringCounter == 2) {
                try {
                    if (ringPlayer != null) {
                        if (ringPlayer.isPlaying()) {
                            ringPlayer.stop();
                        }
                        ringPlayer.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                handler.removeCallbacks(stopRingRunnable);
                ringCounter = 0;
            }
        }
    };

    /**
     * Returns null when no default alarm ringtone is set.
     */
    private Uri getAlarmRingtoneUri(Context context) {
        return RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
    }
}

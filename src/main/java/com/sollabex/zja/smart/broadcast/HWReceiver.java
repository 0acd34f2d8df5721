/*
 * Receives push callbacks from the Huawei push SDK. Pass-through messages arrive in onPushMsg,
 * which decodes them and hands them to dispatchPush to be routed on their JSON "title". New tokens
 * from onToken are saved and sent to the server by reportToken. Routing either opens
 * InvitationActivity, posts ResultEvent or MsgEvent objects on the default EventBus, or runs
 * handleAlarm. handleAlarm merges saved per-device counters into AppConfig.messageSettings, raises
 * one counter, may play a sound and saves the map back, while stopRingRunnable uses the player,
 * ringSeconds and handler fields to stop that sound.
 */
package com.sollabex.zja.smart.broadcast;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.InvitationActivity;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.PushMessageHandler;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.google.gson.Gson;
import com.huawei.hms.support.api.push.PushReceiver;
import com.renvaria.mqttpush.MqttPushService;
import com.superlog.SLog;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;
import org.greenrobot.eventbus.EventBus;

/**
 * 华为推送接收器
 */
public class HWReceiver extends PushReceiver {
    /**
     * Player for the current alarm sound; each ringing branch of handleAlarm assigns it, and
     * stopRingRunnable stops and releases it.
     */
    MediaPlayer player = null;
    /**
     * Ticks counted by stopRingRunnable since playback started; reset to 0 when it reaches 2.
     */
    int ringSeconds = 0;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * receiver; it schedules stopRingRunnable.
     */
    Handler handler = new Handler();

    /**
     * Reads the "pushMsg" extra and passes it to onPushData, whose body is empty, so these events
     * produce only the log line.
     */
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);
        String pushMsg = extras.getString("pushMsg");
        SLog.i("TPush", "onEvent");
        onPushData(context, pushMsg);
    }

    /**
     * Message bytes are decoded with the platform default charset, which is UTF-8 on Android, and
     * routed before the super call whose result is returned.
     */
    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        String content = new String(msg);
        SLog.i("TPush", "onPushMsg");
        dispatchPush(context, content);
        return super.onPushMsg(context, msg, bundle);
    }

    /**
     * This overload decodes and logs but does not route the message through dispatchPush.
     */
    @Override
    public void onPushMsg(Context context, byte[] msg, String s) {
        String content = new String(msg);
        SLog.i("TPush", "onPushMsg");
        super.onPushMsg(context, msg, s);
    }

    @Override
    public void onPushState(Context context, boolean isConnected) {
        SLog.i("TPush", "onPushState");
        super.onPushState(context, isConnected);
    }

    /**
     * The token is stored under the "huaweiToken" preference and then reported together with the
     * user's session token.
     */
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        super.onToken(context, token, extras);
        SLog.i("onToken:", token);
        System.out.println("token:"+token);
        PrefUtils.putString(context, "huaweiToken",token);
        reportToken(context, token);
    } 

    /**
     * This overload only logs the token; it is neither stored nor reported.
     */
    @Override
    public void onToken(Context context, String token) {
        super.onToken(context, token);
        SLog.i("onToken:"+token);
    }

    public void showToast(final String msg, final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            // Toast needs a thread with a Looper, so it is shown on the main thread.
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void logToFile(String content) {
        String saveFilePath = Environment.getExternalStorageDirectory()
                + "/huawei.txt";
        FileWriter fwriter = null;
        try {
            fwriter = new FileWriter(saveFilePath, true);
            fwriter.write(content + "\r\n");
            fwriter.flush();
            fwriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both "title" and "content" are required; if either is missing or the message is not JSON,
     * the JSONException is caught and nothing is dispatched. Titles matching no branch are
     * ignored.
     */
    public void dispatchPush(Context context, String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            String title = json.getString("title");
            String content = json.getString("content");
            // Binding-related titles open InvitationActivity with the raw content, but only when
            // AppConfig.planType is "free".
            if (title.equals("removeBind")||title.equals("transferAdmin")||
                    title.equals("scanBind")||title.equals("inviteBind")
                    ||title.equals("adminAgree")||title.equals("userDeleteBind")
                    ||title.equals("adminDeleteBind")||title.equals("devDeleteBind")
                    ||title.equals("weixinBind")||title.equals("shareBind")){
                if(AppConfig.planType.equals("free")){
                    Intent intent = new Intent(context, InvitationActivity.class);

                    intent.putExtra("message",content);
                    // Starting an activity from a non-Activity context needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }else if (title.equals("qrcodeBind")||title.equals("qrcodeBindFail")) {
                ResultEvent rs = new ResultEvent(content, "qrcodeBind");
                EventBus.getDefault().post(rs);
            } else if (title.equals("deviceUpgrade")) {
                try{
                    JSONObject jsonContent = new JSONObject(content);
                    String type = jsonContent.getString("type");
                    EventBus.getDefault().post(new ResultEvent(type,"deviceUpgrade"));
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(title.equals("modLockPwd")){
                try{
                    JSONObject jsonContent = new JSONObject(content);
                    String type = jsonContent.getString("type");
                    EventBus.getDefault().post(new ResultEvent(type,"changeLockPwd"));
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(title.equals("openLock")){
                try{
                    JSONObject jsonContent = new JSONObject(content);
                    String type = jsonContent.getString("type");
                    EventBus.getDefault().post(new ResultEvent(type,"openLock"));
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if (title.equals("alarm")) {
                handleAlarm(context, content);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Updates the stored per-device alarm counters and plays the alarm sound for the pushed alarm.
    private void handleAlarm(Context context, String content) {
        // The saved counters come back as a JSON string; an empty value becomes "{}", so every
        // counter starts fresh.
        String messString = PrefUtils.getString2(context, "message", "");
        Gson gson = new Gson();
        try {
            JSONObject contentJson = new JSONObject(content);
            String fileType = contentJson.getString("fileType");
            String alarmTime = contentJson.getString("alarmTime");
            String devAlias = contentJson.getString("devAlias");
            String sn = contentJson.getString("sn");
            String alarmType = contentJson.getString("alarmType");

            JSONObject settingJson = new JSONObject(TextUtils.isEmpty(messString) ? "{}" : messString);
            // Counts stored before a restart are read in first, so that saving the whole map keeps them.
            Iterator<String> keys = settingJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                AppConfig.messageSettings.put(key, settingJson.get(key));
            }
            // Devices whose serial starts with "zt" get no counter update, but the merged map is
            // still saved below.
            if (!sn.startsWith("zt")) {
                // related alarm types share one counter per device
                String countType;
                if(alarmType.equals("6") || alarmType.equals("51") || alarmType.equals("52")
                        || alarmType.equals("53") || alarmType.equals("54")
                        || alarmType.equals("55") || alarmType.equals("56") || alarmType.equals("57")
                        || alarmType.equals("58") || alarmType.equals("61") || alarmType.equals("62") || alarmType.equals("63")
                        || alarmType.equals("64")  || alarmType.equals("25")){
                    countType = "6";
                } else {
                    countType = alarmType;
                }
                // A second folding step puts types 11 to 17 under counter "14". Example: sn "ab1"
                // with alarmType "52" folds to "6", giving key "ab16"; a saved value of 3 becomes
                // 4.
                if (countType.equals("11") || countType.equals("12") ||
                        countType.equals("13") || countType.equals("14")
                        || countType.equals("15") || countType.equals("16")
                        || countType.equals("17")) {
                    countType = "14";
                }
                // The previous count is read from the saved JSON, not from messageSettings; a key
                // not yet saved starts at 1.
                if (settingJson.has(sn + countType)) {
                    int alarmValue = settingJson.getInt(sn + countType);
                    AppConfig.messageSettings.put(sn + countType, alarmValue + 1);
                } else {
                    AppConfig.messageSettings.put(sn + countType, 1);
                }
            } 

            if (alarmType.equals("7")) {
                // checkServerTime receives optString, which yields "" when "fileUrl" is absent,
                // but the getString on the next line throws in that case. That skips the "callPic"
                // event and jumps to the catch.
                PushMessageHandler.checkServerTime(context, alarmTime, sn, contentJson.optString("fileUrl"));
                String fileUrl = contentJson.getString("fileUrl");
                EventBus.getDefault().post(new MsgEvent(fileUrl, "callPic"));
                // For serials starting with "cx", the MQTT client is reconnected if it is not
                // connected.
                if(sn.startsWith("cx")){
                    if (!MqttPushService.getInstance().client.isConnected()) {
                        MqttPushService.getInstance().reconnect();
                        SLog.i("Mqtt is reConnectToBroker");
                    }
                }
            }
            else if (alarmType.equals("6")) {
                // Sound plays only when the "alarmVoice" preference is on (default true). The
                // system alarm ringtone is tried first, and the bundled R.raw.alarm is used when
                // the player is still null. The first stop check is scheduled one second later.
                if(PrefUtils.getBoolean2(context, "alarmVoice", true)){
                    if (alarmRingtoneUri(context) != null) {
                        player = MediaPlayer.create(context, alarmRingtoneUri(context));
                    }
                    if (player == null) {
                        player = MediaPlayer.create(context, R.raw.alarm);
                    }
                    player.start();
                    handler.postDelayed(stopRingRunnable, 1000);
                }
            }else if (alarmType.equals("22")||alarmType.equals("25")) {
                    if(PrefUtils.getBoolean2(context, "alarmVoice", true)){
                        if (alarmRingtoneUri(context) != null) {
                            player = MediaPlayer.create(context, alarmRingtoneUri(context));
                        }
                        if (player == null) {
                            player = MediaPlayer.create(context, R.raw.alarm);
                        }
                        player.start();
                        handler.postDelayed(stopRingRunnable, 1000);
                    }
            }else if(alarmType.equals("11") || alarmType.equals("12") ||
                    alarmType.equals("13") || alarmType.equals("14") || alarmType.equals("15")){
                    if(PrefUtils.getBoolean2(context, "alarmVoice", true)){
                        if (alarmRingtoneUri(context) != null) {
                            player = MediaPlayer.create(context, alarmRingtoneUri(context));
                        }
                        if (player == null) {
                            player = MediaPlayer.create(context, R.raw.alarm);
                        }
                        player.start();
                        handler.postDelayed(stopRingRunnable, 1000);
                    }
                // Type "14" also posts fileType under the "unlockPush" tag.
                if(alarmType.equals("14")){
                    ResultEvent rs = new ResultEvent(fileType, "unlockPush");
                    EventBus.getDefault().post(rs);
                }    
            }else if(Integer.parseInt(alarmType)<=68&&Integer.parseInt(alarmType)>=51){
                if(PrefUtils.getBoolean2(context, "alarmVoice", true)) {
                    player = MediaPlayer.create(context, R.raw.lock_alarm);
                    player.start();
                    handler.postDelayed(stopRingRunnable, 1000);
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        // The whole merged map is written back, keeping counters merged from the earlier saved
        // value. The "ok" MsgEvent is posted on every call, including failed ones.
        PrefUtils.putString(context, "message", gson.toJson(AppConfig.messageSettings));
        EventBus.getDefault().post(new MsgEvent("ok", "ok"));
    }


    public void onPushData(Context context, String msg) {

    }

    /**
     * Runs once a second and reposts itself on each run. Trace: playback starts at t=0; at t=1
     * ringSeconds is 1; at t=2 it is 2, so the player is stopped and released, giving about two
     * seconds of sound.
     */
    Runnable stopRingRunnable = new Runnable() {

        @Override
        public void run() {
            ringSeconds++;
            handler.postDelayed(stopRingRunnable, 1000);
            if (ringSeconds == 2) {
                try {
                    if (player != null) {
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        player.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cancels the repost made at the start of this run, ending the cycle, then resets
                // the tick count for the next alarm.
                handler.removeCallbacks(stopRingRunnable);
                ringSeconds = 0;
            }
        }
    };

    /**
     * Returns the default alarm ringtone from system settings. It can be null, so callers check it
     * before MediaPlayer.create.
     */
    private Uri alarmRingtoneUri(Context mContext) {
        return RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_ALARM);
    }

    /**
     * Posts the user's session token and the push token to AppConfig.reportHuaweiTokenUrl with a 5
     * second connect timeout.
     */
    public void reportToken(Context mContext, final String token){
        String userToken = PrefUtils.getString2(mContext, "token", "");

        RequestParams params = new RequestParams(AppConfig.reportHuaweiTokenUrl);
        params.addBodyParameter("token", userToken);
        params.addBodyParameter("pushAlias",token);
        params.setConnectTimeout(5 * 1000);
        SSLContext sslContext = SslContextUtils.createSslContext(mContext);
        // Without an SSLContext no request is sent; only a debug log is written.
        if (null == sslContext) {
            if (AppConfig.isDebug) {
                SLog.i("ssl", "ssl error");
            }
        } else {
            params.setSslSocketFactory(sslContext.getSocketFactory());
            // All callbacks are empty, so the server response and any error are not acted on.
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onError(Throwable arg0, boolean arg1) {
                }

                @Override
                public void onCancelled(CancelledException arg0) {
                }

                @Override
                public void onFinished() {
                }

                @Override
                public void onSuccess(String response) {

                }
            });
        }
    }
}

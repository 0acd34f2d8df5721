/*
 * Receives Xiaomi push callbacks and turns them into app actions. Pass-through messages are routed
 * by title, either to the invitation screen or to EventBus result events. Arriving notifications
 * add to per-device unread counters and may play a short sound. Clicked notifications open a
 * detail screen. Command results store the registration id, alias, topic and accept window in
 * fields. The counters live in AppConfig.messageSettings and are saved as JSON under the "message"
 * preference. Every sound that starts also posts stopRingRunnable, and that runnable releases the
 * shared ringPlayer about two seconds later.
 */
package com.sollabex.zja.smart.broadcast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.BigIconActivity;
import com.sollabex.zja.smart.activity.Feedback2Activity;
import com.sollabex.zja.smart.activity.InvitationActivity;
import com.sollabex.zja.smart.activity.MsgActivity;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PushMessageHandler;
import com.sollabex.zja.smart.util.PrefUtils;
import com.google.gson.Gson;
import com.renvaria.mqttpush.MqttPushService;
import com.superlog.SLog;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MIReceiver extends PushMessageReceiver {
    private long lastPlayTime = -1;
    private String lastMessageType;
    private String lastMessageId;
    /**
     * content and title hold the latest message; each callback overwrites them before its handler
     * reads them.
     */
    private String content;
    private String topic;
    private String alias;
    private String userAccount;
    private String title;
    private String regId;
    private String acceptStart;
    private String acceptEnd;

    /**
     * Stores only the first non-empty route, checked as topic, then alias, then user account; the
     * other two fields keep earlier values. Routing is then done by title.
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        this.content = message.getContent();
        this.title = message.getTitle();
        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            userAccount = message.getUserAccount();

        }

        dispatchMessageEvent(context, message);
    }

    /**
     * Captures the route the same way as for pass-through messages, then counts the alarm and may
     * sound it.
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        this.content = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            userAccount = message.getUserAccount();
        }
        handleAlarmMessage(context, message);
    }

    /**
     * Captures the route the same way, then opens a screen for the tapped alarm.
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        this.content = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            userAccount = message.getUserAccount();
        }
        handleAlarmClick(context, message);
    }

    /**
     * State changes only when the result code is 0. Each command writes its first argument to one
     * field, and "accept-time" also writes its second. An unset-alias or unsubscribe result still
     * stores the argument in alias or topic.
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing or short argument lists give null instead of throwing; for example, an
        // accept-time result with one argument sets acceptEnd to null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                regId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                alias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                alias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                topic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                topic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                acceptStart = cmdArg1;
                acceptEnd = cmdArg2;
            }
        }
    }

    /**
     * Repeats the "register" branch of onCommandResult, so regId can be set from either callback.
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command) && message.getResultCode() == 0L) {
            regId = cmdArg1;
        }
    }

    /**
     * Picks one action from the message title; a title not listed here does nothing.
     */
    private void dispatchMessageEvent(Context context, MiPushMessage message) {
        this.content = message.getContent();
        this.title = message.getTitle();
        // The ten binding titles open the invitation screen, but only when AppConfig.planType is
        // "free"; under other plans these titles do nothing.
        if (title.equals("removeBind") ||
                title.equals("transferAdmin") ||
                title.equals("scanBind") ||
                title.equals("inviteBind") ||
                title.equals("adminAgree") ||
                title.equals("userDeleteBind") ||
                title.equals("adminDeleteBind") ||
                title.equals("devDeleteBind") ||
                title.equals("weixinBind") ||
                title.equals("shareBind")
                ) {
            if (AppConfig.planType.equals("free")) {
                Intent intent = new Intent(context, InvitationActivity.class);
                intent.putExtra("message",content);
                // A receiver context is not an Activity, so the platform needs the new-task flag
                // to start an activity from it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else if(title.equals("qrcodeBind") || title .equals("qrcodeBindFail")) {
            // Success and failure both post the raw content under the one "qrcodeBind" tag, so
            // subscribers must tell them apart from the content itself.
            EventBus.getDefault().post(new ResultEvent(content, "qrcodeBind"));
        } else if (title.equals("deviceUpgrade")) {
            // The next three titles parse content as JSON and forward its "type" field; content
            // that is not JSON or has no "type" is logged and posts nothing.
            try {
                JSONObject jsonObject = new JSONObject(content);
                String sn = jsonObject.getString("type");
                EventBus.getDefault().post(new ResultEvent(sn,"deviceUpgrade"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (title.equals("modLockPwd")) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                String sn = jsonObject.getString("type");
                EventBus.getDefault().post(new ResultEvent(sn,"changeLockPwd"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (title.equals("openLock")) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                String sn = jsonObject.getString("type");
                EventBus.getDefault().post(new ResultEvent(sn,"openLock"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows msg in a read-only text field with OK as the only button, because cancel is hidden.
     */
    public void showAttentionDialog(final Context context, String msg) {
        View view = View.inflate(context, R.layout.dialog_view, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        final EditText etInput = (EditText) view.findViewById(R.id.et_input);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setVisibility(View.GONE);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // The system-alert window type lets the dialog appear without an activity window behind
        // it.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        tvTitle.setText(context.getString(R.string.attention));
        etInput.setText(msg);
        // Blocks touch focus so the text can't be edited, then puts the caret at the end of msg.
        etInput.setFocusableInTouchMode(false);
        etInput.setSelection(etInput.getText().toString().length());
        dialog.setView(view);
        dialog.show();
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Counts the alarm per device, plays a sound or posts an event by alarm type, then saves all
     * counters.
     */
    private void handleAlarmMessage(Context context, MiPushMessage message) {
        // The stored counter JSON; it is empty until the first save.
        String s = PrefUtils.getString2(context, "message", "");
        Gson gson = new Gson();

        this.content = message.getContent();
        try {
            JSONObject jsonObject = new JSONObject(this.content);
            // sn is read from "fileType", and it is the value sent with the unlockPush event.
            String sn = jsonObject.getString("fileType");
            String jgTime = jsonObject.getString("alarmTime");
            String devAlias = jsonObject.getString("devAlias");
            String devSN = jsonObject.getString("sn");
            // Any missing field throws before counting, so that alarm is not counted but the save
            // below still runs.
            String devType = jsonObject.getString("alarmType");

            // The stored counters must parse as a JSON object (none stored yet counts as empty). If
            // they don't, the rest of the try is skipped, but the save and refresh below still run.
            JSONObject nObject = new JSONObject(TextUtils.isEmpty(s) ? "{}" : s);
            // Counts stored before a restart are read in first, so that saving the whole map keeps them.
            Iterator<String> keys = nObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                AppConfig.messageSettings.put(key, nObject.get(key));
            }
            // Serials starting with "zt" are not counted, but they still get sound and events.
            if (!devSN.startsWith("zt")) {
                // unread counters group lock alarms under "6" and unlock events under "14"
                String countType = devType;
                if (devType.equals("6") || devType.equals("51") || devType.equals("52") || devType.equals("53") || devType.equals("54") || devType.equals("55") || devType.equals("56") || devType.equals("57") ||
                        devType.equals("58") || devType.equals("61") || devType.equals("62") || devType.equals("63") || devType.equals("64") || devType.equals("25")) {
                    countType = "6";
                }
                // After grouping, types 11 to 17 become "14"; for example, "12" is counted with
                // "14". The "6" group can't match here.
                if (countType.equals("11") || countType.equals("12") || countType.equals("13") || countType.equals("14") || countType.equals("15") || countType.equals("16") || countType.equals("17")) {
                    countType = "14";
                }
                // The key is the serial plus the group. For example, serial "AB1" with type "53"
                // gives key "AB16", and a stored 4 becomes 5. A new key starts at 1.
                if (nObject.has(devSN + countType)) {
                    int num = nObject.getInt(devSN + countType);
                    AppConfig.messageSettings.put(devSN + countType, num + 1);
                } else {
                    AppConfig.messageSettings.put(devSN + countType, 1);
                }
            }

            // Type 7 passes the alarm to PushMessageHandler, then posts fileUrl as "callPic". If
            // fileUrl is missing, optString gives "" to the check, but getString then throws and
            // skips the post and the reconnect.
            if (devType.equals("7")) {
                PushMessageHandler.checkServerTime(context, jgTime, devSN, jsonObject.optString("fileUrl"));
                String url = jsonObject.getString("fileUrl");
                EventBus.getDefault().post(new MsgEvent(url, "callPic"));
                // For "cx" serials, the MQTT client is reconnected if it has dropped.
                if(devSN.startsWith("cx") && !MqttPushService.getInstance().client.isConnected()) {
                    MqttPushService.getInstance().reconnect();
                    SLog.i("Mqtt is reConnectToBroker");
                }
            } else if (devType.equals("6")) {
                // alarmVoice defaults to on. The system alarm ringtone is tried first, and the
                // bundled alarm sound is used when there is no ringtone or MediaPlayer.create
                // returns null.
                if (PrefUtils.getBoolean2(context, "alarmVoice", true)) {
                    if (getAlarmRingtoneUri(context) != null)
                        ringPlayer = MediaPlayer.create(context, getAlarmRingtoneUri(context));
                    if (ringPlayer == null) {
                        ringPlayer = MediaPlayer.create(context, R.raw.alarm);
                    }
                    ringPlayer.start();
                    // Starts the tick loop that stops and releases this player about 2 s later.
                    handler.postDelayed(stopRingRunnable, 1000);
                }
            } else if (devType.equals("22") || devType.equals("25")) {
                if (PrefUtils.getBoolean2(context, "alarmVoice", true)) {
                    if (getAlarmRingtoneUri(context) != null)
                        ringPlayer = MediaPlayer.create(context, getAlarmRingtoneUri(context));
                    if (ringPlayer == null) {
                        ringPlayer = MediaPlayer.create(context, R.raw.alarm);
                    }
                    ringPlayer.start();
                    handler.postDelayed(stopRingRunnable, 1000);
                }
            } else if (devType.equals("11") || devType.equals("12") || devType.equals("13") || devType.equals("14") || devType.equals("15")) {
                if (PrefUtils.getBoolean2(context, "alarmVoice", true)) {
                    if (getAlarmRingtoneUri(context) != null)
                        ringPlayer = MediaPlayer.create(context, getAlarmRingtoneUri(context));
                    if (ringPlayer == null) {
                        ringPlayer = MediaPlayer.create(context, R.raw.alarm);
                    }
                    ringPlayer.start();
                    handler.postDelayed(stopRingRunnable, 1000);
                }
                if (devType.equals("14")) {
                    EventBus.getDefault().post(new ResultEvent(sn, "unlockPush"));
                }
            } else if (Integer.parseInt(devType) <= 68 && Integer.parseInt(devType) >= 51) {
                ringPlayer = MediaPlayer.create(context, R.raw.lock_alarm);
                ringPlayer.start();
                handler.postDelayed(stopRingRunnable, 1000);
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        // Runs after every arrival, even when parsing failed, so the merged counters are always
        // written back and "ok" is always posted.
        PrefUtils.putString(context, "message", gson.toJson((AppConfig.messageSettings)));
        EventBus.getDefault().post(new MsgEvent("ok", "ok"));
    }

    /**
     * "feedback" opens the feedback screen; other types read the alarm fields and open a screen
     * for the type.
     */
    private void handleAlarmClick(Context context, MiPushMessage message) {
        this.content = message.getContent();
        try {
            JSONObject jsonObject = new JSONObject(this.content);
            String devType = jsonObject.getString("alarmType");
            if (devType.equals("feedback")) {
                Intent intent1 = new Intent(context, Feedback2Activity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
            } else {
                String sn = jsonObject.getString("fileType");
                String jgTime = jsonObject.getString("alarmTime");
                String devAlias = jsonObject.getString("devAlias");
                String devSN = jsonObject.getString("sn");
                // The cached device list is searched by serial; when serials repeat, the last
                // matching entry wins.
                ArrayList<DeviceData.DeviceList> listSource = (ArrayList) PrefUtils.getObject(context, "deviceList");//读取
                DeviceData.DeviceList deviceInfo = null;
                for (int i = 0; i < listSource.size(); i++) {
                    if (devSN.equals(listSource.get(i).getSn())) {
                        deviceInfo = listSource.get(i);
                    }
                }

                // This set is not the counting group: it includes 65 to 67 and leaves out 58 and
                // 25. fileUrl gets "https:" put in front, so it is expected to have no scheme.
                if (devType.equals("6") || devType.equals("51") || devType.equals("52") || devType.equals("53") || devType.equals("54") || devType.equals("55") || devType.equals("56") ||
                        devType.equals("57") || devType.equals("61") || devType.equals("62") || devType.equals("63") || devType.equals("64") || devType.equals("65")
                        || devType.equals("66") || devType.equals("67")) {
                    String imgUrl = jsonObject.getString("fileUrl");
                    Intent intent2 = new Intent(context, BigIconActivity.class);
                    intent2.putExtra("imgUrl", "https:" + imgUrl);
                    intent2.putExtra("time", jgTime);
                    intent2.putExtra("sn", devSN);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent2);
                } else if (devType.equals("7")) {
                    String imgUrl = jsonObject.getString("fileUrl");
                    PushMessageHandler.checkServerTime(context, jgTime, devSN, imgUrl);
                } else if (devType.equals("25") || devType.equals("22")) {
                    // Types 22 and 25 open the message list only if the device was found in the
                    // cached list; otherwise the click does nothing.
                    if (deviceInfo != null) {
                        Intent intent2 = new Intent(context, MsgActivity.class);
                        intent2.putExtra("device", deviceInfo);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent2);
                    }
                } else if (devType.equals("11") || devType.equals("12") || devType.equals("13")
                        || devType.equals("14") || devType.equals("15") || devType.equals("16") || devType.equals("17")) {
                    // Unlock events carry their image in "picUrl", not in "fileUrl".
                    String imgUrl = jsonObject.getString("picUrl");
                    Intent intent2 = new Intent(context, BigIconActivity.class);
                    intent2.putExtra("imgUrl", "https:" + imgUrl);
                    intent2.putExtra("time", jgTime);
                    intent2.putExtra("sn", devSN);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent2);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by every sound branch. A new sound replaces the reference, and the tick loop releases
     * whatever this field holds at tick 2.
     */
    MediaPlayer ringPlayer = null;
    int ringCounter = 0;
    /**
     * A no-argument Handler is bound to the looper of the thread that builds the receiver.
     */
    Handler handler = new Handler();
    /**
     * Ticks every second after a sound starts. On the second tick, about 2 s in, it stops a
     * playing player, releases it, clears pending ticks and resets the counter.
     */
    Runnable stopRingRunnable = new Runnable() {
        @Override
        public void run() {
            ringCounter++;
            // The runnable posts itself again before checking the count, so the loop runs until
            // removeCallbacks cancels that post at tick 2.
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
     * Returns the user's default alarm ringtone, or null when none is set; callers then fall back
     * to R.raw.alarm.
     */
    private Uri getAlarmRingtoneUri(Context context) {
        return RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
    }


}

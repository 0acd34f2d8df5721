/*
 * Runs a long-lived foreground Android service that holds one Paho MQTT connection, keeps it alive
 * with alarm-driven heartbeats and reconnects, and runs a per-device call state machine for the
 * peers it tracks. Every MQTT publish goes through the pendingMessages queue and is sent on
 * MessageThread, one entry per MSG_PUBLISH; broker connects also run only on that thread. Alarms,
 * connectivity changes and Paho's connectionLost all lead to reconnect(). Incoming messages reach
 * MqttCallbackImpl on Paho's thread: media topics append frames to peer queues, other topics are
 * decrypted and routed by "mkey", and most routes post Messages to callHandler on the main thread,
 * which moves each peer through IDLE, RINGING, ESTABLISHING, ANSWERED and CONNECTED. Results and
 * errors leave the service as EventBus events.
 */
package com.renvaria.mqttpush;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.ralveria.mqttpush.CxAuth;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.CallActivity;
import com.sollabex.zja.smart.activity.MainActivity;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.event.R001MsgEvent;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.google.gson.Gson;
import com.superlog.SLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Shared state lives in this single instance: the MqttClient, the outgoing queue, the peer list
 * and the active peer. Three threads touch it: the main thread, MessageThread, and Paho's callback
 * thread, plus one extra thread per forwarding peer.
 */
public class MqttPushService extends Service {

    /**
     * Each of these three receivers is registered in onCreate and unregistered in onDestroy;
     * alarms scheduled by this service fire them through broadcasts carrying the matching action
     * strings below.
     */
    private HeartbeatReceiver heartbeatReceiver;
    private PubAckTimeoutReceiver pubAckReceiver;
    private ReconnectReceiver reconnectReceiver;

    private PowerManager powerManager;
    /**
     * Every acquire on this partial wake lock passes a timeout (500, 800 or 20000 ms), so each
     * hold lapses on its own after that time.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Assigned only after a successful connect, to the topic handle of heartbeatTopicName;
     * publish(String) and sendHeartbeat depend on it, so it is null until the first connect
     * succeeds.
     */
    private MqttTopic statusTopic;
    /**
     * Does all payload crypto here: it encrypts every queued publish, decrypts non-media messages,
     * builds the MQTT password token from the user name, and decodes incoming audio to raw PCM.
     */
    private CxAuth cxAuth;
    /**
     * Loaded from the "device" preference in onCreate and again in onBind.
     */
    private DeviceData.DeviceList device;
    public static final String TAG = "MqttPushService";
    /**
     * Prefix for the MQTT identity and topics: with a stored phone of 5551234, connectToBroker
     * builds user name and client id "hm5551234", heartbeat topic "we/hm/ts" and subscription
     * "hm/5551234/ta/#".
     */
    public static final String TOPIC_PREFIX = "hm";
    public static final boolean ENABLE_LOG = true;
    /**
     * These action strings serve both as IntentFilter actions in onCreate and as the actions of
     * the alarm PendingIntents, so a receiver fires only when the two match exactly.
     */
    public static final String HEARTBEAT_ACTION = "onHeartbeatReq";
    public static final String RECONNECT_ACTION = "onReconnectReq";
    public static final String PUB_ACK_TIMEOUT_ACTION = "onPubAckTimeout";
    /**
     * Id of the foreground notification; onCreate also puts it in the MainActivity intent as the
     * extra "ficationId".
     */
    private static final int NOTIFICATION_ID = 101;
    private static final int DAEMON_NOTIFICATION_ID = 623856789;
    /**
     * Parameter lists used in onCreate to look up setForeground, startForeground and
     * stopForeground by reflection.
     */
    private static final Class<?>[] SET_FOREGROUND_SIGNATURE = new Class[]{
            boolean.class};
    private static final Class<?>[] START_FOREGROUND_SIGNATURE = new Class[]{
            int.class, Notification.class};
    private static final Class<?>[] STOP_FOREGROUND_SIGNATURE = new Class[]{
            boolean.class};
    /**
     * Interval in seconds between two heartbeat alarms
     */
    private static final int HEARTBEAT_INTERVAL_SECONDS = 280;
    // the system properties smart.mqttUrl and smart.mqttSslUrl point them elsewhere
    private static final String TCP_BROKER_URL = System.getProperty("smart.mqttUrl", "tcp://203.0.113.10:5167");
    /**
     * Picked only when USE_SSL is true; with USE_SSL false, connectToBroker builds the client with
     * TCP_BROKER_URL.
     */
    private static final String SSL_BROKER_URL = System.getProperty("smart.mqttSslUrl", "ssl://203.0.113.10:5166");
    private static final boolean USE_SSL = false;

    /* messages handled by MessageThread */
    private static final int MSG_RECONNECT = 1;
    /**
     * MSG_PUBLISH, value 2, is also posted to callbackHandler from deliveryComplete; codes only
     * mean something relative to the handler that receives them.
     */
    private static final int MSG_PUBLISH = 2;
    private static final int MSG_PUBACK_TIMEOUT = 3;
    private static final int MSG_SUBSCRIBE_VDO = 4;
    private static final int MSG_UNSUBSCRIBE_VDO = 5;

    /* call states of a DevicePeer */
    private static final int STATE_IDLE = 0;
    /**
     * A peer moves IDLE to RINGING on a ring, to ESTABLISHING when the app answers, to ANSWERED on
     * the device's "estab", and to CONNECTED on its first media frame; resetCallState returns it
     * to IDLE from any state.
     */
    private static final int STATE_RINGING = 1;
    private static final int STATE_ESTABLISHING = 2;
    private static final int STATE_ANSWERED = 3;
    private static final int STATE_CONNECTED = 4;

    /* messages handled by callHandler */
    private static final int MSG_RINGING = 1;
    /**
     * These callHandler codes reuse the numbers 1 to 7 that MessageThread codes also use; they
     * must be sent only to callHandler.
     */
    private static final int MSG_HANGUP = 2;
    private static final int MSG_APP_HANGUP = 3;
    private static final int MSG_ANSWER = 4;
    private static final int MSG_ESTABLISHED = 5;
    private static final int MSG_CALLEE_HANGUP = 6;
    private static final int MSG_CONNECTED = 7;
    /**
     * Started in onCreate; its handler field is assigned inside run(), so it stays null briefly
     * after start(), which reconnect() checks before posting.
     */
    private MessageThread messageThread;

    /**
     * Looper thread that serialises broker work: connectToBroker, media-topic subscribe and
     * unsubscribe, every publishMessage call, and the forced restart on a missing delivery ack.
     */
    public class MessageThread extends Thread {
        public Handler handler;

        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            // The thread needs a Looper before a Handler can be built on it; the no-argument
            // Handler below binds to this thread's looper.
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Any exception in one message, such as an MqttException from publish or
                    // subscribe, is printed here so the loop keeps running and later messages are
                    // still handled.
                    try {
                        Log.i(TAG, "msg.what = " + msg.what);
                        switch (msg.what) {
                            case MSG_RECONNECT:
                            /* step 1: connect to broker */
                                if (client != null && client.isConnected()) {
                                    Log.e(TAG, "mqtt client already connected !");
                                }
                                // if MQTT Client obj has not yet initialized or
                                // it's status is DISCONNECTED, then call connect() to issue a reconnection

                                if (client != null && (client == null || client.isConnected())) {
                                }
                                else {
                                    // Reached when client is null or not connected, since the
                                    // condition above reduces to client != null &&
                                    // client.isConnected(); a connected client is left alone.
                                    connectToBroker();
                                }

                                break;
                            // Subscribes the peer's video and audio topics at QoS 0; the Bundle
                            // carries them under "vdoTopic" and "audTopic". Nothing is done while
                            // disconnected, and resubscribeAll adds them back for answered or
                            // connected peers after a reconnect.
                            case MSG_SUBSCRIBE_VDO:
                                if (client == null || !client.isConnected()) {
                                    break;
                                }
                                String subVdoNo = msg.getData().getString("vdoTopic");
                                String subAudNo = msg.getData().getString("audTopic");
                                client.subscribe(subVdoNo, 0);
                                client.subscribe(subAudNo, 0);
                                Log.w("TAG", "sub: " + subVdoNo);
                                Log.w("TAG", "sub: " + subAudNo);
                                break;
                            // Unsubscribes the media topics and clears the peer's frame queues, so
                            // a later call does not start with stale frames; the peer is found by
                            // the "devCid" entry in the Bundle.
                            case MSG_UNSUBSCRIBE_VDO:
                                if (client == null || !client.isConnected()) {
                                    break;
                                }
                                String unsubVdoNo = msg.getData().getString("vdoTopic");
                                String unsubAudNo = msg.getData().getString("audTopic");
                                client.unsubscribe(unsubVdoNo);
                                client.unsubscribe(unsubAudNo);
                                DevicePeer peer = findPeerByCid(msg.getData().getString("devCid"));
                                peer.getVideoFrames().clear();
                                peer.getAudioFrames().clear();
                                break;
                            // Pops exactly one entry; each enqueue in publish() and forwardFrames
                            // posts one MSG_PUBLISH, so queue entries and messages pair up one to
                            // one. Entries whose topic is null are taken off the queue and not
                            // sent.
                            case MSG_PUBLISH:
                                OutgoingMessage o;
                                // The queue is filled from the main thread, Paho's thread and
                                // forwarding threads, so every access is synchronized on the list
                                // itself.
                                synchronized (pendingMessages) {
                                    o = pendingMessages.pollFirst();
                                }
                                if (o != null) {
                                    if (o.topic != null) {
                                        Log.i(TAG, "publish a MSG");
                                        publishMessage(o.topic, o.message);
                                        awaitingPubAck = true;
                                        // Arms a 20 s delivery-ack alarm; deliveryComplete,
                                        // connectionLost or any arrived message cancels it,
                                        // otherwise PubAckTimeoutReceiver leads to
                                        // MSG_PUBACK_TIMEOUT. The 20000 ms wake lock matches that
                                        // window.
                                        schedulePendingAlarm(20, PUB_ACK_TIMEOUT_ACTION);
                                        wakeLock.acquire(20000);
                                    }
                                }
                                break;
                            // No delivery ack came within 20 s while the client still reports
                            // connected, so the connection is dropped forcibly and a reconnect is
                            // queued behind this message on the same thread.
                            case MSG_PUBACK_TIMEOUT:
                                Log.i(TAG, "### -- MQ_PUBACK_TIMEOUT -- ");
                                if (client == null || !client.isConnected()) {
                                    break;
                                }
                                Log.i(TAG, "### restart client");
                                client.disconnectForcibly();
                                reconnect();
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // Blocks handling messages until onDestroy quits this looper.
            Looper.loop();
        }

    }

    /**
     * MQTT Status Topic, HeartBeat, internal data
     */
    private MqttTopic heartbeatTopic;
    /**
     * Null until the first connectToBroker; the same instance is then reused for every reconnect,
     * so its client id and broker URL are fixed at that first call.
     */
    public MqttClient client = null;
    /**
     * Created once and refilled on every connect, so credentials read later from preferences take
     * effect on the next connect.
     */
    private MqttConnectOptions connectOptions = null;
    private String heartbeatTopicName = null;
    private String subscribeTopicName = null;
    private String clientId = null;
    private String userName = null;
    private String password = null;
    /**
     * Reconnect backoff in seconds: each failed connect schedules an alarm after this delay, then
     * doubles it with a cap of 60, giving 5, 10, 20, 40, 60, 60; a successful connect resets it to
     * 5.
     */
    private int reconnectDelay = 5; /* for MQTT reconnect */

    private Context appContext = this;
    /**
     * Epoch seconds of the last successful connect; callbackHandler measures elapsed time from it.
     */
    private long lastHeartbeatTime = 0;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside the service's
     * lifetime.
     */
    private static MqttPushService instance = null;

    //缓存设备列表
    private ArrayList<DeviceData.DeviceList> deviceList;

    public static MqttPushService getInstance() {
        return instance;
    }


    /**
     * Order matters here: the service goes foreground before receivers are registered, and
     * MessageThread starts last, after the wake lock and every field its handler uses exist.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //注册订阅者
        EventBus.getDefault().register(this);

        // Needed by the compatibility paths that post the notification themselves instead of
        // calling startForeground.
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        try {
            // The methods found here are invoked only when mStartForegroundCompatible is true; a
            // lookup that fails leaves the fields null.
            mStartForeground = MqttPushService.class.getMethod("startForeground",
                    START_FOREGROUND_SIGNATURE);
            mStopForeground = MqttPushService.class.getMethod("stopForeground",
                    STOP_FOREGROUND_SIGNATURE);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }
        try {
            mSetForeground = getClass().getMethod("setForeground",
                    SET_FOREGROUND_SIGNATURE);
        } catch (NoSuchMethodException e) {
            mSetForeground = null;
        }

        // Tapping the foreground notification opens MainActivity with request code 0 and no
        // PendingIntent flags.
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("ficationId", NOTIFICATION_ID);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, i, 0));
        builder.setSmallIcon(R.drawable.icon2);
        builder.setContentTitle(getString(R.string.app_name));
        // With mStartForegroundCompatible false and SDK_INT at least 5, this ends in a direct
        // startForeground(NOTIFICATION_ID, notification).
        startForegroundCompat(NOTIFICATION_ID, builder.build());
        cxAuth = new CxAuth();
        // ByteSender singleton used by flushPeerAudio to send a peer's outgoing frames.
        peerManager = ByteSender.getInstance();
        deviceList = new ArrayList();
        device = (DeviceData.DeviceList) PrefUtils.getObject(getApplicationContext(), "device");

        instance = this;
        // The binder holds the service only through a WeakReference; onDestroy clears it.
        binder = new LocalBinder<MqttPushService>(this);

        heartbeatReceiver = new HeartbeatReceiver();
        // The extra permission argument means only senders holding that permission can reach these
        // three receivers.
        registerReceiver(heartbeatReceiver, new IntentFilter(HEARTBEAT_ACTION),
                "com.sollabex.zja.smart.permission.MQTT", null);

        pubAckReceiver = new PubAckTimeoutReceiver();
        registerReceiver(pubAckReceiver, new IntentFilter(PUB_ACK_TIMEOUT_ACTION),
                "com.sollabex.zja.smart.permission.MQTT", null);

        reconnectReceiver = new ReconnectReceiver();
        registerReceiver(reconnectReceiver, new IntentFilter(RECONNECT_ACTION),
                "com.sollabex.zja.smart.permission.MQTT", null);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes are received without a permission; its onReceive is the trigger
        // that reconnects when a network returns.
        registerReceiver(connectivityReceiver, intentFilter); // register connectivity broadcast

        // get a wakelock for timer
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mqhlk");
        messageThread = new MessageThread();
        // From here on reconnect() can post to MessageThread once its handler has been assigned.
        messageThread.start(); // connect and publish run in this thread

        Log.i(TAG, "start mqtt service");
    }

    /**
     * Each start command re-arms the heartbeat alarm; the heartbeat receiver calls reconnect()
     * while disconnected, which starts connecting. START_STICKY asks the system to recreate the
     * service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scheduleNextHeartbeat();
        return START_STICKY;
    }

    /**
     * On the "getDevice"/"success" event the device list is reloaded from preferences and swapped
     * in only when SignUtils reports a different set. Peers for serials starting with "cx" are
     * added only while connected; when disconnected, the new list is kept and resubscribeAll adds
     * those peers after the next connect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent event) {
        String tags = event.getTag();
        String msgs = event.getMsg();
        Log.e(TAG, "Mqtt获取设备列表");
        if (tags.equals("getDevice") && msgs.equals("success")) {
            ArrayList<DeviceData.DeviceList> _deviceList = (ArrayList) PrefUtils.getObject(getApplicationContext(), "deviceList");
            if (!SignUtils.isSameDeviceSet(_deviceList, deviceList)) {
                Log.e(TAG, "Mqtt对比设备列表");
                deviceList = _deviceList;
                if (client != null && client.isConnected()) {
                    for(int i=0; i < deviceList.size(); i++) {
                        if (deviceList.get(i).getSn().startsWith("cx")) {
                            // addPeer skips cids already tracked, so re-adding the whole list does
                            // not create duplicates.
                            getInstance().addPeer(deviceList.get(i).getSn());
                        }
                    }
                }
            }
        }
    }

    /**
     * Service destructor
     */
    @Override
    public void onDestroy() {
        // Teardown order: leave the foreground, queue a "vdo_stop" command with data "280", clear
        // the static instance, unregister all four receivers, stop MessageThread's looper, drop
        // the broker connection, then detach the binder.
        super.onDestroy();
        //取消注册
        EventBus.getDefault().unregister(this);
        stopForegroundCompat(NOTIFICATION_ID);
        Log.i(TAG, "onDestroy");
        sendHandleCommand("vdo_stop", "280");
        instance = null;
        unregisterReceiver(this.reconnectReceiver);
        unregisterReceiver(this.heartbeatReceiver);
        unregisterReceiver(this.pubAckReceiver);
        unregisterReceiver(this.connectivityReceiver);
        // Quitting the looper makes Looper.loop() return, which ends MessageThread.run().
        messageThread.handler.getLooper().quit();
        if (client != null) {
            try {
                // Errors from the forced disconnect are printed and ignored so the rest of
                // onDestroy still runs.
                client.disconnectForcibly();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (binder != null) {
            // After clearService the binder's reference is null, so getService must not be called
            // on it again.
            binder.clearService();
            binder = null;
        }
    }

    /**
     * Universal MQTT topic publish
     */
    public void publish(MqttTopic topic, String msg) {
        // Encrypts the text with cxAuth, wraps it as a non-retained QoS 1 message, appends it to
        // pendingMessages and wakes MessageThread; no network I/O happens on the caller's thread.
        // If encryption throws, the exception is printed and nothing is queued.
        try {
            OutgoingMessage o = new OutgoingMessage();
            Log.i(TAG, "AddLast to MSG");
            MqttMessage message = new MqttMessage();
            message.setQos(1);
            message.setRetained(false);
            message.setPayload(cxAuth.encryptMqttMessage(msg));
            o.message = message;
            o.topic = topic;
            synchronized (pendingMessages) {
                pendingMessages.addLast(o);
            }
            messageThread.handler.sendEmptyMessage(MSG_PUBLISH); // notify service thread that a pending message is waiting to be published
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void publish(String msg) {
        // Sends to statusTopic; before the first successful connect that topic is null and
        // MSG_PUBLISH drops the entry.
        publish(statusTopic, msg);
    }

    /**
     * One queued publish: the payload, already built, and the topic handle it goes to.
     */
    public class OutgoingMessage {
        MqttMessage message;
        MqttTopic topic;
    }

    private LinkedList<OutgoingMessage> pendingMessages = new LinkedList<OutgoingMessage>();
    /**
     * True while a delivery-ack alarm is armed; set in MSG_PUBLISH and schedulePendingAlarm,
     * cleared by cancelPubAckTimeout and PubAckTimeoutReceiver.
     */
    private boolean awaitingPubAck = false;
    /**
     * Shared fallback queue that getVideoFrames returns for unknown cids; connectToBroker clears
     * it on every successful connect.
     */
    public LinkedList<byte[]> defaultFrames = new LinkedList<byte[]>();

    /**
     * Rebuilds the PendingIntent with the same action and request code 0 used when arming, so
     * AlarmManager.cancel matches and removes that alarm; when no ack is awaited nothing is done.
     */
    private void cancelPubAckTimeout() {
        if (awaitingPubAck == true) {
            Log.i(TAG, "abort PubAck Timout");
            awaitingPubAck = false;
            Intent intentReconnect = new Intent(PUB_ACK_TIMEOUT_ACTION);
            PendingIntent pendingReconnect = PendingIntent.getBroadcast(this, 0, intentReconnect,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingReconnect);
        }
    }

    /**
     * @param delta        in seconds
     * @param alarmIntentS action of the broadcast to schedule
     */
    private void schedulePendingAlarm(int delta, String alarmIntentS) {
        // Only the PUB_ACK_TIMEOUT and RECONNECT actions are scheduled; any other action is
        // ignored. With request code 0 and FLAG_UPDATE_CURRENT, re-arming an action replaces its
        // pending alarm instead of adding one, while the two actions stay separate alarms.
        // Example: delta 20 at 12:00:00 wall time fires at 12:00:20.
        Log.i(TAG, "Pending " + delta + "s for " + alarmIntentS + " msg");
        if (alarmIntentS.equals(PUB_ACK_TIMEOUT_ACTION) || alarmIntentS.equals(RECONNECT_ACTION)) {
            if (alarmIntentS.equals(PUB_ACK_TIMEOUT_ACTION)) {
                awaitingPubAck = true;
            }
            Intent intentReconnect = new Intent(alarmIntentS);
            PendingIntent pendingReconnect = PendingIntent.getBroadcast(this, 0, intentReconnect,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar wakeUpTime = Calendar.getInstance();
            wakeUpTime.add(Calendar.SECOND, delta);
            AlarmManager aMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            // API 23 and up uses setExactAndAllowWhileIdle so the alarm also fires in Doze; API 21
            // and 22 use setExact; older releases use set.
            if (Build.VERSION.SDK_INT >= 23) {
                // 在Doze模式下执行
                aMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pendingReconnect);
            } else if (Build.VERSION.SDK_INT >= 21) {
                aMgr.setExact(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pendingReconnect);
            } else {
                aMgr.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pendingReconnect);
            }
        }
    }

    /**
     * Returns silently when MessageThread has died or has not yet assigned its handler; otherwise
     * posts MSG_RECONNECT, and the 500 ms wake lock covers the hand-off to that thread.
     */
    public void reconnect() {
        Log.i(TAG, "reConnectToBroker()");
        if (messageThread.isAlive() != true || messageThread.handler == null) {
            return; // service thread is not running
        }
        // issue a reconnection via notifying mqtt thread
        messageThread.handler.sendEmptyMessage(MSG_RECONNECT);
        wakeLock.acquire(500);
    }


    @SuppressWarnings("deprecation")
    private synchronized void connectToBroker() {
        try {
            String myPhone = PrefUtils.getString2(getApplicationContext(), "myPhone", "");
            if(!SignUtils.isBlank(myPhone)) {
                userName = TOPIC_PREFIX + myPhone;
                clientId = userName;
                password = cxAuth.getMqttPwdToken(userName);
                heartbeatTopicName = "we/" + TOPIC_PREFIX + "/ts";
                subscribeTopicName = TOPIC_PREFIX + "/" + myPhone + "/ta/#";
            }
            // The client is built once and reused; its client id is the one current at this first
            // call.
            if (client == null) {
                if (USE_SSL) {
                    client = new MqttClient(SSL_BROKER_URL, clientId, new MemoryPersistence());
                } else {
                    client = new MqttClient(TCP_BROKER_URL, clientId, new MemoryPersistence());
                }
            }
            if (connectOptions == null) {
                connectOptions = new MqttConnectOptions();
            }
            // With a clean session the broker forgets subscriptions on disconnect, which is why
            // every successful connect below subscribes again, including all peer topics through
            // resubscribeAll.
            connectOptions.setCleanSession(true);
            connectOptions.setUserName(userName);
            connectOptions.setPassword(password.toCharArray());
            // Connect timeout 20 s and keep-alive 240 s, the latter shorter than the 280 s
            // heartbeat alarm.
            connectOptions.setConnectionTimeout(20);
            connectOptions.setKeepAliveInterval(240);
            // A fresh callback is installed on every connect, replacing the previous one.
            client.setCallback(new MqttCallbackImpl());

            MqttTopic lwt = client.getTopic(heartbeatTopicName);
            String msg = "{ \"ClientId\": \"" + clientId + "\", \"willMsg\":\"close\"}";
            // Registers a last will at QoS 0, not retained, on the heartbeat topic, with the JSON
            // {"ClientId": <clientId>, "willMsg":"close"}; the broker publishes it if the
            // connection drops without a clean disconnect.
            connectOptions.setWill(lwt, msg.getBytes(), 0, false);
            Log.e(TAG, "userName:" + userName);
            wakeLock.acquire(800);
            Log.i(TAG, "### starting to connect to broker");
            // Caps blocking client calls such as subscribe at 10000 ms.
            client.setTimeToWait(10000); //设置超时时间，单位为毫秒
            // Blocks this thread until connected; any failure throws and lands in the catch below.
            client.connect(connectOptions);
            if (client.isConnected()) {
                Log.i(TAG, "connected to server...................OK");
                Log.i(TAG, "sub: " + subscribeTopicName);
                // Subscribes this app's own topic tree at QoS 1.
                client.subscribe(subscribeTopicName, 1);
                statusTopic = client.getTopic(heartbeatTopicName); // Topic Handle for publishing STATUS
                // subscribe to the device topics
                resubscribeAll();

                defaultFrames.clear();
                // trigger a heartbeat immediately
                sendBroadcast(new Intent(HEARTBEAT_ACTION));
                reconnectDelay = 5;
                lastHeartbeatTime = (long) (System.currentTimeMillis() / 1000);
            }
            else {
                Log.e(TAG, "Timeout to connect to broker........................");
                // Retries in 5 s through the looper rather than an alarm, keeping reconnectDelay
                // unchanged on this path.
                messageThread.handler.sendEmptyMessageDelayed(MSG_RECONNECT, 5 * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Arms the reconnect alarm with the current delay, then doubles it: after failures at
            // delays 5, 10 and 20 the next one waits 40 s, and from then on 60 s.
            schedulePendingAlarm(reconnectDelay, RECONNECT_ACTION);
            reconnectDelay += reconnectDelay;
            if (reconnectDelay > 60) {
                reconnectDelay = 60;
            }
            Log.i(TAG, "### An Error to connect to broker");
        }
    }

    /**
     * Rebuilds broker state after a connect. It first adds peers for every "cx" serial in
     * deviceList, then subscribes all peer topics in one batch and refreshes each peer's publish
     * topic handle, re-subscribes media for peers that are answered or connected, and finally
     * removes peers whose cids sit in the application's message list.
     */
    private void resubscribeAll() {
        if (deviceList != null) {
            for(int i=0; i < deviceList.size(); i++) {
                if (deviceList.get(i).getSn().startsWith("cx")) {
                    getInstance().addPeer(deviceList.get(i).getSn());
                }
            }
        }
        try {
            if (client.isConnected()) {
                if (peers.size() > 0) {
                    // Topics and QoS values are parallel arrays, so index i in both describes
                    // peers.get(i).
                    String[] topics = new String[peers.size()];
                    int[] qoss = new int[peers.size()];
                    for (int i = 0; i < peers.size(); i++) {
                        DevicePeer peer = peers.get(i);
                        peer.topic = client.getTopic(peer.getTopicName());
                        topics[i] = peer.getSubscribeTopic();
                        qoss[i] = peer.getQos();
                    }
                    Log.e(TAG, "subscribe");
                    client.subscribe(topics, qoss);
                    /* 重连后，刷新音视频流订阅 */
                    for (int i = 0; i < peers.size(); i++) {
                        DevicePeer peer = peers.get(i);
                        // Only calls already past "estab" had media subscriptions; the clean
                        // session dropped them, so they are restored here.
                        if (peer.getState() == STATE_CONNECTED || peer.getState() == STATE_ANSWERED) {
                            client.subscribe(peer.getVdoTopic(), 0);
                            client.subscribe(peer.getAudTopic(), 0);
                        }
                    }
                }
                // Each entry in the application's message list is treated as a cid to remove; the
                // list is cleared afterwards so the removals run once.
                if (MyApplication.getInstance().getMessageList() != null && MyApplication.getInstance().getMessageList().size() > 0) {
                    for (int i = 0; i < MyApplication.getInstance().getMessageList().size(); i++) {
                        removePeer(MyApplication.getInstance().getMessageList().get(i));
                    }
                    MyApplication.getInstance().clearMessages();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a BKS keystore from the stream with the passphrase, builds X509 trust managers from
     * it, and returns a socket factory from an SSLContext with no key managers. Keystore, I/O and
     * algorithm errors are rethrown as MqttSecurityException; CertificateException passes through
     * unchanged.
     */
    public SSLSocketFactory buildSocketFactory(InputStream instream, String passphrase)
            throws MqttSecurityException , CertificateException  {
        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            trusted.load(instream, passphrase.toCharArray());

            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance("X509");

            tmf.init(trusted);
            final TrustManager[] tm = tmf.getTrustManagers();

            SSLContext ctx = SSLContext.getInstance("SSL");
            ctx.init(null, tm, null);
            SSLSocketFactory result = ctx.getSocketFactory();
            return result;
        } catch (KeyStoreException e) {
            throw new MqttSecurityException(e);
        } catch (FileNotFoundException e) {
            throw new MqttSecurityException(e);
        } catch (IOException e) {
            throw new MqttSecurityException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new MqttSecurityException(e);
        } catch (KeyManagementException e) {
            throw new MqttSecurityException(e);
        }
    }

    /**
     * When an active network is connected and the client is null or disconnected, a reconnect is
     * queued; a lost network is only logged.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                if (netInfo != null) {
                    if (netInfo.isConnected()) {
                        Log.e(TAG, "net state is connected........................");
                        if (client == null || (client != null && !client.isConnected())) {
                            reconnect();
                        }
                    } else {
                        Log.e(TAG, "当前没有网络连接，请确保你已经打开网络~");
                    }
                } else {
                    Log.e(TAG, "当前没有网络连接，请确保你已经打开网络~~");
                }
            }
        }
    };

    /**
     * class to receive callback event from Paho Client, re-dispatch event to the service
     *
     */
    public class MqttCallbackImpl implements MqttCallback {

        @Override
        public void connectionLost(Throwable cause) { // MQTT conn is lost , trying reconnect here
            Log.i(TAG, "---connectionLost---");
            /* this will cancel pending cancelPubAckTimeout() because client has disconnected */
            cancelPubAckTimeout();
            reconnect();
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Log.i(TAG, "---deliveryComplete---");
            Log.i(TAG, "msgid = " + token.getMessageId());
            Log.i(TAG, "topic = " + token.getTopics());
            cancelPubAckTimeout();
            Message msg = new Message();
            msg.what = MSG_PUBLISH;
            callbackHandler.sendMessage(msg);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            Log.i(TAG, "---messageArrived---");
            Log.e(TAG, "topic = " + topic);
            Log.e(TAG, "" + System.currentTimeMillis());
            /* a message has arrived, so the pending PubAck timeout is cancelled */
            cancelPubAckTimeout();
            if (message.isDuplicate() || message.isRetained()) { return; }
            // An "isVideo" event is posted for every frame. activePeer is checked first; otherwise
            // the frame goes to every peer whose video topic is a prefix of this topic. A
            // CONNECTED peer just queues the frame, an ANSWERED peer is promoted first, and in any
            // other state the frame is dropped.
            if (topic.endsWith("/vdo")) {
                EventBus.getDefault().post(new ResultEvent("isVideo", "vdo"));
                if (topic.startsWith(activePeer.getVdoTopic())) {
                    if (activePeer.getState() == STATE_CONNECTED) {
                        activePeer.getVideoFrames().addLast(message.getPayload());
                    }
                    else if (activePeer.getState() == STATE_ANSWERED) {
                        // The first video frame of an answered call moves it to CONNECTED before
                        // the frame is queued, so it lands in a live call's queue.
                        promoteToConnected(activePeer);
                        activePeer.getVideoFrames().addLast(message.getPayload());
                    }
                } else {
                    for (int i = 0; i < peers.size(); i++) {
                        DevicePeer peer = peers.get(i);
                        if (topic.startsWith(peer.getVdoTopic())) {
                            if (peer.getState() == STATE_CONNECTED) {
                                peer.getVideoFrames().addLast(message.getPayload());
                                Log.w(TAG, "add a frame to other background peer!");
                            }
                            else if (peer.getState() == STATE_ANSWERED) {
                                promoteToConnected(peer);
                                peer.getVideoFrames().addLast(message.getPayload());
                            }
                        }
                    }
                }
            } else if (topic.endsWith("/aud")) {
                // Audio follows the video routing, but each payload is decoded to raw PCM before
                // queueing and the peer is marked as forwarding, which flushPeerAudio requires.
                EventBus.getDefault().post(new ResultEvent("isAudio", "aud"));
                if (topic.startsWith(activePeer.getAudTopic())) {
                    if (activePeer.getState() == STATE_CONNECTED) {
                        activePeer.getAudioFrames().addLast(cxAuth.decode2Rawpcm(message.getPayload()));
                        activePeer.setForwarding(true);
                    }
                    else if (activePeer.getState() == STATE_ANSWERED) {
                        beginStreamingFromConnect(activePeer);
                        activePeer.getAudioFrames().addLast(cxAuth.decode2Rawpcm(message.getPayload()));
                        activePeer.setForwarding(true);
                    }
                } else {
                    for (int i = 0; i < peers.size(); i++) {
                        DevicePeer peer = peers.get(i);
                        if (topic.startsWith(peer.getAudTopic())) {
                            if (peer.getState() == STATE_CONNECTED) {
                                peer.getAudioFrames().addLast(cxAuth.decode2Rawpcm(message.getPayload()));
                                Log.w(TAG, "add a frame to other background peer!");
                                peer.setForwarding(true);
                            }
                            else if(peer.getState() == STATE_ANSWERED) {
                                beginStreamingFromConnect(peer);
                                peer.getAudioFrames().addLast(cxAuth.decode2Rawpcm(message.getPayload()));
                                peer.setForwarding(true);
                            }
                        }
                    }
                }
            } else {
                // Non-media payloads are encrypted, so they are decrypted before JSON parsing in
                // dispatchMessage.
                dispatchMessage(topic, cxAuth.decryptMqttMessage(message.getPayload()));
            }
        }
    }

    /**
     * Created on the main thread, so it handles messages there. For MSG_PUBLISH it splits the
     * seconds since lastHeartbeatTime into hours, minutes and seconds: 3725 s gives diffHour 1,
     * diffMinute 2, diffSecond 5.
     */
    @SuppressLint("HandlerLeak")
    private Handler callbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PUBLISH:
                    long diffSecond = System.currentTimeMillis() / 1000 - lastHeartbeatTime;
                    long diffMinute = diffSecond / 60;
                    long diffHour = diffSecond / (60 * 60);
                    diffMinute %= 60;
                    diffSecond %= 60;
                    break;
                default:
                    break;
            }
        }
    };

    @SuppressWarnings("deprecation")
    private void publishMessage(MqttTopic topic, MqttMessage message) throws MqttPersistenceException, MqttException {
        MqttDeliveryToken token = topic.publish(message);
        Log.e("topic", topic.toString());
        System.out.println("message is published completely! " + token.isComplete());
    }

    /**
     * Holds the service through a WeakReference, so a binder kept by a client does not keep the
     * service reachable; getService returns null once the service has been collected.
     */
    public class LocalBinder<S> extends Binder {
        private WeakReference<S> mService;

        public LocalBinder(S service) {
            mService = new WeakReference<S>(service);
        }

        public S getService() {
            return mService.get();
        }

        public void clearService() {
            mService = null;
        }
    }

    /**
     * Sends a heartbeat when triggered by the heartbeat alarm, rate
     * specified in HEARTBEAT_INTERVAL_SECONDS.
     * Alarm started in scheduleNextHeartbeat()
     */
    private class HeartbeatReceiver extends BroadcastReceiver {

        /**
         * Sends a heartbeat when connected, otherwise queues a reconnect; either way it re-arms
         * the alarm, so the 280 s chain keeps running for as long as the service lives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "HeartbeatSenderReceiver: onReceive");
            if (client != null && client.isConnected()) {
                sendHeartbeat(); // publish to heartbeat topic to inform server that "I am alive"
            } else {
                reconnect();
            }

			/* schedule the next heartbeat alarm */
            scheduleNextHeartbeat();
        }
    }

    /**
     * Fired by the backoff alarm from connectToBroker; it posts MSG_RECONNECT directly, without
     * the thread checks that reconnect() does.
     */
    private class ReconnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            messageThread.handler.sendEmptyMessage(MSG_RECONNECT);
            wakeLock.acquire(500); // the MQTT reconnect thread need to hold the power during connecting
        }
    }

    /**
     * No delivery ack within 20 s: the flag is cleared here and MessageThread decides whether to
     * force a restart.
     */
    private class PubAckTimeoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "### PubAckTimoutReceiver: onReceive");
            awaitingPubAck = false;
            messageThread.handler.sendEmptyMessage(MSG_PUBACK_TIMEOUT);
            wakeLock.acquire(500); // the MQTT reconnect thread need to hold the power during connecting
        }
    }

    /**
     * Publishes {"mid":<clientId>,"mkey":"heartbeat","ts":"<epoch seconds>"} to statusTopic; ts is
     * written as a JSON string, not a number.
     */
    private void sendHeartbeat() {
        long timestamp = System.currentTimeMillis() / 1000;
        String msg = "{\"mid\":\"" + clientId + "\"," + "\"mkey\":\"heartbeat\"," + "\"ts\":\"" + timestamp + "\"}";
        publish(statusTopic, msg);
    }

    /**
     * Builds the JSON by string concatenation, with devNo set to clientId and the timestamp in
     * epoch seconds as a string, then sends it to statusTopic.
     */
    public void sendHandleCommand(String handleType, String data){
        long timestamp = System.currentTimeMillis() / 1000;
        String msg = "{\"devNo\":\"" + clientId + "\"," + "\"handleType\":\"" + handleType + "\",\"data\":\"" + data +
                "\",\"timestamp\":\"" + timestamp + "\"}";
        publish(msg);
    }

    /**
     * A blank ts is replaced by the current time in milliseconds; a given ts must parse as a long
     * or Long.parseLong throws out of this method. Gson writes timestamp as a number and data is
     * always "280".
     */
    public void sendTimestampedCommand(String handleType, String ts){
        String timestamp = SignUtils.isBlank(ts) ? ("" + System.currentTimeMillis()) : ts;
        Map<String, Object> signMap = new HashMap<>();
        signMap.put("devNo", clientId);
        signMap.put("handleType", handleType);
        signMap.put("data", "280");
        signMap.put("timestamp", Long.parseLong(timestamp));
        Gson gson = new Gson();
        String jsonStr = gson.toJson(signMap);
        publish(jsonStr);
    }

    /**
     * Asks the server for its time and opens the call screen when the ring is recent.
     */
    public void requestServerTime(final long callTime, final String devCid) {
        // If no SSL context can be built, no request is made and no call screen opens. On a
        // response, server time comes from "data" when "code" is 0; a nonzero code, an error or a
        // cancel falls back to the local clock; a body that is not valid JSON launches nothing.
        Log.e(TAG, "getServerTime");
        RequestParams requestParams = new RequestParams(AppConfig.getServerTimeUrl);
        requestParams.setConnectTimeout(5 * 1000);

        SSLContext sslContext = SslContextUtils.createSslContext(getApplicationContext());
        if (sslContext == null) {
            if (AppConfig.isDebug) SLog.i("ssl", "ssl error");
        } else {
            requestParams.setSslSocketFactory(sslContext.getSocketFactory());
            x.http().get(requestParams, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getInt("code") == 0) {
                            long serverTime = obj.getLong("data");
                            launchCallIfRecent(serverTime, callTime, devCid);
                        } else {
                            launchCallIfRecent(System.currentTimeMillis(), callTime, devCid);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    launchCallIfRecent(System.currentTimeMillis(), callTime, devCid);
                }

                @Override
                public void onCancelled(CancelledException cex) {
                    launchCallIfRecent(System.currentTimeMillis(), callTime, devCid);
                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * serverTime is in milliseconds and callTime in seconds, so delay is their gap in ms: callTime
     * 100 and serverTime 130000 give 30000, under 60000, so the call may open. The screen opens
     * only on the "free" plan, and a ring within 3000 ms of the last recorded one opens it only
     * for a different device.
     */
    private void launchCallIfRecent(long serverTime, long callTime, String devCid) {
        long delay = serverTime - callTime * 1000;
        SLog.i("compileTime:" + delay);
        if (delay < 60000 && AppConfig.planType.equals("free")) {
            // Example: with updateTime 100000 and callTime 102, |102000 - 100000| is 2000, not
            // over 3000, so the same device does not get a second call screen.
            if (Math.abs(callTime * 1000 - AppConfig.updateTime) > 3000) {
                AppConfig.deviceCode = devCid;
                AppConfig.updateTime = callTime * 1000;
                Intent intent = new Intent(getApplicationContext(), CallActivity.class);
                intent.putExtra("devAlias", devCid);
                intent.putExtra("sn", devCid);
                intent.putExtra("time", callTime * 1000);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            } else if (!AppConfig.deviceCode.equals(devCid)) {
                AppConfig.deviceCode = devCid;
                AppConfig.updateTime = callTime * 1000;
                Intent intent = new Intent(getApplicationContext(), CallActivity.class);
                intent.putExtra("devAlias", devCid);
                intent.putExtra("sn", devCid);
                intent.putExtra("time", callTime * 1000);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        }
    }

    /**
     * Epoch seconds of the last reported command, first set when the service object is
     * constructed.
     */
    long lastTimestamp = System.currentTimeMillis() / 1000;
    /**
     * Publishes the same map on every path (type=sn, handleType, data, timestamp, from=devAlias,
     * user, telephone=site); only the timestamp source differs: server "data" divided by 1000 when
     * "code" is 0, otherwise local epoch seconds. Nothing is sent if the SSL context is null or
     * the response is not valid JSON.
     */
    public void fetchTimeAndReport(final String handleType, final String sn, final String data,
                                   final String devAlias, final String user, final String site){
        String url = AppConfig.getServerTimeUrl;
        RequestParams requestParams = new RequestParams(url);
        requestParams.setConnectTimeout(5 * 1000);

        //SSL SocketFactory
        SSLContext sslContext = SslContextUtils.createSslContext(this);
        if (sslContext == null) {
            if (AppConfig.isDebug) SLog.i("ssl", "ssl error");
        } else {
            requestParams.setSslSocketFactory(sslContext.getSocketFactory());
            x.http().get(requestParams, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        int code = obj.getInt("code");
                        SLog.i("获取当前时间" + code + result);
                        if (code == 0) {
                            lastTimestamp = (obj.getLong("data") / 1000);
                            Map<String, Object> signMap = new HashMap<>();
                            signMap.put("type", sn);
                            signMap.put("handleType", handleType);
                            signMap.put("data", data);
                            signMap.put("timestamp", lastTimestamp);
                            signMap.put("from", devAlias);
                            signMap.put("user", user);
                            signMap.put("telephone", site);
                            Gson gson = new Gson();
                            String jsonStr = gson.toJson(signMap);
                            publish(jsonStr);
                        }
                        else {
                            lastTimestamp = System.currentTimeMillis() / 1000;
                            Map<String, Object> signMap = new HashMap<>();
                            signMap.put("type", sn);
                            signMap.put("handleType", handleType);
                            signMap.put("data", data);
                            signMap.put("timestamp", lastTimestamp);
                            signMap.put("from", devAlias);
                            signMap.put("user", user);
                            signMap.put("telephone", site);
                            Gson gson = new Gson();
                            String jsonStr = gson.toJson(signMap);
                            publish(jsonStr);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    lastTimestamp = System.currentTimeMillis() / 1000;
                    Map<String, Object> signMap = new HashMap<>();
                    signMap.put("type", sn);
                    signMap.put("handleType", handleType);
                    signMap.put("data", data);
                    signMap.put("timestamp", lastTimestamp);
                    signMap.put("from", devAlias);
                    signMap.put("user", user);
                    signMap.put("telephone", site);
                    Gson gson = new Gson();
                    String jsonStr = gson.toJson(signMap);
                    publish(jsonStr);
                }

                @Override
                public void onCancelled(CancelledException cex) {
                    lastTimestamp = System.currentTimeMillis() / 1000;
                    Map<String, Object> signMap = new HashMap<>();
                    signMap.put("type", sn);
                    signMap.put("handleType", handleType);
                    signMap.put("data", data);
                    signMap.put("timestamp", lastTimestamp);
                    signMap.put("from", devAlias);
                    signMap.put("user", user);
                    signMap.put("telephone", site);
                    Gson gson = new Gson();
                    String jsonStr = gson.toJson(signMap);
                    publish(jsonStr);
                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * Sends a SETTING command to statusTopic; Gson serialises data, so a map or object is nested
     * as JSON rather than quoted as a string.
     */
    public void sendSettingCommand(String devAlias, long timestamp, Object data, String site){
        Map<String, Object> signMap = new HashMap<>();
        signMap.put("devNo", devAlias);
        signMap.put("handleType", "SETTING");
        signMap.put("data", data);
        signMap.put("timestamp", timestamp);
        signMap.put("telephone", site);
        Gson gson = new Gson();
        String jsonStr = gson.toJson(signMap);
        publish(jsonStr);
    }

    /**
     * Sends an UPGRADE command to statusTopic; unlike sendSettingCommand it carries no data field.
     */
    public void sendUpgradeCommand(String devAlias, long timestamp, String site){
        Map<String, Object> signMap = new HashMap<>();
        signMap.put("devNo", devAlias);
        signMap.put("handleType", "UPGRADE");
        signMap.put("timestamp", timestamp);
        signMap.put("telephone", site);
        Gson gson = new Gson();
        String jsonStr = gson.toJson(signMap);
        publish(jsonStr);
    }

    /**
     * Sends a MOD_LOCK_PWD command with "old" and "new" to statusTopic; the result is not tracked
     * by any timer here.
     */
    public void sendLockPwdCommand(String devAlias, String oldPwd, String newPwd, long timestamp, String site){
        Map<String, Object> signMap = new HashMap<>();
        signMap.put("devNo", devAlias);
        signMap.put("handleType", "MOD_LOCK_PWD");
        signMap.put("old", oldPwd);
        signMap.put("new", newPwd);
        signMap.put("timestamp", timestamp);
        signMap.put("telephone", site);
        Gson gson = new Gson();
        String jsonStr = gson.toJson(signMap);
        publish(jsonStr);
    }

    /**
     * Each bind reloads deviceList and device from preferences and adds peers for "cx" serials, so
     * later device-list events are compared with this freshly loaded list.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e("onBind", "onBind");
        deviceList = (ArrayList<DeviceData.DeviceList>) PrefUtils.getObject(getApplicationContext(), "deviceList");
        device = (DeviceData.DeviceList) PrefUtils.getObject(getApplicationContext(), "device");
        for(int i=0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getSn().startsWith("cx")) {
                addPeer(deviceList.get(i).getSn());
            }
        }
        return binder;
    }

    /**
     * Uses one PendingIntent (request code 0, FLAG_UPDATE_CURRENT), so every call replaces the
     * pending heartbeat alarm and only one is ever armed. The API-level branches match
     * schedulePendingAlarm.
     */
    private void scheduleNextHeartbeat() {
        Log.i(TAG, "scheduleNextHeartbeat");
        // Schedule the next
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(HEARTBEAT_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar wakeUpTime = Calendar.getInstance();
        wakeUpTime.add(Calendar.SECOND, HEARTBEAT_INTERVAL_SECONDS);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // 适配Android 6.0 Doze模式
        if (Build.VERSION.SDK_INT >= 23) {
            mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= 21) {
            mgr.setExact(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pendingIntent);
        } else {
            mgr.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Subscribe a topic to MQTT
     */
    @SuppressWarnings("deprecation")
    public void subscribeTopic(String topicName) {
        if (client == null || !client.isConnected()) {
            return;
        }
        try {
            client.subscribe(topicName, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @SuppressWarnings("deprecation")
    public void unsubscribeTopic(String topicName) {
        if (client == null || !client.isConnected()) {
            return;
        }
        try {
            client.unsubscribe(topicName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * push service category
     */
    private LocalBinder<MqttPushService> binder;
    /**
     * One DevicePeer per cid, since addPeer checks findPeerByCid first; the list is read from
     * several threads.
     */
    public ArrayList<DevicePeer> peers = new ArrayList<DevicePeer>();
    /**
     * Set by the "esAck" timer tick in handleEstablishedMessage; messageArrived tries it before
     * scanning peers.
     */
    private DevicePeer activePeer;
    private ByteSender peerManager;

    /**
     * Linear scan by cid; returns null when no peer matches.
     */
    private DevicePeer findPeerByCid(String cid) {
        DevicePeer peer = null;
        for (int i = 0; i < peers.size(); i++) {
            peer = peers.get(i);
            if (peer.getCid().equals(cid)) {
                return peer;
            }
        }
        return null;
    }

    /**
     * Every new peer gets type "r001". It is subscribed at once only while connected; otherwise
     * resubscribeAll subscribes it after the next connect. If subscribe throws, the peer stays in
     * the list.
     */
    public void addPeer(String cid) {
        try {
            if (findPeerByCid(cid) == null) {
                String type = "r001";
                DevicePeer peer = new DevicePeer(type, cid);
                peers.add(peer);
                Log.e(TAG, cid);
                if (client != null && client.isConnected()) {
                    client.subscribe(peer.getSubscribeTopic(), peer.getQos());
                    peer.topic = client.getTopic(peer.getTopicName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unsubscribes only while connected, but drops the peer from the list either way.
     */
    public void removePeer(String cid) {
        try {
            DevicePeer peer = findPeerByCid(cid);
            if (peer != null) {
                if (client != null && client.isConnected()) {
                    client.unsubscribe(peer.getSubscribeTopic());
                }
                peers.remove(peer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the peer's frame queues and posts MSG_ANSWER; returns 0 when the peer exists, -1
     * otherwise. The answer itself takes effect only if the peer is RINGING when callHandler
     * handles it.
     */
    public int resetPeer(String cid) {
        int status = -1;
        try {
            DevicePeer peer = findPeerByCid(cid);
            if (peer != null) {
                peer.getVideoFrames().clear();
                peer.getAudioFrames().clear();
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("devCid", cid);
                msg.setData(data);
                msg.what = MSG_ANSWER;
                callHandler.sendMessage(msg);
                status = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Returns -1 for an unknown peer or one not yet forwarding (set by incoming audio); otherwise
     * hands the peer's outgoing queue to peerManager.sendAll and returns 0.
     */
    public int flushPeerAudio(String cid) {
        int status = -1;
        try {
            DevicePeer peer = findPeerByCid(cid);
            if (peer != null) {
                if (!peer.isForwarding()) {
                    return status;
                }
                peer.getOutgoingFrames().clear();
                peerManager.sendAll(peer.getOutgoingFrames());
                status = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Unknown cids are ignored; otherwise the hang-up runs on the main thread through callHandler.
     */
    public void requestHangup(String cid) {
        DevicePeer peer = findPeerByCid(cid);
        if (peer == null) {
            return;
        }
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("devCid", cid);
        msg.setData(data);
        msg.what = MSG_APP_HANGUP;
        callHandler.sendMessage(msg);
    }


    /**
     * Returns the peer's live queue, which messageArrived keeps appending to; unknown cids get the
     * shared defaultFrames instead of null.
     */
    public LinkedList<byte[]> getVideoFrames(String cid) {
        try {
            DevicePeer peer = findPeerByCid(cid);
            if (peer != null) {
                return peer.getVideoFrames();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultFrames;
    }

    /**
     * Unlike getVideoFrames, an unknown cid yields null here.
     */
    public LinkedList<byte[]> getAudioFrames(String cid) {
        try {
            DevicePeer peer = findPeerByCid(cid);
            if (peer != null) {
                return peer.getAudioFrames();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps the ended call's id as lastCallerId so handleRingMessage can ignore a late ring for
     * that call, then zeroes the call fields and goes IDLE.
     */
    private void resetCallState(DevicePeer peer) {
        peer.setLastCallerId(peer.getCallerId());
        peer.setAnswerTime(0);
        peer.setCallerId(0);
        peer.setState(STATE_IDLE);
    }

    /**
     * Posted codes trace to their sources: 201 when the "esAck" timer ends, 202 on "dvHup", 203
     * when the 60 s video timer ends, 507 when the "ans" timer ends, and 401, 403, 404 or 408
     * passed through from a device "vdoErr".
     */
    private void postVdoError(String devCid, int result) {
        EventBus.getDefault().post(new R001MsgEvent("onVdoErr", devCid, result));
    }

    /**
     * Runs on the main thread and drops messages whose "devCid" has no peer, so call events for
     * removed devices are ignored; exceptions from a step are printed.
     */
    @SuppressLint("HandlerLeak")
    private Handler callHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                String devCid = msg.getData().getString("devCid");
                DevicePeer peer = findPeerByCid(devCid);
                if (peer == null) {
                    return;
                }
                switch (msg.what) {
                    case MSG_RINGING:
                        handleRingMessage(peer, msg);
                        break;
                    case MSG_HANGUP:
                        handleHangupMessage(peer, msg);
                        break;
                    case MSG_APP_HANGUP:
                        handleAppHangupMessage(peer, msg);
                        break;
                    case MSG_ANSWER:
                        handleAnswerMessage(peer, msg);
                        break;
                    case MSG_ESTABLISHED:
                        handleEstablishedMessage(peer, msg);
                        break;
                    case MSG_CALLEE_HANGUP:
                        handleCallerHangupMessage(peer, msg);
                        break;
                    case MSG_CONNECTED:
                        startVdoTimeout(peer);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * "onRinging" is posted for every ring. An IDLE peer accepts it only if tim is under 60 and
     * the id differs from the last ended call; a RINGING peer takes a new id and relaunches.
     * Example: lastCallerId 500, ring ts 500 is ignored, ts 501 with tim 10 rings.
     */
    private void handleRingMessage(DevicePeer peer, Message msg) throws Exception {
        String devCid = msg.getData().getString("devCid");
        int callerId = msg.getData().getInt("callerId");
        int tim = msg.getData().getInt("tim");
        int status = peer.getState();
        Log.e(TAG, "state:" + status);
        EventBus.getDefault().post(new R001MsgEvent("onRinging", devCid, 0));
        if (status == STATE_IDLE) {
            if (tim < 60 && callerId != peer.getLastCallerId()) {
                peer.setState(STATE_RINGING);
                peer.setCallerId(callerId);
                launchDoorbellCall(callerId, devCid);
            }
        } else if (status == STATE_RINGING) {
            if (callerId != peer.getCallerId()) {
                peer.setCallerId(callerId);
                launchDoorbellCall(callerId, devCid);
            }
        }
    }

    /**
     * Acts only on the "free" plan; callerId is treated as epoch seconds and multiplied by 1000,
     * and the 3000 ms and different-device checks match launchCallIfRecent.
     */
    private void launchDoorbellCall(long callerId, String devCid) {
        Log.e(TAG, "门铃呼叫");

        String planType = AppConfig.planType;
        if (planType.equals("free")) {
            if (Math.abs(callerId * 1000 - AppConfig.updateTime) > 3000) {
                AppConfig.deviceCode = devCid;
                AppConfig.updateTime = callerId * 1000;
                Intent intent = new Intent(getApplicationContext(), CallActivity.class);
                intent.putExtra("devAlias", devCid);
                intent.putExtra("sn", devCid);
                intent.putExtra("time", callerId * 1000);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            } else {
                if (!AppConfig.deviceCode.equals(devCid)) {
                    AppConfig.deviceCode = devCid;
                    AppConfig.updateTime = callerId * 1000;
                    Intent intent = new Intent(getApplicationContext(), CallActivity.class);
                    intent.putExtra("devAlias", devCid);
                    intent.putExtra("sn", devCid);
                    intent.putExtra("time", callerId * 1000);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                }
            }
        }
    }

    /**
     * Ignores errors for a different call id. A RINGING peer resets only on 408; ESTABLISHING and
     * ANSWERED peers reset on 401 or 403 and also cancel their establish and video timers; a
     * connected peer resets on 404 and cancels its ack timer. Other codes leave the state
     * unchanged.
     */
    private void handleHangupMessage(DevicePeer peer, Message msg) throws Exception {
        String devCid = msg.getData().getString("devCid");
        int callerId = msg.getData().getInt("callerId");
        int ec = msg.getData().getInt("ec");
        int status = peer.getState();
        if (callerId != peer.getCallerId()) {
            return;
        }
        if (status == STATE_RINGING) {
            if (ec == 408) {
                resetCallState(peer);
                postVdoError(devCid, ec);
            }
        } else if (status == STATE_ESTABLISHING) {
            if (ec == 403 || ec == 401) {
                resetCallState(peer);
                peer.getEstablishTimer().cancel();
                peer.getVdoTimer().cancel();
                postVdoError(devCid, ec);
            }
        } else if (status == STATE_ANSWERED) {
            if (ec == 403 || ec == 401) {
                resetCallState(peer);
                peer.getEstablishTimer().cancel();
                peer.getVdoTimer().cancel();
                postVdoError(devCid, ec);
            }
        } else if (status == STATE_CONNECTED || status == STATE_ANSWERED) {
            if (ec == 404) {
                resetCallState(peer);
                peer.getAckTimer().cancel();
                postVdoError(devCid, ec);
            }
        }
    }

    /**
     * Before the device is involved (RINGING, ESTABLISHING, ANSWERED) the call is only reset
     * locally and its timers cancelled. A CONNECTED call publishes "apHup" to the device and then
     * asks MessageThread to unsubscribe its media topics.
     */
    private void handleAppHangupMessage(DevicePeer peer, Message msg) throws Exception {
        String devCid = msg.getData().getString("devCid");
        // Read before resetCallState, which zeroes the caller id; the "apHup" message still needs
        // it as its "ts".
        long callerId = peer.getCallerId();
        int status = peer.getState();
        if (status == STATE_RINGING
                || status == STATE_ESTABLISHING
                || status == STATE_ANSWERED) {
            resetCallState(peer);
            peer.getRingTimer().cancel();
            peer.getEstablishTimer().cancel();
            peer.getVdoTimer().cancel();
        } else if (status == STATE_CONNECTED) {
            String jsonMsg = "{\"mid\":\"" + clientId + "\","
                    + "\"cid\":\"" + devCid + "\","
                    + "\"mkey\":\"" + "apHup" + "\","
                    + "\"ceid\":" + peer.getCalleeId() + ","
                    + "\"ts\":" + callerId + "}";
            publish(peer.getPublishTopic(), jsonMsg);
            Log.i(TAG, "app hang up call");
            resetCallState(peer);
            peer.getAckTimer().cancel();
            Message msg2 = new Message();
            Bundle data = new Bundle();
            data.putString("devCid", devCid);
            data.putString("vdoTopic", peer.getVdoTopic());
            data.putString("audTopic", peer.getAudTopic());
            msg2.setData(data);
            msg2.what = MSG_UNSUBSCRIBE_VDO;
            messageThread.handler.sendMessage(msg2);
        }
    }

    /**
     * Only a RINGING peer can be answered. It moves to ESTABLISHING, records the answer time in
     * epoch seconds, and starts a 20 s timer that sends "ans" every 5 s; when the timer runs out,
     * onFinish resets the peer and posts 507.
     */
    private void handleAnswerMessage(final DevicePeer peer, Message msg) throws Exception {
        String devCid = msg.getData().getString("devCid");
        int status = peer.getState();
        if (status != STATE_RINGING) {
            return;
        }
        peer.setState(STATE_ESTABLISHING);
        peer.setAnswerTime((int) (System.currentTimeMillis() / 1000));
        peer.setAnswerTimer(new CountDownTimer(4 * 5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String msg = "{\"mid\":\"" + clientId + "\","
                        + "\"cid\":\"" + peer.getCid() + "\","
                        + "\"mkey\":\"" + "ans" + "\","
                        + "\"ceid\":" + peer.getCalleeId() + ","
                        + "\"ts\":" + peer.getCallerId() + "}";
                publish(peer.getPublishTopic(), msg);
                Log.i(TAG, "######### send \"ans\" to device");
                EventBus.getDefault().post(new R001MsgEvent("onAnswering", peer.getCid(), 0));
            }

            @Override
            public void onFinish() {
                /** onFinish 在主线程中执行！ */
                resetCallState(peer);
                postVdoError(peer.getCid(), 507);
            }
        }).start();
    }

    /**
     * Runs from MSG_CONNECTED on the main thread; for a CONNECTED peer it starts a 60 s timer
     * whose onFinish unsubscribes the media topics, resets the call and posts 203, then posts
     * "onVdoPlaying".
     */
    private void startVdoTimeout(final DevicePeer peer) throws Exception {
        if (peer.getState() == STATE_CONNECTED) {
            peer.setVdoTimer(new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) { }
                @Override
                public void onFinish() {
                    //取消订阅音视频
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("devCid", peer.getCid());
                    data.putString("vdoTopic", peer.getVdoTopic());
                    data.putString("audTopic", peer.getAudTopic());
                    msg.setData(data);
                    msg.what = MSG_UNSUBSCRIBE_VDO;
                    messageThread.handler.sendMessage(msg);
                    resetCallState(peer);
                    postVdoError(peer.getCid(), 203);
                }
            }).start();
            EventBus.getDefault().post(new R001MsgEvent("onVdoPlaying", peer.getCid(), 0));
        }
    }

    /**
     * Accepts "estab" only for an ESTABLISHING peer whose caller and callee ids both match. It
     * moves to ANSWERED and starts a 20 s timer that, every 5 s, sends "esAck", makes this peer
     * activePeer and asks MessageThread to subscribe its media topics; when the timer runs out,
     * onFinish unsubscribes them, resets the peer and posts 201.
     */
    private void handleEstablishedMessage(final DevicePeer peer, Message msg) throws Exception {
        int callerId = msg.getData().getInt("callerId");
        int calleeId = msg.getData().getInt("calleeId");
        int status = peer.getState();
        if (status != STATE_ESTABLISHING
                || callerId != peer.getCallerId()
                || calleeId != peer.getCalleeId()) {
            return;
        }
        peer.setState(STATE_ANSWERED);
        peer.getEstablishTimer().cancel();
        peer.setEstablishTimer(new CountDownTimer(4 * 5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String msgStr = "{\"mid\":\"" + clientId + "\","
                        + "\"cid\":\"" + peer.getCid() + "\","
                        + "\"mkey\":\"" + "esAck" + "\","
                        + "\"ceid\":" + peer.getCalleeId() + ","
                        + "\"ts\":" + peer.getCallerId() + "}";
                publish(peer.getPublishTopic(), msgStr);

                Message msg2 = new Message();
                Bundle data = new Bundle();
                data.putString("devCid", peer.getCid());
                data.putString("vdoTopic", peer.getVdoTopic());
                data.putString("audTopic", peer.getAudTopic());
                msg2.setData(data);
                msg2.what = MSG_SUBSCRIBE_VDO;
                activePeer = peer;
                messageThread.handler.sendMessage(msg2);
            }

            @Override
            public void onFinish() {
                Message msg2 = new Message();
                Bundle data = new Bundle();
                data.putString("devCid", peer.getCid());
                data.putString("vdoTopic", peer.getVdoTopic());
                data.putString("audTopic", peer.getAudTopic());
                msg2.setData(data);
                msg2.what = MSG_UNSUBSCRIBE_VDO;
                messageThread.handler.sendMessage(msg2);
                resetCallState(peer);
                postVdoError(peer.getCid(), 201);
            }
        }).start();
    }

    /**
     * Accepts the device hang-up only for an ANSWERED or CONNECTED call whose caller and callee
     * ids both match; it then resets the call, cancels the ack timer and posts 202.
     */
    private void handleCallerHangupMessage(DevicePeer peer, Message msg) throws Exception {
        String devCid = msg.getData().getString("devCid");
        int callerId = msg.getData().getInt("callerId");
        int calleeId = msg.getData().getInt("calleeId");
        int status = peer.getState();
        if ((status != STATE_CONNECTED && status != STATE_ANSWERED)
                || callerId != peer.getCallerId()
                || calleeId != peer.getCalleeId()) {
            return;
        }
        resetCallState(peer);
        peer.getAckTimer().cancel();
        postVdoError(devCid, 202);
    }

    /**
     * Returns -1 when disconnected or the cid is unknown, 2 when the call is not CONNECTED, and 0
     * once "unlock" is queued. The reply arrives as "ulrsp" and no timer covers a missing reply.
     */
    public int unlockDoor(String cid, String pwd) {
        int status = -1;
        try {
            if (client != null && client.isConnected()) {
                DevicePeer peer = findPeerByCid(cid);
                if (peer != null) {
                    if (peer.getState() == STATE_CONNECTED) {
                        //{“mid”:”系统默认mac地址”,”cid”:”设备编号",”mkey”:”unlock”,”pwd”:”开锁密码”,”ceid”:”用户自己生成id”,”ts”:1234567890}
                        String msg = "{\"mid\":\"" + clientId + "\","
                                + "\"cid\":\"" + cid + "\","
                                + "\"mkey\":\"" + "unlock" + "\","
                                + "\"pwd\":\"" + pwd + "\","
                                + "\"ceid\":" + peer.getCalleeId() + ","
                                + "\"ts\":" + peer.getCallerId() + "}";
                        publish(peer.getPublishTopic(), msg);
                        status = 0;
                    } else {
                        status = 2;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Routes a decrypted device message by its "mkey" to the matching handler.
     */
    private void dispatchMessage(String topic, String payload) {
        Log.e(TAG, "messageParse: " + payload);
        try {
            JSONObject obj = new JSONObject(payload);
            String cid = obj.getString("cid");
            String mkey = obj.getString("mkey");
            if (findPeerByCid(cid) != null) {
                if (mkey.startsWith("ring")) {
                    handleRing(obj);
                } else if (mkey.startsWith("estab")) {
                    handleEstablish(obj);
                } else if (mkey.startsWith("vdoErr")) {
                    handleVdoError(obj);
                } else if (mkey.startsWith("dvHup")) {
                    handleHangup(obj);
                } else if (mkey.startsWith("mlprsp")) {
                    handleModlpwdRsp(obj);
                } else if (mkey.startsWith("ulrsp")) {
                    handleUnlockRsp(obj);
                } else if (mkey.startsWith("pirAck")) {
                    handlePirAck(obj);
                } else if (mkey.startsWith("onRecvTimezoneRspMsg")) {
                    handleTimezoneRsp(obj);
                } else if (mkey.startsWith("otaRsp")) {
                    handleOtaRsp(obj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ring's "ts" becomes the call id and "tim" goes along unchanged; both travel in the
     * Bundle to handleRingMessage on the main thread.
     */
    private void handleRing(JSONObject obj) {
        try {
            String cid = obj.getString("cid");
            DevicePeer peer = findPeerByCid(cid);
            int callerId = obj.getInt("ts");
            int tim = obj.getInt("tim");
            if (peer != null) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("devCid", cid);
                data.putInt("callerId", callerId);
                data.putInt("tim", tim);
                msg.setData(data);
                msg.what = MSG_RINGING;
                callHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A "dvHup" from the device is passed on as MSG_CALLEE_HANGUP with both ids, which
     * handleCallerHangupMessage checks.
     */
    private void handleHangup(JSONObject obj) {
        try {
            String cid = obj.getString("cid");
            DevicePeer peer = findPeerByCid(cid);
            int callerId = obj.getInt("ts");
            int calleeId = obj.getInt("ceid");
            if (peer != null) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("devCid", cid);
                data.putInt("callerId", callerId);
                data.putInt("calleeId", calleeId);
                msg.setData(data);
                msg.what = MSG_CALLEE_HANGUP;
                callHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A "vdoErr" becomes MSG_HANGUP carrying its "ec" code, which handleHangupMessage matches
     * against the peer's state.
     */
    private void handleVdoError(JSONObject obj) {
        try {
            String cid = obj.getString("cid");
            DevicePeer peer = findPeerByCid(cid);
            int callerId = obj.getInt("ts");
            int ec = obj.getInt("ec");
            if (peer != null) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("devCid", cid);
                data.putInt("callerId", callerId);
                data.putInt("ec", ec);
                msg.setData(data);
                msg.what = MSG_HANGUP;
                callHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An "estab" becomes MSG_ESTABLISHED with the call and callee ids that
     * handleEstablishedMessage compares with the peer.
     */
    private void handleEstablish(JSONObject obj) {
        try {
            String cid = obj.getString("cid");
            DevicePeer peer = findPeerByCid(cid);
            int callerId = obj.getInt("ts");
            int calleeId = obj.getInt("ceid");
            if (peer != null) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("devCid", cid);
                data.putInt("callerId", callerId);
                data.putInt("calleeId", calleeId);
                msg.setData(data);
                msg.what = MSG_ESTABLISHED;
                callHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the reply to the last command by its "ts": it counts only if it equals the
     * modifyTime set by modifyLockPwd. With modifyTime 1000, a reply with ts 999 is ignored. A
     * match cancels the response timer, so its 305 event never fires.
     */
    private void handleModlpwdRsp(JSONObject obj) {
        try {
            String cid = obj.getString("cid");
            DevicePeer peer = findPeerByCid(cid);
            int result = obj.getInt("ec");
            long timestamp = (long) obj.getInt("ts");
            if (peer == null || timestamp != peer.getModifyTime()) {
                return;
            }
            peer.getRspTimer().cancel();
            EventBus.getDefault().post(new R001MsgEvent("onModlpwdRsp", cid, result));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same "ts" matching as handleModlpwdRsp, against the modifyTime set by setPir; a newer
     * command on the same peer overwrites modifyTime, so replies to older ones are ignored.
     */
    private void handlePirAck(JSONObject obj) {
        try {
            String cid = obj.getString("cid");
            DevicePeer peer = findPeerByCid(cid);
            int result = obj.getInt("ec");
            long timestamp = (long) obj.getInt("ts");
            if (peer == null || timestamp != peer.getModifyTime()) {
                return;
            }
            peer.getRspTimer().cancel();
            EventBus.getDefault().post(new R001MsgEvent("setPirRsp", cid, result));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same "ts" matching, against the modifyTime set by setTimezone.
     */
    private void handleTimezoneRsp(JSONObject obj) {
        try {
            String cid = obj.getString("cid");
            DevicePeer peer = findPeerByCid(cid);
            int result = obj.getInt("ec");
            long timestamp = (long) obj.getInt("ts");
            if (peer == null || timestamp != peer.getModifyTime()) {
                return;
            }
            peer.getRspTimer().cancel();
            EventBus.getDefault().post(new R001MsgEvent("setTimezoneRsp", cid, result));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "pgrss" is read only when ec is 200 and progress stays 0 otherwise; a 200 reply without
     * "pgrss" throws and is dropped. The event carries the progress as text in place of a cid.
     */
    private void handleOtaRsp(JSONObject obj) {
        try {
            String cid = obj.getString("cid");
            DevicePeer peer = findPeerByCid(cid);
            int result = obj.getInt("ec");
            int progress = 0;
            if (result == 200) {
                progress = obj.getInt("pgrss");
            }
            long timestamp = (long) obj.getInt("ts");
            if (peer == null || timestamp != peer.getModifyTime()) {
                return;
            }
            peer.getRspTimer().cancel();
            EventBus.getDefault().post(new R001MsgEvent("deviceUpgradeRsp", progress+"", result));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the result for any cid, with no peer or timestamp check.
     */
    public void handleUnlockRsp(JSONObject obj) {
        try {
            String cid = obj.getString("cid");
            int result = obj.getInt("ec");
            EventBus.getDefault().post(new R001MsgEvent("onUnlockRsp", cid, result));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when disconnected or the cid is unknown, 2 when the call is not CONNECTED, 0 once
     * sent. The send time in epoch seconds goes into modifyTime for reply matching, and a 20 s
     * timer posts code 305 unless handleModlpwdRsp cancels it first.
     */
    public int modifyLockPwd(final String cid, String oldPwd, String newPwd) {
        try {
            if (client != null && client.isConnected()) {
                final DevicePeer peer = findPeerByCid(cid);
                if (peer != null) {
                    if (peer.getState() == STATE_CONNECTED) {
                        long timestamp = System.currentTimeMillis() / 1000;
                        peer.setModifyTime(timestamp);
                        //{“mid”:”系统默认mac地址”,”cid”:”设备编号",”mkey”:”mlpwd”,”ts”:1234567890,"old":"xxxxxx","new":"xxxxxx"}
                        String msg = "{\"mid\":\"" + clientId + "\","
                                + "\"cid\":\"" + cid + "\","
                                + "\"mkey\":\"" + "mlpwd" + "\","
                                + "\"old\":\"" + oldPwd + "\","
                                + "\"new\":\"" + newPwd + "\","
                                + "\"ts\":" + timestamp + "}";
                        publish(peer.getPublishTopic(), msg);
                        peer.setRspTimer(new CountDownTimer(4 * 5000, 5000) {
                            @Override
                            public void onTick(long millisUntilFinished) { }
                            @Override
                            public void onFinish() {
                                EventBus.getDefault().post(new R001MsgEvent("onModlpwdRsp", cid, 305));
                            }
                        }).start();
                        return 0;
                    } else {
                        return 2;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same return codes and reply matching as modifyLockPwd; Gson writes "sen" and "ts" as JSON
     * numbers, and a missing "pirAck" yields "setPirRsp" with 305 after 20 s.
     */
    public int setPir(final String cid, int sen) {
        try {
            if (client != null && client.isConnected()) {
                final DevicePeer peer = findPeerByCid(cid);
                if (peer != null) {
                    if (peer.getState() == STATE_CONNECTED) {
                        long timestamp = System.currentTimeMillis() / 1000;
                        peer.setModifyTime(timestamp);
                        //{“mid”:”系统默认mac地址”,”cid”:”设备编号",”mkey”:”pir”,”ts”:1234567890,"sen":"xxxxxx"}
                        Map<String, Object> signMap = new HashMap<>();
                        signMap.put("mid", clientId);
                        signMap.put("cid", cid);
                        signMap.put("mkey", "pir");
                        signMap.put("sen", sen);
                        signMap.put("ts", timestamp);
                        Gson gson = new Gson();
                        String jsonStr = gson.toJson(signMap);
                        publish(peer.getPublishTopic(), jsonStr);
                        peer.setRspTimer(new CountDownTimer(4 * 5000, 5000) {
                            @Override
                            public void onTick(long millisUntilFinished) { }
                            @Override
                            public void onFinish() {
                                EventBus.getDefault().post(new R001MsgEvent("setPirRsp", cid, 305));
                            }
                        }).start();
                        return 0;
                    } else {
                        return 2;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same pattern with mkey "tz" and the "utc" value as a number; the reply is matched in
     * handleTimezoneRsp.
     */
    public int setTimezone(final String cid, int utc) {
        try {
            if (client != null && client.isConnected()) {
                final DevicePeer peer = findPeerByCid(cid);
                if (peer != null) {
                    if (peer.getState() == STATE_CONNECTED) {
                        long timestamp = System.currentTimeMillis() / 1000;
                        peer.setModifyTime(timestamp);
                        Map<String, Object> signMap = new HashMap<>();
                        signMap.put("mid", clientId);
                        signMap.put("cid", cid);
                        signMap.put("mkey", "tz");
                        signMap.put("utc", utc);
                        signMap.put("ts", timestamp);
                        Gson gson = new Gson();
                        String jsonStr = gson.toJson(signMap);
                        publish(peer.getPublishTopic(), jsonStr);
                        peer.setRspTimer(new CountDownTimer(4 * 5000, 5000) {
                            @Override
                            public void onTick(long millisUntilFinished) { }
                            @Override
                            public void onFinish() {
                                EventBus.getDefault().post(new R001MsgEvent("setTimezoneRsp", cid, 305));
                            }
                        }).start();
                        return 0;
                    } else {
                        return 2;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same pattern with mkey "ota" and a fixed firmware URL; progress replies arrive as "otaRsp"
     * and must carry this call's timestamp.
     */
    public int upgradeDevice(final String cid) {
        try {
            if (client != null && client.isConnected()) {
                final DevicePeer peer = findPeerByCid(cid);
                if (peer != null) {
                    if (peer.getState() == STATE_CONNECTED) {
                        long timestamp = System.currentTimeMillis() / 1000;
                        peer.setModifyTime(timestamp);
                        Map<String, Object> signMap = new HashMap<>();
                        signMap.put("mid", clientId);
                        signMap.put("cid", cid);
                        signMap.put("mkey", "ota");
                        signMap.put("url", "http://server.example/upload/dev/bin/rtl8195_ota_R001_FND_V103_20190909095315.bin");
                        signMap.put("ts", timestamp);
                        Gson gson = new Gson();
                        String jsonStr = gson.toJson(signMap);
                        publish(peer.getPublishTopic(), jsonStr);
                        peer.setRspTimer(new CountDownTimer(4 * 5000, 5000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                EventBus.getDefault().post(new R001MsgEvent("deviceUpgradeRsp", cid, 305));
                            }
                        }).start();
                        return 0;
                    } else {
                        return 2;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * First video frame after "esAck": the call becomes connected.
     */
    private void promoteToConnected(DevicePeer peer) {
        // Runs on Paho's thread from the first video frame. The ANSWERED check makes later frames
        // no-ops, so only one forwarding thread starts per connection; MSG_CONNECTED then starts
        // the 60 s video timer on the main thread.
        try {
            if (peer != null && peer.getState() == STATE_ANSWERED) {
                peer.setState(STATE_CONNECTED);
                peer.getVdoTimer().cancel();
                forwardFrames(peer);
                String cid = peer.getCid();
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("devCid", cid);
                msg.setData(data);
                msg.what = MSG_CONNECTED;
                callHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First audio frame after "esAck": the call becomes connected.
     */
    private void beginStreamingFromConnect(DevicePeer peer) {
        // Same body as promoteToConnected; it is reached from the first audio frame instead of the
        // first video frame.
        try {
            if (peer != null && peer.getState() == STATE_ANSWERED) {
                peer.setState(STATE_CONNECTED);
                peer.getVdoTimer().cancel();
                forwardFrames(peer);
                String cid = peer.getCid();
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("devCid", cid);
                msg.setData(data);
                msg.what = MSG_CONNECTED;
                callHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The forwarding flag guards against starting a second forwarding thread for the same peer.
     */
    private void startFrameForwarding(DevicePeer peer) {
        if (!peer.isForwarding()) {
            peer.setForwarding(true);
            forwardFrames(peer);
        }
    }

    /**
     * Starts a thread that, while the peer stays CONNECTED, takes one outgoing frame at a time,
     * wraps it as a non-retained QoS 0 message for the peer's outgoing topic and queues it like
     * any other publish, sleeping 10 ms when the queue is empty or the client is down. The thread
     * ends when the state leaves CONNECTED.
     */
    private void forwardFrames(final DevicePeer peer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (peer.getState() == STATE_CONNECTED) {
                        if (client.isConnected() && peer.getOutgoingFrames().size() > 0) {
                            OutgoingMessage o = new OutgoingMessage();
                            MqttMessage message = new MqttMessage();
                            message.setQos(0);
                            message.setRetained(false);
                            message.setPayload(peer.getOutgoingFrames().removeFirst());
                            o.message = message;
                            o.topic = client.getTopic(peer.getOutgoingTopic());
                            synchronized (pendingMessages) {
                                pendingMessages.addLast(o);
                            }
                            // Frames share the general publish path, so each one also arms the 20
                            // s delivery-ack alarm in MSG_PUBLISH.
                            messageThread.handler.sendEmptyMessage(MSG_PUBLISH);
                        } else {
                            Thread.sleep(10);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /******
     * app policy
     ******/
    private NotificationManager mNM;
    /**
     * Results of the reflective lookups in onCreate; null when the platform lacks the method.
     */
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    private Object[] mSetForegroundArgs = new Object[1];
    /**
     * Always false here, so both compat methods take their second branch.
     */
    private boolean mStartForegroundCompatible = false;

    /**
     * Calls the method reflectively on this service; invocation and access errors are logged and
     * swallowed, so a failed call leaves foreground state unchanged without throwing.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            Log.w("ApiDemos", "Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            Log.w("ApiDemos", "Unable to invoke method", e);
        }
    }

    /**
     * With mStartForegroundCompatible false and SDK_INT at least 5 this calls startForeground
     * directly; the other branches use the reflected methods and post the notification through mNM
     * themselves.
     */
    void startForegroundCompat(int id, Notification notification) {

        if (mStartForegroundCompatible) {
            if (mStartForeground != null) {
                mStartForegroundArgs[0] = Integer.valueOf(id);
                mStartForegroundArgs[1] = notification;
                invokeMethod(mStartForeground, mStartForegroundArgs);
            } else {
                mSetForegroundArgs[0] = Boolean.TRUE;
                invokeMethod(mSetForeground, mSetForegroundArgs);
                mNM.notify(id, notification);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 5) {
                startForeground(id, notification);
            } else {
                // Fall back on the old API.
                mSetForegroundArgs[0] = Boolean.TRUE;
                invokeMethod(mSetForeground, mSetForegroundArgs);
                mNM.notify(id, notification);
            }
        }
    }

    /**
     * Mirrors startForegroundCompat: on current platforms stopForeground(true) leaves the
     * foreground and removes the notification.
     */
    void stopForegroundCompat(int id) {

        if (mStartForegroundCompatible) {
            if (mStopForeground != null) {
                mStopForegroundArgs[0] = Boolean.TRUE;
                invokeMethod(mStopForeground, mStopForegroundArgs);
            } else {
                mNM.cancel(id);
                mSetForegroundArgs[0] = Boolean.FALSE;
                invokeMethod(mSetForeground, mSetForegroundArgs);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 5) {
                stopForeground(true);
            } else {
                // Fall back on the old API. Note to cancel BEFORE changing the
                // foreground state, since we could be killed at that point.
                mNM.cancel(id);
                mSetForegroundArgs[0] = Boolean.FALSE;
                invokeMethod(mSetForeground, mSetForegroundArgs);
            }
        }
    }

    /**
     * Helper service that, on each start, enters the foreground with an empty notification under
     * DAEMON_NOTIFICATION_ID, leaves it at once removing that notification, and stops itself;
     * binding is refused by returning null.
     */
    public static class DaemonInnerService extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(DAEMON_NOTIFICATION_ID, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        @Nullable
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

}

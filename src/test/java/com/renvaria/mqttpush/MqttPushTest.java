/*
 * Runs the app end to end under Robolectric against a test MQTT broker, cloud server and lock
 * device. It covers the push service's connection and topics, ringing with answered or declined
 * calls, live video and audio, hold-to-talk, password and finger unlock, and settings that either
 * reach the device or time out. seed() signs the account in and stores one admin lock. end()
 * closes screens, the service's MQTT client and shared static state, so no test leaks into the
 * next. The helpers open screens, run and bind the service, and bring a call to the playing state.
 */
package com.renvaria.mqttpush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.CallActivity;
import com.sollabex.zja.smart.activity.ChangeDevicePwdActivity;
import com.sollabex.zja.smart.activity.DeviceControlActivity;
import com.sollabex.zja.smart.activity.DeviceManagerActivity;
import com.sollabex.zja.smart.activity.DeviceSettingR001Activity;
import com.sollabex.zja.smart.activity.SystemSettingActivity;
import com.sollabex.zja.smart.activity.UnlockUtilActivity;
import com.sollabex.zja.smart.broadcast.MIReceiver;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stub.cloud.CloudServer;
import stub.crypto.ShadowCxFpAuth;
import stub.keystore.AndroidKeyStoreProvider;
import stub.mqtt.Broker;
import stub.mqtt.CxDevice;
import stub.mqtt.ShadowCxAuth;

public class MqttPushTest extends AppTest {
    /**
     * USER is the account's client id: broker subscriptions and connects are counted under it, and
     * heartbeats carry it as "mid".
     */
    static final String PHONE = "13800000001", USER = "hm" + PHONE, CID = "cx0001", PWD = "12345678";
    /**
     * ACCOUNT_TOPIC ends in MQTT's multi-level wildcard "#", so it covers every subtopic of the
     * account.
     */
    static final String PEER_TOPIC = "r001/" + CID + "/ta", ACCOUNT_TOPIC = "hm/" + PHONE + "/ta/#";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every screen opened through the helpers is recorded here so end() can close it.
     */
    final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The list is synchronized because the speaker listener fills it while the test thread polls
     * it.
     */
    final List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
    /**
     * This records every buffer any AudioTrack writes, which is how the tests hear the call's
     * audio.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.add(data);
    DeviceData.DeviceList lock;
    ServiceController<MqttPushService> service;
    CxDevice device;

    @Before
    public void seed() throws Exception {
        // The broker's state is static, so it is cleared before each test.
        Broker.reset();
        // AppConfig fields are static and are put back to known values for each test.
        AppConfig.planType = "free";
        AppConfig.isEnabled = false;
        AppConfig.updateTime = 0;
        CloudServer.addUser(PHONE, "pass1234", "Ann");
        CloudServer.addDevice(CID, "Front door", PHONE, true);
        String url = CloudServer.start().baseUrl() + "/user/signin?username=" + PHONE + "&password=pass1234";
        // Signs in over HTTP to get a real token from the cloud server, stored where the app reads
        // it.
        try (InputStream in = new URL(url).openStream()) {
            String token = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getString("token");
            PrefUtils.putString(app, "token", token);
        }
        PrefUtils.putString(app, "myPhone", PHONE);
        PrefUtils.putBoolean(app, "isLogin", true);
        // Gson's lenient parsing accepts the single quotes and unquoted keys. The lock is marked
        // as admin and bound.
        lock = new Gson().fromJson("{sn:'" + CID + "',type:'',dev_alias:'Front door',isAdmin:'1',bindState:'1'}", DeviceData.DeviceList.class);
        // The same lock serves both as the saved device list and as the current device.
        PrefUtils.putObject(app, "deviceList", new ArrayList<>(Collections.singletonList(lock)));
        PrefUtils.putObject(app, "device", lock);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric's media player shadow needs media info for any source it plays, so every
        // source is given 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowAudioTrack.addAudioDataListener(speaker);
        // The device signs in with the password that the unlock tests use as the correct one.
        device = CxDevice.connect(CID, PWD);
    }

    @After
    public void end() throws Exception {
        for (ActivityController<?> c : screens) c.close();
        // Idling runs work posted by the closing screens before the service is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        if (service != null) {
            MqttPushService s = service.get();
            if (s.client != null && s.client.isConnected()) {
                // closed first: Paho holds a forced disconnect of a live link for its 10 s time-out
                s.client.disconnect();
                s.client.close();
            }
            // The service is destroyed only after its client is shut down.
            service.destroy();
        }
        AppConfig.planType = "free";
        AppConfig.isEnabled = false;
        // Devices, the audio player and the shadow audio hooks are static and are reset here.
        CxDevice.stopAll();
        AudioPlayer.getInstance().stop();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void theMainScreenStartsThePushLinkForTheAccountAndItsCxDevices() throws Exception {
        // Creating the home screen alone is enough for it to start the service, which is then
        // taken from the started-service queue and run.
        ActivityController<?> home = Robolectric.buildActivity(com.sollabex.zja.smart.activity.MainActivity.class).create();
        screens.add(home);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MqttPushService.class.getName(), started.getComponent().getClassName());
        run(started);
        // The rest of the lifecycle runs only after the service is connected.
        home.start().postCreate(null).resume().visible();
        // the account's topic and, from the home list, the device's; a heartbeat at once
        waitFor(() -> Broker.subscriptions(USER).containsAll(Arrays.asList(ACCOUNT_TOPIC, PEER_TOPIC)));
        // Heartbeats are encrypted, so they are decrypted before their fields are read.
        waitFor(() -> !Broker.published("we/hm/ts").isEmpty());
        JSONObject beat = new JSONObject(ShadowCxAuth.decrypt(Broker.published("we/hm/ts").get(0)));
        assertEquals("heartbeat", beat.getString("mkey"));
        assertEquals(USER, beat.getString("mid"));
        // and one each time the heartbeat alarm goes off
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Fires the scheduled alarm whose intent action is "onHeartbeatReq", which should publish
        // a second heartbeat.
        alarms.fireAlarm(alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getAction().equals("onHeartbeatReq")).findFirst().get());
        waitFor(() -> Broker.published("we/hm/ts").size() == 2);
        // a lost connection comes back with the same topics
        Broker.drop(USER);
        waitFor(() -> Broker.connects(USER) == 2 && Broker.subscriptions(USER).size() == 2);
        // unbinding the device on its page drops its topic
        DeviceManagerActivity page = open(DeviceManagerActivity.class, devicePage());
        click(page, R.id.btn_unBind);
        // After the negative button of the unbind confirmation, the test expects the device topic
        // to be dropped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The list must equal a singleton, so only the account topic is left.
        waitFor(() -> Broker.subscriptions(USER).equals(Collections.singletonList(ACCOUNT_TOPIC)));
    }

    @Test
    public void aRingOpensTheCallWhoseAnswerPlaysTheDevicesVideoAndAudioUntilItHangsUp() throws Exception {
        CallActivity ringing = ring();
        // The call screen carries the ringing device's id as "sn".
        assertEquals(CID, ringing.getIntent().getStringExtra("sn"));
        click(ringing, R.id.iv_handon);
        // The screen that the answer opens is bound to the running service and opened.
        MainActivity screen = video(next(ringing));
        waitFor(() -> playing(screen));
        MjpegView view = (MjpegView) ((ViewGroup) screen.findViewById(R.id.ll_video)).getChildAt(0);
        waitFor(() -> ReflectionHelpers.getField(view, "frame") != null);
        // The decoded frame must have the device's width, read from the view through reflection.
        assertEquals(CxDevice.WIDTH, ((Bitmap) ReflectionHelpers.getField(view, "frame")).getWidth());
        waitFor(() -> !played.isEmpty());
        // The first buffer played must equal the device's ADPCM audio, decoded.
        assertArrayEquals(ShadowCxAuth.decodeAdpcm(CxDevice.AUDIO), played.get(0));
        device.hangUp();
        waitFor(screen::isFinishing);
        // Hanging up from the device finishes the screen and shows this toast.
        assertEquals("recv errno:202", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void decliningTheCallEndsItUnanswered() throws Exception {
        CallActivity ringing = ring();
        click(ringing, R.id.iv_hangup);
        assertTrue(ringing.isFinishing());
        // After declining, the first peer is at state 0 and the device never got an "ans" message.
        assertEquals(0, MqttPushService.getInstance().peers.get(0).getState());
        assertNull(device.last("ans"));
    }

    @Test
    public void theDevicePageOpensTheLiveViewWhereHoldingTalkSendsTheMicrophone() throws Exception {
        // The service is started directly rather than through the home screen.
        run(new Intent(app, MqttPushService.class));
        DeviceManagerActivity page = open(DeviceManagerActivity.class, devicePage());
        click(page, R.id.rl_look);
        MainActivity screen = connect(video(next(page)));
        // Opening the live view this way starts no further screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        byte[] voice = new byte[640];
        // Sets the high byte of each little-endian 16-bit sample. That gives 320 samples forming a
        // square wave of +4096 for 10 samples, then -4096 for 10.
        for (int i = 0; i < 320; i++) voice[2 * i + 1] = (byte) (i % 20 < 10 ? 0x10 : -0x10);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Each read blocks for 40 ms, which paces the recorder like a real microphone.
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return 0;
                }
                // A read gets at most the 640-byte buffer, and a larger request is only partly
                // filled.
                System.arraycopy(voice, 0, data, offset, Math.min(size, voice.length));
                return Math.min(size, voice.length);
            }
        });
        View talk = screen.findViewById(R.id.img_talk);
        // Pressing the talk button down shows the talk overlay while it is held, and the up later
        // ends the talk.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_talk).getVisibility());
        // 1280 bytes is two 640-byte buffers heard by the device.
        waitFor(() -> device.talk.size() >= 1280);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> device.talkEnded);
        byte[] heard = Arrays.copyOf(device.talk.toByteArray(), 640);
        // The expected value is the voice encoded and decoded again, since ADPCM is lossy. Only
        // the first buffer is compared.
        assertArrayEquals(ShadowCxAuth.decodeAdpcm(ShadowCxAuth.encodeAdpcm(voice)), heard);
        // leaving the screen hangs up
        click(screen, R.id.tv_back);
        close(screen);
        waitFor(() -> device.last("apHup") != null && !device.streaming());
    }

    @Test
    public void unlockSendsThePasswordShowsTheLocksAnswerAndReportsTheOpenDoor() throws Exception {
        MainActivity screen = session();
        // A wrong password first, which should mark the password as failed.
        unlock(screen, "00000000");
        UnlockUtilActivity result = open(UnlockUtilActivity.class, next(screen));
        waitFor(() -> drawable(result, R.id.iv_pwd) == R.drawable.lock_fail);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // The device's own password, which should mark both the password and the door as good.
        unlock(screen, PWD);
        UnlockUtilActivity result2 = open(UnlockUtilActivity.class, next(screen));
        waitFor(() -> drawable(result2, R.id.iv_unlock) == R.drawable.openlock);
        assertEquals(R.drawable.lock_ok, drawable(result2, R.id.iv_pwd));
        // the cloud's door-open push: the screen reports the unlock on the push link
        new MIReceiver().onReceive(app, new Intent().putExtra(PushMessageReceiver.KEY_MESSAGE,
                new MiPushMessage("openLock", "{\"type\":\"OK\"}", 1)));
        // Some message on the push link, once decrypted, must contain "UNLOCK".
        waitFor(() -> Broker.published("we/hm/ts").stream().anyMatch(p -> ShadowCxAuth.decrypt(p).contains("\"UNLOCK\"")));
    }

    @Test
    public void theCallOutlastsTheUnlockResultScreenWhereADoorThatNeverOpensFailsAfter20s() throws Exception {
        MainActivity screen = session();
        // The device stops answering, so the door never reports open.
        device.answering = false;
        unlock(screen, PWD);
        UnlockUtilActivity result = open(UnlockUtilActivity.class, next(screen));
        // the result screen covers the live view, which stops without hanging up
        for (ActivityController<?> c : screens) if (c.get() == screen) c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // After 21 s the door shows as failed, yet no hang-up was sent and the peer is still at
        // state 4, so the call lives on.
        assertEquals(R.drawable.openlock_fail, drawable(result, R.id.iv_unlock));
        assertNull(device.last("apHup"));
        assertEquals(4, MqttPushService.getInstance().peers.get(0).getState());
    }

    @Test
    public void overTheLockScreenTheUnlockResultShowsInTheVideoScreensDialog() throws Exception {
        // Restricted input mode stands for a phone whose keyguard is showing.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        MainActivity screen = session();
        unlock(screen, PWD);
        Dialog result = ShadowDialog.getLatestDialog();
        waitFor(() -> drawable(result, R.id.iv_unlock) == R.drawable.openlock);
        // No screen is started, because the result appears in the video screen's dialog instead.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void switchedOnInSystemSettingsARecognisedFingerSendsTheTokenThatOpensTheLock() throws Exception {
        MainActivity screen = fingerPrompt();
        finger(screen);
        UnlockUtilActivity result = open(UnlockUtilActivity.class, next(screen));
        waitFor(() -> drawable(result, R.id.iv_unlock) == R.drawable.openlock);
        // The finger unlock sends the token for this device in the "pwd" field, not the password.
        assertEquals(ShadowCxFpAuth.token(CID), device.last("unlock").getString("pwd"));
    }

    @Test
    public void theFingerPromptOutlivesATurnOfThePhone() throws Exception {
        MainActivity first = fingerPrompt();
        // Recreates the same controller, as a turn of the phone does, and uses the new
        // MainActivity instance.
        MainActivity screen = (MainActivity) screens.stream().filter(c -> c.get() == first).findFirst().get().recreate().get();
        // The prompt is looked up by its fragment tag on the new screen.
        DialogFragment prompt = (DialogFragment) screen.getFragmentManager().findFragmentByTag("fingerprint");
        assertTrue(prompt.getDialog().isShowing());
        // the turn hung the call up, so the finger reaches the new screen, which says so
        finger(screen);
        waitFor(() -> !prompt.isAdded());
        // A recognised finger with no call shows the toast saying the video is not connected, and
        // the prompt is removed.
        assertEquals("视频未连接，无法开锁", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLockPasswordChangesOnTheDeviceOrTimesOut() throws Exception {
        session();
        ChangeDevicePwdActivity change = open(ChangeDevicePwdActivity.class,
                new Intent(app, ChangeDevicePwdActivity.class).putExtra("sn", CID).putExtra("type", "lockPwd"));
        type(change, R.id.et_old_pwd, PWD);
        type(change, R.id.et_new_pwd, "87654321");
        click(change, R.id.btn_commit);
        assertEquals(app.getString(R.string.change_lockpwd_success), message(change));
        assertEquals("87654321", device.lockPwd);
        // The second commit goes unanswered and must end in the failure message after 21 s.
        device.answering = false;
        click(change, R.id.btn_commit);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(app.getString(R.string.change_lockpwd_faied), message(change));
    }

    @Test
    public void theFirmwareUpgradeGoesToTheDeviceOrFindsNoAnswer() throws Exception {
        // The cloud reports an older current version than the new one, which should show the
        // upgrade button.
        CloudServer.setting(CID, "curVersion", "1.0.0.1");
        CloudServer.setting(CID, "newVersion", "1.0.1");
        session();
        DeviceControlActivity control = open(DeviceControlActivity.class,
                new Intent(app, DeviceControlActivity.class).putExtra("sn", CID).putExtra("state", "online"));
        waitFor(() -> control.findViewById(R.id.btn_commit).getVisibility() == View.VISIBLE);
        upgrade(control);
        assertEquals(app.getString(R.string.device_start_ungrade), message(control));
        // The device must have received a firmware URL ending in ".bin".
        assertTrue(device.otaUrl.endsWith(".bin"));
        device.answering = false;
        upgrade(control);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(app.getString(R.string.device_no_answer), message(control));
        // The time-out also dismisses the progress dialog.
        assertFalse(control.progressDialog.isShowing());
    }

    @Test
    public void pirAndTimeZoneFromTheSettingsReachTheDeviceOrTimeOut() throws Exception {
        MainActivity screen = session();
        click(screen, R.id.iv_more);
        // The "more" button opens a popup, and its settings button opens the device settings.
        click(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.btn_set);
        DeviceSettingR001Activity settings = open(DeviceSettingR001Activity.class, next(screen));
        Spinner pir = settings.findViewById(R.id.sp_pir_sen);
        // as the user picks: one selection notice (Robolectric's setSelection(int) adds a second one at once)
        pir.setSelection(3, true);
        // The test expects position 3 of the PIR spinner to reach the device as sensitivity 20.
        waitFor(() -> device.pirSen == 20);
        waitFor(() -> app.getString(R.string.pir_model_change_success).equals(ShadowToast.getTextOfLatestToast()));
        ((Spinner) settings.findViewById(R.id.sp_timezone)).setSelection(13, true);
        waitFor(() -> device.utc == -2);
        waitFor(() -> app.getString(R.string.timezone_model_change_success).equals(ShadowToast.getTextOfLatestToast()));
        device.answering = false;
        pir.setSelection(1, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(app.getString(R.string.timeout), ShadowToast.getTextOfLatestToast());
        // On time-out the spinner goes back to the last confirmed position, and the device keeps
        // its value.
        assertEquals(3, pir.getSelectedItemPosition());
        assertEquals(20, device.pirSen);
    }

    // ---- helpers ----

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible. The controller is recorded
        // so end() closes it.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    void close(Activity activity) {
        // Closes the controller holding this screen, then runs what the close posted.
        for (ActivityController<?> c : screens) if (c.get() == activity) c.close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent devicePage() {
        return new Intent(app, DeviceManagerActivity.class).putExtra("device", lock);
    }

    /** Runs the service as the system does after startService, on a network that comes up. */
    MqttPushService run(Intent intent) throws Exception {
        // startCommand gets no flags and start id 1, and the controller is kept so end() can
        // destroy the service.
        service = Robolectric.buildService(MqttPushService.class, intent).create().startCommand(0, 1);
        MqttPushService s = service.get();
        // Waits until the service's message thread has made its handler, read through reflection.
        waitFor(() -> ((MqttPushService.MessageThread) ReflectionHelpers.getField(s, "messageThread")).handler != null);
        // The connectivity broadcast is what brings the service to connect, which the next wait
        // checks.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> s.client != null && s.client.isConnected());
        return s;
    }

    /** The video screen, bound to the running service as the system binds it. */
    MainActivity video(Intent intent) {
        // Registers the running service's binder so the screen's bindService connects to this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttPushService.class),
                service.get().onBind(intent));
        return open(MainActivity.class, intent);
    }

    /** The device rings while the screen is open: the call connects and plays. */
    MainActivity connect(MainActivity screen) throws Exception {
        // Rings only once the account listens on the device topic, so the ring reaches it.
        waitFor(() -> Broker.subscriptions(USER).contains(PEER_TOPIC));
        device.ring();
        // Connected means the rate label reads "playing" and the first peer is at state 4.
        waitFor(() -> playing(screen) && MqttPushService.getInstance().peers.get(0).getState() == 4);
        return screen;
    }

    /** A live session on the video screen, opened as the device page opens it. */
    MainActivity session() throws Exception {
        run(new Intent(app, MqttPushService.class));
        // A plain intent for MainActivity, with no extras.
        return connect(video(new Intent(app, MainActivity.class)));
    }

    /** The device rings while the home list is known: the call screen it opens. */
    CallActivity ring() throws Exception {
        run(new Intent(app, MqttPushService.class));
        // Posts the event for a successful device fetch, after which the test waits for the device
        // topic to be subscribed.
        EventBus.getDefault().post(new MsgEvent("success", "getDevice"));
        waitFor(() -> Broker.subscriptions(USER).contains(PEER_TOPIC));
        device.ring();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off the queue, so later checks start afresh.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        return open(CallActivity.class, call);
    }

    /** With finger unlock switched on in the system settings, the call screen's lock button opens the finger prompt. */
    MainActivity fingerPrompt() throws Exception {
        // The keystore provider is installed before finger unlock is switched on.
        AndroidKeyStoreProvider.install();
        // System settings opened with no intent, where the checkbox switches finger unlock on.
        click(open(SystemSettingActivity.class, null), R.id.cb_fingerUnlock);
        MainActivity screen = session();
        click(screen, R.id.ll_lock);
        return screen;
    }

    static void finger(Activity screen) {
        ((ShadowFingerprintManager) Shadow.extract(screen.getSystemService(FingerprintManager.class))).authenticationSucceeds();
    }

    boolean playing(MainActivity screen) {
        // The screen is taken to be playing when its rate label shows the "playing" string.
        return ((TextView) screen.findViewById(R.id.tv_rate)).getText().toString().equals(app.getString(R.string.playing));
    }

    /** Types the password into the unlock dialog and confirms (the result screen is opened before answers are taken). */
    void unlock(MainActivity screen, String pwd) {
        // The lock button opens the password dialog, which is then the latest dialog.
        click(screen, R.id.ll_lock);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(pwd);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    void upgrade(DeviceControlActivity control) {
        click(control, R.id.btn_commit);
        // The positive button confirms the upgrade.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The message of the next DialogUtilsActivity the screen opens. */
    String message(Activity activity) throws Exception {
        // Waits for the started screen, then takes it and reads its "message" extra.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return next(activity).getStringExtra("message");
    }

    int drawable(Activity activity, int id) {
        android.graphics.drawable.Drawable d = ((ImageView) activity.findViewById(id)).getDrawable();
        // Gives 0 when the image is empty, otherwise the resource id the drawable was made from.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    int drawable(Dialog dialog, int id) {
        android.graphics.drawable.Drawable d = ((ImageView) dialog.findViewById(id)).getDrawable();
        // Same as the activity version, for a view inside a dialog.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }
}

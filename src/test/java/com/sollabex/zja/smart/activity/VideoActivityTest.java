/*
 * Robolectric tests for the live video screen, the unlock flow it starts and the doorbell call
 * screen, run against the stubbed cloud (CloudServer) and the SDK shadow (ShadowJfgAppJni). The
 * @Before method seeds a signed-in user who is admin of one device, both in the cloud and in
 * prefs. Each test opens screens through open(), which records their controllers so @After can
 * tear down the ones still alive and drain the pending events. video() waits until the first rate,
 * power, rotation and unlock-permission answers have reached the screen, and settle() drains the
 * SDK callback looper before the main one. Timeouts are reached by advancing the main looper's
 * virtual clock with idleFor rather than by waiting.
 */
package com.sollabex.zja.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.util.AesUtil;
import com.sollabex.zja.smart.util.CipherUtils;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.StorageUtils;
import com.talririo.jfgapp.jni.JfgAppCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.videoengine.ViEAndroidGLES20;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.cloud.CloudServer;
import stub.keystore.AndroidKeyStoreProvider;
import stub.sdk.ShadowJfgAppJni;

/** The live video screen (the device from the "device" pref) and the doorbell call screen. */
public class VideoActivityTest extends AppTest {
    /**
     * PHONE is both the cloud account and the prefs user; SN is the device, and it also prefixes
     * per-device pref keys such as SN + "rotate" and SN + "unlockPermissionCache".
     */
    static final String PHONE = "13800000001", SN = "200000000001";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller made by open(), in creation order; closeScreens walks it, and one test
     * picks a screen out of it by index.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Cloud state is built first because the sign-in token stored in prefs comes from
     * CloudServer.signIn for the user just added.
     */
    @Before
    public void loggedInWithADevice() {
        // Granted up front, so the talk tests find the audio permission already held.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        CloudServer.addUser(PHONE, "secret1", "Ann");
        CloudServer.addDevice(SN, "Front door", PHONE, true);
        // The unlock tests expect "12345678" to succeed and any other eight digits to fail.
        CloudServer.setLockPwd(SN, "12345678");
        PrefUtils.putString(app, "token", CloudServer.signIn(PHONE));
        PrefUtils.putString(app, "myPhone", PHONE);
        PrefUtils.putString(app, "myNick", "Ann");
        PrefUtils.putString(app, "syID", "id" + PHONE);
        // The stored expiry is now + 86,400,000 ms, one day ahead, so the token is still unexpired
        // for the whole test.
        PrefUtils.putString(app, "syToken", AesUtil.encryptWithDefaultKey("{\"username\":\"" + PHONE
                + "\",\"expired\":\"" + (System.currentTimeMillis() + 86400000L) + "\"}"));
        PrefUtils.putBoolean(app, "isLogin", true);
        // isAdmin "1" is why the device menu test later sees the admin rows and an "isAdmin" extra
        // of "1".
        DeviceData.DeviceList device = new Gson().fromJson("{\"sn\":\"" + SN
                + "\",\"dev_alias\":\"Front door\",\"isAdmin\":\"1\"}", DeviceData.DeviceList.class);
        PrefUtils.putObject(app, "device", device);
        ArrayList<DeviceData.DeviceList> list = new ArrayList<>();
        list.add(device);
        // "deviceList" holds the same single device; the call test later replaces it to route a
        // different serial elsewhere.
        PrefUtils.putObject(app, "deviceList", list);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) {
            // Screens a test has already destroyed itself are skipped, so each controller is taken
            // down once at most.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // SDK events still on their way reach EventBus's main-thread poster before the looper is reset
        try {
            Thread.sleep(50);
        } catch (InterruptedException ignored) {
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() drives the activity through create, start and resume until it is visible before
        // it is handed back.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    /**
     * Each check of the condition advances the main looper by one second. Defaults of -1 and ""
     * make the last two clauses true only once the rotation and the unlock permission have been
     * stored.
     */
    VideoActivity video() throws Exception {
        VideoActivity a = open(VideoActivity.class, null);
        // the power comes over HTTP, and shows with the next RTCP report, a second later; the settings
        // (the rotation) and the unlock permission have answers of their own, which leave their prefs
        waitFor(() -> {
            idleFor(1);
            return text(a, R.id.tv_rate).contains("kB/s") && text(a, R.id.tv_power).equals("100%")
                    && PrefUtils.getInt2(a, SN + "rotate", -1) >= 0
                    && !PrefUtils.getString2(a, SN + "unlockPermissionCache", "").isEmpty();
        });
        // Reports already queued when the condition first held are delivered too, so the test's
        // own asserts see a quiet screen.
        settle();
        return a;
    }

    /** The SDK reports already on their way (its callback thread, then the main thread) reach the screen. */
    static void settle() {
        // The handler is read by reflection from the JfgAppCallBack singleton; its looper is
        // drained before the main looper so anything it posts to the main thread is then delivered
        // in the same call.
        Handler callbacks = ReflectionHelpers.getField(JfgAppCallBack.getInstance(), "handler");
        shadowOf(callbacks.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Gives 0 when the view has no drawable, otherwise the resource id Robolectric recorded for
     * it, which tests compare with R.drawable constants.
     */
    static int image(View root, int id) {
        Drawable d = ((ImageView) root.findViewById(id)).getDrawable();
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    static int background(Activity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Compound drawables come as left, top, right, bottom, so index 1 is the icon above the text.
     */
    static int topDrawable(Activity a, int id) {
        return shadowOf(((TextView) a.findViewById(id)).getCompoundDrawables()[1]).getCreatedFromResId();
    }

    /**
     * Runs every main-looper task that falls due within the given number of virtual seconds.
     */
    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // ---- watch live video ----

    @Test
    public void videoStartsAndShowsItsRatePowerAndSignal() throws Exception {
        // With the cloud setting at 90 the screen stores 90 and turns the video view to 270; after
        // one rotate click in muteRotateAndTheBar it stores 270 and shows 90, so the view angle is
        // 360 minus the stored value in both cases.
        CloudServer.setting(SN, "videoRotate", "90");
        VideoActivity a = video();
        ViewGroup videoFrame = a.findViewById(R.id.rl_video);
        assertTrue(videoFrame.getChildAt(0) instanceof ViEAndroidGLES20);
        assertEquals(90, PrefUtils.getInt2(a, SN + "rotate", 0));
        assertEquals(270f, videoFrame.getChildAt(0).getRotation(), 0);
        assertTrue(ShadowJfgAppJni.isPlaying(SN));
        assertEquals("1024kB/s 12.00KB", text(a, R.id.tv_rate));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_signal).getVisibility());
        // Index 0 is the left drawable; electric5 is the icon expected for the 100% power reading.
        assertEquals(R.drawable.electric5, shadowOf(((TextView) a.findViewById(R.id.tv_power)).getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals("Front door", text(a, R.id.tv_device_name));
        waitFor(() -> "1".equals(PrefUtils.getString2(a, SN + "unlockPermissionCache", "")));
    }

    @Test
    public void aDeviceOfflineAtFirstIsRetriedAt20sAndGivenUpAt30s() throws Exception {
        // The device is offline from the start, so the screen stays on the connecting text instead
        // of showing a rate.
        CloudServer.setOnline(SN, false);
        VideoActivity a = open(VideoActivity.class, null);
        waitFor(() -> text(a, R.id.tv_rate).equals(a.getString(R.string.connecting_device)));
        idleFor(12);
        CloudServer.setOnline(SN, true);
        // 12 + 9 = 21 s of virtual time has passed, beyond the 20 s retry, which now finds the
        // device back online.
        idleFor(9);
        waitFor(() -> text(a, R.id.tv_rate).contains("kB/s"));
        settle();
        assertFalse(a.isFinishing());

        CloudServer.setOnline(SN, false);
        VideoActivity b = open(VideoActivity.class, null);
        waitFor(() -> text(b, R.id.tv_rate).equals(b.getString(R.string.connecting_device)));
        // 31 s passes the 30 s limit with the device still offline, so the screen finishes with
        // the failure toast.
        idleFor(31);
        assertTrue(b.isFinishing());
        assertEquals(b.getString(R.string.video_con_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDroppedVideoIsReplayedOnceThenTheCallCountsAsAnsweredElsewhere() throws Exception {
        // A second user is bound to the device, so after the replay the second drop is reported as
        // the call being answered on another phone.
        CloudServer.addUser("13800000002", "secret2", "Bob");
        CloudServer.bind(SN, "13800000002");
        VideoActivity a = video();
        ShadowJfgAppJni.videoDisconnected(SN, 102);
        waitFor(() -> ShadowJfgAppJni.isPlaying(SN));
        // The same drop after the single replay brings the dialog instead of another restart.
        ShadowJfgAppJni.videoDisconnected(SN, 102);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.has_answer), shadowOf(d).getMessage().toString());
        assertFalse(ShadowJfgAppJni.isPlaying(SN));
        // android.R.id.button2 is the dialog's negative button.
        click(d.getWindow().getDecorView(), android.R.id.button2);
        assertTrue(a.isFinishing());
    }

    @Test
    public void losingTheSdkSessionLogsInAgainAndAnUnboundDeviceIsRefused() throws Exception {
        video();
        ShadowJfgAppJni.serverLost();
        waitFor(() -> PHONE.equals(ShadowJfgAppJni.loggedInPhone()));

        CloudServer.addDevice("200000000009", "Other", "13800000009", true);
        // Only screens opened after this line read the replaced device, one the signed-in user is
        // neither admin of nor bound to.
        PrefUtils.putObject(app, "device", new Gson().fromJson("{\"sn\":\"200000000009\",\"isAdmin\":\"0\"}",
                DeviceData.DeviceList.class));
        VideoActivity b = open(VideoActivity.class, null);
        waitFor(() -> b.online);
        click(b, R.id.iv_play);
        assertTrue(b.isFinishing());
        assertEquals(b.getString(R.string.bind_error), ShadowToast.getTextOfLatestToast());
        assertEquals("1", MyApplication.bindErrorFlag);
    }

    // ---- talk ----

    @Test
    public void talkTogglesAndTheSpeakerFollowsTheHeadset() throws Exception {
        VideoActivity a = video();
        AudioManager audio = (AudioManager) a.getSystemService(AudioManager.class);
        // The talk button gets its listener only once the video is up, so the click waits for it.
        waitFor(() -> shadowOf((View) a.findViewById(R.id.img_talk)).getOnClickListener() != null);
        click(a, R.id.img_talk);
        assertEquals(R.drawable.voice_down, background(a, R.id.img_talk));
        assertTrue(audio.isSpeakerphoneOn());
        // Headset state 1 means plugged in; the screen stores "plugIn" and takes the sound off the
        // speaker.
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrefUtils.getBoolean2(a, "plugIn", false));
        assertFalse(audio.isSpeakerphoneOn());
        click(a, R.id.img_talk);
        assertEquals(R.drawable.voice_normal, background(a, R.id.img_talk));
    }

    @Test
    public void withoutFullDuplexTalkIsPushToTalk() throws Exception {
        // With full duplex off the talk button uses a touch listener: press sends "audioStart" and
        // shows view_talk, release 500 ms later sends "audioEnd" and hides it.
        CloudServer.setting(SN, "fullDuplex", "0");
        VideoActivity a = video();
        View talk = a.findViewById(R.id.img_talk);
        waitFor(() -> shadowOf(talk).getOnTouchListener() != null);
        long t = SystemClock.uptimeMillis();
        // The arguments are down time, event time, action, x, y and meta state.
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("audioStart", new String(ShadowJfgAppJni.lastTransmit.bytes));
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_talk).getVisibility());
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("audioEnd", new String(ShadowJfgAppJni.lastTransmit.bytes));
        assertEquals(View.GONE, a.findViewById(R.id.view_talk).getVisibility());
    }

    // ---- mute, stop and replay, rotate, full screen, the bar ----

    @Test
    public void muteRotateAndTheBar() throws Exception {
        VideoActivity a = video();
        click(a, R.id.tv_voice);
        assertEquals(R.drawable.voice_close, topDrawable(a, R.id.tv_voice));
        click(a, R.id.tv_voice);
        assertEquals(R.drawable.voice_open, topDrawable(a, R.id.tv_voice));

        click(a, R.id.tv_rotate);
        assertEquals(90f, ((ViewGroup) a.findViewById(R.id.rl_video)).getChildAt(0).getRotation(), 0);
        assertEquals(270, PrefUtils.getInt2(a, SN + "rotate", 0));

        // A tap on the video hides the bar, leaving the snapshot button unclickable; a second tap
        // brings it back.
        click(a, R.id.rl_video);
        assertFalse(a.findViewById(R.id.tv_snap).isClickable());
        click(a, R.id.rl_video);
        assertTrue(a.findViewById(R.id.tv_snap).isClickable());
    }

    @Test
    public void stopReplayAndFullScreen() throws Exception {
        VideoActivity a = video();
        click(a, R.id.tv_stop);
        assertFalse(ShadowJfgAppJni.isPlaying(SN));
        waitFor(() -> a.findViewById(R.id.iv_play).getVisibility() == View.VISIBLE);
        click(a, R.id.iv_play);
        assertTrue(ShadowJfgAppJni.isPlaying(SN));
        waitFor(() -> a.findViewById(R.id.iv_play).getVisibility() == View.GONE);

        // Full screen requests landscape and hides the top bar.
        click(a, R.id.tv_full);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(View.GONE, a.findViewById(R.id.top).getVisibility());
        // The configuration is switched to landscape by hand so the volume key handler finds the
        // screen in landscape and turns it back to portrait.
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        a.getResources().getConfiguration().setTo(land);
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(View.VISIBLE, a.findViewById(R.id.top).getVisibility());
    }

    // ---- snapshot ----

    @Test
    public void aSnapshotIsSavedAsAJpegInThePictureFolder() throws Exception {
        VideoActivity a = video();
        File dir = StorageUtils.getInstance().getPictureDir();
        // Files already in the folder are listed first so only the new snapshot is counted; a
        // folder not yet made counts as empty.
        java.util.List<File> before = java.util.Arrays.asList(dir.exists() ? dir.listFiles() : new File[0]);
        click(a, R.id.tv_snap);
        File[] files = dir.listFiles((d, name) -> name.endsWith(".jpg") && !before.contains(new File(d, name)));
        assertEquals(1, files.length);
        // The saved JPEG must be as wide as the frames the SDK shadow produces.
        assertEquals(ShadowJfgAppJni.WIDTH, BitmapFactory.decodeFile(files[0].getPath()).getWidth());
        assertTrue(dir.getPath().endsWith("/Smart/picture/" + PHONE));
        assertEquals(a.getString(R.string.snap_success) + dir.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theViewerStillPlaysAVideoAfterLiveVideoCloses() throws Exception {
        String vid = CloudServer.addFile("call.mp4", new byte[1000]);
        ArrayList<com.sollabex.zja.smart.data.MsgData.MsgList> msgs = new ArrayList<>();
        // alarmType 7 with a file makes the viewer show a video page for it.
        msgs.add(new Gson().fromJson("{\"alarmType\":\"7\",\"fileUrl\":\"" + vid + "\"}", com.sollabex.zja.smart.data.MsgData.MsgList.class));
        BigImageActivity viewer = open(BigImageActivity.class, new Intent().putExtra("type", "msgType").putExtra("list", msgs).putExtra("position", 0));
        video();
        // Index 1 is the video screen, because the viewer was opened first at index 0.
        opened.get(1).pause().stop().destroy(); // a call's live video, answered and closed
        ReflectionHelpers.setStaticField(StorageUtils.class, "instance", null); // no folder asked for yet
        // The viewer's page is found by the URL built from "https:" and the returned file path.
        View page = PicturesTest.page(viewer, "https:" + vid);
        click(page, R.id.iv_record);
        // The clip is taken as playable once the VideoView has been given a path.
        waitFor(() -> shadowOf((android.widget.VideoView) page.findViewById(R.id.vv_video)).getVideoPath() != null);
    }

    // ---- unlock ----

    /** Enters the password in the unlock dialog and opens the progress screen the video screen starts. */
    UnlockUtilActivity unlockWith(VideoActivity a, String pwd) {
        // The lock button opens the password dialog; OK must start the unlock screen with type
        // "pwdUnlock", which is then opened with that same intent.
        click(a, R.id.ll_lock);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et_input)).setText(pwd);
        d.findViewById(R.id.btn_ok).performClick();
        Intent next = next(a);
        assertEquals("pwdUnlock", next.getStringExtra("type"));
        return open(UnlockUtilActivity.class, next);
    }

    @Test
    public void theRightPasswordUnlocksAndTheOpenStatePollConfirms() throws Exception {
        VideoActivity a = video();
        UnlockUtilActivity u = unlockWith(a, "12345678");
        View root = u.getWindow().getDecorView();
        // The send step shows first; the password check only shows after one more second.
        waitFor(() -> image(root, R.id.iv_send) == R.drawable.lock_ok);
        idleFor(1);
        waitFor(() -> image(root, R.id.iv_pwd) == R.drawable.lock_ok);
        String sent = decodedUnlock();
        // The decoded message is passed as the assert's message so a failure prints what was sent.
        assertTrue(sent, sent.contains("\"unlockPwd\":\"12345678\"") && sent.contains("\"phone\":\"" + PHONE + "\""));
        // The open state is reported only by a later poll, so 26 more seconds pass before the lock
        // icons are checked.
        idleFor(26);
        waitFor(() -> image(root, R.id.iv_unlock) == R.drawable.openlock);
        assertEquals(R.drawable.lock_ok, image(root, R.id.iv_lock));
    }

    static String decodedUnlock() {
        // Works on a copy so the shadow's recorded bytes are not altered by the in-place call.
        byte[] bytes = ShadowJfgAppJni.lastTransmit.bytes.clone();
        CipherUtils.reverseBitsInPlace(bytes, bytes.length);
        return new String(bytes);
    }

    @Test
    public void aWrongPasswordFailsAndAShortOneIsRefused() throws Exception {
        VideoActivity a = video();
        click(a, R.id.ll_lock);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et_input)).setText("1234");
        d.findViewById(R.id.btn_ok).performClick();
        assertEquals(a.getString(R.string.lock_pwd8), ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.btn_cancel).performClick();

        UnlockUtilActivity u = unlockWith(a, "87654321");
        View root = u.getWindow().getDecorView();
        waitFor(() -> image(root, R.id.iv_send) == R.drawable.lock_fail);
        idleFor(1);
        waitFor(() -> image(root, R.id.iv_pwd) == R.drawable.lock_fail && image(root, R.id.iv_unlock) == R.drawable.openlock_fail);
        // Straight after a failed attempt the lock button only shows a wait message.
        click(a, R.id.ll_lock);
        assertEquals(a.getString(R.string.please_wait), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Three seconds later it offers the password dialog again.
        idleFor(3);
        click(a, R.id.ll_lock);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_input));
    }

    @Test
    public void onTheKeyguardThePasswordIsTypedOnTheSafeKeyboardAndTheProgressShowsInPlace() throws Exception {
        // With the keyguard in restricted input mode the dialog carries its own keyboard and the
        // progress is shown inside the video screen rather than in a new one.
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(true);
        VideoActivity a = video();
        click(a, R.id.ll_lock);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup keys = d.findViewById(R.id.keyboardViewPlace).findViewById(R.id.safeKeyboardLetter);
        for (char c : "12345678".toCharArray()) {
            // Each digit is typed by clicking the key whose label equals it, searching all leaf
            // views of the keyboard.
            for (View key : buttons(keys)) if (((TextView) key).getText().toString().equals(String.valueOf(c))) key.performClick();
        }
        assertEquals("12345678", ((EditText) d.findViewById(R.id.et_input)).getText().toString());
        d.findViewById(R.id.btn_ok).performClick();
        // No unlock screen is started; the progress appears in a.unlockView instead.
        assertNull(next(a));
        waitFor(() -> a.unlockView != null && image(a.unlockView, R.id.iv_send) == R.drawable.lock_ok);
        idleFor(1);
        waitFor(() -> image(a.unlockView, R.id.iv_pwd) == R.drawable.lock_ok);
    }

    /**
     * Depth-first list of leaf views only; the ViewGroups themselves are not included.
     */
    static List<View> buttons(ViewGroup group) {
        List<View> all = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof ViewGroup) all.addAll(buttons((ViewGroup) v));
            else all.add(v);
        }
        return all;
    }

    @Test
    public void switchedOnInSystemSettingsAFingerprintOpensTheDoorWithTheFingerprintToken() throws Exception {
        // The keystore stub is installed before fingerprint unlock is switched on in the system
        // settings screen.
        AndroidKeyStoreProvider.install();
        click(open(SystemSettingActivity.class, null), R.id.cb_fingerUnlock);
        VideoActivity a = video();
        click(a, R.id.ll_lock);
        // With fingerprint unlock on, the lock button shows the fingerprint fragment instead of
        // the password dialog.
        assertNotNull(a.getFragmentManager().findFragmentByTag("fingerprint"));
        ((ShadowFingerprintManager) Shadow.extract(a.getSystemService(FingerprintManager.class))).authenticationSucceeds();
        // A successful fingerprint starts the unlock screen with type "fingerUnlock", which then
        // follows the same send, check and open steps as a password.
        Intent next = next(a);
        assertEquals("fingerUnlock", next.getStringExtra("type"));
        UnlockUtilActivity u = open(UnlockUtilActivity.class, next);
        View root = u.getWindow().getDecorView();
        waitFor(() -> image(root, R.id.iv_send) == R.drawable.lock_ok);
        idleFor(1);
        waitFor(() -> image(root, R.id.iv_pwd) == R.drawable.lock_ok);
        idleFor(26);
        waitFor(() -> image(root, R.id.iv_unlock) == R.drawable.openlock);
    }

    // ---- device menus ----

    @Test
    public void theDeviceMenusOpenTheirScreens() throws Exception {
        VideoActivity a = video();
        click(a, R.id.tv_device_manager);
        Intent settings = next(a);
        assertEquals(DeviceSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(SN, settings.getStringExtra("sn"));
        // covered, live video takes no other device's settings answer, so it is laid out for its own on return
        int rotate = PrefUtils.getInt2(a, SN + "rotate", -1);
        DeviceTest.anotherDevicesSettingsAnswer(PHONE).pause().stop().destroy(); // that screen answers, then closes
        assertEquals(rotate, PrefUtils.getInt2(a, SN + "rotate", -1));
        DeviceSettingActivity screen = open(DeviceSettingActivity.class, settings); // with the admin rows, as from the menu
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_changePwd).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_device_control).getVisibility());

        // The overflow menu's settings entry starts device settings with the admin flag and the
        // online state as extras.
        click(a, R.id.iv_more);
        click(a.popupWindow.getContentView(), R.id.btn_set);
        Intent set = next(a);
        assertEquals(DeviceSettingActivity.class.getName(), set.getComponent().getClassName());
        assertEquals("1", set.getStringExtra("isAdmin"));
        assertEquals("online", set.getStringExtra("state"));
        click(a, R.id.iv_more);
        // The menu's other entry starts LockIdNickActivity.
        click(a.popupWindow.getContentView(), R.id.btn_idNick);
        assertEquals(LockIdNickActivity.class.getName(), next(a).getComponent().getClassName());
    }

    // ---- the device hangs up; the network is lost ----

    @Test
    public void theDeviceHangingUpClosesTheScreen() throws Exception {
        VideoActivity a = video();
        // A hang-up from the device stops the video and shows a dialog whose negative button
        // closes the screen.
        ShadowJfgAppJni.deviceHangsUp(SN);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.device_close_video), shadowOf(d).getMessage().toString());
        assertFalse(ShadowJfgAppJni.isPlaying(SN));
        click(d.getWindow().getDecorView(), android.R.id.button2);
        assertTrue(a.isFinishing());
    }

    @Test
    public void losingTheNetworkClosesTheScreen() throws Exception {
        VideoActivity a = video();
        // With no active network, the connectivity broadcast makes the screen toast and finish.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.check_net), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    // ---- the doorbell call ----

    /** The call screen for sn; Robolectric's media player takes any sound as a 2 s clip. */
    Intent call(String sn) {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // devAlias is the serial itself, so the call screen's name field shows SN; "time" marks
        // the ring as happening now.
        return new Intent(app, CallActivity.class).putExtra("sn", sn).putExtra("devAlias", sn)
                .putExtra("time", System.currentTimeMillis());
    }

    @Test
    public void theCallRingsShowsTheDeviceAndAnswersIntoTheVideo() throws Exception {
        // The device type T1 and the "devIcon" pref, whose base URL points at the stub cloud's
        // downloads, are what let the call screen load a device icon.
        PrefUtils.putString(app, SN + "deviceType", "T1");
        PrefUtils.putString(app, "devIcon", "{\"code\":0,\"data\":{\"baseUrl\":\"" + CloudServer.start().baseUrl()
                + "/download/\",\"T1\":{\"lgImg\":\"dev_T1_lg.png\",\"smImg\":\"dev_T1_sm.png\"}}}");
        CallActivity c = open(CallActivity.class, call(SN));
        assertTrue(c.ringtonePlayer.isPlaying());
        assertEquals(SN, text(c, R.id.tv_call));
        waitFor(() -> ((ImageView) c.findViewById(R.id.iv_call)).getDrawable() instanceof BitmapDrawable);
        assertEquals(48, ((ImageView) c.findViewById(R.id.iv_call)).getDrawable().getIntrinsicWidth());
        // the device's snapshot of the caller, uploaded to the cloud
        ShadowJfgAppJni.sync(SN, 30001, "{\"data\":\"picUpload\",\"devNo\":\"" + SN + "\",\"url\":\""
                + CloudServer.addFile("call.jpg", PicturesTest.jpg(32, 24)) + "\"}");
        // The caller's picture arrives through an SDK sync message carrying the uploaded file's
        // URL and is shown 32 pixels wide, as uploaded.
        waitFor(() -> PicturesTest.shown(c.findViewById(R.id.iv_alarmPic)) != null);
        assertEquals(32, PicturesTest.shown(c.findViewById(R.id.iv_alarmPic)).getWidth());

        // Answering stores the "call" marker and the ringing device as current, opens the video
        // screen, closes the call screen and sets planType back to "free".
        click(c, R.id.iv_handon);
        assertEquals(VideoActivity.class.getName(), next(c).getComponent().getClassName());
        assertEquals("call", PrefUtils.getString2(c, "call", ""));
        assertEquals(SN, ((DeviceData.DeviceList) PrefUtils.getObject(c, "device")).getSn());
        assertTrue(c.isFinishing());
        assertEquals("free", AppConfig.planType);

        // A call from cx0001, now the only device in the list, answers into the MainActivity of
        // the mqttpush package instead of the video screen.
        ArrayList<DeviceData.DeviceList> list = new ArrayList<>();
        list.add(new Gson().fromJson("{\"sn\":\"cx0001\",\"isAdmin\":\"1\"}", DeviceData.DeviceList.class));
        PrefUtils.putObject(app, "deviceList", list);
        CallActivity cx = open(CallActivity.class, call("cx0001"));
        click(cx, R.id.iv_handon);
        assertEquals(com.renvaria.mqttpush.MainActivity.class.getName(), next(cx).getComponent().getClassName());
        assertTrue(AppConfig.isEnabled);
    }

    @Test
    public void theCallShowsThePictureOfThePushThatOpenedIt() throws Exception {
        // The picture URL comes in the "imgUrl" extra of the push that opened the call.
        CallActivity c = open(CallActivity.class, call(SN).putExtra("imgUrl", CloudServer.addFile("ring.jpg", PicturesTest.jpg(40, 24))));
        // Three virtual seconds pass before the picture is checked.
        idleFor(3);
        waitFor(() -> PicturesTest.shown(c.findViewById(R.id.iv_alarmPic)) != null);
        assertEquals(40, PicturesTest.shown(c.findViewById(R.id.iv_alarmPic)).getWidth());
    }

    @Test
    public void theCallIsHungUpOrTimesOut() throws Exception {
        CallActivity c = open(CallActivity.class, call(SN));
        // planType is "onCall" while the screen rings.
        assertEquals("onCall", AppConfig.planType);
        click(c, R.id.iv_hangup);
        assertTrue(c.isFinishing());
        assertNull(next(c));

        CallActivity d = open(CallActivity.class, call(SN));
        // The unanswered call is still open at 23 s and gone at 25 s, so its timeout falls between
        // the two.
        idleFor(23);
        assertFalse(d.isFinishing());
        idleFor(2);
        assertTrue(d.isFinishing());
        assertEquals("free", AppConfig.planType);
    }

    @Test
    public void backWhileRingingStopsTheCountdown() throws Exception {
        CallActivity c = open(CallActivity.class, call(SN));
        c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(c.isFinishing());
        // Setting the flag after back stands in for a new call; if the first call's countdown were
        // still running it would reset the flag when it ran out.
        AppConfig.planType = "onCall"; // the next call rings
        idleFor(26);
        String plan = AppConfig.planType;
        // The flag is restored before the assert so a failure does not leave "onCall" for later
        // tests.
        AppConfig.planType = "free";
        assertEquals("onCall", plan);
    }
}

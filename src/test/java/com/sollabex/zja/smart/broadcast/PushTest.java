/*
 * Tests the Xiaomi, Huawei and Meizu push receivers and NetReceiver2 by handing each a new
 * instance and an intent shaped like its service's broadcast, after checking the manifest declares
 * that receiver for it. Receivers answer by starting screens, playing sounds, posting ResultEvent
 * or MsgEvent on EventBus, and adding to per-key counts kept as JSON in the "message" pref. The
 * test subscribes to both events and records them as "tag=msg" in arrival order, so each test can
 * compare the whole sequence. Setup seeds a stored count of 5 under "other14" to check that new
 * counts are added alongside stored ones.
 */
package com.sollabex.zja.smart.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;
import com.huawei.hms.support.api.push.PushReceiver;
import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.BigIconActivity;
import com.sollabex.zja.smart.activity.CallActivity;
import com.sollabex.zja.smart.activity.Feedback2Activity;
import com.sollabex.zja.smart.activity.InvitationActivity;
import com.sollabex.zja.smart.activity.MsgActivity;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stub.cloud.CloudServer;

/** The Xiaomi, Huawei and Meizu push receivers, driven by the broadcasts their push services send. */
public class PushTest extends AppTest {
    static final String PHONE = "13800000001", SN = "zja0000000001";
    /**
     * Events seen during one test, in the order the subscribers received them.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;

    @Before
    public void loggedInWithADevice() {
        app = RuntimeEnvironment.getApplication();
        CloudServer.addUser(PHONE, "pass1234", "Ann");
        PrefUtils.putString(app, "token", CloudServer.signIn(PHONE));
        PrefUtils.putString(app, "myPhone", PHONE);
        PrefUtils.putBoolean(app, "isLogin", true);
        DeviceData.DeviceList device = new Gson().fromJson("{\"sn\":\"" + SN + "\",\"dev_alias\":\"Front door\"}",
                DeviceData.DeviceList.class);
        PrefUtils.putObject(app, "deviceList", new ArrayList<>(Arrays.asList(device)));
        // counts stored before this process started; none in memory yet
        PrefUtils.putString(app, "message", "{\"other14\":5}");
        // The AppConfig values are static and would otherwise carry over from earlier tests.
        AppConfig.messageSettings.clear();
        AppConfig.planType = "free";
        AppConfig.deviceCode = "000";
        AppConfig.updateTime = 0;
        // Both sounds are given a 10 s length, so Robolectric's media player has a clip to play
        // for either one.
        for (int raw : new int[]{R.raw.alarm, R.raw.lock_alarm}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // Screens started by earlier setup are dropped so started() only sees what this test's
        // pushes open.
        shadowOf(app).clearNextStartedActivities();
        // Registered last, once all state is in place; the @After method unregisters so a finished
        // test instance stops collecting events.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void on(ResultEvent e) {
        // The tag and message are joined with "=", giving entries such as "openLock=1".
        events.add(e.getTag() + "=" + e.getMsg());
    }

    @Subscribe
    public void on(MsgEvent e) {
        events.add(e.getTag() + "=" + e.getMsg());
    }

    /** An alarm push's content, rung ageMs ago. */
    private static String alarm(String type, long ageMs) throws Exception {
        // alarmTime is written with millisecond precision at now minus ageMs, e.g. an ageMs of
        // 2000 dates the ring two seconds back; fileType is "file" + type, so type "14" gives
        // "file14".
        return new JSONObject().put("fileType", "file" + type)
                .put("alarmTime", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis() - ageMs)))
                .put("devAlias", "Front door").put("sn", SN).put("alarmType", type)
                .put("fileUrl", "//img.example/f.jpg").put("picUrl", "//img.example/p.jpg").toString();
    }

    /** A ring's content without its picture. */
    private static String bare(String ring) throws Exception {
        JSONObject content = new JSONObject(ring);
        // With fileUrl gone, assertCall's optString gives "" for the expected picture.
        content.remove("fileUrl");
        return content.toString();
    }

    /**
     * Hands the push service's broadcast to the receiver that the manifest declares for it, a new
     * instance each time as Android does.
     */
    private <T extends BroadcastReceiver> T deliver(T receiver, Intent intent) {
        // setPackage limits the query to this app; the first declared match must be the receiver's
        // own class.
        List<ResolveInfo> declared = app.getPackageManager().queryBroadcastReceivers(intent.setPackage(app.getPackageName()), 0);
        assertEquals(receiver.getClass().getName(), declared.get(0).activityInfo.name);
        receiver.onReceive(app, intent);
        // Work the receiver posted to the main thread runs before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return receiver;
    }

    private MIReceiver mi(String action, String title, String content, int passThrough) {
        // passThrough is 1 in the pass-through tests and 0 in the notification ones.
        return deliver(new MIReceiver(), new Intent(action).putExtra(PushMessageReceiver.KEY_MESSAGE,
                new MiPushMessage(title, content, passThrough)));
    }

    private HWReceiver hw(String title, String content) throws Exception {
        String msg = new JSONObject().put("title", title).put("content", content).toString();
        // The title and content travel as UTF-8 bytes of one JSON object under EXTRA_MSG.
        return deliver(new HWReceiver(), new Intent(PushReceiver.ACTION_RECEIVE)
                .putExtra(PushReceiver.EXTRA_MSG, msg.getBytes(StandardCharsets.UTF_8)));
    }

    private MZReceiver mz(String content) {
        // The content is URL-encoded into the param of the self_define link, as a
        // notification-arrived message.
        return deliver(new MZReceiver(), new Intent("com.meizu.flyme.push.intent.MESSAGE").putExtra("method", "notification_arrived")
                .putExtra("title", "alarm").putExtra("content", "Front door")
                .putExtra("self_define", "smart://alarm?param=" + Uri.encode(content)));
    }

    private int count(String key) throws Exception {
        JSONObject stored = new JSONObject(PrefUtils.getString2(app, "message", ""));
        // A key never stored counts as 0.
        return stored.has(key) ? stored.getInt(key) : 0;
    }

    /**
     * Fails unless the player is playing, then gives the raw resource it plays.
     */
    private static int sound(android.media.MediaPlayer player) {
        assertTrue(player.isPlaying());
        return shadowOf(player).getSourceResId();
    }

    private Intent started() {
        // Takes the next started screen off the queue, or null when none was started.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The call screen opens (after the server's time) for the ring, with the device's alias and the push's picture. */
    private void assertCall(String ring) throws Exception {
        // The call screen starts only after the server's time comes back, so the check waits for
        // it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent call = started();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("Front door", call.getStringExtra("devAlias"));
        assertEquals(SN, call.getStringExtra("sn"));
        assertEquals(new JSONObject(ring).optString("fileUrl"), call.getStringExtra("imgUrl"));
        // The "time" extra must equal alarmTime parsed back into epoch milliseconds.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(new JSONObject(ring).getString("alarmTime")).getTime(),
                call.getLongExtra("time", 0));
    }

    @Test
    public void xiaomiPassThroughIsRoutedByTitleAndTheRegIdKept() throws Exception {
        mi(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, "inviteBind", "{\"sn\":\"" + SN + "\"}", 1);
        Intent invitation = started();
        assertEquals(InvitationActivity.class.getName(), invitation.getComponent().getClassName());
        assertEquals("{\"sn\":\"" + SN + "\"}", invitation.getStringExtra("message"));
        // While a call rings, a share invitation opens nothing.
        AppConfig.planType = "onCall";
        mi(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, "shareBind", "{}", 1);
        assertNull(started());
        mi(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, "deviceUpgrade", "{\"type\":\"1\"}", 1);
        mi(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, "modLockPwd", "{\"type\":\"0\"}", 1);
        mi(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, "openLock", "{\"type\":\"1\"}", 1);
        // modLockPwd is posted under the tag "changeLockPwd"; the other two keep their titles as
        // tags.
        assertEquals(Arrays.asList("deviceUpgrade=1", "changeLockPwd=0", "openLock=1"), events);

        // A register command saves its first argument as the receiver's private regId, read here
        // by reflection.
        MIReceiver receiver = deliver(new MIReceiver(), new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .putExtra(PushMessageReceiver.KEY_COMMAND, new MiPushCommandMessage("register", Arrays.asList("reg-1"), 0)));
        Field regId = MIReceiver.class.getDeclaredField("regId");
        regId.setAccessible(true);
        assertEquals("reg-1", regId.get(receiver));
    }

    @Test
    public void xiaomiNotificationArrivedCountsRingsAndOpensTheCall() throws Exception {
        MIReceiver receiver = mi(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, "alarm", alarm("53", 0), 0);
        // Type 53 rings the lock alarm sound and type 6 the plain alarm.
        assertEquals(R.raw.lock_alarm, sound(receiver.ringPlayer));
        // the sound stops after 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(receiver.ringPlayer.isPlaying());
        receiver = mi(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, "alarm", alarm("6", 0), 0);
        assertEquals(R.raw.alarm, sound(receiver.ringPlayer));
        mi(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, "unlock", alarm("13", 0), 0);
        mi(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, "unlock", alarm("14", 0), 0);
        // The 53 and 6 alarms both add to SN + "6", giving 2, and the 13 and 14 unlocks both add
        // to SN + "14"; the stored "other14" stays at 5.
        assertEquals(2, count(SN + "6"));
        assertEquals(2, count(SN + "14"));
        assertEquals(5, count("other14"));
        // Four pushes give five events: the type 14 unlock also posts "unlockPush=file14" before
        // its "ok".
        assertEquals(Arrays.asList("ok=ok", "ok=ok", "ok=ok", "unlockPush=file14", "ok=ok"), events);

        // a doorbell ring: the call screen opens once the server's time shows it is fresh
        String ring = alarm("7", 2000);
        mi(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, "call", ring, 0);
        // The ring's picture is posted as "callPic" before the call screen opens.
        assertTrue(events.contains("callPic=//img.example/f.jpg"));
        assertCall(ring);
        assertEquals(1, count(SN + "7"));
        // An 8 s old ring is still fresh enough to open the call.
        ring = bare(alarm("7", 8000)); // a ring with no picture still rings
        mi(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, "call", ring, 0);
        assertCall(ring);

        // none stored yet: the alarm is still counted and rung
        PrefUtils.putString(app, "message", "");
        AppConfig.messageSettings.clear();
        receiver = mi(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, "alarm", alarm("25", 0), 0);
        assertEquals(R.raw.alarm, sound(receiver.ringPlayer));
        // The type 25 alarm is counted under SN + "6", and the emptied pref now holds only that
        // count.
        assertEquals("{\"" + SN + "6\":1}", PrefUtils.getString2(app, "message", ""));
    }

    @Test
    public void aNotificationWhoseTypeIsNoNumberIsStillCounted() throws Exception {
        String feedback = new JSONObject(alarm("6", 0)).put("alarmType", "feedback").toString();
        // The same non-numeric type through Xiaomi and Huawei makes a count of 2 under SN +
        // "feedback".
        mi(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, "reply", feedback, 0);
        hw("alarm", feedback);
        assertEquals(2, count(SN + "feedback"));
        assertEquals(Arrays.asList("ok=ok", "ok=ok"), events);
    }

    @Test
    public void xiaomiNotificationClickedOpensTheScreenOfItsType() throws Exception {
        // With passThrough 0 a received message is handled as a clicked notification and opens the
        // screen for its type.
        mi(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, "reply", "{\"alarmType\":\"feedback\"}", 0);
        assertEquals(Feedback2Activity.class.getName(), started().getComponent().getClassName());
        mi(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, "alarm", alarm("53", 0), 0);
        Intent big = started();
        assertEquals(BigIconActivity.class.getName(), big.getComponent().getClassName());
        // The pushed fileUrl is opened with "https:" in front of it.
        assertEquals("https://img.example/f.jpg", big.getStringExtra("imgUrl"));
        assertEquals(SN, big.getStringExtra("sn"));
        mi(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, "unlock", alarm("12", 0), 0);
        // For type 12 it is picUrl, not fileUrl, that the screen gets.
        assertEquals("https://img.example/p.jpg", started().getStringExtra("imgUrl"));
        mi(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, "msg", alarm("25", 0), 0);
        Intent msgs = started();
        assertEquals(MsgActivity.class.getName(), msgs.getComponent().getClassName());
        assertEquals(SN, ((DeviceData.DeviceList) msgs.getSerializableExtra("device")).getSn());
        String ring = alarm("7", 3000);
        mi(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, "call", ring, 0);
        assertCall(ring);
    }

    @Test
    public void huaweiTokenIsSavedAndReportedAndPushesRouted() throws Exception {
        deliver(new HWReceiver(), new Intent(PushReceiver.ACTION_REGISTRATION).putExtra(PushReceiver.EXTRA_TOKEN, "hms-token-1"));
        // The registration token is stored in the "huaweiToken" pref and reported to the cloud as
        // the user's push alias.
        assertEquals("hms-token-1", PrefUtils.getString2(app, "huaweiToken", ""));
        waitFor(() -> "hms-token-1".equals(CloudServer.pushAliasOf(PHONE)));

        hw("adminAgree", "{\"sn\":\"" + SN + "\"}");
        assertEquals(InvitationActivity.class.getName(), started().getComponent().getClassName());
        // A failed QR bind is posted under the tag "qrcodeBind" with the push content as its
        // message.
        hw("qrcodeBindFail", "{\"sn\":\"" + SN + "\"}");
        hw("openLock", "{\"type\":\"1\"}");
        HWReceiver receiver = hw("alarm", alarm("6", 0));
        assertEquals(R.raw.alarm, sound(receiver.player));
        assertEquals(1, count(SN + "6"));
        assertEquals(5, count("other14"));
        String ring = alarm("7", 1000);
        hw("alarm", ring);
        assertCall(ring);
        assertEquals(Arrays.asList("qrcodeBind={\"sn\":\"" + SN + "\"}", "openLock=1", "ok=ok",
                "callPic=//img.example/f.jpg", "ok=ok"), events);
        ring = bare(alarm("7", 8000));
        hw("alarm", ring);
        assertCall(ring);
    }

    @Test
    public void meizuNotificationCountsRingsAndOpensAFreshRingOnce() throws Exception {
        // Type 22 rings the plain alarm and counts 1 under SN + "22".
        MZReceiver receiver = mz(alarm("22", 0));
        assertEquals(R.raw.alarm, sound(receiver.ringPlayer));
        assertEquals(1, count(SN + "22"));
        assertEquals(5, count("other14"));
        String ring = alarm("7", 1000);
        mz(ring);
        // Unlike the other receivers, the Meizu call screen is already started when delivery
        // returns, with no wait.
        Intent call = started();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("Front door", call.getStringExtra("devAlias"));
        assertEquals(SN, call.getStringExtra("sn"));
        assertEquals("//img.example/f.jpg", call.getStringExtra("imgUrl"));
        mz(ring);
        // The repeated ring and the 25 s old one open nothing, yet all three type 7 rings are
        // counted, giving 3.
        mz(alarm("7", 25000));
        assertNull(started());
        assertEquals(3, count(SN + "7"));
        assertEquals(Arrays.asList("ok=ok", "ok=ok", "ok=ok", "ok=ok"), events);
    }

    @Test
    public void connectivityChangeReachesNetReceiver2() {
        // No active network makes NetReceiver2 post "network2=offLine2".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        deliver(new NetReceiver2(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Arrays.asList("network2=offLine2"), events);
    }
}

/*
 * Exercises the device screens under Robolectric against CloudServer: the settings menu, device
 * settings, firmware upgrade, lock and door passwords, the power, push and exception message
 * lists, and the network test. Most tests call signedIn() first. It registers a user and a device,
 * signs in over HTTP through post(), writes the login prefs and waits for the SDK's server address
 * to be set. Screens are reached by starting the Intent a previous screen sent (next,
 * openFromSettings, openMessages). Results are read back from the cloud's device record, prefs,
 * toasts and the prompt screens collected by prompts(). The helpers are static so other tests,
 * such as DeviceManagerActivityTest, reuse anotherDevicesSettingsAnswer.
 */
package com.sollabex.zja.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.util.PrefUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Predicate;

import stub.cloud.CloudServer;

/** Device settings, firmware upgrade, device passwords, device messages and the network test, through their screens. */
public class DeviceTest extends AppTest {
    /**
     * The account and device signedIn() creates; the serial differs from 200000000002, the second
     * device anotherDevicesSettingsAnswer adds.
     */
    static final String PHONE = "13800000001", SN = "200000000001";

    /**
     * Session token from the latest signedIn(); count() and the direct posts send it, so they only
     * work after signedIn() in the same test.
     */
    static String token;

    /** A signed-in admin of an online device, as the app's login leaves the prefs; the SDK is up. */
    static void signedIn() throws Exception {
        CloudServer.addUser(PHONE, "secret12", "Ann");
        CloudServer.addDevice(SN, "Door", PHONE, true);
        // The password must match the one registered just above, or "data" holds no token and
        // getString throws.
        token = post("user/signin", "username=" + PHONE + "&password=secret12").getJSONObject("data").getString("token");
        PrefUtils.putString(RuntimeEnvironment.getApplication(), "token", token);
        PrefUtils.putString(RuntimeEnvironment.getApplication(), "myPhone", PHONE);
        PrefUtils.putBoolean(RuntimeEnvironment.getApplication(), "isLogin", true);
        // The wait ends once the SDK has taken its server address, so screens that talk to the SDK
        // can start.
        waitFor(() -> "server.example:443".equals(com.talririo.constants.JfgConstants.ADDR));
    }

    /** A form POST to the cloud stand-in, as another phone or the device's owner elsewhere would send it. */
    static JSONObject post(String path, String form) throws Exception {
        // The base URL comes from the system property smart.baseUrl.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("smart.baseUrl") + "/" + path).openConnection();
        // Writing a body makes HttpURLConnection send a POST with the form as its body.
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.getBytes());
        }
        // The \A delimiter makes the whole response one token, so next() returns the full body for
        // JSONObject to parse.
        return new JSONObject(new Scanner(c.getInputStream()).useDelimiter("\\A").next());
    }

    @SuppressWarnings("unchecked")
    static Object setting(String key) {
        // Reads one value from the "settings" map in the device's cloud record.
        return ((Map<String, Object>) CloudServer.device(SN).get("settings")).get(key);
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The messages of the DialogUtilsActivity prompts opened since the last call, oldest first. */
    static List<String> prompts(Activity a) {
        List<String> messages = new ArrayList<>();
        // Drains every started Intent; non-prompt Intents are dropped. Each message goes to the
        // front, reversing the order in which next hands them out.
        for (Intent i; (i = next(a)) != null; ) {
            if (i.getComponent().getClassName().equals(DialogUtilsActivity.class.getName())) messages.add(0, i.getStringExtra("message"));
        }
        return messages;
    }

    /** The prompts opened until done holds. */
    static List<String> promptsUntil(Activity a, Predicate<List<String>> done) throws Exception {
        // prompts() drains as it goes, so seen collects across polls and done always judges
        // everything seen so far.
        List<String> seen = new ArrayList<>();
        waitFor(() -> {
            seen.addAll(prompts(a));
            return done.test(seen);
        });
        return seen;
    }

    /** Waits for the prompt and the cloud's reply (which starts the 5 s busy lock), then lets the lock pass. */
    static void expectPrompt(DeviceSettingActivity a, int message) throws Exception {
        List<String> seen = new ArrayList<>();
        waitFor(() -> {
            seen.addAll(prompts(a));
            // The prompt alone is not enough: ready turning false marks the cloud's reply, which
            // starts the busy lock.
            return seen.contains(str(message)) && !a.ready;
        });
        // Six seconds of main-looper time outlast the 5 s lock; afterwards ready must be back and
        // no further prompt may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(a.ready);
        assertEquals(new ArrayList<>(), prompts(a));
    }

    /** A finger on the control, then the choice, as the user picks from the spinner. */
    static void choose(Spinner spinner, int position) {
        long t = SystemClock.uptimeMillis();
        // A down event reaches the spinner before the selection, as a user's finger would.
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(position, true);
        // Idling runs the selection callback, which the spinner posts to the main looper rather
        // than calling at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DeviceSettingActivity openSettings() throws Exception {
        DeviceSettingActivity a = start(DeviceSettingActivity.class, new Intent().putExtra("sn", SN).putExtra("isAdmin", "1").putExtra("state", "online"));
        // powerModel is filled only when the device's settings answer arrives, so the screen is
        // fully shown after this wait.
        waitFor(() -> a.powerModel != null);
        return a;
    }

    /** The device as the device list hands it on (extra "device"). */
    static java.io.Serializable device() {
        // Gson accepts the single-quoted, unquoted-key form because its fromJson(String) parses
        // leniently.
        return new com.google.gson.Gson().fromJson("{sn:'" + SN + "',dev_alias:'Door',isAdmin:'1'}",
                com.sollabex.zja.smart.data.DeviceData.DeviceList.class);
    }

    @Test
    public void theSettingsMenuOpensEachScreenForTheDevice() throws Exception {
        signedIn();
        DeviceSetControlActivity menu = start(DeviceSetControlActivity.class,
                new Intent().putExtra("device", device()).putExtra("state", "online"));
        // rows[i] must open screens[i] with the same "sn"; the two arrays are parallel.
        int[] rows = {R.id.rl_set, R.id.rl_pwd, R.id.rl_finger, R.id.rl_idNick};
        Class<?>[] screens = {DeviceSettingActivity.class, LockPwd2Activity.class, LockFingerActivity.class, LockIdNickActivity.class};
        Intent settings = null;
        for (int i = 0; i < rows.length; i++) {
            click(menu, rows[i]);
            Intent intent = next(menu);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(SN, intent.getStringExtra("sn"));
            // Only the first row's Intent is kept; the settings screen is started from it
            // afterwards.
            if (i == 0) settings = intent;
        }
        DeviceSettingActivity screen = start(DeviceSettingActivity.class, settings);
        waitFor(() -> screen.powerModel != null);
        // As admin of an online device, both the password and the upgrade rows are shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_changePwd).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_device_control).getVisibility());
    }

    @Test
    public void eachSettingIsSentAnsweredByTheDeviceAndShownOnReopen() throws Exception {
        signedIn();
        CloudServer.setting(SN, "multiPwr", "1");
        CloudServer.setting(SN, "pushMed", "1");
        DeviceSettingActivity a = openSettings();
        assertEquals(2, ((Spinner) a.findViewById(R.id.sp_pir_time)).getSelectedItemPosition());
        // Opening the screen leaves the cloud timezone at +8.
        assertEquals("+8", setting("timezone"));

        // expectPrompt after every choice lets the 5 s busy lock pass before the next one.
        choose(a.findViewById(R.id.sp_model), 2);
        expectPrompt(a, R.string.device_model_change_success);
        choose(a.findViewById(R.id.sp_movieSetting), 1);
        expectPrompt(a, R.string.set_success);
        choose(a.findViewById(R.id.sp_pir_time), 0);
        expectPrompt(a, R.string.pir_model_change_success);
        choose(a.findViewById(R.id.sp_alarm_time), 2);
        expectPrompt(a, R.string.pir_model_change_success);
        choose(a.findViewById(R.id.sp_camera), 1);
        expectPrompt(a, R.string.camera_change_success);
        choose(a.findViewById(R.id.sp_timezone), 13);
        expectPrompt(a, R.string.timezone_model_change_success);
        click(a, R.id.cb_mirror);
        expectPrompt(a, R.string.mirror_success);
        // The checkboxes and the volume bar raise no prompt here, so the test waits on the cloud
        // values instead.
        click(a, R.id.cb_pir);
        click(a, R.id.cb_autoWatch);
        SeekBar voice = a.findViewById(R.id.seekbar);
        voice.setProgress(9);
        // setProgress only reports a progress change; the stop-tracking callback, which sends the
        // volume, is invoked by hand.
        shadowOf(voice).getOnSeekBarChangeListener().onStopTrackingTouch(voice);
        waitFor(() -> "9".equals(setting("voice")) && "0".equals(setting("detect")) && "1".equals(setting("autoPlay")));
        // Worked mapping: sp_model position 2 stored DEEP, sp_timezone 13 stored -2, sp_camera 1
        // stored videoRotate 90, which also reaches the rotate pref.
        assertEquals("DEEP", setting("powerModel"));
        assertEquals("VIDEO", setting("mediaModel"));
        assertEquals("1", setting("pirSen"));
        assertEquals("30", setting("pirTime"));
        assertEquals("90", setting("videoRotate"));
        assertEquals("-2", setting("timezone"));
        assertEquals("1", setting("cameraFlip"));
        assertEquals(90, PrefUtils.getInt2(a, SN + "rotate", 0));

        // the mode popup sets the power mode too
        click(a, R.id.tv_device_model);
        // The popup opened by the power-mode label, held on the screen.
        PopupWindow popup = a.modelPopup;
        assertTrue(popup.isShowing());
        click(popup.getContentView(), R.id.rl_night);
        waitFor(() -> "NIGHT".equals(setting("powerModel")));
        assertEquals(str(R.string.night_model), ((TextView) a.findViewById(R.id.tv_device_model)).getText().toString());
        a.finish();

        DeviceSettingActivity again = openSettings();
        int[] spinners = {R.id.sp_model, R.id.sp_movieSetting, R.id.sp_pir_time, R.id.sp_alarm_time, R.id.sp_camera, R.id.sp_timezone};
        // sp_model was set to 2 (DEEP) but shows 1, because the popup's NIGHT choice came later
        // and NIGHT is shown at position 1.
        int[] shown = {1, 1, 0, 2, 1, 13};
        for (int i = 0; i < spinners.length; i++) {
            assertEquals(shown[i], ((Spinner) again.findViewById(spinners[i])).getSelectedItemPosition());
        }
        assertTrue(((CheckBox) again.findViewById(R.id.cb_mirror)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_autoWatch)).isChecked());
        // The pir box was clicked off earlier, matching detect "0" in the cloud.
        assertTrue(!((CheckBox) again.findViewById(R.id.cb_pir)).isChecked());
        assertEquals(9, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
        assertEquals(str(R.string.night_model), ((TextView) again.findViewById(R.id.tv_device_model)).getText().toString());
        assertEquals("NIGHT", setting("powerModel"));
        assertEquals("-2", setting("timezone"));
    }

    @Test
    public void settingsStillAnswerAfterASubScreen() throws Exception {
        signedIn();
        // A controller lets the test pause, stop and restart the screen as a covering screen
        // would.
        ActivityController<DeviceSettingActivity> c = Robolectric.buildActivity(DeviceSettingActivity.class,
                new Intent().putExtra("sn", SN).putExtra("isAdmin", "1").putExtra("state", "online")).setup();
        DeviceSettingActivity a = c.get();
        waitFor(() -> a.powerModel != null);
        int rotate = PrefUtils.getInt2(a, SN + "rotate", -1);
        click(a, R.id.rl_device_control);
        // Clicking the upgrade row only sends its Intent; pause and stop stand for the upgrade
        // screen covering this one.
        c.pause().stop(); // the upgrade screen covers it, and another device's settings answer meanwhile
        anotherDevicesSettingsAnswer(PHONE);
        // The other device's answer must not change this device's rotate pref.
        assertEquals(rotate, PrefUtils.getInt2(a, SN + "rotate", -1));
        // restart() runs onRestart and onStart, then resume brings the screen back to the front.
        c.restart().resume(); // then Back (restart starts it too)
        choose(a.findViewById(R.id.sp_camera), 1);
        expectPrompt(a, R.string.camera_change_success);
        // After returning, the screen still handles its own device's answers: the camera choice
        // stores rotate 90.
        assertEquals(90, PrefUtils.getInt2(a, SN + "rotate", 0));
    }

    /**
     * The owner's device 200000000002, turned 180° and in deep sleep: its settings screen opens,
     * and its settings answer reaches every screen that listens.
     */
    static ActivityController<DeviceSettingActivity> anotherDevicesSettingsAnswer(String owner) throws Exception {
        // Rotation 180 and DEEP differ from the first device's values, so a leak into the first
        // device's prefs would show.
        CloudServer.addDevice("200000000002", "Bell", owner, true);
        CloudServer.setting("200000000002", "videoRotate", "180");
        CloudServer.setting("200000000002", "powerModel", "DEEP");
        ActivityController<DeviceSettingActivity> c = Robolectric.buildActivity(DeviceSettingActivity.class,
                new Intent().putExtra("sn", "200000000002").putExtra("isAdmin", "1").putExtra("state", "online")).setup();
        // The controller is returned still started.
        waitFor(() -> c.get().powerModel != null);
        return c;
    }

    /** The screen the settings row opens, started with the Intent the settings screen sends. */
    static <T extends Activity> T openFromSettings(Class<T> cls, int row) throws Exception {
        DeviceSettingActivity settings = openSettings();
        click(settings, row);
        Intent intent = next(settings);
        // Fails at once if the row opens any screen other than cls.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    @Test
    public void theUpgradeRunsOnTheDeviceAndItsVersionIsShownAfter() throws Exception {
        signedIn();
        // The screen shows the current version without its last part: 1.2.7 appears as 1.2, and
        // 1.3.7 later as 1.3.
        CloudServer.setting(SN, "curVersion", "1.2.7");
        CloudServer.setting(SN, "newVersion", "1.3");
        // At 10% battery the device refuses the upgrade and the version stays 1.2.7.
        CloudServer.setting(SN, "power", "10");
        DeviceControlActivity a = openFromSettings(DeviceControlActivity.class, R.id.rl_device_control);
        waitFor(() -> ((TextView) a.findViewById(R.id.tv_oldVersion)).getText().toString().equals("1.2"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_commit).getVisibility());
        assertEquals("1.3", ((TextView) a.findViewById(R.id.tv_newVersion)).getText().toString());
        // on a low battery the device gives up
        click(a, R.id.btn_commit);
        // On this screen the positive button confirms the upgrade.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of(str(R.string.device_start_ungrade), str(R.string.device_upgrade_fail)),
                promptsUntil(a, seen -> seen.contains(str(R.string.device_upgrade_fail))));
        assertEquals("1.2.7", setting("curVersion"));

        CloudServer.setting(SN, "power", "90");
        click(a, R.id.btn_commit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // At 90% the upgrade runs to the end, the cloud records 1.3.7 and the screen closes.
        assertEquals(List.of(str(R.string.device_start_ungrade), str(R.string.device_end_ungrade)), promptsUntil(a, p -> a.isFinishing()));
        assertEquals("1.3.7", setting("curVersion"));

        DeviceControlActivity again = openFromSettings(DeviceControlActivity.class, R.id.rl_device_control);
        waitFor(() -> "1.3".equals(((TextView) again.findViewById(R.id.tv_oldVersion)).getText().toString()));
        // Reopened, the shown 1.3 equals the new version, so the upgrade button is hidden.
        assertEquals(View.GONE, again.findViewById(R.id.btn_commit).getVisibility());
    }

    @Test
    public void theUnlockPasswordChangesOnlyWithTheRightOldOne() throws Exception {
        signedIn();
        CloudServer.setLockPwd(SN, "12345678");
        ChangeDevicePwdActivity a = openFromSettings(ChangeDevicePwdActivity.class, R.id.rl_changePwd);
        // A four-digit old password is refused with the eight-digit toast before anything is sent.
        type(a, R.id.et_old_pwd, "1234");
        type(a, R.id.et_new_pwd, "87654321");
        click(a, R.id.btn_commit);
        assertEquals(str(R.string.lock_pwd8), ShadowToast.getTextOfLatestToast());
        // An eight-digit but wrong old password is refused by the cloud, and the stored unlock
        // password stays unchanged.
        type(a, R.id.et_old_pwd, "00000000");
        click(a, R.id.btn_commit);
        // the cloud refuses it (toast) and the lock reports the failure (prompt)
        assertEquals(List.of(str(R.string.change_lockpwd_faied)),
                promptsUntil(a, p -> a.isFinishing() && str(R.string.passworderro2).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("12345678", CloudServer.device(SN).get("unlockPwd"));

        ChangeDevicePwdActivity b = openFromSettings(ChangeDevicePwdActivity.class, R.id.rl_changePwd);
        type(b, R.id.et_old_pwd, "12345678");
        type(b, R.id.et_new_pwd, "87654321");
        click(b, R.id.btn_commit);
        assertEquals(List.of(str(R.string.change_lockpwd_success)), promptsUntil(b, p -> b.isFinishing()));
        assertEquals("87654321", CloudServer.device(SN).get("unlockPwd"));
    }

    @Test
    public void theDoorPasswordChangesOnlyWithTheRightOldOne() throws Exception {
        signedIn();
        // The door password lives in the pref "doorPwd" + SN; "pwd" carries the old password the
        // screen is given.
        Intent door = new Intent().putExtra("sn", SN).putExtra("type", "doorPwd");
        ChangeDevicePwdActivity a = start(ChangeDevicePwdActivity.class, new Intent(door).putExtra("pwd", "11112222"));
        type(a, R.id.et_new_pwd, "33334444");
        click(a, R.id.btn_commit);
        waitFor(a::isFinishing);
        assertEquals(str(R.string.change_success), ShadowToast.getTextOfLatestToast());
        assertEquals("33334444", PrefUtils.getString2(a, "doorPwd" + SN, ""));

        // The old password 99990000 differs from the stored 33334444, so the change is refused and
        // the screen stays open.
        ChangeDevicePwdActivity b = start(ChangeDevicePwdActivity.class, new Intent(door).putExtra("pwd", "99990000"));
        type(b, R.id.et_new_pwd, "55556666");
        click(b, R.id.btn_commit);
        waitFor(() -> str(R.string.passworderro2).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!b.isFinishing());
        assertEquals("33334444", PrefUtils.getString2(b, "doorPwd" + SN, ""));

        ChangeDevicePwdActivity c = start(ChangeDevicePwdActivity.class, new Intent(door).putExtra("pwd", "33334444"));
        type(c, R.id.et_new_pwd, "55556666");
        click(c, R.id.btn_commit);
        waitFor(c::isFinishing);
        assertEquals("55556666", PrefUtils.getString2(c, "doorPwd" + SN, ""));
    }

    /** The messages screen at one row of MsgActivity's fourth tab (PushPowerPager). */
    static PushAndPowerActivity openMessages(int row) {
        MsgActivity msg = start(MsgActivity.class, new Intent().putExtra("device", device()));
        // rb_push selects the fourth tab, whose rows open the messages screen.
        click(msg, R.id.rb_push);
        click(msg, row);
        Intent intent;
        while (!(intent = next(msg)).getComponent().getClassName().equals(PushAndPowerActivity.class.getName())) ;
        return start(PushAndPowerActivity.class, intent);
    }

    /** The rows the list shows, after it is laid out. */
    static List<View> rows(ListView list) {
        // 50 ms of looper time lets the list lay out; only the laid-out, visible rows are
        // returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** How many messages of the type the cloud still keeps. */
    static int count(String alarmType) throws Exception {
        // total is the cloud's count of messages of that type still stored, not the count the page
        // shows.
        return post("devmsg/getmsg", "sn=" + SN + "&alarmType=" + alarmType + "&token=" + token).getJSONObject("data").getInt("total");
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void powerMessagesPageRefreshAndAreDeletedSelectedOrAll() throws Exception {
        signedIn();
        // 22 power messages at 1%..22%, newest first, so the first page holds 20 with 22% on top
        // and loading more shows all 22.
        for (int i = 1; i <= 22; i++) CloudServer.addMessage(SN, "25", "leftPower", String.valueOf(i));
        CloudServer.addMessage(SN, "51");
        PushAndPowerActivity a = openMessages(R.id.rl_powerMsg);
        ListView list = a.findViewById(R.id.lv_powerMsg);
        SmartRefreshLayout refresh = a.powerMsgFragment.getView().findViewById(R.id.refreshLayout);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        assertTrue(screenText(rows(list).get(0)).contains(str(R.string.device_low_power) + "22%"));
        refresh.autoLoadmore();
        waitFor(() -> list.getAdapter().getCount() == 22 && !refresh.isLoading());
        CloudServer.addMessage(SN, "25", "leftPower", "5");
        refresh.autoRefresh();
        // Refreshing goes back to a single page of 20, now topped by the new 5% message.
        waitFor(() -> list.getAdapter().getCount() == 20 && screenText(rows(list).get(0)).contains("5%"));

        click(a, R.id.tv_set);
        // a cancelled choice leaves nothing behind
        click(rows(list).get(3), R.id.cb_delete_check);
        // Here the positive button cancels, and the earlier check must not survive into the next
        // edit pass.
        click(a, R.id.rl_delete_choose);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(a, R.id.tv_set);
        List<View> rows = rows(list);
        click(rows.get(0), R.id.cb_delete_check);
        click(rows.get(2), R.id.cb_delete_check);
        // The delete label counts the checked rows.
        assertEquals(str(R.string.delete_choose) + "(2)", ((TextView) a.findViewById(R.id.tv_delete_choose)).getText().toString());
        // the first dialog is dismissed with the back key, the second one confirmed
        click(a, R.id.rl_delete_choose);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        click(a, R.id.rl_delete_choose);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Worked: the rows were 5%, 22%, 21%, 20%, ...; deleting rows 0 and 2 removes 5% and 21%,
        // leaving 22% then 20% on top and 21 of 23 in the cloud.
        waitFor(() -> list.getAdapter().getCount() == 18);
        assertEquals(21, count("25"));
        assertTrue(screenText(rows(list).get(0)).contains("22%"));
        assertTrue(screenText(rows(list).get(1)).contains("20%"));

        click(a, R.id.tv_set);
        // Delete all clears only this page's type 25; the other type's message stays in the cloud.
        click(a, R.id.rl_delete_all);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> a.powerMsgFragment.getView().findViewById(R.id.ll_noMsg).getVisibility() == View.VISIBLE);
        assertEquals(0, count("25"));
        assertEquals(1, count("51"));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void passwordChangeAndExceptionMessagesAreListedAndDeleted() throws Exception {
        signedIn();
        CloudServer.setLockPwd(SN, "12345678");
        // The first change uses the right old password and succeeds; the second uses a wrong one
        // and fails, so the newest row reads fail.
        post("device/modlockpwd", "sn=" + SN + "&oldPwd=12345678&newPwd=23456789&token=" + token);
        post("device/modlockpwd", "sn=" + SN + "&oldPwd=00000000&newPwd=34567890&token=" + token);
        // Port 0 picks a free port; the socket never answers, so the exception rows' pictures keep
        // loading until it is closed.
        ServerSocket slow = new ServerSocket(0); // the exception rows' pictures answer only after a row is deleted
        for (int i = 0; i < 2; i++) CloudServer.addMessage(SN, "52", "fileType", "2", "fileUrl", "//127.0.0.1:" + slow.getLocalPort() + "/p.jpg");
        CloudServer.addMessage(SN, "25");
        PushAndPowerActivity bind = openMessages(R.id.rl_pushMsg);
        ListView pushes = bind.findViewById(R.id.lv_push);
        waitFor(() -> pushes.getAdapter() != null && pushes.getAdapter().getCount() == 2);
        assertTrue(screenText(rows(pushes).get(0)).startsWith(str(R.string.fail) + "\n" + SN));
        assertTrue(screenText(rows(pushes).get(1)).startsWith(str(R.string.success)));
        click(bind, R.id.tv_set);
        // a row checked while scrolled to it, then cancelled, leaves nothing behind
        click(pushes.getAdapter().getView(1, null, pushes), R.id.cb_delete_bind);
        click(bind, R.id.rl_delete_choose);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(bind, R.id.tv_set);
        click(rows(pushes).get(0), R.id.cb_delete_bind);
        click(bind, R.id.rl_delete_choose);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> pushes.getAdapter().getCount() == 1);
        assertTrue(screenText(rows(pushes).get(0)).startsWith(str(R.string.success)));
        // Only the successful change's push remains in the cloud.
        assertEquals(1, post("pushmsg/getmsg", "sn=" + SN + "&title=modLockPwd&token=" + token).getJSONObject("data").getInt("total"));

        PushAndPowerActivity exceptions = openMessages(R.id.rl_exception);
        ListView list = exceptions.findViewById(R.id.lv_exception);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertTrue(screenText(rows(list).get(0)).contains(str(R.string.forced_open_door)));
        click(exceptions, R.id.tv_set);
        View row = rows(list).get(1), gone = row.findViewById(R.id.iv_eventIcon);
        click(row, R.id.cb_delete_check);
        click(exceptions, R.id.rl_delete_choose);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The deleted row's icon still shows the loading background; closing the socket ends its
        // pending load, and the wait needs that background to change.
        Drawable loading = gone.getBackground();
        slow.close();
        waitFor(() -> gone.getBackground() != loading);
        click(exceptions, R.id.tv_set);
        click(exceptions, R.id.rl_delete_all);
        // Delete all empties this list, while the power message of type 25 stays in the cloud.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> exceptions.exceptionMsgFragment.getView().findViewById(R.id.ll_noMsg).getVisibility() == View.VISIBLE);
        assertEquals(0, count("51"));
        assertEquals(1, count("25"));
    }

    @Test
    public void theNetworkTestShowsTheWifiAndTheMeasuredSpeed() throws Exception {
        signedIn();
        android.app.Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // RSSI -40 at 2437 MHz is shown as a good signal on 2.4G, with both raw values printed.
        shadowOf(wifi).setRssi(-40);
        shadowOf(wifi).setFrequency(2437);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // An active, connected Wi-Fi network, so the first test reports a connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetTestActivity a = start(NetTestActivity.class, new Intent());
        click(a, R.id.btn_detection);
        assertEquals(List.of(str(R.string.connect), str(R.string.is_good), "-40", "2.4G", "2437"), List.of(
                text(a, R.id.tv_state), text(a, R.id.tv_strength), text(a, R.id.tv_rssi), text(a, R.id.tv_frequency), text(a, R.id.tv_frequency_detail)));
        waitFor(() -> text(a, R.id.tv_speed_detail).endsWith("B/s"));
        // Letters and the slash are stripped before parsing, for example "12.5KB/s" gives 12.5,
        // which must be above zero.
        assertTrue(text(a, R.id.tv_speed_detail), Double.parseDouble(text(a, R.id.tv_speed_detail).replaceAll("[A-Za-z/]", "")) > 0);
        assertTrue(List.of(str(R.string.very_quickly), str(R.string.is_quickly), str(R.string.general), str(R.string.is_slow))
                .contains(text(a, R.id.tv_speed)));

        // With no active network, a new test reports not connected.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(a, R.id.btn_detection);
        assertEquals(str(R.string.not_connect), text(a, R.id.tv_state));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

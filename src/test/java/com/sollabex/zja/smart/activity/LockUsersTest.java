/*
 * Drives the lock user screens under Robolectric against records seeded in CloudServer: one device
 * holding three lock users. Two are password users of userType "2" and appear in the password
 * list. The third is an ID-only user of userType "0" and appears in the ID list. Each test opens
 * activities through open(), which records the controller so closeScreens can destroy them all
 * afterwards. The helpers fill, pick, swipe and confirm reproduce user gestures and idle the main
 * looper so posted work has run before the assertions, which check both screen text and the
 * server's lock user maps. The mqtt field is set only by the fingerprint test, and teardown
 * destroys that service when it exists.
 */
package com.sollabex.zja.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvaria.mqttpush.MqttPushService;
import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.adapter.ChangeLockPwdAdapter;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.view.SwipeItemLayout;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stub.cloud.CloudServer;
import stub.keystore.AndroidKeyStoreProvider;

/**
 * Lock users and passwords: the password and ID lists, adding, renaming and deleting lock users, the fingerprint
 * and sample password screens, closing on video loss, the bind-result rows and the fingerprint unlock prompt.
 */
public class LockUsersTest extends AppTest {
    static final String PHONE = "13800000001", SN = "200000000001";
    /**
     * Controllers in opening order; closeScreens walks this list, and the fingerprint test removes
     * and destroys its last entry itself so that screen is not destroyed twice.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Stays null unless fingerprintPromptReachesItsHosts builds the push service, which is why
     * closeScreens checks it before destroying.
     */
    private ServiceController<MqttPushService> mqtt;
    private Application app;

    /**
     * Seeds the account and one online device, then three lock users: IDs 1 and 2 of type "2" with
     * subTypes 1 and 3 and eight-digit passwords, and ID 5 of type "0" with no password; ID 2 has
     * an empty name, so its row shows the ID instead. The token from CloudServer.signIn lets the
     * app's requests act as PHONE.
     */
    @Before
    public void adminOfALockWithUsersOfTwoTypes() {
        app = RuntimeEnvironment.getApplication();
        CloudServer.addUser(PHONE, "pass1234", "Ann");
        CloudServer.addDevice(SN, "Front door", PHONE, true);
        CloudServer.addLockUser(SN, "1", "2", "1", "Dad", "11112222");
        CloudServer.addLockUser(SN, "2", "2", "3", "", "33334444");
        CloudServer.addLockUser(SN, "5", "0", "", "Grandma", null);
        PrefUtils.putString(app, "token", CloudServer.signIn(PHONE));
        PrefUtils.putString(app, "myPhone", PHONE);
        PrefUtils.putBoolean(app, "isLogin", true);
        ToastUtils.toast = null;
    }

    @After
    public void closeScreens() {
        // Each screen still recorded goes through pause, stop and destroy in lifecycle order.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        if (mqtt != null) mqtt.destroy();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views are laid
     * out when this returns.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The wait passes only once the adapter exists, reports rows items and the ListView has laid
     * out that many children, so getChildAt(i) for any i below rows is safe to use; a list that
     * settles on another count never meets the condition.
     */
    private static ListView list(Activity a, int id, int rows) throws Exception {
        ListView list = a.findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() == rows);
        return list;
    }

    /** The device's lock user with that value under key, or null. */
    private static Map<String, Object> lockUser(String key, String value) {
        // Linear scan of the server's current lock users where the first match wins; value must
        // not be null because equals is called on it.
        for (Map<String, Object> m : CloudServer.lockUsers(SN)) if (value.equals(m.get(key))) return m;
        return null;
    }

    /**
     * Tapping Set leaves validation to the activity, so callers check the latest toast or the
     * server's records afterwards.
     */
    private static void fill(Activity a, String pwd, String again, String nick) {
        type(a, R.id.et_lockpwd, pwd);
        type(a, R.id.et_again_lockpwd, again);
        type(a, R.id.et_pwdnick, nick);
        click(a, R.id.tv_set);
    }

    /** Picks a date and time in the CustomDatePicker that the given row opens: "yyyy-MM-dd HH:mm". */
    private static String pick(Activity a, int row, int daysAhead, int hour, int minute) {
        click(a, row);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        // The row must open a DatePickerDialog first; the cast fails if the latest dialog is
        // anything else.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the date callback, which shows the TimePickerDialog that is fetched next.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Builds the expected label from the same Calendar and values: daysAhead 3, hour 10,
        // minute 30 gives the date three days from today followed by " 10:30"; Locale.US keeps the
        // digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + String.format(Locale.US, " %02d:%02d", hour, minute);
    }

    /** Drags a row of a SwipeListView to the left, as a finger does to reveal its delete button. */
    private static void swipe(ListView list, View row) {
        // Starts 10 px inside the list's right edge at the row's vertical centre.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves 10 ms apart step 60 px left each, reaching x - 300; the up event lands there
        // at 60 ms, a steady leftward drag that the test then expects to leave the row open.
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - 60 * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 300, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // The negative button is the one that carries out the deletion in these dialogs; idling
        // lets the request and the reload start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void passwordListShowsThePasswordsLabelledByType() throws Exception {
        LockPwd2Activity a = open(LockPwd2Activity.class, new Intent().putExtra("sn", SN)).get();
        ListView list = list(a, R.id.lv_lockpwd, 2);
        assertEquals("Passwords", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        // Each row also holds its hidden delete button, whose text is stripped before comparing;
        // subType 1 is labelled Admin password.
        assertEquals("Dad\nAdmin password\n", screenText(list.getChildAt(0)).replace("Delete\n", ""));
        // a password without a name shows its user ID
        assertEquals("2\nDuress password\n", screenText(list.getChildAt(1)).replace("Delete\n", ""));
    }

    @Test
    public void addingAPasswordFromTheMenuRefusesBadInputThenShowsTheNewOne() throws Exception {
        ActivityController<LockPwd2Activity> c = open(LockPwd2Activity.class, new Intent().putExtra("sn", SN));
        LockPwd2Activity a = c.get();
        list(a, R.id.lv_lockpwd, 2);
        click(a, R.id.iv_more);
        click(a.popupWindow.getContentView(), R.id.ll_add_pwd);
        // Tapping the menu item starts AddLockPwdActivity with pwdType "pwd", which hides the time
        // range block.
        Intent intent = next(a);
        assertEquals(AddLockPwdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("pwd", intent.getStringExtra("pwdType"));
        AddLockPwdActivity add = open(AddLockPwdActivity.class, intent).get();
        assertEquals(View.GONE, add.findViewById(R.id.ll_time).getVisibility());

        // Five digits fail the 6-to-8 length rule, then two eight-digit entries that differ fail
        // the match check; the server still holds only the three seeded users after both.
        fill(add, "12345", "12345", "Mum");
        assertEquals("Enter a password of 6 to 8 digits", toast());
        fill(add, "24681357", "24681350", "Mum");
        assertEquals("The passwords do not match", toast());
        assertEquals(3, CloudServer.lockUsers(SN).size());

        // A valid entry finishes the screen and stores subType "2" with expiry "-1", which the
        // list labels Normal password.
        fill(add, "24681357", "24681357", "Mum");
        waitFor(add::isFinishing);
        assertEquals("Added", toast());
        Map<String, Object> added = lockUser("userName", "Mum");
        assertEquals(Arrays.asList("Mum", "2", "24681357", "-1"),
                Arrays.asList(added.get("userName"), added.get("subType"), added.get("password"), added.get("expiry")));

        // Pausing and resuming makes the list reload from the server, so the new user appears as a
        // third row.
        c.pause().resume();
        ListView list = list(a, R.id.lv_lockpwd, 3);
        assertTrue(screenText(list.getChildAt(2)).startsWith("Mum\nNormal password\n"));
    }

    @Test
    public void aTemporaryPasswordRunsFromStartToEndAndExpiresAtTheEnd() throws Exception {
        AddLockPwdActivity add = open(AddLockPwdActivity.class,
                new Intent().putExtra("sn", SN).putExtra("pwdType", "shortPwd")).get();
        assertEquals("Add temporary password", ((TextView) add.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, add.findViewById(R.id.ll_time).getVisibility());

        // Start three days ahead at 10:30 with no end picked yet; Set is refused with the ordering
        // toast and nothing is added.
        String start = pick(add, R.id.tv_choose_startTime, 3, 10, 30);
        assertEquals(start, ((TextView) add.findViewById(R.id.tv_startTime)).getText().toString());
        fill(add, "135790", "135790", "Cleaner");
        assertEquals("The start time must be before the end time", toast());
        assertEquals(3, CloudServer.lockUsers(SN).size());

        // End five days ahead at 18:00; with a valid range, tv_set alone submits the entries typed
        // earlier.
        String end = pick(add, R.id.tv_choose_endTime, 5, 18, 0);
        click(add, R.id.tv_set);
        waitFor(add::isFinishing);
        Map<String, Object> added = lockUser("userName", "Cleaner");
        assertEquals("4", added.get("subType"));
        // The stored expiry is the end time in epoch milliseconds, parsed in the default time
        // zone, and subType "4" marks the temporary password.
        long expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(end).getTime();
        assertEquals(String.valueOf(expiry), added.get("expiry"));
    }

    @Test
    public void idNicknameListAndAddingAMapping() throws Exception {
        ActivityController<LockIdNickActivity> c = open(LockIdNickActivity.class, new Intent().putExtra("sn", SN));
        LockIdNickActivity a = c.get();
        // Only the type "0" user Grandma is listed here; the two password users are not.
        ListView list = list(a, R.id.lv_lockpwd, 1);
        assertEquals("Grandma\n", screenText(list.getChildAt(0)).replace("Delete\n", ""));
        click(a, R.id.iv_more);
        click(a.moreMenu.getContentView(), R.id.ll_idNick);
        Intent intent = next(a);
        assertEquals("idNick", intent.getStringExtra("pwdType"));

        AddLockPwdActivity add = open(AddLockPwdActivity.class, intent).get();
        assertEquals("Set user name", ((TextView) add.findViewById(R.id.tv_title)).getText().toString());
        // An ID mapping carries just an ID and a name, and is stored as userId "9" with userType
        // "0"; the list then reloads to two rows.
        type(add, R.id.et_id, "9");
        type(add, R.id.et_nick, "Uncle");
        click(add, R.id.tv_set);
        waitFor(add::isFinishing);
        Map<String, Object> uncle = lockUser("userName", "Uncle");
        assertEquals(Arrays.asList("9", "0"), Arrays.asList(uncle.get("userId"), uncle.get("userType")));
        c.pause().resume();
        list(a, R.id.lv_lockpwd, 2);

        // an unlock message row hands the lock user's ID on
        AddLockPwdActivity fromMsg = open(AddLockPwdActivity.class,
                new Intent().putExtra("sn", SN).putExtra("pwdType", "idNick").putExtra("id", "12")).get();
        assertEquals("12", ((TextView) fromMsg.findViewById(R.id.et_id)).getText().toString());
    }

    @Test
    public void renamingAndDeletingLockUsersReloadTheLists() throws Exception {
        LockPwd2Activity a = open(LockPwd2Activity.class, new Intent().putExtra("sn", SN)).get();
        ListView list = list(a, R.id.lv_lockpwd, 2);
        // Tapping the first row's name opens a rename dialog; OK sends the new name and the list
        // reloads with it, while the server keeps userId "1".
        click(list.getChildAt(0), R.id.tv_pwdId);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) rename.findViewById(R.id.et_input)).setText("Father");
        rename.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> screenText(list).startsWith("Father\n"));
        assertEquals("1", lockUser("userName", "Father").get("userId"));

        // Swiping the second row, the nameless user 2, opens it to show its delete button;
        // confirming removes that user, checked through its password.
        View row = list.getChildAt(1);
        swipe(list, row);
        assertTrue(((SwipeItemLayout) row).isOpen());
        click(row, R.id.btn_delete);
        confirm();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("删除成功", toast());
        assertNull(lockUser("password", "33334444"));

        // The ID list's delete button is clicked without a swipe; confirming removes Grandma,
        // which leaves user 1 as the only one of the three seeded users.
        LockIdNickActivity ids = open(LockIdNickActivity.class, new Intent().putExtra("sn", SN)).get();
        ListView idList = list(ids, R.id.lv_lockpwd, 1);
        click(idList.getChildAt(0), R.id.btn_delete);
        confirm();
        waitFor(() -> idList.getAdapter().getCount() == 0);
        assertNull(lockUser("userName", "Grandma"));
        assertEquals(1, CloudServer.lockUsers(SN).size());
    }

    @Test
    public void fingerprintAndSamplePasswordScreensShowWhatTheyBuild() throws Exception {
        LockFingerActivity finger = open(LockFingerActivity.class, new Intent().putExtra("sn", SN)).get();
        assertEquals("Fingerprints", ((TextView) finger.findViewById(R.id.tv_title)).getText().toString());
        // The more menu opens as a popup and closes once its add-fingerprint item is tapped.
        click(finger, R.id.iv_more);
        assertTrue(finger.moreMenu.isShowing());
        click(finger.moreMenu.getContentView(), R.id.ll_add_finger);
        assertFalse(finger.moreMenu.isShowing());

        // These groups and passwords are not among the seeded users: three groups, the first
        // listing seven passwords that begin 123456 and 1234567, and the third four.
        LockPwdActivity pwd = open(LockPwdActivity.class, new Intent().putExtra("sn", SN)).get();
        ListView groups = pwd.findViewById(R.id.lv_pwd);
        assertEquals(3, groups.getAdapter().getCount());
        assertTrue(screenText(groups).replace("Delete\n", "").startsWith("普通密码（向左滑动删除）\n123456\n1234567\n"));
        // getView builds the third group without relying on which children the ListView has laid
        // out.
        View temporary = groups.getAdapter().getView(2, null, groups);
        assertEquals("临时密码（向左滑动删除）", ((TextView) temporary.findViewById(R.id.tv_pwdStyle)).getText().toString());
        assertEquals(4, ((ListView) temporary.findViewById(R.id.lv_eachPwd)).getAdapter().getCount());
        ListView general = groups.getChildAt(0).findViewById(R.id.lv_eachPwd);
        assertEquals(7, general.getAdapter().getCount());
        // Deleting the first nested password drops that group's count from 7 to 6.
        click(general.getChildAt(0), R.id.btn_delete);
        assertEquals(6, general.getAdapter().getCount());
    }

    @Test
    public void lockScreensCloseWhenTheVideoDrops() {
        Intent sn = new Intent().putExtra("sn", SN);
        List<Activity> screens = Arrays.asList(open(LockPwd2Activity.class, sn).get(),
                open(AddLockPwdActivity.class, new Intent(sn).putExtra("pwdType", "pwd")).get(),
                open(LockFingerActivity.class, sn).get(), open(LockPwdActivity.class, sn).get());
        // One videoDisconnect/stopPlay event on the default EventBus must finish all four screens;
        // the class name is the assertion message, so a failure names the screen.
        EventBus.getDefault().post(new ResultEvent("videoDisconnect", "stopPlay"));
        for (Activity screen : screens) assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
    }

    @Test
    public void bindResultRowsAreSelectedUpToNine() throws Exception {
        // Ten modLockPwd pushes: index 0 is FAIL and the rest OK, with the day of month i % 9 + 1,
        // so indices 0 and 9 share day 1.
        for (int i = 0; i < 10; i++) {
            CloudServer.addPush(SN, "modLockPwd", "{\"type\":\"" + (i == 0 ? "FAIL" : "OK") + "\",\"time\":\"2026-12-0"
                    + (i % 9 + 1) + " 10:00\",\"sn\":\"" + SN + "\"}");
        }
        // The push screen reads the current device from prefs, here an admin one.
        PrefUtils.putObject(app, "device", new Gson().fromJson("{\"sn\":\"" + SN + "\",\"isAdmin\":\"1\"}", DeviceData.DeviceList.class));
        PushAndPowerActivity a = open(PushAndPowerActivity.class,
                new Intent().putExtra("type", "fragment").putExtra("position", 0)).get();
        ListView list = a.findViewById(R.id.lv_push);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // newest first: the last push is an OK of 2026-12-01, the first (oldest) a FAIL
        assertEquals("succeeded\n" + SN + "\n2026-12-01 10:00\n", screenText(list.getChildAt(0)));
        assertEquals("failed", ((TextView) list.getAdapter().getView(9, null, list).findViewById(R.id.tv_state)).getText());

        // tv_set switches to selection mode; checkboxes are reached through getView, so rows
        // outside the laid-out ones can be ticked too.
        click(a, R.id.tv_set);
        for (int i = 0; i < 2; i++) ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.cb_delete_bind)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Delete selected(2)", ((TextView) a.findViewById(R.id.tv_delete_choose)).getText().toString());
        for (int i = 2; i < 10; i++) ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.cb_delete_bind)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Ticking 2 rows shows a count of 2; ticking the other 8 stops at 9, the tenth is refused
        // with a toast, and ChangeLockPwdAdapter.deleteId holds 9 entries.
        assertEquals("You can select at most 9 items", toast());
        assertEquals("Delete selected(9)", ((TextView) a.findViewById(R.id.tv_delete_choose)).getText().toString());
        assertEquals(9, ChangeLockPwdAdapter.deleteId.size());
    }

    /**
     * The Robolectric shadow of the host's FingerprintManager, through which a test reports a
     * failed or successful scan.
     */
    private static ShadowFingerprintManager fingerprints(Activity host) {
        return Shadow.extract(host.getSystemService(FingerprintManager.class));
    }

    /**
     * The prompt is the fragment added under the tag "fingerprint"; null comes back if none was
     * added.
     */
    private static DialogFragment prompt(Activity host) {
        click(host, R.id.ll_lock);
        return (DialogFragment) host.getFragmentManager().findFragmentByTag("fingerprint");
    }

    /**
     * The text of the latest dialog's whole window, used to see that the password dialog replaced
     * the prompt.
     */
    private static String dialogText() {
        return screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void fingerprintPromptReachesItsHosts() throws Exception {
        AndroidKeyStoreProvider.install();
        // The same admin device is stored as the current device and as the whole list, and
        // fingerUnlock is switched on before any screen opens.
        DeviceData.DeviceList device = new Gson().fromJson("{\"sn\":\"" + SN + "\",\"isAdmin\":\"1\"}", DeviceData.DeviceList.class);
        PrefUtils.putObject(app, "device", device);
        PrefUtils.putObject(app, "deviceList", new ArrayList<>(Arrays.asList(device)));
        PrefUtils.putBoolean(app, "fingerUnlock", true);

        VideoActivity video = open(VideoActivity.class, new Intent()).get();
        // The number-unlock link replaces the fingerprint prompt with the password dialog; a
        // second prompt is then opened for the fingerprint path.
        click(prompt(video).getDialog().getWindow().getDecorView(), R.id.tv_number_unlock);
        assertTrue(dialogText().contains("Enter the unlock password"));
        DialogFragment prompt = prompt(video);
        // A failed scan puts the error text in the prompt; a later success starts
        // UnlockUtilActivity with type "fingerUnlock".
        fingerprints(video).authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fingerprint not recognised", ((TextView) prompt.getDialog().findViewById(R.id.error_msg)).getText().toString());
        fingerprints(video).authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        Intent unlocking = next(video);
        assertEquals(UnlockUtilActivity.class.getName(), unlocking.getComponent().getClassName());
        assertEquals("fingerUnlock", unlocking.getStringExtra("type"));
        waitFor(() -> !video.unlockReady); // the openlock request has been answered
        // The video screen is destroyed here and dropped from opened so teardown does not destroy
        // it again.
        opened.remove(opened.size() - 1).pause().stop().destroy();

        // the MQTT video screen; its push service runs with the client that a failed broker connection leaves
        mqtt = Robolectric.buildService(MqttPushService.class).create();
        // A client aimed at port 1 on loopback that never connects; the bind stub returns this
        // service's binder to whatever binds MqttPushService.
        mqtt.get().client = new MqttClient("tcp://127.0.0.1:1", "app" + PHONE, new MemoryPersistence());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttPushService.class),
                mqtt.get().onBind(new Intent()));
        com.renvaria.mqttpush.MainActivity main = open(com.renvaria.mqttpush.MainActivity.class, new Intent()).get();
        click(prompt(main).getDialog().getWindow().getDecorView(), R.id.tv_number_unlock);
        assertTrue(dialogText().contains("Enter the unlock password"));
        // The returned fragment is not needed; the success goes to the prompt now showing.
        prompt(main);
        fingerprints(main).authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        // the fingerprint token goes to the lock over MQTT, which is not connected here
        assertEquals("发送密码失败!", toast());
    }
}

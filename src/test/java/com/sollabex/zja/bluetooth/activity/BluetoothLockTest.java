/*
 * Robolectric tests that drive the Bluetooth lock screens against a BleLock that `lockNearby`
 * switches on before each test. Every screen is built through `open`, which records its controller
 * so `closeScreens` can tear it down afterwards. `connected` must run before `fromMenu`, because
 * `fromMenu` clicks rows on the connection screen it stores in `con`. The add-dialog helpers share
 * `addDialog`, so `add` has to come before `fillAdd` or `pick`. The outcome of a write to the lock
 * is read back through `lockReply`, and the lock's own state is checked through its `passwords`
 * and `received` calls.
 */
package com.sollabex.zja.bluetooth.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.DialogUtilsActivity;
import com.sollabex.zja.smart.activity.MainActivity;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.view.SwipeItemLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.ble.BleLock;
import stub.cloud.CloudServer;

/** The Bluetooth lock: connecting from the home row, its passwords and its unlock records, against the lock stand-in. */
public class BluetoothLockTest extends AppTest {
    /**
     * SN identifies the lock: the home-row test expects the Bluetooth button only on the row whose
     * text contains it, and the scan list must show it next to MAC.
     */
    static final String SN = "602100000001", MAC = "C8:FD:19:6A:20:01", PHONE = "13800000001";
    /**
     * Each controller that `open` builds is kept here in opening order, so the teardown can unwind
     * all of them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private BleLock lock;
    /**
     * Assigned by `connected` or by the home-row test; `fromMenu` and the title test click its
     * rows.
     */
    private BlueToothConActivity con;
    /**
     * Decor view of the most recent add dialog; it stays null until `add` runs.
     */
    private View addDialog;

    @Before
    public void lockNearby() {
        // The default adapter is enabled before any screen is built, so the connection screen sees
        // Bluetooth as on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Kept so tests can seed passwords and unlock records and then inspect what the lock
        // stored or received.
        lock = BleLock.switchOn(SN, MAC);
    }

    @After
    public void closeScreens() {
        // Reversing the list destroys screens opened later, such as a password screen, before the
        // connection screen they came from.
        Collections.reverse(opened);
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // `setup()` takes the activity through create, start and resume, so its views exist when
        // the test reads them.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    private void connected() throws Exception {
        con = open(BlueToothConActivity.class, new Intent().putExtra("sn", SN));
        // A visible menu is the signal that the connection finished; every menu-driven test waits
        // on it.
        waitFor(() -> con.findViewById(R.id.ll_menu).getVisibility() == View.VISIBLE);
    }

    /** The screen that a row of the connected lock's menu opens. */
    private <T extends Activity> T fromMenu(int row, Class<T> cls) {
        click(con, row);
        // Robolectric does not start the activity on its own, so the intent the click fired is
        // checked against `cls` and then built by hand.
        Intent intent = next(con);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(cls, intent);
    }

    private static ListView list(Activity a, int id, int rows) throws Exception {
        ListView list = a.findViewById(id);
        // Both the adapter count and the laid-out child count must reach `rows`, so `getChildAt`
        // is safe afterwards; passing 0 waits until the list is empty.
        waitFor(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows);
        return list;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the add dialog. */
    private void add(PwdActivity screen) {
        click(screen, R.id.iv_more);
        // The newest dialog is taken to be the one `iv_more` opened, and its decor view holds the
        // nick, password and time fields.
        addDialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Fills the add dialog and presses OK. */
    private void fillAdd(String nick, String pwd) {
        ((TextView) addDialog.findViewById(R.id.et_pwdnick)).setText(nick);
        ((TextView) addDialog.findViewById(R.id.et_pwd)).setText(pwd);
        // Nothing is asserted here; callers read the toast for a refused entry or `lockReply` for
        // an accepted one.
        click(addDialog, R.id.btn_ok);
    }

    /** Picks a date, then a time, through the dialog's pickers. */
    private void pick(int chooseId, int y, int m, int d, int h, int min) {
        click(addDialog, chooseId);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so `m - 1` is needed: `pick(..., 2030, 1, 2, 10, 0)`
        // selects January 2 and the row later shows "2030-01-02 10:00:00".
        date.updateDate(y, m - 1, d);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the time dialog that follows the date confirmation appear
        // before `getLatestDialog` reads it.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(h, min);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This idle lets the picked time reach the dialog's fields before the next `fillAdd`.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lockReply(Activity screen) throws Exception {
        // A one-element array lets the lambda keep the intent it found; the result shown must be a
        // DialogUtilsActivity carrying the lock's message extra.
        Intent[] shown = new Intent[1];
        waitFor(() -> (shown[0] = next(screen)) != null);
        assertEquals(DialogUtilsActivity.class.getName(), shown[0].getComponent().getClassName());
        return shown[0].getStringExtra("message");
    }

    @Test
    public void homeRowOfA6021LockConnectsToItOverBluetooth() throws Exception {
        // Seeds one account with two devices and stores its token and login flags, so MainActivity
        // lists the devices as a signed-in user would see them.
        CloudServer.addUser(PHONE, "pass1234", "Ann");
        CloudServer.addDevice(SN, "Front door", PHONE, true);
        CloudServer.addDevice("500200000009", "Gate", PHONE, true);
        Context app = RuntimeEnvironment.getApplication();
        PrefUtils.putString(app, "token", CloudServer.signIn(PHONE));
        PrefUtils.putString(app, "myPhone", PHONE);
        PrefUtils.putBoolean(app, "isLogin", true);
        MainActivity main = open(MainActivity.class, new Intent());
        ListView home = main.findViewById(R.id.lv_device);
        // The adapter can be null until the devices load, so it is checked before its count.
        waitFor(() -> home.getAdapter() != null && home.getAdapter().getCount() == 2);
        View row = null;
        for (int i = 0; i < 2; i++) {
            View r = home.getAdapter().getView(i, null, home);
            boolean lockRow = screenText(r).contains(SN);
            // For each of the two rows, the Bluetooth button must be visible exactly when the row
            // names SN.
            assertEquals(lockRow, r.findViewById(R.id.btn_bluetooth).getVisibility() == View.VISIBLE);
            if (lockRow) row = r;
        }
        row.findViewById(R.id.btn_bluetooth).performClick();
        Intent intent = next(main);
        assertEquals(BlueToothConActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SN, intent.getStringExtra("sn"));

        con = open(BlueToothConActivity.class, intent);
        waitFor(() -> con.findViewById(R.id.ll_menu).getVisibility() == View.VISIBLE);
        // After connecting, the scan list holds one entry that shows SN, MAC and the connected
        // label together.
        String scan = screenText(list(con, R.id.lv_device, 1));
        assertTrue(scan, scan.contains(SN) && scan.contains(MAC) && scan.contains(con.getString(R.string.ble_connected)));
        assertEquals(con.getString(R.string.ble_connected), text(con, R.id.tv_state));
        // The static write characteristic is set once a connection exists, so it is non-null here.
        assertNotNull(BlueToothConActivity.writeCharacteristic);
    }

    @Test
    public void temporaryAndAdminPasswordsAreListedFromTheLock() throws Exception {
        // Seeds one temporary password and admin passwords in slots 1 and 5; only the slot-1 admin
        // is expected in the list, and "Kid" must be absent.
        lock.addPassword(BleLock.TEMPORARY, 1, "Guest", "123456", "2024-05-06 07:08:00", "2024-05-07 09:10:00");
        lock.addPassword(BleLock.PASSWORD, 1, "Ann", "12345678", "2024-01-02 03:04:05", null);
        lock.addPassword(BleLock.PASSWORD, 5, "Kid", "87654321", "2024-01-02 03:04:05", null);
        connected();

        PwdActivity temporary = fromMenu(R.id.tv_short_pwd, PwdActivity.class);
        assertEquals("临时密码", text(temporary, R.id.tv_title));
        String row = screenText(list(temporary, R.id.lv_pwd, 1).getChildAt(0));
        assertTrue(row, row.contains("Guest\n") && row.contains("临时密码\n")
                && row.contains("2024-05-06 07:08:00\n") && row.contains("2024-05-07 09:10:00\n"));

        PwdActivity admin = fromMenu(R.id.tv_admin_pwd, PwdActivity.class);
        assertEquals("管理员密码", text(admin, R.id.tv_title));
        row = screenText(list(admin, R.id.lv_pwd, 1).getChildAt(0));
        // An admin row starts with its slot number and nick, followed by the ID label.
        assertTrue(row, row.startsWith("1\nAnn\n密码ID：\n") && row.contains("2024-01-02 03:04:05\n"));
        assertFalse(row, row.contains("Kid"));
    }

    @Test
    public void temporaryPasswordIsAddedWithItsWindowUntilTheSlotsAreFull() throws Exception {
        connected();
        PwdActivity screen = fromMenu(R.id.tv_short_pwd, PwdActivity.class);
        add(screen);
        // Five digits are refused with the `input_pwd` toast; after that, a start time with no end
        // time is refused with `start_time_big`.
        fillAdd("Guest", "12345");
        assertEquals(screen.getString(R.string.input_pwd), ShadowToast.getTextOfLatestToast());
        pick(R.id.tv_choose_startTime, 2030, 1, 2, 10, 0);
        fillAdd("Guest", "123456");
        assertEquals(screen.getString(R.string.start_time_big), ShadowToast.getTextOfLatestToast());
        pick(R.id.tv_choose_endTime, 2030, 1, 3, 12, 30);
        // With a start and an end time set, the same six digits are accepted and sent to the lock.
        fillAdd("Guest", "123456");

        assertEquals(screen.getString(R.string.add_success), lockReply(screen));
        // The first temporary password goes into slot 1; the second one below goes into slot 2.
        assertEquals(Collections.singletonMap(1, "123456"), lock.passwords(BleLock.TEMPORARY));
        String row = screenText(list(screen, R.id.lv_pwd, 1).getChildAt(0));
        assertTrue(row, row.contains("Guest\n") && row.contains("2030-01-02 10:00:00\n") && row.contains("2030-01-03 12:30:00\n"));

        add(screen);
        fillAdd("Cleaner", "654321");
        assertEquals(screen.getString(R.string.add_success), lockReply(screen));
        list(screen, R.id.lv_pwd, 2);
        assertEquals("654321", lock.passwords(BleLock.TEMPORARY).get(2));

        // The command count is taken before the third attempt: the app refuses it with a toast,
        // and the lock receives no new command.
        int sent = lock.received().size();
        add(screen);
        fillAdd("Third", "111111");
        assertEquals("临时密码已达上限", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, lock.received().size());
    }

    @Test
    public void adminPasswordOfSixToTwelveIsAdded() throws Exception {
        connected();
        PwdActivity screen = fromMenu(R.id.tv_admin_pwd, PwdActivity.class);
        add(screen);
        fillAdd("Ann", "12345");
        assertEquals(screen.getString(R.string.input_pwd), ShadowToast.getTextOfLatestToast());
        // Thirteen digits are accepted, but the lock stores only the first twelve, "123456789012".
        fillAdd("Ann", "1234567890123");

        assertEquals(screen.getString(R.string.add_success), lockReply(screen));
        assertEquals(Collections.singletonMap(1, "123456789012"), lock.passwords(BleLock.PASSWORD));
        String row = screenText(list(screen, R.id.lv_pwd, 1).getChildAt(0));
        assertTrue(row, row.startsWith("1\nAnn\n密码ID：\n"));
    }

    @Test
    public void adminRowsKeepTheirOwnTimesAfterARelist() throws Exception {
        lock.addPassword(BleLock.PASSWORD, 1, "Ann", "12345678", "2024-01-02 03:04:05", null);
        lock.addPassword(BleLock.PASSWORD, 5, "Kid", "87654321", "2025-06-07 08:09:10", null);
        connected();
        PwdActivity screen = fromMenu(R.id.tv_admin_pwd, PwdActivity.class);
        // Before the add, only Ann's row is listed; Kid in slot 5 is not.
        list(screen, R.id.lv_pwd, 1);
        add(screen);
        fillAdd("Bob", "123456");
        assertEquals(screen.getString(R.string.add_success), lockReply(screen));
        ListView list = list(screen, R.id.lv_pwd, 2);
        String ann = screenText(list.getChildAt(0)), bob = screenText(list.getChildAt(1));
        assertTrue(ann, ann.startsWith("1\nAnn\n") && ann.contains("2024-01-02 03:04:05\n"));
        // Bob takes slot 2, and his row shows neither Ann's time nor Kid's time.
        assertTrue(bob, bob.startsWith("2\nBob\n") && !bob.contains("2024-01-02") && !bob.contains("2025-06-07"));
    }

    @Test
    public void swipedPasswordIsDeletedFromTheLockAndTheList() throws Exception {
        lock.addPassword(BleLock.TEMPORARY, 1, "Guest", "123456", "2024-05-06 07:08:00", "2024-05-07 09:10:00");
        connected();
        PwdActivity screen = fromMenu(R.id.tv_short_pwd, PwdActivity.class);
        ListView list = list(screen, R.id.lv_pwd, 1);
        SwipeItemLayout row = (SwipeItemLayout) list.getChildAt(0);
        // The gesture starts at the row's vertical centre and moves from x 300 to 100 in 50 ms
        // steps; this leftward swipe opens the row and reveals its delete button.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, y, 0));
        assertTrue(row.isOpen());
        click(row, R.id.btn_delete);

        // The lock confirms the delete, its temporary slots are empty, and the list waits until it
        // has 0 rows.
        assertEquals("删除成功", lockReply(screen));
        assertTrue(lock.passwords(BleLock.TEMPORARY).isEmpty());
        list(screen, R.id.lv_pwd, 0);
    }

    @Test
    public void unlockRecordsAreReadFromTheLock() throws Exception {
        // The first argument picks the row's label and method line: 1 shows the password label
        // with ID 3, and 0 shows the fingerprint label with ID 12. The rows keep the order in
        // which the records were added.
        lock.addUnlockRecord(1, 3, "2024-05-06 07:08:09");
        lock.addUnlockRecord(0, 12, "2024-05-07 19:20:21");
        connected();
        UnlockMsgActivity screen = fromMenu(R.id.tv_unlock_msg, UnlockMsgActivity.class);
        ListView list = list(screen, R.id.lv_unlock_msg, 2);
        assertEquals("密码ID：\n3\n2024-05-06 07:08:09\n单验证密码方式\n", screenText(list.getChildAt(0)));
        assertEquals("指纹ID：\n12\n2024-05-07 19:20:21\n单验证指纹方式\n", screenText(list.getChildAt(1)));
    }

    @Test
    public void otherPasswordScreensOpenWithTheirTitles() throws Exception {
        connected();
        int[] rows = {R.id.tv_member_pwd, R.id.tv_admin_finger, R.id.tv_member_finger, R.id.tv_iccard};
        // The three arrays run in parallel: each menu row must put its type extra on the intent
        // and open a PwdActivity with the matching title.
        String[] types = {"memberPwd", "adminFinger", "memberFinger", "ICcard"};
        String[] titles = {"普通用户密码", "管理员指纹", "普通用户指纹", "IC卡"};
        for (int i = 0; i < rows.length; i++) {
            click(con, rows[i]);
            Intent intent = next(con);
            assertEquals(types[i], intent.getStringExtra("type"));
            PwdActivity screen = open(PwdActivity.class, intent);
            assertEquals(titles[i], text(screen, R.id.tv_title));
        }
        // Opening these four screens sends no command to the lock.
        assertTrue(lock.received().isEmpty());
    }
}

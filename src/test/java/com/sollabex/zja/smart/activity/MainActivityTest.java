/*
 * Exercises MainActivity and the screens reached from it after a login, under Robolectric with
 * CloudServer and the ShadowJfgAppJni SDK shadow. Setup signs in over HTTP to AppConfig.signinUrl
 * and writes the prefs a login leaves, among them an AES-encrypted SDK token with an expiry. It
 * also grants the four runtime permissions and unbinds the push account. Most tests reach
 * MainActivity through main(), which follows the intent SplashActivity starts and then waits for
 * the online-state cache. Tab views come from the fragments list, rows from the adapter's getView,
 * and started intents from next(). Every recorded controller is destroyed after the test, ignoring
 * those that fail to close.
 */
package com.sollabex.zja.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.util.AesUtil;
import com.sollabex.zja.smart.util.DateUtils;
import com.sollabex.zja.smart.util.PrefUtils;
import com.talririo.jfgapp.jni.JfgAppCmd;
import com.tencent.android.tpush.XGPushManager;
import com.yanzhenjie.permission.PermissionActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xutils.common.util.MD5;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import stub.cloud.CloudServer;
import stub.sdk.ShadowJfgAppJni;

/** The main screen after a login: tabs, start-up checks, the home list and its SDK state, the Me and Msg tabs. */
public class MainActivityTest extends AppTest {
    static final String PHONE = "13800000001", ON = "D100001", OFF = "D100002";
    /**
     * Granted in setup; the start-up test denies all four to force the permission request.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Filled by open() and by tests that build a controller themselves; close() destroys each.
     */
    final List<ActivityController<?>> controllers = new ArrayList<>();
    Application app;

    /** The cloud account with two bound doorbells (one online), and the prefs a login leaves. */
    @Before
    public void loggedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        waitFor(() -> JfgAppCmd.getInstance().enableLog(false, null) != 163);
        CloudServer.addUser(PHONE, "secret1", "Alice");
        CloudServer.addDevice(ON, "Front door", PHONE, true);
        CloudServer.addDevice(OFF, "Back door", PHONE, false);
        // ON's type DB01 shows up later in the cached icon name, and OFF's NIGHT power model in
        // its row's model image.
        CloudServer.setting(ON, "type", "DB01");
        CloudServer.setting(OFF, "powerModel", "NIGHT");
        // Posts the credentials as a form body and stores data.token from the JSON reply.
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.signinUrl).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("username=" + PHONE + "&password=secret1").getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            // The delimiter \A makes the Scanner return the whole body as one token.
            String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            PrefUtils.putString(app, "token", new JSONObject(reply).getJSONObject("data").getString("token"));
        }
        PrefUtils.putString(app, "myPhone", PHONE);
        // SDK token valid for 360 days from now; the expired-session test overwrites it with a
        // past time.
        syToken(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 360);
        PrefUtils.putString(app, "syID", MD5.md5("acme" + PHONE));
        // The flags of a finished login with both guides already seen; tests reset isGuide or
        // isPermissionGuide to see those dialogs.
        PrefUtils.putBoolean(app, "isFirst", false);
        PrefUtils.putBoolean(app, "isLogin", true);
        PrefUtils.putBoolean(app, "isGuide", true);
        PrefUtils.putBoolean(app, "isPermissionGuide", true);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Clears the push account so the start-up test sees the binding made during its own run.
        XGPushManager.delAccount(app, PHONE);
    }

    @After
    public void close() {
        // A failure while closing one controller is swallowed so the remaining ones still close.
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
    }

    /**
     * Serializes the SDK login fields to JSON, encrypts them with AesUtil's default key and stores
     * the result as syToken; expired is epoch milliseconds written as a string.
     */
    void syToken(long expired) {
        Map<String, String> map = new HashMap<>();
        map.put("vid", "00B2");
        map.put("password", "secret1");
        map.put("expired", expired + "");
        map.put("username", PHONE);
        map.put("appId", "YOUR_APP_ID");
        PrefUtils.putString(app, "syToken", AesUtil.encryptWithDefaultKey(new Gson().toJson(map)));
    }

    /** The list an earlier session left: the online device only. */
    void cacheOneDevice() {
        // Gson accepts the unquoted JSON; only the list of devices is stored, holding ON alone as
        // a bound admin device.
        PrefUtils.putObject(app, "deviceList", new Gson().fromJson("{data:[{sn:" + ON + ",type:DB01,isAdmin:1,bindState:1}]}", DeviceData.class).getData());
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** MainActivity as the splash screen opens it, once the home list and its online states are in. */
    MainActivity main() throws Exception {
        // SplashActivity is opened with no intent, and the intent it starts opens MainActivity.
        MainActivity main = open(MainActivity.class, next(open(SplashActivity.class, null)));
        // Waiting for OFF in onlineCache means the online states have been fetched before the test
        // goes on.
        waitFor(() -> PrefUtils.getString2(main, "onlineCache", "").contains(OFF));
        return main;
    }

    /**
     * Index 0 is the Me page, 1 Home and 2 Msg, matching the pager items.
     */
    View page(MainActivity main, int i) {
        return main.fragments.get(i).getView();
    }

    /**
     * Builds row i with no convertView, so rows outside the visible area can be read and each call
     * binds from the current data.
     */
    View row(View page, int i) {
        ListView lv = page.findViewById(R.id.lv_device);
        return lv.getAdapter().getView(i, null, lv);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The resource ID the drawable was created from, read from its Robolectric shadow.
     */
    static int resId(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    static void press(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the key-down event is sent; the back handling checked below reacts to it alone.
     */
    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Class name for explicit intents, action otherwise, so settings and home intents compare by
     * action.
     */
    static String target(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    /** MainActivity's unread dot (the rows of the list hold a tv_red too). */
    static View dot(MainActivity main) {
        // The fourth child of the pager's parent; the tab test checks its ID is tv_red before the
        // other tests rely on it.
        return ((ViewGroup) main.findViewById(R.id.vp_pager).getParent()).getChildAt(3);
    }

    @Test
    public void tabsSwitchPagesBackReturnsHomeAndANewMainScreenOpensOnHome() throws Exception {
        // One unread entry for ON makes the tab bar's dot visible.
        PrefUtils.putString(app, "message", "{\"" + ON + "6\":2}");
        cacheOneDevice();
        MainActivity main = main();
        ViewPager pager = main.findViewById(R.id.vp_pager);
        View bar = main.findViewById(R.id.rg_group);
        // Three pages, and the screen opens on Home at index 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.id.tv_red, dot(main).getId());
        assertEquals(View.VISIBLE, dot(main).getVisibility());
        // The Me tab hides both the bottom bar and the dot; back returns to Home and shows them
        // again.
        click(main, R.id.rb_mePager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, dot(main).getVisibility());
        back(main);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, dot(main).getVisibility());
        click(main, R.id.rb_msgPager);
        assertEquals(2, pager.getCurrentItem());
        // a new main screen (after a logout and a login, say) opens on Home
        MainActivity again = main();
        assertEquals(View.VISIBLE, dot(again).getVisibility());
        // On Home the first back only shows the press-again toast and starts nothing; the second
        // starts the home-category intent.
        back(again);
        assertEquals(again.getString(R.string.press_again), ShadowToast.getTextOfLatestToast());
        assertNull(next(again));
        back(again);
        assertTrue(next(again).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void startAsksPermissionsThenChecksVersionBindsPushSyncsLanguageAndCleansLogs() throws Exception {
        // With the permissions denied, start-up begins with PermissionActivity; granting them and
        // replying with four zeros, PERMISSION_GRANTED, lets the remaining checks run.
        shadowOf(app).denyPermissions(PERMISSIONS);
        // The release offered here becomes the update dialog, titled new_version plus "1.1", with
        // the notes as its message.
        CloudServer.setRelease(2, "1.1", "Faster calls");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File logs = new File(Environment.getExternalStorageDirectory(), "Smart/log");
        // Three logs: one with an old date name, one not named by date and one named today;
        // cleanup removes the first two and keeps today's.
        File old = new File(logs, "2000-01-01.log"), odd = new File(logs, "crash.log"), today = new File(logs, DateUtils.getCurrentDate() + ".log");
        logs.mkdirs();
        assertTrue(old.createNewFile() && odd.createNewFile() && today.createNewFile());
        MainActivity main = main();
        Intent ask = next(main);
        assertEquals(PermissionActivity.class.getName(), target(ask));
        PermissionActivity perm = open(PermissionActivity.class, ask);
        shadowOf(app).grantPermissions(PERMISSIONS);
        perm.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0, 0, 0});
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        View dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(main.getString(R.string.new_version) + "1.1", text(dialog, R.id.title));
        assertEquals("Faster calls", text(dialog, R.id.message));
        // After start-up the push account is bound to the phone, and the language is stored as
        // "en" and sent to the server as "EN".
        assertEquals(PHONE, XGPushManager.getBoundAccount());
        assertEquals("en", PrefUtils.getString2(main, "language", ""));
        waitFor(() -> "EN".equals(CloudServer.langOf(PHONE)));
        waitFor(() -> !old.exists() && !odd.exists());
        assertTrue(today.exists());
    }

    @Test
    public void notificationsOffAndThePermissionGuideSendToTheSystemSettings() throws Exception {
        // Notifications off and the permission guide not yet seen, so both dialogs appear with the
        // guide on top.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        PrefUtils.putBoolean(app, "isPermissionGuide", false);
        MainActivity main = main();
        // the permission guide opened last, over the notification prompt
        View guide = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(main.getString(R.string.set_agree), text(guide, R.id.message));
        // Confirming the guide marks it seen and opens the app details settings.
        click(guide, R.id.dialog_ensure);
        assertTrue(PrefUtils.getBoolean2(main, "isPermissionGuide", false));
        Intent settings = next(main);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The notification dialog is the first shown; confirming it opens the same settings screen
        // with the data "package:" plus the package name.
        AlertDialog notify = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(0);
        View view = shadowOf(notify).getView();
        assertEquals(main.getString(R.string.open_notification), text(view, R.id.message));
        click(view, R.id.dialog_ensure);
        settings = next(main);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
    }
    @Test
    public void homeListsTheBoundDevicesWithTheirOnlineStatePowerModeAndUnreadBadge() throws Exception {
        // An unread entry for OFF only, so OFF's message button uses msg_red while ON keeps msg
        // with its red marker hidden.
        PrefUtils.putString(app, "message", "{\"" + OFF + "7\":1}");
        MainActivity main = main();
        // The SDK login used the phone, both devices are cached, onlineCache maps ON to 1 and OFF
        // to 0, and deviceSettings holds 1 for ON.
        assertEquals(PHONE, ShadowJfgAppJni.loggedInPhone());
        assertEquals(2, ((List<?>) PrefUtils.getObject(main, "deviceList")).size());
        JSONObject online = new JSONObject(PrefUtils.getString2(main, "onlineCache", ""));
        assertEquals(1, online.getInt(ON));
        assertEquals(0, online.getInt(OFF));
        assertEquals(1, AppConfig.deviceSettings.get(ON));
        row(page(main, 1), 1); // the screen shows one row: bind the second, which asks for its settings
        // Waits until the icon list names DB01's large icon and OFF's settings are cached under
        // "devSet" plus its serial.
        waitFor(() -> PrefUtils.getString2(main, "devIcon", "").contains("dev_DB01_lg.png")
                && !PrefUtils.getString2(main, "devSet" + OFF, "").isEmpty());
        View on = row(page(main, 1), 0), off = row(page(main, 1), 1);
        assertEquals("Front door", text(on, R.id.tv_device_nick));
        assertEquals(ON, text(on, R.id.tv_deviceID));
        assertEquals(main.getString(R.string.on_line), text(on, R.id.tv_state));
        assertEquals("Back door", text(off, R.id.tv_device_nick));
        assertEquals(main.getString(R.string.off_line), text(off, R.id.tv_state));
        // Online ON shows model_online; offline OFF shows the image of its NIGHT power model.
        assertEquals(R.drawable.model_online, resId(((ImageView) on.findViewById(R.id.iv_device_model)).getDrawable()));
        assertEquals(R.drawable.model_night, resId(((ImageView) off.findViewById(R.id.iv_device_model)).getDrawable()));
        assertEquals(R.drawable.msg, resId(on.findViewById(R.id.btn_msg).getBackground()));
        assertEquals(View.GONE, on.findViewById(R.id.rl_red).getVisibility());
        assertEquals(R.drawable.msg_red, resId(off.findViewById(R.id.btn_msg).getBackground()));
    }

    @Test
    public void aBlankRotationInTheSettingsStillShowsThePowerMode() throws Exception {
        // OFF's settings carry an empty videoRotate; its rebound row must still show the NIGHT
        // model image.
        CloudServer.setting(OFF, "videoRotate", "");
        MainActivity main = main();
        row(page(main, 1), 1); // asks for its settings
        waitFor(() -> !PrefUtils.getString2(main, "devSet" + OFF, "").isEmpty());
        View off = row(page(main, 1), 1); // bound again from the cached reply
        assertEquals(R.drawable.model_night, resId(((ImageView) off.findViewById(R.id.iv_device_model)).getDrawable()));
    }

    @Test
    public void homeShowsTheCachedListFirstRetriesAFailedFetchAndRefreshesOnPull() throws Exception {
        cacheOneDevice();
        CloudServer.addDevice("D100003", "Garage", PHONE, true);
        CloudServer.unavailable("binding/getbinddevex", 5); // the first fetch and its four retries fail
        MainActivity main = open(MainActivity.class, next(open(SplashActivity.class, null)));
        ListView lv = page(main, 1).findViewById(R.id.lv_device);
        // The cached one-device list shows at once and stays through all five failed fetches.
        assertEquals(1, lv.getAdapter().getCount());
        waitFor(() -> CloudServer.outagesLeft("binding/getbinddevex") == 0);
        assertEquals(1, lv.getAdapter().getCount());
        // autoRefresh returns true when it starts; the pull fetches all three devices, with Garage
        // as the third row.
        assertTrue(((SmartRefreshLayout) page(main, 1).findViewById(R.id.refreshLayout)).autoRefresh());
        waitFor(() -> lv.getAdapter().getCount() == 3);
        assertEquals("Garage", text(row(page(main, 1), 2), R.id.tv_device_nick));
    }

    @Test
    public void theFirstRunGuideShowsOnceThenRowsOpenTheDeviceAndAddOpensBinding() throws Exception {
        // With isGuide false the guide popup shows once, dims the window to 0.3 and sets isGuide;
        // tapping iv_atten restores full alpha.
        PrefUtils.putBoolean(app, "isGuide", false);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        MainActivity main = main();
        PopupWindow guide = shadowOf(app).getLatestPopupWindow();
        assertTrue(guide.isShowing());
        assertEquals(0.3f, main.getWindow().getAttributes().alpha, 0.01);
        assertTrue(PrefUtils.getBoolean2(main, "isGuide", false));
        click(guide.getContentView(), R.id.iv_atten);
        assertEquals(1f, main.getWindow().getAttributes().alpha, 0.01);
        View home = page(main, 1);
        ListView lv = home.findViewById(R.id.lv_device);
        // Tapping the OFF row opens DeviceManagerActivity with OFF as the serialized device and
        // also stores it as the current device.
        lv.performItemClick(row(home, 1), 1, 1);
        Intent open = next(main);
        assertEquals(DeviceManagerActivity.class.getName(), target(open));
        assertEquals(OFF, ((DeviceData.DeviceList) open.getSerializableExtra("device")).getSn());
        assertEquals(OFF, ((DeviceData.DeviceList) PrefUtils.getObject(main, "device")).getSn());
        // The add button opens BindStep0Activity with type "bind".
        click(home, R.id.iv_add);
        open = next(main);
        assertEquals(BindStep0Activity.class.getName(), target(open));
        assertEquals("bind", open.getStringExtra("type"));
        click(home, R.id.ll_noBind); // location is off
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.open_gps), shadowOf(gps).getMessage());
        // The GPS dialog's negative button leads to the location settings.
        press(gps.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, target(next(main)));
    }

    @Test
    public void sdkDevicesMissingFromTheCloudListAreUnboundInTheSdk() throws Exception {
        // A third device is added to the cloud account; only it ends up unbound in the SDK, while
        // uuid is 3 and bindState becomes "0".
        CloudServer.addDevice("zt000001", "Hidden", PHONE, true);
        MainActivity main = main();
        waitFor(() -> ShadowJfgAppJni.isUnbound("zt000001"));
        assertFalse(ShadowJfgAppJni.isUnbound(ON) || ShadowJfgAppJni.isUnbound(OFF));
        assertEquals(3, PrefUtils.getInt2(main, "uuid", 0));
        assertEquals("0", MyApplication.bindState);
    }

    @Test
    public void anExpiredSdkSessionLogsOutToTheSplashScreen() throws Exception {
        // A token that expired a second ago brings the login-again dialog instead of the home
        // list.
        syToken(System.currentTimeMillis() - 1000);
        MainActivity main = open(MainActivity.class, next(open(SplashActivity.class, null)));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.login_again), shadowOf(alert).getMessage());
        // Its negative button logs out: splash opens, main finishes, isLogin becomes false and the
        // SDK has no logged-in phone.
        press(alert.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(SplashActivity.class.getName(), target(next(main)));
        assertTrue(main.isFinishing());
        assertFalse(PrefUtils.getBoolean2(main, "isLogin", true));
        assertNull(ShadowJfgAppJni.loggedInPhone());
    }

    @Test
    public void meShowsTheProfileAndEachRowOpensItsScreen() throws Exception {
        MainActivity main = main();
        click(main, R.id.rb_mePager);
        View me = page(main, 0);
        // The profile nick arrives from the server, and the reply is cached as userInfoData.
        waitFor(() -> "Alice".equals(text(me, R.id.tv_nick)));
        assertTrue(PrefUtils.getString2(main, "userInfoData", "").contains(PHONE));
        // Each pair is a row ID and the class or settings action it starts; BindStep0 gets type
        // "connectWifi" and About gets type "about".
        Object[][] rows = {{R.id.rl_top, PersionActivity.class}, {R.id.ll_deviceList, DeviceListActivity.class},
                {R.id.ll_setting, SystemSettingActivity.class}, {R.id.rl_wifi, BindStep0Activity.class},
                {R.id.rl_local, LocalFileActivity.class}, {R.id.rl_weixin, WXCodeActivity.class},
                {R.id.rl_signal, NetTestActivity.class}, {R.id.rl_help, Feedback2Activity.class},
                {R.id.rl_guide, HelpActivity.class}, {R.id.rl_about, AboutActivity.class},
                {R.id.rl_permission, Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
                {R.id.rl_auto, Settings.ACTION_APPLICATION_DETAILS_SETTINGS}};
        for (Object[] r : rows) {
            click(me, (Integer) r[0]);
            Intent intent = next(main);
            assertEquals(r[1] instanceof Class ? ((Class<?>) r[1]).getName() : r[1], target(intent));
            if (r[1] == BindStep0Activity.class) assertEquals("connectWifi", intent.getStringExtra("type"));
            if (r[1] == AboutActivity.class) assertEquals("about", intent.getStringExtra("type"));
        }
        click(me, R.id.tv_back);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vp_pager)).getCurrentItem());
    }

    @Test
    public void msgTabListsTheDevicesWithUnreadCountsAndOpensTheirMessages() throws Exception {
        // Two unread entries for OFF, 2 and 1, add up to the 3 on its Msg row; with messages
        // present the empty view is hidden.
        PrefUtils.putString(app, "message", "{\"" + OFF + "6\":2,\"" + OFF + "25\":1}");
        MainActivity main = main();
        click(main, R.id.rb_msgPager);
        View msg = page(main, 2), row = row(msg, 1);
        assertEquals(View.GONE, msg.findViewById(R.id.ll_noMsg).getVisibility());
        assertEquals("3", text(row, R.id.tv_red));
        ((ListView) msg.findViewById(R.id.lv_device)).performItemClick(row, 1, 1);
        Intent open = next(main);
        assertEquals(MsgActivity.class.getName(), target(open));
        assertEquals(OFF, ((DeviceData.DeviceList) open.getSerializableExtra("device")).getSn());
        click(msg, R.id.tv_back);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vp_pager)).getCurrentItem());
    }

    @Test
    public void deviceListShowsTheDevicesBoundInBothAndOpensTheirVideo() throws Exception {
        CloudServer.addDevice("zt000001", "Hidden", PHONE, true);
        MainActivity main = main();
        waitFor(() -> ShadowJfgAppJni.isUnbound("zt000001"));
        CloudServer.addDevice("D100003", "Garage", PHONE, true); // bound since the home list came
        click(page(main, 0), R.id.ll_deviceList);
        // Built here rather than through open() so the controller is at hand for the restart
        // below.
        ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class, next(main)).setup();
        controllers.add(c);
        DeviceListActivity list = c.get();
        ListView lv = list.findViewById(R.id.lv_device_list);
        // Three rows, ON, OFF and D100003, with OFF second; tapping it opens VideoActivity with
        // OFF as uuid.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
        assertEquals(OFF, ((DeviceData.DeviceList) lv.getAdapter().getItem(1)).getSn());
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        Intent video = next(list);
        assertEquals(VideoActivity.class.getName(), target(video));
        assertEquals(OFF, video.getStringExtra("uuid"));
        CloudServer.addDevice("D100004", "Shed", PHONE, true);
        c.pause().stop().restart().start().resume(); // back from the video
        // Coming back reloads the list, now with D100004 as a fourth row.
        waitFor(() -> lv.getAdapter().getCount() == 4);
    }

    @Test
    public void deviceListIsFilledWhenTheSdkAnswersBeforeTheCloud() throws Exception {
        DeviceListActivity list;
        synchronized (CloudServer.class) { // the cloud stand-in answers nothing while its lock is held
            list = open(DeviceListActivity.class, null);
            // deviceUuids is set from the SDK while the cloud is blocked; once the lock is
            // released the list fills with both devices.
            waitFor(() -> list.deviceUuids != null);
        }
        ListView lv = list.findViewById(R.id.lv_device_list);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
    }

    @Test
    public void aFreshDoorbellRingOpensTheCallScreen() throws Exception {
        MainActivity main = main();
        // Ring times are epoch seconds and the call intent carries milliseconds: 1000 s becomes
        // 1000000 ms.
        long now = System.currentTimeMillis() / 1000;
        ShadowJfgAppJni.ring(ON, now);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent call = next(main);
        assertEquals(CallActivity.class.getName(), target(call));
        assertEquals(ON, call.getStringExtra("sn"));
        assertEquals(ON, call.getStringExtra("devAlias"));
        assertEquals(now * 1000, call.getLongExtra("time", 0));
        // A ring 30 s old starts no call, so the next intent comes from the fresh ring for OFF.
        ShadowJfgAppJni.ring(ON, now - 30); // too old
        ShadowJfgAppJni.ring(OFF, now);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(OFF, next(main).getStringExtra("sn"));
    }

    @Test
    public void upgradeResultsForThisPhoneOpenTheirDialogAndMutedRingsOpenNothing() throws Exception {
        MainActivity main = main();
        click(page(main, 0), R.id.ll_setting);
        SystemSettingActivity settings = open(SystemSettingActivity.class, next(main));
        // With noPush on, a ring starts nothing.
        click(settings, R.id.cb_noPush);
        assertTrue(PrefUtils.getBoolean2(main, "noPush", false));
        ShadowJfgAppJni.ring(ON, System.currentTimeMillis() / 1000);
        // A 30001 sync naming another phone is ignored; the one naming PHONE opens
        // DialogUtilsActivity with the upgrade-finished message, and upgradeFail for OFF opens the
        // failure message, after which nothing else is started.
        ShadowJfgAppJni.sync(ON, 30001, "{\"telephone\":\"13900000000\",\"data\":\"upgradeOk\"}");
        ShadowJfgAppJni.sync(ON, 30001, "{\"telephone\":\"" + PHONE + "\",\"data\":\"upgradeOk\"}");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent dialog = next(main);
        assertEquals(DialogUtilsActivity.class.getName(), target(dialog));
        assertEquals(main.getString(R.string.device_end_ungrade), dialog.getStringExtra("message"));
        ShadowJfgAppJni.sync(OFF, 30001, "{\"telephone\":\"" + PHONE + "\",\"data\":\"upgradeFail\"}");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(main.getString(R.string.device_upgrade_fail), next(main).getStringExtra("message"));
        assertNull(next(main));
    }
}

/*
 * Exercises the device binding screens: the Wi-Fi step, the lock password step, QR-code bind, the
 * R001 Wi-Fi bind over SimpleConfig and the connect-Wi-Fi send, plus the official-account code
 * screen and the bind message list. Before each test two CloudServer users exist, PHONE is signed
 * in, and the phone is on home-wifi at 2437 MHz with address 192.168.1.10. The device that answers
 * a SimpleConfig send is described by simpleconfig.device.* system properties, cleared after each
 * test. Tests then wait for the screen to finish and check the toast and the admin CloudServer
 * records for the SN.
 */
package com.sollabex.zja.smart.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.realtek.simpleconfiglib.SCLibrary;
import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.broadcast.MIReceiver;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.talririo.utils.JfgNetUtils;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import stub.cloud.CloudServer;
import stub.sdk.ShadowJfgAppJni;

/** Binding a device: the Wi-Fi and lock password steps, QR-code bind, Wi-Fi (R001) bind, connect Wi-Fi. */
public class BindTest extends AppTest {
    /**
     * OTHER owns the locks that PHONE has to take over by force bind.
     */
    static final String PHONE = "13800000001", OTHER = "13900000002";
    /**
     * Screens opened by open, destroyed in closeScreens so none of them lingers into the next
     * test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private Application app;

    @Before
    public void loggedInOnTheHomeWifi() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CloudServer.addUser(PHONE, "pass1234", "Ann");
        CloudServer.addUser(OTHER, "pass1234", "Bob");
        PrefUtils.putString(app, "token", CloudServer.signIn(PHONE));
        PrefUtils.putString(app, "myPhone", PHONE);
        PrefUtils.putBoolean(app, "isLogin", true);
        PrefUtils.putBoolean(app, "isFirst", false);
        ToastUtils.toast = null;
        // JfgNetUtils keeps a static instance; clearing it keeps a later use from reusing the one
        // made under an earlier test's network setup.
        Field netUtils = JfgNetUtils.class.getDeclaredField("instance");
        netUtils.setAccessible(true);
        netUtils.set(null, null);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The scan lists home-wifi first, and the Wi-Fi step preselects home-wifi, the network the
        // phone is on.
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("home-wifi"), scanResult("guest")));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home-wifi");
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 10}));
        // 2437 MHz is 2.4 GHz channel 6, the same as both scan results.
        shadowOf(info).setFrequency(2437);
        shadowOf(wifi).setConnectionInfo(info);
        // The phone reports a connected Wi-Fi network, which the bind steps check before sending.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) c.destroy();
        // Also clears ssid, which a send writes, and pin, which one test sets, so no device
        // setting reaches the next test.
        for (String k : new String[]{"sn", "type", "secret", "ssid", "pin"}) System.clearProperty("simpleconfig.device." + k);
    }

    private static ScanResult scanResult(String ssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.frequency = 2437;
        return r;
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    /**
     * The extras the bind screens read: network, Wi-Fi and lock passwords, and a thirteen-digit
     * bindTransaction.
     */
    private static Intent bindExtras(String type) {
        return new Intent().putExtra("type", type).putExtra("wifiName", "home-wifi").putExtra("wifiPwd", "homepass1")
                .putExtra("lockPwd", "12345678").putExtra("bindTransaction", "1700000000123");
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The device that answers the SimpleConfig send: its type, SN and factory secret. */
    private static void deviceOnAir(String sn, String type, String secret) {
        System.setProperty("simpleconfig.device.sn", sn);
        System.setProperty("simpleconfig.device.type", type);
        System.setProperty("simpleconfig.device.secret", secret);
    }

    /** The serial numbers on the home screen's device list, once it shows them all. */
    private void homeListShows(String... sns) throws Exception {
        // MainActivity loads the list from the cloud, so the adapter is read inside waitFor; shown
        // is cleared each round so stale SNs don't count.
        MainActivity main = open(MainActivity.class, new Intent());
        ListView list = main.findViewById(R.id.lv_device);
        List<String> want = Arrays.asList(sns);
        List<String> shown = new ArrayList<>();
        waitFor(() -> {
            shown.clear();
            // The null check covers polls made before the adapter is set; containsAll lets other
            // devices be listed too.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                shown.add(((DeviceData.DeviceList) list.getAdapter().getItem(i)).getSn());
            return shown.containsAll(want);
        });
    }

    @Test
    public void wifiStepNeedsThePhoneOnTheChosenNetworkAndRemembersItsPassword() {
        BindStep0Activity step0 = open(BindStep0Activity.class, new Intent().putExtra("type", "bind"));
        Spinner ssids = step0.findViewById(R.id.sp_wifi_name);
        assertEquals("home-wifi", ssids.getSelectedItem());
        // Choosing guest while the phone is on home-wifi shows the please_con_wifi2 dialog and
        // starts nothing.
        ssids.setSelection(1);
        type(step0, R.id.et_wifi_pwd, "guestpass");
        click(step0, R.id.btn_next);
        assertEquals(step0.getString(R.string.please_con_wifi2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(next(step0));

        ssids.setSelection(0);
        type(step0, R.id.et_wifi_pwd, "homepass1");
        click(step0, R.id.btn_next);
        Intent setPwd = next(step0);
        assertEquals(BindStepSetPwd.class.getName(), setPwd.getComponent().getClassName());
        assertEquals("home-wifi", setPwd.getStringExtra("wifiName"));
        assertEquals("homepass1", setPwd.getStringExtra("wifiPwd"));

        // from Me: the network's password is filled in, and the step leads to the Wi-Fi send
        BindStep0Activity again = open(BindStep0Activity.class, new Intent().putExtra("type", "connectWifi"));
        assertEquals("homepass1", ((TextView) again.findViewById(R.id.et_wifi_pwd)).getText().toString());
        click(again, R.id.btn_next);
        Intent send = next(again);
        assertEquals(BindR001Activity.class.getName(), send.getComponent().getClassName());
        assertEquals("connectWifi", send.getStringExtra("type"));
        assertEquals("homepass1", send.getStringExtra("wifiPwd"));
    }

    @Test
    public void wifiStepWithOnlyDeviceNetworksInRangeTakesTheConnectedNetworksName() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // When the scan shows only a device network and a blank SSID, the screen falls back to a
        // text field holding the connected network's name.
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("DOG-1234"), scanResult("")));
        BindStep0Activity step0 = open(BindStep0Activity.class, new Intent().putExtra("type", "bind"));
        assertEquals("home-wifi", ((TextView) step0.findViewById(R.id.et_wifi_name)).getText().toString());
        type(step0, R.id.et_wifi_pwd, "homepass1");
        click(step0, R.id.btn_next);
        Intent setPwd = next(step0);
        assertEquals(BindStepSetPwd.class.getName(), setPwd.getComponent().getClassName());
        assertEquals("home-wifi", setPwd.getStringExtra("wifiName"));
    }

    @Test
    public void lockPasswordStepTakesEightCharactersThenTheBindWay() {
        Intent in = new Intent().putExtra("type", "bind").putExtra("wifiName", "home-wifi").putExtra("wifiPwd", "homepass1");
        BindStepSetPwd setPwd = open(BindStepSetPwd.class, in);
        // Seven characters give pwd_less8 and no popup; the lock password must be eight.
        type(setPwd, R.id.et_pwd, "1234567");
        click(setPwd, R.id.btn_next);
        assertEquals(setPwd.getString(R.string.pwd_less8), toast());
        assertNull(setPwd.popupWindow);

        type(setPwd, R.id.et_pwd, "12345678");
        click(setPwd, R.id.btn_next);
        // The popup offers the two bind ways; rl_wifiBind leads to BindR001Activity, rl_qrBind to
        // QRCodeActivity.
        click(setPwd.popupWindow.getContentView(), R.id.rl_wifiBind);
        Intent wifiBind = next(setPwd);
        assertEquals(BindR001Activity.class.getName(), wifiBind.getComponent().getClassName());
        assertEquals("12345678", wifiBind.getStringExtra("lockPwd"));
        assertEquals("home-wifi", wifiBind.getStringExtra("wifiName"));
        // bindTransaction is generated here as exactly thirteen digits.
        assertTrue(wifiBind.getStringExtra("bindTransaction").matches("\\d{13}"));

        BindStepSetPwd again = open(BindStepSetPwd.class, in);
        type(again, R.id.et_pwd, "12345678");
        click(again, R.id.btn_next);
        click(again.popupWindow.getContentView(), R.id.rl_qrBind);
        Intent qrBind = next(again);
        assertEquals(QRCodeActivity.class.getName(), qrBind.getComponent().getClassName());
        assertEquals("12345678", qrBind.getStringExtra("lockPwd"));
    }

    /** What a device reads from the screen: the QR code's bytes, bit-reversed back, split on tabs. */
    private static String[] scanQr(QRCodeActivity qr) throws Exception {
        // The shown code is read back as ARGB pixels and decoded with ZXing.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // ISO-8859-1 maps each byte to one character, so getBytes gives back the raw bytes the app
        // encoded.
        String text = new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.CHARACTER_SET, "ISO-8859-1")).getText();
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        // The app's own reverseBits undoes the bit order it applied before encoding; the bytes are
        // then read as UTF-8.
        QRCodeActivity.reverseBits(bytes, bytes.length);
        return new String(bytes, StandardCharsets.UTF_8).split("\t");
    }

    private void push(String title, String content) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .putExtra(PushMessageReceiver.KEY_MESSAGE, new MiPushMessage(title, content, 1));
        // Calls the app's receiver directly with a receive-message intent, so no push service is
        // involved.
        new MIReceiver().onReceive(app, intent);
    }

    @Test
    public void qrCodeBindEndsOnTheDevicesReplyOrTheCloudsPush() throws Exception {
        QRCodeActivity qr = open(QRCodeActivity.class, bindExtras("bind"));
        String[] code = scanQr(qr);
        // The fields come in this order: phone, lock password followed by AppConfig.appId from
        // index 14, Wi-Fi password, network name.
        assertArrayEquals(new String[]{PHONE, "12345678" + AppConfig.appId.substring(14), "homepass1", "home-wifi"}, code);
        // the first device joins home-wifi, binds to the phone in the code and answers through the SDK
        CloudServer.addDevice("cx0000000021", "cx0000000021", null, true);
        CloudServer.bind("cx0000000021", code[0]);
        // The SDK message carries the phone from the code; on it the QR screen finishes with
        // bind_success.
        ShadowJfgAppJni.sync("cx0000000021", 30001, "{\"telephone\":\"" + code[0] + "\",\"data\":\"0\"}");
        waitFor(qr::isFinishing);
        assertEquals(qr.getString(R.string.bind_success), toast());

        // the second one is reported by the cloud's push
        QRCodeActivity qr2 = open(QRCodeActivity.class, bindExtras("bind"));
        CloudServer.addDevice("cx0000000022", "cx0000000022", null, true);
        CloudServer.bind("cx0000000022", scanQr(qr2)[0]);
        // The qrcodeBind push names the bound SN, which ends the second QR screen without any SDK
        // message.
        push("qrcodeBind", "{\"type\":\"qrcodeBind\",\"sn\":\"cx0000000022\"}");
        waitFor(qr2::isFinishing);
        homeListShows("cx0000000021", "cx0000000022");
    }

    @Test
    public void qrCodeBindRefusalSaysWhetherTheDeviceIsAlreadyYours() throws Exception {
        // The cached deviceList marks cx0000000021 as this user's admin device, so a refusal for
        // it says have_bind, while an unknown SN says has_binded.
        DeviceData.DeviceList mine = new Gson().fromJson("{\"sn\":\"cx0000000021\",\"isAdmin\":\"1\"}", DeviceData.DeviceList.class);
        PrefUtils.putObject(app, "deviceList", new ArrayList<>(Collections.singletonList(mine)));
        QRCodeActivity qr = open(QRCodeActivity.class, bindExtras("bind"));
        push("qrcodeBindFail", "{\"type\":\"qrcodeBindFail\",\"sn\":\"cx0000000021\"}");
        Intent dialog = next(qr);
        assertEquals(DialogUtilsActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(qr.getString(R.string.have_bind), dialog.getStringExtra("message"));
        push("qrcodeBindFail", "{\"type\":\"qrcodeBindFail\",\"sn\":\"cx0000000099\"}");
        assertEquals(qr.getString(R.string.has_binded), next(qr).getStringExtra("message"));
        // A refusal only opens DialogUtilsActivity; the QR screen stays so the user can try again.
        assertFalse(qr.isFinishing());
    }

    @Test
    public void wifiBindSendsTheWifiThenActivatesOrForceBindsTwoDevices() throws Exception {
        deviceOnAir("cx0000000031", "1", "secret-one-0001");
        BindR001Activity first = open(BindR001Activity.class, bindExtras("bind"));
        // The title shows step 3 of 3 with the bind_device text.
        assertEquals(first.getString(R.string.bind_device) + "(3/3)", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        waitFor(first::isFinishing);
        assertEquals(first.getString(R.string.bind_success), toast());
        // The percent label stays at 100% after the screen finishes.
        assertEquals("100%", ((TextView) first.findViewById(R.id.tv_percent)).getText().toString());
        assertEquals(PHONE, CloudServer.device("cx0000000031").get("admin"));

        // a type-2 lock bound to someone else: forcebind, signed with the session token and the device's secret
        CloudServer.addDevice("cx0000000032", "front door", OTHER, false);
        CloudServer.setSecret("cx0000000032", "secret-two-0002");
        deviceOnAir("cx0000000032", "2", "secret-two-0002");
        BindR001Activity second = open(BindR001Activity.class, bindExtras("bind"));
        waitFor(second::isFinishing);
        assertEquals(second.getString(R.string.bind_success), toast());
        assertEquals(PHONE, CloudServer.device("cx0000000032").get("admin"));
        // The send wrote the network name into simpleconfig.device.ssid, proving home-wifi went
        // out.
        assertEquals("home-wifi", System.getProperty("simpleconfig.device.ssid"));
        homeListShows("cx0000000031", "cx0000000032");
    }

    @Test
    public void ofSeveralDevicesOnAirTheOneBeingAddedIsBoundTheWayItsTypeNeeds() throws Exception {
        CloudServer.addDevice("cx0000000062", "back door", OTHER, false);
        CloudServer.setSecret("cx0000000062", "secret-six-0006");
        deviceOnAir("cx0000000062", "2", "secret-six-0006");
        // devSnCache names the SN being added, which is how the screen picks its device out of the
        // two that answer.
        PrefUtils.putString(app, "devSnCache", "cx0000000062");
        ActivityController<BindR001Activity> c = Robolectric.buildActivity(BindR001Activity.class, bindExtras("bind"));
        // a neighbour's type-1 device answers too, listed first; several devices name themselves without their type
        ReflectionHelpers.setField(c.get(), "simpleConfig", new SCLibrary() {
            @Override
            public int rtk_sc_get_connected_sta_num() {
                return 2;
            }

            @Override
            public int rtk_sc_get_connected_sta_info(List<HashMap<String, Object>> devInfo) {
                List<HashMap<String, Object>> ours = new ArrayList<>();
                super.rtk_sc_get_connected_sta_info(ours);
                // The device entry copies the real answer, and the neighbour starts as a copy too,
                // then gets its own name, type 1 and IP, so only the name separates them.
                HashMap<String, Object> device = new HashMap<>(ours.get(0)), neighbour = new HashMap<>(device);
                device.put("Name", "cx0000000062_secret-six-0006");
                neighbour.put("Name", "cx0000000063_secret-other-01");
                neighbour.put("Type", "1");
                neighbour.put("IP", "192.168.1.99");
                devInfo.addAll(Arrays.asList(neighbour, device));
                return 0;
            }
        });
        opened.add(c);
        BindR001Activity bind = c.setup().get();
        waitFor(bind::isFinishing);
        assertEquals(bind.getString(R.string.bind_success), toast());
        // The lock still ends with PHONE as admin, so it was force-bound as type 2 and the type-1
        // neighbour was not activated.
        assertEquals(PHONE, CloudServer.device("cx0000000062").get("admin"));
    }

    @Test
    public void aFailedActivateIsSentAgainTwoSecondsLaterWhileTheScreenGoesOn() throws Exception {
        // The first two activate requests fail, so a bind needs three attempts.
        CloudServer.unavailable("device/activate", 2);
        deviceOnAir("cx0000000042", "1", "secret-one-0001");
        BindR001Activity bind = open(BindR001Activity.class, bindExtras("bind"));
        // The first attempt has used one outage.
        waitFor(() -> CloudServer.outagesLeft("device/activate") == 1);
        // About a second of real time with the looper clock held still: no retry runs, which shows
        // the retry is timed on the main looper.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, CloudServer.outagesLeft("device/activate"));
        // Advancing two seconds fires the second attempt, which uses the last outage.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> CloudServer.outagesLeft("device/activate") == 0);
        // Another two seconds bring the third attempt, which succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(bind::isFinishing);
        assertEquals(bind.getString(R.string.bind_success), toast());
        assertEquals(PHONE, CloudServer.device("cx0000000042").get("admin"));
    }

    @Test
    public void leavingTheBindEndsTheWifiSend() throws Exception {
        System.setProperty("simpleconfig.device.pin", "00000000"); // the device can't read the profile: no answer
        ActivityController<BindR001Activity> c = Robolectric.buildActivity(BindR001Activity.class, bindExtras("bind")).setup();
        // Waits until a thread is inside Configure, then destroys the screen and waits until no
        // thread is.
        waitFor(BindTest::configuring);
        c.pause().stop().destroy();
        waitFor(() -> !configuring());
    }

    private static boolean configuring() {
        // Scans the stack of every live thread for a frame named Configure.
        return Thread.getAllStackTraces().values().stream()
                .anyMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("Configure")));
    }

    @Test
    public void failedActivateRollsTheBindBack() throws Exception {
        // myPhone is a number CloudServer doesn't know, so activation fails with no_register.
        PrefUtils.putString(app, "myPhone", "13700000000");
        deviceOnAir("cx0000000041", "1", "secret-one-0001");
        BindR001Activity bind = open(BindR001Activity.class, bindExtras("bind"));
        waitFor(bind::isFinishing);
        assertEquals(bind.getString(R.string.no_register), toast());
        // The rollback unbinds the SN in the SDK and leaves no device under that number.
        assertTrue(ShadowJfgAppJni.isUnbound("cx0000000041"));
        assertTrue(CloudServer.devicesOf("13700000000").isEmpty());
    }

    @Test
    public void connectWifiSendsTheNewNetworkToABoundDevice() throws Exception {
        CloudServer.addDevice("cx0000000051", "gate", PHONE, false);
        deviceOnAir("cx0000000051", "1", "secret-five-0005");
        Intent in = new Intent().putExtra("type", "connectWifi").putExtra("wifiName", "new-wifi").putExtra("wifiPwd", "newpass12");
        BindR001Activity send = open(BindR001Activity.class, in);
        assertEquals(send.getString(R.string.connect_wifi) + "(3/3)", ((TextView) send.findViewById(R.id.tv_title)).getText().toString());
        waitFor(send::isFinishing);
        assertEquals(send.getString(R.string.bind_success), toast());
        // The send carried the new network name from the extras, not home-wifi.
        assertEquals("new-wifi", System.getProperty("simpleconfig.device.ssid"));
        assertEquals(true, CloudServer.device("cx0000000051").get("online"));
        // The device was already PHONE's; the send brings it online and keeps its admin.
        assertEquals(PHONE, CloudServer.device("cx0000000051").get("admin"));
    }

    @Test
    public void wechatCodeShowsTheOfficialAccountPicture() {
        WXCodeActivity wx = open(WXCodeActivity.class, new Intent());
        assertEquals(wx.getString(R.string.weixin), ((TextView) wx.findViewById(R.id.tv_title)).getText().toString());
        // The image is the gzhcode drawable resource, checked by the resource it was created from.
        assertEquals(R.drawable.gzhcode, shadowOf(((ImageView) wx.findViewById(R.id.iv_qrcode)).getDrawable()).getCreatedFromResId());
        assertEquals(wx.getString(R.string.wx_scan), ((TextView) wx.findViewById(R.id.tv_qrDesc)).getText().toString());
    }

    @Test
    public void bindMessagesListTheLockPasswordResults() throws Exception {
        CloudServer.addDevice("cx0000000061", "gate", PHONE, true);
        CloudServer.addPush("cx0000000061", "modLockPwd", "{\"type\":\"OK\",\"time\":\"2024-05-01 10:00:00\",\"sn\":\"cx0000000061\"}");
        CloudServer.addPush("cx0000000061", "modLockPwd", "{\"type\":\"FAIL\",\"time\":\"2024-05-02 10:00:00\",\"sn\":\"cx0000000061\"}");
        // MsgActivity's static device is set to this SN as admin before the list opens.
        MsgActivity.device = new Gson().fromJson("{\"sn\":\"cx0000000061\",\"isAdmin\":\"1\"}", DeviceData.DeviceList.class);
        PushAndPowerActivity msgs = open(PushAndPowerActivity.class, new Intent().putExtra("position", 0).putExtra("type", "pager"));
        ListView list = msgs.findViewById(R.id.lv_push);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        TextView state = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_state);
        // The FAIL push, added second, is listed first with the fail text; the OK push follows
        // with success.
        assertEquals(msgs.getString(R.string.fail), state.getText().toString());
        assertEquals(msgs.getString(R.string.success),
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_state)).getText().toString());
    }
}

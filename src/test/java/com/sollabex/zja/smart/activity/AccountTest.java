/*
 * Drives the account screens end to end under Robolectric, against CloudServer and the shadowed
 * SDK: log in, the SMS check of an abnormal account, sign-up, password reset, changing the phone
 * or the password, logout, the country picker and the update install. Each test seeds CloudServer
 * users and devices or the login prefs, then opens screens through open. It walks from screen to
 * screen by feeding the intent the last one started to the next, and uses waitFor for answers that
 * arrive on other threads. Prefs, the SDK session and the push account outlive a test, so
 * signedOut clears the last two.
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
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.Tools.CountryActivity;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.service.UpdateService;
import com.sollabex.zja.smart.util.AesUtil;
import com.sollabex.zja.smart.util.FileUriHelper;
import com.sollabex.zja.smart.util.PrefUtils;
import com.talririo.jfgapp.jni.JfgAppCmd;
import com.tencent.android.tpush.XGPushManager;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.yanzhenjie.permission.PermissionActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xutils.common.util.MD5;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.smssdk.SMSSDK;

import stub.cloud.CloudServer;
import stub.sdk.ShadowJfgAppJni;

public class AccountTest extends AppTest {
    /**
     * PWD has seven characters, so it passes the length check that refuses five-character
     * passwords with pwd_less in login and sign-up.
     */
    static final String PHONE = "13800000001", NEW_PHONE = "13900000002", PWD = "secret1";
    /**
     * Granting all four lets LoginActivity open without first starting PermissionActivity; the
     * update test withholds them to go through that screen.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller made by open, kept so destroyScreens can end it; leave removes finished
     * ones early so none is destroyed twice.
     */
    final List<ActivityController<?>> started = new ArrayList<>();

    /** No SDK session or push account is left over from an earlier test. */
    @Before
    public void signedOut() {
        // Runs after AppTest's reset, because JUnit runs superclass @Before methods first; the
        // logout test expects no SDK phone once a session ends.
        JfgAppCmd.getInstance().logout();
        // Unbinds whatever account the push manager holds, so getBoundAccount starts each test
        // unbound.
        XGPushManager.delAccount(app, XGPushManager.getBoundAccount());
    }

    @After
    public void destroyScreens() {
        // The lifecycle calls go in the order a real screen leaves, so onDestroy runs last;
        // screens already destroyed by leave are no longer in the list.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    /** Starts a screen and destroys it after the test, so it leaves EventBus. */
    <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup runs create, start and resume, so the screen's views exist and it has registered
        // itself before the test types or clicks.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        return c.get();
    }

    /** The screen the given one opened; a finished screen is destroyed, as the system would. */
    Intent leave(Activity a) {
        // next pops the intent from the shadow's queue, so each transition may be read only once;
        // the abnormal-account test relies on a second read returning null.
        Intent intent = next(a);
        // Iterates over a copy because removing from started while walking it would throw
        // ConcurrentModificationException.
        for (ActivityController<?> c : new ArrayList<>(started)) {
            // Only a screen that called finish is torn down; one that stays open, such as the
            // login screen reused by assertLogsIn, lives until @After.
            if (c.get() == a && a.isFinishing()) {
                c.pause().stop().destroy();
                started.remove(c);
            }
        }
        return intent;
    }

    static void assertScreen(Class<?> cls, Intent intent) {
        // Compares by class name because the intent carries only the component, not the class
        // object.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    static void waitToast(Activity a, int text) throws Exception {
        // Polls instead of asserting once, since the toast is shown only after a network answer
        // reaches the main looper; waitFor gives up after 1500 rounds of 20 ms, about 30 s.
        waitFor(() -> a.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types the SMS code issued for phone and submits it. */
    static void enterCode(VertifyCodeActivity code, String phone) {
        type(code, R.id.et_code, SMSSDK.lastCode(phone));
        // click idles the main looper, so any code check done on the main thread has already run
        // when this returns.
        click(code, R.id.btn_next);
    }

    /** The prefs the app's login leaves, with a session the cloud knows; returns the token. */
    String loggedIn(String phone, String nick) {
        // CloudServer.signIn hands out a token it maps to phone, so screens that call the cloud
        // with it are accepted as that user.
        String token = CloudServer.signIn(phone);
        PrefUtils.putString(app, "token", token);
        PrefUtils.putString(app, "myPhone", phone);
        // Same JSON shape as the stored login answer, code 0 with telephone, nickname and an empty
        // icon, so profile screens can read the nick.
        PrefUtils.putString(app, "userInfoData",
                "{\"code\":0,\"data\":{\"telephone\":\"" + phone + "\",\"nickname\":\"" + nick + "\",\"icon\":\"\"}}");
        // Both flags are set as a finished login leaves them; the logout tests later read isLogin
        // back as false.
        PrefUtils.putBoolean(app, "isLogin", true);
        PrefUtils.putBoolean(app, "isFirst", false);
        return token;
    }

    /** Each test has its own sdcard: FileProvider forgets the roots it cached in an earlier test. */
    static void mountSdcardWithRelease2() throws Exception {
        // External storage is reported mounted so the app can write to AppConfig.getApkPath and
        // share that file through FileProvider.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps its path strategies in a static map; clearing it makes the next URI
        // use this test's storage root instead of one cached earlier.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // CloudServer offers release code 2 named 2.0 with these notes; the update dialog is
        // expected to show "2.0\nFaster unlock".
        CloudServer.setRelease(2, "2.0", "Faster unlock");
    }

    static void clickDialog(int which) {
        // which is a DialogInterface.BUTTON_* constant; idling afterwards runs the work the click
        // posts. In these flows the negative button is the one that goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The login screen once MyApplication's background thread has initialised the SDK. */
    LoginActivity loginScreen() throws Exception {
        // Without these grants LoginActivity would start PermissionActivity first.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // JfgAppCmd's private flag turns true once the SDK has been initialised on the
        // application's background thread; until then login gets an error code from the SDK.
        Field flag = JfgAppCmd.class.getDeclaredField("flag");
        flag.setAccessible(true);
        waitFor(() -> flag.getBoolean(JfgAppCmd.getInstance()));
        return open(LoginActivity.class, null);
    }

    /**
     * Only submits; callers wait for finishing, a toast or a field error as the case needs.
     */
    LoginActivity logIn(String phone, String pwd) throws Exception {
        LoginActivity login = loginScreen();
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_password, pwd);
        click(login, R.id.btn_login);
        return login;
    }

    @Test
    public void logInOpensTheSdkSessionSignsInAndBindsPush() throws Exception {
        // With this build brand the login is expected to send a set-account push command, checked
        // at the end of the test.
        ShadowBuild.setBrand("Xiaomi");
        CloudServer.addUser(PHONE, PWD, "Ann");
        CloudServer.addDevice("SN0001", "Door", PHONE, true);
        LoginActivity login = logIn(PHONE, PWD);
        waitFor(login::isFinishing);
        assertScreen(MainActivity.class, next(login));
        assertTrue(PrefUtils.getBoolean2(app, "isLogin", false));
        assertEquals(PHONE, CloudServer.phoneOfToken(PrefUtils.getString2(app, "token", "")));
        assertEquals("Ann", PrefUtils.getString2(app, "myNick", ""));
        assertEquals(PHONE, PrefUtils.getString2(app, "myPhone", ""));
        // syToken is JSON encrypted with the app's default AES key; once decrypted its username
        // must be the phone.
        JSONObject token = new JSONObject(AesUtil.decryptWithDefaultKey(PrefUtils.getString2(app, "syToken", "")));
        assertEquals(PHONE, token.getString("username"));
        // syID is the MD5 of "acme" followed by the phone, for example md5("acme13800000001").
        assertEquals(MD5.md5("acme" + PHONE), PrefUtils.getString2(app, "syID", ""));
        assertEquals(PHONE, ShadowJfgAppJni.loggedInPhone());
        // The device list comes after the screen has started finishing, so uuids is polled; one
        // bound device gives "[SN0001]".
        waitFor(() -> login.uuids != null);
        assertEquals("[SN0001]", String.valueOf(login.uuids));
        boolean miPushAccount = false;
        // Any one broadcast suffices: |= keeps the flag true once a set-account command naming
        // PHONE is seen.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            MiPushCommandMessage m = (MiPushCommandMessage) sent.getSerializableExtra(PushMessageReceiver.KEY_COMMAND);
            miPushAccount |= m != null && m.getCommand().equals("set-account") && m.getCommandArguments().contains(PHONE);
        }
        assertTrue(miPushAccount);
    }

    @Test
    public void loginRefusesABadPhoneAShortPasswordAndAWrongPassword() throws Exception {
        CloudServer.addUser(PHONE, PWD, "Ann");
        // "12ab" fails the local phone check, so the error goes on the TextInputLayout and nothing
        // is sent.
        LoginActivity login = logIn("12ab", PWD);
        assertEquals(login.getString(R.string.input_true_phone),
                ((TextInputLayout) login.findViewById(R.id.phoneLayout)).getError());
        type(login, R.id.et_phone, PHONE);
        type(login, R.id.et_password, "12345");
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.pwd_less),
                ((TextInputLayout) login.findViewById(R.id.passwordLayout)).getError());
        // Neither local refusal reaches the cloud, so the static spinner was never created.
        assertNull(LoginActivity.progressDialog);
        type(login, R.id.et_password, "wrong12");
        click(login, R.id.btn_login);
        // Only this third attempt reaches the cloud; the wrong password comes back as the
        // passworderro2 toast and the spinner is dismissed.
        waitToast(login, R.string.passworderro2);
        assertFalse(LoginActivity.progressDialog.isShowing());
        assertFalse(login.isFinishing());
        // No token is saved when the cloud refuses.
        assertEquals("", PrefUtils.getString2(app, "token", ""));
    }

    @Test
    public void loginRefusedByTheSdkSaysItFailedWithoutLeavingASpinner() throws Exception {
        CloudServer.addUser(PHONE, PWD, "Ann");
        LoginActivity login = loginScreen();
        Field flag = JfgAppCmd.class.getDeclaredField("flag");
        flag.setAccessible(true);
        flag.setBoolean(JfgAppCmd.getInstance(), false); // the SDK answers openLogin with 163, as before its init
        // The finally restores the flag on the shared JfgAppCmd instance, so later tests still see
        // an initialised SDK.
        try {
            type(login, R.id.et_phone, PHONE);
            type(login, R.id.et_password, PWD);
            click(login, R.id.btn_login);
            // Checked right after the click with no wait, because the SDK refusal is handled on
            // the main thread during the click.
            assertEquals(login.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
            assertFalse(LoginActivity.progressDialog != null && LoginActivity.progressDialog.isShowing());
            assertFalse(login.isFinishing());
        } finally {
            flag.setBoolean(JfgAppCmd.getInstance(), true);
        }
    }

    @Test
    public void anAbnormalAccountIsVerifiedBySmsThenLoggedIn() throws Exception {
        CloudServer.addUser(PHONE, PWD, "Ann");
        CloudServer.addDevice("SN0001", "Door", PHONE, true);
        // CloudServer now answers this account's login with an account error, which the app shows
        // as a dialog instead of opening the main screen.
        CloudServer.markAbnormal(PHONE);
        LoginActivity login = logIn(PHONE, PWD);
        // the login spinner is an AlertDialog too, shown first
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && screenText(ShadowAlertDialog.getLatestAlertDialog()
                .getWindow().getDecorView()).contains(login.getString(R.string.account_error)));
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        VertifyPhoneActivity phone = open(VertifyPhoneActivity.class, leave(login));
        // A number other than the account's own is refused with the input_true_phone toast before
        // any SMS.
        type(phone, R.id.et_phone, "13800000009");
        click(phone, R.id.btn_next);
        assertEquals(phone.getString(R.string.input_true_phone), ShadowToast.getTextOfLatestToast());
        type(phone, R.id.et_phone, PHONE);
        click(phone, R.id.btn_next);
        VertifyCodeActivity code = open(VertifyCodeActivity.class, leave(phone));
        // "0000" is not the issued code, so the screen stays and shows code_error.
        type(code, R.id.et_code, "0000");
        click(code, R.id.btn_next);
        assertEquals(code.getString(R.string.code_error), ShadowToast.getTextOfLatestToast());
        enterCode(code, PHONE);
        waitFor(code::isFinishing);
        assertScreen(MainActivity.class, next(code));
        // The first next consumed the MainActivity intent; a second read being null shows that
        // only one start happened.
        assertNull(next(code)); // the main screen opens once
        assertTrue(PrefUtils.getBoolean2(app, "isLogin", false));
        assertEquals("Ann", PrefUtils.getString2(app, "myNick", ""));
        // getbinddevex and getinfo run side by side: the device list may land after the main screen opens
        waitFor(() -> PrefUtils.getInt2(app, "deviceSize", 0) == 1);
        // The device pref holds a whole DeviceList object, read back through PrefUtils.getObject.
        assertEquals("SN0001", ((DeviceData.DeviceList) PrefUtils.getObject(app, "device")).getSn());
        assertEquals(PHONE, XGPushManager.getBoundAccount());
    }

    @Test
    public void registerChecksThePhoneVerifiesItBySmsAndSignsUp() throws Exception {
        CloudServer.addUser(PHONE, PWD, "Ann");
        LoginActivity login = loginScreen();
        // The register link opens the phone check; an existing number is refused with
        // have_register only after the cloud answers, hence waitToast.
        click(login, R.id.tv_register);
        VertifyPhoneActivity phone = open(VertifyPhoneActivity.class, next(login));
        type(phone, R.id.et_phone, PHONE);
        click(phone, R.id.btn_next);
        waitToast(phone, R.string.have_register);
        type(phone, R.id.et_phone, NEW_PHONE);
        click(phone, R.id.btn_next);
        // The phone screen finishes only once the cloud reports the new number as free.
        waitFor(phone::isFinishing);
        VertifyCodeActivity code = open(VertifyCodeActivity.class, leave(phone));
        enterCode(code, NEW_PHONE);
        RegisterActivity register = open(RegisterActivity.class, leave(code));
        type(register, R.id.et_register_nick, "Bob");
        // Five characters are refused with pwd_less, the same rule as on login.
        type(register, R.id.et_register_password, "12345");
        click(register, R.id.btn_register);
        assertEquals(register.getString(R.string.pwd_less), ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_register_password, "newpwd1");
        click(register, R.id.btn_register);
        waitFor(register::isFinishing);
        assertEquals(register.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        // The login screen opened at the start is still live and is reused to prove the new
        // account and password work; the registered nick Bob is then saved.
        assertLogsIn(login, NEW_PHONE, "newpwd1");
        assertEquals("Bob", PrefUtils.getString2(app, "myNick", ""));
    }

    /**
     * Passes only if the cloud maps the saved token to phone, not just because the screen
     * finished.
     */
    void assertLogsIn(LoginActivity login, String phone, String pwd) throws Exception {
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_password, pwd);
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        assertEquals(phone, CloudServer.phoneOfToken(PrefUtils.getString2(app, "token", "")));
    }

    @Test
    public void aForgottenPasswordIsResetAfterAnSmsCheck() throws Exception {
        CloudServer.addUser(PHONE, PWD, "Ann");
        LoginActivity login = loginScreen();
        click(login, R.id.tv_find_password);
        VertifyPhoneActivity phone = open(VertifyPhoneActivity.class, next(login));
        type(phone, R.id.et_phone, PHONE);
        click(phone, R.id.btn_next);
        // The reset path sends the same phone and code screens on to FindPasswordActivity instead
        // of RegisterActivity.
        VertifyCodeActivity code = open(VertifyCodeActivity.class, leave(phone));
        enterCode(code, PHONE);
        FindPasswordActivity find = open(FindPasswordActivity.class, leave(code));
        type(find, R.id.et_new_password, "newpwd1");
        type(find, R.id.et_again_new_password, "newpwd1");
        click(find, R.id.btn_find_password);
        waitFor(find::isFinishing);
        assertEquals(find.getString(R.string.find_pwd_success), ShadowToast.getTextOfLatestToast());
        assertLogsIn(login, PHONE, "newpwd1");
    }

    @Test
    public void changingThePhoneVerifiesBothNumbersThenLogsOut() throws Exception {
        CloudServer.addUser(PHONE, PWD, "Ann");
        // The token is kept so the test can see the cloud move this same session to the new
        // number.
        String token = loggedIn(PHONE, "Ann");
        PersionActivity profile = open(PersionActivity.class, null);
        click(profile, R.id.tv_phone);
        // The profile first asks for confirmation; the negative button goes on to the phone check.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        VertifyPhoneActivity old = open(VertifyPhoneActivity.class, next(profile));
        type(old, R.id.et_phone, PHONE);
        click(old, R.id.btn_next);
        VertifyCodeActivity oldCode = open(VertifyCodeActivity.class, leave(old));
        enterCode(oldCode, PHONE);
        Intent again = leave(oldCode);
        // After the old number is proven, the code screen reopens the phone screen with type
        // changePhoneAgain for the new number.
        assertEquals("changePhoneAgain", again.getStringExtra("type"));
        VertifyPhoneActivity fresh = open(VertifyPhoneActivity.class, again);
        type(fresh, R.id.et_phone, NEW_PHONE);
        click(fresh, R.id.btn_next);
        VertifyCodeActivity newCode = open(VertifyCodeActivity.class, leave(fresh));
        enterCode(newCode, NEW_PHONE);
        waitFor(() -> NEW_PHONE.equals(CloudServer.phoneOfToken(token)));
        // A true default means a missing key counts as still logged in, so only an explicit false
        // ends the wait.
        waitFor(() -> !PrefUtils.getBoolean2(app, "isLogin", true));
        assertScreen(SplashActivity.class, next(newCode));
        assertEquals(newCode.getString(R.string.change_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changingThePasswordChecksTheOldOneThenLogsOut() throws Exception {
        CloudServer.addUser(PHONE, PWD, "Ann");
        loggedIn(PHONE, "Ann");
        PersionActivity profile = open(PersionActivity.class, null);
        click(profile, R.id.rl_changePwd);
        ChangePwdActivity change = open(ChangePwdActivity.class, next(profile));
        type(change, R.id.et_old_password, "wrong12");
        type(change, R.id.et_new_password, "newpwd1");
        type(change, R.id.et_again_new_password, "newpwd1");
        click(change, R.id.btn_change_pwd);
        // A wrong old password leaves the session in place; isLogin stays true.
        waitToast(change, R.string.passworderro);
        assertTrue(PrefUtils.getBoolean2(app, "isLogin", false));
        type(change, R.id.et_old_password, PWD);
        click(change, R.id.btn_change_pwd);
        waitFor(() -> !PrefUtils.getBoolean2(app, "isLogin", true));
        assertEquals(change.getString(R.string.change_pwd_success), ShadowToast.getTextOfLatestToast());
        Intent splash = next(change);
        assertScreen(SplashActivity.class, splash);
        // The splash screen started after logout sends the user to login, since isLogin is now
        // false.
        assertScreen(LoginActivity.class, next(open(SplashActivity.class, splash)));
        assertLogsIn(loginScreen(), PHONE, "newpwd1");
    }

    @Test
    public void logoutEndsTheSessionsClearsTheAccountAndRestartsAtLogin() throws Exception {
        CloudServer.addUser(PHONE, PWD, "Ann");
        // Set before logging in; the splash at the end is expected to lead to LoginActivity.
        PrefUtils.putBoolean(app, "isFirst", false);
        // Logging in through the UI sets up a real SDK session and push binding, which logout must
        // then end.
        waitFor(logIn(PHONE, PWD)::isFinishing);
        String token = PrefUtils.getString2(app, "token", "");
        // A cached device is seeded so the test can see logout clear it.
        PrefUtils.putObject(app, "device", new Gson().fromJson("{\"sn\":\"SN0001\"}", DeviceData.DeviceList.class));
        PersionActivity profile = open(PersionActivity.class, null);
        click(profile, R.id.btn_logout);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // The cloud forgets the token only once the logout request has been sent, so this is
        // polled.
        waitFor(() -> CloudServer.phoneOfToken(token) == null);
        assertNull(ShadowJfgAppJni.loggedInPhone());
        assertNull(XGPushManager.getBoundAccount());
        assertFalse(PrefUtils.getBoolean2(app, "isLogin", true));
        assertEquals("", PrefUtils.getString2(app, "userInfoData", ""));
        assertNull(PrefUtils.getObject(app, "device"));
        Intent splash = next(profile);
        assertScreen(SplashActivity.class, splash);
        assertScreen(LoginActivity.class, next(open(SplashActivity.class, splash)));
    }

    @Test
    public void theCountryPickerSetsTheDialingCode() {
        // Any type other than register skips the registered-number check.
        VertifyPhoneActivity phone = open(VertifyPhoneActivity.class, new Intent().putExtra("type", "findPassword"));
        click(phone, R.id.tv_countryCode);
        ShadowActivity.IntentForResult pick = shadowOf(phone).getNextStartedActivityForResult();
        // The picker is started for result with request code 12, which the phone screen matches
        // when the result comes back.
        assertEquals(12, pick.requestCode);
        CountryActivity country = open(CountryActivity.class, pick.intent);
        // CountryActivity's layout puts a ListView as the content's first child.
        ListView list = (ListView) ((ViewGroup) country.findViewById(android.R.id.content)).getChildAt(0);
        // In this list the item at position 5 carries dialing code +44.
        list.performItemClick(null, 5, 5);
        assertTrue(country.isFinishing());
        // Activities built separately don't pass results to each other, so the picker's result is
        // handed to the phone screen by hand.
        shadowOf(phone).receiveResult(pick.intent, shadowOf(country).getResultCode(), shadowOf(country).getResultIntent());
        assertEquals("+44", ((TextView) phone.findViewById(R.id.tv_countryCode)).getText().toString());
        type(phone, R.id.et_phone, PHONE);
        click(phone, R.id.btn_next);
        // The extra carries the code without the plus sign, so +44 becomes "44".
        assertEquals("44", next(phone).getStringExtra("countryCode"));
    }

    @Test
    public void loginAsksForPermissionsThenDownloadsAndInstallsANewRelease() throws Exception {
        mountSdcardWithRelease2();
        // No permissions are granted yet, so LoginActivity's first start is the permission screen.
        LoginActivity login = open(LoginActivity.class, null);
        Intent ask = next(login);
        assertScreen(PermissionActivity.class, ask);
        PermissionActivity permission = open(PermissionActivity.class, ask);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // new int[4] is four zeros, and 0 is PackageManager.PERMISSION_GRANTED, so all four
        // permissions come back granted.
        permission.onRequestPermissionsResult(1, PERMISSIONS, new int[4]);
        // Clears intents queued so far, so later reads see only what the update flow starts.
        shadowOf(app).clearNextStartedActivities();
        // The update dialog comes once the release check to CloudServer answers on another thread.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(screenText(dialog).contains("2.0\nFaster unlock"));
        click(dialog, R.id.dialog_ensure);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        // Robolectric doesn't run a service that was only started, so the test builds it and
        // delivers the start command itself.
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        Intent[] offer = new Intent[1];
        // A one-cell array lets the lambda keep the intent, since a captured local must be
        // effectively final; the service starts it after the download ends.
        waitFor(() -> (offer[0] = shadowOf(app).getNextStartedActivity()) != null);
        View progress = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(screenText(progress).contains("100%"));
        File apk = (File) offer[0].getSerializableExtra("result");
        // The downloaded file is passed as a serializable extra named result and must sit at the
        // app's APK path.
        assertEquals(AppConfig.getApkPath(), apk.getPath());
        DialogUtilsActivity install = open(DialogUtilsActivity.class, offer[0]);
        click(install, R.id.dialog_ensure);
        Intent view = next(login);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(FileUriHelper.getUri(app, apk), view.getData());
        // The install intent must use a content URI from FileProvider, not a file URI.
        assertEquals("content", view.getData().getScheme());
    }

    @Test
    public void aboutOffersAReleaseAlreadyDownloadedForInstall() throws Exception {
        mountSdcardWithRelease2();
        File apk = new File(AppConfig.getApkPath());
        // Downloads the APK from CloudServer into the app's APK path so AboutActivity finds a
        // release already on the card.
        try (InputStream in = new URL(CloudServer.start().baseUrl() + "/download/smart.apk").openStream()) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        PackageInfo info = new PackageInfo();
        info.versionName = "2.0";
        // The package manager now reports versionName 2.0 for that file, which is how the About
        // screen tells it is newer.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        AboutActivity about = open(AboutActivity.class, null);
        // The version label fills in asynchronously, so it is polled until it reads 2.0.
        waitFor(() -> "2.0".equals(((TextView) about.findViewById(R.id.tv_new_versionCode)).getText().toString()));
        click(about, R.id.rl_new_versionCode);
        DialogUtilsActivity install = open(DialogUtilsActivity.class, next(about));
        click(install, R.id.dialog_ensure);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(FileUriHelper.getUri(app, apk), view.getData());
    }
}

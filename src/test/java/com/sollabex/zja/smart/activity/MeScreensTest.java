/*
 * Robolectric tests that drive the Me tab's screens and check each result both on screen and in
 * CloudServer's data, read back through the same addresses the app posts to. Before every test,
 * loginAsAdmin seeds data and logs in the admin, and its token is shared by info() and the logout
 * test. Screen input goes in through AppTest's helpers: clicks, typed text and faked activity
 * results. Work the app does off the main thread, such as uploads, downloads and server replies,
 * is awaited with waitFor polls rather than checked at once. Install and upgrade prompts are
 * checked through EventBus events, and the update download by running UpdateService by hand.
 */
package com.sollabex.zja.smart.activity;

import static com.sollabex.zja.smart.activity.Household.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.service.UpdateService;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.StorageUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import stub.cloud.CloudServer;
import stub.sdk.ShadowJfgAppJni;

/** The screens of the Me tab: profile, about (with the update and its prompts), help and feedback. */
public class MeScreensTest extends AppTest {
    /**
     * The admin's session token; it is set anew before every test, so each test starts from a
     * fresh login.
     */
    private String token;

    /**
     * Runs before each test, so every test sees the seeded data and a logged-in admin.
     */
    @Before
    public void loginAsAdmin() throws Exception {
        seed();
        token = login(ADMIN);
        // The camera permission is granted on the application shadow ahead of time, so screens
        // that check it find it already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Reads the logged-in user's record from CloudServer with the current token and returns its
     * data object, so tests can see that a change reached the server and not only the screen.
     */
    private JSONObject info() throws Exception {
        return new JSONObject(post(AppConfig.getUserInfoUrl, "token=" + token)).getJSONObject("data");
    }

    /**
     * Opens the profile row, types the value into the shared input field and returns the newest
     * toast's text; tests read it only for rejected values, where it carries the validation
     * message.
     */
    private static String edit(Activity act, int field, String value) {
        click(act, field);
        enter(R.id.et_input, value);
        return ShadowToast.getTextOfLatestToast();
    }

    /** A picture, as the gallery or the crop screen leaves it. */
    private static Uri picture(File file) throws Exception {
        // The crop output path handed out by the app may point into a folder that does not exist
        // yet, so it is created first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 64 by 48 JPEG at quality 90 is written, so any code that decodes the picked
            // or cropped file gets a valid image.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void theProfileChangesNickAndEmail() throws Exception {
        PersionActivity act = start(PersionActivity.class, null);
        View screen = act.getWindow().getDecorView();
        assertEquals("Alice", text(screen, R.id.tv_nick));
        assertEquals(act.getString(R.string.set_email), text(screen, R.id.tv_email));
        // The ten-character nick is refused with the nick_than8 message, while the four-letter
        // nick on the next line is accepted.
        assertEquals(act.getString(R.string.nick_than8), edit(act, R.id.tv_nick, "Alexandra9"));
        edit(act, R.id.tv_nick, "Ally");
        // The label changes only after the cloud has answered, so the test polls instead of
        // asserting at once.
        waitFor(() -> "Ally".equals(text(screen, R.id.tv_nick)));
        assertEquals("Ally", info().getString("nickname"));
        // A value without an @ is refused with the input_email message before anything is sent.
        assertEquals(act.getString(R.string.input_email), edit(act, R.id.tv_email, "ally.mail"));
        edit(act, R.id.tv_email, "ally@mail.example");
        waitFor(() -> "ally@mail.example".equals(text(screen, R.id.tv_email)));
        assertEquals("ally@mail.example", info().getString("email"));
    }

    @Test
    public void theProfileUploadsACroppedAvatar() throws Exception {
        PersionActivity act = start(PersionActivity.class, null);
        click(act, R.id.iv_icon);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // gallery
        // The first result request after choosing the gallery is the picker; the test answers it
        // with its own picture.
        IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        Uri picked = picture(new File(act.getCacheDir(), "holiday.jpg"));
        // Returning the picked Uri should make the app start a crop request on that same Uri,
        // which the next two lines check.
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        // No crop app runs, so the test writes the cropped picture itself at the EXTRA_OUTPUT path
        // the app chose, then reports success.
        picture(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(act).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // The upload runs in the background; the cloud's icon field turns non-empty once it has
        // stored the avatar.
        waitFor(() -> !info().getString("icon").isEmpty());
        // the Me tab's header shows the avatar, from its https address, as its background
        MainActivity main = start(MainActivity.class, new Intent());
        click(main, R.id.rb_mePager);
        ImageView top = main.fragments.get(0).getView().findViewById(R.id.iv_top);
        waitFor(() -> top.getDrawable() instanceof BitmapDrawable);
        // The avatar file is only 64 pixels wide, so a bitmap as wide as the display shows the
        // header scaled it to the screen width.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, ((BitmapDrawable) top.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theProfileOpensTheBigAvatarAndThePasswordScreenAndLogsOut() throws Exception {
        // The SDK login lets the test see logout clear ShadowJfgAppJni's logged-in phone.
        sdkLogin(ADMIN);
        PersionActivity act = start(PersionActivity.class, null);
        click(act, R.id.rl_icon);
        assertEquals(BigIconActivity.class.getName(), next(act).getComponent().getClassName());
        click(act, R.id.rl_changePwd);
        assertEquals(ChangePwdActivity.class.getName(), next(act).getComponent().getClassName());
        click(act, R.id.btn_logout);
        // android.R.id.button2 is the dialog's negative button, which confirms the logout here.
        click(dialog(), android.R.id.button2);
        assertEquals(SplashActivity.class.getName(), next(act).getComponent().getClassName());
        // The default is true, so reading false shows the app wrote false, not that the key is
        // merely missing.
        assertFalse(PrefUtils.getBoolean2(act, "isLogin", true));
        assertNull(ShadowJfgAppJni.loggedInPhone());
        assertTrue(act.isFinishing());
        // Ending the session on the server is asynchronous, so the test polls until the token no
        // longer maps to a phone.
        waitFor(() -> CloudServer.phoneOfToken(token) == null);
    }

    /**
     * Publishes release 2 as "1.1" with its notes before the screen starts, so the version check
     * finds something newer than the installed 1.0.
     */
    private static AboutActivity about() {
        CloudServer.setRelease(2, "1.1", "Faster unlocking");
        return start(AboutActivity.class, new Intent().putExtra("type", "about"));
    }

    @Test
    public void aboutShowsTheAppAndTheAgreementAndDownloadsTheUpdate() throws Exception {
        AboutActivity act = about();
        View screen = act.getWindow().getDecorView();
        // Name and version are joined into one string, so a single assertion checks both labels.
        assertEquals(act.getString(R.string.app_name) + "\n1.0", text(screen, R.id.tv_softName) + "\n" + text(screen, R.id.tv_versionCode));
        waitFor(() -> "1.1".equals(text(screen, R.id.tv_new_versionCode)));
        click(act, R.id.rl_agreement);
        assertEquals(AgreementActivity.class.getName(), next(act).getComponent().getClassName());
        click(act, R.id.rl_new_versionCode);
        assertTrue(screenText(dialog()).contains("Faster unlocking"));
        click(dialog(), R.id.dialog_ensure);
        // Confirming only asks for UpdateService; Robolectric does not run started services, so
        // the test builds one from the captured intent and starts it itself.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        waitFor(() -> text(dialog(), R.id.tv_downloading).endsWith("100%"));
        // The whole download must be saved at the apk path: 64 × 1024 = 65536 bytes.
        assertEquals(64 * 1024, new File(AppConfig.getApkPath()).length());
        // When the download ends, the app starts the install prompt tested below, carrying
        // install_new_version as its message.
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(act.getString(R.string.install_new_version), prompt.getStringExtra("message"));
    }

    @Test
    public void tenQuickTapsOnTheLogoOpenWifiSetup() {
        AboutActivity act = about();
        // The loop has no pauses, so the taps count as quick; nine of them open nothing.
        for (int i = 0; i < 9; i++) click(act, R.id.iv_logo);
        assertNull(next(act));
        click(act, R.id.iv_logo);
        assertEquals("connectWifi", next(act).getStringExtra("type"));
    }

    /**
     * Starts DialogUtilsActivity with a message resolved from a string resource and an optional
     * apk File as the "result" extra; null means no file.
     */
    private static DialogUtilsActivity prompt(int message, File apk) {
        return start(DialogUtilsActivity.class, new Intent().putExtra("message",
                RuntimeEnvironment.getApplication().getString(message)).putExtra("result", apk));
    }

    /** Stands where MainActivity listens for the install answer. */
    public static class Listener {
        /**
         * Tag and message joined by a space, for example "installApk ensure".
         */
        String answer;

        @Subscribe
        public void on(MsgEvent e) {
            answer = e.getTag() + " " + e.getMsg();
        }
    }

    @Test
    public void theInstallPromptsStartTheInstallerOrAnswerThroughTheBus() {
        // With an apk file, confirming starts the package installer on that file and closes the
        // prompt.
        DialogUtilsActivity act = prompt(R.string.update_new_version, new File(AppConfig.getApkPath()));
        click(act, R.id.dialog_ensure);
        Intent install = next(act);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("/smart.apk"));
        assertTrue(act.isFinishing());

        Listener listener = new Listener();
        // The default bus is shared by the whole process, so the listener is registered only
        // around the one click it must hear.
        EventBus.getDefault().register(listener);
        // Without a file, confirming starts nothing and posts the answer on the bus instead.
        click(prompt(R.string.install_new_version, null), R.id.dialog_ensure);
        assertEquals("installApk ensure", listener.answer);
        EventBus.getDefault().unregister(listener);
    }

    @Test
    public void theDeviceUpgradePromptFollowsTheProgress() {
        DialogUtilsActivity act = prompt(R.string.device_start_ungrade, null);
        assertEquals(View.VISIBLE, act.findViewById(R.id.pb_progress).getVisibility());
        EventBus.getDefault().post(new MsgEvent("42", "upgradeProgress"));
        // A progress of 42 shows device_upgrading, a full-width colon and "42%"; a progress of 100
        // switches to the end message.
        assertEquals(act.getString(R.string.device_upgrading) + "：42%", text(act.getWindow().getDecorView(), R.id.message));
        EventBus.getDefault().post(new MsgEvent("100", "upgradeProgress"));
        assertEquals(act.getString(R.string.device_end_ungrade), text(act.getWindow().getDecorView(), R.id.message));
    }

    /**
     * The String form of shouldInterceptRequest used below is deprecated in the Android SDK.
     */
    @SuppressWarnings("deprecation")
    @Test
    public void helpLoadsTheManualAndOnlyItsOwnSites() {
        // Only onCreate is run; the manual URL is loaded without resuming the activity.
        HelpActivity act = Robolectric.buildActivity(HelpActivity.class).create().get();
        WebView web = act.findViewById(R.id.wv_web);
        assertEquals("http://www.homeguard.example/page/app/manual.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A null response lets the WebView load the request normally, while a non-null one
        // replaces it, so hosts outside the manual's own site are cut off.
        assertNull(client.shouldInterceptRequest(web, "http://www.homeguard.example/page/app/img/lock.png"));
        assertNotNull(client.shouldInterceptRequest(web, "http://ads.tracker.example/pixel.gif"));
    }

    /** The newest of the user's messages in the cloud's feedback thread. */
    private static JSONObject lastSent() throws Exception {
        // The tests read content, sn and pictures from this entry to see what the last send
        // carried.
        return new JSONObject(post(AppConfig.getFeedbackReplyUrl, "telephone=" + ADMIN)).getJSONArray("data").getJSONObject(0);
    }

    private static String row(ListView list, int row) {
        // Builds a fresh row from the adapter rather than reading a drawn child, so any row can be
        // read whether it is shown or not.
        return text(list.getAdapter().getView(row, null, list), R.id.tv_content);
    }

    @Test
    public void theFeedbackThreadShowsRepliesAndRefreshesOnPull() throws Exception {
        // The user's message and one reply exist before the screen opens, so the thread starts
        // with two rows in that order.
        post(AppConfig.feedbackUploadUrl, "telephone=" + ADMIN + "&content=Door+sticks");
        CloudServer.addFeedbackReply(ADMIN, "We are on it");
        Feedback2Activity act = start(Feedback2Activity.class, null);
        ListView list = act.findViewById(R.id.lv_message);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Door sticks\nWe are on it", row(list, 0) + "\n" + row(list, 1));
        CloudServer.addFeedbackReply(ADMIN, "Fixed in 1.1");
        SwipeRefreshLayout swipe = act.findViewById(R.id.swipe_ly);
        // A pull gesture is not simulated; the private listener is read by reflection and called
        // just as a pull would call it, after turning the spinner on.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Fixed in 1.1", row(list, 2));
        // Once the new reply has loaded, the app must have turned the spinner off itself.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void theFeedbackThreadSendsTextAndOpensThePickerAndTheLongForm() throws Exception {
        Feedback2Activity act = start(Feedback2Activity.class, null);
        click(act, R.id.iv_more);
        // The more button opens the picker with request code 23.
        assertEquals(23, shadowOf(act).getNextStartedActivityForResult().requestCode);
        click(act, R.id.btn_send_feed);
        assertEquals(FeedbackActivity.class.getName(), next(act).getComponent().getClassName());
        // The send button stays hidden until text is typed.
        assertEquals(View.GONE, act.findViewById(R.id.btn_send).getVisibility());
        type(act, R.id.et_textMsg, "The bell is quiet");
        click(act, R.id.btn_send);
        waitFor(act::isFinishing);
        assertEquals("The bell is quiet", lastSent().getString("content"));
    }

    @Test
    public void theLongFeedbackSendsPhotosAndTodaysLog() throws Exception {
        // Today's log, named by the yyyy-MM-dd date under Smart/log on external storage, is what
        // the send should pick up.
        File log = new File(Environment.getExternalStorageDirectory(),
                "Smart/log/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "app started\n".getBytes("UTF-8"));
        FeedbackActivity act = start(FeedbackActivity.class, null);
        type(act, R.id.et_sn, SN);
        // A serial number alone is not enough: with no advice text, commit is refused with the
        // input_feed message.
        click(act, R.id.btn_commit);
        assertEquals(act.getString(R.string.input_feed), ShadowToast.getTextOfLatestToast());
        GridView photos = act.findViewById(R.id.gv_photo);
        // Cell 0 of the empty photo grid holds the add control.
        click(photos.getAdapter().getView(0, null, photos), R.id.iv_memberAdd);
        IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        Uri door = picture(new File(act.getCacheDir(), "door.jpg"));
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(door));
        // The grid grows from one cell to two once the picked photo is added.
        waitFor(() -> ((GridView) act.findViewById(R.id.gv_photo)).getAdapter().getCount() == 2);
        type(act, R.id.et_advice, "The lock beeps twice");
        click(act, R.id.btn_commit);
        waitFor(act::isFinishing);
        JSONObject sent = lastSent();
        assertEquals("The lock beeps twice " + SN, sent.getString("content") + " " + sent.getString("sn"));
        assertTrue(sent.getString("pictures").contains("/download/fb_"));
        // After the send, a copy named with "2" before ".log" lies beside today's log.
        assertTrue(new File(log.getParent(), log.getName().replace(".log", "2.log")).isFile());
        // the photo was a file to upload, not a snapshot: Local files still opens
        assertEquals(0, StorageUtils.getInstance().getPictureDir().list((d, n) -> n.startsWith("advice")).length);
        start(LocalFileActivity.class, null);
    }
}

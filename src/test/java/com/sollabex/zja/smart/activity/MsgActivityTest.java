/*
 * Robolectric tests of the message centre for one device, on a tall screen so that a whole page of
 * rows is drawn. Before each test, seed stores a user, an admin device and 32 messages in
 * CloudServer, then logs in over HTTP and writes the session into preferences. Those 32 messages
 * are 25 alarms of types 25, 6 and 51, four doorbell calls of type 7, and three unlocks of types
 * 11, 12 and 14. open starts MsgActivity and waits until the first alarm page of 20, all 4
 * doorbell rows and all 3 unlock rows have loaded. The static helpers find a list on whichever
 * page holds it, read the drawn rows, switch tabs, tick rows, press dialog buttons and count
 * messages left in the cloud. Most of them idle the main looper, so work posted by a click has run
 * before the next check.
 */
package com.sollabex.zja.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.pager.BasePager;
import com.sollabex.zja.smart.util.PrefUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;

import stub.cloud.CloudServer;

/**
 * The tall screen lets all 20 rows of an alarm page be laid out as children, which rows() and
 * check() read by position.
 */
@Config(qualifiers = "h1600dp")
public class MsgActivityTest extends AppTest {
    static final String PHONE = "13800000001", SN = "200000000001";

    /**
     * Runs before every test; AppConfig's static settings and flags are reset here to known values
     * before anything starts.
     */
    @Before
    public void seed() throws Exception {
        CloudServer.addUser(PHONE, "secret1", "Ann");
        CloudServer.addDevice(SN, "Front door", PHONE, true);
        AppConfig.messageSettings.clear();
        AppConfig.isPushEnabled = AppConfig.isSslEnabled = AppConfig.isUpdating = false;
        // alarm tab: 25 messages (two pages) of three types; doorbell: 4; unlock: 3 of several kinds
        String files = "//127.0.0.1:" + CloudServer.start().httpsPort + "/app/download/";
        // Messages are listed newest first, so the first alarm page is type 51, type 6, then low
        // battery from 23% down to 6%.
        for (int i = 1; i <= 23; i++) CloudServer.addMessage(SN, "25", "leftPower", "" + i, "fileType", "1", "fileUrl", files + i + ".mp4");
        // The type 6 alarm carries a real 40 by 20 JPEG stored in CloudServer; addFile returns the
        // address it is served from.
        CloudServer.addMessage(SN, "6", "fileType", "0", "fileUrl", CloudServer.addFile("6.jpg", PicturesTest.jpg(40, 20)));
        CloudServer.addMessage(SN, "51");
        // call3 is the newest doorbell call, and its video is the one the thumbnail test gives a
        // frame.
        for (int i = 0; i < 4; i++) CloudServer.addMessage(SN, "7", "fileType", "1", "fileUrl", files + "call" + i + ".mp4");
        CloudServer.addMessage(SN, "11", "fileType", "5", "picUrl", files + "u.jpg");
        // The unlock rows, newest first, are type 14 with a user text, type 12 whose fileUrl "3"
        // is an id and which carries a video, and type 11 with a picture.
        CloudServer.addMessage(SN, "12", "fileType", "2", "fileUrl", "3", "vidUrl", files + "v.mp4");
        CloudServer.addMessage(SN, "14", "fileType", "2", "fileUrl", "app user 139");
        // logged in as the app's own login leaves it
        URL url = new URL(CloudServer.start().baseUrl() + "/user/signin");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + PHONE + "&password=secret1").getBytes("UTF-8"));
        }
        // The \A delimiter makes the Scanner return the whole answer as one token.
        String token = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next())
                .getJSONObject("data").getString("token");
        PrefUtils.putString(RuntimeEnvironment.getApplication(), "token", token);
        PrefUtils.putString(RuntimeEnvironment.getApplication(), "myPhone", PHONE);
        PrefUtils.putBoolean(RuntimeEnvironment.getApplication(), "isLogin", true);
    }

    /**
     * isAdmin "1" opens the screen as the device's admin and "0" as a member; the device is built
     * from JSON the way the app's own device data parses.
     */
    private MsgActivity open(String isAdmin) throws Exception {
        DeviceData.DeviceList device = new Gson().fromJson(
                "{\"sn\":\"" + SN + "\",\"dev_alias\":\"Front door\",\"isAdmin\":\"" + isAdmin + "\"}", DeviceData.DeviceList.class);
        MsgActivity a = start(MsgActivity.class, new Intent(RuntimeEnvironment.getApplication(), MsgActivity.class).putExtra("device", device));
        waitFor(() -> list(a, R.id.lv_pir).getCount() == 20 && list(a, R.id.lv_callMsg).getCount() == 4
                && list(a, R.id.lv_unlock).getCount() == 3);
        return a;
    }

    /** A list on one of the pages, attached to the ViewPager or not. */
    static ListView list(MsgActivity a, int id) {
        // The pages' own views are searched, because a page the ViewPager has not attached could
        // not be found through the activity.
        for (BasePager p : new BasePager[]{a.alarmPage, a.doorBellPage, a.unlockPage}) {
            if (p.view.findViewById(id) != null) return p.view.findViewById(id);
        }
        // Returns null when no page holds the id.
        return null;
    }

    /** The texts of the rows the list shows. */
    static String rows(ListView lv) throws Exception {
        // Waits until the list has laid out children or is empty; only drawn rows are read, so
        // rows off screen are left out.
        waitFor(() -> lv.getChildCount() > 0 || lv.getCount() == 0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getChildCount(); i++) sb.append(screenText(lv.getChildAt(i)));
        return sb.toString();
    }

    static void tab(MsgActivity a, int id) {
        a.<RadioButton>findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void check(ListView lv, int position) {
        // The position counts drawn children, which equals the adapter position only while the
        // list is scrolled to the top.
        lv.getChildAt(position).findViewById(R.id.cb_delete_check).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the open dialog: negative is the app's OK, positive its Cancel. */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sums CloudServer's message counts over the given types; after seeding, count(SN, "6", "25",
     * "51") is 1 + 23 + 1 = 25.
     */
    static int count(String sn, String... types) {
        int n = 0;
        for (String t : types) n += CloudServer.messageCount(sn, t);
        return n;
    }

    @Test
    public void messageCentreShowsFourTabsWithUnreadDotsAndStoresTheRotation() throws Exception {
        CloudServer.setting(SN, "videoRotate", "90");
        // Unread counts are keyed by serial number plus message type and saved as JSON under
        // "message", where the screen reads them.
        AppConfig.messageSettings.put(SN + "6", 2);
        AppConfig.messageSettings.put(SN + "7", 3);
        AppConfig.messageSettings.put(SN + "14", 1);
        PrefUtils.putString(RuntimeEnvironment.getApplication(), "message", new Gson().toJson(AppConfig.messageSettings));
        MsgActivity a = open("1");
        assertEquals("Front door", a.<TextView>findViewById(R.id.tv_title).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_set).getVisibility());
        // The device's videoRotate setting of 90 reaches the "rotate" preference only after the
        // settings answer arrives, hence the poll.
        waitFor(() -> PrefUtils.getInt2(a, SN + "rotate", 0) == 90);
        // the alarm tab is open, so its dot is cleared; the others stay until their tab opens
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tv_alarm).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_doorBell).getVisibility());
        tab(a, R.id.rb_doorBell);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tv_doorBell).getVisibility());
        // Opening the doorbell tab both hides its dot and writes its stored unread count back as
        // 0.
        assertEquals(0, new JSONObject(PrefUtils.getString2(a, "message", "")).getInt(SN + "7"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_unLock).getVisibility());
        tab(a, R.id.rb_push);
        // The push tab has nothing to delete, so the delete button is hidden there.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tv_set).getVisibility());
        click(a, R.id.rl_powerMsg);
        Intent next = next(a);
        assertEquals(PushAndPowerActivity.class.getName(), next.getComponent().getClassName());
        // The power row opens PushAndPowerActivity at position 1 with type "pager".
        assertEquals(1, next.getIntExtra("position", -1));
        assertEquals("pager", next.getStringExtra("type"));
        // a member gets no delete button
        assertEquals(View.INVISIBLE, open("0").findViewById(R.id.tv_set).getVisibility());
    }

    @Test
    public void aCoveredMessageCentreKeepsItsDevicesRotation() throws Exception {
        CloudServer.setting(SN, "videoRotate", "90");
        ActivityController<MsgActivity> c = Robolectric.buildActivity(MsgActivity.class, new Intent().putExtra("device",
                new Gson().fromJson("{\"sn\":\"" + SN + "\",\"isAdmin\":\"1\"}", DeviceData.DeviceList.class))).setup();
        // The rotation is stored first, while the screen is in front.
        waitFor(() -> PrefUtils.getInt2(c.get(), SN + "rotate", 0) == 90);
        c.pause().stop(); // covered, while another device's settings answer
        DeviceTest.anotherDevicesSettingsAnswer(PHONE);
        // The stored 90 must survive another device's settings answer arriving while this screen
        // is stopped.
        assertEquals(90, PrefUtils.getInt2(c.get(), SN + "rotate", 0));
    }

    @Test
    public void alarmListPagesByTwentyRefreshesAndShowsItsCacheOffline() throws Exception {
        MsgActivity a = open("1");
        ListView lv = list(a, R.id.lv_pir);
        String shown = rows(lv);
        assertTrue(shown, shown.contains("Lock pried") && shown.contains("Someone is outside") && shown.contains("Low battery: 23%"));
        // the alarm's picture, loaded over https from the cloud's scheme-less link
        waitFor(() -> PicturesTest.shown(lv.getChildAt(1).findViewById(R.id.iv_eventIcon)) != null);
        assertEquals(40, PicturesTest.shown(lv.getChildAt(1).findViewById(R.id.iv_eventIcon)).getWidth());
        // The first page is cached as JSON under "pirMsg" plus the serial number, and it holds
        // exactly 20 entries.
        assertTrue(new JSONObject(PrefUtils.getString2(a, "pirMsg" + SN, "")).getJSONObject("data").getJSONArray("list").length() == 20);
        // A new type 52 alarm arrives after the first load, so only a refresh can bring it to the
        // top.
        CloudServer.addMessage(SN, "52");
        SmartRefreshLayout refresh = (SmartRefreshLayout) ((View) lv.getParent());
        refresh.autoLoadmore();
        // Loading the second page fills the list to 25 rows; the refresh then goes back to a
        // single page of 20.
        waitFor(() -> lv.getCount() == 25 && !refresh.isLoading());
        refresh.autoRefresh();
        waitFor(() -> lv.getCount() == 20 && !refresh.isRefreshing());
        assertTrue(rows(lv).contains("Door forced open"));
        // offline (no answer but "not logged in"), a new screen shows each tab's cached first page
        PrefUtils.putString(a, "token", "");
        MsgActivity b = start(MsgActivity.class, a.getIntent());
        waitFor(() -> "Not logged in".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(20, list(b, R.id.lv_pir).getCount());
        assertEquals(4, list(b, R.id.lv_callMsg).getCount());
    }

    @Test
    public void anAlarmWithAPictureButNoFileTypeShowsItAsAPicture() throws Exception {
        // This type 6 message is added after seeding, so it is the newest and shows as row 0; its
        // null fileType leaves only the picture link to go on.
        CloudServer.addMessage(SN, "6", "fileType", null, "fileUrl", CloudServer.addFile("n.jpg", PicturesTest.jpg(30, 20)));
        ListView lv = list(open("1"), R.id.lv_pir);
        rows(lv);
        View row = lv.getChildAt(0); // the newest
        assertEquals("Someone is outside", ((TextView) row.findViewById(R.id.tv_event)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.lay_visitor_small_img).getVisibility());
        waitFor(() -> PicturesTest.shown(row.findViewById(R.id.iv_eventIcon)) != null);
        // A width of 30 shows the row loaded this message's own 30 by 20 picture, not the seeded
        // 40 by 20 one.
        assertEquals(30, PicturesTest.shown(row.findViewById(R.id.iv_eventIcon)).getWidth());
    }

    @Test
    public void doorbellAndUnlockRowsShowTheirEventsAndOpenPicturesAndUserIds() throws Exception {
        String files = "https://127.0.0.1:" + CloudServer.start().httpsPort + "/app/download/";
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        // A 16 by 9 frame is registered for the https form of call3's address, so a thumbnail with
        // height 9 shows the app turned the scheme-less link into https.
        ShadowMediaMetadataRetriever.addFrame(files + "call3.mp4", new HashMap<>(), 1, frame);
        MsgActivity a = open("1");
        assertTrue(rows(list(a, R.id.lv_callMsg)).contains("Someone rang the doorbell"));
        // the newest doorbell video's thumbnail
        ListView calls = list(a, R.id.lv_callMsg);
        waitFor(() -> PicturesTest.shown(calls.getChildAt(0).findViewById(R.id.iv_eventIcon)) != null);
        assertEquals(9, PicturesTest.shown(calls.getChildAt(0).findViewById(R.id.iv_eventIcon)).getHeight());
        tab(a, R.id.rb_unLock);
        ListView lv = list(a, R.id.lv_unlock);
        String shown = rows(lv);
        assertTrue(shown, shown.contains("App user 139\nRemote unlock succeeded") && shown.contains("3\nPassword unlock succeeded")
                && shown.contains("Key unlock failed"));
        // the video row shows its thumbnail from the video address
        View video = lv.getChildAt(1);
        // The tag holds the video address, which the thumbnail is taken from.
        assertEquals(files + "v.mp4", video.findViewById(R.id.iv_eventIcon).getTag());
        assertEquals(View.VISIBLE, video.findViewById(R.id.iv_play).getVisibility());
        // Row 1 is the type 12 unlock, whose id "3" is passed on so a nickname can be given to it.
        video.findViewById(R.id.tv_event).performClick();
        Intent add = next(a);
        assertEquals(AddLockPwdActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("idNick", add.getStringExtra("pwdType"));
        assertEquals("3", add.getStringExtra("id"));
        assertEquals(SN, add.getStringExtra("sn"));
        // Row 2, the type 11 unlock's picture, opens BigImageActivity at position 2 with all three
        // unlock rows as its list.
        lv.getChildAt(2).findViewById(R.id.iv_eventIcon).performClick();
        Intent big = next(a);
        assertEquals(BigImageActivity.class.getName(), big.getComponent().getClassName());
        assertEquals("msgType", big.getStringExtra("type"));
        assertEquals(2, big.getIntExtra("position", -1));
        assertEquals(3, ((java.util.List<?>) big.getSerializableExtra("list")).size());
        // after the top row is deleted, the rows below keep their own picture and id
        click(a, R.id.tv_set);
        check(lv, 0);
        click(a, R.id.rl_delete_choose);
        press(DialogInterface.BUTTON_NEGATIVE);
        // After the delete, the former row 1 moves up to row 0 and still shows its id "3".
        waitFor(() -> lv.getCount() == 2 && "3".equals(((TextView) lv.getChildAt(0).findViewById(R.id.tv_event)).getText().toString()));
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.lay_visitor_small_img).getVisibility());
        // The new row 1 is the type 11 unlock, which has no id, so tapping its text opens nothing.
        lv.getChildAt(1).findViewById(R.id.tv_event).performClick();
        assertNull(next(a));
    }

    @Test
    public void adminDeletesUpToNineSelectedAlarms() throws Exception {
        MsgActivity a = open("1");
        ListView lv = list(a, R.id.lv_pir);
        rows(lv);
        click(a, R.id.tv_set);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_delete).getVisibility());
        // a cancelled choice leaves nothing behind
        check(lv, 0);
        click(a, R.id.rl_delete_choose);
        // BUTTON_POSITIVE cancels the delete, so the earlier tick must not count toward the nine
        // below.
        press(DialogInterface.BUTTON_POSITIVE);
        click(a, R.id.tv_set);
        for (int i = 0; i < 10; i++) check(lv, i);
        // The tenth tick is refused with a toast and its box stays unchecked, so exactly nine stay
        // selected.
        assertEquals("You can select at most 9 items", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) lv.getChildAt(9).findViewById(R.id.cb_delete_check)).isChecked());
        assertEquals("Delete selected(9)", a.<TextView>findViewById(R.id.tv_delete_choose).getText().toString());
        // scrolling: row 0's cell is reused for row 15, then for row 0 again, where it is checked from the selection
        lv.getAdapter().getView(15, lv.getChildAt(0), lv);
        lv.getAdapter().getView(0, lv.getChildAt(0), lv);
        click(a, R.id.rl_delete_choose);
        press(DialogInterface.BUTTON_NEGATIVE);
        // Deleting the top nine rows leaves 20 − 9 = 11 on the page and 25 − 9 = 16 in the cloud.
        waitFor(() -> lv.getCount() == 11);
        assertEquals(16, count(SN, "6", "25", "51"));
        String shown = rows(lv);
        // The nine removed rows are type 51, type 6 and low battery 23% to 17%, so 16% is now the
        // newest low-battery row.
        assertTrue(shown, shown.contains("Low battery: 16%") && !shown.contains("Low battery: 17%") && !shown.contains("Lock pried"));
    }

    @Test
    public void aTabChangeLeavesNoRowSelectedOffScreenIncluded() throws Exception {
        MsgActivity a = open("1");
        ListView lv = list(a, R.id.lv_pir);
        rows(lv);
        click(a, R.id.tv_set);
        // The row 15 cell is built apart from the drawn list, so its tick is made off screen.
        click(lv.getAdapter().getView(15, null, lv), R.id.cb_delete_check); // checked while scrolled to it
        tab(a, R.id.rb_doorBell);
        tab(a, R.id.rb_alarm);
        click(a, R.id.tv_set);
        check(lv, 1);
        assertEquals("Delete selected(1)", a.<TextView>findViewById(R.id.tv_delete_choose).getText().toString());
        click(a, R.id.rl_delete_choose);
        press(DialogInterface.BUTTON_NEGATIVE);
        // Only row 1 is deleted, leaving 19 rows and 24 in the cloud, so the earlier off-screen
        // tick was dropped on the tab change.
        waitFor(() -> lv.getCount() == 19);
        assertEquals(24, count(SN, "6", "25", "51"));
    }

    @Test
    public void chooseAllOnMoreThanNineAlarmsSaysNineIsTheMost() throws Exception {
        MsgActivity a = open("1");
        rows(list(a, R.id.lv_pir));
        click(a, R.id.tv_set);
        click(a, R.id.ll_chooseAll);
        // The page has 20 rows, more than nine, so choose all stops at nine and shows the toast.
        assertEquals("You can select at most 9 items", ShadowToast.getTextOfLatestToast());
        assertEquals("Delete selected(9)", a.<TextView>findViewById(R.id.tv_delete_choose).getText().toString());
    }

    @Test
    @Config(qualifiers = "h400dp") // not every row is drawn
    public void chooseAllOnTheDoorbellTabDeletesEveryRow() throws Exception {
        MsgActivity a = open("1");
        tab(a, R.id.rb_doorBell);
        ListView lv = list(a, R.id.lv_callMsg);
        rows(lv);
        click(a, R.id.tv_set);
        click(a, R.id.ll_chooseAll);
        assertTrue(a.<CheckBox>findViewById(R.id.cb_chooseAll).isChecked());
        assertEquals("Delete selected(4)", a.<TextView>findViewById(R.id.tv_delete_choose).getText().toString());
        click(a, R.id.rl_delete_choose);
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> lv.getCount() == 0);
        assertEquals(0, count(SN, "7"));
        // Only the doorbell messages are removed; all 25 alarms remain.
        assertEquals(25, count(SN, "6", "25", "51"));
    }

    @Test
    public void deleteAllEmptiesTheUnlockTabAndReloadsIt() throws Exception {
        MsgActivity a = open("1");
        tab(a, R.id.rb_unLock);
        click(a, R.id.tv_set);
        click(a, R.id.rl_delete_all);
        press(DialogInterface.BUTTON_NEGATIVE);
        // Once the unlock tab is empty, its list is hidden and the no-message view is shown
        // instead.
        waitFor(() -> list(a, R.id.lv_unlock).getVisibility() == View.INVISIBLE);
        assertEquals(0, count(SN, "11"));
        // Delete all on the unlock tab leaves the doorbell's four messages untouched.
        assertEquals(4, count(SN, "7"));
        assertEquals(View.VISIBLE, a.unlockPage.view.findViewById(R.id.ll_noMsg).getVisibility());
    }
}

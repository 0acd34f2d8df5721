/*
 * Drives DeviceManagerActivity under Robolectric against a seeded household on CloudServer and the
 * SDK shadow, covering device details, live view, rename, unbinding, invitations, sharing and the
 * member pages. Before each test seed() rebuilds the household; then open() signs a phone in,
 * starts the manager with deviceIntent() and waits for the member grid to get its adapter. Member
 * actions run on MemberMessageActivity, started with the Intent the manager page sent (next).
 * Confirmations go through confirm(). Results are read back from the CloudServer records, the SDK
 * shadow's share list, prefs and toasts.
 */
package com.sollabex.zja.smart.activity;

import static com.sollabex.zja.smart.activity.Household.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.sollabex.zja.smart.AppTest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.adapter.MemberAdapter;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.data.DeviceUserData;
import com.sollabex.zja.smart.sort.SortActivity;
import com.sollabex.zja.smart.util.PrefUtils;
import com.talririo.jfgapp.jni.JfgAppCmd;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.common.util.MD5;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.sharesdk.onekeyshare.OnekeyShare;
import stub.cloud.CloudServer;
import stub.sdk.ShadowJfgAppJni;

/** The device manager, its member grid with the invite tile (MemberAdapter) and the member pages. */
public class DeviceManagerActivityTest extends AppTest {
    /**
     * The manager page under test and its member grid; both are set by open(), so tests call
     * open() before touching either.
     */
    private DeviceManagerActivity act;
    private GridView grid;

    /**
     * Runs before each test, so no test sees the members, shares or renames another one left
     * behind.
     */
    @Before
    public void seedTheHousehold() throws Exception {
        seed();
    }

    /**
     * Returns the session token from login, which member(token, ...) needs to read a member record
     * as that user.
     */
    private String open(String phone) throws Exception {
        String token = login(phone);
        act = start(DeviceManagerActivity.class, deviceIntent());
        grid = act.findViewById(R.id.gv_device_memeber);
        // Members arrive asynchronously; reading the grid before its adapter is set would throw on
        // null.
        waitFor(() -> grid.getAdapter() != null);
        return token;
    }

    /**
     * Taps the button, then presses the latest dialog's negative button. On these screens that is
     * the button that carries out the action, as the unbind, delete and transfer tests succeed
     * after it.
     */
    private static void confirm(android.app.Activity screen, int button) {
        click(screen, button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void showsTheDeviceAndOpensLiveViewAndSettings() throws Exception {
        open(ADMIN);
        assertEquals("Front door", text(act.getWindow().getDecorView(), R.id.tv_deviceNick));
        assertEquals("Alice", text(act.getWindow().getDecorView(), R.id.tv_managerNick));
        // For the admin: two members plus the trailing add tile. A member's view has no tile (2 at
        // the member unbind test).
        assertEquals(3, grid.getAdapter().getCount()); // Bob, Carol and the add tile
        // The power-mode pref is written once the settings answer arrives, so the live-view row
        // has its final state before it is tapped.
        waitFor(() -> "NORMAL".equals(PrefUtils.getString2(act, "powerModel" + SN, "")));
        click(act, R.id.rl_look);
        assertEquals(VideoActivity.class.getName(), next(act).getComponent().getClassName());
        assertEquals(SN, ((DeviceData.DeviceList) PrefUtils.getObject(act, "device")).getSn());
        waitFor(() -> ((Map<?, ?>) CloudServer.device(SN).get("settings")).containsKey("wakeTime"));
        // The state answer only fills deviceState, which the settings menu later receives as its
        // "state" extra.
        waitFor(() -> "online".equals(act.deviceState)); // the state answer is only kept, for the menu
        click(act, R.id.rl_device_control);
        Intent settings = next(act);
        assertEquals(DeviceSetControlActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("online", settings.getStringExtra("state"));
    }

    @Test
    public void nightModeShowsLiveViewWhenTheDeviceIsOnTheNetwork() throws Exception {
        // Set before open() so the first settings answer already carries NIGHT.
        CloudServer.setting(SN, "powerModel", "NIGHT");
        open(ADMIN); // live view starts hidden (no power mode known), getset says NIGHT, data point 201 says online
        waitFor(() -> act.findViewById(R.id.rl_look).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aCoveredManagerPageKeepsItsOwnSettings() throws Exception {
        login(ADMIN);
        // Built through a controller rather than start(), so the test can pause and stop it as a
        // covering screen would.
        ActivityController<DeviceManagerActivity> c = Robolectric.buildActivity(DeviceManagerActivity.class, deviceIntent()).setup();
        waitFor(() -> "NORMAL".equals(PrefUtils.getString2(c.get(), "powerModel" + SN, "")));
        int rotate = PrefUtils.getInt2(c.get(), SN + "rotate", -1);
        // While stopped, the other device's answer must leave this device's rotate and power-mode
        // prefs (keyed by SN) as they were.
        c.pause().stop(); // its settings screen covers it, and another device's settings answer meanwhile
        DeviceTest.anotherDevicesSettingsAnswer(ADMIN);
        assertEquals(rotate, PrefUtils.getInt2(c.get(), SN + "rotate", -1));
        assertEquals("NORMAL", PrefUtils.getString2(c.get(), "powerModel" + SN, ""));
    }

    @Test
    public void aReusedCellWhoseLinkFailsShowsNoOtherMembersPicture() throws Exception {
        open(ADMIN);
        String icon = "https:" + CloudServer.addFile("bob.jpg", PicturesTest.jpg(40, 20));
        // The second link points at a file the server never received, so that member's picture
        // load fails.
        ArrayList<DeviceUserData.MemberData> members = new Gson().fromJson("[{\"nickname\":\"Bob\",\"icon\":\"" + icon
                + "\"},{\"nickname\":\"Carol\",\"icon\":\"" + icon.replace("bob", "gone") + "\"}]",
                new TypeToken<ArrayList<DeviceUserData.MemberData>>() {}.getType());
        MemberAdapter adapter = new MemberAdapter(members, act, false, ADMIN, SN, "Front door");
        View cell = adapter.getView(0, null, grid);
        ImageView head = cell.findViewById(R.id.iv_memberIcon);
        // The first member's picture has to be on screen before the cell is reused, or the check
        // below proves nothing.
        waitFor(() -> PicturesTest.shown(head) != null);
        assertSame(cell, adapter.getView(1, cell, grid)); // the grid hands Bob's cell to Carol
        // Idling lets the failed load finish; the reused cell must then show no picture at all
        // rather than the first member's.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(head.getDrawable());
    }

    @Test
    public void theAddTileReusedForAMemberShowsTheMembersNickname() throws Exception {
        open(ADMIN);
        // With two members, position 2 is the add tile; it is passed as convertView for position 0
        // to check the cell is rebuilt with the nickname.
        View tile = grid.getAdapter().getView(2, null, grid); // the add tile, scrolled off
        View cell = grid.getAdapter().getView(0, tile, grid); // and handed to Bob's cell
        assertEquals("Bob", text(cell, R.id.tv_memberNick));
    }

    @Test
    public void renamesTheDevice() throws Exception {
        open(ADMIN);
        // Tapping the nickname opens the input dialog; enter() types the new name and submits it.
        click(act, R.id.tv_deviceNick);
        enter(R.id.et_input, "Back door");
        waitFor(() -> "Back door".equals(text(act.getWindow().getDecorView(), R.id.tv_deviceNick)));
        assertEquals("Back door", CloudServer.device(SN).get("alias"));
        assertEquals("Back door", ((DeviceData.DeviceList) PrefUtils.getObject(act, "device")).getDev_alias());
    }

    @Test
    public void theAdminUnbindsTheDeviceForEveryone() throws Exception {
        open(ADMIN);
        // The admin's unbind clears the cloud's admin, the member list and the app's cached device
        // list.
        confirm(act, R.id.btn_unBind);
        waitFor(act::isFinishing);
        assertNull(CloudServer.device(SN).get("admin"));
        assertTrue(members().isEmpty());
        assertTrue(cachedDevices().isEmpty());
    }

    @Test
    public void aMemberUnbindsThroughTheSdkThenTheCloud() throws Exception {
        // The member's unbind goes through the SDK first, so the SDK must be signed in as that
        // member.
        sdkLogin(MEMBER);
        open(MEMBER);
        assertEquals(2, grid.getAdapter().getCount()); // no add tile
        confirm(act, R.id.btn_unBind);
        waitFor(act::isFinishing);
        assertFalse(members().contains(MEMBER));
        assertEquals(ADMIN, CloudServer.device(SN).get("admin"));
    }

    /** Taps the add tile and enters the number in the invite dialog; returns the toast. */
    private String invite(String phone) {
        // The last position is always the add tile for the admin; a fresh view is built and its
        // add icon tapped.
        click(grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid), R.id.iv_memberAdd);
        enter(R.id.et_input, phone);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void invitesARegisteredUserOrFromContactsAndRefusesWrongNumbers() throws Exception {
        open(ADMIN);
        // Each refused number leaves the member list at its two members, checked after the three
        // attempts.
        assertEquals(act.getString(R.string.input_true_phone), invite("12345"));
        assertEquals(act.getString(R.string.isAdmin), invite(ADMIN));
        assertEquals(act.getString(R.string.have_bind), invite(MEMBER));
        assertEquals(2, members().size());
        // The invite dialog's contacts button opens the picker, passing the current two members as
        // "memberData".
        click(dialog(), R.id.iv_choose);
        Intent contacts = next(act);
        assertEquals(SortActivity.class.getName(), contacts.getComponent().getClassName());
        assertEquals(2, ((List<?>) contacts.getSerializableExtra("memberData")).size());
        invite(OTHER);
        // The share is recorded in the SDK shadow under MD5 of the fixed prefix plus the number;
        // the grid then grows to three members plus the tile.
        assertTrue(ShadowJfgAppJni.sharedWith(SN).contains(MD5.md5("cxqj" + OTHER)));
        waitFor(() -> grid.getAdapter().getCount() == 4);
        assertTrue(members().contains(OTHER));
    }

    @Test
    public void offersAWechatShareToAnUnregisteredNumber() throws Exception {
        open(ADMIN);
        // An unregistered number gets a dialog offering a share link instead of an invitation; its
        // OK button opens the share sheet with the device name in the title.
        invite("13900000009");
        waitFor(() -> dialog().findViewById(R.id.tv_text) != null);
        click(dialog(), R.id.btn_ok);
        assertTrue(OnekeyShare.lastShown().get("title").contains("Front door"));
        assertEquals("Wechat", OnekeyShare.lastShown().get("platform"));
        assertTrue(OnekeyShare.lastShown().get("url").endsWith("/share.html")); // this adapter's page
    }

    @Test
    public void aNetworkErrorTakesTheShareBack() throws Exception {
        open(ADMIN);
        // With the cloud offline the invitation fails, and the SDK share made for it must not
        // remain.
        CloudServer.setOffline(true);
        invite(OTHER);
        waitFor(() -> act.getString(R.string.invate_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowJfgAppJni.sharedWith(SN).contains(MD5.md5("cxqj" + OTHER)));
    }

    /** Bob's page, opened from his grid cell. */
    private MemberMessageActivity bob() {
        // Position 0 is the first member; its page is started with the Intent the grid click sent.
        grid.performItemClick(null, 0, 0);
        return start(MemberMessageActivity.class, next(act));
    }

    @Test
    public void aMemberWhosePictureIsGoneGetsTheDefaultTopNotTheLastOne() throws Exception {
        open(ADMIN);
        grid.performItemClick(null, 0, 0);
        Intent page = next(act);
        String icon = "https:" + CloudServer.addFile("bob.jpg", PicturesTest.jpg(40, 20));
        // The first page copies the Intent, so the second start below reuses the original with a
        // missing picture's link.
        ImageView top = start(MemberMessageActivity.class, new Intent(page).putExtra("memberIcon", icon)).findViewById(R.id.iv_top);
        waitFor(() -> PicturesTest.shown(top) != null);
        ImageView gone = start(MemberMessageActivity.class, page.putExtra("memberIcon", icon.replace("bob", "gone"))).findViewById(R.id.iv_top);
        // The missing picture ends with a default shown as background and no drawable, not the
        // first page's picture.
        waitFor(() -> gone.getBackground() != null || gone.getDrawable() != null);
        assertNull(gone.getDrawable());
    }

    @Test
    public void theAdminSetsAMembersUnlockPermission() throws Exception {
        String token = open(ADMIN);
        MemberMessageActivity page = bob();
        assertEquals(MEMBER, text(page.getWindow().getDecorView(), R.id.tv_memberPhone));
        CheckBox unlock = page.findViewById(R.id.cb_unlock);
        // Unlock permission starts granted; unchecking it must store "0" for lockPermissions in
        // the member's cloud record.
        assertTrue(unlock.isChecked());
        unlock.performClick();
        waitFor(() -> "0".equals(member(token, MEMBER).getString("lockPermissions")));
        // The manager's own icon opens the admin's page, where transfer, settings, delete and
        // unlock are all hidden.
        click(act, R.id.iv_managerIcon); // the admin's own page offers no member actions
        MemberMessageActivity admin = start(MemberMessageActivity.class, next(act));
        assertEquals(View.GONE, admin.findViewById(R.id.ll_transfer).getVisibility());
        assertEquals(View.GONE, admin.findViewById(R.id.ll_set).getVisibility());
        assertFalse(admin.findViewById(R.id.btn_delete).isShown() || admin.findViewById(R.id.cb_unlock).isShown());
    }

    @Test
    public void theAdminDeletesAMember() throws Exception {
        open(ADMIN);
        // The device is shared in the SDK first, so deleting the member can be seen to withdraw
        // that share.
        JfgAppCmd.getInstance().shareDevice(SN, MD5.md5("cxqj" + MEMBER));
        MemberMessageActivity page = bob();
        confirm(page, R.id.btn_delete);
        waitFor(page::isFinishing);
        assertFalse(members().contains(MEMBER));
        assertFalse(ShadowJfgAppJni.sharedWith(SN).contains(MD5.md5("cxqj" + MEMBER)));
        assertEquals(act.getString(R.string.have_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAdminHandsOverTheDevice() throws Exception {
        open(ADMIN);
        MemberMessageActivity page = bob();
        // Handing over makes the member the device's admin in the cloud record.
        confirm(page, R.id.btn_transfer);
        waitFor(page::isFinishing);
        assertEquals(MEMBER, CloudServer.device(SN).get("admin"));
    }
}

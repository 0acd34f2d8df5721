package com.sollabex.zja.smart.activity;

import static com.sollabex.zja.smart.activity.Household.ADMIN;
import static com.sollabex.zja.smart.activity.Household.MEMBER;
import static com.sollabex.zja.smart.activity.Household.MEMBER2;
import static com.sollabex.zja.smart.activity.Household.SN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.data.DeviceUserData;
import com.sollabex.zja.smart.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.cloud.CloudServer;

public class DeviceManagerActivityTest extends AppTest {

    @Before
    public void seed() {
        Household.seed();
    }

    private DeviceManagerActivity open(String phone) throws Exception {
        Household.login(phone);
        DeviceManagerActivity act = start(DeviceManagerActivity.class, Household.deviceIntent());
        waitFor(() -> ((TextView) act.findViewById(R.id.tv_managerNick)).getText().length() > 0);
        return act;
    }

    @SuppressWarnings("unchecked")
    private static List<String> members(String sn) {
        return (List<String>) CloudServer.device(sn).get("members");
    }

    @Test
    public void showsTheDeviceItsAdminAndMembers() throws Exception {
        DeviceManagerActivity act = open(ADMIN);
        assertEquals("Front door", ((TextView) act.findViewById(R.id.tv_deviceNick)).getText().toString());
        assertEquals("Alice", ((TextView) act.findViewById(R.id.tv_managerNick)).getText().toString());
        GridView grid = act.findViewById(R.id.gv_device_memeber);
        assertEquals(3, grid.getAdapter().getCount()); // two members and the add tile
        assertEquals("Bob", ((DeviceUserData.MemberData) grid.getAdapter().getItem(0)).getNickname());
        assertEquals(ADMIN, ((DeviceUserData.MemberData) PrefUtils.getObject(act, "adminData")).getTelephone());
        waitFor(() -> "NORMAL".equals(PrefUtils.getString2(act, "powerModel" + SN, "")));
        assertEquals(View.VISIBLE, act.findViewById(R.id.rl_look).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.rl_device_control).getVisibility());

        grid.performItemClick(null, 1, 1);
        Intent member = next(act);
        assertEquals(MemberMessageActivity.class.getName(), member.getComponent().getClassName());
        assertEquals(MEMBER2, member.getStringExtra("memberPhone"));
        click(act, R.id.rl_device_control);
        Intent settings = next(act);
        assertEquals(DeviceSetControlActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("online", settings.getStringExtra("state"));
    }

    @Test
    public void nightModeShowsLiveViewOnlyWhenTheDeviceIsOnTheNetwork() throws Exception {
        CloudServer.setting(SN, "powerModel", "NIGHT");
        CloudServer.setOnline(SN, false);
        DeviceManagerActivity act = open(ADMIN);
        waitFor(() -> "NIGHT".equals(PrefUtils.getString2(act, "powerModel" + SN, "")));
        assertEquals(View.GONE, act.findViewById(R.id.rl_look).getVisibility());
        CloudServer.setOnline(SN, true);
        DeviceManagerActivity again = start(DeviceManagerActivity.class, Household.deviceIntent());
        waitFor(() -> again.findViewById(R.id.rl_look).getVisibility() == View.VISIBLE);
    }

    @Test
    public void liveViewWakesTheDeviceAndOpensTheVideo() throws Exception {
        DeviceManagerActivity act = open(ADMIN);
        click(act, R.id.rl_look);
        assertEquals(VideoActivity.class.getName(), next(act).getComponent().getClassName());
        assertEquals(SN, ((DeviceData.DeviceList) PrefUtils.getObject(act, "device")).getSn());
        waitFor(() -> ((Map<?, ?>) CloudServer.device(SN).get("settings")).containsKey("wakeTime"));
    }

    @Test
    public void renamesTheDevice() throws Exception {
        DeviceManagerActivity act = open(ADMIN);
        click(act, R.id.tv_deviceNick);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.et_input)).setText("Back door");
        click(dialog.getWindow().getDecorView(), R.id.btn_ok);
        waitFor(() -> "Back door".equals(CloudServer.device(SN).get("alias")));
        waitFor(() -> "Back door".equals(((TextView) act.findViewById(R.id.tv_deviceNick)).getText().toString()));
        assertEquals("Back door", ((DeviceData.DeviceList) PrefUtils.getObject(act, "device")).getDev_alias());
    }

    private static void confirmUnbind(DeviceManagerActivity act) {
        click(act, R.id.btn_unBind);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void theAdminUnbindsTheDeviceForEveryone() throws Exception {
        DeviceManagerActivity act = open(ADMIN);
        confirmUnbind(act);
        waitFor(act::isFinishing);
        assertEquals(null, CloudServer.device(SN).get("admin"));
        assertTrue(members(SN).isEmpty());
        assertTrue(((ArrayList<?>) PrefUtils.getObject(act, "deviceList")).isEmpty());
    }

    @Test
    public void aMemberUnbindsThroughTheSdkThenTheCloud() throws Exception {
        Household.sdkLogin(MEMBER);
        DeviceManagerActivity act = open(MEMBER);
        assertEquals(2, ((GridView) act.findViewById(R.id.gv_device_memeber)).getAdapter().getCount()); // no add tile
        confirmUnbind(act);
        waitFor(act::isFinishing);
        assertFalse(members(SN).contains(MEMBER));
        assertEquals(ADMIN, CloudServer.device(SN).get("admin"));
    }
}

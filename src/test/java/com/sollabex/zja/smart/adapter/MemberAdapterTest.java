package com.sollabex.zja.smart.adapter;

import static com.sollabex.zja.smart.activity.Household.ADMIN;
import static com.sollabex.zja.smart.activity.Household.MEMBER;
import static com.sollabex.zja.smart.activity.Household.OTHER;
import static com.sollabex.zja.smart.activity.Household.SN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.DeviceManagerActivity;
import com.sollabex.zja.smart.activity.Household;
import com.sollabex.zja.smart.sort.SortActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.common.util.MD5;

import java.util.List;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;
import stub.cloud.CloudServer;
import stub.sdk.ShadowJfgAppJni;

public class MemberAdapterTest extends AppTest {
    private DeviceManagerActivity act;

    @Before
    public void openAsAdmin() throws Exception {
        Household.seed();
        Household.login(ADMIN);
        act = start(DeviceManagerActivity.class, Household.deviceIntent());
        waitFor(() -> ((GridView) act.findViewById(R.id.gv_device_memeber)).getAdapter() != null);
    }

    /** Taps the grid's add tile and returns the invite dialog. */
    private AlertDialog inviteDialog() {
        GridView grid = act.findViewById(R.id.gv_device_memeber);
        int last = grid.getAdapter().getCount() - 1;
        click(grid.getAdapter().getView(last, null, grid), R.id.iv_memberAdd);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String invite(AlertDialog dialog, String phone) {
        ((TextView) dialog.findViewById(R.id.et_input)).setText(phone);
        click(dialog.getWindow().getDecorView(), R.id.btn_ok);
        return ShadowToast.getTextOfLatestToast();
    }

    @SuppressWarnings("unchecked")
    private static List<String> members() {
        return (List<String>) CloudServer.device(SN).get("members");
    }

    @Test
    public void refusesBadNumbersTheAdminAndMembers() {
        AlertDialog dialog = inviteDialog();
        assertEquals(act.getString(R.string.input_true_phone), invite(dialog, "12345"));
        assertEquals(act.getString(R.string.isAdmin), invite(dialog, ADMIN));
        assertEquals(act.getString(R.string.have_bind), invite(dialog, MEMBER));
        assertTrue(dialog.isShowing());
        assertEquals(2, members().size());
    }

    @Test
    public void sharesTheDeviceWithARegisteredUser() throws Exception {
        AlertDialog dialog = inviteDialog();
        invite(dialog, OTHER);
        assertFalse(dialog.isShowing());
        assertTrue(ShadowJfgAppJni.sharedWith(SN).contains(MD5.md5("cxqj" + OTHER)));
        waitFor(() -> members().contains(OTHER));
        waitFor(() -> act.getString(R.string.invate_success).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> ((GridView) act.findViewById(R.id.gv_device_memeber)).getAdapter().getCount() == 4);
    }

    @Test
    public void offersAWechatShareToAnUnregisteredNumber() throws Exception {
        invite(inviteDialog(), "13900000009");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_text) != null);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        click(share.getWindow().getDecorView(), R.id.btn_ok);
        assertEquals(Wechat.NAME, OnekeyShare.lastShown().get("platform"));
        assertTrue(OnekeyShare.lastShown().get("title").contains("Front door"));
    }

    @Test
    public void aNetworkErrorTakesTheShareBack() throws Exception {
        CloudServer.setOutage(true);
        invite(inviteDialog(), OTHER);
        waitFor(() -> act.getString(R.string.invate_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowJfgAppJni.sharedWith(SN).contains(MD5.md5("cxqj" + OTHER)));
    }

    @Test
    public void theContactsIconOpensTheContactPicker() {
        click(inviteDialog().getWindow().getDecorView(), R.id.iv_choose);
        Intent intent = next(act);
        assertEquals(SortActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SN, intent.getStringExtra("sn"));
        assertEquals(2, ((List<?>) intent.getSerializableExtra("memberData")).size());
    }
}

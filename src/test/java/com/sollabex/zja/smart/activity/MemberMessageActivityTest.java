package com.sollabex.zja.smart.activity;

import static com.sollabex.zja.smart.activity.Household.ADMIN;
import static com.sollabex.zja.smart.activity.Household.MEMBER;
import static com.sollabex.zja.smart.activity.Household.SN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.talririo.jfgapp.jni.JfgAppCmd;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.common.util.MD5;

import java.util.List;

import stub.cloud.CloudServer;
import stub.sdk.ShadowJfgAppJni;

public class MemberMessageActivityTest extends AppTest {
    private String token;
    private DeviceManagerActivity manager;

    @Before
    public void openTheDeviceAsAdmin() throws Exception {
        Household.seed();
        token = Household.login(ADMIN);
        manager = start(DeviceManagerActivity.class, Household.deviceIntent());
        waitFor(() -> ((GridView) manager.findViewById(R.id.gv_device_memeber)).getAdapter() != null);
    }

    /** Bob's page, opened from his grid cell. */
    private MemberMessageActivity bob() {
        ((GridView) manager.findViewById(R.id.gv_device_memeber)).performItemClick(null, 0, 0);
        return start(MemberMessageActivity.class, next(manager));
    }

    private static void confirm(MemberMessageActivity act, int button) {
        click(act, button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void theAdminsPageOffersNoMemberActions() {
        click(manager, R.id.iv_managerIcon);
        MemberMessageActivity act = start(MemberMessageActivity.class, next(manager));
        assertEquals("Alice", ((TextView) act.findViewById(R.id.tv_memberNick)).getText().toString());
        assertEquals(View.GONE, act.findViewById(R.id.ll_transfer).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.ll_set).getVisibility());
    }

    @Test
    public void setsAMembersUnlockPermission() throws Exception {
        MemberMessageActivity act = bob();
        assertEquals(MEMBER, ((TextView) act.findViewById(R.id.tv_memberPhone)).getText().toString());
        CheckBox unlock = act.findViewById(R.id.cb_unlock);
        assertTrue(unlock.isChecked());
        unlock.performClick();
        waitFor(() -> "0".equals(Household.member(token, MEMBER).getString("lockPermissions")));
        unlock.performClick();
        waitFor(() -> "1".equals(Household.member(token, MEMBER).getString("lockPermissions")));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void deletesAMember() throws Exception {
        String account = MD5.md5("cxqj" + MEMBER);
        JfgAppCmd.getInstance().shareDevice(SN, account);
        MemberMessageActivity act = bob();
        confirm(act, R.id.btn_delete);
        waitFor(act::isFinishing);
        assertFalse(((List<String>) CloudServer.device(SN).get("members")).contains(MEMBER));
        assertFalse(ShadowJfgAppJni.sharedWith(SN).contains(account));
        assertEquals(act.getString(R.string.have_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transfersTheAdminRole() throws Exception {
        MemberMessageActivity act = bob();
        confirm(act, R.id.btn_transfer);
        waitFor(act::isFinishing);
        assertEquals(MEMBER, CloudServer.device(SN).get("admin"));
        assertEquals(act.getString(R.string.transfer_success), ShadowToast.getTextOfLatestToast());
    }
}

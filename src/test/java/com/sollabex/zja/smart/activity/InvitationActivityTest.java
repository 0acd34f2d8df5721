package com.sollabex.zja.smart.activity;

import static com.sollabex.zja.smart.activity.Household.ADMIN;
import static com.sollabex.zja.smart.activity.Household.MEMBER;
import static com.sollabex.zja.smart.activity.Household.OTHER;
import static com.sollabex.zja.smart.activity.Household.SN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.util.PrefUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.cloud.CloudServer;

/** The binding notices that the push receivers open with the push's JSON. */
public class InvitationActivityTest extends AppTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void seed() {
        Household.seed();
    }

    private InvitationActivity notice(String type, String... kv) throws Exception {
        JSONObject push = new JSONObject().put("type", type).put("sn", SN).put("devAlias", "Front door");
        for (int i = 0; i < kv.length; i += 2) push.put(kv[i], kv[i + 1]);
        return start(InvitationActivity.class, new Intent(ctx, InvitationActivity.class).putExtra("message", push.toString()));
    }

    private static String shown(InvitationActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static List<String> members() {
        return (List<String>) CloudServer.device(SN).get("members");
    }

    private List<String> cachedDevices() {
        List<String> sns = new ArrayList<>();
        for (Object d : (List<?>) PrefUtils.getObject(ctx, "deviceList")) sns.add(((DeviceData.DeviceList) d).getSn());
        return sns;
    }

    @Test
    public void anInvitationIsAcceptedAtOnce() throws Exception {
        String admin = Household.login(ADMIN);
        Household.post(AppConfig.inviteBindUrl, "sn=" + SN + "&telephone=" + OTHER + "&token=" + admin);
        Household.login(OTHER);
        InvitationActivity act = notice("inviteBind", "nickname", "Alice", "telephone", ADMIN);
        assertEquals(act.getString(R.string.bind_invitation), shown(act, R.id.tv_title));
        waitFor(() -> members().contains(OTHER));
        waitFor(() -> cachedDevices().contains(SN));
        assertEquals(act.getString(R.string.bind_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAdminAgreesToAScanRequest() throws Exception {
        Household.post(AppConfig.scanBindUrl, "sn=" + SN + "&token=" + Household.login(OTHER));
        Household.login(ADMIN);
        InvitationActivity act = notice("scanBind", "nickname", "Dave", "telephone", OTHER);
        assertTrue(shown(act, R.id.tv_admin).startsWith("Dave"));
        click(act, R.id.btn_agree);
        waitFor(act::isFinishing);
        assertTrue(members().contains(OTHER));
    }

    @Test
    public void theAdminAgreesToAWechatRequest() throws Exception {
        String id = CloudServer.addWechatRequest(SN);
        Household.login(ADMIN);
        InvitationActivity act = notice("weixinBind", "id", id, "nickname", "Wei");
        assertEquals(SN, shown(act, R.id.tv_deviceNick));
        click(act, R.id.btn_agree);
        waitFor(act::isFinishing);
    }

    @Test
    public void aSharedDeviceIsFetched() throws Exception {
        String admin = Household.login(ADMIN);
        Household.login(OTHER);
        assertTrue(cachedDevices().isEmpty());
        Household.post(AppConfig.shareBindUrl, "sn=" + SN + "&telephone=" + OTHER + "&token=" + admin);
        notice("shareBind", "nickname", "Alice", "telephone", ADMIN);
        waitFor(() -> cachedDevices().contains(SN));
    }

    /** The member is removed (removeBind), then the admin deletes the device (adminDeleteBind). */
    @Test
    public void removalsClearTheDeviceFromTheCaches() throws Exception {
        CloudServer.addDevice("500000000002", "Garage", ADMIN, true);
        CloudServer.bind("500000000002", MEMBER);
        String[][] steps = {{"removeBind", AppConfig.removeBindUrl, "delete_member"}, {"adminDeleteBind", AppConfig.deleteBindUrl, "disband_device"}};
        for (String[] step : steps) {
            CloudServer.bind(SN, MEMBER);
            String admin = Household.login(ADMIN);
            Household.login(MEMBER);
            assertEquals(2, cachedDevices().size());
            AppConfig.messageSettings.put(SN + "6", 3); // an unread alarm, as the push receivers count it
            PrefUtils.putString(ctx, "message", "{\"" + SN + "6\":3}");
            Household.post(step[1], "sn=" + SN + "&telephone=" + MEMBER + "&token=" + admin);
            InvitationActivity act = notice(step[0], "nickname", "Alice", "telephone", ADMIN);
            assertEquals(step[0], act.getString(act.getResources().getIdentifier(step[2], "string", act.getPackageName())),
                    shown(act, R.id.tv_title));
            assertEquals(0, new JSONObject(PrefUtils.getString2(ctx, "message", "")).getInt(SN + "6"));
            waitFor(() -> cachedDevices().equals(Collections.singletonList("500000000002")));
        }
    }

    @Test
    public void anAdminChangeIsOnlyShown() throws Exception {
        Household.login(MEMBER);
        InvitationActivity act = notice("transferAdmin", "nickname", "Alice", "telephone", ADMIN);
        assertEquals(act.getString(R.string.admin_change), shown(act, R.id.tv_title));
        assertEquals("Alice" + act.getString(R.string.admin_you) + "：", shown(act, R.id.tv_admin));
        click(act, R.id.btn_agree);
        assertTrue(act.isFinishing());
    }

    @Test
    public void anActivatedDeviceReportsWhereItIs() throws Exception {
        Household.login(ADMIN);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.2);
        here.setLongitude(121.4);
        shadowOf(lm).simulateLocation(here);
        CloudServer.addPlace("Harbour Road 1", 31.2 + 0.00333, 121.4 + 0.0117);
        InvitationActivity act = notice("activateBind");
        assertEquals(act.getString(R.string.activate_success), shown(act, R.id.tv_admin));
        waitFor(() -> act.address != null);
        click(act, R.id.btn_agree);
        waitFor(() -> String.valueOf(CloudServer.device(SN).get("addr")).startsWith("Harbour Road 1"));
    }
}

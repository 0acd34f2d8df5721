/*
 * Drives InvitationActivity with push-style JSON intents against the cloud stub, one test per
 * notice type, and checks the result in the cloud's records and in the app's cached prefs. Each
 * test starts from the seeded household and logs in at the cloud as the user who receives the
 * notice, because login overwrites the token and device-list prefs the activity reads. notice()
 * then builds and shows the screen and keeps its controller in shown. Effects the activity
 * completes later are polled with waitFor rather than asserted at once.
 */
package com.sollabex.zja.smart.activity;

import static com.sollabex.zja.smart.activity.Household.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.util.PrefUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import stub.cloud.CloudServer;

/** The binding notices that the push receivers open with the push's JSON. */
public class InvitationActivityTest extends AppTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Controller of the latest notice; the scan test drives it through pause, stop and destroy.
     */
    private ActivityController<InvitationActivity> shown;

    @Before
    public void seedTheHousehold() throws Exception {
        seed();
    }

    /**
     * The push starts with the admin as sender, then kv pairs add or overwrite keys in order, e.g.
     * ("nickname","Dave","telephone",OTHER) replaces both sender fields; an odd-length kv throws
     * at kv[i + 1].
     */
    private InvitationActivity notice(String type, String... kv) throws Exception {
        JSONObject push = new JSONObject().put("type", type).put("sn", SN).put("devAlias", "Front door")
                .put("nickname", "Alice").put("telephone", ADMIN);
        for (int i = 0; i < kv.length; i += 2) push.put(kv[i], kv[i + 1]);
        // setup() takes the activity through create, start and resume, so the notice is on screen
        // when it is returned.
        shown = Robolectric.buildActivity(InvitationActivity.class, new Intent(ctx, InvitationActivity.class).putExtra("message", push.toString())).setup();
        return shown.get();
    }

    private static String title(InvitationActivity act) {
        return text(act.getWindow().getDecorView(), R.id.tv_title);
    }

    @Test
    public void anInvitationIsAcceptedAtOnce() throws Exception {
        String admin = login(ADMIN);
        // The invitation must exist at the cloud before OTHER logs in, since the later login
        // replaces the admin's prefs.
        post(AppConfig.inviteBindUrl, "sn=" + SN + "&telephone=" + OTHER + "&token=" + admin);
        login(OTHER);
        InvitationActivity act = notice("inviteBind");
        assertEquals(act.getString(R.string.bind_invitation), title(act));
        // The device reaching OTHER's cache with no tap shows the invitation is accepted on
        // opening.
        waitFor(() -> cachedDevices().contains(SN));
        assertTrue(members().contains(OTHER));
        assertEquals(act.getString(R.string.bind_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAdminAgreesToAScanRequest() throws Exception {
        // OTHER's request is posted with OTHER's token before the admin's login takes over the
        // prefs.
        post(AppConfig.scanBindUrl, "sn=" + SN + "&token=" + login(OTHER));
        login(ADMIN);
        InvitationActivity act = notice("scanBind", "nickname", "Dave", "telephone", OTHER);
        click(act, R.id.btn_agree);
        waitFor(act::isFinishing);
        assertTrue(members().contains(OTHER));
        // the lock screen, lifted for the answer, is back once the notice is gone
        KeyguardManager.KeyguardLock keyguard = ctx.getSystemService(KeyguardManager.class).newKeyguardLock("test");
        assertFalse(shadowOf(keyguard).isEnabled());
        shown.pause().stop().destroy();
        assertTrue(shadowOf(keyguard).isEnabled());
    }

    @Test
    public void theAdminAgreesToAWechatRequest() throws Exception {
        // The stub's request id travels as the push's "id" field.
        String id = CloudServer.addWechatRequest(SN);
        login(ADMIN);
        InvitationActivity act = notice("weixinBind", "id", id, "nickname", "Wei");
        // The device label shows the serial number, not the "Front door" alias carried in the
        // push.
        assertEquals(SN, text(act.getWindow().getDecorView(), R.id.tv_deviceNick));
        click(act, R.id.btn_agree);
        waitFor(act::isFinishing); // only on the cloud's yes
    }

    /** The member is removed (removeBind), then the admin deletes the device (adminDeleteBind). */
    @Test
    public void removalsClearTheDeviceFromTheCaches() throws Exception {
        CloudServer.addDevice("500000000002", "Garage", ADMIN, true);
        CloudServer.bind("500000000002", MEMBER);
        // Each step pairs the push type with the cloud call that produces it.
        String[][] steps = {{"removeBind", AppConfig.removeBindUrl}, {"adminDeleteBind", AppConfig.deleteBindUrl}};
        for (String[] step : steps) {
            // Rebinding undoes the previous round's removal, so every round starts with two cached
            // devices.
            CloudServer.bind(SN, MEMBER);
            String admin = login(ADMIN);
            login(MEMBER);
            assertEquals(2, cachedDevices().size());
            // The unread count of 3 is set both in memory and in the "message" pref; the notice
            // must reset the pref entry to 0.
            AppConfig.messageSettings.put(SN + "6", 3); // an unread alarm, as the push receivers count it
            PrefUtils.putString(ctx, "message", "{\"" + SN + "6\":3}");
            post(step[1], "sn=" + SN + "&telephone=" + MEMBER + "&token=" + admin);
            notice(step[0]);
            assertEquals(step[0], 0, new JSONObject(PrefUtils.getString2(ctx, "message", "")).getInt(SN + "6"));
            waitFor(() -> cachedDevices().equals(Collections.singletonList("500000000002")));
        }
    }

    @Test
    public void anActivatedDeviceReportsWhereItIs() throws Exception {
        login(ADMIN);
        // Permission, an enabled network provider and a simulated fix let the activity read a
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.2);
        here.setLongitude(121.4);
        shadowOf(lm).simulateLocation(here);
        // The place lies at 31.20333, 121.4117, the simulated fix plus the offset.
        CloudServer.addPlace("Harbour Road 1", 31.2 + 0.00333, 121.4 + 0.0117); // the app's map offset
        InvitationActivity act = notice("activateBind");
        // Agreeing is only tapped once the activity has filled its address field.
        waitFor(() -> act.address != null);
        click(act, R.id.btn_agree);
        // The stored address starting with the place name shows the agreement carried the
        // looked-up address.
        waitFor(() -> String.valueOf(CloudServer.device(SN).get("addr")).startsWith("Harbour Road 1"));
    }
}

/*
 * Checks how HttpHelper.post2 turns cloud replies into EventBus ResultEvents and other effects.
 * The test subscribes itself, so posted ResultEvents and SDK JFGResults collect in lists, and it
 * opens AgreementActivity as the context. It also seeds one cloud user. Each test sets up the
 * CloudServer stub (normal, abnormal account, no devices, offline or wrong password). It then
 * asserts which events are posted, under which tag and code, and what else follows: a preference
 * reset, a toast, or the activity finishing.
 */
package com.sollabex.zja.smart.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.AgreementActivity;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.talririo.entity.jniCall.JFGResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.cloud.CloudServer;
import stub.sdk.ShadowJfgAppJni;

public class HttpHelperTest extends AppTest {

    /**
     * Copy-on-write lists let the subscriber add events while waitFor reads the lists from the
     * test thread.
     */
    public final List<ResultEvent> events = new CopyOnWriteArrayList<>();
    public final List<JFGResult> results = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Subscribe
    public void onResult(ResultEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onSdkResult(JFGResult result) {
        results.add(result);
    }

    @Before
    public void setUp() {
        // EventBus.getDefault() is process-wide. Without the unregister in tearDown, this instance
        // would keep collecting events posted by later tests.
        EventBus.getDefault().register(this);
        activity = start(AgreementActivity.class, null);
        CloudServer.addUser("13800000001", "secret1", "Ann");
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads the reply's numeric "code" as a string. A non-JSON message such as the "error" posted
     * when offline throws JSONException here.
     */
    private String code(ResultEvent event) throws Exception {
        return String.valueOf(new JSONObject(event.getMsg()).getInt("code"));
    }

    @Test
    public void successAndAbnormalRepliesArePostedUnderTheRequestUrl() throws Exception {
        HttpHelper.post2(activity, AppConfig.signinUrl, "username", "13800000001", "password", "secret1");
        waitFor(() -> events.size() == 1);
        assertEquals(AppConfig.signinUrl, events.get(0).getTag());
        // Code 0 is a normal sign-in. After markAbnormal the same call replies 109, and that reply
        // is still posted as an event.
        assertEquals("0", code(events.get(0)));
        CloudServer.markAbnormal("13800000001");
        HttpHelper.post2(activity, AppConfig.signinUrl, "username", "13800000001", "password", "secret1");
        waitFor(() -> events.size() == 2);
        assertEquals("109", code(events.get(1)));
    }

    @Test
    public void noDevicesIsPostedAndZeroesTheDeviceCount() throws Exception {
        // Seeded with 3, and getInt2 below also defaults to 3, so the check passes only if 0 was
        // actually written.
        PrefUtils.putInt(activity, "deviceSize", 3);
        HttpHelper.post2(activity, AppConfig.signinUrl, "username", "13800000001", "password", "secret1");
        waitFor(() -> events.size() == 1);
        String token = new JSONObject(events.get(0).getMsg()).getJSONObject("data").getString("token");
        // The token from the sign-in reply authorises the bound-device request. The user owns no
        // devices, so the reply is 107.
        HttpHelper.post2(activity, AppConfig.getBindDevExUrl, "project", "1", "token", token);
        waitFor(() -> events.size() == 2);
        assertEquals("107", code(events.get(1)));
        assertEquals(0, PrefUtils.getInt2(activity, "deviceSize", 3));
    }

    @Test
    public void otherCodesOnlyReachTheErrorHandler() throws Exception {
        // A wrong password gives a code that is not posted. Only the passworderro2 toast appears,
        // and no event reaches the list.
        HttpHelper.post2(activity, AppConfig.signinUrl, "username", "13800000001", "password", "wrong");
        waitFor(() -> activity.getString(R.string.passworderro2).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(events.isEmpty());
    }

    @Test
    public void aNetworkErrorIsPostedForTheListedUrls() throws Exception {
        CloudServer.setOffline(true);
        HttpHelper.post2(activity, AppConfig.signinUrl, "username", "13800000001", "password", "secret1");
        HttpHelper.post2(activity, AppConfig.getBindDevExUrl, "project", "1", "token", "t");
        // Both requests fail while offline. Sign-in posts "error" under its own URL, but the
        // device request posts under "getDeviceError". The two replies may arrive in either order,
        // so the checks accept both.
        waitFor(() -> events.size() == 2);
        assertEquals("error", events.get(0).getMsg());
        assertEquals("error", events.get(1).getMsg());
        assertTrue(events.get(0).getTag().equals(AppConfig.signinUrl) || events.get(1).getTag().equals(AppConfig.signinUrl));
        assertTrue(events.get(0).getTag().equals("getDeviceError") || events.get(1).getTag().equals("getDeviceError"));
    }

    @Test
    public void aFailedActivateUnbindsTheDeviceAndCloses() throws Exception {
        // The SDK must be initialised before activating, since the failure path is expected to
        // reach it.
        waitFor(ShadowJfgAppJni::initialised);
        HttpHelper.post2(activity, AppConfig.activateDeviceUrl, "telephone", "13900000000", "sn", "cx0000000001");
        waitFor(activity::isFinishing);
        waitFor(() -> !results.isEmpty());
        // The first SDK result must carry event 4. No ResultEvent may be tagged with the activate
        // URL.
        assertEquals(4, results.get(0).event);
        for (ResultEvent event : events) assertTrue(!event.getTag().equals(AppConfig.activateDeviceUrl));
    }
}

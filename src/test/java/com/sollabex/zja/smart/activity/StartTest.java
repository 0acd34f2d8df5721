/*
 * Robolectric tests of app start. They cover application and SDK setup on a cold start, the SDK
 * refusing an init called on the main thread, and SplashActivity routing to the guide, login or
 * main screen according to the isFirst and isLogin prefs. The splash helper launches
 * SplashActivity with no intent and returns the intent it starts.
 */
package com.sollabex.zja.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.util.PrefUtils;
import com.talririo.ex.JfgException;
import com.talririo.jfgapp.jni.JfgAppCmd;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.sdk.ShadowJfgAppJni;

public class StartTest extends AppTest {

    private Intent splash() {
        return next(start(SplashActivity.class, null));
    }

    @Test
    public void coldStartRunsTheApplicationAndTheSdk() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals(RuntimeEnvironment.getApplication(), MyApplication.getInstance());
        // Setup is expected to finish asynchronously, so the SDK address and the shim's
        // initialised state are waited for rather than asserted at once.
        waitFor(() -> com.talririo.constants.JfgConstants.ADDR.equals("server.example:443"));
        waitFor(ShadowJfgAppJni::initialised);
        // an init on the main thread is refused before the SDK runs any of it
        Object sdkCallBack = ReflectionHelpers.getStaticField(ShadowJfgAppJni.class, "callBack");
        ReflectionHelpers.setStaticField(ShadowJfgAppJni.class, "callBack", null);
        try {
            JfgAppCmd.getInstance().initNativeParam("vid", "vkey", "server.example:443");
            fail();
        } catch (JfgException expected) {
            assertFalse(ShadowJfgAppJni.initialised());
        } finally {
            ReflectionHelpers.setStaticField(ShadowJfgAppJni.class, "callBack", sdkCallBack);
        }
    }

    @Test
    public void firstStartShowsTheGuideWithItsAgreement() {
        // With no isFirst pref saved, splash starts the guide, which shows the agreement dialog.
        // Its OK button removes the dialog.
        Intent intent = splash();
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
        GuideActivity guide = start(GuideActivity.class, intent);
        DialogFragment agreement = (DialogFragment) guide.getFragmentManager().findFragmentByTag("agreement");
        assertTrue(agreement.getDialog().isShowing());
        click(agreement.getDialog().getWindow().getDecorView().getRootView(), R.id.btn_ok);
        assertFalse(agreement.isAdded());
    }

    @Test
    public void theGuidesLastButtonEndsTheFirstRunAndOpensLogin() {
        GuideActivity guide = start(GuideActivity.class, splash());
        ((ViewPager) guide.findViewById(R.id.vp_guide)).setCurrentItem(2);
        click(guide, R.id.btn_guide);
        assertFalse(PrefUtils.getBoolean2(guide, "isFirst", true));
        assertEquals(LoginActivity.class.getName(), next(guide).getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), splash().getComponent().getClassName());
    }

    @Test
    public void laterStartsRouteOnTheLoginState() {
        // Splash routes to login until isLogin is true, then to MainActivity.
        PrefUtils.putBoolean(RuntimeEnvironment.getApplication(), "isFirst", false);
        assertEquals(LoginActivity.class.getName(), splash().getComponent().getClassName());
        PrefUtils.putBoolean(RuntimeEnvironment.getApplication(), "isLogin", true);
        Intent intent = splash();
        assertNotNull(intent);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }
}

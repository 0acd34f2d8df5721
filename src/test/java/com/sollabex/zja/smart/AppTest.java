package com.sollabex.zja.smart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollabex.zja.smart.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stub.cloud.CloudServer;
import stub.mqtt.Broker;
import stub.sdk.ShadowJfgAppJni;

/**
 * Base of the app's tests: the cloud stand-in runs, the package is signed as an installed APK is,
 * and helpers wait for the app's worker threads and read screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() {
        CloudServer.start();
        Broker.start();
    }

    @Before
    public void resetState() throws Exception {
        // A fresh bus: a main-thread delivery still pending when the last test's looper was reset
        // would otherwise block the old bus's main-thread poster for good.
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        ToastUtils.toast = null; // the screens' shared toast, made by an earlier test's activity
        CloudServer.reset();
        ShadowJfgAppJni.reset();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.signatures = new Signature[]{new Signature("30820122300d06092a")};
    }

    /** Runs the main looper until the condition holds (HTTP and SDK answers come from other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 30 s");
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next activity that the given one started, or null. */
    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All texts of the visible views under root, joined by new lines. */
    public static String screenText(View root) {
        StringBuilder sb = new StringBuilder();
        if (root.getVisibility() != View.VISIBLE) return "";
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            if (tv.getText().length() > 0) sb.append(tv.getText()).append('\n');
            if (tv.getHint() != null) sb.append(tv.getHint()).append('\n');
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(screenText(group.getChildAt(i)));
        }
        return sb.toString();
    }
}

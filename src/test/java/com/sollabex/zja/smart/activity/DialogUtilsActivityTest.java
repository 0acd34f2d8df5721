package com.sollabex.zja.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.event.MsgEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class DialogUtilsActivityTest extends AppTest {

    /** Stands where MainActivity listens for the install answer. */
    public static class Listener {
        String answer;

        @Subscribe
        public void on(MsgEvent e) {
            if (e.getTag().equals("installApk")) answer = e.getMsg();
        }
    }

    @Before
    public void phone() {
        Household.phone();
    }

    private DialogUtilsActivity prompt(int message, File apk) {
        return start(DialogUtilsActivity.class, new Intent().putExtra("message",
                RuntimeEnvironment.getApplication().getString(message)).putExtra("result", apk));
    }

    @Test
    public void theUpdatePromptStartsTheInstaller() {
        File apk = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "smart.apk");
        DialogUtilsActivity act = prompt(R.string.update_new_version, apk);
        assertEquals(View.VISIBLE, act.findViewById(R.id.dialog_ensure2).getVisibility());
        click(act, R.id.dialog_ensure);
        Intent install = next(act);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("/smart.apk"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void theInstallPromptAnswersThroughTheBus() {
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        try {
            click(prompt(R.string.install_new_version, null), R.id.dialog_ensure);
            assertEquals("ensure", listener.answer);
            click(prompt(R.string.install_new_version, null), R.id.dialog_ensure2);
            assertEquals("cancel", listener.answer);
        } finally {
            EventBus.getDefault().unregister(listener);
        }
    }

    @Test
    public void theDeviceUpgradePromptFollowsTheProgress() {
        DialogUtilsActivity act = prompt(R.string.device_start_ungrade, null);
        TextView message = act.findViewById(R.id.message);
        assertEquals(View.VISIBLE, act.findViewById(R.id.pb_progress).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.dialog_ensure2).getVisibility());
        EventBus.getDefault().post(new MsgEvent("42", "upgradeProgress"));
        assertEquals(act.getString(R.string.device_upgrading) + "：42%", message.getText().toString());
        EventBus.getDefault().post(new MsgEvent("100", "upgradeProgress"));
        assertEquals(act.getString(R.string.device_end_ungrade), message.getText().toString());
        EventBus.getDefault().post(new MsgEvent("upgradeErr", "upgradeProgress"));
        assertEquals(act.getString(R.string.device_upgrade_fail), message.getText().toString());
    }
}

package com.sollabex.zja.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.service.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stub.cloud.CloudServer;

public class AboutActivityTest extends AppTest {
    private AboutActivity act;

    @Before
    public void open() throws Exception {
        Household.seed();
        Household.login(Household.MEMBER);
        CloudServer.setRelease(2, "1.1", "Faster unlocking");
        act = start(AboutActivity.class, new Intent().putExtra("type", "about"));
    }

    private String shown(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAppTheNewReleaseAndTheAgreement() throws Exception {
        assertEquals(act.getString(R.string.app_name), shown(R.id.tv_softName));
        assertEquals("1.0", shown(R.id.tv_versionCode));
        waitFor(() -> "1.1".equals(shown(R.id.tv_new_versionCode)));
        click(act, R.id.rl_agreement);
        assertEquals(AgreementActivity.class.getName(), next(act).getComponent().getClassName());
    }

    @Test
    public void downloadsTheUpdateAndOffersToInstallIt() throws Exception {
        waitFor(() -> "1.1".equals(shown(R.id.tv_new_versionCode)));
        click(act, R.id.rl_new_versionCode);
        assertTrue(screenText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Faster unlocking"));
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.dialog_ensure);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);

        TextView progress = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_downloading);
        waitFor(() -> progress.getText().toString().endsWith("100%"));
        assertEquals(64 * 1024, new File(AppConfig.getApkPath()).length());
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogUtilsActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(act.getString(R.string.install_new_version), prompt.getStringExtra("message"));
    }

    @Test
    public void tenQuickTapsOnTheLogoOpenWifiSetup() {
        for (int i = 0; i < 9; i++) click(act, R.id.iv_logo);
        assertNull(next(act));
        click(act, R.id.iv_logo);
        Intent wifi = next(act);
        assertEquals(BindStep0Activity.class.getName(), wifi.getComponent().getClassName());
        assertEquals("connectWifi", wifi.getStringExtra("type"));
    }
}

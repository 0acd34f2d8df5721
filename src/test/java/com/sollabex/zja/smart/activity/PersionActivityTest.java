package com.sollabex.zja.smart.activity;

import static com.sollabex.zja.smart.activity.Household.ADMIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.util.PrefUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stub.cloud.CloudServer;
import stub.sdk.ShadowJfgAppJni;

public class PersionActivityTest extends AppTest {
    private String token;
    private PersionActivity act;

    @Before
    public void openTheProfile() throws Exception {
        Household.seed();
        token = Household.login(ADMIN);
        act = start(PersionActivity.class, null);
    }

    private JSONObject info() throws Exception {
        return new JSONObject(Household.post(AppConfig.getUserInfoUrl, "token=" + token)).getJSONObject("data");
    }

    private String edit(int field, String value) {
        click(act, field);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.et_input)).setText(value);
        click(dialog.getWindow().getDecorView(), R.id.btn_ok);
        return ShadowToast.getTextOfLatestToast();
    }

    private String shown(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheProfileAndChangesNickAndEmail() throws Exception {
        assertEquals("Alice", shown(R.id.tv_nick));
        assertEquals(ADMIN, shown(R.id.tv_phone));
        assertEquals(act.getString(R.string.set_email), shown(R.id.tv_email));
        assertEquals(act.getString(R.string.nick_than8), edit(R.id.tv_nick, "Alexandra9"));
        edit(R.id.tv_nick, "Ally");
        waitFor(() -> "Ally".equals(info().getString("nickname")));
        waitFor(() -> "Ally".equals(shown(R.id.tv_nick)));
        assertEquals(act.getString(R.string.input_email), edit(R.id.tv_email, "ally.mail"));
        edit(R.id.tv_email, "ally@mail.example");
        waitFor(() -> "ally@mail.example".equals(info().getString("email")));
        waitFor(() -> "ally@mail.example".equals(shown(R.id.tv_email)));
        assertEquals("Ally", shown(R.id.tv_nick));
    }

    private static void writeImage(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void uploadsACroppedAvatarFromTheGallery() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(act, R.id.iv_icon);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = new File(act.getCacheDir(), "holiday.jpg");
        writeImage(picked);
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity.IntentForResult crop = shadowOf(act).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new File(out.getPath())); // what the crop screen writes
        shadowOf(act).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> !info().getString("icon").isEmpty());
    }

    @Test
    public void cameraPhotosGoToTheCropToo() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(act, R.id.iv_icon);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(act).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(photo, shadowOf(act).getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void opensTheBigAvatarAndThePasswordScreen() {
        click(act, R.id.rl_icon);
        Intent big = next(act);
        assertEquals(BigIconActivity.class.getName(), big.getComponent().getClassName());
        assertEquals("icon", big.getStringExtra("type"));
        click(act, R.id.rl_changePwd);
        assertEquals(ChangePwdActivity.class.getName(), next(act).getComponent().getClassName());
    }

    @Test
    public void logsOut() throws Exception {
        Household.sdkLogin(ADMIN);
        click(act, R.id.btn_logout);
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), android.R.id.button2);
        assertEquals(SplashActivity.class.getName(), next(act).getComponent().getClassName());
        assertFalse(PrefUtils.getBoolean2(act, "isLogin", true));
        assertNull(ShadowJfgAppJni.loggedInPhone());
        waitFor(() -> CloudServer.phoneOfToken(token) == null);
        waitFor(act::isFinishing);
    }
}

package com.sollabex.zja.smart.activity;

import static com.sollabex.zja.smart.activity.Household.ADMIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import stub.cloud.CloudServer;

/** The feedback thread (Feedback2Activity) and the long form (FeedbackActivity). */
public class FeedbackTest extends AppTest {

    @Before
    public void login() throws Exception {
        Household.seed();
        Household.login(ADMIN);
    }

    private static JSONArray thread() throws Exception {
        return new JSONObject(Household.post(AppConfig.getFeedbackReplyUrl, "telephone=" + ADMIN + "&appType=1")).getJSONArray("data");
    }

    private static String content(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_content)).getText().toString();
    }

    @Test
    public void showsTheThreadAndRefreshesOnPull() throws Exception {
        Household.post(AppConfig.feedbackUploadUrl, "telephone=" + ADMIN + "&content=Door+sticks&sn=&osType=0&appType=1");
        CloudServer.addFeedbackReply(ADMIN, "We are on it");
        Feedback2Activity act = start(Feedback2Activity.class, null);
        ListView list = act.findViewById(R.id.lv_message);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Door sticks", content(list, 0));
        assertEquals("We are on it", content(list, 1));

        CloudServer.addFeedbackReply(ADMIN, "Fixed in 1.1");
        SwipeRefreshLayout swipe = act.findViewById(R.id.swipe_ly);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Fixed in 1.1", content(list, 2));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void sendsATextMessage() throws Exception {
        Feedback2Activity act = start(Feedback2Activity.class, null);
        assertEquals(View.GONE, act.findViewById(R.id.btn_send).getVisibility());
        type(act, R.id.et_textMsg, "The bell is quiet");
        assertEquals(View.VISIBLE, act.findViewById(R.id.btn_send).getVisibility());
        click(act, R.id.btn_send);
        waitFor(act::isFinishing);
        assertEquals(act.getString(R.string.commit_success), ShadowToast.getTextOfLatestToast());
        assertEquals("The bell is quiet", thread().getJSONObject(0).getString("content"));
    }

    @Test
    public void opensThePickerAndTheLongForm() {
        Feedback2Activity act = start(Feedback2Activity.class, null);
        click(act, R.id.iv_more);
        assertEquals(23, shadowOf(act).getNextStartedActivityForResult().requestCode);
        click(act, R.id.btn_send_feed);
        assertEquals(FeedbackActivity.class.getName(), next(act).getComponent().getClassName());
    }

    @Test
    public void theLongFormSendsPhotosAndTodaysLog() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "Smart/log/"
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "app started\n".getBytes(StandardCharsets.UTF_8));
        FeedbackActivity act = start(FeedbackActivity.class, null);
        type(act, R.id.et_sn, Household.SN);
        click(act, R.id.btn_commit);
        assertEquals(act.getString(R.string.input_feed), ShadowToast.getTextOfLatestToast());

        GridView photos = act.findViewById(R.id.gv_photo);
        click(photos.getAdapter().getView(0, null, photos), R.id.iv_memberAdd);
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(23, pick.requestCode);
        File picture = new File(act.getCacheDir(), "door.jpg");
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(picture)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> ((GridView) act.findViewById(R.id.gv_photo)).getAdapter().getCount() == 2);

        type(act, R.id.et_advice, "The lock beeps twice");
        click(act, R.id.btn_commit);
        waitFor(act::isFinishing);
        JSONObject sent = thread().getJSONObject(0);
        assertEquals("The lock beeps twice", sent.getString("content"));
        assertEquals(Household.SN, sent.getString("sn"));
        assertTrue(sent.getString("pictures").contains("/download/fb_"));
        assertTrue(new File(log.getParent(), log.getName().replace(".log", "2.log")).isFile());
    }
}

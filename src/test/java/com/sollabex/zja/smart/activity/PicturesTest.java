/*
 * Robolectric tests for three picture and video screens: the single-item viewer BigIconActivity,
 * the swipeable viewer BigImageActivity and the LocalFileActivity gallery. Each test writes JPEG
 * or raw byte files under Smart/picture or Smart/video in the PHONE folder, or registers files
 * with the stub CloudServer. It then launches an activity with intent extras or a push deep link.
 * Finally it checks the displayed images, the screen text, the intents started, the saved prefs
 * and the files on disk. The login method runs before every test and stores PHONE as the logged-in
 * user, the same name local uses for its folder.
 */
package com.sollabex.zja.smart.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.data.MsgData;
import com.sollabex.zja.smart.util.DateUtils;
import com.sollabex.zja.smart.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import stub.cloud.CloudServer;

public class PicturesTest extends AppTest {
    /**
     * PHONE names the per-user folder and the login pref. SN keys the device's rotate pref and
     * appears in the push and device JSON.
     */
    static final String PHONE = "13800000014", SN = "200000000014";

    @Before
    public void login() {
        // Storage is marked mounted and the stored phone equals PHONE, so the files the tests
        // write sit in the folder the logged-in user's screens are expected to read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PrefUtils.putString(RuntimeEnvironment.getApplication(), "myPhone", PHONE);
        PrefUtils.putBoolean(RuntimeEnvironment.getApplication(), "isLogin", true);
    }

    static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /**
     * Encodes a blank w×h RGB image as JPEG. Tests tell which image is on screen by its width and
     * height, for example 40×20 versus 30×10.
     */
    static byte[] jpg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** A file in the app's local picture or video folder, as the snapshot and the recorder name them. */
    static File local(String kind, String name, byte[] bytes) throws Exception {
        // The path is external storage/Smart/<kind>/PHONE. The mkdirs result is ignored because
        // the folder may already exist from an earlier call in the same test.
        File dir = new File(Environment.getExternalStorageDirectory(), "Smart/" + kind + "/" + PHONE);
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    static Bitmap shown(ImageView v) {
        // Gives null while no drawable, or a non-bitmap drawable, is set, so wait conditions treat
        // that as not yet loaded.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    @Test
    public void bigIcon_showsAlarmPictureTurnedForItsDevice_andAvatarFromCloud() throws Exception {
        // A 90° rotation stored under SN+"rotate" should show the 40×20 picture turned, so the
        // wait expects width 20 and height 40 is asserted after it.
        PrefUtils.putInt(RuntimeEnvironment.getApplication(), SN + "rotate", 90);
        File pic = local("picture", "20240102030405123.jpg", jpg(40, 20));
        BigIconActivity a = start(BigIconActivity.class, intent(BigIconActivity.class)
                .putExtra("imgUrl", pic.getPath()).putExtra("time", "20240102030405").putExtra("sn", SN));
        ImageView photo = a.findViewById(R.id.iv_bigIcon);
        waitFor(() -> shown(photo) != null && shown(photo).getWidth() == 20);
        assertEquals(40, shown(photo).getHeight());
        String text = screenText(a.getWindow().getDecorView());
        // With an sn, the title reads "Message" and the compact time 20240102030405 appears with
        // two spaces between date and time. The avatar case below shows "Picture" instead.
        assertTrue(text, text.contains("Message") && text.contains("2024-01-02  03:04:05"));

        // The cloud path gets "https:" in front. Type "icon" with no sn applies no rotation, so
        // the 30×10 image keeps width 30.
        String url = "https:" + CloudServer.addFile("icon_1.jpg", jpg(30, 10));
        BigIconActivity b = start(BigIconActivity.class, intent(BigIconActivity.class)
                .putExtra("imgUrl", url).putExtra("type", "icon"));
        ImageView icon = b.findViewById(R.id.iv_bigIcon);
        waitFor(() -> shown(icon) != null && shown(icon).getWidth() == 30);
        assertTrue(screenText(b.getWindow().getDecorView()).contains("Picture"));
    }

    @Test
    public void bigIcon_showsALocalPictureOpenedWithoutDevice() throws Exception {
        File pic = local("picture", "20240102030405123.jpg", jpg(40, 20));
        BigIconActivity a = start(BigIconActivity.class, intent(BigIconActivity.class)
                .putExtra("imgUrl", pic.getPath()).putExtra("time", "20240102030405"));
        ImageView photo = a.findViewById(R.id.iv_bigIcon);
        waitFor(() -> shown(photo) != null && shown(photo).getWidth() == 40);
        assertNull(photo.getBackground()); // not the "no photo" picture of a failed load
    }

    @Test
    public void bigIcon_downloadsAlarmVideoOnTap_andPlaysTheSavedCopyNextTime() throws Exception {
        byte[] video = new byte[50000];
        // Filling with i*7 cut to a byte gives varied content, so the byte-for-byte comparison
        // below would catch a cut-short or reordered download.
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i * 7);
        String url = "https:" + CloudServer.addFile("alarm_1.mp4", video);
        Intent open = intent(BigIconActivity.class).putExtra("imgUrl", url).putExtra("time", "20240102030405").putExtra("sn", SN);
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        // Registers a 16×9 frame for this URL so the thumbnail can be recognised by its height of
        // 9.
        ShadowMediaMetadataRetriever.addFrame(url, new HashMap<>(), 1, frame);
        BigIconActivity a = start(BigIconActivity.class, open);
        waitFor(() -> shown(a.findViewById(R.id.iv_thumb)) != null && shown(a.findViewById(R.id.iv_thumb)).getHeight() == 9);
        click(a, R.id.iv_record);
        VideoView view = a.findViewById(R.id.vv_video);
        waitFor(() -> shadowOf(view).getVideoPath() != null);
        // The activity is expected to keep the downloaded file's path under url+"1" and a done
        // flag under url. With the empty default, a missing path would fail the comparison with
        // the played path.
        String path = PrefUtils.getString2(a, url + "1", "");
        assertTrue(PrefUtils.getBoolean2(a, url, false));
        assertEquals(path, shadowOf(view).getVideoPath());
        assertArrayEquals(video, Files.readAllBytes(new File(path).toPath()));

        CloudServer.reset(); // the cloud no longer has it: the saved copy plays
        // The same intent is reused with the cloud file gone. The played path must equal the
        // earlier saved path right after the tap, with no wait.
        BigIconActivity b = start(BigIconActivity.class, open);
        click(b, R.id.iv_record);
        assertEquals(path, shadowOf((VideoView) b.findViewById(R.id.vv_video)).getVideoPath());
    }

    static BigIconActivity push(String json) {
        return start(BigIconActivity.class, intent(BigIconActivity.class)
                .setData(Uri.parse("smart://push?param=" + Uri.encode(json))));
    }

    @Test
    public void bigIcon_opensPushLinks() throws Exception {
        // An alarmType of "feedback" routes to Feedback2Activity.
        Intent feedback = next(push("{\"alarmType\":\"feedback\"}"));
        assertEquals(Feedback2Activity.class.getName(), feedback.getComponent().getClassName());

        ArrayList<DeviceData.DeviceList> devices = new Gson().fromJson("[{\"sn\":\"" + SN + "\",\"dev_alias\":\"Gate\"}]",
                new TypeToken<ArrayList<DeviceData.DeviceList>>() {}.getType());
        // Stores a one-device list so the push's sn resolves to a device. Its alias "Gate" is
        // checked later on the call intent.
        PrefUtils.putObject(RuntimeEnvironment.getApplication(), "deviceList", devices);
        // Type 25 with a known sn should open MsgActivity with that device as a Serializable
        // extra, and finish the push activity.
        BigIconActivity msg = push("{\"alarmType\":\"25\",\"alarmTime\":\"20240102030405\",\"sn\":\"" + SN + "\"}");
        Intent msgs = next(msg);
        assertEquals(MsgActivity.class.getName(), msgs.getComponent().getClassName());
        assertEquals(SN, ((DeviceData.DeviceList) msgs.getSerializableExtra("device")).getSn());
        assertTrue(msg.isFinishing());

        // Type 7 with the current time as alarmTime is expected to start CallActivity, with the
        // plan and update time reset first. The intent may arrive late, so it is waited for.
        AppConfig.planType = "free";
        AppConfig.updateTime = 0;
        String now = DateUtils.formatCompactTimestampMillis(System.currentTimeMillis());
        BigIconActivity bell = push("{\"alarmType\":\"7\",\"alarmTime\":\"" + now + "\",\"sn\":\"" + SN + "\"}");
        // A one-slot array lets the lambda store the intent it found, because captured locals must
        // be effectively final.
        Intent[] call = new Intent[1];
        waitFor(() -> (call[0] = next(bell)) != null);
        assertEquals(CallActivity.class.getName(), call[0].getComponent().getClassName());
        assertEquals(SN, call[0].getStringExtra("sn"));
        assertEquals("Gate", call[0].getStringExtra("devAlias"));

        // Scheme-relative URLs gain "https:". picUrl is used for type 11 and fileUrl for type 6,
        // each read back from the public imgUrl field.
        assertEquals("https://cloud/p.jpg", push("{\"alarmType\":\"11\",\"alarmTime\":\"20240102030405\",\"sn\":\""
                + SN + "\",\"picUrl\":\"//cloud/p.jpg\"}").imgUrl);
        assertEquals("https://cloud/f.mp4", push("{\"alarmType\":\"6\",\"alarmTime\":\"20240102030405\",\"sn\":\""
                + SN + "\",\"fileUrl\":\"//cloud/f.mp4\"}").imgUrl);
    }

    /** The view of the viewer's page that shows url. */
    static View page(BigImageActivity a, String url) {
        // Finds the page by matching each fragment's "url" argument. The error names the URL that
        // had no page.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (url.equals(f.getArguments().getString("url"))) return f.getView();
        throw new AssertionError("no page for " + url);
    }

    @Test
    public void bigImage_swipesThroughLocalFilesAndMessageAttachments() throws Exception {
        // A local picture and a local video are passed as plain paths with type "local", starting
        // at position 0.
        File pic = local("picture", "20240102030405123.jpg", jpg(30, 10));
        File video = local("video", "20240103040506789.mp4", new byte[100]);
        ArrayList<String> list = new ArrayList<>();
        list.add(pic.getPath());
        list.add(video.getPath());
        BigImageActivity a = start(BigImageActivity.class, intent(BigImageActivity.class)
                .putExtra("type", "local").putExtra("list", list).putExtra("position", 0));
        View first = page(a, pic.getPath());
        // Local pages take the time from the file name, reformatted with two spaces, and the
        // picture page hides the record button.
        assertEquals("2024-01-02  03:04:05", ((TextView) first.findViewById(R.id.tv_time)).getText().toString());
        waitFor(() -> shown(first.findViewById(R.id.iv_pic)) != null);
        assertEquals(View.GONE, first.findViewById(R.id.iv_record).getVisibility());

        ((android.support.v4.view.ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
        View second = page(a, video.getPath());
        assertEquals("2024-01-03  04:05:06", ((TextView) second.findViewById(R.id.tv_time)).getText().toString());
        // Tapping record on a local video plays its file path directly, with no download.
        click(second, R.id.iv_record);
        assertEquals(video.getPath(), shadowOf((VideoView) second.findViewById(R.id.vv_video)).getVideoPath());

        byte[] clip = new byte[30000];
        String shot = CloudServer.addFile("a.jpg", jpg(30, 10)), vid = CloudServer.addFile("b.mp4", clip);
        // For message attachments, type 11 uses picUrl and type 12 uses vidUrl. Their alarmTime
        // strings are expected on screen unchanged, with one space.
        ArrayList<MsgData.MsgList> msgs = new Gson().fromJson("[{\"alarmType\":\"11\",\"alarmTime\":\"2024-01-02 03:04:05\","
                + "\"picUrl\":\"" + shot + "\"},{\"alarmType\":\"12\",\"alarmTime\":\"2024-01-02 03:05:00\",\"vidUrl\":\"" + vid + "\"}]",
                new TypeToken<ArrayList<MsgData.MsgList>>() {}.getType());
        BigImageActivity m = start(BigImageActivity.class, intent(BigImageActivity.class)
                .putExtra("type", "msgType").putExtra("list", msgs).putExtra("position", 1));
        // Both pages are looked up while position 1 is current, so the neighbouring picture page
        // must exist as well.
        View picPage = page(m, "https:" + shot), vidPage = page(m, "https:" + vid);
        assertEquals("2024-01-02 03:05:00", ((TextView) vidPage.findViewById(R.id.tv_time)).getText().toString());
        assertEquals("2024-01-02 03:04:05", ((TextView) picPage.findViewById(R.id.tv_time)).getText().toString());
        // the message's picture shows, and its video downloads over https and plays
        waitFor(() -> shown(picPage.findViewById(R.id.iv_pic)) != null && shown(picPage.findViewById(R.id.iv_pic)).getWidth() == 30);
        click(vidPage, R.id.iv_record);
        // The done flag under the https URL marks the end of the download. The played file must
        // then hold exactly the 30000 bytes.
        waitFor(() -> PrefUtils.getBoolean2(m, "https:" + vid, false));
        String saved = shadowOf((VideoView) vidPage.findViewById(R.id.vv_video)).getVideoPath();
        assertArrayEquals(clip, Files.readAllBytes(new File(saved).toPath()));
    }

    @Test
    public void bigImage_playsAVideoAfterASwipeToTheFirstPage() throws Exception {
        ArrayList<MsgData.MsgList> msgs = new ArrayList<>();
        // Four clip messages whose fileUrl points to port 1 on the loopback address. The test
        // checks only that a video path gets set after the tap.
        for (int i = 0; i < 4; i++) msgs.add(new Gson().fromJson("{\"alarmType\":\"7\",\"alarmTime\":\"2024-01-02 03:04:0" + i
                + "\",\"fileUrl\":\"//127.0.0.1:1/c" + i + ".mp4\"}", MsgData.MsgList.class));
        BigImageActivity a = start(BigImageActivity.class, intent(BigImageActivity.class)
                .putExtra("type", "msgType").putExtra("list", msgs).putExtra("position", 3));
        ((android.support.v4.view.ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(0, false);
        View first = page(a, "https://127.0.0.1:1/c0.mp4");
        click(first, R.id.iv_record);
        waitFor(() -> shadowOf((VideoView) first.findViewById(R.id.vv_video)).getVideoPath() != null);
    }

    @Test
    public void bigImage_aDownloadEndingAfterBackDoesNoHarm() throws Exception {
        String vid = CloudServer.addFile("d.mp4", new byte[300000]);
        ArrayList<MsgData.MsgList> msgs = new ArrayList<>();
        msgs.add(new Gson().fromJson("{\"alarmType\":\"7\",\"fileUrl\":\"" + vid + "\"}", MsgData.MsgList.class));
        // Built with an ActivityController instead of start, so the activity can be taken through
        // pause, stop and destroy right after the tap.
        org.robolectric.android.controller.ActivityController<BigImageActivity> c = org.robolectric.Robolectric.buildActivity(BigImageActivity.class,
                intent(BigImageActivity.class).putExtra("type", "msgType").putExtra("list", msgs).putExtra("position", 0)).setup();
        click(page(c.get(), "https:" + vid), R.id.iv_record);
        c.pause().stop().destroy(); // Back while it downloads
        // The done flag is read through the application because the activity is gone. The test
        // passes only if the download still writes it and nothing throws.
        waitFor(() -> PrefUtils.getBoolean2(RuntimeEnvironment.getApplication(), "https:" + vid, false));
    }

    static GridView grid(LocalFileActivity a, int id) {
        return a.findViewById(id);
    }

    static String names(GridView g) {
        StringBuilder sb = new StringBuilder();
        // Joins the file names of the adapter's path items in order, separated by spaces, for
        // one-line assertions.
        for (int i = 0; i < g.getAdapter().getCount(); i++) sb.append(new File((String) g.getAdapter().getItem(i)).getName()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void localFiles_listSnapshotsNewestFirst_andOpenTheViewer() throws Exception {
        // The files are created out of order with 17-digit timestamp names. The grid must sort
        // them newest first: 0301, 0201, 0101.
        for (String n : new String[]{"20240101100000123", "20240301100000456", "20240201100000789"})
            local("picture", n + ".jpg", jpg(8, 8));
        LocalFileActivity a = start(LocalFileActivity.class, intent(LocalFileActivity.class));
        GridView g = grid(a, R.id.gv_image);
        assertEquals("20240301100000456.jpg 20240201100000789.jpg 20240101100000123.jpg", names(g));
        // The second cell shows only the date part of its name, 2024-02-01.
        assertEquals("2024-02-01", ((TextView) g.getChildAt(1).findViewById(R.id.tv_time)).getText().toString());
        // Tapping a cell opens BigImageActivity on the whole list with that cell's index, here 1.
        click(g.getChildAt(1), R.id.iv_pic);
        Intent viewer = next(a);
        assertEquals(BigImageActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("local", viewer.getStringExtra("type"));
        assertEquals(1, viewer.getIntExtra("position", -1));
        assertTrue(((ArrayList<?>) viewer.getSerializableExtra("list")).get(1).toString().endsWith("20240201100000789.jpg"));
    }

    @Test
    public void localFiles_videoTabListsRecordings_andTheViewerPlaysOne() throws Exception {
        File older = local("video", "20240101100000123.mp4", new byte[10]);
        File newer = local("video", "20240301100000456.mp4", new byte[10]);
        LocalFileActivity a = start(LocalFileActivity.class, intent(LocalFileActivity.class));
        // The video tab moves the pager to page 1 and keeps the delete button visible.
        click(a, R.id.rb_video);
        assertEquals(1, ((android.support.v4.view.ViewPager) a.findViewById(R.id.vp_file)).getCurrentItem());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_delete).getVisibility());
        GridView g = grid(a, R.id.gv_video);
        assertEquals(newer.getName() + " " + older.getName(), names(g));
        click(g.getChildAt(1), R.id.iv_play);
        Intent viewer = next(a);
        assertEquals(BigImageActivity.class.getName(), viewer.getComponent().getClassName());

        // The gallery's intent is fed straight to the viewer. Item 1 is the older recording, and
        // tapping record plays that exact file.
        BigImageActivity v = start(BigImageActivity.class, viewer);
        View page = page(v, (String) ((ArrayList<?>) viewer.getSerializableExtra("list")).get(1));
        click(page, R.id.iv_record);
        assertEquals(older, new File(shadowOf((VideoView) page.findViewById(R.id.vv_video)).getVideoPath()));
    }

    @Test
    public void localFiles_skipFilesNotNamedByTime_andListOnlyExistingVideos() throws Exception {
        local("picture", "20240101100000123.jpg", jpg(8, 8));
        local("picture", "IMG_0001.jpg", jpg(8, 8));
        local("video", "2024010110000012.mp4", new byte[10]);
        local("video", "20240301100000456.mp4", new byte[10]);
        local("video", "clip.mp4", new byte[10]);
        LocalFileActivity a = start(LocalFileActivity.class, intent(LocalFileActivity.class));
        // IMG_0001.jpg is left out of the pictures. Among the videos, the 16-digit name is kept
        // and sorts after 20240301100000456, while clip.mp4 is left out.
        assertEquals("20240101100000123.jpg", names(grid(a, R.id.gv_image)));
        click(a, R.id.rb_video);
        GridView g = grid(a, R.id.gv_video);
        assertEquals("20240301100000456.mp4 2024010110000012.mp4", names(g));
        // Every listed video path must exist on disk.
        for (int i = 0; i < g.getAdapter().getCount(); i++) assertTrue(new File((String) g.getAdapter().getItem(i)).exists());
    }

    /**
     * Ticks or unticks the delete box of the grid child at position, which needs that cell to be
     * laid out.
     */
    static void tick(GridView g, int position, boolean on) {
        ((CheckBox) g.getChildAt(position).findViewById(R.id.cb_delete)).setChecked(on);
    }

    @Test
    public void localFiles_deleteTickedFilesOnly_orOneByLongPress() throws Exception {
        File a1 = local("picture", "20240101100000123.jpg", jpg(8, 8));
        File b1 = local("picture", "20240201100000123.jpg", jpg(8, 8));
        File c1 = local("picture", "20240301100000123.jpg", jpg(8, 8));
        LocalFileActivity a = start(LocalFileActivity.class, intent(LocalFileActivity.class));
        GridView g = grid(a, R.id.gv_image);
        // The first tap enters delete mode: the button reads OK and each cell shows its box. The
        // second tap below asks for confirmation.
        click(a, R.id.tv_delete);
        assertEquals("OK", ((TextView) a.findViewById(R.id.tv_delete)).getText().toString());
        assertEquals(View.VISIBLE, g.getChildAt(0).findViewById(R.id.cb_delete).getVisibility());
        tick(g, 0, true);   // c1
        tick(g, 1, true);   // b1
        // scrolling: b1's cell is reused for another row and then for b1 again, where it is unticked
        g.getAdapter().getView(2, g.getChildAt(1), g);
        // Binding index 2 and then index 1 into the same cell checks that the tick belongs to the
        // file, not the view. The untick then leaves only c1 selected.
        g.getAdapter().getView(1, g.getChildAt(1), g);
        tick(g, 1, false);
        click(a, R.id.tv_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Delete all pictures?"));
        // The test confirms through the negative button. Afterwards only c1 is gone and the button
        // reads Delete again.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> g.getAdapter().getCount() == 2);
        assertFalse(c1.exists());
        assertTrue(a1.exists() && b1.exists());
        assertEquals("Delete", ((TextView) a.findViewById(R.id.tv_delete)).getText().toString());

        // After that delete, cell 0 holds b1. A long press asks about that single picture, and
        // deleting it leaves a1.
        g.getChildAt(0).findViewById(R.id.iv_pic).performLongClick();
        AlertDialog one = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(one).getMessage().toString().contains("Delete this picture?"));
        one.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> g.getAdapter().getCount() == 1);
        assertFalse(b1.exists());
        assertTrue(a1.exists());
    }
}

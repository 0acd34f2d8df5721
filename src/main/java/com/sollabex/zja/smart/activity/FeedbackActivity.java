/*
 * Collects a feedback form (phone, device SN, free text) plus picked photos, compresses each photo
 * and uploads everything with today's log file as one multipart HTTPS POST. Photos come back
 * through onActivityResult. They are decoded and compressed on a worker thread, then saved on the
 * UI thread into the lists that uploadFeedback reads, so a photo is only included if its
 * processing finished before commit. commit validates the input, shows the shared progressDialog
 * and starts the upload, and every upload outcome, as well as an SSL setup failure, dismisses that
 * dialog. A ResultEvent tagged with the upload URL also closes the screen, and the EventBus
 * registration lasts from onCreate to onDestroy.
 */
package com.sollabex.zja.smart.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.adapter.PhotoAdapter;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.ImageSaver;
import com.sollabex.zja.smart.util.PhoneUtil;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.sollabex.zja.smart.view.MyGridView;
import com.superlog.SLog;
import com.zhihu.matisse.Matisse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * Filled by commit from the phone field, or from the saved "myPhone" preference when the field
     * is blank, and sent as "telephone".
     */
    String phone;//手机号
    String advice;//意见
    String sn;//SN号
    /**
     * Compressed photos shown by photoAdapter; the list size after each add also numbers the saved
     * file names, so the first saved image is advice1.jpg.
     */
    ArrayList<Drawable> drawables;//保存任意类型图形的抽象类。
    /**
     * Replaced with the picker's result on every successful pick.
     */
    List<Uri> selectedUris;//通用数据资源标识符（统一资源标识符）。
    PhotoAdapter photoAdapter;
    /**
     * Accumulates picked Uris across picks, capped at four entries.
     */
    List<Uri> photoUris;
    /**
     * Saved JPEG files that uploadFeedback attaches as "pics" parts, one per successfully
     * compressed photo, in pick order.
     */
    ArrayList<File> imageFiles;
    ArrayList<String> imagePaths;
    /**
     * Request code whose RESULT_OK results onActivityResult treats as a photo pick.
     */
    public static final int REQUEST_CODE_CHOOSE = 23;

    @ViewInject(R.id.tv_back)
    private TextView tvBack;
    @ViewInject(R.id.tv_title)
    private TextView tvTitle;
    @ViewInject(R.id.et_phone)
    private EditText etPhone;
    @ViewInject(R.id.et_sn)
    private EditText etSn;
    @ViewInject(R.id.et_advice)
    private EditText etAdvice;
    @ViewInject(R.id.btn_commit)
    private Button btnCommit;
    @ViewInject(R.id.gv_photo)
    private MyGridView gvPhoto;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        //透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Registering here means ResultEvents posted while the screen is alive reach
        // onEventMainThread; x.view().inject fills the @ViewInject fields, so it must run before
        // initView touches them.
        EventBus.getDefault().register(this);
        x.view().inject(this);
        initView();
    }

    /**
     * Creates the lists before the adapter so PhotoAdapter and the pick handler share the same
     * drawables instance from the start.
     */
    private void initView() {

        tvTitle.setText(getString(R.string.feed_back));
        tvBack.setOnClickListener(clickListener);
        btnCommit.setOnClickListener(clickListener);

        imagePaths = new ArrayList<>();
        imageFiles = new ArrayList<>();
        photoUris = new ArrayList<>();
        selectedUris = new ArrayList<>();

        drawables = new ArrayList<>();
        photoAdapter = new PhotoAdapter(this, drawables);
        gvPhoto.setAdapter(photoAdapter);
    }

    /**
     * One listener serves both the back text and the commit button, dispatching on view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.tv_back:
                    finish();
                    break;
                case R.id.btn_commit:
                    commit();
                    break;
            }
        }
    };

    /**
     * Checks the phone with PhoneUtil.isPhoneNumber first and then requires non-empty advice; the
     * dialog and upload start only when both pass. Advice is not trimmed, so only a truly empty
     * field is rejected.
     */
    private void commit() {

        phone = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            // A blank field falls back to the number stored under "myPhone".
            phone = PrefUtils.getString2(this, "myPhone", "");
        }
        advice = etAdvice.getText().toString();
        sn = etSn.getText().toString().trim();
        if (!PhoneUtil.isPhoneNumber(phone)) {
            ToastUtils.showToast(this, getString(R.string.input_true_phone));
        } else if (TextUtils.isEmpty(advice)) {
            ToastUtils.showToast(this, getString(R.string.input_feed));
        } else {
            showProgressDialog("commit");
            uploadFeedback();
        }
    }

    /**
     * Delivered by EventBus; only an event whose tag equals the upload URL closes the screen with
     * a success message, and other tags are ignored.
     */
    @Subscribe
    public void onEventMainThread(ResultEvent event) {

        event.getMsg();

        if (event.getTag().equals(AppConfig.feedbackUploadUrl)) {

            ToastUtils.showToast(this, getString(R.string.commit_success));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and cancelled picks fall through without touching the lists.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {

            showProgressDialog("compress");
            selectedUris = Matisse.obtainResult(data);

            if (selectedUris.size() > 0) {

                for (Uri uri : selectedUris) {

                    // Keeps photoUris at four entries at most; extra Uris from this or later picks
                    // are not added.
                    if (photoUris.size() < 4) {

                        photoUris.add(uri);
                    }
                }
            }

            // The background work below decodes only this first Uri of the current pick.
            final Uri selectedUri = selectedUris.get(0);
            new Thread(new Runnable() {
                @Override
                public void run() {

                    Bitmap photo = null;
                    try {
                        // Decoding and compressing run off the main thread; an IOException leaves
                        // photo null, which leads to the failure toast below.
                        photo = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    final Bitmap bitmap = photo == null ? null : compressImage(photo);

                    // List and grid updates go back to the UI thread, where drawables and the
                    // adapter are used.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (bitmap != null) {
                                drawables.add(new BitmapDrawable(null, bitmap));
                                // The name uses the size after the add, e.g. the second successful
                                // photo becomes advice2.jpg; the returned path feeds both
                                // imagePaths and imageFiles.
                                String uri = ImageSaver.saveBitmap(FeedbackActivity.this, "advice" + drawables.size() + ".jpg", bitmap);
                                imagePaths.add(uri);
                                imageFiles.add(new File(uri));
                            } else {
                                ToastUtils.showToast(FeedbackActivity.this, getString(R.string.fail));
                            }
                            // The dialog is dismissed whether the image succeeded or failed.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // A fresh adapter over the same list is set on the grid so the new
                            // drawable shows.
                            photoAdapter = new PhotoAdapter(FeedbackActivity.this, drawables);
                            gvPhoto.setAdapter(photoAdapter);
                        }
                    });

                }
            }).start();
            Log.d("Matisse", "mSelected: " + selectedUris);

        }

    }

    /**
     * Holds only the most recently created dialog; every dismiss in this class goes through this
     * field.
     */
    public ProgressDialog progressDialog;

    // 按类型显示进度框
    private void showProgressDialog(String code) {
        // Builds a new dialog on each call and replaces the field. The code "compress" or "commit"
        // picks the message, and any other code leaves the dialog without one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (code.equals("compress")) {
            progressDialog.setMessage(getString(R.string.isCompress));
        } else if (code.equals("commit")) {
            progressDialog.setMessage(getString(R.string.isCommit));
        }
        progressDialog.setCancelable(true);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static ToastUtils.toast reference when this screen is destroyed.
        EventBus.getDefault().unregister(this);
        if (ToastUtils.toast != null) {
            ToastUtils.toast = null;
        }
    }

    /**
     * 图片质量压缩方法
     */
    private Bitmap compressImage(Bitmap bitmap) {

        // Quality used inside the retry loop; starts at 100 and falls by 10 after each pass.
        int j = 100;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The first encode at full quality measures the starting size.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        // Size is compared in whole KB by integer division, so anything up to 205,823 bytes counts
        // as 200 and ends the loop. The qualities tried are 100, then 100, 90 and so on down to
        // 10. After the pass at 10, j reaches 0 and the loop stops even if the data is still
        // larger.
        while ((baos.toByteArray().length / 1024) > 200) { // 循环判断如果压缩后图片是否大于200kb,大于继续压缩
            baos.reset();// 重置baos即清空baos
            bitmap.compress(Bitmap.CompressFormat.JPEG, j, baos);// 这里按质量j%压缩，把压缩后的数据存放到baos中
            j -= 10;// 每次都减少10
            if (j <= 0) {
                break;
            }
        }

        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中

        // Decodes the final JPEG bytes into a new Bitmap, which the caller both displays and
        // saves.
        return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片

    }


    /**
     * Builds the multipart request from the fields set by commit and the saved image files, then
     * posts it through a socket factory from SslContextUtils.
     */
    private void uploadFeedback() {

        RequestParams params = new RequestParams(AppConfig.feedbackUploadUrl);
        params.setMultipart(true);

        // One "pics" part per saved photo; with no photos, none are added.
        for (int i1 = 0; i1 < imageFiles.size(); i1++) {
            params.addBodyParameter("pics", imageFiles.get(i1), "multipart/form-data");
        }
        // The log root is the external storage directory when it is mounted, otherwise the system
        // root directory.
        if(Environment. getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            String file = Environment.getExternalStorageDirectory().getPath() + "/Smart/log/" + getDate() + ".log";
            String file2 = Environment.getExternalStorageDirectory().getPath() + "/Smart/log/" + getDate() + "2.log";
             // Today's log is copied to a sibling file ending in 2.log, and that copy is attached
             // as "log". Both names come from getDate, so only the current day's log is sent.
             ImageSaver.copyFile(new File(file), new File(file2),true);
            params.addBodyParameter("log", new File(file2));
        }else {
            String file = Environment.getRootDirectory().getPath() + "/Smart/log/" + getDate() + ".log";
            String file2 = Environment.getRootDirectory().getPath() + "/Smart/log/" + getDate() + "2.log";
            ImageSaver.copyFile(new File(file), new File(file2),true);
            params.addBodyParameter("log", new File(file2));
        }

        params.addBodyParameter("sn", sn);
        params.addBodyParameter("telephone", phone);
        params.addBodyParameter("osType", "0");
        params.addBodyParameter("content", advice);
        params.addBodyParameter("appType","1");


        //设置SSL
        SSLContext sslContext = SslContextUtils.createSslContext(this);
        // Without an SSL context no request is made; the dialog is closed and a failure toast is
        // shown instead.
        if(sslContext == null){
            if(AppConfig.isDebug){
                Log.d("ssl","ssl error");
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            ToastUtils.showToast(FeedbackActivity.this, getString(R.string.commit)+getString(R.string.fail));
        }else {
            params.setSslSocketFactory(sslContext.getSocketFactory());
            x.http().post(params, new Callback.ProgressCallback<String>() {
                @Override
                public void onWaiting() {
                    SLog.i("onWaiting");
                }

                @Override
                public void onStarted() {
                    SLog.i("onStarted");
                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                    SLog.i("" + current);
                }

                // Success closes the screen, while error and cancel keep it open with a failure
                // toast so the user can retry.
                @Override
                public void onSuccess(String result) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(FeedbackActivity.this, getString(R.string.commit_success));
                    finish();
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(FeedbackActivity.this, getString(R.string.commit)+getString(R.string.fail));
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(FeedbackActivity.this, getString(R.string.commit)+getString(R.string.fail));
                }

                @Override
                public void onFinished() {

                }
            });
        }


    }

    public String getDate() {
        // Formats the current day as yyyy-MM-dd in the default locale and time zone; this string
        // prefixes both log file names.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        String date = formatter.format(curDate);
        return date;
    }


}

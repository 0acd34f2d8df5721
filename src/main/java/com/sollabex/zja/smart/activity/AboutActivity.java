/*
 * Shows the app's name and installed version, and on opening asks the server whether a newer
 * release exists. It stores the reply's notes, download URL, version name, version code and MD5 in
 * fields that the update dialog and the new-version row read later. Choosing to update starts
 * UpdateService with the URL and MD5, then opens a progress dialog. EventBus MsgEvent posts tagged
 * "downloading" drive that dialog's text and bar, so the dialog has to be built before progress
 * events arrive. If the APK already at AppConfig.getApkPath() matches the new version name and
 * MD5, it is offered for install without a new download.
 */
package com.sollabex.zja.smart.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.VersionData;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.service.UpdateService;
import com.sollabex.zja.smart.util.ErrorHandler;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.sollabex.zja.smart.util.SystemInfo;
import com.google.gson.Gson;
import com.superlog.SLog;

import java.io.File;

import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AboutActivity extends AppCompatActivity {

    /**
     * Filled by x.view().inject in onCreate, so none of the injected views can be used before that
     * call.
     */
    @ViewInject(R.id.tv_back)
    private TextView tvBack;
    @ViewInject(R.id.tv_title)
    private TextView tvTitle;

    @ViewInject(R.id.rl_agreement)
    private RelativeLayout rlAgreement;
    @ViewInject(R.id.tv_softName)
    private TextView tvSoftName;
    @ViewInject(R.id.tv_versionCode)
    private TextView tvVersionCode;
    @ViewInject(R.id.tv_new_versionCode)
    private TextView tvNewVersionCode;
    @ViewInject(R.id.rl_new_versionCode)
    private RelativeLayout rlNewVersionCode;
    @ViewInject(R.id.btn_upgrade)
    private Button btnUpgrade;
    @ViewInject(R.id.iv_logo)
    private ImageView ivLogo;
    String type;
    /**
     * Set only by a successful checkVersion reply, so they are null (or 0) until the server has
     * answered.
     */
    String releaseNotes;
    String downloadUrl;
    String newVersionName;
    int newVersionCode;
    String md5;
    /**
     * Assigned in showDownloadDialog and read by onEventMainThread; they point at the views of the
     * most recent download dialog.
     */
    TextView tvDownloading;
    ProgressBar pbDownload;
    /**
     * Tap counter and window start for the hidden logo gesture; lastClickTime starts at 0, so the
     * first tap always opens a new window.
     */
    int clickCount = 1;
    long lastClickTime = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Must run before initViews, which dereferences the injected views.
        x.view().inject(this);
        // Registered here and unregistered in onDestroy, so progress events reach this instance
        // only while it exists.
        EventBus.getDefault().register(this);
        type = getIntent().getStringExtra("type");
        this.initViews();
    }

    OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_back:
                    finish();
                    break;
                case R.id.rl_agreement:
                    Intent intent = new Intent(AboutActivity.this, AgreementActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_upgrade:
                  showUpdateDialog();
                    break;
                case R.id.rl_new_versionCode:
                    // The new-version text is only filled when the server's version code is higher
                    // than the installed one, so blank text means there is nothing newer and the
                    // tap does nothing.
                    String tv_new_versionCode = tvNewVersionCode.getText().toString();
                    if(!SignUtils.isBlank(tv_new_versionCode)) {
                        // Reuses an earlier download: the APK is offered for install only when its
                        // version name equals newVersionName and its file MD5 equals the server's
                        // md5; any mismatch falls back to the update dialog.
                        String apkVersionName = SystemInfo.getApkVersionName(AboutActivity.this, AppConfig.getApkPath());
                        SLog.i("apkVersionName："+apkVersionName);
                        if (!SignUtils.isBlank(apkVersionName) && apkVersionName.equals
                                ( newVersionName)) {
                            if(SystemInfo.getFileMd5(new File(AppConfig.getApkPath())).equals(md5)) {
                                Intent intent2 = new Intent(AboutActivity.this, DialogUtilsActivity.class);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent2.putExtra("message",getString(R.string.update_new_version));
                                intent2.putExtra("result", new File(AppConfig
                                        .getApkPath()));
                                AboutActivity.this.startActivity(intent2);
                            }else{
                                showUpdateDialog();
                            }
                        }else{
                            showUpdateDialog();
                        }
                    }
                    break;
                case R.id.iv_logo:
                    // The window does not slide: lastClickTime is only set on the first tap of a
                    // run. All ten taps must fall within 2000 ms of that first tap. For example,
                    // taps at 0, 200, …, 1800 ms reach clickCount 10 and open BindStep0Activity in
                    // "connectWifi" mode.
                    if(System.currentTimeMillis() - lastClickTime > 2000){
                        clickCount = 1;
                        lastClickTime = System.currentTimeMillis();
                    }else{
                        clickCount++;
                        if(clickCount >= 10){
                            Intent intent1  =  new Intent();
                            intent1.setClass(AboutActivity.this,BindStep0Activity.class);
                            intent1.putExtra("type","connectWifi");
                            startActivity(intent1);
                        }
                    }
                    break;
            }
        }
    };


    private void initViews() {
        tvTitle.setText(getString(R.string.about));
        tvSoftName.setText(getString(R.string.app_name));
        tvVersionCode.setText(SystemInfo.getVersionName(this));
        tvBack.setOnClickListener(onClickListener);
        rlAgreement.setOnClickListener(onClickListener);
        btnUpgrade.setOnClickListener(onClickListener);
        rlNewVersionCode.setOnClickListener(onClickListener);
        ivLogo.setOnClickListener(onClickListener);
        // The version check runs last, after every listener is attached, and fills the new-version
        // row asynchronously.
        checkVersion();

    }

    /**检查版本更新*/
    public void checkVersion(){
        // Sends fixed osType "0" and appType "1", plus the phone saved at login. An empty string
        // is sent if none is saved.
        RequestParams params = new RequestParams(AppConfig.versionQueryUrl);
        params.addBodyParameter("osType", "0");
        params.addBodyParameter("appType", "1");
        params.addBodyParameter("appId", "YOUR_APP_ID");
        params.addBodyParameter("telephone", PrefUtils.getString2(this, "myPhone", ""));
        // Without an SSL context no request is made, so the version fields stay unset and the
        // new-version row stays empty.
        SSLContext sslContext = SslContextUtils.createSslContext(this);
        if (sslContext != null) {
            params.setSslSocketFactory(sslContext.getSocketFactory());
        } else {
            if (AppConfig.isDebug) {
                SLog.i("ssl", "ssl error");
            }
            return;
        }

        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The reply is parsed twice: a JSONObject reads only "code", and Gson maps the
                // full body only when that code equals AppConfig.CODE_SUCCESS. Other codes go to
                // ErrorHandler. Any parse exception is printed and ignored.
                if (result != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        int code = jo.getInt("code");
                        if (code == AppConfig.CODE_SUCCESS) {
                            Gson gson = new Gson();
                            VersionData versionData = gson.fromJson(result,
                                    VersionData.class);
                            releaseNotes = versionData.getData().getReleaseNotes();
                            downloadUrl = versionData.getData().getApp();
                            newVersionName = versionData.getData().getReleaseCode();
                            newVersionCode  = versionData.getData().getReleaseNum();
                            md5 = versionData.getData().getMd5();
                            // The fields are stored even when the release is not newer, but the
                            // name is shown only for a higher code. For example, installed 12 and
                            // server 13 shows it; server 12 leaves the row blank.
                            if(newVersionCode>SystemInfo.getVersionCode(AboutActivity.this)) {
                                tvNewVersionCode.setText(newVersionName);
                            }
                        } else {
                            ErrorHandler.handleErrorCode(AboutActivity.this, code);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                cex.printStackTrace();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 显示APP升级对话框
     */
    protected void showUpdateDialog() {
        //自定义升级对话框
        View view = View.inflate(this, R.layout.dialog_layout, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView message = (TextView) view.findViewById(R.id.message);
        Button ensureBtn = (Button) view.findViewById(R.id.dialog_ensure);
        Button ensureBtn2 = (Button) view.findViewById(R.id.dialog_ensure2);
        // The title joins the new_version string with whatever newVersionName holds at the moment
        // the dialog opens.
        title.setText(getString(R.string.new_version) + newVersionName);
        message.setText(this.releaseNotes);
        ensureBtn.setText(getString(R.string.update_now));
        ensureBtn2.setText(getString(R.string.later));
        //创建自定义对话框构造器
        Builder builder = new Builder(this);
        //设置显示自定义的View
        final AlertDialog dialog = builder.create();
        dialog.setView(view);
        dialog.show();
        //设置对话框的按钮
        ensureBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no download URL yet (check not finished or failed), confirming only closes
                // the dialog.
                if (downloadUrl == null) {
                    dialog.dismiss();
                    return;
                }
                // The trimmed URL and the MD5 go to UpdateService. The progress dialog is opened
                // right after starting it so that tvDownloading and pbDownload exist when progress
                // events arrive.
                Intent service = new Intent(AboutActivity.this, UpdateService.class);
                service.putExtra("appName", getString(R.string.app_name));
                service.putExtra("url", downloadUrl.trim());
                service.putExtra("md5",md5);
                startService(service);
                dialog.dismiss();
                showDownloadDialog();
            }

        });

        ensureBtn2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Runs on the main thread via EventBus. Only the "downloading" tag is handled, and msg must be
     * an integer string. For example, msg "45" shows the downloading text followed by "45%" and
     * sets the bar to 45.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent msgEvent) {
        String tag = msgEvent.getTag();
        String msg = msgEvent.getMsg();
        if(tag.equals("downloading")){
            tvDownloading.setText(getString(R.string.downloading)+msg+"%");
            pbDownload.setProgress(Integer.parseInt(msg));
        }
    }

    public void showDownloadDialog() {
        //自定义下载进度对话框
        View view = View.inflate(this, R.layout.dialog_download, null);
        // Overwrites the shared fields each time, so progress always goes to the newest download
        // dialog.
        tvDownloading = (TextView)view.findViewById(R.id.tv_downloading);
        pbDownload = (ProgressBar) view.findViewById(R.id.pb_download);
        //创建自定义对话框构造器
        Builder builder = new Builder(this);
        //设置显示自定义的View
        final AlertDialog dialog = builder.create();
        dialog.setView(view);
        dialog.show();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call in onCreate so EventBus holds no reference to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }
}

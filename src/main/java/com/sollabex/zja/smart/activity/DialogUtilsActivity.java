/*
 * Shows a confirmation dialog whose buttons, progress bar and text are chosen by the "message"
 * extra it was started with, and closes itself and the other secondary activities once a button is
 * pressed. The window flags let it appear over the lock screen and wake the display. Between
 * registering in onCreate and unregistering in onDestroy it receives MsgEvent posts, and
 * "upgradeProgress" events rewrite its text with a percentage or a failure notice. Its buttons
 * either launch the package installer on an APK file or post an "installApk" MsgEvent for another
 * subscriber to act on.
 */
package com.sollabex.zja.smart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.util.FileUriHelper;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Detail :对话框Activity
 */
public class DialogUtilsActivity extends Activity{

    /**
     * Kept as a field so the EventBus handler can overwrite the dialog text after setupViews has
     * run.
     */
    private TextView messageText;//提示内容
    /**
     * Made visible only for the device upgrade start message, and hidden again by the first
     * numeric progress event.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_layout);
        // Together these flags let the dialog show and stay on screen while the device is locked
        // or the display is off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS|
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registered with the application so that finishSecondaryActivities, called from either
        // button, also closes this dialog; onDestroy removes it again.
        MyApplication.getInstance().addSecondaryActivity(this);
        // The subscriber method below receives MsgEvent posts only while registered, which lasts
        // until onDestroy.
        EventBus.getDefault().register(this);
        setupViews();
    }

    private void setupViews(){
        //除了点击dialog上的按钮，禁止其他地方点击取消dialog
        this.setFinishOnTouchOutside(false);

        //从传过来的Intent中得到传过来的结果
        final String title = getString(R.string.attention);
        // The message text also acts as a mode selector: it is compared against string resources
        // below to decide which controls appear and what the ensure button does.
        final String message = getIntent().getStringExtra("message");
        // Optional APK file; when it is absent the installer is pointed at AppConfig.getApkPath()
        // instead.
        final File file = (File)getIntent().getSerializableExtra("result");
        //找到各个控件
        Button ensureButton = (Button)findViewById(R.id.dialog_ensure);
        Button cancelButton = (Button)findViewById(R.id.dialog_ensure2);
        View view = findViewById(R.id.view);
        progressBar = (ProgressBar)findViewById(R.id.pb_progress);
        // Installation, install-new-version and update-new-version prompts offer a choice, so only
        // they keep the cancel button; every other message is a single-button notice.
        if (message.equals(getString(R.string.installation)) ||
                message.equals(getString(R.string.install_new_version)) ||
                message.equals(getString(R.string.update_new_version))){
            cancelButton.setVisibility(View.VISIBLE);
        }else{
            cancelButton.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
            if (message.equals(getString(R.string.device_start_ungrade))){
                progressBar.setVisibility(View.VISIBLE);
            }else{
                progressBar.setVisibility(View.GONE);
            }
        }

        //给确定按钮注册事件
        ensureButton.setOnClickListener((v)->{
            //如果内容文字时"安装"或者"更新"则启动下载的应用或者更新包
            if (message.equals(getString(R.string.installation)) || message.equals(getString(R.string.update_new_version))) {
                //调用下载的apk文件
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                //如果存在安装包则直接安装
                if (file != null){
                    // Read permission is granted so the installer app can open the URI that
                    // FileUriHelper builds for this file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(FileUriHelper.getUri(DialogUtilsActivity.this,file), "application/vnd.android.package-archive");
                }else{
                    intent.setDataAndType(FileUriHelper.getUri(DialogUtilsActivity.this,new File(AppConfig.getApkPath())), "application/vnd.android.package-archive");
                }
                // Starting the installer from this dialog requires a new task flag so that it
                // opens in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }else if (message.equals(getString(R.string.install_new_version))){//开始安装apk（更新apk）
                // For install_new_version the installer is not launched here;
                // "ensure"/"installApk" is posted so that another subscriber performs the install.
                EventBus.getDefault().post(new MsgEvent("ensure","installApk"));
            }

            // Every ensure press, including messages that trigger no action, closes all registered
            // secondary activities, and this one is among them.
            MyApplication.getInstance().finishSecondaryActivities();
        });

        cancelButton.setOnClickListener(v->{
            // Cancel posts "cancel"/"installApk" so the subscriber waiting on the install choice
            // learns it was declined.
            EventBus.getDefault().post(new MsgEvent("cancel","installApk"));
            MyApplication.getInstance().finishSecondaryActivities();
        });

        //设置文字
        ((TextView)this.findViewById(R.id.title)).setText(title);
        messageText = (TextView)this.findViewById(R.id.message);
        messageText.setText(message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent msgEvent){
        String tag = msgEvent.getTag();
        String value = msgEvent.getMsg();
        // Only "upgradeProgress" events are handled. Their value is either the literal
        // "upgradeErr" or a percentage string: "45" is shown as the upgrading label followed by
        // "：45%".
        if (tag.equals("upgradeProgress")){
            if (value.equals("upgradeErr")){
                messageText.setText(getString(R.string.device_upgrade_fail));
            }else{
                progressBar.setVisibility(View.GONE);
                messageText.setText(getString(R.string.device_upgrading) + "："+value + "%");
                // At 100 the percentage text just set is replaced by the upgrade-finished message.
                if (Integer.parseInt(value) == 100){
                    messageText.setText(getString(R.string.device_end_ungrade));
                }
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
        MyApplication.getInstance().removeSecondaryActivity(this);
    }
}

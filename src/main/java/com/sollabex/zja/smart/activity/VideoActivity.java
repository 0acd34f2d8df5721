/*
 * Runs a live video session with one stored door-lock device and drives remote unlocking from the
 * same screen. Playback is started through JfgAppCmd, and its progress comes back as EventBus
 * events: the resolution event turns on rendering, RTCP reports update the rate, battery and
 * signal views and feed a one-second retry countdown, and disconnect events restart or end the
 * session. Unlocking uses a fingerprint or an 8-character password, stamps the request with server
 * time, and sends both an HTTPS request and a peer message. Results arrive as robot data or
 * ResultEvents and go to a lock-screen dialog or back onto the bus, while fromOtherPage decides
 * whether onStop tears the session down.
 */
package com.sollabex.zja.smart.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollabex.encrypt.CxFpAuth;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.broadcast.HeadSetReceiver;
import com.sollabex.zja.smart.broadcast.NetReceiver;
import com.sollabex.zja.smart.broadcast.ToggleListener;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.data.DeviceOnlineData;
import com.sollabex.zja.smart.data.DeviceSetData;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.fragment.FingerprintDialogFragment;
import com.sollabex.zja.smart.util.ErrorHandler;
import com.sollabex.zja.smart.util.CipherUtils;
import com.sollabex.zja.smart.util.DateUtils;
import com.sollabex.zja.smart.util.ImageSaver;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.sollabex.zja.smart.util.StorageUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.sollabex.zja.smart.util.keyboard.SafeKeyboardHelper;
import com.sollabex.zja.smart.view.DIYKeyboardView;
import com.sollabex.zja.smart.view.GifView;
import com.talririo.entity.JfgEvent;
import com.talririo.entity.jniCall.JFGDPMsg;
import com.talririo.entity.jniCall.JFGMsgVideoDisconn;
import com.talririo.entity.jniCall.JFGMsgVideoResolution;
import com.talririo.entity.jniCall.JFGMsgVideoRtcp;
import com.talririo.entity.jniCall.RobotMsg;
import com.talririo.ex.JfgException;
import com.talririo.jfgapp.interfases.CallBack;
import com.talririo.jfgapp.jni.JfgAppCmd;
import com.talririo.utils.JfgNetUtils;
import com.talririo.utils.JfgUtils;
import com.google.gson.Gson;
import com.superlog.SLog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.IOException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.videoengine.ViEAndroidGLES20;
import org.webrtc.videoengine.ViERenderer;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

//视频通话与开锁页面

public class VideoActivity extends AppCompatActivity implements ToggleListener{

    @ViewInject(R.id.top)   //顶栏
    private RelativeLayout topBar;
    @ViewInject(R.id.tv_back)   //返回按钮
    private TextView backButton;
    @ViewInject(R.id.tv_title)  //标题
    private TextView titleView;
    @ViewInject(R.id.iv_more)   //更多按钮
    private ImageView moreButton;
    @ViewInject(R.id.rl_video)  //视频框
    private RelativeLayout videoLayout;
    @ViewInject(R.id.iv_play)   //视频播放按钮
    private ImageView playButton;
    @ViewInject(R.id.tv_rate) //码率显示
    private TextView rateView;
    @ViewInject(R.id.gif_loading) //loading动图
    private GifView loadingGif;
    @ViewInject(R.id.gif_loading2) //loading动图
    private GifView secondLoadingGif;
    @ViewInject(R.id.gif_loading3) //加载图片
    private ImageView loadingImage;
    /**
     * Built only when the password dialog is opened on the lock screen, where it attaches the
     * app's own keyboard to the password field.
     */
    private SafeKeyboardHelper keyboardHelper;
    @ViewInject(R.id.iv_background) //视频背景图片
    private ImageView backgroundImage;
    @ViewInject(R.id.tv_device_manager) //设备管理
    private TextView managerView;
    @ViewInject(R.id.tv_device_name) //设备名字
    private TextView deviceNameView;
    @ViewInject(R.id.ll_talk) //对讲布局
    private LinearLayout talkLayout;
    @ViewInject(R.id.ll_lock) //开锁布局
    private LinearLayout lockLayout;
    @ViewInject(R.id.view_talk) //对讲提示
    private LinearLayout talkPanel;
    @ViewInject(R.id.iv_animate) //对讲动画
    private ImageView animateImage;
    @ViewInject(R.id.ll_layout) //控制布局
    private LinearLayout controlLayout;
    @ViewInject(R.id.tv_power) //电量显示
    private TextView powerView;
    @ViewInject(R.id.tv_signal) //信号显示
    private TextView signalView;
    @ViewInject(R.id.tv_voice) //视频声音控制
    private TextView voiceView;
    @ViewInject(R.id.tv_snap) //视频抓拍
    private TextView snapView;
    @ViewInject(R.id.tv_stop) //视频停止
    private TextView stopView;
    @ViewInject(R.id.tv_rotate) //视频旋转
    private TextView rotateView;
    @ViewInject(R.id.tv_full) //全屏播放
    private TextView fullScreenView;
    @ViewInject(R.id.rl_managerMent) //功能管理
    private RelativeLayout managementLayout;
    @ViewInject(R.id.ll_function) //功能选择
    private LinearLayout functionLayout;
    /**
     * Video container below the top bar; its LinearLayout params switch between height 0 with
     * weight 2, weight 3, and full match_parent, depending on the stored rotation and the
     * full-screen state.
     */
    @ViewInject(R.id.rl_catVideo)
    private RelativeLayout catVideoLayout;
    @ViewInject(R.id.img_talk) //对讲按钮
    private ImageView talkImage;
    /**
     * Device read from preferences in onCreate; most methods dereference it without a null check,
     * so a saved device must exist before this activity starts.
     */
    private DeviceData.DeviceList device;
    private AnimationDrawable talkAnimation;
    /**
     * True while the control bar is shown; tapping the video area flips it and animates the bar
     * out or back in.
     */
    private boolean controlsVisible = true;
    /**
     * Full-duplex talk state flipped by the talk button click; it selects which talk icon is
     * shown.
     */
    private boolean talking = false;
    /**
     * Captured once in initViews. When true, unlock progress is shown in this activity's own icon
     * dialog and the custom keyboard is used; otherwise results are posted on the bus and
     * UnlockUtilActivity is opened.
     */
    boolean inKeyguard;
    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy.
     */
    NetReceiver netReceiver;
    HeadSetReceiver headSetReceiver;
    /**
     * voiceOn and talkOn are the last two arguments of every setAudio(true, ...) call here, so
     * each such call resends the whole audio state rather than a single change.
     */
    boolean voiceOn;
    boolean talkOn;
    /**
     * Loaded by generateFingerprintKey and read by initFingerprintCipher, so those two must run in
     * that order.
     */
    KeyStore keyStore;
    /**
     * Last online state from OnLineStatus; playVideo2 treats result 0x3E9 as a bind error only
     * while this is true.
     */
    boolean online;
    /**
     * Set just before opening one of this app's pages so that onStart keeps the running stream and
     * onStop does not finish; cleared again in onStart and onResume.
     */
    boolean fromOtherPage = false;
    /**
     * The user's speaker choice from the voice button; releasing push-to-talk restores voiceOn
     * from it.
     */
    boolean voiceOpen = true;
    boolean unusedFlag = false;
    /**
     * Timestamp in seconds of the last open-lock request, compared with initiateTime and
     * receiveTime in the open-state reply.
     */
    long openLockTime = 0;
    /**
     * Rotate-button step from 0 to 3; each step adds 90 degrees to the GL rotation.
     */
    int rotation = 0;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this activity, so an
     * older instance's destroy cannot wipe a newer one.
     */
    public static VideoActivity instance = null;
    /**
     * Equals the literal 100 passed to AndPermission and checked in permissionCallback.
     */
    private final static int PERMISSION_REQUEST_CODE = 100;
    /**
     * Used both as the AndroidKeyStore alias of the fingerprint key and as the message type that
     * makes sendRobotMessage build the unlock payload.
     */
    private static final String unlockType = "unlock";

    //宿主activity的点击事件
    View.OnClickListener clickListener = new View.OnClickListener() {
        // Dispatches every click registered with this listener by view id; the talk button is
        // routed here only when loadLockPermissions finds the device is full duplex.
        @Override
        public void onClick(View v) {

            switch(v.getId()){
                //返回按钮
                    case R.id.tv_back:
                        finish();
                        break;
                //更多菜单
                    case R.id.iv_more:
                        showPopupMenu();
                        setWindowAlpha(0.5f);
                        break;
                //对讲开关
                    case R.id.img_talk:
                        // Each branch flips talkOn, resends the full audio state, then reapplies
                        // speaker routing through onToggled using the stored plugIn flag.
                        if(talking){
                            talkOn=false;
                            JfgAppCmd.getInstance().setAudio(true,talkOn,voiceOn);
                            onToggled(PrefUtils.getBoolean2(VideoActivity.this,"plugIn",false));
                            talkImage.setBackgroundResource(R.drawable.voice_normal);
                            talking = false;
                        }else{
                            talkOn=true;
                            JfgAppCmd.getInstance().setAudio(true,talkOn,voiceOn);
                            onToggled(PrefUtils.getBoolean2(VideoActivity.this,"plugIn",false));
                            talkImage.setBackgroundResource(R.drawable.voice_down);
                            talking = true;
                        }
                        break;
                    case R.id.ll_lock:

                        // unlockReady is cleared once a request gets a reply and is restored by
                        // readyRunnable, so taps during that cooldown only show a wait message.
                        if(unlockReady){
                            // Resets the once-only guards so that the first unlock result and the
                            // first open-lock result of this new attempt are reported; later
                            // duplicates are dropped in onRobotoSyncData and onEventMainThread.
                            AppConfig.isRunning = false;
                            AppConfig.isConnected = false;
                            boolean fingerUnlock=PrefUtils.getBoolean2(VideoActivity.this,"fingerUnlock",false);
                            // Fingerprint is used only off the lock screen and only when enabled
                            // in preferences; otherwise the password dialog opens. The key is
                            // generated before the cipher is built because the cipher reads it
                            // from keyStore.
                            if(!inKeyguard&&fingerUnlock){
                                generateFingerprintKey();
                                initFingerprintCipher();
                            }else{
                                showPasswordDialog();
                            }
                        }else{
                            showMessageDialog(getString(R.string.please_wait));
                        }
                        break;
                    //设备管理
                    case R.id.tv_device_manager:
                        // Marking in-app navigation keeps onStop from stopping the video and
                        // finishing.
                        fromOtherPage = true;
                        Intent intent = new Intent(VideoActivity.this,DeviceSettingActivity.class);
                        intent.putExtra("sn",device.getSn());
                        intent.putExtra("isAdmin",device.getIsAdmin());
                        // deviceState comes from loadPower and is still null if that request has
                        // not answered.
                        intent.putExtra("state",deviceState);
                        startActivity(intent);
                        break;
                    //显示或隐藏控制栏
                    case R.id.rl_video:
                        // Hide: fade out and slide down 70 px over 1.5 s. fillAfter only keeps the
                        // drawn position, so the buttons are also made unclickable to stop taps on
                        // the invisible bar.
                        if(controlsVisible){
                            AnimationSet animationSet = new AnimationSet(true);
                            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f,0.0f);
                            alphaAnimation.setDuration(1500);
                            animationSet.addAnimation(alphaAnimation);
                            TranslateAnimation translateAnimation = new TranslateAnimation(0.0f,0.0f,0.0f,70.f);
                            translateAnimation.setDuration(1500);
                            animationSet.addAnimation(translateAnimation);
                            animationSet.setFillAfter(true);
                            controlLayout.startAnimation(animationSet);
                            controlsVisible = false;
                            setControlsClickable(false);
                        }else{
                            AnimationSet animationSet = new AnimationSet(true);
                            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
                            alphaAnimation.setDuration(1000);
                            animationSet.addAnimation(alphaAnimation);
                            TranslateAnimation translateAnimation = new TranslateAnimation(0.0f,0.0f,70.f,0.0f);
                            translateAnimation.setDuration(1000);
                            animationSet.addAnimation(translateAnimation);
                            animationSet.setFillAfter(true);
                            controlLayout.startAnimation(animationSet);
                            controlsVisible = true;
                            setControlsClickable(true);
                        }
                        break;
                    //播放
                    case R.id.iv_play:
                        startPlayVideo();
                        break;
                    case R.id.tv_voice:
                        // Mutes or unmutes playback: voiceOn goes into setAudio, and voiceOpen
                        // remembers the choice for the push-to-talk release.
                        if(voiceOpen){
                            voiceOn=false;
                            JfgAppCmd.getInstance().setAudio(true,talkOn,voiceOn);
                            onToggled(PrefUtils.getBoolean2(VideoActivity.this,"plugIn",false));
                            voiceOpen=false;
                            Drawable drawable=getResources().getDrawable(R.drawable.voice_close);
                            // setCompoundDrawables draws with the drawable's own bounds, so they
                            // are set to its minimum size first; the same pattern is used for
                            // every compound icon in this class.
                            drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                            voiceView.setCompoundDrawables(null,drawable,null,null);

                        }else{

                            voiceOn=true;
                            JfgAppCmd.getInstance().setAudio(true,talkOn,voiceOn);
                            onToggled(PrefUtils.getBoolean2(VideoActivity.this,"plugIn",false));
                            voiceOpen=true;
                            Drawable drawable=getResources().getDrawable(R.drawable.voice_open);
                            drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                            voiceView.setCompoundDrawables(null,drawable,null,null);

                        }
                        break;
                    case R.id.tv_snap:
                        takeSnapshot();
                        break;
                    // Stop hides the controls and shows the play button over the background image
                    // before stopping the stream.
                    case R.id.tv_stop:
                        controlLayout.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                        backgroundImage.setVisibility(View.VISIBLE);
                        try {
                            stopPlayVideo();
                        } catch (JfgException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.tv_rotate:
                        // rotation cycles 0, 1, 2, 3, 0. The GL angle is rotation times 90, but
                        // the stored preference is its complement: step 1 sets GL 90 and stores
                        // 270, step 3 sets GL 270 and stores 90. Every reader of the sn+rotate
                        // preference maps stored 90 back to 270 and 270 back to 90, so the picture
                        // returns at the same angle.
                        if(rotation==3){
                            rotation=0;
                        }else{
                            rotation++;
                        }
                        if(rotation==1){
                            ((ViEAndroidGLES20)renderView).SetOpenGLRotation(90);
                            PrefUtils.putInt(VideoActivity.this,device.getSn()+"rotate",270);
                        }else if(rotation==2){
                            ((ViEAndroidGLES20)renderView).SetOpenGLRotation(180);
                            PrefUtils.putInt(VideoActivity.this,device.getSn()+"rotate",180);
                        }else if(rotation==3){
                            ((ViEAndroidGLES20)renderView).SetOpenGLRotation(270);
                            PrefUtils.putInt(VideoActivity.this,device.getSn()+"rotate",90);
                        }else if(rotation==0){
                            ((ViEAndroidGLES20)renderView).SetOpenGLRotation(0);
                            PrefUtils.putInt(VideoActivity.this,device.getSn()+"rotate",0);
                        }
                        break;
                    //全屏
                    case R.id.tv_full:
                        toggleFullScreen();
                        break;
            }

        }
    };

    boolean fullScreen = false;

    /**
     * The stop button is left out, so it stays clickable while the bar is hidden.
     */
    private void setControlsClickable(boolean clickable){
        snapView.setClickable(clickable);
        rotateView.setClickable(clickable);
        voiceView.setClickable(clickable);
        fullScreenView.setClickable(clickable);
    }

    /**
     * Picks the direction from the current orientation, not from the fullScreen field. Going
     * landscape hides the top bar and both management areas, sets the full-screen and no-limits
     * window flags and stretches the video container to match_parent; going portrait undoes each
     * step and restores height 0 with weight 2.
     */
    private void toggleFullScreen(){
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            topBar.setVisibility(View.GONE);//顶栏
            managementLayout.setVisibility(View.GONE);//管理资源
            functionLayout.setVisibility(View.GONE);//函数资源
            Drawable drawable=getResources().getDrawable(R.drawable.close_full);
            drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
            fullScreenView.setCompoundDrawables(null,drawable,null,null);
            fullScreenView.setText(getString(R.string.logout));
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            catVideoLayout.setLayoutParams(lp);
            fullScreen = true;
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            topBar.setVisibility(View.VISIBLE);
            managementLayout.setVisibility(View.VISIBLE);
            functionLayout.setVisibility(View.VISIBLE);
            Drawable drawable=getResources().getDrawable(R.drawable.full_screen);
            drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
            fullScreenView.setCompoundDrawables(null,drawable,null,null);
            fullScreenView.setText(getString(R.string.full_screen));
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0,2);
            catVideoLayout.setLayoutParams(lp);

            fullScreen = false;
        }
    }

    SurfaceView renderView;

    /**
     * Headset state to speaker routing: on, meaning a headset is plugged in, turns the
     * speakerphone off and off turns it on. Called after each audio change with the stored plugIn
     * preference, and this activity is the listener given to headSetReceiver.
     */
    @Override
    public void onToggled(boolean on) {
        AudioManager localAudioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        boolean b=!on;
        localAudioManager.setSpeakerphoneOn(b);
        SLog.i("plugIn:"+on);

    }

    /**
     * Swaps the play button for the loading image before starting; RTCP or disconnect handling
     * changes them again later.
     */
    private void startPlayVideo(){
        try{
            playButton.setVisibility(View.GONE);
            loadingImage.setVisibility(View.VISIBLE);
            playVideo2();
        }catch(JfgException je){
            je.printStackTrace();
        }
    }

    //视频播放（是直接开始的）
    private void playVideo2() throws JfgException {
        // A network type of -1 is treated as no network; nothing is started and no retry countdown
        // begins.
        if (JfgNetUtils.getInstance(VideoActivity.this).getNetType() == -1) {
            ToastUtils.showToast(VideoActivity.this,"phone is not netWork or client is offline!");
            return;
        }
        //开始播放视频
        try{
            // A result of 0x3E9 while the device is online is handled as a bind error: a global
            // flag is set and the activity closes. Exceptions from the call are only logged.
            final int result = JfgAppCmd.getInstance().playVideo(device.getSn());
            if(result==0x3E9&&online){
                ToastUtils.showToast(VideoActivity.this,getString(R.string.bind_error));
                MyApplication.bindErrorFlag = "1";
                finish();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stops this device's stream and catches the library exception itself, so the catch blocks
     * around callers are never reached from this call.
     */
    private void stopPlayVideo() throws JfgException {
       try{
         JfgAppCmd.getInstance().stopPlay(device.getSn());
       }catch (JfgException je){
           je.printStackTrace();
       }
    }

    /**
     * Allows one automatic restart: only the first disconnect with code 102 restarts playback.
     */
    boolean firstDisconnect = true;

    /**
     * On the first disconnect, code 102 stops, pauses 500 ms and restarts, then clears the flag;
     * any other first code is only logged and the flag stays set. After that, each disconnect
     * stops playback and shows the play button; code 102 then asks the server for the device's
     * bound users, handled under devGetBindUserUrl in onEventMainThread, and any other code closes
     * the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnVideoDisconnect(JFGMsgVideoDisconn videoDisconn) {
        SLog.i(videoDisconn.remote+" errCode:"+videoDisconn.code);
        if(firstDisconnect){
            if(videoDisconn.code==102){
                try {
                    stopPlayVideo();
                    Thread.sleep(500);
                    startPlayVideo();
                }catch (Exception e){
                    e.printStackTrace();
                }
                firstDisconnect = false;
            }
        }else{
            try {
                stopPlayVideo();
            } catch (JfgException je) {
                je.printStackTrace();
            }
            playButton.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
            if(videoDisconn.code==102){
                HttpHelper.post2(VideoActivity.this,AppConfig.devGetBindUserUrl,"sn",device.getSn());
            }else{
                finish();
            }
        }


    }

    //远端视频分辨率回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnVideoNotifyResolution(JFGMsgVideoResolution videoResolution) throws JfgException {
        // The resolution event is the point where the stream becomes renderable: it enables remote
        // rendering into renderView, sets default audio and applies the stored rotation.
        SLog.i("setRenderRemoteView");
        // RTCP handling shows statistics and controls only after this is set.
        resolutionReady = true;
        //播放视频，设置可解码远程视频流
        try {
            JfgAppCmd.getInstance().enableRenderSingleRemoteView(true,renderView);
        }catch(JfgException je){
            je.printStackTrace();
        }
        // Default audio once video is up is playback on and talk off; the extra
        // setAudio(false,true,true) result is only printed.
        talkOn = false;
        voiceOn = true;
        JfgAppCmd.getInstance().setAudio(true,talkOn,voiceOn);

        int audio=JfgAppCmd.getInstance().setAudio(false,true,true);
        System.out.print("audio:"+audio);
        onToggled(PrefUtils.getBoolean2(VideoActivity.this,"plugIn",false));
        //根据保存的角度设置画面旋转
        int rotate = PrefUtils.getInt2(VideoActivity.this,device.getSn()+"rotate",0);
        // Stored 0 and 180 are used as they are with container weight 2; stored 90 gives GL 270
        // and stored 270 gives GL 90, both with weight 3.
        if(rotate==0||rotate==180){
            rotate = PrefUtils.getInt2(VideoActivity.this,device.getSn()+"rotate",0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0,2);
            catVideoLayout.setLayoutParams(lp);
        }else if(rotate == 90){
            rotate = 270;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0,3);
            catVideoLayout.setLayoutParams(lp);
        }else if(rotate ==270){
            rotate = 90;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0,3);
            catVideoLayout.setLayoutParams(lp);
        }
        ((ViEAndroidGLES20)renderView).SetOpenGLRotation(rotate);
    }

    boolean resolutionReady = false;
    /**
     * retryPending is true while retryRunnable is scheduled after a zero-rate report. retryEnabled
     * turns false on the first report with data, after which tick 10 ends the session instead of
     * restarting it.
     */
    boolean retryPending = false;
    boolean retryEnabled = true;
    /**
     * Lets the loading image reappear only on the first report that carries data.
     */
    boolean loadingShown = false;
    //rtcp回调，（视频的具体内容在这里）
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnVideoNotifyRTCP(JFGMsgVideoRtcp videoRtcp) {

        // bitRate/8 is shown as kB/s, e.g. a bitRate of 800 shows 100kB/s, followed by the
        // received size. Before the resolution event only a connecting message is shown.
        if(resolutionReady){
            rateView.setText(videoRtcp.bitRate /8+"kB/s "+ JfgUtils.size2String(videoRtcp.videoRecved));
            loadingImage.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            // Battery shows only when loadPower returned both values and displayPower is 1.
            // Buckets: up to 10 electric0, 11 to 30 electric1, 31 to 50 electric2, 51 to 70
            // electric3, 71 to 90 electric4, 91 to 100 electric5; e.g. power 45 picks electric2,
            // and a value above 100 leaves the icon unchanged.
            if(!SignUtils.isBlank(power)&&!SignUtils.isBlank(displayPower)){
                if(displayPower.equals("1")){
                    powerView.setVisibility(View.VISIBLE);
                    powerView.setText(power+"%");
                    if(Integer.parseInt(power)<=10){
                        Drawable drawable=getResources().getDrawable(R.drawable.electric0);
                        drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                        powerView.setCompoundDrawables(drawable,null,null,null);
                    }else if(Integer.parseInt(power)>10&&Integer.parseInt(power)<=30){
                        Drawable drawable=getResources().getDrawable(R.drawable.electric1);
                        drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                        powerView.setCompoundDrawables(drawable,null,null,null);
                    }else if(Integer.parseInt(power)>30&&Integer.parseInt(power)<=50){
                        Drawable drawable=getResources().getDrawable(R.drawable.electric2);
                        drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                        powerView.setCompoundDrawables(drawable,null,null,null);
                    }else if(Integer.parseInt(power)>50&&Integer.parseInt(power)<=70){
                        Drawable drawable=getResources().getDrawable(R.drawable.electric3);
                        drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                        powerView.setCompoundDrawables(drawable,null,null,null);
                    }else if(Integer.parseInt(power)>70&&Integer.parseInt(power)<=90){
                        Drawable drawable=getResources().getDrawable(R.drawable.electric4);
                        drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                        powerView.setCompoundDrawables(drawable,null,null,null);
                    }else if(Integer.parseInt(power)>90&&Integer.parseInt(power)<=100){
                        Drawable drawable=getResources().getDrawable(R.drawable.electric5);
                        drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                        powerView.setCompoundDrawables(drawable,null,null,null);
                    }
                }
            }
            // signalStrength stays 0 until loadPower sets it, and 0 skips this block. Above -35 is
            // signal4, -35 to -44 signal3, -45 to -54 signal2, -55 and below signal1; e.g. -50
            // picks signal2.
            if(signalStrength!=0){
                signalView.setVisibility(View.VISIBLE);
                if(signalStrength>-35){
                    Drawable drawable=getResources().getDrawable(R.drawable.signal4);
                    drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                    signalView.setCompoundDrawables(null,null,drawable,null);
                }else if((signalStrength<=-35)&&(signalStrength>-45)){
                    Drawable drawable=getResources().getDrawable(R.drawable.signal3);
                    drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                    signalView.setCompoundDrawables(null,null,drawable,null);
                }else if((signalStrength<=-45)&&(signalStrength>-55)){
                    Drawable drawable=getResources().getDrawable(R.drawable.signal2);
                    drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                    signalView.setCompoundDrawables(null,null,drawable,null);
                }else if(signalStrength<=-55){
                    Drawable drawable=getResources().getDrawable(R.drawable.signal1);
                    drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                    signalView.setCompoundDrawables(null,null,drawable,null);
                }
            }
        }else{
            rateView.setText(getString(R.string.connecting_device));
        }

        SLog.i("rtcp:bitRate: %s,fram: %d FPS,time: %d, %s",JfgUtils.size2String(videoRtcp.bitRate/8),videoRtcp.frameRate,videoRtcp.timestamp,JfgUtils.size2String(videoRtcp.videoRecved));

        int frameRate = videoRtcp.frameRate;
        //收到数据则更新ui，反之开始计时重试
        if(videoRtcp.bitRate>0){
            // Data is flowing: cancel any retry countdown, disable further automatic restarts and
            // show the controls. The loading image is made visible on the first such report only,
            // and the resolution branch above hides it again on the next report.
            retryPending = false;
            retryEnabled = false;
            retryCount = 0;
            retryHandler.removeCallbacks(retryRunnable);
            playButton.setVisibility(View.GONE);
            backgroundImage.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            if(!loadingShown){
                loadingImage.setVisibility(View.VISIBLE);
                loadingShown = true;
            }
        }else{
            // No data: start the one-second countdown once; later zero-rate reports do not
            // reschedule it while it is pending.
            if(!retryPending){
                retryHandler.postDelayed(retryRunnable,1000);
                retryCount = 0;
                retryPending = true;
            }
        }
    }

    /**
     * Going offline triggers a new login with the stored credentials; coming online is only
     * recorded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnLineStatus(JfgEvent.OnLineState onLineState) throws JfgException {
        online = onLineState.online;
        if(!online){
            login();
        }
    }



    /**
     * Logs in with syID and syToken from preferences, passing empty strings when they are missing;
     * the return value is only logged.
     */
    private void login(){
        String syToken = PrefUtils.getString2(this,"syToken","");
        String syId = PrefUtils.getString2(this,"syID","");
        try {
            int loginResult=JfgAppCmd.getInstance().openLogin(0, syId, syToken, 5);
            SLog.i("bindstep登陆操作返回值"+loginResult+ DateUtils.getCurrentCompactTimestamp());
        }catch(JfgException je){
            je.printStackTrace();
        }
    }

    //视频重连计时
    int retryCount = 0;
    //创建handle
    Handler retryHandler = new Handler();
    //每秒计数，超时后重连或退出
    Runnable retryRunnable = new Runnable() {
        // Ticks once a second and reschedules itself before acting. With restarts enabled, meaning
        // no data seen yet, ticks 10 and 20 stop, wait 300 ms and restart playback, and tick 30
        // stops, posts a videoDisconnect event, shows a failure toast and finishes. With restarts
        // disabled, tick 10 ends the session the same way and also posts openLockFail when no
        // open-lock result has arrived.
        @Override
        public void run() {
            retryCount++;
            retryHandler.postDelayed(retryRunnable,1000);
            // Zeroing the counter and removing the callback before finishing cancels the self-post
            // made just above.
            if(retryCount==30){
                try {
                    stopPlayVideo();
                } catch (JfgException je) {
                    je.printStackTrace();
                }
                EventBus.getDefault().post(new ResultEvent("videoDisconnect","stopPlay"));
                ToastUtils.showToast(VideoActivity.this,getString(R.string.video_con_fail));
                retryCount = 0;
                retryHandler.removeCallbacks(retryRunnable);
                finish();
            }else if(retryCount==10){
                if(retryEnabled){
                    try{
                        stopPlayVideo();
                        Thread.sleep(300);
                        startPlayVideo();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    try {
                        stopPlayVideo();
                    } catch (JfgException je) {
                        je.printStackTrace();
                    }
                    EventBus.getDefault().post(new ResultEvent("videoDisconnect","stopPlay"));
                    ToastUtils.showToast(VideoActivity.this,getString(R.string.video_con_fail));
                    if(!AppConfig.isConnected){
                        EventBus.getDefault().post(new ResultEvent("openLockFail","openlock"));
                    }
                    retryCount = 0;
                    retryHandler.removeCallbacks(retryRunnable);
                    finish();
                }
            } else if(retryCount==20){
                if(retryEnabled){
                    try{
                        stopPlayVideo();
                        Thread.sleep(300);
                        startPlayVideo();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * The window flags let this page turn the screen on and appear over the lock screen. EventBus
     * is registered before any request whose reply arrives as a ResultEvent, and initViews runs
     * before the permission and power requests because their callbacks touch views it prepares.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        this.setContentView(R.layout.activity_video);//布局资源

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//设置屏幕打开，锁屏时显示
        x.view().inject(this);
        EventBus.getDefault().register(this);
        //设置上下文
        StorageUtils.setContext(getApplicationContext());
        //保存的设备信息
        device = (DeviceData.DeviceList) PrefUtils.getObject(this, "device");

        initViews();
        loadLockPermissions();
        loadPower();//加载电量问题
        // The settings reply arrives in onEventMainThread under the getSettingsUrl tag and applies
        // the device's configured video rotation.
        HttpHelper.post2(VideoActivity.this, AppConfig.getSettingsUrl, "sn", device.getSn(), "token", PrefUtils.getString2(this, "token", ""));
        // Asks for microphone access only when it is not already granted; the outcome is kept in
        // permissionsGranted.
        this.permissionsGranted = hasAudioPermission();

        if (!this.permissionsGranted) {
            this.requestPermissions();
        }
        login();
        netReceiver = new NetReceiver();//网络变化广播
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netReceiver,filter);
        headSetReceiver = new HeadSetReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);//接收耳机广播
        registerReceiver(headSetReceiver, intentFilter);
        // The activity registers itself as the headset listener, so plug changes reach onToggled.
        headSetReceiver.setListener(this);
        instance = this;

    }

    /**
     * Coming back from one of this app's pages keeps the running stream and only reapplies the
     * stored rotation and container weight; any other start begins playback. planType marks that a
     * video session is on screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        SLog.i("setTag:"+fromOtherPage);
        if(fromOtherPage){
            fromOtherPage = false;
            int rotate = PrefUtils.getInt2(VideoActivity.this,device.getSn()+"rotate",0);
            if(rotate==0||rotate==180){
                rotate = PrefUtils.getInt2(VideoActivity.this,device.getSn()+"rotate",0);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0,2);
                catVideoLayout.setLayoutParams(lp);
            }else if(rotate == 90){
                rotate = 270;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0,3);
                catVideoLayout.setLayoutParams(lp);
            }else if(rotate ==270){
                rotate = 90;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0,3);
                catVideoLayout.setLayoutParams(lp);
            }
            ((ViEAndroidGLES20)renderView).SetOpenGLRotation(rotate);

        }else{
            startPlayVideo();
        }


        AppConfig.planType = "onVideo";
    }

    /**
     * Clearing fromOtherPage here, after onStart has used it, means the next onStop tears the
     * session down unless another in-app page is opened first.
     */
    @Override
    protected void onResume() {


        super.onResume();
        SLog.i("onResume:");
        if(fromOtherPage){
            fromOtherPage = false;
        }
        AppConfig.planType = "onVideo";
    }
    //视频初始化
    private void initViews() {
        // Admin value 0 hides and 1 shows the more button; any other value keeps the layout
        // default.
        if (device != null) {
            if (device.getIsAdmin().equals("0")) {
                moreButton.setVisibility(View.GONE);
            } else if (device.getIsAdmin().equals("1")) {
                moreButton.setVisibility(View.VISIBLE);
            }
        }
        titleView.setText(getString(R.string.lock_video));
        // device is used unguarded from here on, so a null device fails at this point.
        if(device.getDev_alias()!=null){
            deviceNameView.setText(device.getDev_alias());
        }else{
            deviceNameView.setText(getString(R.string.door_lock));
        }

        talkImage.setBackgroundResource(R.drawable.voice_normal);
        // The renderer view is inserted at index 0 so the play button and overlays from the layout
        // are drawn above it.
        renderView = ViERenderer.CreateRenderer(this,true);
        videoLayout.addView(renderView,0);
        // The cast requires animateImage's background to be an animation-list drawable.
        talkAnimation = (AnimationDrawable) animateImage.getBackground();
        //读取缓存的开锁权限
        String installed = PrefUtils.getString2(this,device.getSn()+"unlockPermissionCache","0");
        // Cached lock permission for this sn: 0 hides and 1 shows the lock button until
        // loadLockPermissions refreshes it; with no cache the default 0 hides it.
        if(installed.equals("0")){
            lockLayout.setVisibility(View.GONE);

        }else if(installed.equals("1")){
            lockLayout.setVisibility(View.VISIBLE);
        }

        //事件监听器
        backButton.setOnClickListener(clickListener);
        // The talk button is not registered here; loadLockPermissions attaches either this click
        // listener or a touch listener once it knows the duplex mode.
        moreButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        lockLayout.setOnClickListener(clickListener);
        voiceView.setOnClickListener(clickListener);
        snapView.setOnClickListener(clickListener);
        stopView.setOnClickListener(clickListener);
        rotateView.setOnClickListener(clickListener);
        fullScreenView.setOnClickListener(clickListener);
        videoLayout.setOnClickListener(clickListener);
        managerView.setOnClickListener(clickListener);

        // Lock-screen state is captured once and not refreshed later in this activity.
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        inKeyguard = mKeyguardManager.inKeyguardRestrictedInputMode();

        // The loading image shows an animated GIF from assets, with loading and failure
        // placeholders.
        ImageOptions options = new ImageOptions.Builder().setIgnoreGif(false).
                setImageScaleType(ImageView.ScaleType.CENTER_CROP).
                setFailureDrawableId(R.drawable.no_photo).
                setLoadingDrawableId(R.drawable.load).build();
        x.image().bind(loadingImage,"assets://loading2.gif",options);
    }

    /**
     * Non-cancelable single-button dialog; pressing OK finishes the activity only when the message
     * equals the has_answer or device_close_video text.
     */
    private void showMessageDialog(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (message.equals(getString(R.string.has_answer))||message.equals(getString(R.string.device_close_video))) {
                        finish();

                }
            }
        });
        builder.show();
    }


    //截图并保存到本地
    private void takeSnapshot() {
        // The snap button is disabled for 3 seconds so quick taps do not start overlapping
        // captures.
        snapView.setEnabled(false);
        SLog.i("take Pic ");
        snapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                snapView.setEnabled(true);
            }
        }, 3000);
        JfgAppCmd.getInstance().screenshot(false, new CallBack<Bitmap>() {
            @Override
            public void onSucceed(Bitmap bitmap) {

                // File name is a 14-digit yyyyMMddHHmmss stamp, then the millisecond part without
                // zero padding, then .jpg; a capture at millisecond 7 ends in 7.jpg, so names
                // differ in length.
                String strI = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
                strI = strI+System.currentTimeMillis()%1000+".jpg";
                // The picture directory comes from StorageUtils, which onCreate gave the
                // application context.
                String dir = StorageUtils.getInstance().getPictureDir().getAbsolutePath();
                ImageSaver.saveBitmap(VideoActivity.this,dir,strI,bitmap);
                ToastUtils.showToast(VideoActivity.this,getString(R.string.snap_success)+dir);
            }

            @Override
            public void onFailure(String s) {
                SLog.e(s);
            }
        });
    }

    /**
     * In landscape any key, back included, returns to portrait and restores the normal layout,
     * then false is returned without passing the key on; in portrait the key goes to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            topBar.setVisibility(View.VISIBLE);//顶栏
            managementLayout.setVisibility(View.VISIBLE);//管理资源
            functionLayout.setVisibility(View.VISIBLE);//函数资源
            Drawable drawable=getResources().getDrawable(R.drawable.full_screen);
            drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
            fullScreenView.setCompoundDrawables(null,drawable,null,null);
            fullScreenView.setText(getString(R.string.full_screen));
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0,2);
            catVideoLayout.setLayoutParams(lp);
            fullScreen = false;
        }else{
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    /**
     * Unless an in-app page was opened, leaving the screen cancels the retry countdown, marks the
     * app free, stops the stream and finishes, so the call does not continue in the background. A
     * landscape full-screen state is reverted in either case.
     */
    @Override
    protected void onStop() {
        super.onStop();
        SLog.i("onStop");
        if(!fromOtherPage){
                retryCount = 0;
                retryHandler.removeCallbacks(retryRunnable);
                AppConfig.planType = "free";
                try {
                    stopPlayVideo();
                } catch (JfgException je) {
                    je.printStackTrace();
                }
            finish();
        }
        if(fullScreen){
            if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                topBar.setVisibility(View.VISIBLE);//顶栏
                managementLayout.setVisibility(View.VISIBLE);//管理资源
                functionLayout.setVisibility(View.VISIBLE);//函数资源
                Drawable drawable=getResources().getDrawable(R.drawable.full_screen);
                drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                fullScreenView.setCompoundDrawables(null,drawable,null,null);
                fullScreenView.setText(getString(R.string.full_screen));
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setAttributes(attrs);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0,2);
                catVideoLayout.setLayoutParams(lp);

                fullScreen = false;
            }
        }
    }

    //开锁权限（是不是管理员）
    private void loadLockPermissions(){
        // Reads the device from preferences again rather than the field. Admins see the lock
        // button at once; a code 0 reply sets lockPermissions 0 or 1, caches it per sn for
        // initViews and picks the talk mode: fullDuplex 0 attaches push-to-talk and 1 the click
        // toggle. On error or cancel push-to-talk is attached; without an SSL context no request
        // is made and the talk button gets no listener.
        DeviceData.DeviceList device= (DeviceData.DeviceList) PrefUtils.getObject(this,"device");
        final String sn = device.getSn();

        if(device.getIsAdmin().equals("1")){
            lockLayout.setVisibility(View.VISIBLE);
        }
        RequestParams params =new RequestParams(AppConfig.getLockPermissionsUrl);
        params.addBodyParameter("sn",sn);
        params.addBodyParameter("token", PrefUtils.getString2(this, "token",""));
        final SSLContext sslContext=SslContextUtils.createSslContext(this);
        if(sslContext==null){
            if (AppConfig.isDebug)
                Log.d("ssl","ssl error");
            return;
        }else{
            params.setConnectTimeout(5000);
            params.setSslSocketFactory(sslContext.getSocketFactory());
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onError(Throwable throwable, boolean b){
                    throwable.printStackTrace();
                    talkImage.setOnTouchListener(new AudioTouchListener());
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {
                    e.printStackTrace();
                    talkImage.setOnTouchListener(new AudioTouchListener());
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(String s) {
                    try {
                        JSONObject response = new JSONObject(s);
                        int code = response.getInt("code");

                        if (code == 0) {
                            String json = response.getString("data");
                            JSONObject jsonObject = new JSONObject(json);
                            String lockPermissions = jsonObject.getString("lockPermissions");
                            PrefUtils.putString(VideoActivity.this,sn+"unlockPermissionCache",lockPermissions);
                            if(lockPermissions.equals("0")){
                                lockLayout.setVisibility(View.GONE);

                            }else if(lockPermissions.equals("1")){
                                lockLayout.setVisibility(View.VISIBLE);
                            }
                            String fullDuplex = jsonObject.getString("fullDuplex");

                            if(fullDuplex.equals("0")){
                                talkImage.setOnTouchListener(new AudioTouchListener());
                            }else if(fullDuplex.equals("1")){
                                talkImage.setOnClickListener(clickListener);
                            }
                        } else {
                            // A non-zero code goes to the shared error handler and the talk button
                            // gets no listener.
                            ErrorHandler.handleErrorCode(VideoActivity.this,code);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * Filled by loadPower: deviceState is passed to the settings page, power and displayPower are
     * strings read by RTCP handling, and signalStrength is the reported rssi, where 0 means not
     * loaded.
     */
    private String deviceState;
    private String power;
    private String displayPower;
    private int signalStrength = 0;

    //查询电量问题
    private void loadPower() {

        // Queries battery, state and signal for this device. On a non-zero code the play button is
        // shown and the loading image hidden; network errors are only logged.
        RequestParams params =new RequestParams(AppConfig.getPowerUrl);
        params.addBodyParameter("sn",device.getSn());
        params.addBodyParameter("token", PrefUtils.getString2(this, "token",""));
        SSLContext sslContext=SslContextUtils.createSslContext(this);
        if(sslContext==null){
            if (AppConfig.isDebug)
                Log.d("ssl","ssl error");
            return;
        }else{
            params.setSslSocketFactory(sslContext.getSocketFactory());
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onError(Throwable throwable, boolean b){
                    throwable.printStackTrace();
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {
                    e.printStackTrace();
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(String s) {
                    try {
                        JSONObject response = new JSONObject(s);
                        int code = response.getInt("code");

                        if (code == 0) {
                            Gson gson= new Gson();
                            DeviceOnlineData deviceOnlineData=gson.fromJson(s,DeviceOnlineData.class);
                            deviceState = deviceOnlineData.getData().getState();
                            power = deviceOnlineData.getData().getPower();
                            signalStrength = deviceOnlineData.getData().getRssi();
                            displayPower = deviceOnlineData.getData().getDisplayPower();

                        } else {

                            playButton.setVisibility(View.VISIBLE);
                            loadingImage.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the bus and both receivers from onCreate, stops the stream and drops the
        // shared toast reference.
        super.onDestroy();
        if (instance == this)
            instance = null;
        EventBus.getDefault().unregister(this);
        if (netReceiver!=null){
            unregisterReceiver(netReceiver);
        }
        if(headSetReceiver!=null){
            unregisterReceiver(headSetReceiver);
        }


        try {
            stopPlayVideo();
        } catch (JfgException je) {
            je.printStackTrace();
        }
        if(ToastUtils.toast!=null){
            ToastUtils.toast = null;
        }
    }

    //更多按钮下方的popupMenu
    PopupWindow popupWindow;
    /**
     * The popup is focusable through the last constructor argument, so a touch outside closes it;
     * the dismiss listener restores the window alpha that the more-button click lowered to 0.5.
     */
    private void showPopupMenu(){
        View popView = View.inflate(this, R.layout.popup, null);
        //实例化PopupWindow对象
        popupWindow=new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
        popupWindow.setTouchable(true);
        Button btn1=(Button)popView.findViewById(R.id.btn_set);
        Button btn2=(Button)popView.findViewById(R.id.btn_pwd);
        Button btn3=(Button)popView.findViewById(R.id.btn_finger);
        Button btn4=(Button)popView.findViewById(R.id.btn_idNick);
        if(device.getIsAdmin().equals("0")){
            btn2.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
        }else if(device.getIsAdmin().equals("1")){
            btn2.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
        }
        btn1.setOnClickListener(popupClickListener);
        btn2.setOnClickListener(popupClickListener);
        btn3.setOnClickListener(popupClickListener);
        btn4.setOnClickListener(popupClickListener);


        //设置弹窗背景
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_backgroun_shape));
        //获取屏幕的宽度
        getWindowManager().getDefaultDisplay().getWidth();
        // 设置窗口显示的位置,以控件旁边显示
        popupWindow.showAsDropDown(moreButton);
        //设置窗口消失的监听器
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
    }
    /**
     * Changes only the alpha of the current window attributes, leaving the full-screen flags as
     * they are.
     */
    public void setWindowAlpha(float alpha){
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the popup and marks in-app navigation before any page starts, so onStop keeps
            // the stream; an unknown id still sets the flag.
            popupWindow.dismiss();
            fromOtherPage=true;
            switch (v.getId()) {
                case R.id.btn_set:
                    Intent intent= new Intent();
                    intent.setClass(VideoActivity.this,DeviceSettingActivity.class);
                    intent.putExtra("sn",device.getSn());
                    intent.putExtra("isAdmin",device.getIsAdmin());
                    intent.putExtra("state",deviceState);
                    startActivity(intent);
                    break;
                case R.id.btn_pwd:
                    Intent intent1 = new Intent();
                    intent1.setClass(VideoActivity.this,LockPwd2Activity.class);
                    intent1.putExtra("sn",device.getSn());
                    startActivity(intent1);
                    break;
                case R.id.btn_finger:
                    Intent intent11 = new Intent();
                    intent11.setClass(VideoActivity.this,LockFingerActivity.class);
                    intent11.putExtra("sn",device.getSn());
                    startActivity(intent11);
                    break;
                case R.id.btn_idNick:
                    Intent intent2 = new Intent();
                    intent2.setClass(VideoActivity.this,LockIdNickActivity.class);
                    intent2.putExtra("sn",device.getSn());
                    startActivity(intent2);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Push-to-talk for half-duplex devices. Press sends audioStart to the device, turns talk on
     * and playback off, shows the talk panel and starts its animation; release sends audioEnd,
     * turns talk off and restores playback from voiceOpen. Move is consumed so the gesture stays
     * with this view; other actions return false.
     */
    private class AudioTouchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    sendRobotMessage("audioStart","","",0);
                    talkOn = true;
                    voiceOn = false;
                    talkPanel.setVisibility(View.VISIBLE);
                    JfgAppCmd.getInstance().setAudio(true, talkOn, voiceOn);
                    onToggled(PrefUtils.getBoolean2(VideoActivity.this,"plugIn",false));
                    talkAnimation.start();
                    return true;
                case MotionEvent.ACTION_UP:
                    sendRobotMessage("audioEnd","","",0);
                    talkOn = false;
                    if(voiceOpen){
                        voiceOn = true;
                    }else{
                        voiceOn = false;
                    }
                    JfgAppCmd.getInstance().setAudio(true, talkOn, voiceOn);
                    onToggled(PrefUtils.getBoolean2(VideoActivity.this,"plugIn",false));
                    if(talkAnimation.isRunning()){
                        talkAnimation.stop();
                    }
                    talkPanel.setVisibility(View.GONE);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    return true;

            }
            return false;
        }
    }

    /**
     * Result of the microphone check; set in onCreate and updated in onRequestPermissionsResult.
     */
    private boolean permissionsGranted;

    private static final String[] RECORD_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Returns false at the first permission in RECORD_PERMISSIONS that is not granted, and true
     * when all pass.
     */
    private boolean hasAudioPermission() {
        String[] permissionsList = RECORD_PERMISSIONS;
        int permissionsCount = permissionsList.length;
        for (int index = 0; index < permissionsCount; index++) {
            if (ActivityCompat.checkSelfPermission(this,permissionsList[index]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses request code 100, equal to PERMISSION_REQUEST_CODE. A denial goes to
     * permissionCallback, which asks again unless the user chose never to be asked, in which case
     * it shows the settings dialog.
     */
    private void requestPermissions() {
        AndPermission.with(this).requestCode(100).permission(RECORD_PERMISSIONS).rationale(new RationaleListener() {
            @Override
            public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                AndPermission.rationaleDialog(VideoActivity.this, rationale).show();
            }
        }).callback(this.permissionCallback).start();
    }

        @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any entry that is not granted marks the request failed and shows a toast; an empty
        // grantResults array leaves granted true.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            int length = grantResults.length;
            boolean granted = true;
            for (int i = 0; i < length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                this.permissionsGranted = true;
            } else {
                this.permissionsGranted = false;
                Toast.makeText(this, "Need More Permission", Toast.LENGTH_LONG).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> permissions) {

        }

        @Override
        public void onFailed(int requestCode, List<String> permissions) {
            // Only requests with code 100 are handled.
            if (requestCode == 100) {
                if (AndPermission.hasAlwaysDeniedPermission(VideoActivity.this, permissions)) {
                    AndPermission.defaultSettingDialog(VideoActivity.this, 100).show();
                } else {
                    requestPermissions();
                }
            }
        }
    };

    //检查手机是否支持指纹开锁
    public boolean checkFingerprintSupport() {
        // Checks in order: API level 23 or above, fingerprint hardware, a secure lock screen and
        // at least one enrolled fingerprint. The first failing check shows its toast and yields
        // false; true comes only when all pass.
        boolean supported;
        if (Build.VERSION.SDK_INT < 23) {
            ToastUtils.showToast(this, getString(R.string.system_low));
            supported = false;
        } else {
            KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
            FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
            if (!fingerprintManager.isHardwareDetected()) {
                ToastUtils.showToast(this, getString(R.string.phone_low));
                supported = false;
            } else if (!keyguardManager.isKeyguardSecure()) {
                ToastUtils.showToast(this, getString(R.string.not_setFinger));
                supported = false;
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                ToastUtils.showToast(this, getString(R.string.not_finger));
                supported = false;
            } else {
                supported = true;
            }
        }
        return supported;
    }

    /**
     * Generates an AES key under alias unlockType in AndroidKeyStore for CBC with PKCS7 padding,
     * usable only after user authentication; it runs on every fingerprint unlock attempt. Any
     * failure is rethrown as a RuntimeException.
     */
    @TargetApi(23)
    private void generateFingerprintKey() {
        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            this.keyStore.load(null);

            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(unlockType, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("CBC").setUserAuthenticationRequired(true).setEncryptionPaddings("PKCS7Padding").build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Needs keyStore loaded by generateFingerprintKey. The transformation matches the key's CBC
     * and PKCS7 settings, and the cipher is handed to the fingerprint dialog initialised for
     * encryption.
     */
    @TargetApi(23)
    private void initFingerprintCipher() {
        try {


            SecretKey fpKey = (SecretKey)keyStore.getKey(unlockType, null);
            Cipher cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, fpKey);
            showFingerprintDialog(cipher);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tags the dialog source as videoActivity and shows it through the framework fragment manager
     * under the tag fingerprint.
     */
    private void showFingerprintDialog(Cipher cipher) {
        FingerprintDialogFragment fragment = new FingerprintDialogFragment();
        fragment.setSource("videoActivity");
        fragment.setCipher(cipher);
        fragment.show(getFragmentManager(),"fingerprint");
    }



    /**
     * Unlocks with a token from CxFpAuth for this sn in place of a typed password. Off the lock
     * screen the progress page opens as an in-app page. Any pending open-state poll is then
     * cancelled; the new request's reply schedules a fresh one later.
     */
    public void onFingerprintSuccess() {
        //指纹验证成功后开锁
        String sn = device.getSn();
        String fpToken = CxFpAuth.getFpAuthToken(sn);
        unlockWithServerTime(sn, fpToken, PrefUtils.getString2(VideoActivity.this, "token", ""));
        if(!inKeyguard){
            fromOtherPage = true;
            Intent intent = new Intent(VideoActivity.this,UnlockUtilActivity.class);
            intent.putExtra("type","fingerUnlock");
            startActivity(intent);
        }


        pollCount = 0;
        pollHandler.removeCallbacks(pollRunnable);
    }

    /**
     * Falls back to the password dialog.
     */
    public void onFingerprintFallback() {
        showPasswordDialog();
    }

    //输入开锁密码对话框
    private void showPasswordDialog(){
        // Input is capped at 8 characters, and the OK handler also requires exactly 8 after
        // trimming, so 7 characters show the lock_pwd8 toast and send nothing.
        View v = View.inflate(this, R.layout.dialog_lock_pwd, null);
        TextView mTitle = (TextView) v.findViewById(R.id.tv_title);    //标题
        final EditText input = (EditText) v.findViewById(R.id.et_input);   //输入框
        final CheckBox showPwdCheckBox = (CheckBox) v.findViewById(R.id.cb_pwd);   //显示密码框
        DIYKeyboardView diyKeyboardView = (DIYKeyboardView) v.findViewById(R.id.ky_keyboard);  //键盘

        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(8)};
        input.setFilters(filters);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        Button mEnsure = (Button) v.findViewById(R.id.btn_ok);     //确定密钥按键
        Button mCancel = (Button) v.findViewById(R.id.btn_cancel);   //取消密钥按键
        final AlertDialog dialog1 = new AlertDialog.Builder(this).create();
        mTitle.setText(getString(R.string.unlock));
        input.setHint(getString(R.string.input_unlock_pwd));
        mEnsure.setVisibility(View.VISIBLE);

        showPwdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows plain text and unchecked masks it as a password; the cursor is
                // then put back at the end.
                if(isChecked){
                    input.setInputType(EditorInfo.TYPE_CLASS_TEXT);
                }else{
                    input.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD| EditorInfo.TYPE_CLASS_TEXT);
                }
                input.setSelection(input.getText().length());
            }
        });
        //锁屏下输入界面
        if(inKeyguard) {
            // 键盘处理
            LinearLayout keyboardViewPlace = (LinearLayout) v.findViewById(R.id.keyboardViewPlace);
            // On the lock screen the dialog embeds SafeKeyboardHelper's keyboard inside
            // keyboardViewPlace, taking the letter keyboard id from a separately inflated copy of
            // the container layout.
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View safeKeyboardAndroid = layoutInflater.inflate(R.layout.layout_keyboard_containor, null);
            keyboardHelper = new SafeKeyboardHelper(getApplicationContext(), keyboardViewPlace, input, R.layout.layout_keyboard_containor,
                    safeKeyboardAndroid.findViewById(R.id.safeKeyboardLetter).getId());

            keyboardHelper.setDeleteDrawable(getResources().getDrawable(R.drawable.icon_del));
            keyboardHelper.setCapitalDefaultDrawable(getResources().getDrawable(R.drawable.icon_capital_default));
            keyboardHelper.setCapitalSelectedDrawable(getResources().getDrawable(R.drawable.icon_capital_selected));
        }

        input.setSelection(input.getText().toString().length());

        dialog1.setView(v);
        dialog1.show();
        dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);//自动弹出键盘
        mEnsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String unlockPwd = input.getText().toString().trim();
                final String sn = device.getSn();
                final String token = PrefUtils.getString2(VideoActivity.this, "token","");
                if(unlockPwd.length()!=8){
                    ToastUtils.showToast(VideoActivity.this,getString(R.string.lock_pwd8));
                    return;
                }
                // The request goes out before the dialog closes; off the lock screen the progress
                // page opens with in-app navigation marked, so onStop keeps the session.
                unlockWithServerTime(sn, unlockPwd, token);
                dialog1.dismiss();
                if(!inKeyguard){
                    fromOtherPage = true;
                    Intent intent = new Intent(VideoActivity.this,UnlockUtilActivity.class);
                    intent.putExtra("type","pwdUnlock");
                    startActivity(intent);
                }
                pollCount = 0;
                pollHandler.removeCallbacks(pollRunnable);
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });
    }

    //开锁时间服务器和本地应该是一样的，是从服务器获取时间和向机器人发送数据
    public void unlockWithServerTime(final String sn, final String unlockPwd, final String token){
        //从服务器获取时间
        RequestParams params =new RequestParams(AppConfig.getServerTimeUrl);
        // The server's data field is in milliseconds and is divided down to seconds; on error,
        // cancel or a non-zero code, local time in seconds is used instead. Both the HTTPS request
        // and the peer message carry the same password and time. Malformed JSON sends neither, and
        // so does a missing SSL context.
        params.setConnectTimeout(5000);
        final SSLContext sslContext=SslContextUtils.createSslContext(this);
        if(sslContext==null){
            if(AppConfig.isDebug)
                Log.d("ssl","ssl error");
            return;
        }else{
            params.setSslSocketFactory(sslContext.getSocketFactory());
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onError(Throwable throwable, boolean b){
                    //服务器获取时间失败，则从本地获取时间
                    sendOpenLockRequest(sn, unlockPwd, token, System.currentTimeMillis()/1000);
                    sendRobotMessage(unlockType,sn,unlockPwd,System.currentTimeMillis()/1000);
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {
                    //服务器获取时间失败，则从本地获取时间
                    sendOpenLockRequest(sn, unlockPwd, token, System.currentTimeMillis()/1000);
                    sendRobotMessage(unlockType,sn,unlockPwd,System.currentTimeMillis()/1000);
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(String s) {
                    try {
                        JSONObject response = new JSONObject(s);
                        int code = response.getInt("code");
                        SLog.i("获取当前时间" + code + s);
                        if (code == 0) {
                            long timestamp = response.getLong("data");
                            sendOpenLockRequest(sn, unlockPwd, token, timestamp/1000);
                            sendRobotMessage(unlockType,sn,unlockPwd,timestamp/1000);
                        }else{
                            sendOpenLockRequest(sn, unlockPwd, token, System.currentTimeMillis()/1000);
                            sendRobotMessage(unlockType,sn,unlockPwd,System.currentTimeMillis()/1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    //向机器人发送数据
    private void sendRobotMessage(String msgType, String sn, String unlockPwd, long timestamp){
        // For the unlock type, builds JSON text by hand with phone, unlockPwd, sn, time in seconds
        // and nick from preferences, then passes its bytes through CipherUtils.reverseBitsInPlace.
        // audioStart and audioEnd go as their raw text bytes; any other type sends a null payload.
        // The message targets a one-element list holding the current device's sn.
        byte[] pack = null;
        String msg = null;
        if(msgType.equals(unlockType)){
            msgType = "{"+"\"phone\":\""+PrefUtils.getString2(VideoActivity.this,"myPhone","")
                    +"\",\"unlockPwd\":\""+unlockPwd+"\",\"sn\":"
                    +"\""+sn+"\",\"time\":"+timestamp+",\"nick\":\""+PrefUtils.getString2(VideoActivity.this,"myNick","")+"\"}";
            pack = msgType.getBytes();
            CipherUtils.reverseBitsInPlace(pack, pack.length);
            //日志中不输出含密码的内容
            msg = "unlock";
        }else if(msgType.equals("audioStart")||msgType.equals("audioEnd")){
            pack = msgType.getBytes();
            msg = msgType;
        }else{
            pack = null;
            msg = null;
        }
        ArrayList<String> list = new ArrayList<>();
        list.add(device.getSn());
        RobotMsg robotMsg = new RobotMsg(list,1,true,pack);
        try {
            int handle = JfgAppCmd.getInstance().robotTransmitMsg(robotMsg);
            SLog.i(msg+":"+device.getSn()+":"+handle);
        } catch(JfgException je){
            je.printStackTrace();
        }
    }

    //发送开锁请求
    private void sendOpenLockRequest(final String sn, String unlockPwd, final String token, long timestamp){
        // openLockTime is recorded before sending so that the open-state check can match this
        // attempt by initiateTime. Results go to the lock-screen icon dialog when inKeyguard,
        // otherwise onto the bus as success or fail with tag send. Without an SSL context nothing
        // is sent and no result is reported.
        openLockTime = timestamp;
        RequestParams params= new RequestParams(AppConfig.openLockUrl);
        params.addBodyParameter("sn",sn);
        params.addBodyParameter("unlockPwd",unlockPwd);
        params.addBodyParameter("token",token);
        params.addBodyParameter("timestamp",timestamp+"");
        params.setConnectTimeout(5000);
        final SSLContext sslContext=SslContextUtils.createSslContext(this);
        if(sslContext==null){
            if (AppConfig.isDebug)
                Log.d("ssl","ssl error");
        }else{
            params.setSslSocketFactory(sslContext.getSocketFactory());
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onError(Throwable throwable, boolean b){
                    if(inKeyguard){
                        showUnlockIcons("fail","send");
                    }else{
                        EventBus.getDefault().post(new ResultEvent("fail","send"));
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {
                    if(inKeyguard){
                        showUnlockIcons("fail","send");
                    }else{
                        EventBus.getDefault().post(new ResultEvent("fail","send"));
                    }
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(String s) {
                    try {
                        JSONObject response= new JSONObject(s);
                        int code = response.getInt("code");
                        if(code==0){
                            if(inKeyguard){
                                showUnlockIcons("success","send");
                            }else{
                                EventBus.getDefault().post(new ResultEvent("success","send"));
                            }
                        }else{
                            if(inKeyguard){
                                showUnlockIcons("fail","send");
                            }else{
                                EventBus.getDefault().post(new ResultEvent("fail","send"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only a received HTTP reply, whatever its code, starts the 25-second
                    // open-state poll and the unlock cooldown; errors and cancels leave
                    // unlockReady true.
                    pollHandler.postDelayed(pollRunnable,1000);
                    readyHandler.postDelayed(readyRunnable,1000);
                    unlockReady = false;
                }
            });
        }
    }

    /**
     * Counts seconds since the open-lock reply; pollRunnable reschedules itself each second and at
     * tick 25 posts the open-state query, whose reply is handled under openStateUrl in
     * onEventMainThread. An open-lock result from the device or from a push cancels it first.
     */
    int pollCount = 0;
    Handler pollHandler = new Handler();
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            pollCount++;
            pollHandler.postDelayed(pollRunnable,1000);
            if(pollCount==25){
                HttpHelper.post2(VideoActivity.this,AppConfig.openStateUrl,"sn",device.getSn());
                pollCount = 0;
                pollHandler.removeCallbacks(pollRunnable);
            }
        }
    };

    /**
     * Set when an unlock attempt reports failure; it shortens the cooldown in readyRunnable.
     */
    boolean unlockFailed = false;
    /**
     * Gates the lock button; cleared after each request reply and set again by readyRunnable.
     */
    boolean unlockReady = true;
    int readyCounter = 0;
    Handler readyHandler = new Handler();
    Runnable readyRunnable = new Runnable() {
        @Override
        public void run() {
            // Counts seconds from the request reply. Without a failure the button reopens at tick
            // 15; once unlockFailed is set, the next multiple of 3 reopens it, e.g. a failure
            // reported at tick 4 reopens at tick 6. Counter and flag are reset for the next
            // attempt.
            readyCounter++;
            readyHandler.postDelayed(readyRunnable,1000);

            if(unlockFailed){
                if(readyCounter%3==0){
                    unlockReady = true;
                    readyCounter = 0;
                    readyHandler.removeCallbacks(readyRunnable);
                    unlockFailed = false;
                }
            }else{
                if(readyCounter%15==0){
                    unlockReady = true;
                    readyCounter = 0;
                    readyHandler.removeCallbacks(readyRunnable);
                }
            }

        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRobotoSyncData(JfgEvent.RobotoSyncData event) throws IOException {
        //判断事件数据是否为null
        if(event.list != null && event.list.size()>0){
            //不为null则遍历每一个列表项
            for (JFGDPMsg dpMsg : event.list) {
                // Only data points with id 30001 are handled. The payload text is parsed from the
                // first opening brace followed by a quote, skipping any prefix; payloads without
                // one are skipped.
                if (dpMsg.id == 30001L) {
                    //对返回的message进行拼接成jsonString
                    String robotJson = new String(dpMsg.packValue);
                    SLog.i(robotJson);
                    int start = robotJson.indexOf("{\"");
                    if (start < 0) continue;
                    String json = robotJson.substring(start);
                    try {
                        //解析json
                        JSONObject jsonObject = new JSONObject(json);
                        String data = jsonObject.getString("data");//从json中抽取data，然后进行判断
                        // A hangup from this device shows the closing dialog, which finishes on
                        // OK, cancels the retry countdown and stops playback.
                        if(data.equals("hangup")){
                            if(jsonObject.getString("devNo").equals(device.getSn())){
                                showMessageDialog(getString(R.string.device_close_video));
                                retryCount = 0;
                                retryHandler.removeCallbacks(retryRunnable);

                                AppConfig.planType = "free";
                                try {
                                    stopPlayVideo();
                                } catch (JfgException je) {
                                    je.printStackTrace();
                                }
                            }
                        }else{
                            // Other messages count only when telephone equals this user's stored
                            // phone. unLockOk and unLockFail are reported once per attempt through
                            // AppConfig.isRunning, openLockOk and openLockFail once through
                            // AppConfig.isConnected; the lock button resets both.
                            if(jsonObject.getString("telephone").equals(PrefUtils.getString2(VideoActivity.this,"myPhone",""))){
                                if(data.equals("unLockOk")||data.equals("unLockFail")){
                                    if(!AppConfig.isRunning){
                                        SLog.i("flag:"+inKeyguard);
                                        // On the lock screen the result goes through
                                        // messageHandler to the icon dialog; otherwise it is
                                        // posted on the bus with tag unlock.
                                        if(inKeyguard){
                                            Message msg = Message.obtain();
                                            msg.what = unlockWhat;
                                            msg.obj = data;
                                            messageHandler.sendMessage(msg);
                                        }else{
                                            EventBus.getDefault().post(new ResultEvent(data,"unlock"));
                                        }

                                        AppConfig.isRunning = true;
                                        if(data.equals("unLockFail")){
                                            unlockFailed = true;
                                        }
                                    }
                                }else if(data.equals("openLockOk")||data.equals("openLockFail")){
                                    Log.d("openLock1",data);
                                    if(!AppConfig.isConnected){
                                        Log.d("openLock2",data);
                                        showOpenLockResult(data);
                                        AppConfig.isConnected = true;
                                    }
                                    // Any open-lock result, reported or not, cancels the pending
                                    // open-state poll.
                                    pollCount = 0;
                                    pollHandler.removeCallbacks(pollRunnable);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Routes an open-lock result to the lock-screen icon dialog or onto the bus with tag openlock;
     * it has no once-only guard of its own.
     */
    private void showOpenLockResult(String data){
        if(inKeyguard){
            Message msg = Message.obtain();
            msg.what = openLockWhat;
            msg.obj = data;
            messageHandler.sendMessage(msg);
        }else{
            EventBus.getDefault().post(new ResultEvent(data,"openlock"));
        }
    }

    /**
     * Message codes for messageHandler: 10 carries an unlock result and 11 an open-lock result,
     * each with the result string in obj.
     */
    private final int unlockWhat = 10;
    private final int openLockWhat = 11;
    Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Updates the icons of the current progress dialog in place when one exists, otherwise
            // opens a new one. An unlock failure marks the password, lock and open icons failed;
            // an open-lock success marks those later stages ok.
            super.handleMessage(msg);
            String data = (String)msg.obj;
            switch (msg.what){
                case unlockWhat:
                    if(unlockView!=null){
                        sendIcon.setImageResource(R.drawable.lock_ok);
                        if(data.equals("unLockOk")){
                            pwdIcon.setImageResource(R.drawable.lock_ok);
                        }else if(data.equals("unLockFail")){
                            pwdIcon.setImageResource(R.drawable.lock_fail);
                            lockIcon.setImageResource(R.drawable.lock_fail);
                            openLockIcon.setImageResource(R.drawable.openlock_fail);
                        }
                    }else{
                        showUnlockIcons(data,"unlock");
                    }
                    break;
                case openLockWhat:
                    if(unlockView!=null){
                        sendIcon.setImageResource(R.drawable.lock_ok);
                        if(data.equals("openLockOk")){
                            pwdIcon.setImageResource(R.drawable.lock_ok);
                            lockIcon.setImageResource(R.drawable.lock_ok);
                            openLockIcon.setImageResource(R.drawable.openlock);
                        }else if(data.equals("openLockFail")){
                            lockIcon.setImageResource(R.drawable.lock_fail);
                            openLockIcon.setImageResource(R.drawable.openlock_fail);
                        }
                    }else{
                        showUnlockIcons(data,"openlock");
                    }
                    break;
            }
        }
    };

    /**
     * Receives every ResultEvent on the main thread and dispatches by tag. The events this
     * activity posts itself use the tags unlock, openlock, send and stopPlay, none of which equals
     * a tag handled here, since openlock differs from openLock in case, so they pass through
     * without effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ResultEvent resultEvent){
        String msg = resultEvent.getMsg();
        String tag = resultEvent.getTag();
        // openLock OK and FAIL map to unLockOk and unLockFail under the same once-per-attempt
        // guard as robot data; any message sets the guard, and FAIL also shortens the cooldown.
        if(tag.equals("openLock")){
            if(!AppConfig.isRunning){
                if(inKeyguard){
                    if(msg.equals("OK")){
                        Message message = Message.obtain();
                        message.what = unlockWhat;
                        message.obj = "unLockOk";
                        messageHandler.sendMessage(message);
                    }else if(msg.equals("FAIL")){
                        Message message = Message.obtain();
                        message.what = unlockWhat;
                        message.obj = "unLockFail";
                        messageHandler.sendMessage(message);
                    }
                }else{
                    if(msg.equals("OK")){
                        EventBus.getDefault().post(new ResultEvent("unLockOk","unlock"));
                    }else if(msg.equals("FAIL")){
                        EventBus.getDefault().post(new ResultEvent("unLockFail","unlock"));
                    }
                }
                AppConfig.isRunning = true;
                if(msg.equals("FAIL")){
                    unlockFailed = true;
                }
            }
        }else if(tag.equals("unlockPush")){
            // unlockPush code 2 maps to openLockOk and 3 to openLockFail; any other code is not
            // shown but still sets the guard, so later results for this attempt are dropped.
            pollCount = 0;
            pollHandler.removeCallbacks(pollRunnable);
            if(!AppConfig.isConnected){
                if(inKeyguard){
                    if(msg.equals("2")){
                        Message message = Message.obtain();
                        message.what = openLockWhat;
                        message.obj = "openLockOk";
                        messageHandler.sendMessage(message);
                    }else if(msg.equals("3")){
                        Message message = Message.obtain();
                        message.what = openLockWhat;
                        message.obj = "openLockFail";
                        messageHandler.sendMessage(message);
                    }
                }else{
                    if(msg.equals("2")){
                        EventBus.getDefault().post(new ResultEvent("openLockOk","openlock"));
                    }else if(msg.equals("3")){
                        EventBus.getDefault().post(new ResultEvent("openLockFail","openlock"));
                    }
                }

                AppConfig.isConnected = true;
            }
        }else if(tag.equals("network")){
            // An offLine network event ends the session with a toast.
            if(msg.equals("offLine")){
                ToastUtils.showToast(VideoActivity.this,getString(R.string.check_net));
                finish();
            }
        }else if(tag.equals(AppConfig.getSettingsUrl) && !fromOtherPage){
            // Settings reply from onCreate, ignored while an in-app page is open. A blank
            // videoRotate counts as 0. The value is stored under sn+rotate and applied with the
            // same complement mapping, e.g. stored 90 sets GL 270 with weight 3.
            DeviceSetData deviceset= new Gson().fromJson(msg,DeviceSetData.class);
            String videoRotate = deviceset.getData().getVideoRotate();
            int rotate = SignUtils.isBlank(videoRotate) ? 0 : Integer.parseInt(videoRotate);
            PrefUtils.putInt(VideoActivity.this, device.getSn()+"rotate",rotate);
            if(rotate==0||rotate==180){
                rotate = PrefUtils.getInt2(VideoActivity.this,device.getSn()+"rotate",0);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0,2);
                catVideoLayout.setLayoutParams(lp);
            }else if(rotate == 90){
                rotate = 270;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0,3);
                catVideoLayout.setLayoutParams(lp);
            }else if(rotate ==270){
                rotate = 90;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0,3);
                catVideoLayout.setLayoutParams(lp);
            }
            ((ViEAndroidGLES20)renderView).SetOpenGLRotation(rotate);
        }else if(tag.equals(AppConfig.openStateUrl)){
            // error counts as an open failure. If initiateTime equals this attempt's openLockTime
            // its state is used; otherwise the state is trusted only when openLockTime minus
            // receiveTime is under 30, e.g. 1000 and 975 give 25 and use the state, while 1000 and
            // 960 give 40 and report failure.
            if(msg.equals("error")){
                if(inKeyguard){
                    Message message = Message.obtain();
                    message.what = openLockWhat;
                    message.obj = "openLockFail";
                    messageHandler.sendMessage(message);
                }else{
                    EventBus.getDefault().post(new ResultEvent("openLockFail","openlock"));
                }
            } else{
                try {
                    JSONObject response = new JSONObject(msg);
                    JSONObject data = response.getJSONObject("data");
                    if(data!=null){
                        long receiveTime = Long.valueOf(data.getString("receiveTime"));
                        long initiateTime = Long.valueOf(data.getString("initiateTime"));
                        String state = data.getString("state");

                        if(initiateTime==openLockTime){
                            if(state.equals("openOk")){
                                showOpenLockResult("openLockOk");
                            }else{
                                showOpenLockResult("openLockFail");
                            }
                        }else{
                            if((openLockTime-receiveTime)<30){
                                if(state.equals("openOk")){
                                    showOpenLockResult("openLockOk");
                                }else{
                                    showOpenLockResult("openLockFail");
                                }
                            }else{
                                showOpenLockResult("openLockFail");
                            }
                        }
                    }else{
                        showOpenLockResult("openLockFail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else if(tag.equals(AppConfig.devGetBindUserUrl)){
            // Bind-user reply after a repeated disconnect: error or exactly one bound user shows
            // video_err; any other count shows has_answer, whose OK closes the activity.
            if(msg.equals("error")){
                showMessageDialog(getString(R.string.video_err));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    JSONArray newData = jsonObject.getJSONArray("data");
                    if (newData.length() == 1) {
                        showMessageDialog(getString(R.string.video_err));
                    } else {
                        showMessageDialog(getString(R.string.has_answer));
                    }
                } catch (Exception je) {
                    je.printStackTrace();
                }
            }
        }

    }

    //开锁结果
    AlertDialog dialog = null;
    /**
     * One-button result dialog: OK or unLockOk shows unlock success, unLockFail unlock failure,
     * and openLockOk or openLockFail the open-lock texts; any other value leaves the layout's
     * default message.
     */
    private void showUnlockResultDialog(String result){
        View v = View.inflate(this, R.layout.dialog_layout, null);
        TextView mTitle = (TextView) v.findViewById(R.id.title);
        TextView message = (TextView)v.findViewById(R.id.message);

        final Button mEnsure = (Button)v.findViewById(R.id.dialog_ensure);
        Button mCancel = (Button)v.findViewById(R.id.dialog_ensure2);
        View view = v.findViewById(R.id.view);
        mTitle.setText(getString(R.string.attention));
        mCancel.setVisibility(View.GONE);
        view.setVisibility(View.GONE);
        if(result.equals("OK")||result.equals("unLockOk")){
            message.setText(getString(R.string.unlock_success));
        }else if(result.equals("unLockFail")){
            message.setText(getString(R.string.unlock_failed));
        }else if(result.equals("openLockOk")){
            message.setText(getString(R.string.openlock_success));
        }else if(result.equals("openLockFail")){
            message.setText(getString(R.string.openlock_failed));
        }

        final AlertDialog dialog1 = new AlertDialog.Builder(this).create();

        dialog1.setView(v);
        dialog1.show();

        mEnsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });

    }

    //锁屏下显示开锁进度的对话框
    View unlockView;
    /**
     * Views of the latest lock-screen progress dialog; messageHandler updates them in place once
     * set, and each showUnlockIcons call replaces them.
     */
    ImageView openLockIcon;
    ImageView sendIcon;
    ImageView pwdIcon;
    ImageView lockIcon;
    /**
     * Dismisses a dialog that is still showing, then builds a new one whose four icons reflect the
     * stage: send gives the request result, unlock the password check, openlock the final opening.
     * A send failure marks all four failed; icons not set keep the layout's defaults.
     */
    private void showUnlockIcons(String data,String type){
        if(dialog!=null&&dialog.isShowing()){
            dialog.dismiss();
        }
        unlockView = View.inflate(VideoActivity.this, R.layout.activity_unlock_util, null);
        openLockIcon = (ImageView)unlockView.findViewById(R.id.iv_unlock);
        sendIcon = (ImageView)unlockView.findViewById(R.id.iv_send);
        pwdIcon = (ImageView)unlockView.findViewById(R.id.iv_pwd);
        lockIcon = (ImageView)unlockView.findViewById(R.id.iv_lock);
        Button sure = (Button)unlockView.findViewById(R.id.btn_sure);
        if(type.equals("send")){
            if(data.equals("success")){
                sendIcon.setImageResource(R.drawable.lock_ok);
            }else if(data.equals("fail")){
                sendIcon.setImageResource(R.drawable.lock_fail);
                pwdIcon.setImageResource(R.drawable.lock_fail);
                lockIcon.setImageResource(R.drawable.lock_fail);
                openLockIcon.setImageResource(R.drawable.openlock_fail);
            }
        }else if(type.equals("unlock")){
            sendIcon.setImageResource(R.drawable.lock_ok);
            if(data.equals("unLockOk")){
                pwdIcon.setImageResource(R.drawable.lock_ok);
            }else if(data.equals("unLockFail")){
                pwdIcon.setImageResource(R.drawable.lock_fail);
                lockIcon.setImageResource(R.drawable.lock_fail);
                openLockIcon.setImageResource(R.drawable.openlock_fail);
            }
        }else if(type.equals("openlock")){
            sendIcon.setImageResource(R.drawable.lock_ok);
            if(data.equals("openLockOk")){
                pwdIcon.setImageResource(R.drawable.lock_ok);
                lockIcon.setImageResource(R.drawable.lock_ok);
                openLockIcon.setImageResource(R.drawable.openlock);
            }else if(data.equals("openLockFail")){
                lockIcon.setImageResource(R.drawable.lock_fail);
                openLockIcon.setImageResource(R.drawable.openlock_fail);
            }
        }

        dialog = new AlertDialog.Builder(VideoActivity.this).create();

        dialog.setView(unlockView);
        dialog.show();

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Results from started pages are ignored, and super is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

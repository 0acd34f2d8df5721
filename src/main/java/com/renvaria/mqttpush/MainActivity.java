/*
 * Shows live video and audio from one door-lock device, lets the user hold a button to talk back,
 * and sends an unlock command using a typed 8-character password, with a fingerprint prompt first
 * when that is enabled. onCreate loads the saved device, binds MqttPushService, starts a session
 * timer and asks a server whether this user may open the lock. After that, the screen is driven by
 * EventBus events (ResultEvent and R001MsgEvent) that report video state and unlock results. Three
 * main-thread Handler runnables count whole seconds: a session cap, a door-open timeout and a
 * cooldown between unlock attempts. Whether the keyguard was locked when the views were set up
 * decides where results go: the in-window result dialog through uiHandler, or a repost on
 * EventBus.
 */
package com.renvaria.mqttpush;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.sollabex.encrypt.CxFpAuth;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.DeviceSettingR001Activity;
import com.sollabex.zja.smart.activity.LockFingerActivity;
import com.sollabex.zja.smart.activity.LockPwd2Activity;
import com.sollabex.zja.smart.activity.UnlockUtilActivity;
import com.sollabex.zja.smart.broadcast.ToggleListener;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData.DeviceList;
import com.sollabex.zja.smart.data.UserInfoData;
import com.sollabex.zja.smart.event.R001MsgEvent;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.fragment.FingerprintDialogFragment;
import com.sollabex.zja.smart.util.ErrorHandler;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.keyboard.SafeKeyboardHelper;
import com.sollabex.zja.smart.view.DIYKeyboardView;
import com.sollabex.zja.smart.view.GifView;
import com.google.gson.Gson;
import com.superlog.SLog;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MainActivity extends AppCompatActivity implements ToggleListener {
    /**
     * Alias under which generateFingerKey stores the AES key in AndroidKeyStore and under which
     * initFingerCipher reads it back; both must use the same alias or getKey finds nothing.
     */
    private static final String UNLOCK_KEY_ALIAS = "r001Unlock";

    @ViewInject(R.id.tv_back)
    private TextView backView;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.iv_more)
    private ImageView moreView;
    //视频层
    @ViewInject(R.id.ll_video)//视频区域VideoViewDemo
    private LinearLayout videoLayout;
    @ViewInject(R.id.tv_device_name)//设备名称
    private TextView deviceNameView;
    @ViewInject(R.id.img_talk)//视频区域中的按住说话
    private ImageView talkImage;
    @ViewInject(R.id.gif_loading2)//视频解码中
    private GifView gifLoadingView;
    @ViewInject(R.id.ll_lock)//锁头
    private LinearLayout lockLayout;
    @ViewInject(R.id.tv_rate)//传输中，速率显示
    private TextView rateView;
    @ViewInject(R.id.iv_gif3)
    private ImageView gifImage;
    @ViewInject(R.id.view_talk)//按住说话界面层
    private LinearLayout talkLayout;
    @ViewInject(R.id.iv_animate)//按住说话界面.帧动画
    private ImageView talkAnimView;

    /**
     * Press-and-hold talk control. It returns true for DOWN, MOVE and UP so the view keeps sending
     * the later events of the gesture, and false for any other action. DOWN opens the talk
     * overlay; UP sends the end-of-talk marker and restarts playback of the peer's audio.
     */
    class TalkTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (isVideoPlaying) {
                        //显示按住说话界面
                        talkLayout.setVisibility(View.VISIBLE);

                        // pushService is only set once onServiceConnected has run. Incoming audio
                        // playback is stopped only when flushPeerAudio returns 0; for any other
                        // return value it keeps playing during the talk.
                        if (pushService.flushPeerAudio(device.getSn()) == 0) {
                            audioSender.stop();
                        }
                        //根据耳机插入状态设置音频输出
                        onToggled(PrefUtils.getBoolean2(MainActivity.this, "plugIn", false));

                        talkAnimation.start();
                    } else {
                        ToastUtils.showToast(MainActivity.this, getString(R.string.no_live));
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    // The queue is read twice. The null checks here keep a gesture that ends
                    // before binding, or when there is no audio queue, from throwing; in that case
                    // only the overlay cleanup below runs.
                    if (isVideoPlaying && pushService != null
                            && pushService.getAudioFrames(device.getSn()) != null) {
                        // The peer's queued audio frames are cleared before the marker is sent, so
                        // playback restarts below from an empty queue.
                        pushService.getAudioFrames(device.getSn()).clear();
                        // The marker is 8 bytes. Only indexes 0 to 6 are set, so the last byte
                        // stays 0 from Java array initialisation. The "record"/"end" branch of
                        // onEventMainThread builds the same bytes, so change both together.
                        byte[] audioFin = new byte[8];
                        audioFin[0] = 0x0D;
                        audioFin[1] = 0x0A;
                        audioFin[2] = 0x45;
                        audioFin[3] = 0x4F;
                        audioFin[4] = 0x46;
                        audioFin[5] = 0x0D;
                        audioFin[6] = 0x0A;
                        ByteSender.getInstance().send(audioFin);

                        //发完数据，再次播放音频
                        audioSender.setSource(pushService.getAudioFrames(device.getSn()));
                        audioSender.start();
                        //根据耳机插入状态设置音频输出
                        onToggled(PrefUtils.getBoolean2(MainActivity.this, "plugIn", false));
                    }

                    // If DOWN came while nothing was playing, the animation never started; the
                    // check makes stopping it only apply when it is running.
                    if (talkAnimation.isRunning()) {
                        talkAnimation.stop();
                    }

                    talkLayout.setVisibility(View.GONE);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Taken from talkAnimView's background in initViews, so that background must be an
     * AnimationDrawable or the cast there fails.
     */
    private AnimationDrawable talkAnimation;//帧动画

    /**
     * Becomes true only when an "isVideo" or "isAudio" event arrives, and false in onStop. It
     * decides whether the talk gesture does anything.
     */
    private boolean isVideoPlaying = false;
    private SafeKeyboardHelper keyboardHelper;

    /**
     * Created in onCreate for device.getSn() and added as the first child of videoLayout. It is
     * given its frame queue either on the settingBack path or when onAnswering arrives.
     */
    private MjpegView videoView;//视频view
    /**
     * Null until pushServiceConnection.onServiceConnected runs. Code that may run before binding
     * uses MqttPushService.getInstance() instead.
     */
    private MqttPushService pushService;
    private DeviceList device;
    UserInfoData userInfo;
    /**
     * Shared AudioPlayer instance. setSource must be called before start; each playback restart in
     * this class does both in that order.
     */
    private AudioPlayer audioSender;//语音sender

    //权限相关参数
    private static final int REQUEST_PERMISSION_CODE = 1;//请求code
    /**
     * Result of checkPermissionsGranted in onCreate, updated by onRequestPermissionsResult only
     * for request code 1.
     */
    private boolean permissionGranted;//权限是否获取
    private static final String PERMISSIONS_AUDIO[] = new String[]{
            Manifest.permission.RECORD_AUDIO};
    String userInfoJson;
    String nickname;
    String telephone;
    Gson gson;
    View dialogView;
    /**
     * These four icons belong to the result dialog. They are reassigned each time showUnlockResult
     * inflates a new dialog view, and uiHandler updates them in place once dialogView is non-null.
     */
    ImageView openLockImage;
    ImageView sendImage;
    ImageView pwdImage;
    ImageView lockImage;

    /**
     * Loaded by generateFingerKey; initFingerCipher reads the key through it, so the two must run
     * in that order.
     */
    KeyStore keyStore;
    /**
     * Taken from the vdo_ready message and sent back unchanged with the vdo_start command.
     */
    String timestamp;
    String handleType;
    /**
     * Read once in initViews from KeyguardManager. While true, results go to the in-window dialog
     * through uiHandler instead of to UnlockUtilActivity and EventBus, and the password dialog
     * uses SafeKeyboardHelper.
     */
    boolean isKeyguardLocked = false;
    /**
     * Set just before starting another activity of this app so that onStop keeps the video session
     * running. onResume clears it.
     */
    boolean isLaunchingActivity = false;
    AlertDialog unlockDialog = null;

    /**
     * Message codes for uiHandler; MSG_OPEN_LOCK is 11.
     */
    private final int MSG_UNLOCK = 10;
    private final int MSG_OPEN_LOCK = MSG_UNLOCK + 1;
    /**
     * Counts the seconds of the session cap. onEventMainThread resets it to 0 whenever an
     * "isVideo" or "isAudio" event arrives, so the 30-second limit is counted from the last such
     * event.
     */
    int elapsedSeconds = 0;//视频已播放时间
    Handler elapsedHandler = new Handler();
    /**
     * Started 1 s after onCreate and reposted every second. It reposts itself before the check, so
     * the removeCallbacks below also cancels the repost it just made. Example: with no playback
     * event, the 30th run (about 30 s in) hits 30 % 30 == 0, resets the count and finishes the
     * activity.
     */
    Runnable elapsedRunnable = new Runnable() {
        @Override
        public void run() {
            ++elapsedSeconds;
            elapsedHandler.postDelayed(this, 1000);
            SLog.i("vdoTime:" + elapsedSeconds);
            if (elapsedSeconds % (30) == 0) {//播放时间极限
                elapsedHandler.removeCallbacks(elapsedRunnable);
                elapsedSeconds = 0;
                finish();
            }
        }
    };
    /**
     * Handles back, the more button and the lock area. The more branch dims the window to 0.5; the
     * popup's dismiss listener sets it back to 1.
     */
    private OnClickListener mainClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_back:
                    finish();
                    break;
                case R.id.iv_more:
                    showPopupMenu();
                    setWindowAlpha(0.5f);
                    break;
                case R.id.ll_lock:
                    //开关门
                    if (canUnlock) {
                        // Clearing both flags re-arms the one-time handling in onEventMainThread.
                        // The openLock/UNLOCK branch runs only while isRunning is false, the
                        // LOCK_FINISH/unlockPush branch only while isConnected is false, and each
                        // sets its flag true after the first result it handles.
                        AppConfig.isRunning = false;
                        AppConfig.isConnected = false;

                        boolean fingerUnlock = PrefUtils.getBoolean2(MainActivity.this, "fingerUnlock", false);
                        // The fingerprint path needs the preference to be on and the keyguard to
                        // have been unlocked at setup. A fresh key is generated, then a cipher is
                        // built from it, and that cipher is what opens the fingerprint dialog.
                        if (!isKeyguardLocked && fingerUnlock) {//指纹已开启且系统未锁
                            generateFingerKey();
                            initFingerCipher();
                        } else {//指纹未开启||系统已锁，输入密码
                            showPasswordDialog();
                        }

                    } else {
                        showAttentionDialog();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Ticks only between a successful send in sendUnlockCommand and the door-open reply, or the
     * timeout.
     */
    int openLockSeconds = 0;//开门倒计时
    Handler openLockHandler = new Handler();
    /**
     * Timeout for the door-open result. sendUnlockCommand resets it and starts it, and a
     * LOCK_FINISH or unlockPush event removes it. Example: if no such event comes, the 20th tick
     * (about 20 s) reports openLockFail to the dialog or on EventBus, then resets and cancels its
     * own repost.
     */
    Runnable openLockRunnable = new Runnable() {
        @Override
        public void run() {
            openLockSeconds++;
            openLockHandler.postDelayed(this, 1 * 1000);
            if (openLockSeconds == 20) {
                if (isKeyguardLocked) {
                    Message msg = Message.obtain();
                    msg.what = MSG_OPEN_LOCK;
                    msg.obj = "openLockFail";
                    uiHandler.sendMessage(msg);
                } else {
                    //开门失败
                    EventBus.getDefault().post(new ResultEvent("openLockFail", "openlock"));
                }
                openLockSeconds = 0;
                openLockHandler.removeCallbacks(openLockRunnable);
            }
        }
    };

    /**
     * Set by a FAIL result in onEventMainThread and cleared when the cooldown ends. While it is
     * set, the cooldown is shortened from 15 s to 3 s.
     */
    boolean unlockFailed = false;
    boolean canUnlock = true;
    /**
     * Counts cooldown seconds after a successful send. The mode is checked on each tick, so the
     * flag can switch mid-count. Example: a FAIL at second 4 makes second 5 fail 5 % 3 and second
     * 6 pass, so unlocking is allowed again at 6 s instead of 15 s.
     */
    int cooldownSeconds = 0;
    Handler cooldownHandler = new Handler();
    Runnable cooldownRunnable = new Runnable() {
        @Override
        public void run() {
            cooldownSeconds++;
            cooldownHandler.postDelayed(this, 1 * 1000);
            if (unlockFailed) {
                if (cooldownSeconds % 3 == 0) {
                    canUnlock = true;
                    cooldownSeconds = 0;
                    cooldownHandler.removeCallbacks(cooldownRunnable);
                    unlockFailed = false;
                }
            } else {
                if (cooldownSeconds % (15) == 0) {
                    canUnlock = true;
                    cooldownSeconds = 0;
                    cooldownHandler.removeCallbacks(cooldownRunnable);
                }
            }
        }
    };

    /**
     * Becomes true on vdo_started or onAnswering and false in onStop. While true, vdo_ready no
     * longer sends vdo_start and onRinging no longer resets the peer.
     */
    boolean videoConnected = false;

    /**
     * Shows results while the keyguard is locked. msg.obj is cast to String, so senders must put a
     * String there. The first result builds the dialog through showUnlockResult; later ones change
     * the icons of the dialog that already exists.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String obj = (String) msg.obj;
            switch (msg.what) {
                case MSG_UNLOCK: {
                    if (dialogView == null) {
                        showUnlockResult(obj, "unlock");//在锁屏界面显示 结果和结果描述
                    } else {
                        // Any lock reply implies the command was sent, so the send icon is marked
                        // ok whatever the result.
                        sendImage.setImageResource(R.drawable.lock_ok);

                        if (obj.equals("unLockOk")) {//开关门成功，显示开关门成功图标
                            pwdImage.setImageResource(R.drawable.lock_ok);
                        } else if (obj.equals("unLockFail")) {
                            pwdImage.setImageResource(R.drawable.lock_fail);
                            lockImage.setImageResource(R.drawable.lock_fail);
                            openLockImage.setImageResource(R.drawable.openlock_fail);
                        }
                    }
                }
                break;
                case MSG_OPEN_LOCK: {
                    if (dialogView == null) {
                        showUnlockResult(obj, "openlock");
                    } else {
                        sendImage.setImageResource(R.drawable.lock_ok);

                        if (obj.equals("openLockOk")) {
                            pwdImage.setImageResource(R.drawable.lock_ok);
                            lockImage.setImageResource(R.drawable.lock_ok);
                            openLockImage.setImageResource(R.drawable.openlock);
                        } else if (obj.equals("openLockFail")) {
                            lockImage.setImageResource(R.drawable.lock_fail);
                            openLockImage.setImageResource(R.drawable.openlock_fail);
                        }
                    }
                }
                break;
            }
        }
    };
    String tag;

    /**
     * isLaunchingActivity is set for every button, before startActivity, so this activity's onStop
     * does not hang up. The settings branch also finishes this activity while the flag is true,
     * which leaves the session and frame queues in place for a later onCreate with tag
     * "settingBack".
     */
    OnClickListener menuClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            morePopup.dismiss();
            Intent intent = new Intent();
            isLaunchingActivity = true;

            switch (v.getId()) {
                case R.id.btn_set:
                    intent.setClass(MainActivity.this, DeviceSettingR001Activity.class);
                    intent.putExtra("sn", device.getSn());
                    intent.putExtra("isAdmin", device.getIsAdmin());
                    startActivity(intent);
                    finish();
                    break;
                case R.id.btn_pwd:
                    intent.setClass(MainActivity.this, LockPwd2Activity.class);
                    intent.putExtra("sn", device.getSn());
                    startActivity(intent);
                    break;
                case R.id.btn_finger:
                    intent.setClass(MainActivity.this, LockFingerActivity.class);
                    intent.putExtra("sn", device.getSn());
                    startActivity(intent);
                    break;

                default:
                    break;
            }

        }

    };

    /**
     * Creates an AES key for CBC with PKCS7 padding that needs user authentication. It must be
     * called before initFingerCipher because it also loads the keyStore field that method reads.
     * Any failure is rethrown unchecked out of the click handler.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void generateFingerKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(UNLOCK_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Initialising for encryption ties the cipher to the key. Because the key needs user
     * authentication, the cipher is passed to the fingerprint dialog to be authorised rather than
     * used here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void initFingerCipher() {
        try {
            SecretKey key = (SecretKey) keyStore.getKey(UNLOCK_KEY_ALIAS, null);
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            //弹出指纹验证弹窗
            showFingerprintDialog(cipher);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The fragment receives the source string "mainActivity" and the cipher, and is shown with the
     * platform fragment manager under the tag "fingerprint".
     */
    private void showFingerprintDialog(Cipher cipher) {
        FingerprintDialogFragment fragment = new FingerprintDialogFragment();
        fragment.setSource("mainActivity");
        fragment.setCipher(cipher);
        fragment.show(getFragmentManager(), "fingerprint");
    }

    /**
     * Public callback for the fingerprint dialog. After a successful fingerprint it still opens
     * the password dialog, so the command sent is the typed password.
     */
    public void onFingerprintSuccess() {
        showPasswordDialog();
    }

    /**
     * Builds the command from CxFpAuth's token for this device's serial and sends it through
     * sendUnlockCommand, so cooldown and timeout start the same way as for a password.
     */
    public void unlockWithFingerprintToken() {
        String sn = device.getSn();
        String unlockCommand = CxFpAuth.getFpAuthToken(sn);
        PrefUtils.getString2(this, "token", "");
        sendUnlockCommand(sn, unlockCommand);
    }

    /**
     * The length filter stops input at 8 characters, and OK accepts only exactly 8 after trimming.
     * Example: typing "1234567 " passes the filter, trims to 7 characters, shows the lock_pwd8
     * toast and leaves the dialog open.
     */
    private void showPasswordDialog() {
        View view = View.inflate(MainActivity.this, R.layout.dialog_lock_pwd, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        final CheckBox cbPwd = (CheckBox) view.findViewById(R.id.cb_pwd);
        final EditText input = (EditText) view.findViewById(R.id.et_input);
        DIYKeyboardView keyboardView = (DIYKeyboardView) view.findViewById(R.id.ky_keyboard);

        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();

        Button btnOK = (Button) view.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        tvTitle.setText(getString(R.string.unlock));
        input.setHint(getString(R.string.input_unlock_pwd));
        btnOK.setVisibility(View.VISIBLE);

        // Checking the box shows the password as plain text; unchecking switches back to the
        // password input type.
        cbPwd.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    //显示密码
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    //隐藏密码
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });


        // Only while the keyguard is locked is the dialog given a SafeKeyboardHelper, built on the
        // keyboardViewPlace container and attached to the input field; the helper is kept in
        // keyboardHelper.
        if (isKeyguardLocked) {
            LinearLayout safeKeyboardLetterContainer = (LinearLayout) view.findViewById(R.id.keyboardViewPlace);
            View vLetterLayout = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_keyboard_containor, null);//这里加载的是子窗体键盘
            keyboardHelper = new SafeKeyboardHelper(
                    this.getApplicationContext(), safeKeyboardLetterContainer, input,
                    R.layout.layout_keyboard_containor, vLetterLayout.findViewById(R.id.safeKeyboardLetter).getId());
            keyboardHelper.setDeleteDrawable(getResources().getDrawable(R.drawable.icon_del));
            keyboardHelper.setCapitalDefaultDrawable(getResources().getDrawable(R.drawable.icon_capital_default));
            keyboardHelper.setCapitalSelectedDrawable(getResources().getDrawable(R.drawable.icon_capital_selected));
        }

        input.setSelection(input.getText().toString().length());
        dialog.setView(view);
        dialog.show();

        // Asks for the soft keyboard to always be shown while the dialog has focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pwd = input.getText().toString().trim();
                String sn = device.getSn();
                if (pwd.length() != 8) {
                    ToastUtils.showToast(MainActivity.this, getString(R.string.lock_pwd8));
                } else {
                    sendUnlockCommand(sn, pwd);
                    dialog.dismiss();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Return value 0 means the command was sent: it starts the open-lock timeout and the cooldown
     * and blocks new attempts. 2 only shows a dedicated toast. Any other value shows a failure
     * toast and reports "fail" for the send step. This class also subscribes to ResultEvent, but
     * it has no branch for the tags "send", "unlock" or "openlock" (the equals is case-sensitive,
     * so "openlock" is not "openLock"), so these posts only reach other subscribers.
     */
    private void sendUnlockCommand(String sn, String pwd) {
        int ret = MqttPushService.getInstance().unlockDoor(sn, pwd);
        if (ret == 0) {
            //解锁发送开门指令 发送按钮 的结果显示
            if (!isKeyguardLocked) {//未锁屏
                // Set before startActivity so that this activity's onStop, triggered by
                // UnlockUtilActivity covering it, does not hang up the video.
                isLaunchingActivity = true;//app内
                Intent intent = new Intent(MainActivity.this, UnlockUtilActivity.class);
                intent.putExtra("type", "r001Unlock");
                startActivity(intent);
            }
            //在锁屏界面显示发送结果                     通知 发送按钮 执行相应的结果
            if (isKeyguardLocked) {
                showUnlockResult("success", "send");
            } else {
                EventBus.getDefault().post(new ResultEvent("success", "send"));
            }
            // Removing before posting leaves only one tick chain, so a second send restarts the
            // 20-second count instead of running two counters.
            openLockSeconds = 0;
            openLockHandler.removeCallbacks(openLockRunnable);
            openLockHandler.postDelayed(openLockRunnable, 1000);
            //开始开锁冷却计时
            cooldownHandler.postDelayed(cooldownRunnable, 1000);
            canUnlock = false;
        } else if (ret == 2) {
            Toast.makeText(getApplicationContext(), "视频未连接，无法开锁", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), "发送密码失败!", Toast.LENGTH_LONG).show();
            //在锁屏界面显示发送结果                     通知 发送按钮 执行相应的结果
            if (isKeyguardLocked) {
                showUnlockResult("fail", "send");
            } else {
                EventBus.getDefault().post(new ResultEvent("fail", "send"));
            }
        }
    }

    /**
     * Shown when the lock area is tapped during cooldown; it has a single button that dismisses
     * it.
     */
    private void showAttentionDialog() {
        Builder builder = new Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.please_wait));
        builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The order matters: the layout is set, then views are injected, then the device is read. The
     * device object saved under "device" must exist, because its serial is used right away. The
     * window flags let the screen appear over the lock screen and keep it on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_r001_video);
        //锁屏时可显示并解除锁屏，点亮并保持屏幕常亮，状态栏透明
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        x.view().inject(this);
        EventBus.getDefault().register(this);
        gson = new Gson();
        //初始化数据
        device = (DeviceList) PrefUtils.getObject(this, "device");

        //设置videoView
        videoView = new MjpegView(this, device.getSn());
        //添加VideoView到视频区域VideoViewDemo
        videoLayout.addView(videoView, 0);
        //获取用户信息
        userInfoJson = PrefUtils.getString2(this, "userInfoData", "");
        // nickname and telephone stay null when no user JSON is stored; they are passed as-is to
        // fetchTimeAndReport after a successful unlock.
        if (!SignUtils.isBlank(userInfoJson)) {
            userInfo = gson.fromJson(userInfoJson, UserInfoData.class);
            nickname = userInfo.getData().getNickname();
            telephone = userInfo.getData().getTelephone();
        }

        Intent pushIntent = new Intent(this, MqttPushService.class);
        // Binding is asynchronous, so pushService is still null for the rest of onCreate.
        bindService(pushIntent, pushServiceConnection, Context.BIND_AUTO_CREATE);

        //判断服务是否是连接的
        if (!MqttPushService.getInstance().client.isConnected()) {
            MqttPushService.getInstance().reconnect();
        }

        //初始化views
        initViews();
        audioSender = AudioPlayer.getInstance();
        // isEnabled is set true by onRinging and false by onStop. The settingBack tag reattaches
        // the view and player to the service's existing queues instead of waiting for onAnswering.
        if (AppConfig.isEnabled) {
            rateView.setText(getString(R.string.connecting_device));
            MqttPushService.getInstance().resetPeer(device.getSn());
            //更新视频
            tag = getIntent().getStringExtra("tag");
            if (!SignUtils.isBlank(tag)) {
                if (tag.equals("settingBack")) {
                    videoView.setSource(MqttPushService.getInstance().getVideoFrames(device.getSn()));
                    videoView.setDisplayMode(8);
                    videoView.showFps(false);
                    if (MqttPushService.getInstance().getAudioFrames(device.getSn()) != null) {
                        audioSender.setSource(MqttPushService.getInstance().getAudioFrames(device.getSn()));
                        audioSender.start();
                    }
                }
            }
        }
        // The audio permission is requested only when it is missing. fetchLockPermissions then
        // overrides the lock visibility chosen in initViews.
        permissionGranted = checkPermissionsGranted();
        if (!permissionGranted) {
            requestAudioPermission();
        }
        //获取开关门权限
        fetchLockPermissions();

        //开启播放计时器
        elapsedHandler.postDelayed(elapsedRunnable, 1000);
    }

    /**
     * onStart and onResume both mark the plan as "onVideo". onStop sets "free" only when leaving
     * for something other than this app's own activities.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AppConfig.planType = "onVideo";
    }

    @Override
    protected void onResume() {
        super.onResume();
        SLog.i("onResume:");
        if (isLaunchingActivity) {
            isLaunchingActivity = false;
        }
        AppConfig.planType = "onVideo";
    }

    /**
     * The cached permission, stored under the serial followed by "unlockPermissionCache" with
     * default "0", gives an immediate lock visibility. Any value other than "0" or "1" leaves the
     * layout's default. The keyguard state is also captured here, once, for the rest of the
     * activity.
     */
    private void initViews() {
        titleView.setText(getString(R.string.lock_video));
        if (device.getDev_alias() != null) {
            deviceNameView.setText(device.getDev_alias());
        } else {
            deviceNameView.setText(getString(R.string.door_lock));
        }

        talkAnimation = (AnimationDrawable) talkAnimView.getBackground();

        String unlockPermission = PrefUtils.getString2(this, device.getSn() + "unlockPermissionCache", "0");
        if (unlockPermission.equals("0")) {
            lockLayout.setVisibility(View.GONE);
        } else if (unlockPermission.equals("1")) {
            lockLayout.setVisibility(View.VISIBLE);
        }
        // isAdmin "1" shows the more button and "0" hides it; any other value leaves the layout
        // default.
        if (device != null) {
            if (device.getIsAdmin().equals("0")) {
                moreView.setVisibility(View.GONE);
            } else if (device.getIsAdmin().equals("1")) {
                moreView.setVisibility(View.VISIBLE);
            }
        }
        talkImage.setBackgroundResource(R.drawable.voice_normal);

        backView.setOnClickListener(mainClickListener);
        lockLayout.setOnClickListener(mainClickListener);
        moreView.setOnClickListener(mainClickListener);

        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        isKeyguardLocked = km.inKeyguardRestrictedInputMode();

        gifImage.setVisibility(View.VISIBLE);
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setIgnoreGif(false)
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setFailureDrawableId(R.drawable.no_photo)
                .setLoadingDrawableId(R.drawable.load)
                .build();
        x.image().bind(gifImage, "assets://loading2.gif", imageOptions);
        talkImage.setOnTouchListener(new TalkTouchListener());
    }

    /**
     * The parameter gets the stored plugIn preference. true keeps the current audio mode with the
     * speaker off; false switches to in-call mode with the speakerphone on.
     */
    @Override
    public void onToggled(boolean bluetoothOn) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(bluetoothOn ? AudioManager.MODE_CURRENT : AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(!bluetoothOn);
        SLog.i("plugIn:" + bluetoothOn);
    }

    /**
     * 获取开关门权限
     */
    private void fetchLockPermissions() {
        final String sn = device.getSn();
        if (device.getIsAdmin().equals("1")) {
            lockLayout.setVisibility(View.VISIBLE);
        } else {
            lockLayout.setVisibility(View.GONE);
        }
        RequestParams params = new RequestParams(AppConfig.getLockPermissionsUrl);
        params.addBodyParameter("sn", sn);
        params.addBodyParameter("token", PrefUtils.getString2(MainActivity.this, "token", ""));
        SSLContext sslContext = SslContextUtils.createSslContext(this);
        if (sslContext != null) {
            params.setConnectTimeout(5000);
            params.setSslSocketFactory(sslContext.getSocketFactory());
        } else {
            if (AppConfig.isDebug) SLog.i("ssl", "ssl error");
            return;
        }
        x.http().post(params, new CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                // The "data" field is itself JSON text and is parsed a second time. A missing key
                // throws JSONException and skips the remaining steps; for example, with no
                // fullDuplex, the permission is already cached and applied when the exception is
                // caught.
                try {
                    JSONObject resultObj = new JSONObject(s);
                    int statusCode = resultObj.getInt("code");
                    if (statusCode == 0) {
                        String statusTxt = resultObj.getString("data");
                        JSONObject txtObj = new JSONObject(statusTxt);
                        String lockPermissions = txtObj.getString("lockPermissions");
                        // Caching under the serial lets the next initViews show the right lock
                        // state before this request finishes.
                        PrefUtils.putString(MainActivity.this, sn + "unlockPermissionCache", lockPermissions);
                        if (lockPermissions.equals("0")) {//没有权限开关门
                            lockLayout.setVisibility(View.GONE);
                        } else if (lockPermissions.equals("1")) {
                            lockLayout.setVisibility(View.VISIBLE);
                        }
                        String fullDuplex = txtObj.getString("fullDuplex");
                        if (fullDuplex.equals("0")) {//不能对讲
                        } else {
                            if (fullDuplex.equals("1")) {//可以对讲
                                talkImage.setOnClickListener(mainClickListener);
                            }
                        }
                    } else {
                        ErrorHandler.handleErrorCode(MainActivity.this, statusCode);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                throwable.printStackTrace();
            }

            @Override
            public void onCancelled(CancelledException e) {
                e.printStackTrace();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * onServiceConnected keeps the bound service instance. It then adds a peer for every device in
     * the saved "deviceList" whose serial starts with "cx"; that list must exist, because its size
     * is read without a null check.
     */
    private ServiceConnection pushServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            System.out.println(name);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MqttPushService.LocalBinder binder = (MqttPushService.LocalBinder) service;
            pushService = (MqttPushService) binder.getService();
            Log.e("main", "mqService = " + pushService);

            ArrayList<DeviceList> deviceList = (ArrayList<DeviceList>) PrefUtils.getObject(getApplicationContext(), "deviceList");
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).getSn().startsWith("cx")) {
                    MqttPushService.getInstance().addPeer(deviceList.get(i).getSn());//auto add P2P config to cx_Lib
                }
            }

        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The session timer is removed in every case. Unless an in-app activity is being opened, the
     * device is hung up, video and audio stop, and isEnabled and videoConnected are cleared, so
     * returning needs a new ringing/answering cycle.
     */
    @Override
    protected void onStop() {
        super.onStop();
        elapsedHandler.removeCallbacks(elapsedRunnable);
        if (!isLaunchingActivity) {//如果不是app内来及开门
            elapsedHandler.removeCallbacks(elapsedRunnable);
            AppConfig.planType = "free";

            AppConfig.isEnabled = false;
            videoConnected = false;
            MqttPushService.getInstance().requestHangup(device.getSn());
            videoView.stopPlayback();
            audioSender.stop();
        }
        isVideoPlaying = false;
    }

    /**
     * For request code 100, a permission the user has denied for good opens the library's settings
     * dialog; otherwise the request is made again, which repeats until it is granted or denied for
     * good.
     */
    private com.yanzhenjie.permission.PermissionListener permissionListener = new com.yanzhenjie.permission.PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> deniedPermissions) {

        }

        @Override
        public void onFailed(int requestCode, List<String> grantedPermissions) {
            // 这里的requestCode就是申请时设置的requestCode。
            if (requestCode == 100) {
                if (com.yanzhenjie.permission.AndPermission.hasAlwaysDeniedPermission(MainActivity.this, grantedPermissions)) {
                    com.yanzhenjie.permission.AndPermission.defaultSettingDialog(MainActivity.this, requestCode).show();
                } else {
                    requestAudioPermission();
                }
            }
        }
    };

    /**
     * Uses request code 100 and shows the library's rationale dialog when the system asks for a
     * rationale.
     */
    private void requestAudioPermission() {
        com.yanzhenjie.permission.AndPermission.with(this).requestCode(100).permission(PERMISSIONS_AUDIO)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        com.yanzhenjie.permission.AndPermission.rationaleDialog(MainActivity.this, rationale).show();
                    }
                }).callback(permissionListener).start();
    }

    /**
     * Only request code 1 is checked here, and every result must be granted. An empty grantResults
     * array counts as granted because the loop never runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            boolean granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                permissionGranted = true;
            } else {
                permissionGranted = false;
                Toast.makeText(this, "Need More Permission", Toast.LENGTH_LONG).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns false at the first permission in PERMISSIONS_AUDIO that is not granted; true means
     * all are.
     */
    private boolean checkPermissionsGranted() {
        for (String permission : PERMISSIONS_AUDIO) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unregistering from EventBus and unbinding mirror the registration and bind in onCreate. The
     * open-lock timeout is also removed so it cannot post a result after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unbindService(pushServiceConnection);
        openLockHandler.removeCallbacks(openLockRunnable);
    }

    /**
     * Delivered on the main thread. The tag selects the branch and the status is either a marker
     * string or JSON text. Any exception, such as bad JSON, a missing key or a null tag, is caught
     * and printed, so a malformed event is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ResultEvent event) {
        try {
            String status = event.getMsg();
            String tag = event.getTag();
            if (tag.equals("vdo")) {
                if (!status.equals("isVideo")) {
                    //解析视频状态
                    JSONObject jsObj = new JSONObject(status);
                    handleType = jsObj.getString("handleType");
                    // The value is discarded, but getString throws when "devNo" is missing, so
                    // such an event stops here before handleType is acted on.
                    jsObj.getString("devNo");
                    if (handleType.equals("vdo_ready")) {
                        timestamp = jsObj.getString("timestamp");// vdo_ready中获取时间戳
                        // vdo_start, carrying the timestamp from vdo_ready, is sent only until
                        // vdo_started sets videoConnected, so repeated vdo_ready messages do not
                        // restart the stream.
                        if (!videoConnected) {   //是否还未建立视频连接
                            MqttPushService.getInstance().sendTimestampedCommand("vdo_start", timestamp);
                            rateView.setText(getString(R.string.connecting_device));
                        }
                    } else if (handleType.equals("vdo_started")) {
                        videoConnected = true;
                    } else if (handleType.equals("vdo_failed")) {
                        ToastUtils.showToast(this, getString(R.string.video_con_fail));
                        finish();
                    } else if (handleType.equals("vdo_exited")) {
                        finish();
                    } else if (handleType.equals("vdo_stopped")) {
                        ToastUtils.showToast(this, getString(R.string.video_con_fail));
                        finish();
                    }
                } else if (status.equals("isVideo")) {
                    // The first "isVideo" or "isAudio" hides the loading gif and enables talk.
                    // Each one resets the 30-second cap.
                    rateView.setText(getString(R.string.playing));
                    gifImage.setVisibility(View.GONE);
                    elapsedSeconds = 0;
                    isVideoPlaying = true;
                }
            } else if (tag.equals("aud")) {
                if (status.equals("isAudio")) {
                    rateView.setText(getString(R.string.playing));
                    gifImage.setVisibility(View.GONE);
                    elapsedSeconds = 0;
                    isVideoPlaying = true;
                }
            } else if (tag.equals("openLock") || tag.equals("UNLOCK")) {
                // Handles only the first result after a lock click, because isRunning is set true
                // afterwards whatever the status. A status other than OK or FAIL is swallowed
                // without any feedback.
                if (!AppConfig.isRunning) {
                    if (status.equals("OK")) {   //开关门成功，返回值为OK。
                        MqttPushService.getInstance().fetchTimeAndReport("UNLOCK", "3", "", "app", nickname, telephone);
                        if (isKeyguardLocked) {
                            Message msg = Message.obtain();
                            msg.what = MSG_UNLOCK;
                            msg.obj = "unLockOk";
                            uiHandler.sendMessage(msg);
                        } else {
                            EventBus.getDefault().post(new ResultEvent("unLockOk", "unlock"));
                        }
                    } else if (status.equals("FAIL")) {
                        if (isKeyguardLocked) {
                            Message msg = Message.obtain();
                            msg.what = MSG_UNLOCK;
                            msg.obj = "unLockFail";
                            uiHandler.sendMessage(msg);
                        } else {
                            EventBus.getDefault().post(new ResultEvent("unLockFail", "unlock"));
                        }
                    }
                    AppConfig.isRunning = true;

                    // A FAIL shortens the running cooldown to a 3-second period, as traced at
                    // cooldownSeconds.
                    if (status.equals("FAIL")) {   //开关门失败，缩短冷却时间
                        unlockFailed = true;
                    }
                    AppConfig.isRunning = true;
                }
            } else if (tag.equals("LOCK_FINISH") || tag.equals("unlockPush")) {
                // The door-open timeout is stopped for every event with these tags, even one that
                // comes after the one-time guard has been used.
                openLockSeconds = 0;
                openLockHandler.removeCallbacks(openLockRunnable);
                if (!AppConfig.isConnected) {
                    // Success is "OK" or "2" and failure is "FAIL" or "3"; isConnected becomes
                    // true after any status, so later events are ignored until the next lock
                    // click.
                    if (status.equals("OK") || status.equals("2")) {   //开门成功
                        if (isKeyguardLocked) {
                            Message msg = Message.obtain();
                            msg.what = MSG_OPEN_LOCK;
                            msg.obj = "openLockOk";
                            uiHandler.sendMessage(msg);
                        } else {
                            EventBus.getDefault().post(new ResultEvent("openLockOk", "openlock"));
                        }
                    } else if (status.equals("FAIL") || status.equals("3")) {    //开门失败
                        if (isKeyguardLocked) {
                            Message msg = Message.obtain();
                            msg.what = MSG_OPEN_LOCK;
                            msg.obj = "openLockFail";
                            uiHandler.sendMessage(msg);
                        } else {
                            EventBus.getDefault().post(new ResultEvent("openLockFail", "openlock"));
                        }
                    }
                    AppConfig.isConnected = true;
                }
            } else if (tag.equals("record")) {
                // Does the same end-of-talk steps as the touch UP path, but pushService and its
                // audio queue are used without null checks, so the service must be bound by then.
                if (status.equals("end")) {
                    //清空P2P缓冲区
                    pushService.getAudioFrames(device.getSn()).clear();
                    //停止说话后，发送“end”消息
                    byte[] audioFin = new byte[8];
                    audioFin[0] = 0x0D;
                    audioFin[1] = 0x0A;
                    audioFin[2] = 0x45;
                    audioFin[3] = 0x4F;
                    audioFin[4] = 0x46;
                    audioFin[5] = 0x0D;
                    audioFin[6] = 0x0A;
                    ByteSender.getInstance().send(audioFin);

                    //发完数据，再次播放音频
                    audioSender.setSource(pushService.getAudioFrames(device.getSn()));
                    audioSender.start();
                    //根据耳机插入状态设置音频输出
                    onToggled(PrefUtils.getBoolean2(MainActivity.this, "plugIn", false));

                    if (talkAnimation.isRunning()) {
                        talkAnimation.stop();
                    }
                    talkLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles call-style device events. onRinging prepares the peer, onAnswering attaches video
     * and audio using the event's cid rather than the saved serial, onVdoErr maps the error number
     * to a status text, then finishes and shows a toast with that number, and onUnlockRsp turns
     * the number into an unlock or door-open result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void r001Ec(R001MsgEvent event) {
        String action = event.getAction();
        String cid = event.getCid();
        int ec = event.getEc();//获取错误号
        if (action.equals("onRinging")) {
            // Once video is connected, further ringing does not reset the peer or the status text.
            if (!videoConnected) {   //是否还未建立视频连接
                MqttPushService.getInstance().resetPeer(device.getSn());
                rateView.setText(getString(R.string.connecting_device));
                AppConfig.isEnabled = true;
            }
        } else if (action.equals("onAnswering")) {
            videoConnected = true;
            rateView.setText("正在接听中...");
            //根据耳机插入状态设置音频输出
            onToggled(PrefUtils.getBoolean2(MainActivity.this, "plugIn", false));
            // pushService must already be bound, since the frame queues for cid are read from the
            // bound instance.
            videoView.setSource(pushService.getVideoFrames(cid));
            videoView.setDisplayMode(8);
            videoView.showFps(false);
            audioSender.setSource(pushService.getAudioFrames(cid));
            audioSender.start();

        } else if (action.equals("onVdoPlaying")) {
            rateView.setText(getString(R.string.playing));
            gifImage.setVisibility(View.GONE);

        } else if (action.equals("onVdoErr")) {
            Log.e("MainActivity", "#### ec = " + ec);
            if (ec == 408 || ec == 508) {
                rateView.setText("超时，无人接听...");
            } else if (ec == 202) {
                rateView.setText("设备主动关闭视频...");
            } else if (ec == 201) {
                rateView.setText("实时视频超时关闭...");
            } else if (ec == 507) {
                rateView.setText("因网络原因接听失败");
            } else if (ec == 403) {
                rateView.setText("无效的接听");
            } else if (ec == 401) {
                rateView.setText("已被其他用户接听");
            } else if (ec == 203) {
                rateView.setText("最大播放时间到");
            } else {
                rateView.setText("实时视频播放失败...");
            }
            finish();
            Toast.makeText(this, "recv errno:" + ec, Toast.LENGTH_LONG).show();
        } else if (action.equals("onVdoClose")) {//视频关闭状态
            rateView.setText("实时视频已停止状态...");
        } else if (action.equals("onUnlockRsp")) {
            // 303 and 221 report the unlock step (fail and ok), 220 reports the door opened, and
            // any other number is shown as a door-open failure.
            if (ec == 303) {
                if (isKeyguardLocked) {//锁屏
                    Message msg = Message.obtain();
                    msg.what = MSG_UNLOCK;
                    msg.obj = "unLockFail";
                    uiHandler.sendMessage(msg);
                } else {
                    EventBus.getDefault().post(new ResultEvent("unLockFail", "unlock"));
                }
            } else if (ec == 221) {
                if (isKeyguardLocked) {
                    Message msg = Message.obtain();
                    msg.what = MSG_UNLOCK;
                    msg.obj = "unLockOk";
                    uiHandler.sendMessage(msg);
                } else {
                    EventBus.getDefault().post(new ResultEvent("unLockOk", "unlock"));
                }
            } else if (ec == 220) {//开锁成功
                if (isKeyguardLocked) {
                    Message msg = Message.obtain();
                    msg.what = MSG_OPEN_LOCK;
                    msg.obj = "openLockOk";
                    uiHandler.sendMessage(msg);
                } else {
                    EventBus.getDefault().post(new ResultEvent("openLockOk", "openlock"));
                }
            } else {
                if (isKeyguardLocked) {
                    Message msg = Message.obtain();
                    msg.what = MSG_OPEN_LOCK;
                    msg.obj = "openLockFail";
                    uiHandler.sendMessage(msg);
                } else {
                    EventBus.getDefault().post(new ResultEvent("openLockFail", "openlock"));
                }
            }
        }
    }

    /**
     * Only one result dialog is shown at a time: an open one is dismissed first, then a new view
     * is inflated whose icons become the fields uiHandler updates later. The four icons mark the
     * stages send, password, lock and door; a later stage's result also marks the earlier ones ok,
     * and a result string that matches nothing leaves the layout's default images.
     */
    private void showUnlockResult(String result, String type) {
        if (unlockDialog != null && unlockDialog.isShowing()) {
            unlockDialog.dismiss();
        }
        dialogView = View.inflate(MainActivity.this, R.layout.activity_unlock_util, null);
        openLockImage = (ImageView) dialogView.findViewById(R.id.iv_unlock);
        sendImage = (ImageView) dialogView.findViewById(R.id.iv_send);
        pwdImage = (ImageView) dialogView.findViewById(R.id.iv_pwd);
        lockImage = (ImageView) dialogView.findViewById(R.id.iv_lock);

        Button btnSure = (Button) dialogView.findViewById(R.id.btn_sure);
        if (type.equals("send")) {
            if (result.equals("success")) {
                sendImage.setImageResource(R.drawable.lock_ok);
            } else if (result.equals("fail")) {
                sendImage.setImageResource(R.drawable.lock_fail);
                pwdImage.setImageResource(R.drawable.lock_fail);
                lockImage.setImageResource(R.drawable.lock_fail);
                openLockImage.setImageResource(R.drawable.openlock_fail);
            }
        } else if (type.equals("unlock")) {
            sendImage.setImageResource(R.drawable.lock_ok);
            if (result.equals("unLockOk")) {
                pwdImage.setImageResource(R.drawable.lock_ok);
            } else if (result.equals("unLockFail")) {
                pwdImage.setImageResource(R.drawable.lock_fail);
                lockImage.setImageResource(R.drawable.lock_fail);
                openLockImage.setImageResource(R.drawable.openlock_fail);
            }
        } else if (type.equals("openlock")) {
            sendImage.setImageResource(R.drawable.lock_ok);
            if (result.equals("openLockOk")) {
                pwdImage.setImageResource(R.drawable.lock_ok);
                lockImage.setImageResource(R.drawable.lock_ok);
                openLockImage.setImageResource(R.drawable.openlock);
            } else if (result.equals("openLockFail")) {
                lockImage.setImageResource(R.drawable.lock_fail);
                openLockImage.setImageResource(R.drawable.openlock_fail);
            }
        }
        unlockDialog = new AlertDialog.Builder(MainActivity.this).create();
        unlockDialog.setView(dialogView);
        unlockDialog.show();

        btnSure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                unlockDialog.dismiss();
            }
        });
    }

    /**
     * Created again on every tap of the more button by showPopupMenu, and dismissed by
     * menuClickListener before it acts.
     */
    PopupWindow morePopup;

    /**
     * The popup is focusable and has a background drawable, so a touch outside it dismisses it,
     * and the dismiss listener sets the window alpha back to 1. Both isAdmin branches hide the
     * password and fingerprint buttons, so for "0" or "1" only settings is shown.
     */
    private void showPopupMenu() {
        View view = View.inflate(this, R.layout.popup, null);
        int width = LayoutParams.WRAP_CONTENT;
        int height = LayoutParams.WRAP_CONTENT;
        morePopup = new PopupWindow(view, width, height, true);
        morePopup.setTouchable(true);
        Button mSetButton = (Button) view.findViewById(R.id.btn_set);
        Button mPwdButton = (Button) view.findViewById(R.id.btn_pwd);
        Button mFpButton = (Button) view.findViewById(R.id.btn_finger);

        if (device.getIsAdmin().equals("0")) {//不显示popWindow中的密码和指纹按钮
            mPwdButton.setVisibility(View.GONE);
            mFpButton.setVisibility(View.GONE);
        } else if (device.getIsAdmin().equals("1")) {
            mPwdButton.setVisibility(View.GONE);
            mFpButton.setVisibility(View.GONE);
        }

        mSetButton.setOnClickListener(menuClickListener);
        mPwdButton.setOnClickListener(menuClickListener);
        mFpButton.setOnClickListener(menuClickListener);
        morePopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_backgroun_shape));
        getWindowManager().getDefaultDisplay().getWidth();
        morePopup.showAsDropDown(moreView);
        morePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
    }


    /**
     * Changes the opacity of the whole activity window through its layout attributes; 0.5 dims it
     * while the popup is open.
     */
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }


}

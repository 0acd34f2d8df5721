/*
 * Shows and edits the settings of one device, picked by the sn extra. onCreate sends a settings
 * request with HttpHelper.post2. Its reply comes back through EventBus as a ResultEvent tagged
 * with the same AppConfig constant, and it fills the spinners, checkboxes and volume seekbar
 * before their listeners are bound. Each user change is sent as another post2 call carrying the SN
 * and the saved token. Replies to power, PIR, media, flip, timezone and rotate requests clear
 * ready and start a one-second Handler tick that unlocks after five ticks; while locked, touches
 * get a wait alert instead. A RobotoSyncData event matched by telephone shows a result dialog and
 * stops the tick's timeout dialog.
 */
package com.sollabex.zja.smart.activity;

import com.sollabex.zja.smart.config.AppConfig;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.data.DeviceSetData;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.StringUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.talririo.entity.JfgEvent;
import com.talririo.entity.jniCall.JFGDPMsg;
import com.google.gson.Gson;
import com.superlog.SLog;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Controls and flags are plain fields shared by the click, touch and selection listeners, both
 * EventBus handlers and timerTask.
 */
public class DeviceSettingActivity extends AppCompatActivity {
    @ViewInject(R.id.tv_back)
    private TextView backView;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.rl_device_model)
    private RelativeLayout deviceModelLayout;
    @ViewInject(R.id.sp_model)
    private Spinner modelSpinner;
    @ViewInject(R.id.sp_alarm_time)
    private Spinner alarmTimeSpinner;
    @ViewInject(R.id.sp_movieSetting)
    private Spinner movieSettingSpinner;
    @ViewInject(R.id.sp_timezone)
    private Spinner timezoneSpinner;
    @ViewInject(R.id.cb_pir)
    private CheckBox pirCheckBox;
    @ViewInject(R.id.cb_autoWatch)
    private CheckBox autoWatchCheckBox;
    @ViewInject(R.id.cb_mirror)
    private CheckBox mirrorCheckBox;
    @ViewInject(R.id.seekbar)
    private SeekBar voiceSeekBar;
    @ViewInject(R.id.tv_seek)
    private TextView voiceValueView;
    @ViewInject(R.id.rl_movieSetting)
    protected RelativeLayout movieSettingLayout;
    @ViewInject(R.id.sp_pir_time)
    private Spinner pirTimeSpinner;
    @ViewInject(R.id.sp_camera)
    private Spinner cameraSpinner;
    @ViewInject(R.id.rl_device_control)
    private RelativeLayout deviceControlLayout;
    @ViewInject(R.id.rl_changePwd)
    private RelativeLayout changePwdLayout;
    @ViewInject(R.id.tv_device_model)
    private TextView deviceModelView;

    /**
     * Rebuilt on every showPowerModelPopup call. The rl_long_con, rl_deep and rl_night click cases
     * rely on it being set, which holds because those rows get clickListener only inside that
     * method.
     */
    PopupWindow modelPopup;
    CheckBox checkBoxOne;
    CheckBox checkBoxTwo;
    CheckBox checkBoxThree;
    /**
     * Rows of the popup, looked up again from its freshly inflated view each time it is shown.
     */
    RelativeLayout longConLayout;
    RelativeLayout deepLayout;
    RelativeLayout nightLayout;
    /**
     * Filled only by parseVersionInfo.
     */
    String currentVersion;
    String newVersion;
    String deviceSn; //当前设备SN号
    String autoPlay; // 自动播放开关
    String detect; //  pir探测开关
    /**
     * Holds 1, 5, 10 or 20, the values the sp_pir_time spinner maps to positions; pirTime holds
     * 10, 20 or 30 for sp_alarm_time.
     */
    int pirSensitivity; //pir敏感度
    int pirTime; // pir探测时间
    String mediaModel; // 媒体设置
    String powerModel; // 电源设置
    int voice; // 当前音量
    String timezone; //时区设置
    /**
     * Read from PrefUtils in onCreate and sent with every request, empty if none is stored.
     */
    String token;
    String isAdmin;
    String multiPwr; //多电源支持
    String cameraFlip; //摄像头翻转支持
    String videoRotate; //摄像头翻转角度
    String pushMed; //为1时显示媒体设置
    /**
     * "offline" hides the password row; the value is also passed on to DeviceControlActivity.
     */
    String deviceState;
    /**
     * Track the hidden title-tap gesture in clickListener; lastClickTime marks the first tap of a
     * run, not the latest tap.
     */
    long lastClickTime = 0;
    int clickCount = 0;
    /**
     * Cleared when a reply to a power, PIR, media, flip, timezone or rotate request arrives, and
     * set back by timerTask or onStop; while false, touches and most spinner picks only show
     * showBusyAlert.
     */
    boolean ready = true; //设备是否可以接受命令
    /**
     * Set once a result dialog has been shown for the pending change, so timerTask skips its
     * wait_online dialog; timerTask and onStop clear it.
     */
    boolean dialogPending = false;
    /**
     * Counts timerTask ticks since the lock began.
     */
    int secondCounter = 0;
    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so its posts run on the main looper.
     */
    Handler handler = new Handler();
    /**
     * Ticks once a second while a change is pending. Example: a reply arrives at t=0, ticks run at
     * about 1 s through 5 s, and at 5 s secondCounter reaches 5, so ready turns true and the chain
     * stops.
     */
    Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            secondCounter++;
            // Reposting before the check keeps the chain going; on the fifth tick, removeCallbacks
            // below cancels this very post.
            handler.postDelayed(timerTask, 1000);
            if (secondCounter % 5 == 0) {
                ready = true;
                secondCounter = 0;
                handler.removeCallbacks(timerTask);
                // No result dialog came in time, so the user is told to wait for the device to
                // come online.
                if (!dialogPending)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(DeviceSettingActivity.this, DialogUtilsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("message", getString(R.string.wait_online));
                            startActivity(intent);
                        }
                    });
                // Cleared for the next change whether or not the dialog was shown.
                dialogPending = false;
            }
        }
    };
    Gson gson;
    /**
     * Points at the latest created screen; onDestroy clears it only if it still refers to that
     * screen.
     */
    public static DeviceSettingActivity instance = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        // Lets the layout draw under the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Must run before setupViews, which reads the injected views.
        x.view().inject(this);

        token = PrefUtils.getString2(this, "token", "");
        deviceSn = getIntent().getStringExtra("sn");
        isAdmin = getIntent().getStringExtra("isAdmin");
        deviceState = getIntent().getStringExtra("state");

        gson = new Gson();
        // Lays out from cached prefs first; the request below supplies real values when its reply
        // arrives.
        setupViews();
        // The reply is handled in onEventMainThread under the AppConfig.getSettingsUrl tag, and it
        // is heard only while the screen is registered between onStart and onStop.
        HttpHelper.post2(this, AppConfig.getSettingsUrl, "sn", deviceSn, "token", token);

        instance = this;
    }

    private void setupViews() {
        titleView.setText(getString(R.string.device_set));

        // isAdmin must be in the starting Intent, since equals is called on it directly; "0" hides
        // the password and device-control rows.
        if (isAdmin.equals("0")) {
            changePwdLayout.setVisibility(View.GONE);
            deviceControlLayout.setVisibility(View.GONE);
        }

        // A missing state extra leaves the password row shown.
        if (deviceState != null && deviceState.equals("offline")) {
            changePwdLayout.setVisibility(View.GONE);
        }

        // Either flag shows the power-model row: the multiPwr cached by the last settings reply,
        // or the "show" mark left by the hidden title gesture. applySettings repeats this once
        // fresh values arrive.
        multiPwr = PrefUtils.getString2(this, deviceSn + "multiPwr", "0");
        if (multiPwr != null && multiPwr.equals("1")) {
            deviceModelLayout.setVisibility(View.VISIBLE);
        } else {
            String result = PrefUtils.getString2(this, "deviceModel" + deviceSn, "");
            if (result.equals("show"))
                deviceModelLayout.setVisibility(View.VISIBLE);
            else
                deviceModelLayout.setVisibility(View.GONE);
        }

        // Cached per SN by the last settings reply; the default "0" hides the media row until a
        // reply says otherwise.
        pushMed = PrefUtils.getString2(this, deviceSn + "pushMed", "0");
        if (pushMed.equals("1"))
            movieSettingLayout.setVisibility(View.VISIBLE);
        else
            movieSettingLayout.setVisibility(View.GONE);

        backView.setOnClickListener(clickListener);
        deviceControlLayout.setOnClickListener(clickListener);
        changePwdLayout.setOnClickListener(clickListener);
        // The title takes clicks only for the hidden gesture that reveals the power-model row.
        titleView.setOnClickListener(clickListener);
        deviceModelView.setOnClickListener(clickListener);
        // Touching the label sets touchDown and, while locked, consumes the touch so the click
        // that opens the popup never fires.
        deviceModelView.setOnTouchListener(touchListener);
    }

    /**
     * Shared by the screen's views and the popup rows, and picks its action by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_back:
                    finish();
                    break;
                case R.id.tv_title:
                    long currentTime = System.currentTimeMillis();
                    // A gap over 1500 ms from the first tap of the run starts a new run at count
                    // 1. Example: taps at 0, 300, 600, 900 and 1200 ms reach count 5 and reveal
                    // the row, while a tap at 1600 ms would restart the run.
                    if ((currentTime - lastClickTime) > 1500) {
                        clickCount = 1;
                        lastClickTime = currentTime;
                        break;
                    }
                    clickCount++;
                    // The mark is saved per SN, so setupViews shows the row for this device on
                    // later visits too.
                    if (clickCount >= 5) {
                        deviceModelLayout.setVisibility(View.VISIBLE);
                        PrefUtils.putString(DeviceSettingActivity.this, "deviceModel" + deviceSn, "show");
                    }
                    break;
                case R.id.rl_device_control:
                    Intent intent = new Intent(DeviceSettingActivity.this, DeviceControlActivity.class);
                    intent.putExtra("sn", deviceSn);
                    intent.putExtra("state", deviceState);
                    startActivity(intent);
                    break;
                case R.id.tv_device_model:
                    // While locked, the popup does not open.
                    if (ready) {
                        showPowerModelPopup();
                        // The dim is undone by the popup's dismiss listener.
                        setWindowAlpha(0.5f);
                    } else
                        showBusyAlert();
                    break;
                case R.id.rl_changePwd:
                    Intent intent2 = new Intent(DeviceSettingActivity.this, ChangeDevicePwdActivity.class);
                    intent2.putExtra("sn", deviceSn);
                    intent2.putExtra("type", "lockPwd");
                    startActivity(intent2);
                    break;
                case R.id.rl_long_con:
                    // The label changes at once, before any reply; the reply to this request then
                    // starts the lock in onEventMainThread.
                    HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setPowerModelUrl,
                            "sn", deviceSn, "powerModel", "NORMAL", "token", token);
                    deviceModelView.setText(getString(R.string.long_con_model));
                    // Dismissing also fires the dismiss listener, which sets the window alpha back
                    // to 1.0.
                    if (modelPopup.isShowing())
                        modelPopup.dismiss();
                    break;
                case R.id.rl_deep:
                    HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setPowerModelUrl,
                            "sn", deviceSn, "powerModel", "DEEP", "token", token);
                    deviceModelView.setText(getString(R.string.deep_model));
                    if (modelPopup.isShowing())
                        modelPopup.dismiss();
                    break;
                case R.id.rl_night:
                    HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setPowerModelUrl,
                            "sn", deviceSn, "powerModel", "NIGHT", "token", token);
                    deviceModelView.setText(getString(R.string.night_model));
                    if (modelPopup.isShowing())
                        modelPopup.dismiss();
                    break;
            }
        }
    };

    //显示模式pop
    private void showPowerModelPopup() {
        // A new popup and new row lookups are built on each call, so the listeners are bound
        // afresh each time.
        View view = View.inflate(this, R.layout.pop_device_model, null);
        // Passing true makes the popup focusable, and it sizes itself to its content.
        modelPopup = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        modelPopup.setTouchable(true);
        longConLayout = (RelativeLayout) view.findViewById(R.id.rl_long_con);
        deepLayout = (RelativeLayout) view.findViewById(R.id.rl_deep);
        nightLayout = (RelativeLayout) view.findViewById(R.id.rl_night);

        // Rows route into clickListener's rl_long_con, rl_deep and rl_night cases.
        longConLayout.setOnClickListener(clickListener);
        deepLayout.setOnClickListener(clickListener);
        nightLayout.setOnClickListener(clickListener);

        modelPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_backgroun_shape));
        modelPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // Restores full window alpha however the popup closes, pairing with the 0.5 dim set after
        // it is shown.
        modelPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
            }
        });
    }

    //记录设置改变（空实现）
    private void recordSettingChange(String type, String value, String changeTime) {
    }

    //监听设备回应
    @Subscribe
    public void onRobotoSyncData(JfgEvent.RobotoSyncData data) throws IOException {
        // Each message with id 30001 is read as text from its first {" onward and parsed as JSON.
        // A dialog is shown only after the user has touched a watched control (touchDown), and
        // only when the telephone field equals the stored myPhone value.
        String result;
        Intent intent;
        // A null or empty list is skipped.
        if (null != data.list && data.list.size() > 0) {
            for (JFGDPMsg msg : data.list) {
                if (msg.id == 30001L) {
                    // The bytes are decoded with the platform default charset.
                    String value = new String(msg.packValue);
                    SLog.i(value);
                    String firstStr = "{\"";
                    int index = value.indexOf(firstStr);
                    // Messages with no JSON object start are skipped; any text before the start is
                    // dropped.
                    if (index < 0) continue;
                    String jsonStr = value.substring(index);
                    try {
                        if (touchDown) {
                            JSONObject object = new JSONObject(jsonStr);
                            // getString throws JSONException on a missing telephone or data key;
                            // the catch below leaves such a message showing nothing.
                            if (object.getString("telephone").equals(PrefUtils.getString2(this, "myPhone", ""))) {
                                // Marked before the result is matched, so even an unknown result
                                // string keeps timerTask from showing wait_online.
                                dialogPending = true;
                                result = object.getString("data");
                                intent = new Intent(this, DialogUtilsActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Matching is exact and case-sensitive, so each value must be
                                // written as it is here, for example mediaChangeOK with a capital
                                // K.
                                if (result.equals("pwrChangeOk")) {
                                    intent.putExtra("message", getString(R.string.device_model_change_success));
                                    startActivity(intent);
                                } else if (result.equals("pwrChangeFail")) {
                                    intent.putExtra("message", getString(R.string.device_model_change_fail));
                                    startActivity(intent);
                                } else if (result.equals("pirChangeOk")) {
                                    intent.putExtra("message", getString(R.string.pir_model_change_success));
                                    startActivity(intent);
                                } else if (result.equals("pirChangeFail")) {
                                    intent.putExtra("message", getString(R.string.pir_model_change_fail));
                                    startActivity(intent);
                                } else if (result.equals("timezoneChangeOk")) {
                                    intent.putExtra("message", getString(R.string.timezone_model_change_success));
                                    startActivity(intent);
                                } else if (result.equals("timezoneChangeFail")) {
                                    intent.putExtra("message", getString(R.string.timezone_model_change_fail));
                                    startActivity(intent);
                                } else if (result.equals("setFlipOk")) {
                                    intent.putExtra("message", getString(R.string.mirror_success));
                                    startActivity(intent);
                                } else if (result.equals("setFlipFail")) {
                                    intent.putExtra("message", getString(R.string.mirror_fail));
                                    startActivity(intent);
                                } else if (result.equals("mediaChangeOK")) {
                                    intent.putExtra("message", getString(R.string.set_success));
                                    startActivity(intent);
                                } else if (result.equals("mediaChangeFail")) {
                                    intent.putExtra("message", getString(R.string.set_fail));
                                    startActivity(intent);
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

    @Subscribe
    public void onEventMainThread(ResultEvent event) {
        // Handles every post2 reply by its tag. A plain @Subscribe uses EventBus's default posting
        // mode, so this runs on whichever thread posts the event.
        String msg = event.getMsg();
        String tag = event.getTag();
        if (tag.equals(AppConfig.getSettingsUrl)) {
            Gson gson = new Gson();
            // The settings sit under getData(); they are copied into fields here so applySettings
            // can read them.
            DeviceSetData data = gson.fromJson(msg, DeviceSetData.class);
            autoPlay = data.getData().getAutoPlay();
            detect = data.getData().getDetect();
            pirSensitivity = data.getData().getPirSen();
            pirTime = data.getData().getPirTime();
            mediaModel = data.getData().getMediaModel();
            powerModel = data.getData().getPowerModel();
            voice = data.getData().getVoice();
            timezone = data.getData().getTimezone();
            multiPwr = data.getData().getMultiPwr();
            cameraFlip = data.getData().getCameraFlip();
            videoRotate = data.getData().getVideoRotate();
            pushMed = data.getData().getPushMed();
            // Cached per SN so the next setupViews can lay out the rows before this reply arrives.
            PrefUtils.putString(this, deviceSn + "multiPwr", multiPwr);
            // A blank rotation becomes "0", which also gives applySettings a value to compare; a
            // non-numeric one would throw from parseInt.
            if (StringUtils.isBlank(videoRotate))
                videoRotate = "0";
            // Stored as an int under sn + "rotate".
            PrefUtils.putInt(this, deviceSn + "rotate", Integer.parseInt(videoRotate));
            PrefUtils.putString(this, deviceSn + "pushMed", pushMed);
            applySettings();
        } else if (tag.equals(AppConfig.setVoiceUrl)) {
            // Voice, autoPlay and detect replies are only logged and do not start the lock.
            Log.d("SET_VOICE:", msg);
        } else if (tag.equals(AppConfig.setAutoPlayUrl)) {
            Log.d("SET_AUTO_PLAY:", msg);
        } else if (tag.equals(AppConfig.setDetectUrl)) {
            Log.d("SET_PIR_DETECT:", msg);
        } else if (tag.equals(AppConfig.setPowerModelUrl)) {
            Log.d("SET_POWER_MODEL:", msg);
            // Starts the lock: the first timerTask tick runs a second later.
            ready = false;
            handler.postDelayed(timerTask, 1000);
        } else if (tag.equals(AppConfig.setPirTimeUrl)) {
            Log.d("SET_PIT_TIME:", msg);
            ready = false;
            handler.postDelayed(timerTask, 1000);
        } else if (tag.equals(AppConfig.setMediaModelUrl)) {
            Log.d("SET_MEDIA_MODEL:", msg);
            ready = false;
            handler.postDelayed(timerTask, 1000);
        } else if (tag.equals(AppConfig.setPirSenUrl)){
            Log.d("SET_PIR_SEN:", msg);
            ready = false;
            handler.postDelayed(timerTask, 1000);
        } else if (tag.equals("stopPlay")) {
            // The stopPlay tag is not a request constant; a videoDisconnect message closes this
            // screen.
            if (msg.equals("videoDisconnect"))
                finish();
        } else if (tag.equals(AppConfig.getDeviceVersionUrl)) {
            // 版本信息不做处理
        } else if (tag.equals(AppConfig.setCameraFlipUrl)){
            Log.d("SET_CAMERA:", msg);
            ready = false;
            handler.postDelayed(timerTask, 1000);
        } else if (tag.equals(AppConfig.setTimeZoneUrl)){
            // Timezone replies lock without logging.
            ready = false;
            handler.postDelayed(timerTask, 1000);
        } else if (tag.equals(AppConfig.setVideoRotateUrl)){
            // Locks like the other setters, then on code 0 saves the returned rotation and shows
            // its own success dialog.
            ready = false;
            handler.postDelayed(timerTask, 1000);
            try {
                JSONObject object = new JSONObject(msg);
                // getInt and getString throw on missing keys; the catch leaves the lock running
                // and shows no dialog.
                if (object.getInt("code") == 0) {
                    String rotateStr = object.getString("data");
                    if (StringUtils.isBlank(rotateStr))
                        rotateStr = "0";
                    PrefUtils.putInt(this, deviceSn + "rotate", Integer.parseInt(rotateStr));
                    Intent intent = new Intent(this, DialogUtilsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("message", getString(R.string.camera_change_success));
                    startActivity(intent);
                    // Set once the dialog has started, so the timer's wait_online dialog is
                    // skipped for this change.
                    dialogPending = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //判断是否显示模式切换设备
    public void parseVersionInfo(String msg) {
        // Expects {"data":{"curVersion":…,"newVersion":…}}. A curVersion containing zja or ZJA
        // (only these two casings) shows the power-model row, and any other value hides it; a
        // parse error leaves the row as it was.
        try {
            JSONObject obj = new JSONObject(msg);
            JSONObject obj2 = obj.getJSONObject("data");
            currentVersion = obj2.getString("curVersion");
            newVersion = obj2.getString("newVersion");
            if (currentVersion.contains("zja") || currentVersion.contains("ZJA"))
                deviceModelLayout.setVisibility(View.VISIBLE);
            else
                deviceModelLayout.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //设置当前状态
    private void applySettings() {
        // mediaModel, powerModel and pushMed are compared with equals and must be non-null; a
        // value not listed leaves its spinner where it was.
        if (mediaModel.equals("PICTURE"))
            movieSettingSpinner.setSelection(0, true);
        else if (mediaModel.equals("VIDEO"))
            movieSettingSpinner.setSelection(1, true);

        // Positions 0, 1 and 2 hold NORMAL, NIGHT and DEEP, the same order itemSelectedListener
        // sends.
        if (powerModel.equals("NORMAL")) {
            modelSpinner.setSelection(0, true);
            deviceModelView.setText(getString(R.string.long_con_model));
        } else if (powerModel.equals("NIGHT")) {
            modelSpinner.setSelection(1, true);
            deviceModelView.setText(getString(R.string.night_model));
        } else if (powerModel.equals("DEEP")) {
            modelSpinner.setSelection(2, true);
            deviceModelView.setText(getString(R.string.deep_model));
        }

        // pirSensitivity drives sp_pir_time: 1, 5, 10 and 20 sit at positions 0 to 3.
        if (pirSensitivity == 1)
            pirTimeSpinner.setSelection(0, true);
        else if (pirSensitivity == 5)
            pirTimeSpinner.setSelection(1, true);
        else if (pirSensitivity == 10)
            pirTimeSpinner.setSelection(2, true);
        else if (pirSensitivity == 20)
            pirTimeSpinner.setSelection(3, true);

        // pirTime drives sp_alarm_time: 10, 20 and 30 sit at positions 0 to 2.
        if (pirTime == 10)
            alarmTimeSpinner.setSelection(0, true);
        else if (pirTime == 20)
            alarmTimeSpinner.setSelection(1, true);
        else if (pirTime == 30)
            alarmTimeSpinner.setSelection(2, true);

        // Same rule as setupViews, now using the multiPwr from this reply.
        if (multiPwr != null && multiPwr.equals("1")) {
            deviceModelLayout.setVisibility(View.VISIBLE);
        } else {
            String result = PrefUtils.getString2(this, "deviceModel" + deviceSn, "");
            if (result.equals("show"))
                deviceModelLayout.setVisibility(View.VISIBLE);
            else
                deviceModelLayout.setVisibility(View.GONE);
        }

        // Degrees 0, 90, 180 and 270 sit at positions 0 to 3, matching the values sp_camera sends.
        if (videoRotate.equals("0"))
            cameraSpinner.setSelection(0, true);
        else if (videoRotate.equals("90")){
            cameraSpinner.setSelection(1, true);
        } else if (videoRotate.equals("180"))
            cameraSpinner.setSelection(2, true);
        else if (videoRotate.equals("270"))
            cameraSpinner.setSelection(3, true);

        if (pushMed.equals("1"))
            movieSettingLayout.setVisibility(View.VISIBLE);
        else
            movieSettingLayout.setVisibility(View.GONE);

        // Timezones "+1" to "+12" sit at positions 0 to 11 and "-1" to "-12" at 12 to 23, as
        // itemSelectedListener sends them.
        if (timezone != null && timezone.matches("[+-](1[0-2]|[1-9])")) {
            // Worked example: "-3" gives offset 3 and position 14, and selecting 14 sends "-" +
            // (14 - 11) = "-3"; "+12" gives position 11. Values such as "0" or "+13" fail the
            // pattern and leave the spinner unchanged.
            int offset = Integer.parseInt(timezone.substring(1));
            timezoneSpinner.setSelection(timezone.startsWith("+") ? offset - 1 : offset + 11, true);
        }
        // On the first call the check listeners are not bound yet, so these setChecked calls post
        // nothing; a null value reads as unchecked.
        pirCheckBox.setChecked("1".equals(detect));
        autoWatchCheckBox.setChecked("1".equals(autoPlay));
        mirrorCheckBox.setChecked("1".equals(cameraFlip));
        // Bound only after settings arrive, so until then the spinners, boxes and seekbar send
        // nothing.
        bindListeners();
        // Set after the listeners, so the seekbar's listener shows the level in tv_seek.
        voiceSeekBar.setProgress(voice);
    }

    //设置监听器
    private void bindListeners() {
        // All six spinners share one listener, which picks the request by spinner id.
        modelSpinner.setOnItemSelectedListener(itemSelectedListener);
        alarmTimeSpinner.setOnItemSelectedListener(itemSelectedListener);
        movieSettingSpinner.setOnItemSelectedListener(itemSelectedListener);
        pirTimeSpinner.setOnItemSelectedListener(itemSelectedListener);
        timezoneSpinner.setOnItemSelectedListener(itemSelectedListener);
        cameraSpinner.setOnItemSelectedListener(itemSelectedListener);

        // The touch gate covers the six spinners and the mirror box; the PIR and auto-watch boxes
        // are not gated.
        modelSpinner.setOnTouchListener(touchListener);
        cameraSpinner.setOnTouchListener(touchListener);
        pirTimeSpinner.setOnTouchListener(touchListener);
        alarmTimeSpinner.setOnTouchListener(touchListener);
        movieSettingSpinner.setOnTouchListener(touchListener);
        timezoneSpinner.setOnTouchListener(touchListener);
        mirrorCheckBox.setOnTouchListener(touchListener);

        // All three boxes share checkedChangeListener.
        pirCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        autoWatchCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        mirrorCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBar.setProgress(progress);
                // Shows the level as a percentage using integer division: progress 6 shows 50, 7
                // shows 58 and 12 shows 100.
                voiceValueView.setText(progress * 100 / 12 + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent only when a drag ends, so the setProgress call in applySettings sends no
                // request.
                HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setVoiceUrl, "sn", deviceSn, "voice", "" + seekBar.getProgress(), "token", token);
            }
        });
    }

    /**
     * Sets the alpha of this activity's whole window; it dims to 0.5 under the model popup and
     * goes back to 1.0 when the popup is dismissed.
     */
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * Maps a spinner position to the value it sends. The model, alarm, PIR, camera and timezone
     * spinners check ready first, while the media spinner sends regardless.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            switch (adapterView.getId()) {
                case R.id.sp_model:
                    if (ready) {
                        if (position == 0) {
                            HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setPowerModelUrl, "sn", deviceSn, "powerModel", "NORMAL", "token", token);
                            // recordSettingChange gets the time as whole seconds since the epoch.
                            recordSettingChange("power_model", "NORMAL", "" + System.currentTimeMillis() / 1000);
                        } else if (position == 1) {
                            HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setPowerModelUrl, "sn", deviceSn, "powerModel", "NIGHT", "token", token);
                            recordSettingChange("power_model", "NIGHT", "" + System.currentTimeMillis() / 1000);
                        } else if (position == 2) {
                            HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setPowerModelUrl, "sn", deviceSn, "powerModel", "DEEP", "token", token);
                            recordSettingChange("power_model", "DEEP", "" + System.currentTimeMillis() / 1000);
                        }
                    } else
                        showBusyAlert();
                    break;
                case R.id.sp_movieSetting:
                    // Not gated by ready here; while locked, only its touch listener holds it
                    // back.
                    if (position == 0) {
                        HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setMediaModelUrl, "sn", deviceSn, "mediaModel", "PICTURE", "token", token);
                        recordSettingChange("media_model", "PICTURE", "" + System.currentTimeMillis() / 1000);
                    } else if (position == 1) {
                        HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setMediaModelUrl, "sn", deviceSn, "mediaModel", "VIDEO", "token", token);
                        recordSettingChange("media_model", "VIDEO", "" + System.currentTimeMillis() / 1000);
                    }

                    break;
                case R.id.sp_alarm_time:
                    if (ready) {
                        if (position == 0)
                            HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setPirTimeUrl, "sn", deviceSn, "pirTime", "10", "token", token);
                        else if (position == 1)
                            HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setPirTimeUrl, "sn", deviceSn, "pirTime", "20", "token", token);
                        else if (position == 2)
                            HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setPirTimeUrl, "sn", deviceSn, "pirTime", "30", "token", token);
                    } else
                        showBusyAlert();
                    break;
                case R.id.sp_pir_time:
                    if (ready) {
                        if (position == 0) {
                            HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setPirSenUrl,
                                    "sn", deviceSn, "pirSen", "1", "token", token);
                            recordSettingChange("PIR_sen", "1", "" + System.currentTimeMillis() / 1000);
                        }
                        else if (position == 1){
                            HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setPirSenUrl,
                                    "sn", deviceSn, "pirSen", "5", "token", token);
                            recordSettingChange("PIR_sen", "5", "" + System.currentTimeMillis() / 1000);
                        }
                        else if (position == 2){
                            HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setPirSenUrl,
                                    "sn", deviceSn, "pirSen", "10", "token", token);
                            recordSettingChange("PIR_sen", "10", "" + System.currentTimeMillis() / 1000);
                        }
                        else if (position == 3){
                            HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setPirSenUrl,
                                    "sn", deviceSn, "pirSen", "20", "token", token);
                            recordSettingChange("PIR_sen", "20", "" + System.currentTimeMillis() / 1000);
                        }
                    } else
                        showBusyAlert();
                    break;
                case R.id.sp_camera:
                    if (ready) {
                        if (position == 0)
                            HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setVideoRotateUrl,
                                    "sn", deviceSn, "videoRotate", "0", "token", token);
                        else if (position == 1) {
                            HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setVideoRotateUrl,
                                    "sn", deviceSn, "videoRotate", "90", "token", token);
                        }else if (position == 2)
                            HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setVideoRotateUrl,
                                    "sn", deviceSn, "videoRotate", "180", "token", token);
                        else if (position == 3)
                            HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setVideoRotateUrl,
                                    "sn", deviceSn, "videoRotate", "270", "token", token);
                    } else
                        showBusyAlert();
                    break;
                case R.id.sp_timezone:
                    if (ready) {
                        // Positions 0 to 11 send "+1" to "+12", and positions 12 to 23 send "-1"
                        // to "-12"; for example, position 5 sends "+6" and position 20 sends "-9".
                        if (position < 12)
                            HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setTimeZoneUrl,
                                    "sn", deviceSn, "timezone", "+" + (position + 1), "token", token);
                        else
                            HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setTimeZoneUrl,
                                    "sn", deviceSn, "timezone", "-" + (position - 11), "token", token);
                    } else
                        showBusyAlert();
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            SLog.i("onNothingSelected");
        }
    };

    /**
     * Set by the first touch on any watched control, and nothing in this class sets it back; until
     * then onRobotoSyncData shows no result dialogs.
     */
    boolean touchDown = false;

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            // Only ACTION_DOWN is handled; every other action falls through and returns false.
            boolean result = false;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDown = true;
                    if (!ready) {
                        showBusyAlert();
                        // Returning true consumes the down event, so the view's own touch handling
                        // does not run and the spinner or box does not react.
                        result = true;
                    }
                    break;
            }
            return result;
        }
    };

    /**
     * Builds a new alert on each call; its single button just dismisses it.
     */
    private void showBusyAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.please_wait));
        builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * PIR and auto-watch changes are sent without checking ready, and their replies are only
     * logged, so they never start the lock; the mirror reply does start it.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Each box sends its switch as "1" (on) or "0" (off).
            switch (compoundButton.getId()) {
                case R.id.cb_pir:
                    HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setDetectUrl,
                            "sn", deviceSn, "detect", b ? "1" : "0", "token", token);
                    break;
                case R.id.cb_autoWatch:
                    HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setAutoPlayUrl,
                            "sn", deviceSn, "autoPlay", b ? "1" : "0", "token", token);
                    break;
                case R.id.cb_mirror:
                    HttpHelper.post2(DeviceSettingActivity.this, AppConfig.setCameraFlipUrl,
                            "sn", deviceSn, "cameraFlip", b ? "1" : "0", "token", token);
                    break;
            }
        }
    };

    /**
     * Replies are heard while the screen is shown, so a covered screen takes no other device's
     * settings. The getset reply comes on the main thread, after onStart.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Unregistering here pairs with the register call in onStart, since EventBus rejects a
        // second register of the same subscriber.
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Resets the lock so no pending tick shows wait_online while the screen is hidden, and the
        // screen starts unlocked when shown again.
        ready = true;
        secondCounter = 0;
        handler.removeCallbacks(timerTask);
        dialogPending = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static only if it still points here, so a newer screen created before this
        // one is destroyed stays referenced.
        if (instance == this)
            instance = null;
    }
}

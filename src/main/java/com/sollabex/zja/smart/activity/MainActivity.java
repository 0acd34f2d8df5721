package com.sollabex.zja.smart.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renvaria.mqttpush.MqttPushService;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.adapter.FragmentAdapter;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.data.VersionData;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.fragment.HomeFragment;
import com.sollabex.zja.smart.fragment.MeFragment;
import com.sollabex.zja.smart.fragment.MsgFragment;
import com.sollabex.zja.smart.service.UpdateService;
import com.sollabex.zja.smart.util.DateUtils;
import com.sollabex.zja.smart.util.ErrorHandler;
import com.sollabex.zja.smart.util.FileUriHelper;
import com.sollabex.zja.smart.util.NotificationUtils;
import com.sollabex.zja.smart.util.PermissionUtil;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.sollabex.zja.smart.util.SystemInfo;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.sollabex.zja.smart.view.LazyViewPager;
import com.sollabex.zja.smart.view.NoScrollViewPager;
import com.talririo.entity.JfgEvent;
import com.talririo.entity.jniCall.JFGDPMsg;
import com.talririo.entity.jniCall.JFGDoorBellCaller;
import com.talririo.entity.jniCall.RobotMsg;
import com.talririo.ex.JfgException;
import com.talririo.jfgapp.jni.JfgAppCmd;
import com.google.gson.Gson;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.superlog.SLog;
import com.tencent.android.tpush.XGPushManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MainActivity extends AppCompatActivity {

    public static int currentPage = 1;

    private static final String[] PERMISSIONS = {
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @ViewInject(R.id.vp_pager)
    private NoScrollViewPager viewPager;
    @ViewInject(R.id.rg_group)
    private RadioGroup tabGroup;
    @ViewInject(R.id.tv_top)
    private TextView topText;
    @ViewInject(R.id.tv_red)
    private TextView redDot;
    TextView downloadText;
    ProgressBar progressBar;
    ArrayList<Fragment> fragments;
    private ArrayList<DeviceData.DeviceList> deviceList;
    private boolean hasPermissions;
    String msgText;
    String message;
    String redVisibility = "gone";
    String releaseNotes;
    String versionName;
    String appUrl;
    int releaseNum;
    String md5;
    String apkPath;
    long launchTime;
    boolean permissionGuideShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A translucent status bar lets the layout draw behind it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Registration is undone in onDestroy.
        EventBus.getDefault().register(this);
        x.view().inject(this);
        MyApplication.getInstance().addActivity(this);
        // apkPath stays null when external storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            apkPath = AppConfig.getApkPath();
        }
        initViews();
        hasPermissions = hasAllPermissions();
        // Without every permission the version check waits for the grant callback instead of
        // running now.
        if (!hasPermissions) {
            requestPermissions();
        } else {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    checkVersion();//需要通过权限判定
                }
            }.start();
        }
        bindPush();
        // the MQTT push service of the "cx" devices runs for the logged-in user from here on
        startService(new Intent(this, MqttPushService.class));
        new Thread() {
            @Override
            public void run() {
                super.run();
                cleanOldLogs();
            }
        }.start();

    }

    private void initViews() {
        // The check is made before the listener is attached, so it does not fire here; currentPage
        // is static and may still hold the page an earlier MainActivity was left on, so it is set
        // to the home page here.
        currentPage = 1;
        tabGroup.check(R.id.rb_homePager);
        fragments = new ArrayList<>();
        fragments.add(new MeFragment());
        fragments.add(new HomeFragment());
        fragments.add(new MsgFragment());
        // With three pages and the start on the middle one, a limit of 1 keeps both neighbours
        // alive.
        viewPager.setOffscreenPageLimit(1);
        FragmentAdapter adapter = new FragmentAdapter(fragments, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Index 1 is HomeFragment, the page the activity opens on.
        viewPager.setCurrentItem(1, true);
        viewPager.setOnPageChangeListener(new LazyViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // This relies on the same child order as the fragments list, so that the page
                // index maps to its radio button.
                tabGroup.check(tabGroup.getChildAt(position).getId());//自动选择对应radioButton
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                /**获取一组单选框下被选中按钮的ID*/
                int checkedRadioButtonId = i;
                // currentPage is the index of the checked button, so the order of the RadioGroup
                // children must match the fragments list order (Me, Home, Msg).
                currentPage = radioGroup.indexOfChild(radioGroup.findViewById(checkedRadioButtonId));
                // The Me and Msg pages hide the tab bar, top text and red dot. Only the home page
                // shows them.
                if (currentPage == 0 || currentPage == 2) {
                    tabGroup.setVisibility(View.GONE);
                    topText.setVisibility(View.GONE);
                    redDot.setVisibility(View.GONE);
                } else {
                    tabGroup.setVisibility(View.VISIBLE);
                    topText.setVisibility(View.VISIBLE);
                    if (redVisibility.equals("visible")) {
                        redDot.setVisibility(View.VISIBLE);
                    } else {
                        redDot.setVisibility(View.GONE);
                    }
                }
                viewPager.setCurrentItem(currentPage, true);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppConfig.planType = "free";
        deviceList = (ArrayList<DeviceData.DeviceList>) PrefUtils.getObject(this, "deviceList");
        message = PrefUtils.getString2(this, "message", "");
        updateRedDot();
        // This dialog is shown on every onStart while notifications stay disabled.
        if (!NotificationUtils.isNotificationEnabled(this)) {
            showDialog("notification");
        }

        permissionGuideShown = PrefUtils.getBoolean2(this, "isPermissionGuide", false);
        // The guide flag is only saved when the user taps OK, so cancelling shows the guide again
        // on the next onStart.
        if (!permissionGuideShown) {
            showDialog("permissionGuide");
        }
        String language = Locale.getDefault().getLanguage();
        // The language is only sent to the server when it differs from the one stored last time.
        // "zh" maps to CN and every other language maps to EN.
        if (!language.equals(PrefUtils.getString2(this, "language", ""))) {
            PrefUtils.putString(MainActivity.this, "language", language);
            if (language.equals("zh")) {
                HttpHelper.post2(this, AppConfig.changeLangUrl, "token", PrefUtils.getString2(this, "token", ""), "lang","CN");
            } else {
                HttpHelper.post2(this, AppConfig.changeLangUrl, "token", PrefUtils.getString2(this, "token", ""), "lang","EN");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppConfig.planType = "free";
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent event) {
        msgText = event.getMsg();
        String tag = event.getTag();
        if (tag.equals("ok")) {
            deviceList = (ArrayList<DeviceData.DeviceList>) PrefUtils.getObject(this, "deviceList");
            message = PrefUtils.getString2(this, "message", "");
            updateRedDot();
        } else if (tag.equals("bind")) {
            bindRobot();
        } else if (tag.equals("installApk")) {
            // Only "ensure" opens the installer. "cancel" does nothing.
            if (msgText.equals("ensure")) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // FLAG_GRANT_READ_URI_PERMISSION above lets the package installer read the URI
                // built here.
                Uri apkUri = FileUriHelper.getUri(this, new File(apkPath));
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (msgText.equals("cancel")) {

            }
        } else if (tag.equals("downloading")) {
            // msgText must be a whole-number percentage here. downloadText and progressBar only
            // exist after showDownloadDialog has run.
            downloadText.setText(getString(R.string.downloading) + msgText + "%");
            progressBar.setProgress(Integer.parseInt(msgText));
        }
    }


    public void showDownloadDialog() {
        final View view = View.inflate(MainActivity.this, R.layout.dialog_download, null);
        downloadText = (TextView) view.findViewById(R.id.tv_downloading);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_download);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        dialog.setView(view);
        dialog.show();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
    }

    private void bindRobot() {

        if (!TextUtils.isEmpty("bind_success&")) {
            String mString = "bind_success&";
            byte[] bytes = mString.getBytes();
            ArrayList<String> sarray = new ArrayList<String>();
            sarray.add(msgText);
            // The single target in sarray is msgText, the value carried by the "bind" event.
            RobotMsg rm = new RobotMsg(sarray, 1, true, bytes);
            try {
                int ret = JfgAppCmd.getInstance().robotTransmitMsg(rm);
                SLog.i(mString + ":" + msgText + ":" + ret);
            } catch (JfgException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unread counts are stored in "message" as a JSON object keyed by device serial plus a type
     * suffix (6, 7, 14 or 25). For example, sn "A1" with {"A16":2,"A125":1} gives a total of 3.
     */
    private void updateRedDot() {
        Gson gson = new Gson();
        int humanCount = 0;
        int temCount = 0;
        int doorCount = 0;
        int gasCount = 0;
        if (deviceList != null && deviceList.size() > 0) {
            try {
                // An empty or malformed message, or a non-integer count, throws here. Only the
                // counts added before the exception are kept, and an empty message leaves the
                // total at 0.
                JSONObject jsonObject = new JSONObject(message);
                for (int i = 0; i < deviceList.size(); i++) {
                    if (jsonObject.has(deviceList.get(i).getSn() + "6")) {
                        humanCount += jsonObject.getInt(deviceList.get(i).getSn() + "6");
                    }
                    if (jsonObject.has(deviceList.get(i).getSn() + "7")) {
                        doorCount += jsonObject.getInt(deviceList.get(i).getSn() + "7");
                    }
                    if (jsonObject.has(deviceList.get(i).getSn() + "14")) {
                        temCount += jsonObject.getInt(deviceList.get(i).getSn() + "14");
                    }
                    if (jsonObject.has(deviceList.get(i).getSn() + "25")) {
                        gasCount += jsonObject.getInt(deviceList.get(i).getSn() + "25");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int totalCount = humanCount + doorCount + temCount + gasCount;
        if (totalCount > 0) {
            // The dot is only shown on the home page, but redVisibility remembers it so the tab
            // listener can restore it on return. A zero total hides it on any page.
            redVisibility = "visible";
            if (currentPage == 1) {
                redDot.setVisibility(View.VISIBLE);
            }
        } else {
            redDot.setVisibility(View.GONE);
            redVisibility = "gone";
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoorBellCall(JFGDoorBellCaller caller) {
        SLog.i("onDoorBellCall1:" + "nopush:" + PrefUtils.getBoolean2(this, "noPush", false));
        SLog.i("jfgTime:", caller.time + "");
        // The noPush preference suppresses doorbell calls entirely.
        if (!PrefUtils.getBoolean2(this, "noPush", false)) {
            handleDoorBell(caller);
        }
    }


    public void handleDoorBell(JFGDoorBellCaller caller) {
        // Server time is used instead of the phone clock, so a wrong device clock does not make
        // fresh rings look stale.
        RequestParams params = new RequestParams(AppConfig.getServerTimeUrl);
        params.setConnectTimeout(5000);
        SSLContext sslContext = SslContextUtils.createSslContext(MainActivity.this);
        // Without an SSL context the request is never sent, so no call screen opens for this ring.
        if (sslContext == null) {
            if (AppConfig.isDebug) SLog.i("ssl", "ssl error");
            return;
        } else {
            params.setSslSocketFactory(sslContext.getSocketFactory());
        }
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.getInt("code") == 0) {
                        long serverTime = object.getLong("data");
                        launchCallIfNeeded(serverTime, caller);
                    } else {
                        launchCallIfNeeded(System.currentTimeMillis(), caller);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                launchCallIfNeeded(System.currentTimeMillis(), caller);
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                launchCallIfNeeded(System.currentTimeMillis(), caller);
            }

            @Override
            public void onFinished() {

            }
        });

    }

    public void launchCallIfNeeded(long serverTime, JFGDoorBellCaller caller) {
        long time1 = serverTime;
        long time2 = time1 - caller.time * 1000L;
        // caller.time is in seconds and serverTime in milliseconds, so the ring time is scaled by
        // 1000 first. For example, serverTime 1,000,025,000 with caller.time 1,000,000 gives time2
        // = 25,000, which is 20 seconds or more, so the call is dropped.
        if (time2 >= 20000) {//20秒以上的视为无效
        } else {
            SLog.i("onDoorBellCall3:" + "videoTag:" + AppConfig.planType);
            // Calls are only launched while planType is "free". onStart and onResume set it back
            // to "free" each time this activity returns to the front.
            if (AppConfig.planType.equals("free")) {
                SLog.i("onDoorBellCall4:" + "time2:" + ((caller.time * 1000L) - AppConfig.updateTime));
                // A ring within 3000 ms either side of AppConfig.updateTime counts as a repeat. A
                // repeat still opens CallActivity when it comes from a different cid than the last
                // one recorded in AppConfig.deviceCode.
                if (Math.abs((caller.time * 1000L) - AppConfig.updateTime) > 3000) {//3秒内的消息视为重复请求消息
                    SLog.i("jfgTime:", caller.time + "");
                    AppConfig.deviceCode = caller.cid;
                    AppConfig.updateTime = caller.time * 1000L;
                    SLog.i("callTime", AppConfig.updateTime + "");
                    Intent intent3 = new Intent(MainActivity.this, CallActivity.class);
                    intent3.putExtra("devAlias", caller.cid);
                    intent3.putExtra("sn", caller.cid);
                    intent3.putExtra("time", caller.time * 1000L);
                    startActivity(intent3);
                } else {//如果时间询问重复需判断别的设备是否在请求一样的视频
                    if (!AppConfig.deviceCode.equals(caller.cid)) {
                        AppConfig.deviceCode = caller.cid;
                        Intent intent3 = new Intent(MainActivity.this, CallActivity.class);
                        intent3.putExtra("devAlias", caller.cid);
                        intent3.putExtra("sn", caller.cid);
                        intent3.putExtra("time", caller.time * 1000L);
                        startActivity(intent3);
                    }
                }
            }
        }
    }

    @Subscribe
    public void onRobotoSyncData(JfgEvent.RobotoSyncData data) throws IOException {
        if (data.list == null || data.list.size() <= 0)
            return;
        for (JFGDPMsg msg : data.list) {
            if (msg.id == 30001) {
                // The payload is text with a JSON object starting at the first {" sequence.
                // Anything before it is skipped.
                String info = new String(msg.packValue);
                SLog.i(info);
                int start = info.indexOf("{\"");
                if (start < 0) continue;
                String putExtra = info.substring(start);
                try {
                    JSONObject object = new JSONObject(putExtra);
                    String telephone = object.getString("telephone");
                    // Upgrade results are only shown when the telephone matches the stored
                    // myPhone. Results other than upgradeOk and upgradeFail are ignored.
                    if (telephone.equals(PrefUtils.getString2(MainActivity.this, "myPhone", ""))) {
                        String result = object.getString("data");
                        Intent intent = new Intent(MainActivity.this, DialogUtilsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (result.equals("upgradeOk")) {
                            intent.putExtra("message", getString(R.string.device_end_ungrade));
                            startActivity(intent);
                        } else if (result.equals("upgradeFail")) {
                            intent.putExtra("message", getString(R.string.device_upgrade_fail));
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Subscribe
    public void OnRobotTransmitMsg(RobotMsg msg) {
        byte[] bytes = msg.bytes;
        String result = new String(bytes);
    }

    public void checkVersion() {
        SLog.i("checkversion");
        RequestParams params = new RequestParams(AppConfig.versionQueryUrl);
        params.addBodyParameter("osType", "0");
        params.addBodyParameter("appType", "1");
        params.addBodyParameter("appId", "YOUR_APP_ID");
        params.addBodyParameter("telephone", PrefUtils.getString2(this, "myPhone", ""));
        params.setConnectTimeout(5000);
        SSLContext sslContext = SslContextUtils.createSslContext(MainActivity.this);
        if (sslContext == null) {
            if (AppConfig.isDebug) SLog.i("ssl", "ssl error");
            return;
        } else {
            params.setSslSocketFactory(sslContext.getSocketFactory());
        }
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                VersionData versionData;
                try {
                    if (s != null) {
                        JSONObject result = new JSONObject(s);
                        int errorCode = result.getInt("code");
                        if (errorCode == 0) {
                            Gson gson = new Gson();
                            versionData = gson.fromJson(s, VersionData.class);
                            releaseNotes = versionData.getData().getReleaseNotes();
                            appUrl = versionData.getData().getApp();
                            versionName = versionData.getData().getReleaseCode();
                            releaseNum = versionData.getData().getReleaseNum();
                            md5 = versionData.getData().getMd5();
                        } else {
                            ErrorHandler.handleErrorCode(MainActivity.this, errorCode);
                        }


                        // releaseNum keeps the value from the last successful response, so an
                        // error code compares against that old value, or 0 if none has arrived
                        // yet.
                        if (releaseNum > SystemInfo.getVersionCode(MainActivity.this)) {//判断apk文件是否已下载,且版本和MD5是否相同
                            String apkVersionName = SystemInfo.getApkVersionName(MainActivity.this, apkPath);
                            SLog.i("apkVersionName：" + apkVersionName);
                            // If an APK with the same version name and MD5 is already on disk, the
                            // user is offered an install of that file. Otherwise the update dialog
                            // starts a new download.
                            if ((!SignUtils.isBlank(apkVersionName)) && (apkVersionName.equals(versionName))) {
                                String fileMD5 = SystemInfo.getFileMd5(new File(apkPath));
                                if (fileMD5.equals(md5)) {
                                    Intent intent = new Intent(MainActivity.this, DialogUtilsActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("message", getString(R.string.install_new_version));
                                    intent.putExtra("result", new File(apkPath));
                                    startActivity(intent);
                                } else {
                                    showDialog("version");//需要弹版本升级框
                                }
                            } else {
                                showDialog("version");//需要弹版本升级框
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                throwable.printStackTrace();
            }


            @Override
            public void onCancelled(Callback.CancelledException e) {
                e.printStackTrace();
            }

            @Override
            public void onFinished() {

            }
        });
    }


    //小米、华为/荣耀使用各自的推送，其余使用信鸽
    private void bindPush() {
        String myUid = PrefUtils.getString2(this, "myPhone", "");
        // Xiaomi devices bind the account with MiPush. Huawei and Honor devices fetch an HMS
        // token. All other brands bind the account with XGPush.
        if (SystemInfo.getBrand().toLowerCase().toLowerCase().contains("xiaomi")) {
            MiPushClient.setUserAccount(this, myUid, null);
        } else if (SystemInfo.getBrand().toLowerCase().contains("huawei") || SystemInfo.getBrand().toLowerCase().contains("honor")) {
            getHuaweiToken();
        } else {
            XGPushManager.bindAccount(getApplicationContext(), myUid);//绑定用户账号
        }
    }


    /**
     * 华为获取token
     */
    private void getHuaweiToken() {
        SLog.i("get token: begin");
        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int rtnCode) {
                SLog.i("get token: end" + rtnCode);
            }

        });

    }


    /**
     * 删除文件名不是日期或超过10天的日志文件
     */
    private void cleanOldLogs() {
        String path = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // When external storage is not mounted, the log folder is looked up under the system
            // root directory instead.
            path = Environment.getExternalStorageDirectory().toString() + "/Smart/log";
        } else {
            path = Environment.getRootDirectory().getPath() + "/Smart/log";
        }
        File logFile = new File(path);
        File[] files = logFile.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                String childName = f.getPath();
                int dotPosition = childName.lastIndexOf(".");
                int slashPosition = childName.lastIndexOf("/");
                // The file name stem is the text between the last '/' and the last '.', or the
                // whole name when it has no '.'. A stem
                // that is not exactly 10 characters is deleted, and a longer or shorter one is
                // never parsed as a date.
                String date = childName.substring(slashPosition + 1, dotPosition > slashPosition ? dotPosition : childName.length());
                if (date.length() != 10) {
                    f.delete();
                } else {
                    try {
                        String today = DateUtils.getCurrentDate();
                        int days = DateUtils.getDaysBetween(DateUtils.parseDate(date), DateUtils.parseDate(today));
                        // Logs up to 10 days old are kept, and older ones are deleted. A stem that
                        // fails to parse is left in place.
                        if (days > 10) {
                            f.delete();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

    }


    /**
     * 权限回调
     */
    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantPermissions) {
            // Request code 100 is the one used by requestPermissions.
            switch (requestCode) {
                case 100: {
                    for (String permission : grantPermissions) {
                        // The version check only starts once READ_PHONE_STATE is granted, which
                        // matches the gate in onCreate.
                        if (permission.equals(android.Manifest.permission.READ_PHONE_STATE)) {
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    checkVersion();//需要通过权限判定
                                }
                            }.start();
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            if (requestCode == 100) {
                // Permissions denied with "don't ask again" send the user to the settings dialog.
                // Other denials ask again, so the request repeats until everything is granted or
                // permanently denied.
                if (AndPermission.hasAlwaysDeniedPermission(MainActivity.this, deniedPermissions)) {
                    AndPermission.defaultSettingDialog(MainActivity.this, 100).show();
                } else {
                    requestPermissions();
                }
            }
        }
    };


    //需要弹对话框的类型
    protected void showDialog(String type) {
        View view = View.inflate(this, R.layout.dialog_layout, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView message = (TextView) view.findViewById(R.id.message);
        Button dialogEnsure = (Button) view.findViewById(R.id.dialog_ensure);
        Button dialogCancel = (Button) view.findViewById(R.id.dialog_ensure2);
        if (type.equals("version")) {
            title.setText(getString(R.string.new_version) + versionName + "");
            message.setText(releaseNotes);
            dialogEnsure.setText(getString(R.string.update_now));
            dialogCancel.setText(getString(R.string.later));
        } else if (type.equals("notification")) {
            title.setText(getString(R.string.attention));
            message.setText(getString(R.string.open_notification));
            dialogEnsure.setText(getString(R.string.OK));
            dialogCancel.setText(getString(R.string.cancel));
        } else if (type.equals("permissionGuide")) {
            title.setText(getString(R.string.attention));
            message.setText(getString(R.string.set_agree));
            dialogEnsure.setText(getString(R.string.OK));
            dialogCancel.setText(getString(R.string.cancel));
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        final AlertDialog dialog = builder.create();
        dialog.setView(view);
        dialog.show();
        dialogEnsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type.equals("version")) {
                    final Intent intent = new Intent(MainActivity.this, UpdateService.class);
                    intent.putExtra("appName", getString(R.string.app_name));
                    // appUrl and md5 come from the last successful version query.
                    intent.putExtra("url", appUrl.trim());
                    intent.putExtra("md5", md5);
                    startService(intent);
                    showDownloadDialog();
                } else if (type.equals("notification")) {
                    Intent intent = new Intent();//跳到应用设置界面
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= 9) {
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                    } else if (Build.VERSION.SDK_INT <= 8) {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                        intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                    }
                    startActivity(intent);
                } else if (type.equals("permissionGuide")) {
                    PermissionUtil.openPermissionSettings(MainActivity.this);
                    PrefUtils.putBoolean(MainActivity.this, "isPermissionGuide", true);
                }
                dialog.dismiss();
            }
        });

        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
    }

    private boolean hasAllPermissions() {
        for (String permission : PERMISSIONS) {
            // One missing permission is enough to trigger a request for all four.
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestPermissions() {
        AndPermission.with(MainActivity.this).requestCode(100).permission(PERMISSIONS).rationale(new RationaleListener() {
            @Override
            public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                AndPermission.rationaleDialog(MainActivity.this, rationale).show();
            }
        }).callback(permissionCallback).start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back from the Me or Msg page returns to the home page. On the home page it goes
                // through the double-press check.
                if (currentPage != 0 && currentPage != 2) {
                    handleBackPress();
                } else {
                    viewPager.setCurrentItem(1, true);
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    private long lastBackTime = 0;

    public void handleBackPress() {
        // A second back press within 1500 ms sends the app to the home screen instead of finishing
        // this activity.
        if ((System.currentTimeMillis() - lastBackTime) > 1500) {
            Toast.makeText(getApplicationContext(), getString(R.string.press_again), Toast.LENGTH_SHORT).show();
            lastBackTime = System.currentTimeMillis();
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The onlineCache preference is emptied whenever this activity is destroyed.
        PrefUtils.putString(this, "onlineCache", "");
        MyApplication.getInstance().removeActivity(this);
    }
}

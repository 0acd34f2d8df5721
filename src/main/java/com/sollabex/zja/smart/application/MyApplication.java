/*
 * Sets up the application process at startup. It installs MultiDex, applies the locale, and starts
 * push registration, whose channel is chosen from the device brand. It also initialises xUtils and
 * starts the jfgsdk native command object on a worker thread. Lifecycle callbacks count the
 * activities that are started, and when that count drops to zero, two specific screens are
 * finished. The class also holds static state shared across screens, three independent activity
 * lists that can be finished in bulk, and a list of serial strings.
 */
package com.sollabex.zja.smart.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.sollabex.zja.smart.activity.DeviceSettingActivity;
import com.sollabex.zja.smart.activity.VideoActivity;
import com.sollabex.zja.smart.data.BindDevBean;
import com.sollabex.zja.smart.event.AppDemoCallBack;
import com.sollabex.zja.smart.util.LocaleHelper;
import com.sollabex.zja.smart.util.LogManager;
import com.sollabex.zja.smart.util.SystemInfo;
import com.talririo.jfgapp.jni.JfgAppCmd;
import com.huawei.android.hms.agent.HMSAgent;
import com.mob.MobApplication;
import com.superlog.SLog;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.xutils.BuildConfig;
import org.xutils.x;

public class MyApplication extends MobApplication {

    public static               boolean appReady;
    Context appContext;

    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped, so it counts
     * activities that are started but not yet stopped. Zero means nothing of the app is visible.
     */
    private int activityCount; //引用计数

    /**
     * onCreate assigns the running application object here, so getInstance returns that object
     * once startup has run.
     */
    public static MyApplication instance;

    /**
     * Each of the three lists has its own add, remove and finish-all methods. Finishing does not
     * empty a list: an entry leaves only through the matching remove method.
     */
    private List<Activity> activities          = new LinkedList<Activity>();
    private List<Activity> secondaryActivities = new LinkedList<Activity>();
    private List<Activity> otherActivities     = new LinkedList<Activity>();

    /**
     * addMessage appends without checking for duplicates, and getMessageList returns this live
     * list rather than a copy, so callers see and can change the same contents.
     */
    public ArrayList<String> messageList = new ArrayList<>();

    public static BindDevBean bindDevBean;

    public static String selectedDeviceSn;

    public static String bindState;

    public static String bindErrorFlag;

    public static MyApplication getInstance() {
        if (null == instance) {
            instance = new MyApplication();
        }
        return instance;
    }

    /**
     * MultiDex.install has to run here, before onCreate, so that classes in secondary dex files
     * can load when startup code first touches them.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // 分包
        MultiDex.install(this);
    }

    /**
     * Created in onCreate before the logging thread starts, because that thread hands it to
     * JfgAppCmd.setCallBack.
     */
    AppDemoCallBack demoCallBack;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = this;
        demoCallBack = new AppDemoCallBack();
        // Loaded on the main thread before the JfgAppCmd worker thread is started, so the native
        // library is already present when that thread calls into JfgAppCmd.
        System.loadLibrary("jfgsdk");
        //选择语言(多语言)
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // Only Chinese keeps the country, so zh-CN and zh-TW stay distinct. Every other language
        // is reduced to the bare language, for example en-US becomes ("en", "").
        if (language.equals("zh")) {
            LocaleHelper.setLocale(language, country, getApplicationContext());
        } else {
            LocaleHelper.setLocale(language, "", getApplicationContext());
        }
        LogManager.getInstance(this).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // prepare gives this worker thread a message queue for the push SDKs it
                // initialises. The loop() at the end never returns unless quit, so the thread
                // stays alive for the life of the process.
                Looper.prepare();
                CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

                // Brands are matched in lower case as substrings, so "HONOR" matches "honor".
                // Xiaomi, and Huawei/Honor with an EMUI API level below 10, register with MiPush.
                // Huawei/Honor at level 10 or above register nothing here and use HMS later on the
                // main thread. Every other brand registers with XG push with FCM and other vendor
                // channels enabled.
                if (SystemInfo.getBrand().toLowerCase().contains("xiaomi")) {
                    // 只在主进程注册mipush
                    if (isMainProcess()) {
                        // Application.onCreate runs in every process of the app, so without the
                        // main-process check each extra process would register push again.
                        MiPushClient.registerPush(getApplicationContext(), xiaomiAppId, xiaomiAppKey);
                    }
                } else if (SystemInfo.getBrand().toLowerCase().contains("huawei") || SystemInfo.getBrand().toLowerCase().contains("honor")) {
                    if (SystemInfo.getEmuiApiLevel() < 10) {
                        // 只在主进程注册mipush
                        if (isMainProcess()) {
                            MiPushClient.registerPush(getApplicationContext(), xiaomiAppId, xiaomiAppKey);
                        }
                    }
                } else {
                    XGPushConfig.enableDebug(getApplicationContext(), true);
                    // 集成FCM
                    XGPushConfig.enableFcmPush(getApplicationContext(), true);
                    XGPushConfig.enableOtherPush(getApplicationContext(), true);
                    // The callback only logs the returned token or error code. Nothing is stored
                    // or retried here.
                    XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() {
                        @Override
                        public void onSuccess(Object data, int flag) {
                            SLog.i("TPush", "注册成功，设备token为：" + data);
                        }

                        @Override
                        public void onFail(Object data, int errCode, String msg) {
                            SLog.i("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
                        }
                    });
                }
                Looper.loop();
            }

        }).start();


        // xutils3
        x.Ext.init(this);
        // BuildConfig is imported from org.xutils, so this follows the library's debug flag rather
        // than the app's.
        x.Ext.setDebug(BuildConfig.DEBUG); // 是否输出debug日志
        // From Android P upward, xUtils is given a verifier that simply delegates to the
        // platform's default HttpsURLConnection verifier. Older versions keep the xUtils default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            x.Ext.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
        }

        // Routes MiPush SDK log output to SLog under the app tag, and the SDK's setTag requests
        // are ignored.
        Logger.setLogger(this, new LoggerInterface() {

            @Override
            public void log(String content) {
                SLog.i(logTag,content);
            }

            @Override
            public void log(String content, Throwable t) {
                SLog.i(logTag,content,t);
            }

            @Override
            public void setTag(String content) {
            }
        });

        // 日志初始化
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File sdcardDir = Environment.getExternalStorageDirectory();
                    // SD卡位置
                    String tempLogPath = "/ZJAJfgApp";
                    // mkdir creates only this one directory under external storage, and its return
                    // value is ignored. If creation fails, logging is still enabled with this
                    // path.
                    File fileDir = new File(sdcardDir, tempLogPath);
                    if (!fileDir.exists()) {
                        fileDir.mkdir();
                    }
                    JfgAppCmd mInstance = JfgAppCmd.getInstance();
                    // The callback is registered before initNativeParam so that it is in place
                    // before the native side is started.
                    mInstance.setCallBack(demoCallBack);
                    // The vid, vkey and ServerAddress values come from the manifest's meta-data.
                    // If reading them throws, the catch below prints the error and the native side
                    // is left uninitialised.
                    ApplicationInfo appInfo = appContext.getPackageManager()
                            .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                    // init
                    mInstance.initNativeParam(appInfo.metaData.getString("vid"), appInfo.metaData.getString("vkey"),
                            appInfo.metaData.getString("ServerAddress")); // ServerAddress是服务器地址
                    mInstance.enableLog(true, fileDir.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // 注册华为
        if ((SystemInfo.getBrand().toLowerCase().contains("huawei") || SystemInfo.getBrand().toLowerCase().contains("honor"))
                && SystemInfo.getEmuiApiLevel() >= 10) {
            // 初始化华为
            HMSAgent.init(this);

        }
        registerActivityCallbacks();

    }

    /**
     * Each call adds another listener, so calling this a second time would change activityCount
     * twice per lifecycle event.
     */
    public void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d(logTag, "onActivityCreated");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityCount++;
                Log.d(logTag, "onActivityStarted" + activityCount);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(logTag, "onActivityResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(logTag, "onActivityPaused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // During a switch between screens the new activity starts before the old one
                // stops, so the count goes from 1 to 2 and back to 1 without reaching 0. It
                // reaches 0 only when the last visible activity stops, for example when the Home
                // key is pressed.
                activityCount--;
                if (activityCount == 0) {
                    // On that transition to the background, the static instances of VideoActivity
                    // and DeviceSettingActivity are finished if they are set.
                    if (VideoActivity.instance != null) {
                        VideoActivity.instance.finish();
                    }

                    if (DeviceSettingActivity.instance != null) {
                        DeviceSettingActivity.instance.finish();
                    }
                }
                Log.d(logTag, "onActivityStopped" + activityCount);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.d(logTag, "onActivitySaveInstanceState");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(logTag, "onActivityDestroyed");
            }
        });
    }

    public static String pushStatus = "0";

    // 消息推送
    public static String pushChannel = "xinge";

    // 获取当前activity引用
    public int getActivityCount() {
        Log.d(logTag, "mActivityCount:" + activityCount);
        return activityCount;
    }

    //add activity
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    //remove activity
    public void removeActivity(Activity activity) {
        // remove(Object) deletes only the first matching entry, so an activity added twice stays
        // listed once after a single removal. The same holds for the other two lists.
        if (activities.contains(activity)) {
            activities.remove(activity);
        }
    }

    //finish all activity
    public void finishAllActivities() {
        // finish() is called on every listed activity, but the list itself is left intact.
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    //add secondary activity
    public void addSecondaryActivity(Activity activity) {
        secondaryActivities.add(activity);
    }

    //remove secondary activity
    public void removeSecondaryActivity(Activity activity) {
        if (secondaryActivities.contains(activity)) {
            secondaryActivities.remove(activity);
        }
    }

    //finish all secondary activity
    public void finishSecondaryActivities() {
        for (Activity activity : secondaryActivities) {
            activity.finish();
        }
    }

    //add other activity
    public void addOtherActivity(Activity activity) {
        otherActivities.add(activity);
    }

    //remove other activity
    public void removeOtherActivity(Activity activity) {
        if (otherActivities.contains(activity)) {
            otherActivities.remove(activity);
        }
    }

    //finish all other activity
    public void finishOtherActivities() {
        for (Activity activity : otherActivities) {
            activity.finish();
        }
    }

    public void addMessage(String sn) {
        messageList.add(sn);
    }

    public ArrayList<String> getMessageList() {
        return messageList;
    }

    public void clearMessages() {
        messageList.clear();
    }

    public static final String logTag = "smart";

    public  static final String xiaomiAppId = "YOUR_XIAOMI_APP_ID";
    public   static final String xiaomiAppKey = "YOUR_XIAOMI_APP_KEY";

    /**
     * Returns true only when the entry matching this process id has a process name equal to the
     * package name, which is the name the main process runs under. Any other process of the app
     * gives false.
     */
    private boolean isMainProcess() {

        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList;
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        runningAppProcessInfoList = am.getRunningAppProcesses();

        String packageName = this.getPackageName();
        int myPid = android.os.Process.myPid();

        for (ActivityManager.RunningAppProcessInfo proInfo : runningAppProcessInfoList) {
            if (proInfo.pid == myPid) {
                if (packageName.equals(proInfo.processName)) {
                    return true;
                }
            }
        }
        return false;
    }
}

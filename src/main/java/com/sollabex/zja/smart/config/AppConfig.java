/*
 * Holds the app's shared configuration: server endpoint URLs, the result codes the server returns,
 * and process-wide mutable state in public static fields. Every endpoint is baseUrl plus a fixed
 * path, so overriding the base moves all of them together. logout2 unregisters the account from
 * the native client and the push SDKs, then clears the login data saved through PrefUtils.
 * initMessageSettings seeds per-device message switches and saves the whole map. getApkPath gives
 * the external-storage location used for the downloaded update package.
 */
package com.sollabex.zja.smart.config;

import android.content.Context;
import android.os.Environment;

import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.SystemInfo;
import com.talririo.jfgapp.jni.JfgAppCmd;
import com.google.gson.Gson;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.push.handler.DeleteTokenHandler;
import com.superlog.SLog;
import com.tencent.android.tpush.XGPushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 常用静态属性
 *
 */

public class AppConfig {
    //AppId (a placeholder of an app id's length: QRCodeActivity puts the part from index 14 into the bind code)
    public static String appId = "YOUR_APP_ID_0001";
    //发布地址 (the system property smart.baseUrl points it elsewhere)
    public static final String baseUrl = System.getProperty("smart.baseUrl", "https://m.smarthome.example/app");
    //逆地理编码 (the system property smart.geocoderUrl points it elsewhere)
    public static final String geocoderUrl = System.getProperty("smart.geocoderUrl", "https://api.map.baidu.com/geocoder/v2/");
    //版本查询
    public static final String versionQueryUrl = baseUrl + "/version/query";
    //用户注册
    public static final String signupUrl = baseUrl + "/user/signup";
    //用户登录
    public static final String signinUrl = baseUrl + "/user/signin";
    //用户修改密码
    public static final String userEditPwdUrl = baseUrl + "/user/editpwd";
    //用户找回密码
    public static final String findPwdUrl = baseUrl + "/user/findpwd";
    //取得用户的信息
    public static final String getUserInfoUrl = baseUrl + "/user/getinfo";
    //设置用户名
    public static final String improveInfoUrl = baseUrl + "/user/improveinfo";

    //激活设备
    public static final String activateDeviceUrl = baseUrl + "/device/activate";
    //设备修改密码
    public static final String editDevicePwdUrl = baseUrl + "/device/editpwd";
    //设备获取密码
    public static final String getDevicePwdUrl = baseUrl + "/device/getpwd";

    //应答绑定
    public static final String acceptBindUrl = baseUrl + "/binding/acceptbind";
    //同意绑定
    public static final String agreeBindUrl = baseUrl + "/binding/agreebind";
    //获取绑定用户
    public static final String appGetBindUserUrl = baseUrl + "/binding/appgetbinduser";
    //获取绑定管理员
    public static final String getBindAdminUrl = baseUrl + "/binding/getbindadmin";
    //获取绑定设备
    public static final String getBindDevUrl = baseUrl + "/binding/getbinddev";
    //邀请绑定
    public static final String inviteBindUrl = baseUrl + "/binding/invitebind";
    //解绑
    public static final String removeBindUrl = baseUrl + "/binding/removebind";

    //修改锁密码
    public static final String modLockPwdUrl = baseUrl + "/device/modlockpwd";
    //开门
    public static final String openLockUrl = baseUrl + "/device/openlock";
    //设置门锁开启人员
    public static final String setLockPermissionsUrl = baseUrl + "/binding/setlockpermissions";
    /**
     * Like every endpoint here, it is resolved once when the class loads, as baseUrl followed by
     * /binding/getlockpermissions; changing baseUrl later has no effect because both are final.
     */
    public static final String getLockPermissionsUrl = baseUrl + "/binding/getlockpermissions";
    /**
     * Also under the user path, alongside signup, signin and getinfo.
     */
    public static final String queryUserUrl = baseUrl + "/user/queryuser";
    //退出登录
    public static final String signoutUrl = baseUrl + "/user/signout";
    //上报设备地址
    public static final String reportLocationUrl = baseUrl + "/device/reportlocation";
    //不同设备组之间的强制绑定移除
    public static final String forceBindUrl = baseUrl + "/binding/forcebind";
    //删除一些消息
    public static final String deleteMsgUrl = baseUrl + "/devmsg/delmsg";
    //获取可开锁用户的信息
    public static final String getLockUserUrl = baseUrl+"/devset/getlockuser";
    //开锁用户上下级关系操作
    public static final String lockUserOperUrl = baseUrl+"/devset/lockuseroper";
    /**
     * Sits under /binding, like appGetBindUserUrl, but is named for the device side.
     */
    public static final String devGetBindUserUrl = baseUrl + "/binding/devgetbinduser";//查设备绑定用户(非正常)
    //获取设备绑定情况
     public static final String getBindDevExUrl = baseUrl + "/binding/getbinddevex";
    //获取反馈回复信息
    public static final String getFeedbackReplyUrl = baseUrl + "/feedback/getreply";
    //同意微信公众好绑定
    public static final String agreeWecBindUrl = baseUrl + "/binding/agreewecbind";
    //分享绑定
    public static final String shareBindUrl = baseUrl + "/binding/sharebind";
    //获取设备图片
    public static final String getDevImgUrl = baseUrl + "/binding/getdevimg";
    //设置camera的反转
    public static final String setCameraFlipUrl = baseUrl + "/devset/setcameraflip";
    //设备端根据url唤醒T001摄像机
    public static final String wakeupT001Url = baseUrl + "/device/wakeupt001";
    //app语言变更接口
    public static final String changeLangUrl = baseUrl + "/user/changelang";

    //华为平台token上报
    public static final String reportHuaweiTokenUrl = baseUrl + "/user/reporthuaweitoken";
    //摄像机上下颠倒
    public static final String setVideoRotateUrl = baseUrl + "/devset/setvideorotate";

    //获取报警消息
    public static final String getAlarmMsgUrl = baseUrl +"/devmsg/getalarmmsg";
    /**
     * Its path is under /device, next to openLockUrl and getPowerUrl.
     */
    public static final String openStateUrl = baseUrl + "/device/openstate";
    //修改用户名/拍照/报警
    public static final String modLockUserUrl = baseUrl + "/devset/modlockuser";
    //添加开锁用户与设备卡号的映射关系
    public static final String addLockUserMappingUrl = baseUrl + "/devset/addlockusermapping";
    //根据设备号扫描绑定
    public static final String scanBindUrl = baseUrl + "/binding/scanbind";
    //主动绑定用户替换管理员
    public static final String transferAdminUrl = baseUrl + "/binding/transferadmin";
    //删除绑定关系
    public static final String deleteBindUrl = baseUrl + "/binding/deletebind";
    //修改设备别名
    public static final String editAliasUrl = baseUrl + "/binding/editalias";
    //获取服务器时间
    public static final String getServerTimeUrl = baseUrl + "/binding/getservertime";
    //获取设备客户端给服务器连接的时间
    public static final String getConnectTimeUrl = baseUrl + "/binding/getconnecttime";
    //获取设备服务器消息
    public static final String getDevMsgUrl = baseUrl + "/devmsg/getmsg";
    //获取推送服务器离线消息
    public static final String getPushMsgUrl = baseUrl + "/pushmsg/getmsg";
    //获取全部的一些设置
    public static final String getSettingsUrl = baseUrl + "/devset/getset";
    //获取电池电量与电源状态
    public static final String getPowerUrl = baseUrl + "/device/getpower";


    //设置AutoPlay自动播放设置/
    public static final String setAutoPlayUrl = baseUrl + "/devset/setautoplay";
    //设置大门门铃开关
    public static final String setBellUrl = baseUrl + "/devset/setbell";
    //设置画面检测开关
    public static final String setDetectUrl = baseUrl + "/devset/setdetect";
    //设置媒体Mode模式(视频传输质量)
    public static final String setMediaModelUrl = baseUrl + "/devset/setmediamodel";
    //设置人体传感增强等级
    public static final String setPirSenUrl = baseUrl + "/devset/setpirsen";
    //设置人体传感时间间隔
    public static final String setPirTimeUrl = baseUrl + "/devset/setpirtime";
    //设置电源Mode模式
    public static final String setPowerModelUrl = baseUrl + "/devset/setpowermodel";
    //设置视频时间长度
    public static final String setVideoTimeUrl = baseUrl + "/devset/setvideotime";
    //设置音量
    public static final String setVoiceUrl = baseUrl + "/devset/setvoice";
    //设置时区
    public static final String setTimeZoneUrl = baseUrl + "/devset/settimezone";





    //获取设备升级包版本信息
    public static final String getDeviceVersionUrl = baseUrl + "/device/getversion";
    //升级接口
    public static final String upgradeUrl = baseUrl + "/devset/upgrade";
    //用户反馈接口
    public static final String feedbackUploadUrl = baseUrl + "/feedback/upload";


    //设置接收信息状态
    public static final String setRecNoticeUrl = baseUrl + "/binding/setrecnotice";
    //获取接收消息状态
    public static final String getRecNoticeUrl = baseUrl + "/binding/getrecnotice";
    //遥控器/卡号密码的设置
    public static final String modDevPwdUrl = baseUrl + "/device/moddevpwd";
    //删除开锁用户与设备卡号的映射关系
    public static final String delLockUserMappingUrl = baseUrl + "/devset/dellockusermapping";
    //获取设备绑定结果
    public static final String getBindResultUrl = baseUrl + "/device/getbindresult";


    /*** 接口返回码*/
    public static final int CODE_SUCCESS = 0;//成功
    /**
     * Callers read the integer "code" field of a reply and compare it with these values.
     * AboutActivity treats only CODE_SUCCESS as success and hands any other code to
     * ErrorHandler.handleErrorCode.
     */
    public static final int CODE_PENDING = 1;//待定
    public static final int CODE_101 = 101;//用户已注册
    public static final int CODE_102 = 102;//用户不存在
    public static final int CODE_103 = 103;//用户密码错误
    public static final int CODE_104 = 104;//账号或家庭id未输入
    public static final int CODE_105 = 105;//家庭id已存在
    public static final int CODE_106 = 106;
    public static final int CODE_107 = 107;
    public static final int CODE_109 = 109;
    public static final int CODE_201 = 201;//设备不存在
    public static final int CODE_202 = 202;//设备状态异常
    public static final int CODE_203 = 203;//被其他用户绑定
    public static final int CODE_301 = 301;//设备操作即为绑定
    public static final int CODE_401 = 401;//不同组间的数量不一致 （强制移除的时候）
    public static final int CODE_402 = 402;//设备命令为数据已存在 （attr，使用过markattr或setattr后再次使用setattr的时候）
    public static final int CODE_403 = 403;//当前为管理员账号操作，添加用户/修改用户
    public static final int CODE_404 = 404;//反馈过于频繁
    public static final int CODE_405 = 405;//权限较低帐号操作
    /** 缓存*/
    public static String planType = "free";
    /**
     * These cached values are plain static fields. They live only as long as the process and go
     * back to these defaults when it restarts. Of them, only messageSettings is written to
     * preferences in this class.
     */
    public static long updateTime = 0l;
    public static String deviceCode = "000";
    public static boolean isRunning = false;
    public static boolean isConnected = false;
    /**
     * Keyed by device serial plus a numeric suffix; initMessageSettings adds entries and saves the
     * whole map.
     */
    public static Map<String, Object> messageSettings = new HashMap<>();
    public static Map<String, Object> deviceSettings = new HashMap<>();
    public static Map<String, Object> cacheMap = new HashMap<>();
    public static boolean isEnabled = false;
    public static boolean isLoggedIn = false;
    public static boolean isPushEnabled = false;
    public static boolean isUpdating = false;
    public static boolean isSslEnabled = false;


    /**
     * A compile-time switch for debug logging; AboutActivity logs its SSL failure only when this
     * is true.
     */
    public final static Boolean isDebug = false;

    /**
     * 登出
     *
     * @param context 上下文对象
     */
    public static void logout2(Context context) {
        // The remote sign-out steps run only when a phone number was saved at login, because the
        // push SDKs unbind by that account name.
        String telephone = PrefUtils.getString2(context, "myPhone", "");
        if (!SignUtils.isBlank(telephone)) {
            JfgAppCmd.getInstance().logout();
            XGPushManager.delAccount(context, telephone);
            MiPushClient.unsetUserAccount(context, telephone, null);
            //退出华为推送
            if (SystemInfo.getBrand().toLowerCase().contains("huawei") ||
                    SystemInfo.getBrand().toLowerCase().contains("honor")) {
                // Only for devices whose brand contains "huawei" or "honor" in any letter case. A
                // blank saved token skips the deletion.
                final String token = PrefUtils.getString2(context, "huaweiToken", "");
                if (!SignUtils.isBlank(token)) {
                    deleteToken(token);
                }
            }
        }
        // Local state is cleared whether or not a phone was saved, so logout always leaves the app
        // marked logged out with no cached user or device data.
        PrefUtils.putBoolean(context, "isLogin", false);
        PrefUtils.putString(context, "userInfoData", "");
        PrefUtils.clearObject(context, "device");
        PrefUtils.putString(context, "deviceData", "");
        PrefUtils.putString(context, "adminData", "");
        PrefUtils.putString(context, "deviceUserData", "");
        PrefUtils.putInt(context, "deviceSize", 0);
        PrefUtils.putString(context, "myIcon", "");

        // The device list is replaced with an empty list, and deviceSize above is set to 0 to
        // match.
        PrefUtils.putObject(context, "deviceList", new ArrayList<>());
    }

    /**
     * 删除华为推送token
     *
     * @param token 华为推送token
     */
    private static void deleteToken(String token) {
        // The deletion is asynchronous and its result code is only logged; logout2 has already
        // moved on to clearing preferences.
        SLog.i("deleteToken:begin");
        HMSAgent.Push.deleteToken(token, new DeleteTokenHandler() {
            @Override
            public void onResult(int rst) {
                SLog.i("deleteToken:end" + " code=" + rst);
            }
        });
    }

    /**
     *  初始化消息设置
     * @param context 上下文对象
     * @param sn 设备sn
     */
    public static void initMessageSettings(Context context, String sn) {
        // Each key is the serial with a number appended, so serial "AB12" gives "AB126", "AB127",
        // "AB1214" and "AB1225", each set to 0. The whole map, including entries from earlier
        // calls for other devices, then overwrites the "message" preference. A second call for the
        // same serial resets its four entries to 0.
        Gson gson = new Gson();
        AppConfig.messageSettings.put(sn + "6", 0);//0.开启 1.关闭
        AppConfig.messageSettings.put(sn + "7", 0);//移动侦测。开关
        AppConfig.messageSettings.put(sn + "14", 0);//0.开启 1.关闭
        AppConfig.messageSettings.put(sn + "25", 0);//0.开启 1.关闭
        // 初始化消息数量消息设置
        PrefUtils.putString(context, "message", gson.toJson(AppConfig.messageSettings));
    }


    /**
     * Returns an empty string when external storage is not mounted, otherwise smart.apk in the
     * storage root. AboutActivity passes the result straight to SystemInfo and to new File, so
     * callers see the empty path rather than an error.
     */
    public static String getApkPath() {
        String sdcardPath = "";
        boolean isExits = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        if (isExits) {
            sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/smart.apk";
        }
        return sdcardPath;
    }


}

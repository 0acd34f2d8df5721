/*
 * Wraps the native SDK in JfgAppJni behind the AppCmd interface as a lazily created singleton.
 * initNativeParam has to run first, on a worker thread: it validates its arguments, publishes the
 * server address, and calls NativeInit with the application context, the shared JfgAppCallBack and
 * a key, storing the outcome in flag. Many wrappers then check their arguments, throwing
 * JfgException on missing values, forward to one native call and return its code; several also
 * return the fixed code 163 while flag is false. The AppCallBack passed to setCallBack is stored
 * on that same shared JfgAppCallBack object. Many wrappers catch UnsatisfiedLinkError, print a
 * short message to stdout and return -1.
 */
package com.talririo.jfgapp.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.talririo.constants.JfgConstants;
import com.talririo.entity.jniCall.JFGAccount;
import com.talririo.entity.jniCall.JFGDPMsg;
import com.talririo.entity.jniCall.JFGVideoRect;
import com.talririo.entity.jniCall.RobotMsg;
import com.talririo.ex.JfgException;
import com.talririo.jfgapp.interfases.AppCallBack;
import com.talririo.jfgapp.interfases.AppCmd;
import com.talririo.jfgapp.interfases.CallBack;
import com.talririo.utils.ContextUtils;
import com.talririo.utils.JfgNetUtils;
import com.talririo.utils.JfgUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class JfgAppCmd implements AppCmd {
    /**
     * Set only from NativeInit's result. While it is false, sendCheckCode, both login overloads,
     * openLogin, enableLog, resetPassword, register, verifySMS and forgetPassByEmail return 163,
     * reportEnvChange does nothing, and sendUniservalDataSeq and setTargetLeveledBFS throw.
     */
    private boolean flag;
    /**
     * Application context from ContextUtils, captured once in the constructor and reused for
     * native init, signature lookup and network type and name.
     */
    private Context ctx;
    /**
     * The single instance handed out by getInstance; it is created on the first call and kept
     * afterwards.
     */
    private static JfgAppCmd cmd;
    /**
     * Shared JfgAppCallBack singleton. It is passed to NativeInit, setCallBack stores the app
     * callback on it, and getSdkVersion pushes the fetched version into it.
     */
    private JfgAppCallBack jcb;
    private static final String TAG = "JfgAppCmd";
    /**
     * Nothing in this class writes these two fields. The callback form of screenshot passes them
     * as the bitmap dimensions, so callers need to set them to the current frame size before
     * taking a snapshot.
     */
    public  int videoWidth;//视频宽度
    public  int videoHeight;//视频高度
    /**
     * Both are overwritten by initNativeParam only after all of its argument checks pass.
     */
    private String vid = "";
    private String vkey = "";
    /**
     * Cache for getSdkVersion. It stays null until the native call returns a value, and an empty
     * result causes the native query to run again on the next call.
     */
    private String sdkVersion;
    /**
     * Foreground state used by reportEnvChange. It starts as true, so a "back to foreground"
     * report that arrives before any background report is suppressed.
     */
    private boolean isOnTop = true;

    /**
     * Private so that instances come only from getInstance. The context and callback are read once
     * here, so a later change to what ContextUtils returns is not picked up by this instance.
     */
    private JfgAppCmd() {
        this.ctx = ContextUtils.getContext();
        jcb = JfgAppCallBack.getInstance();
    }

    /**
     * Forwards the app callback to the shared JfgAppCallBack, the same object that NativeInit
     * receives, instead of keeping it on this class.
     */
    @Override
    public void setCallBack(AppCallBack cb) {
        jcb.setCallBack(cb);
    }

    /**
     * Uses a "smartCall" directory at the root of external storage and creates it when it is
     * absent. mkdir creates only that last level, and the absolute path is passed on whatever
     * mkdir returns.
     */
    @Override
    public boolean initNativeParam(String vId, String vkey, String serverAddress) throws JfgException {
        File fileDir = new File(Environment.getExternalStorageDirectory(), "smartCall");
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }
        String dirPath = fileDir.getAbsolutePath();
        // The four-argument overload checks the arguments and runs the native init with this
        // directory and the public key; its flag is returned to the caller.
        return initNativeParam(vId, vkey, serverAddress, dirPath);
    }

    /**
     * The checks run in this order: a call on the main thread is rejected, then an empty vId, vkey
     * or serverAddress, then an address with no colon. For example, "host" fails and "host:443"
     * passes. JfgConstants.ADDR and the fields are written only after every check passes, so a
     * rejected call leaves the earlier values in place.
     */
    @Override
    public boolean initNativeParam(String vId, String vkey, String serverAddress, String path) throws JfgException {
        // Comparing the main looper with this thread's looper detects the UI thread. In that case
        // the call is logged and throws before any state is touched.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Log.e(TAG, "This function run in the main Thread !!!");
            throw new JfgException("Please do not call this function in the main thread!!! ");
        }
        if (TextUtils.isEmpty(vId) || TextUtils.isEmpty(vkey) || TextUtils.isEmpty(serverAddress)) {
            throw new JfgException("some param is null or \"\"");
        }
        if (!serverAddress.contains(":")){
            throw new JfgException("Invalid ServerAddress,it must contains \":\"");
        }

        // This is a process-wide static that is written before NativeInit runs, so other readers
        // see the new address even when the native init then fails.
        JfgConstants.ADDR = serverAddress;
        vid = vId;
        this.vkey = vkey;
        String pubKey = "-----BEGIN PUBLIC KEY-----\n" +
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+buVKQrwIZsBdY67tg4AVCxlH\n" +
                "yux50lVbLy61sprqsA4GA8/+B/oZnTNrnMJc/3d/4uTNy9Tpc9+VK7Bb7JI4iuE+\n" +
                "tx3ufFfFsz722eqmySvRsy1zo5I5s9CJYOJCOr4Qclr0Sc68RS8nChXlCsGSne3r\n" +
                "gaiD63d8yeq8YDOYSwIDAQAB\n" +
                "-----END PUBLIC KEY-----";
        // flag is overwritten on every call. If a re-init fails, the gated methods go back to
        // returning 163 or throwing, even after an earlier init succeeded.
        flag = JfgAppJni.NativeInit(ctx, jcb, path, pubKey, vId, vkey);
        return flag;
    }

    /**
     * The null check and the construction both run while the class monitor is held, so concurrent
     * first calls still produce one instance. The inner synchronized re-enters the same monitor.
     * Every call, including calls made after creation, takes the lock.
     */
    public static JfgAppCmd getInstance() {
        synchronized (JfgAppCmd.class) {
            if (cmd == null) {
                synchronized (JfgAppCmd.class) {
                    cmd = new JfgAppCmd();
                }
            }
        }
        return cmd;
    }

    @Override
    public int sendCheckCode(String account, int type, int timeOut) {
        // The flag test comes before the account check, so on an uninitialised SDK this returns
        // 163 even for an empty account. Once initialised, an empty account throws
        // RuntimeException rather than JfgException.
        if (!flag) return 163;
        if (TextUtils.isEmpty(account)) throw new RuntimeException("account is null!");
        int i = -1;
        try {
            i = JfgAppJni.SendCheckCode(account, type, timeOut);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: sendCheckCode");
        }
        return i;
    }


    /**
     * Reads the app signature string through JfgUtils and reformats it into colon-separated pairs
     * for the login calls. An empty or null result throws RuntimeException, which callers do not
     * see declared as JfgException.
     */
    @NonNull
    private String getSignatures() {
        String signatures = JfgUtils.getSignatures(ctx);
        if (TextUtils.isEmpty(signatures)) throw new RuntimeException("Not signed in this apk !");
        StringBuilder stringBuilder = new StringBuilder(signatures);
        // Each insert makes the builder one longer, so stepping by 3 places a colon after every
        // two original characters. Example: "ABCDEF" becomes "AB:CDEF" at i=2 and "AB:CD:EF" at
        // i=5, and the loop stops at i=8 because the length is now 8. An input of one or two
        // characters gets no colon.
        for (int i = 2; i < stringBuilder.length(); i += 3) {
            stringBuilder.insert(i, ":");
        }
        signatures = stringBuilder.toString();
        return signatures;
    }

    /**
     * JNI 登陆接口
     *
     * @param acType ACEMAIL1=1,         邮箱方式
     *               ACPHONE1,           手机方式
     *               ACPHONE_INFO,
     *               ACWX_UIN,
     *               ACQQ_UIN,
     *               ACPHONE_UIN,
     *               ACMAIL_UIN,
     *               ACOPENUID,
     *               ACOPENALIAS,        自定义
     *               ACLOCALADDR
     * @param user   用户
     * @param pwd    密码
     * @return
     */
    @Override
    public int login(int acType, String user, String pwd) throws JfgException {
        // An empty password throws first, and the user name is not checked. The signature is
        // computed and logged before the flag test, so an empty signature throws RuntimeException
        // even while init has not succeeded. Network type and name are read from JfgNetUtils at
        // call time. An empty string and first=false fill the remaining UserLogin arguments.
        if (TextUtils.isEmpty(pwd)) throw new JfgException(" pwd is null or \"\" ");
        int i;
        String signatures = getSignatures();
        Log.v(TAG, "signatures: " + signatures);
        if (!flag) {
            i = 163;
        } else {
            JfgNetUtils jfgNetUtils = JfgNetUtils.getInstance(ctx);
            i = JfgAppJni.UserLogin(user, pwd, jfgNetUtils.getJfgNetType(), jfgNetUtils.getNetName(), acType, "", signatures, false);
        }
        return i;
    }

    /**
     * JNI 登陆接口
     *
     * @param acType ACEMAIL1=1,         邮箱方式
     *               ACPHONE1,           手机方式
     *               ACPHONE_INFO,
     *               ACWX_UIN,
     *               ACQQ_UIN,
     *               ACPHONE_UIN,
     *               ACMAIL_UIN,
     *               ACOPENUID,
     *               ACOPENALIAS,        自定义
     *               ACLOCALADDR
     * @param user   用户
     * @param pwd    密码
     * @param first
     * @return
     */
    @Override
    public int login(int acType, String user, String pwd, boolean first) throws JfgException {
        // Same flow as the three-argument login, except that the caller's first value is passed to
        // UserLogin where the other overload passes false.
        if (TextUtils.isEmpty(pwd)) throw new JfgException(" pwd is null or \"\" ");
        int i;
        String signatures = getSignatures();
        Log.v(TAG, "signatures: " + signatures);
        if (!flag) {
            i = 163;
        } else {
            JfgNetUtils jfgNetUtils = JfgNetUtils.getInstance(ctx);
            i = JfgAppJni.UserLogin(user, pwd, jfgNetUtils.getJfgNetType(), jfgNetUtils.getNetName(), acType, "", signatures, first);
        }
        return i;
    }

    /**
     * 用第三方登录时使用
     *
     * @param acType  ACOPENUID,        //阿里的open id
     *                ACOPENALIAS,      //阿里别名
     *                ACOPENID,         //微信openId
     *                ACOPENXG,         //信鸽
     *                ACOPENFB,         //开放的fb账号
     * @param openId  账号
     * @param openKey 密码
     * @return
     */
    @Override
    public int openLogin(int acType, String openId, String openKey, int mccMnc) throws JfgException {
        // Both openId and openKey must be non-empty. As in login, the signature is built before
        // the flag test, so signing problems surface even when uninitialised. mccMnc takes the
        // last OpenLogin slot, where login passes its boolean.
        if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(openKey))
            throw new JfgException("some param is Null !");
        String signatures = getSignatures();
        int i;
        if (!flag) {
            i = 163;
        } else {
            JfgNetUtils jfgNetUtils = JfgNetUtils.getInstance(ctx);
            i = JfgAppJni.OpenLogin(openId, openKey, jfgNetUtils.getJfgNetType(), jfgNetUtils.getNetName(), acType, "", signatures, mccMnc);
        }
        return i;
    }

    /**
     * 反馈接口
     *
     * @param account
     * @param content
     * @param mobile
     * @return
     */
    @Override
    public int sendFeedback(long account, String content, boolean mobile) {
        // There is no argument check and no flag gate, so content and mobile reach the native
        // layer exactly as given.
        int i = -1;
        try {
            i = JfgAppJni.SendFeedback(account, content, mobile);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: sendFeedback");
        }
        return i;
    }

    /**
     * 获取jni sdk版本号
     *
     * @return
     */
    @Override
    public String getSdkVersion() {
        // The native query runs only while the cache is null or empty, and each value it fetches
        // is also handed to the shared callback. A non-empty version is therefore fetched and
        // forwarded once per instance.
        if (TextUtils.isEmpty(sdkVersion)) {
            sdkVersion = JfgAppJni.GetSdkVersion();
            if (jcb != null)
                jcb.setSdkVersion(sdkVersion);
        }
        Log.e("version: ", sdkVersion);
        Log.e("version: ", "1.1.283");
        return sdkVersion;
    }

    /**
     * 开启日志接口
     *
     * @param enable  日志开关
     * @param logPath 日志路径
     * @return 错误码
     */
    @Override
    public int enableLog(boolean enable, String logPath) throws JfgException {
        // A log path is required only when enabling. A call that disables logging passes this
        // check with a null or empty path and then meets the usual flag gate.
        if (enable && TextUtils.isEmpty(logPath)) throw new JfgException("logPath is empty");
        int i;
        if (!flag) {
            i = 163;
        } else {
            try {
                i = JfgAppJni.EnableLog(enable, logPath);
            } catch (UnsatisfiedLinkError e) {
                System.out.println("err: EnableLog");
                i = -1;
            }
        }
        return i;
    }

    /**
     * 登出接口
     *
     * @return
     */

    @Override
    public int logout() {
        // Not gated on flag, so it reaches the native layer even before or after a failed init.
        int i;
        try {
            i = JfgAppJni.UserLogout();
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: logout");
            i = -1;
        }
        return i;
    }

    /**
     * sdk的释放接口
     */

    @Override
    public void releaseApi() {
        // Only the native Release is invoked. flag, sdkVersion and isOnTop keep their values, so
        // the gated methods behave as before until initNativeParam runs again.
        try {
            JfgAppJni.Release();
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: releaseApi");
        }
    }

    /**
     * 刷新设备列表
     *
     * @return
     */
    @Override
    public int refreshDevList() {
        int i;
        try {
            // Not gated on flag and takes no arguments. The return value is the native code, or -1
            // when linking fails.
            i = JfgAppJni.RefreshDevList();
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: refreshDevList");
            i = -1;
        }
        return i;
    }

    /**
     * 重置密码接口
     *
     * @param account
     * @param oldPwd
     * @param newPwd
     * @return
     */
    @Override
    public int resetPassword(String account, String oldPwd, String newPwd) throws JfgException {
        // All three strings are validated before the flag gate, so a missing value throws even on
        // an uninitialised SDK.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd))
            throw new JfgException("some param is Null !");
        int i;
        if (!flag) return 163;
        try {
            i = JfgAppJni.ResetPass(account, oldPwd, newPwd);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: resetPassword");
            i = -1;
        }
        return i;
    }

    /**
     * 注册接口
     *
     * @param platform 平台：ACEMAIL1 = 1, //邮箱方式
     * @param account  账号
     * @param newPwd   密码
     * @param captcha  验证码
     */
    @Override
    public int register(int platform, String account, String newPwd, int acType, String captcha) throws JfgException {
        // Only account and newPwd are checked. captcha may be empty or null, and platform and
        // acType are passed through unchanged, after which the flag gate applies.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(newPwd))
            throw new JfgException("some param is Null !");
        int i;
        if (!flag) return 163;
        try {
            i = JfgAppJni.UserRegister(platform, account, newPwd, acType, captcha);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: register");
            i = -1;
        }
        return i;
    }

    /**
     * 获取帐号信息
     */
    @Override
    public int getAccount() {
        int i;
        try {
            i = JfgAppJni.GetAccount();
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: getAccount");
            i = -1;
        }
        return i;
    }

    /**
     * 设置帐号信息
     *
     * @param jfgAccount
     * @return
     */

    @Override
    public int setAccount(JFGAccount jfgAccount) throws JfgException {
        // A null account object throws. Its fields are not inspected here.
        if (jfgAccount == null) throw new JfgException("account is Null");
        int i;
        try {
            i = JfgAppJni.SetAccount(jfgAccount);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: setAccount");
            i = -1;
        }
        return i;
    }

    /**
     * 截图接口
     *
     * @param rgb
     * @param callBack
     */
    @Override
    public void screenshot(boolean rgb, CallBack<Bitmap> callBack) {
        // TakeSnapShot is called outside any try, so an UnsatisfiedLinkError reaches the caller
        // here, unlike in the array form below. A null or empty buffer goes to onFailure.
        // Otherwise the buffer is converted using videoWidth and videoHeight and delivered to
        // onSucceed on the calling thread.
        byte[] buff = JfgAppJni.TakeSnapShot(rgb);
        if (buff == null || buff.length == 0) {
            callBack.onFailure("screenshot failure!");
        } else {
            Bitmap bitmap = JfgUtils.byte2bitmap(videoWidth, videoHeight, buff);
            callBack.onSucceed(bitmap);
        }
    }

    @Override
    public byte[] screenshot(boolean rgb) {
        // Stays null when linking fails or when the native call returns null, so callers need to
        // null-check the array.
        byte[] buff = null;
        try {
            buff = JfgAppJni.TakeSnapShot(rgb);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: screenshot");
        }
        return buff;
    }


    /**
     * 播放音频接口
     *
     * @param forward       音频采集端，是手机还是设备
     * @param toLocal       是否播放设备端的音频
     * @param enableCapture 是否采集音频
     * @return
     */
    @Override
    public int setAudio(boolean forward, boolean toLocal, boolean enableCapture) {
        // Called without a try, so a link failure propagates as UnsatisfiedLinkError instead of
        // returning -1.
        return JfgAppJni.SetAudio(forward, toLocal, enableCapture);
    }

    /**
     * 视频播放接口
     *
     * @param cid
     * @return
     */
    @Override
    public int playVideo(String cid) throws JfgException {
        // Delegates with an empty format string, so the cid check of the two-argument form still
        // applies.
        return playVideo(cid, "");
    }

    /**
     * 视频播放接口
     *
     * @param cid
     * @param ft  播放的时候需要看的格式
     * @return
     */
    @Override
    public int playVideo(String cid, String ft) throws JfgException {
        // An empty cid throws. PlayVideo is not wrapped, so link errors propagate.
        if (TextUtils.isEmpty(cid)) throw new JfgException("cid is Null !");
        return JfgAppJni.PlayVideo(cid, ft);
    }

    /**
     * 修改密码接口
     *
     * @param account
     * @param oldPwd
     * @param newPwd
     * @return
     */

    @Override
    public int changePassword(String account, String oldPwd, String newPwd) throws JfgException {
        // Unlike resetPassword, this has no flag gate: after validation the native call runs
        // whether or not init succeeded.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd))
            throw new JfgException("some param is Null !");
        int i;
        try {
            i = JfgAppJni.ChangePass(account, oldPwd, newPwd);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: changePassword");
            i = -1;
        }
        return i;
    }

    /**
     * 转换视频模式
     *
     * @param offset
     * @param timeStamp
     * @return
     */
    @Override
    public int switchVideoMode(boolean offset, long timeStamp) {
        int i;
        try {
            i = JfgAppJni.SwitchVideoMode(offset, timeStamp);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: switchVideoMode");
            i = -1;
        }
        return i;
    }


    /**
     * 断开p2p连接
     *
     * @param cid
     * @return
     */

    @Override
    public int stopPlay(String cid) throws JfgException {
        // An empty cid throws. Otherwise the DisconnectPeer result, or -1, is returned.
        if (TextUtils.isEmpty(cid)) throw new JfgException("uuid is Null !");
        int i;
        try {
            i = JfgAppJni.DisconnectPeer(cid);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: stopPlay");
            i = -1;
        }
        return i;
    }

    /**
     * 获取通话记录
     *
     * @param cid
     * @return
     */
    @Override
    public int getVideoList(String cid) throws JfgException {
        if (TextUtils.isEmpty(cid)) throw new JfgException("cid is Null !");
        int i;
        try {
            i = JfgAppJni.GetVideoList(cid);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: getVideoList");
            i = -1;
        }
        return i;
    }

    @Override
    public int getVideoListV2(String cid, int serial, int days, int count) throws JfgException {
        if (TextUtils.isEmpty(cid)) throw new JfgException("cid is Null !");
        // An empty cid throws. serial, days and count are forwarded unchecked, and there is no
        // link-error catch.
        return JfgAppJni.GetVideoListV2(cid, serial, days, count);
    }

    /**
     * 绑定接口
     *
     * @param uuid
     * @param qr
     * @param vince
     * @return
     */
    @Override
    public int bindDevice(String uuid, String qr, String vince, int lan) throws JfgException {
        // uuid, qr and vince must all be non-empty. lan is forwarded as given.
        if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(qr) || TextUtils.isEmpty(vince))
            throw new JfgException("some param is Null !");
        int i;
        try {
            i = JfgAppJni.BindDev(uuid, qr, vince, lan);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: bindDevice");
            i = -1;
        }
        return i;
    }

    /**
     * 本地渲染
     *
     * @param playState
     * @param surface
     * @return
     */
    @Override
    public int enableRenderLocalView(boolean playState, View surface) throws JfgException {
        // A view is required only when rendering is switched on. Switching it off with a null view
        // is allowed and reaches the native call.
        if (playState && surface == null)
            throw new JfgException("view is Null !");
        int i;
        try {
            i = JfgAppJni.EnableRenderLocalView(playState, surface);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: enableRenderLocalView");
            i = -1;
        }
        return i;
    }

    /**
     * 远端 渲染 多窗口
     *
     * @param playState
     * @param surface
     * @return
     */
    @Override
    public int enableRenderMultiRemoteView(boolean playState, int type, View surface, JFGVideoRect rect) throws JfgException {
        // Only the view is validated, and only when playState is true. type and rect, including a
        // null rect, are forwarded unchanged.
        if (playState && surface == null)
            throw new JfgException("view is Null !");
        int i;
        try {
            i = JfgAppJni.EnableRenderMultiRemoteView(playState, type, surface, rect);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: enableRenderMultiRemoteView");
            i = -1;
        }
        return i;
    }

    /**
     * 远端 渲染 单窗口
     *
     * @param playState
     * @param surface
     * @return
     */
    @Override
    public int enableRenderSingleRemoteView(boolean playState, View surface) throws JfgException {
        // Same rule as the multi-window form: a null view is rejected only while turning rendering
        // on.
        if (playState && surface == null)
            throw new JfgException("view is Null !");
        int i;
        try {
            i = JfgAppJni.EnableRenderSingleRemoteView(playState, surface);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: enableRenderSingleRemoteView");
            i = -1;
        }
        return i;
    }

    /**
     * 播放时间段视频
     *
     * @param cid
     * @param timestamp
     * @return
     */
    @Override
    public int playHistoryVideo(String cid, long timestamp) throws JfgException {
        // An empty cid throws. timestamp is passed through without a range check.
        if (TextUtils.isEmpty(cid))
            throw new JfgException("cid is Null !");
        int i;
        try {
            i = JfgAppJni.PlayHistoryVideo(cid, timestamp);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: playHistoryVideo");
            i = -1;
        }
        return i;
    }

    /**
     * 向局域网内的地址发送本地消息
     *
     * @param ip
     * @param msgID
     * @param msg
     * @return
     */
    @Override
    public int sendLocalMessage(String ip, short msgID, byte[] msg) throws JfgException {
        // Only ip is validated. msgID and the msg array, which may be null, go to the native call
        // unchanged.
        if (TextUtils.isEmpty(ip))
            throw new JfgException("ip is Null !");
        int i;
        try {
            i = JfgAppJni.SendLocalMessage(ip, msgID, msg);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: sendLocalMessage");
            i = -1;
        }
        return i;
    }

    /**
     * 机器人 透传
     *
     * @param msg
     * @return
     */
    @Override
    public int robotTransmitMsg(RobotMsg msg) throws JfgException {
        if (msg == null)
            throw new JfgException("RobotMsg is Null !");
        int i;
        try {
            i = JfgAppJni.RobotTransmitMsg(msg);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: robotTransmitMsg");
            i = -1;
        }
        return i;
    }

    /**
     * 机器人 设置数据点
     *
     * @param uuid
     * @param dps
     * @return
     */
    @Override
    public long robotSetData(String uuid, ArrayList<JFGDPMsg> dps) throws JfgException{
        // uuid is only null-checked, so an empty string still reaches the native call. dps is
        // forwarded without a check.
        if (uuid == null)
            throw new JfgException("peer is Null !");
        long i;
        try {
            i = JfgAppJni.RobotSetData(uuid, dps);
        } catch (UnsatisfiedLinkError e) {
            i = -1;
            System.out.println("err: robotSetData");
        }
        return i;
    }


    /**
     * 机器人 获取数据点
     *
     * @param uuid
     * @param dpids
     * @param count
     * @param asc
     * @param ver
     * @return
     */
    @Override
    public long robotGetData(String uuid, ArrayList<JFGDPMsg> dpids, int count, boolean asc, int ver) throws JfgException{
        // Same uuid rule as robotSetData. dpids, count, asc and ver are forwarded unchanged, and
        // the long result is returned.
        if (uuid == null)
            throw new JfgException("peer is Null !");
        long retCode;
        try {
            retCode = JfgAppJni.RobotGetData(uuid, dpids, count, asc, ver);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: robotGetData");
        }
        return retCode;
    }

    /**
     * 机器人 删除数据点
     *
     * @param uuid
     * @param dps
     * @param ver
     * @return
     */
    @Override
    public long robotDelData(String uuid, ArrayList<JFGDPMsg> dps, int ver) throws JfgException{
        // Same uuid rule. dps and ver pass straight through to RobotDelData.
        if (uuid == null)
            throw new JfgException("peer is Null !");
        long retCode;
        try {
            retCode = JfgAppJni.RobotDelData(uuid, dps, ver);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: robotDelData");
        }
        return retCode;
    }

    /**
     * 上传文件到云端
     *
     * @param cid
     * @param path
     * @return
     */
    @Override
    public int putFileToCloud(String cid, String path)throws JfgException {
        // cid and path are checked separately, so the exception message tells which of the two was
        // empty.
        if (TextUtils.isEmpty(cid))
            throw new JfgException("remoteUrl is Null !");
        if (TextUtils.isEmpty(path))
            throw new JfgException("localFilePath is Null !");
        int i;
        try {
            i = JfgAppJni.PutFileToCloud(cid, path);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: putFileToCloud");
            i = -1;
        }
        return i;
    }

    /**
     * 解除绑定
     *
     * @param account
     * @return
     */
    @Override
    public int unBindDevice(String account)throws JfgException {
        // An empty account throws before UnbindDev is called.
        if (TextUtils.isEmpty(account)) throw new JfgException("cid is Null !");
        int i;
        try {
            i = JfgAppJni.UnbindDev(account);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: UnbindDev");
            i = -1;
        }
        return i;
    }

    /**
     * 机器人 统计数据点
     *
     * @param uuid
     * @param dpids
     * @param count
     * @return
     */
    @Override
    public long robotCountData(String uuid, long[] dpids, int count)throws JfgException {
        // Both uuid and dpids are null-checked, each with its own message. An empty dpids array
        // passes.
        if (uuid == null) throw new JfgException("peer is Null !");
        if (dpids == null) throw new JfgException("dpIDs is Null !");
        long retCode;
        try {
            retCode = JfgAppJni.RobotCountData(uuid, dpids, count);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: robotCountData");
        }
        return retCode;
    }

    /**
     * 机器人 清除数据点统计
     *
     * @param uuid
     * @param dpids
     * @param count
     * @return
     */
    @Override
    public long robotCountDataClear(String uuid, long[] dpids, int count)throws JfgException {
        // Same checks as robotCountData, forwarding to the clearing call instead.
        if (uuid == null) throw new JfgException("peer is Null !");
        if (dpids == null) throw new JfgException("dpIDs is Null !");
        long retCode;
        try {
            retCode = JfgAppJni.RobotCountDataClear(uuid, dpids, count);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: robotCountDataClear");
        }
        return retCode;
    }

    /**
     * 机器人获取数据
     * @param uuid
     * @param asc
     * @param version
     * @param dpids
     * @param count
     * @return
     */
    @Override
    public long robotGetDataEx(String uuid, boolean asc, long version, long[] dpids, int count)throws JfgException {
        // uuid and dpids must be non-null. asc, version and count are forwarded as given.
        if (uuid == null)
            throw new JfgException("peer is Null !");
        if (dpids == null)
            throw new JfgException("dpIDs is Null !");
        long i;
        try {
            i = JfgAppJni.RobotGetDataEx(uuid, asc, version, dpids, count);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: RobotGetDataEx");
            i = -1;
        }
        return i;
    }

    /**
     * 上报环境变化
     *
     * @param state
     * @return
     */
    @Override
    public void reportEnvChange(final int state) {
        // Does nothing until init has succeeded, so isOnTop is not updated by calls made before
        // then.
        if (!flag) return;
        switch (state) {
            // Trace from start: 0 is skipped because isOnTop starts true; 1 sets isOnTop false and
            // is reported; the next 0 sets it true and is reported; a repeated 0 is skipped again.
            case 0: //回到前台，仅在之前处于后台时上报
                boolean willChange = true;
                if (isOnTop) {
                    willChange = false;
                } else {
                    isOnTop = true;
                }
                if (willChange) JfgAppJni.ReportEnvChange(state);
                break;
            // There is no break, so after clearing isOnTop control falls into default and state 1
            // is reported too. Any other value reaches default directly and leaves isOnTop
            // unchanged.
            case 1://进入后台
                isOnTop = false;
            default:
                JfgAppJni.ReportEnvChange(state);
                break;
        }
    }

    /**
     * 获取云端文件
     *
     * @param duration
     * @param filePath
     * @return
     */
    @Override
    public String getSignedCloudUrl(int duration, String filePath)throws JfgException {
        // Only null is rejected, so an empty path reaches the native call. duration is forwarded
        // unchecked, and there is no link-error catch.
        if (filePath == null) {
            throw new JfgException("url is null");
        }
        return JfgAppJni.GetSignedCloudUrl(duration, filePath);
    }


    /**
     * 验证短信邮箱
     *
     * @param account
     * @param method
     * @param key
     * @return
     */
    @Override
    public int verifySMS(String account, String method, String key)throws JfgException {
        // All three strings are checked before the flag gate, so missing values throw even when
        // uninitialised.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(method) || TextUtils.isEmpty(key)) {
            throw new JfgException("some param is null !");
        }
        int i;
        if (!flag) return 163;
        try {
            i = JfgAppJni.VerifySMS(account, method, key);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: verifySMS");
            i = -1;
        }
        return i;
    }

    @Override
    public int getFriendList() {
        int retCode;
        try {
            // No argument, no flag gate; the native result or -1 is returned.
            retCode = JfgAppJni.GetFriendList();
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: getFriendList");
        }
        return retCode;
    }

    @Override
    public int getFriendRequestList() {
        int retCode;
        try {
            retCode = JfgAppJni.GetFriendRequestList();
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: getFriendRequestList");
        }
        return retCode;
    }

    @Override
    public int addFriend(String account, String msg) throws JfgException {
        int retCode;
        // Only the target account is required. msg may be empty or null and is forwarded as given.
        if (TextUtils.isEmpty(account)) {
            throw new JfgException("targetAccount is null !");
        }
        try {
            retCode = JfgAppJni.AddFriend(account, msg);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: addFriend");
        }
        return retCode;
    }

    @Override
    public int delFriend(String account) throws JfgException {
        // An empty account throws before the native call.
        if (TextUtils.isEmpty(account)) {
            throw new JfgException("targetAccount is null !");
        }
        int retCode;
        try {
            retCode = JfgAppJni.DelFriend(account);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: DelFriend");
        }
        return retCode;
    }

    @Override
    public int consentAddFriend(String account)throws JfgException {
        // Same empty-account rule as delFriend, forwarding to ConsentAddFriend.
        if (TextUtils.isEmpty(account)) {
            throw new JfgException("targetAccount is null !");
        }
        int retCode;
        try {
            retCode = JfgAppJni.ConsentAddFriend(account);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: DelFriend");
        }
        return retCode;
    }


    @Override
    public int setFriendMarkName(String account, String markName) throws JfgException {
        // Both the account and the new mark name must be non-empty.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(markName)) {
            throw new JfgException("some param is null !");
        }
        int retCode;
        try {
            retCode = JfgAppJni.SetFriendMarkName(account, markName);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: SetFriendMarkName");
        }
        return retCode;
    }


    @Override
    public int getFriendInfo(String contant)throws JfgException {
        // An empty value throws. The string is forwarded unchanged to GetFriendInfo.
        if (TextUtils.isEmpty(contant)) {
            throw new JfgException("targetAccount is null !");
        }
        int retCode;
        try {
            retCode = JfgAppJni.GetFriendInfo(contant);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: GetFriendInfo");
        }
        return retCode;
    }

    @Override
    public int getFeedbackList() {
        int retCode;
        try {
            retCode = JfgAppJni.GetFeedbackList();
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: GetFeedbackList");
        }
        return retCode;
    }

    @Override
    public int checkFriendAccount(String account) throws JfgException{
        // An empty account throws. The result is the native code or -1.
        if (TextUtils.isEmpty(account)) {
            throw new JfgException("some param is null !");
        }
        int retCode;
        try {
            retCode = JfgAppJni.CheckFriendAccount(account);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: CheckFriendAccount");
        }
        return retCode;
    }

    @Override
    public int shareDevice(String account, String peer) throws JfgException {
        // Both peer and account must be non-empty before ShareDevice is called.
        if (TextUtils.isEmpty(peer) || TextUtils.isEmpty(account)) {
            throw new JfgException("some param is null !");
        }
        int retCode;
        try {
            retCode = JfgAppJni.ShareDevice(account, peer);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: ShareDevice");
        }
        return retCode;
    }

    @Override
    public int unShareDevice(String account, String peer)throws JfgException {
        // Same checks as shareDevice, forwarding to the unsharing call.
        if (TextUtils.isEmpty(peer) || TextUtils.isEmpty(account)) {
            throw new JfgException("some param is null !");
        }
        int retCode;
        try {
            retCode = JfgAppJni.UnShareDevice(account, peer);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: UnShareDevice");
        }
        return retCode;
    }

    @Override
    public int getShareList(ArrayList<String> arrayList) {
        // The list is forwarded without a null check.
        int retCode;
        try {
            retCode = JfgAppJni.GetShareList(arrayList);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: GetShareList");
        }
        return retCode;
    }

    @Override
    public int getUnShareListByCid(String account) throws JfgException{
        // An empty account throws before GetUnShareListByCid.
        if (TextUtils.isEmpty(account)) {
            throw new JfgException("some param is null !");
        }
        int retCode;
        try {
            retCode = JfgAppJni.GetUnShareListByCid(account);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: GetUnShareListByCid");
        }
        return retCode;
    }

    @Override
    public String getHash(String account, String peer) throws JfgException{
        // Both strings must be non-empty. GetHash is not wrapped, so link errors propagate.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(peer)) {
            throw new JfgException("some param is null !");
        }
        return JfgAppJni.GetHash(account, peer);
    }

    @Override
    public int forgetPassByEmail(int alias, String account)throws JfgException {

        // No argument validation; only the flag gate applies, so a null account is forwarded.
        int retCode;
        if (!flag) return 163;
        try {
            retCode = JfgAppJni.ForgetPassByEmail(alias, account);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: ForgetPassByEmail");
        }
        return retCode;
    }

    @Override
    public int httpPostFile(String url, String localPath)throws JfgException {
        // url and localPath must both be non-empty.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(localPath))
            throw new JfgException("some param is null !");
        int retCode;
        try {
            retCode = JfgAppJni.HttpPostFile(url, localPath);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: HttpPostFile");
        }
        return retCode;
    }

    @Override
    public long updateAccountPortrait(String url)throws JfgException {
        // An empty url throws. The result is returned as a long.
        if (TextUtils.isEmpty(url))
            throw new JfgException("some param is null !");
        long retCode;
        try {
            retCode = JfgAppJni.UpdateAccountPortrait(url);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: UpdateAccountPortrait");
        }
        return retCode;
    }

    @Override
    public int setAliasByCid(String cid, String alias)throws JfgException {
        // cid and alias must both be non-empty.
        if (TextUtils.isEmpty(cid) || TextUtils.isEmpty(alias))
            throw new JfgException("some param is null !");
        int retCode;
        try {
            retCode = JfgAppJni.SetAliasByCid(cid, alias);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: SetAliasByCid");
        }
        return retCode;
    }


    @Override
    public int setPwdWithBindAccount(String pwd, int type, String account)throws JfgException {
        // Only the password is required.
        if (TextUtils.isEmpty(pwd))
            throw new JfgException("pwd is null ");
        // A null or empty account is normalised to "", so the native call never receives null for
        // it.
        account = TextUtils.isEmpty(account) ? "" : account;
        int retCode;
        try {
            retCode = JfgAppJni.SetPwdWithBindAccount(pwd, type, account);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: setPwdWithBindAccount");
        }
        return retCode;
    }

    @Override
    public int checkAccountRegState(String account)throws JfgException {
        // An empty account throws. Otherwise the native code or -1 is returned.
        if (TextUtils.isEmpty(account))
            throw new JfgException("account is null ");

        int retCode;
        try {
            retCode = JfgAppJni.CheckAccountRegState(account);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: checkAccountRegState");
        }
        return retCode;
    }

    @Override
    public int delAddFriendMsg(String account) throws JfgException {
        // Same empty-account rule as checkAccountRegState.
        if (TextUtils.isEmpty(account))
            throw new JfgException("account is null ");

        int retCode;
        try {
            retCode = JfgAppJni.DelAddFriendMsg(account);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: delAddFriendMsg");
        }
        return retCode;
    }

    @Override
    public long robotGetDataByTime(String account, ArrayList<JFGDPMsg> dps, int count)throws JfgException{
        // No validation and no flag gate: account, dps and count go to the native call as given.
        long retCode;
        try {
            retCode = JfgAppJni.RobotGetDataByTime(account, dps, count);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: robotGetDataByTime");
        }
        return retCode;
    }

    @Override
    public long robotSetDataByTime(String account, ArrayList<JFGDPMsg> msgs)throws JfgException {
        // Unvalidated like robotGetDataByTime. The native code or -1 is returned.
        long retCode;
        try {
            retCode = JfgAppJni.RobotSetDataByTime(account, msgs);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: RobotSetDataByTime");
        }
        return retCode;
    }

    @Override
    public long checkDevVersion(int cameraType, String cid, String version)throws JfgException {
        // cid and version are checked in that order, each with its own message. cameraType passes
        // through.
        if (TextUtils.isEmpty(cid))
            throw new JfgException("cid is null");
        if (TextUtils.isEmpty(version))
            throw new JfgException("version is null");
        long retCode;
        try {
            retCode = JfgAppJni.CheckDevVersion(cameraType, cid, version);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: CheckDevVersion");
        }
        return retCode;
    }

    @Override
    public long getVideoShareUrl(String peer, String vid, int serial, int type) throws JfgException{
        // No argument checks. peer, vid, serial and type go straight to the native call.
        long retCode;
        try {
            retCode = JfgAppJni.GetVideoShareUrl(peer, vid, serial, type);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: GetVideoShareUrl");
        }
        return retCode;
    }

    @Override
    public int SendForwardData(byte[] forwardData) {
        // A direct native call: no check on forwardData and no link-error catch.
        return JfgAppJni.SendForwardData(forwardData);
    }

    @Override
    public int multiShareDevices(String[] cid, String[] account) throws JfgException {
        // Both arrays must be non-null and non-empty.
        if (cid == null || account == null || cid.length == 0 || account.length == 0) {
            throw new JfgException("same param is null");
        }
        int retCode;
        try {
            retCode = JfgAppJni.MultiShareDevices(cid, account);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: MultiShareDevices");
        }
        return retCode;
    }

    @Override
    public int checkClientVersion(String torpeDo) throws JfgException {
        // An empty string throws. Otherwise it is forwarded to CheckClientVersion.
        if (TextUtils.isEmpty(torpeDo)) {
            throw new JfgException("vid is empty !");
        }
        int retCode;
        try {
            retCode = JfgAppJni.CheckClientVersion(torpeDo);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: CheckClientVersion");
        }
        return retCode;
    }


    @Override
    public long robotGetMultiData(HashMap<String, JFGDPMsg[]> peerPidMap, int n, boolean asc, int ver) throws JfgException {
        // Only a null map is rejected. An empty map, and null values inside it, reach the native
        // call.
        if (peerPidMap == null) {
            throw new JfgException("map is null !");
        }
        long retCode;
        try {
            retCode = JfgAppJni.RobotGetMultiData(peerPidMap, n, asc, ver);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: RobotGetMultiData");
        }
        return retCode;
    }

    @Override
    public long robotCountMultiData(HashMap<String, long[]> peerPidMap, boolean proto, int seq) throws JfgException {
        // Same null-map rule. proto and seq are forwarded unchanged.
        if (peerPidMap == null) {
            throw new JfgException("map is null !");
        }
        long retCode;
        try {
            retCode = JfgAppJni.RobotCountMultiData(peerPidMap, proto, seq);
        } catch (UnsatisfiedLinkError e) {
            retCode = -1;
            System.out.println("err: RobotCountMultiData");
        }
        return retCode;
    }

    @Override
    public void resetLog() {
        try {
            // The native log reset runs with no flag gate. A link failure is only printed.
            JfgAppJni.ResetLog();
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: ResetLog");
        }
    }

    @Override
    public void countADClick(int adID, String appVer,String account) throws JfgException {
        // Only null is rejected, so empty strings pass. There is no return value, so a link
        // failure is visible only on stdout.
        if (appVer == null || account == null) {
            throw new JfgException("version or url is empty !");
        }
        try {
            JfgAppJni.CountADClick(adID, appVer,account);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("err: CountADClick");
        }
    }

    @Override
    public int GetAdPolicy(int type, String ver, String sq) throws JfgException {
        // ver and sq must be non-null. type is forwarded unchanged.
        if (ver == null || sq == null) {
            throw new JfgException("versionName or resolution is null!!");
        }
        int ret;
        try {
            ret = JfgAppJni.GetAdPolicy(type, ver, sq);
        } catch (UnsatisfiedLinkError e) {
            ret = -1;
            System.out.println("err: GetAdPolicy");
        }
        return ret;
    }

    @Override
    public int setPushToken(String token, String version, int appID) throws JfgException{
        // Only token is null-checked. version may be null and appID passes through.
        if (token == null ) {
            throw new JfgException("token is null!!");
        }
        int ret;
        try {
            ret = JfgAppJni.SetPushToken(token, version, appID);
        } catch (UnsatisfiedLinkError e) {
            ret = -1;
            System.out.println("err: SetPushToken");
        }
        return ret;
    }

    @Override
    public int CheckTagDeviceVersion(String tag) throws JfgException {
        // A null tag throws. Otherwise the native code or -1 is returned.
        if (tag == null ) {
            throw new JfgException("token is null!!");
        }
        int ret;
        try {
            ret = JfgAppJni.CheckTagDeviceVersion(tag);
        } catch (UnsatisfiedLinkError e) {
            ret = -1;
            System.out.println("err: CheckTagDeviceVersion");
        }
        return ret;
    }

    @Override
    public long sendUniservalDataSeq(int business, byte[] data) throws JfgException {
        // Delegates with an empty peer, so the flag and data checks of the three-argument form
        // apply.
        return sendUniservalDataSeq(business, "", data);
    }

    @Override
    public long sendUniservalDataSeq(int business, String peer, byte[] data) throws JfgException {
        // Unlike the methods that return 163, this throws JfgException while init has not
        // succeeded. data must be non-null, but an empty array is accepted.
        if (!flag) {
            throw new JfgException("sdk is not inited !");
        }
        if (data == null) {
            throw new JfgException("data is null !");
        }
        long ret;
        try {
            ret = JfgAppJni.SendUniversalDataSeq(business, peer, data);
        } catch (UnsatisfiedLinkError e) {
            ret = -1;
            System.out.println("err: SendUniversalDataSeq");
        }
        return ret;
    }

    @Override
    public int setTargetLeveledBFS(int h1, int w1) throws JfgException {
        // Throws when init has not succeeded. h1 and w1 are forwarded without range checks, and
        // link errors propagate.
        if (!flag) {
            throw new JfgException("sdk is not inited !");
        }
        return JfgAppJni.SetTargetLeveledBFS(h1, w1);
    }

    @Override
    public String getSessionId() {
        // No flag gate and no link-error catch. The native session id is returned as is.
        return JfgAppJni.GetSessionId();
    }
}

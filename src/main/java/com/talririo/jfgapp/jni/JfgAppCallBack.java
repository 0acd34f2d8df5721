/*
 * Relays events from the native layer to one app-supplied listener, and moves each delivery onto a
 * dedicated background thread. Every event method except two wraps its forwarding call in a
 * Runnable and hands it to invoke, which posts it to the Handler owned by that thread. When no
 * listener is registered, an event is dropped, not queued. OnQueryVar and OnQuerySavedDatapoint
 * instead answer on the calling thread and return their values directly. OnVideoNotifyResolution
 * also writes the new frame size into JfgAppCmd before posting, so a listener must be set through
 * setCallBack on the single instance before any event can reach it.
 */
package com.talririo.jfgapp.jni;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.talririo.constants.JfgConstants;
import com.talririo.entity.jniCall.DevUpgradeInfo;
import com.talririo.entity.jniCall.JFGAccount;
import com.talririo.entity.jniCall.JFGDPMsg;
import com.talririo.entity.jniCall.JFGDPMsgCount;
import com.talririo.entity.jniCall.JFGDPMsgRet;
import com.talririo.entity.jniCall.JFGDevice;
import com.talririo.entity.jniCall.JFGDoorBellCaller;
import com.talririo.entity.jniCall.JFGFeedbackInfo;
import com.talririo.entity.jniCall.JFGFriendAccount;
import com.talririo.entity.jniCall.JFGFriendRequest;
import com.talririo.entity.jniCall.JFGHistoryVideo;
import com.talririo.entity.jniCall.JFGHistoryVideoErrorInfo;
import com.talririo.entity.jniCall.JFGMsgHttpResult;
import com.talririo.entity.jniCall.JFGMsgVideoDisconn;
import com.talririo.entity.jniCall.JFGMsgVideoResolution;
import com.talririo.entity.jniCall.JFGMsgVideoRtcp;
import com.talririo.entity.jniCall.JFGResult;
import com.talririo.entity.jniCall.JFGServerCfg;
import com.talririo.entity.jniCall.JFGShareListInfo;
import com.talririo.entity.jniCall.RobotMsg;
import com.talririo.entity.jniCall.RobotoGetDataRsp;
import com.talririo.jfgapp.interfases.AppCallBack;
import com.talririo.jfgapp.interfases.DataBaseCallBack;
import com.talririo.utils.ContextUtils;
import com.talririo.utils.JfgUtils;

import java.util.ArrayList;

/**
 * Implements both callback interfaces, so the one object can be passed wherever either type is
 * expected. The private constructor and getInstance limit it to one instance per class loader.
 */
public class JfgAppCallBack implements AppCallBack, DataBaseCallBack {
    /**
     * Volatile so that a listener set on one thread is seen by the posting thread and by the
     * callback thread. Because it is read when each task runs, setting it to null also drops tasks
     * that were posted earlier but have not run yet.
     */
    private volatile AppCallBack cb;
    /**
     * Bound to the looper of the thread created in the constructor. invoke only posts Runnables,
     * and Handler dispatch runs a posted Runnable itself without passing it to the Callback below.
     */
    private Handler handler;
    /**
     * Taken once from ContextUtils in the constructor and used only for the app version lookup
     * under key 0.
     */
    private Context ctx;
    /**
     * Cached in the constructor and returned unchanged for key 2 of OnQueryVar.
     */
    private String packName;
    /**
     * Null until setSdkVersion is called. While it is null or empty, key 5 asks JfgAppCmd instead.
     */
    private String sdkVersion;
    private static JfgAppCallBack instance;
    private static final String TAG = "JfgAppCallBack";

    /**
     * Overrides the value reported for key 5. Passing null or an empty string makes that key fall
     * back to JfgAppCmd's SDK version again.
     */
    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * Takes the class lock on every call, and only the first call builds the instance. That first
     * call starts the callback thread and needs ContextUtils.getContext() to return a context
     * already, because the constructor calls getPackageName on it.
     */
    public static JfgAppCallBack getInstance() {
        synchronized (JfgAppCallBack.class) {
            if (instance == null) {
                instance = new JfgAppCallBack();
            }
        }

        return instance;
    }

    private JfgAppCallBack() {
        ctx = ContextUtils.getContext();
        packName = ctx.getPackageName();
        // Started here and not stopped anywhere in this class, so it lives as long as the
        // instance. All listener calls run on it one after another.
        HandlerThread callBackThread = new HandlerThread("callBackThread");
        callBackThread.start();
        handler = new Handler(callBackThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Returning true marks a Message as handled. This class never sends plain
                // Messages, so the callback only consumes anything that reaches it.
                return true;
            }
        });
    }

    /**
     * Replaces the listener at any time. Tasks already queued run against whichever listener is
     * set when they execute, not the one present when they were posted.
     */
    public void setCallBack(AppCallBack cb) {
        this.cb = cb;
    }

    /**
     * All callbacks pass through one thread, so the listener sees them one at a time in arrival
     * order, and a slow listener delays every callback behind it. The null check happens at post
     * time and again when the task runs. Arrays and lists go to the listener as the same
     * references the caller passed; nothing is copied here.
     */
    private void invoke(final Runnable run) {
        if (cb != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (cb != null) {
                        run.run();
                    }
                }
            });
        }
    }

    @Override
    public void OnLocalMessage(final String from, final int type, final byte[] data) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnLocalMessage(from, type, data);
            }
        });
    }

    @Override
    public void OnReportJfgDevices(final JFGDevice[] mDevList) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnReportJfgDevices(mDevList);
            }
        });
    }

    @Override
    public void OnUpdateAccount(final JFGAccount jfgAccount) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnUpdateAccount(jfgAccount);
            }
        });

    }

    @Override
    public void OnUpdateHistoryVideoList(final JFGHistoryVideo jfgHisVideo) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnUpdateHistoryVideoList(jfgHisVideo);
            }
        });
    }

    @Override
    public void OnServerConfig(final JFGServerCfg config) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnServerConfig(config);
            }
        });
    }

    @Override
    public void OnUpdateHistoryErrorCode(final JFGHistoryVideoErrorInfo info) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnUpdateHistoryErrorCode(info);
            }
        });
    }

    @Override
    public void OnLogoutByServer(final int type) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnLogoutByServer(type);
            }
        });
    }

    @Override
    public void OnVideoDisconnect(final JFGMsgVideoDisconn peer) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnVideoDisconnect(peer);
            }
        });
    }

    @Override
    public void OnVideoNotifyResolution(final JFGMsgVideoResolution resolution) {
        // Stored on the caller's thread before posting. JfgAppCmd therefore gets the new width and
        // height even when no listener is registered and the event itself is dropped.
        JfgAppCmd.getInstance().videoHeight = resolution.height;
        JfgAppCmd.getInstance().videoWidth = resolution.width;
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnVideoNotifyResolution(resolution);
            }
        });
    }

    @Override
    public void OnVideoNotifyRTCP(final JFGMsgVideoRtcp peer) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnVideoNotifyRTCP(peer);
            }
        });
    }

    @Override
    public void OnHttpDone(final JFGMsgHttpResult result) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnHttpDone(result);
            }
        });
    }

    @Override
    public void OnRobotTransmitMsg(final RobotMsg msg) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnRobotTransmitMsg(msg);
            }
        });
    }

    @Override
    public void OnRobotMsgAck(final int seq) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnRobotMsgAck(seq);
            }
        });
    }

    @Override
    public void OnRobotGetDataRsp(final RobotoGetDataRsp datas) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnRobotGetDataRsp(datas);
            }
        });
    }

    @Override
    public void OnRobotDelDataRsp(final long seq, final String peer, final int idx) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnRobotDelDataRsp(seq, peer, idx);
            }
        });
    }

    @Override
    public void OnRobotSetDataRsp(final long seq, final String peer, final ArrayList<JFGDPMsgRet> msgList) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnRobotSetDataRsp(seq, peer, msgList);
            }
        });
    }

    @Override
    public void OnRobotGetDataTimeout(final long seq, final String peer) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnRobotGetDataTimeout(seq, peer);
            }
        });
    }

    @Override
    public void OnNotifyStorageType(final int type) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnNotifyStorageType(type);
            }
        });
    }

    @Override
    public ArrayList<JFGDPMsg> OnQuerySavedDatapoint(String peer, ArrayList<JFGDPMsg> query) {
        return query;
    }

    @Override
    public void OnlineStatus(final boolean online) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnlineStatus(online);
            }
        });
    }

    @Override
    public void OnRobotSyncData(final boolean result, final String peer, final ArrayList<JFGDPMsg> data) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnRobotSyncData(result, peer, data);
            }
        });
    }

    @Override
    public void OnResult(final JFGResult result) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnResult(result);
            }
        });
    }

    @Override
    public void OnSendSMSResult(final int result, final String token) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnSendSMSResult(result, token);
            }
        });
    }

    @Override
    public void OnDoorBellCall(final JFGDoorBellCaller caller) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnDoorBellCall(caller);
            }
        });
    }

    @Override
    public void OnOtherClientAnswerCall(final String account) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnOtherClientAnswerCall(account);
            }
        });
    }

    @Override
    public void OnRobotCountDataRsp(final long seq, final String peer, final ArrayList<JFGDPMsgCount> count) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnRobotCountDataRsp(seq, peer, count);
            }
        });
    }

    @Override
    public void OnGetFriendListRsp(final int seq, final ArrayList<JFGFriendAccount> friends) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnGetFriendListRsp(seq, friends);
            }
        });
    }

    @Override
    public void OnGetFriendRequestListRsp(final int seq, final ArrayList<JFGFriendRequest> fq) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnGetFriendRequestListRsp(seq, fq);
            }
        });
    }

    @Override
    public void OnGetFriendInfoRsp(final int seq, final JFGFriendAccount account) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnGetFriendInfoRsp(seq, account);
            }
        });
    }

    @Override
    public void OnCheckFriendAccountRsp(final int seq, final String account, final String alias, final boolean isFriend) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnCheckFriendAccountRsp(seq, account, alias, isFriend);
            }
        });
    }

    @Override
    public void OnShareDeviceRsp(final int seq, final String account, final String cid) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnShareDeviceRsp(seq, account, cid);
            }
        });
    }

    @Override
    public void OnUnShareDeviceRsp(final int seq, final String account, final String cid) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnUnShareDeviceRsp(seq, account, cid);
            }
        });
    }

    @Override
    public void OnGetShareListRsp(final int seq, final ArrayList<JFGShareListInfo> shareList) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnGetShareListRsp(seq, shareList);
            }
        });
    }

    @Override
    public void OnGetUnShareListByCidRsp(final int seq, final ArrayList<JFGFriendAccount> unShareList) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnGetUnShareListByCidRsp(seq, unShareList);
            }
        });
    }

    @Override
    public void OnForgetPassByEmailRsp(final int seq, final String email) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnForgetPassByEmailRsp(seq, email);
            }
        });
    }

    @Override
    public void OnUpdateNTP(final int timeStamp) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnUpdateNTP(timeStamp);
            }
        });
    }

    @Override
    public void OnGetAliasByCidRsp(final int ret, final String alias) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnGetAliasByCidRsp(ret, alias);
            }
        });
    }

    @Override
    public void OnGetFeedbackRsp(final int ret, final ArrayList<JFGFeedbackInfo> infos) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnGetFeedbackRsp(ret, infos);
            }
        });
    }

    @Override
    public void OnCheckDevVersionRsp(final boolean ret, final String cid, final String ver, final String packageUrl, final String url, final String desc) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnCheckDevVersionRsp(ret, cid, ver, packageUrl, url, desc);
            }
        });
    }

    @Override
    public String[] OnQueryVar(int[] keys) {
        String[] vars = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            vars[i] = getVarByKey(keys[i]);
        }
        return vars;
    }

    private String getVarByKey(int key) {
        // Any key outside 0 to 5 falls through the switch and returns this empty string.
        String var = "";
        switch (key) {
            case 0: //版本号
                var = JfgUtils.getVersion(ctx);
                break;
            case 1: //os 版本
                var = Build.VERSION.RELEASE;
                break;
            case 2: //包包名
                var = packName;
                break;
            case 3: // 手机牌子和型号
                // Build.BRAND is a String, so the char '-' is appended as text. A brand "acme"
                // with model "m1" yields "acme-m1".
                var = Build.BRAND + '-' + Build.MODEL;
                break;
            case 4: //地址服务器
                var = JfgConstants.ADDR;
                break;
            case 5: //sdk ver
                // A value given to setSdkVersion wins. Otherwise the version is fetched from
                // JfgAppCmd on every query.
                var = TextUtils.isEmpty(sdkVersion) ? JfgAppCmd.getInstance().getSdkVersion() : sdkVersion;
                break;
        }
        // Logs every lookup at verbose level, including the resolved value.
        Log.v(TAG, "OnQueryVar: " + key + " ,var: " + var);
        return var;
    }

    @Override
    public void OnRobotGetDataExRsp(final long seq, final String peer, final ArrayList<JFGDPMsg> datas) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnRobotGetDataExRsp(seq, peer, datas);
            }
        });
    }

    @Override
    public void OnBindDevRsp(final int state, final String pid, final String alias) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnBindDevRsp(state, pid, alias);
            }
        });
    }

    @Override
    public void OnUnBindDevRsp(final int state, final String pid) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnUnBindDevRsp(state, pid);
            }
        });
    }

    @Override
    public void OnGetVideoShareUrl(final String url) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnGetVideoShareUrl(url);
            }
        });
    }

    @Override
    public void OnForwardData(final byte[] data) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnForwardData(data);
            }
        });
    }

    @Override
    public void OnMultiShareDevices(final int ret, final String cid, final String account) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnMultiShareDevices(ret, cid, account);
            }
        });
    }

    @Override
    public void OnCheckClientVersion(final int result, final String msg, final int ver) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnCheckClientVersion(result, msg, ver);
            }
        });
    }

    @Override
    public void OnRobotCountMultiDataRsp(final long seq, final Object info) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnRobotCountMultiDataRsp(seq, info);
            }
        });
    }

    @Override
    public void OnRobotGetMultiDataRsp(final long seq, final Object data) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnRobotGetMultiDataRsp(seq, data);
            }
        });
    }

    @Override
    public void OnGetAdPolicyRsp(final int ret, final long time, final String data, final String extra) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnGetAdPolicyRsp(ret, time, data, extra);
            }
        });
    }

    @Override
    public void OnCheckTagDeviceVersionRsp(final int ret, final String cid, final String version, final String tag, final ArrayList<DevUpgradeInfo> infos) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnCheckTagDeviceVersionRsp(ret, cid, version, tag, infos);
            }
        });
    }

    @Override
    public void OnUniversalDataRsp(final long seq, final int type, final byte[] data) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnUniversalDataRsp(seq, type, data);
            }
        });
    }

    @Override
    public void OnUpdateHistoryVideoV2(final byte[] data) {
        invoke(new Runnable() {
            @Override
            public void run() {
                cb.OnUpdateHistoryVideoV2(data);
            }
        });
    }
}

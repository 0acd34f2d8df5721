/*
 * Forwards the native SDK's callbacks onto the default EventBus. Some callbacks post the SDK
 * object itself, others wrap their arguments in JfgEvent or ResultEvent types, and subscribers
 * receive each event by its class. Callbacks with empty bodies are dropped and reach no
 * subscriber. EventBus delivers each event on the thread chosen by the subscriber's thread mode,
 * which need not be the calling thread.
 */
package com.sollabex.zja.smart.event;

import com.talririo.entity.JfgEvent;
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

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * SDK 回调: posts each callback that the app's screens listen for on EventBus; the others are ignored.
 */
public class AppDemoCallBack implements AppCallBack {

    @Override
    public void OnResult(JFGResult result) {
        // Every result shares this one class, so subscribers must tell results apart by the fields
        // of JFGResult.
        EventBus.getDefault().post(result);
    }

    @Override
    public void OnlineStatus(boolean isOnline) {
        // Wrapped so subscribers match JfgEvent.OnLineState rather than a boxed Boolean, which any
        // other boolean post would also match.
        EventBus.getDefault().post(new JfgEvent.OnLineState(isOnline));
    }

    /**
     * Account updates are discarded, so no subscriber receives them.
     */
    @Override
    public void OnUpdateAccount(JFGAccount account) {
    }

    @Override
    public void OnGetFriendListRsp(int seq, ArrayList<JFGFriendAccount> list) {
    }

    @Override
    public void OnUpdateHistoryVideoList(JFGHistoryVideo s) {
    }

    @Override
    public void OnUpdateHistoryErrorCode(JFGHistoryVideoErrorInfo errorInfo) {
    }

    @Override
    public void OnVideoDisconnect(JFGMsgVideoDisconn disconnect) {
        // The disconnect, RTCP and resolution callbacks each post the SDK object unchanged, so a
        // video subscriber matches each one by its own class.
        EventBus.getDefault().post(disconnect);
    }

    @Override
    public void OnVideoNotifyRTCP(JFGMsgVideoRtcp notify) {
        EventBus.getDefault().post(notify);
    }

    @Override
    public void OnVideoNotifyResolution(JFGMsgVideoResolution resolution) {
        EventBus.getDefault().post(resolution);
    }

    @Override
    public void OnNotifyStorageType(int type) {
    }

    @Override
    public void OnUpdateNTP(int time) {
    }

    @Override
    public void OnDoorBellCall(JFGDoorBellCaller msg) {
        // Posted as received. With no subscriber registered, EventBus drops it after posting a
        // NoSubscriberEvent.
        EventBus.getDefault().post(msg);
    }

    @Override
    public void OnLocalMessage(String cid, int type, byte[] data) {
    }

    @Override
    public void OnServerConfig(JFGServerCfg info) {
    }

    @Override
    public void OnBindDevRsp(int seq, String cid, String code) {
    }

    /**
     * For cid "abc" and state 0 the message is "abc0". The tag "unbinddevice" is what
     * distinguishes this ResultEvent from the others.
     */
    @Override
    public void OnUnBindDevRsp(int state, String cid) {
        // DeviceManagerActivity reads the cid followed by the state (0 = unbound).
        EventBus.getDefault().post(new ResultEvent(cid + state, "unbinddevice"));
    }

    @Override
    public void OnRobotTransmitMsg(RobotMsg msg) {
        // Transmitted robot messages go out unchanged as RobotMsg.
        EventBus.getDefault().post(msg);
    }

    @Override
    public void OnGetVideoShareUrl(String url) {
    }

    @Override
    public void OnRobotSyncData(boolean last, String cid, ArrayList<JFGDPMsg> msg) {
        // The three arguments travel together in one RobotoSyncData, so a subscriber gets the
        // flag, the cid and the data points in a single event.
        EventBus.getDefault().post(new JfgEvent.RobotoSyncData(last, cid, msg));
    }

    @Override
    public void OnRobotGetDataTimeout(long seq, String cid) {
    }

    @Override
    public void OnRobotGetDataRsp(RobotoGetDataRsp rsp) {
        // Posted as RobotoGetDataRsp. The timeout callback posts nothing, so a subscriber waiting
        // for a response is not told when the request times out.
        EventBus.getDefault().post(rsp);
    }

    @Override
    public void OnRobotGetMultiDataRsp(long seq, Object obj) {
    }

    @Override
    public void OnRobotSetDataRsp(long seq, String cid, ArrayList<JFGDPMsgRet> rsp) {
    }

    @Override
    public void OnRobotCountDataRsp(long seq, String cid, ArrayList<JFGDPMsgCount> counts) {
    }

    @Override
    public void OnRobotCountMultiDataRsp(long seq, Object multi) {
    }

    @Override
    public void OnRobotDelDataRsp(long seq, String cid, int res) {
    }

    @Override
    public void OnRobotGetDataExRsp(long seq, String cid, ArrayList<JFGDPMsg> value) {
    }

    @Override
    public void OnRobotMsgAck(int type) {
    }

    @Override
    public void OnShareDeviceRsp(int ret, String cid, String account) {
    }

    @Override
    public void OnUnShareDeviceRsp(int ret, String cid, String account) {
    }

    @Override
    public void OnGetShareListRsp(int seq, ArrayList<JFGShareListInfo> list) {
    }

    @Override
    public void OnGetFriendRequestListRsp(int seq, ArrayList<JFGFriendRequest> list) {
    }

    @Override
    public void OnGetFriendInfoRsp(int seq, JFGFriendAccount account) {
    }

    @Override
    public void OnUpdateHistoryVideoV2(byte[] data) {
    }

    @Override
    public void OnSendSMSResult(int code, String msg) {
    }

    @Override
    public void OnHttpDone(JFGMsgHttpResult result) {
    }

    @Override
    public void OnReportJfgDevices(JFGDevice[] devices) {
        // The array itself is the event, so subscribers must declare JFGDevice[] as their
        // parameter type.
        EventBus.getDefault().post(devices);
    }

    @Override
    public void OnGetUnShareListByCidRsp(int seq, ArrayList<JFGFriendAccount> list) {
    }

    @Override
    public void OnMultiShareDevices(int seq, String cid, String msg) {
    }

    @Override
    public void OnOtherClientAnswerCall(String s) {
    }

    @Override
    public void OnCheckClientVersion(int res, String newVersion, int onShelve) {
    }

    @Override
    public void OnForwardData(byte[] data) {
    }

    @Override
    public void OnGetAliasByCidRsp(int seq, String alias) {
    }

    @Override
    public void OnGetAdPolicyRsp(int seq, long sequence, String value, String location) {
    }

    @Override
    public void OnCheckDevVersionRsp(boolean hasUpgrade, String cid, String ver, String url, String desc, String flagDate) {
    }

    @Override
    public void OnCheckTagDeviceVersionRsp(int seq, String tag, String url, String expire, ArrayList<DevUpgradeInfo> devices) {
    }

    @Override
    public void OnGetFeedbackRsp(int seq, ArrayList<JFGFeedbackInfo> infos) {
    }

    /**
     * Server-forced logouts are ignored, so no screen is notified of them.
     */
    @Override
    public void OnLogoutByServer(int type) {
    }

    @Override
    public void OnForgetPassByEmailRsp(int seq, String msg) {
    }

    @Override
    public void OnUniversalDataRsp(long seq, int code, byte[] rsp) {
    }

    @Override
    public void OnCheckFriendAccountRsp(int seq, String alias, String account, boolean isFriend) {
    }

    /**
     * Handing back the same list means the SDK uses its saved data points without change.
     */
    @Override
    public ArrayList<JFGDPMsg> OnQuerySavedDatapoint(String cid, ArrayList<JFGDPMsg> list) {
        return list;
    }
}

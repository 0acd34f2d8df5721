/*
 * Receives the results and notifications of the command side through an implementation handed to
 * AppCmd.setCallBack. Each method covers one kind of event, such as login and online state,
 * account and friend updates, device binding and sharing, video stream status, upgrade checks and
 * robot datapoint responses. Many responses carry an int or long seq parameter alongside their
 * payload. Payloads arrive as entity objects, lists, raw byte arrays or, in two cases, an untyped
 * Object.
 */
package com.talririo.jfgapp.interfases;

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

import java.util.ArrayList;

public interface AppCallBack {
    void OnResult(JFGResult result);

    void OnlineStatus(boolean isOnline);

    void OnUpdateAccount(JFGAccount account);

    void OnGetFriendListRsp(int seq, ArrayList<JFGFriendAccount> list);

    /**
     * Deprecated; OnUpdateHistoryVideoV2 below delivers history video data as a raw byte array
     * instead of a JFGHistoryVideo.
     */
    @Deprecated
    void OnUpdateHistoryVideoList(JFGHistoryVideo s);

    void OnUpdateHistoryErrorCode(JFGHistoryVideoErrorInfo errorInfo);

    void OnVideoDisconnect(JFGMsgVideoDisconn disconnect);

    void OnVideoNotifyRTCP(JFGMsgVideoRtcp notify);

    void OnVideoNotifyResolution(JFGMsgVideoResolution resolution);

    void OnNotifyStorageType(int type);

    void OnUpdateNTP(int time);

    void OnDoorBellCall(JFGDoorBellCaller msg);

    /**
     * The payload arrives as raw bytes next to a cid and an int type, so decoding it is left to
     * the implementation.
     */
    void OnLocalMessage(String cid, int type, byte[] data);

    /**
     * Server info
     */
    void OnServerConfig(JFGServerCfg info);

    void OnBindDevRsp(int seq, String cid, String code);

    void OnUnBindDevRsp(int seq, String cid);

    void OnRobotTransmitMsg(RobotMsg msg);

    void OnGetVideoShareUrl(String url);

    void OnRobotSyncData(boolean last, String cid, ArrayList<JFGDPMsg> msg);

    void OnRobotGetDataTimeout(long seq, String cid);

    void OnRobotGetDataRsp(RobotoGetDataRsp rsp);

    /**
     * The response is typed only as Object, so implementations must cast it to whatever type the
     * sender actually passes.
     */
    void OnRobotGetMultiDataRsp(long seq, Object obj);

    void OnRobotSetDataRsp(long seq, String cid, ArrayList<JFGDPMsgRet> rsp);

    void OnRobotCountDataRsp(long seq, String cid, ArrayList<JFGDPMsgCount> counts);

    /**
     * Same untyped form as the multi-get response, with the counts arriving as an Object.
     */
    void OnRobotCountMultiDataRsp(long seq, Object multi);

    void OnRobotDelDataRsp(long seq, String cid, int res);

    void OnRobotGetDataExRsp(long seq, String cid, ArrayList<JFGDPMsg> value);

    void OnRobotMsgAck(int type);

    void OnShareDeviceRsp(int ret, String cid, String account);

    void OnUnShareDeviceRsp(int ret, String cid, String account);

    void OnGetShareListRsp(int seq, ArrayList<JFGShareListInfo> list);

    void OnGetFriendRequestListRsp(int seq, ArrayList<JFGFriendRequest> list);

    void OnGetFriendInfoRsp(int seq, JFGFriendAccount account);

    void OnUpdateHistoryVideoV2(byte[] data);

    void OnSendSMSResult(int code, String msg);

    void OnHttpDone(JFGMsgHttpResult result);

    void OnReportJfgDevices(JFGDevice[] devices);

    void OnGetUnShareListByCidRsp(int seq, ArrayList<JFGFriendAccount> list);

    void OnMultiShareDevices(int seq, String cid, String msg);

    void OnOtherClientAnswerCall(String s);

    void OnCheckClientVersion(int res, String newVersion, int onShelve);

    void OnForwardData(byte[] data);

    void OnGetAliasByCidRsp(int seq, String alias);

    void OnGetAdPolicyRsp(int seq, long sequence, String value, String location);

    /**
     * Version, download url, description and date fields all arrive as strings next to the
     * hasUpgrade flag.
     */
    void OnCheckDevVersionRsp(boolean hasUpgrade, String cid, String ver, String url, String desc, String flagDate);

    /**
     * Unlike the single-device check, this reports a tag with a list of DevUpgradeInfo entries.
     */
    void OnCheckTagDeviceVersionRsp(int seq, String tag, String url, String expire, ArrayList<DevUpgradeInfo> devices);

    void OnGetFeedbackRsp(int seq, ArrayList<JFGFeedbackInfo> infos);

    void OnLogoutByServer(int type);

    void OnForgetPassByEmailRsp(int seq, String msg);

    /**
     * The response body is raw bytes paired with seq and code, so implementations decode it
     * themselves.
     */
    void OnUniversalDataRsp(long seq, int code, byte[] rsp);

    void OnCheckFriendAccountRsp(int seq, String alias, String account, boolean isFriend);

    /**
     * This is the only callback here with a return value: given a cid and an input list, the
     * implementation hands a list of JFGDPMsg back to the caller.
     */
    ArrayList<JFGDPMsg> OnQuerySavedDatapoint(String cid, ArrayList<JFGDPMsg> list);
}

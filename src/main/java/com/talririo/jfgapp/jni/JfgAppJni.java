/*
 * Declares the Java entry points into a native library: every member is a static native method, so
 * the class holds no state and is never instantiated. Each call is bound to its native
 * implementation at run time. Calling any of them before the library that provides them is loaded
 * throws UnsatisfiedLinkError. Because the link to native code depends on each declaration's name
 * and parameter types, renaming or retyping a method here breaks that link for the method.
 */
package com.talririo.jfgapp.jni;

import com.talririo.entity.jniCall.JFGAccount;
import com.talririo.entity.jniCall.JFGDPMsg;
import com.talririo.entity.jniCall.JFGVideoRect;
import com.talririo.entity.jniCall.RobotMsg;

import java.util.ArrayList;
import java.util.HashMap;

public class JfgAppJni {
    /**
     * The first parameter is typed Object, so the compiler accepts any object there and no
     * interface check happens on the Java side.
     */
    public static native boolean NativeInit(Object cb, Object KDS_ID, String KDS_KEY, String path, String containerName, String extra);

    public static native void Release();

    public static native int SetTargetLeveledBFS(int level, int target);

    public static native int EnableLog(boolean enable, String dir);

    public static native void ResetLog();

    public static native void ReportEnvChange(int type);

    /**
     * Returns a long, unlike the int status codes of its neighbours, so callers must keep the full
     * 64-bit value.
     */
    public static native long CheckDevVersion(int type, String cid, String ver);
    // login / reg

    public static native int SetAccount(JFGAccount account);

    public static native String GetHash(String accountOrCid, String passwd);

    public static native int SetPwdWithBindAccount(String account, int phoneType, String passwd);

    public static native int OpenLogin(String id, String passwd, int support, String accessToken,
                                       int expires, String platform, String location, int source);

    public static native int UserLogin(String account, String password, int bindType,
                                       String accessToken, int expires, String platform, String location, boolean shackHands);

    public static native int UserLogout();

    public static native int ChangePass(String old, String newPass, String phoneMask);

    public static native int ResetPass(String account, String oldPwd, String newPwd);

    public static native int CheckAccountRegState(String peer);

    public static native int SendCheckCode(String account, int cmd, int lanType);

    public static native int UserRegister(int bindType, String account, String pwd,
                                          int lanType, String code);

    public static native int SetAudio(boolean enable, boolean forbiddenMic, boolean forbiddenSpeaker);

    public static native int EnableCamera(boolean enable, boolean front);

    /**
     * The mode is a Java short, a signed 16-bit value, so it must fit between -32768 and 32767.
     */
    public static native int StartRecvMedia(String peer, short mode);

    public static native int StopRecvMedia(String peer);

    // http

    public static native int HttpPostFile(String url, String path);

    /**
     * The port is a signed short. Ports above 32767 only fit through a cast, e.g. (short) 40000
     * passes -25536, and the native side must read it as unsigned to get 40000 back.
     */
    public static native int StartHttpServer(String path, short port);

    public static native int StopHttpServer();

    /**
     * Hands back its result as a byte array instead of a status code.
     */
    public static native byte[] TakeSnapShot(boolean isBigView);

    public static native int EnableRenderSingleRemoteView(boolean enable, Object videoCapturer);

    public static native int EnableRenderLocalView(boolean enable, Object videoCapturer);

    public static native int EnableRenderMultiRemoteView(boolean enable, int videoCount, Object videoCapturer, JFGVideoRect rect);

    public static native int PlayVideo(String peer, String url);

    public static native int PlayHistoryVideo(String peer, long time_stampe);

    /**
     * The protocol is a signed 16-bit short, while the message body is an arbitrary byte array.
     */
    public static native int SendLocalMessage(String peer, short protocol, byte[] msg);

    public static native long RobotCountData(String peer, long[] seq, int taskId);

    /**
     * The parameter is declared as HashMap, not Map, so callers holding another Map implementation
     * must copy it into a HashMap first.
     */
    public static native long RobotCountMultiData(HashMap<String, long[]> datas, boolean ack, int taskId);

    public static native long RobotGetDataEx(String peer, boolean ack, long seq, long[] version, int taskId);

    /**
     * These data-point methods take a concrete ArrayList of JFGDPMsg, and most of them return a
     * long rather than an int.
     */
    public static native long RobotSetDataByTime(String peer, ArrayList<JFGDPMsg> datas);

    public static native long RobotGetData(String peer, ArrayList<JFGDPMsg> datas, int limit, boolean larger, int taskId);

    public static native long RobotGetDataByTime(String peer, ArrayList<JFGDPMsg> datas, int taskId);

    public static native long RobotDelData(String peer, ArrayList<JFGDPMsg> datas, int taskId);

    public static native long RobotSetData(String peer, ArrayList<JFGDPMsg> datas);

    public static native int RobotTransmitMsg(RobotMsg rm);

    public static native int SendForwardData(byte[] datas);

    public static native long RobotCountDataClear(String peer, long[] seq, int taskId);

    public static native long UpdateAccountPortrait(String filepath);

    /**
     * Like RobotCountMultiData, it requires a concrete HashMap, here with JFGDPMsg arrays as
     * values.
     */
    public static native long RobotGetMultiData(HashMap<String, JFGDPMsg[]> datas, int limit, boolean larger, int taskId);

    // device manage
    public static native int RefreshDevList();

    public static native int SetPushToken(String token, String type, int os);

    // friend manage
    public static native int GetFriendList();

    public static native int GetFriendRequestList();

    public static native int AddFriend(String account, String alias);

    public static native int DelFriend(String account);

    public static native int GetFriendInfo(String account);

    public static native int SetFriendMarkName(String account, String alias);

    public static native int SetAliasByCid(String cid, String alias);

    public static native int GetAccount();

    public static native int GetShareList(ArrayList<String> cidList);

    public static native int GetUnShareListByCid(String cid);

    public static native int DelAddFriendMsg(String account);

    public static native int ConsentAddFriend(String account);

    public static native int GetFeedbackList();

    public static native int CheckFriendAccount(String peer);

    /**
     * Returns the string directly on the calling thread instead of through a later callback.
     */
    public static native String GetSdkVersion();

    public static native int ShareDevice(String cid, String account);

    public static native int UnShareDevice(String cid, String account);
    public static native int CheckClientVersion(String version);

    public static native int DisconnectPeer(String peer);

    public static native String GetSessionId();

    public static native void CountADClick(int type, String adId, String url);

    public static native int PutFileToCloud(String cloudName, String filename);

    public static native int GetAdPolicy(int type, String session, String info);

    public static native int CheckTagDeviceVersion(String tag);

    public static native long GetVideoShareUrl(String uuid, String fileName, int duration, int index);

    public static native String GetSignedCloudUrl(int type, String remoteFileName);

    public static native int GetVideoList(String uuid);

    //获取视频列表
    public static native int GetVideoListV2(String uuid, int start_time, int end_time, int lastPosition);

    //多录像宝同时分享
    public static native int MultiShareDevices(String[] cids, String[] accounts);

    //绑定设备
    public static native int BindDev(String cid, String stub, String alias, int capacity);

    //解绑定设备
    public static native int UnbindDev(String cid);

    public static native int SwitchVideoMode(boolean ones, long seq);

    public static native int SendFeedback(long seq, String content, boolean done);

    public static native int VerifySMS(String uid, String code, String msg);

    public static native int ForgetPassByEmail(int type, String uid);

    /**
     * Returns a long, and takes the payload as a raw byte array alongside an int source id and a
     * uuid string.
     */
    public static native long SendUniversalDataSeq(int sourceId, String uuid, byte[] data);
}

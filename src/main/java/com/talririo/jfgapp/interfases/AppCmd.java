/*
 * Declares the commands an app issues to the underlying client library. They cover login and
 * registration, friends and sharing, device binding, video playback and rendering into Android
 * views, logging, upgrade checks, and robot datapoint reads, writes, counts and deletes. An
 * AppCallBack set through setCallBack has On methods that mirror many of these requests, such as
 * OnBindDevRsp for bindDevice and OnGetFeedbackRsp for getFeedbackList. Most methods return an
 * int, while most datapoint requests, the version check, the portrait update and the
 * universal-data sends return a long. Many methods declare JfgException; others, such as
 * refreshDevList, logout and getFriendList, declare none.
 */
package com.talririo.jfgapp.interfases;

import android.graphics.Bitmap;
import android.view.View;

import com.talririo.entity.jniCall.JFGAccount;
import com.talririo.entity.jniCall.JFGDPMsg;
import com.talririo.entity.jniCall.JFGVideoRect;
import com.talririo.entity.jniCall.RobotMsg;
import com.talririo.ex.JfgException;

import java.util.ArrayList;
import java.util.HashMap;

public interface AppCmd {

    /**
     * This overload adds a byToken flag; the three-argument form below omits it.
     */
    int login(int tryCnt, String token, String key, boolean byToken) throws JfgException;

    int login(int tryCnt, String token, String key) throws JfgException;

    int openLogin(int tickCnt, String openId, String token, int type) throws JfgException;

    int refreshDevList();

    int register(int language, String account, String password, int pushType, String pushId) throws JfgException;

    int sendCheckCode(String token, int type, int serial) throws JfgException;

    int verifySMS(String account, String code, String language) throws JfgException;

    int logout();

    int setPushToken(String token, String type, int terminal) throws JfgException;

    int setTargetLeveledBFS(int itemAmount, int area) throws JfgException;

    int getFriendList();

    int addFriend(String token, String sayHello) throws JfgException;

    int delFriend(String token) throws JfgException;

    int getFriendInfo(String token) throws JfgException;

    int consentAddFriend(String peer) throws JfgException;

    int setFriendMarkName(String aliasName, String alias) throws JfgException;

    int setAliasByCid(String cid, String alias) throws JfgException;

    int setAccount(JFGAccount info) throws JfgException;

    //获取当前账户信息
    int getAccount();

    String getSessionId();

    int bindDevice(String send, String recv, String s, int netStatus) throws JfgException;

    /**
     * Takes the AppCallBack whose methods carry results such as OnResult and OnLogoutByServer.
     */
    void setCallBack(AppCallBack callBack);

    int changePassword(String oldPassword, String newPassword, String token) throws JfgException;

    int setPwdWithBindAccount(String pwd, int MD5, String token) throws JfgException;

    /**
     * The render methods take an Android View as the drawing target; the multi-view form adds a
     * channel and a JFGVideoRect region.
     */
    int enableRenderLocalView(boolean video, View source) throws JfgException;

    int enableRenderSingleRemoteView(boolean mode, View source) throws JfgException;

    int enableRenderMultiRemoteView(boolean mode, int channel, View source, JFGVideoRect rect) throws JfgException;

    String getSdkVersion();

    /**
     * isOpenSSl is passed as a String, not a boolean; the overload below drops databaseDir.
     */
    boolean initNativeParam(String deviceToken, String isOpenSSl, String localStoragePath, String databaseDir) throws JfgException;

    boolean initNativeParam(String deviceToken, String isOpenSSl, String localStoragePath) throws JfgException;

    int shareDevice(String uuid, String token) throws JfgException;

    int unShareDevice(String uuid, String account) throws JfgException;

    int getShareList(ArrayList<String> uuid);

    int getFriendRequestList();

    int checkAccountRegState(String s) throws JfgException;

    int resetPassword(String account, String psw, String code) throws JfgException;

    /**
     * Deprecated in favour of getVideoListV2, which adds timelength, unixTime and page parameters.
     */
    @Deprecated
    int getVideoList(String uuid) throws JfgException;

    int getVideoListV2(String uuid, int timelength, int unixTime, int page) throws JfgException;

    int playHistoryVideo(String uuid, long unixtime) throws JfgException;

    int playVideo(String uuid) throws JfgException;

    /**
     * This playVideo form takes a url in addition to the uuid.
     */
    int playVideo(String uuid, String url) throws JfgException;

    int switchVideoMode(boolean videoTypeMain, long timeout);

    int stopPlay(String uuid) throws JfgException;

    int enableLog(boolean s, String cacheDir) throws JfgException;

    void resetLog();

    void countADClick(int id, String adKey, String adLocation) throws JfgException;

    void reportEnvChange(int state);

    int SendForwardData(byte[] data);

    /**
     * Returns a long, unlike CheckTagDeviceVersion, which returns int; the matching callbacks are
     * OnCheckDevVersionRsp and OnCheckTagDeviceVersionRsp.
     */
    long checkDevVersion(int versionType, String cid, String ver) throws JfgException;

    int CheckTagDeviceVersion(String tag) throws JfgException;

    int getFeedbackList();

    int sendFeedback(long seq, String cid, boolean live);

    int forgetPassByEmail(int seq, String email) throws JfgException;

    int delAddFriendMsg(String account) throws JfgException;

    int GetAdPolicy(int seq, String host, String location) throws JfgException;

    void releaseApi();

    int unBindDevice(String cid) throws JfgException;

    int setAudio(boolean speaker, boolean microphone, boolean hasActiveCall);

    int robotTransmitMsg(RobotMsg msg) throws JfgException;

    /**
     * The datapoint requests return a long, while robotTransmitMsg above returns an int.
     */
    long robotGetData(String uuid, ArrayList<JFGDPMsg> msg, int ver_db, boolean online, int flag) throws JfgException;

    long robotSetData(String uuid, ArrayList<JFGDPMsg> msg) throws JfgException;

    int checkClientVersion(String eventLanguage) throws JfgException;

    /**
     * In this form the Bitmap comes back through CallBack, with onFailure receiving an error id;
     * the byte[] overload further down returns the data directly.
     */
    void screenshot(boolean isScaleSmall, CallBack<Bitmap> callBack);

    long updateAccountPortrait(String path) throws JfgException;

    int putFileToCloud(String path, String cid) throws JfgException;

    int httpPostFile(String url, String path) throws JfgException;

    int checkFriendAccount(String account) throws JfgException;

    byte[] screenshot(boolean isScaleSmall);

    String getHash(String password, String key) throws JfgException;

    /**
     * The two sendUniservalDataSeq overloads differ only in whether a cid is given;
     * OnUniversalDataRsp carries a long seq and raw bytes back.
     */
    long sendUniservalDataSeq(int type, String cid, byte[] content) throws JfgException;

    long sendUniservalDataSeq(int type, byte[] content) throws JfgException;

    int getUnShareListByCid(String cid) throws JfgException;

    int multiShareDevices(String[] cids, String[] alias) throws JfgException;

    long robotGetDataByTime(String uuid, ArrayList<JFGDPMsg> msgs, int endTime) throws JfgException;

    long robotSetDataByTime(String uuid, ArrayList<JFGDPMsg> msg) throws JfgException;

    long robotCountData(String uuid, long[] keys, int endTime) throws JfgException;

    long robotDelData(String cid, ArrayList<JFGDPMsg> list, int versionDb) throws JfgException;

    /**
     * The multi-device variants take maps from a String key to arrays, of long ids for counts and
     * of JFGDPMsg for gets.
     */
    long robotCountMultiData(HashMap<String, long[]> dps, boolean online, int endTime) throws JfgException;

    long robotGetMultiData(HashMap<String, JFGDPMsg[]> dps, int reqType, boolean online, int versionDb) throws JfgException;

    long robotGetDataEx(String uuid, boolean online, long ver, long[] msg, int limit) throws JfgException;

    long robotCountDataClear(String uuid, long[] ids, int unixTime) throws JfgException;

    String getSignedCloudUrl(int reqId, String path) throws JfgException;

    /**
     * type is a short here, while OnLocalMessage reports it as an int.
     */
    int sendLocalMessage(String cid, short type, byte[] data) throws JfgException;

    long getVideoShareUrl(String uuid, String fileName, int expire, int type) throws JfgException;

}

// Stand-in for the natives of the device/cloud SDK (libjfgsdk), as a Robolectric shadow of JfgAppJni:
// it answers through the callback object that NativeInit is handed, from the cloud stand-in's state.
package stub.sdk;

import com.sollabex.zja.smart.event.DPNet;
import com.sollabex.zja.smart.util.AesUtil;
import com.talririo.entity.jniCall.JFGDPMsg;
import com.talririo.entity.jniCall.JFGDevice;
import com.talririo.entity.jniCall.JFGMsgVideoResolution;
import com.talririo.entity.jniCall.JFGMsgVideoRtcp;
import com.talririo.entity.jniCall.JFGResult;
import com.talririo.entity.jniCall.RobotMsg;
import com.talririo.entity.jniCall.RobotoGetDataRsp;
import com.talririo.jfgapp.interfases.AppCallBack;
import com.talririo.jfgapp.jni.JfgAppJni;
import com.talririo.utils.JfgMsgPackUtils;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.cloud.CloudServer;

@Implements(JfgAppJni.class)
public class ShadowJfgAppJni {
    public static final int WIDTH = 64, HEIGHT = 48;
    static AppCallBack callBack;
    static String phone;
    static long seq;
    /** The last command a device was sent, bit-reversed as the app sent it; tests read it. */
    public static RobotMsg lastTransmit;

    public static String loggedInPhone() {
        return phone;
    }

    @Implementation
    protected static boolean NativeInit(Object ctx, Object cb, String path, String pubKey, String vid, String vkey) {
        callBack = (AppCallBack) cb;
        return true;
    }

    @Implementation
    protected static int EnableLog(boolean enable, String dir) {
        return 0;
    }

    @Implementation
    protected static String GetSdkVersion() {
        return "stand-in";
    }

    /** The token is the app's AES-encrypted JSON holding the username and its expiry. */
    @Implementation
    protected static int OpenLogin(String id, String passwd, int support, String accessToken, int expires,
                                   String platform, String location, int source) {
        int code = 0;
        try {
            JSONObject token = new JSONObject(AesUtil.decryptWithDefaultKey(passwd));
            phone = token.getString("username");
            if (token.getLong("expired") < System.currentTimeMillis()) code = 162;
        } catch (Exception e) {
            code = 162;
        }
        callBack.OnResult(new JFGResult(2, code));
        if (code != 0) return 0;
        callBack.OnlineStatus(true);
        List<String> sns = CloudServer.devicesOf(phone);
        JFGDevice[] devices = new JFGDevice[sns.size()];
        for (int i = 0; i < devices.length; i++) {
            devices[i] = new JFGDevice();
            devices[i].uuid = sns.get(i);
            devices[i].sn = sns.get(i);
        }
        callBack.OnReportJfgDevices(devices);
        return 0;
    }

    @Implementation
    protected static int UserLogout() {
        phone = null;
        return 0;
    }

    @Implementation
    protected static int UnbindDev(String cid) {
        callBack.OnResult(new JFGResult(4, 0));
        // The account's device list: 0 when the cid is in it, -1 when it is not.
        callBack.OnUnBindDevRsp(phone != null && CloudServer.devicesOf(phone).contains(cid) ? 0 : -1, cid);
        return 0;
    }

    /** Net state (201: [net, ssid], net 1 = Wi-Fi, 0 = offline) and battery (206). */
    @Implementation
    protected static long RobotGetData(String peer, ArrayList<JFGDPMsg> datas, int limit, boolean larger, int taskId) {
        RobotoGetDataRsp rsp = new RobotoGetDataRsp();
        rsp.identity = peer;
        rsp.seq = ++seq;
        boolean online = CloudServer.isOnline(peer);
        for (JFGDPMsg dp : datas) {
            ArrayList<JFGDPMsg> list = new ArrayList<>();
            try {
                Object value = dp.id == 201 ? net(online ? 1 : 0, online ? "home-wifi" : "") : Integer.valueOf(80);
                list.add(new JFGDPMsg(dp.id, System.currentTimeMillis(), JfgMsgPackUtils.pack(value)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            rsp.put((int) dp.id, list);
        }
        callBack.OnRobotGetDataRsp(rsp);
        return rsp.seq;
    }

    private static DPNet net(int net, String ssid) {
        DPNet dpNet = new DPNet();
        dpNet.net = net;
        dpNet.ssid = ssid;
        return dpNet;
    }

    @Implementation
    protected static int PlayVideo(String peer, String url) {
        if (!CloudServer.isOnline(peer)) return -1;
        JFGMsgVideoResolution resolution = new JFGMsgVideoResolution();
        resolution.peer = peer;
        resolution.width = WIDTH;
        resolution.height = HEIGHT;
        callBack.OnVideoNotifyResolution(resolution);
        JFGMsgVideoRtcp rtcp = new JFGMsgVideoRtcp();
        rtcp.bitRate = 8 * 1024;
        rtcp.frameRate = 15;
        rtcp.videoRecved = WIDTH * HEIGHT * 4;
        callBack.OnVideoNotifyRTCP(rtcp);
        return 0;
    }

    @Implementation
    protected static int DisconnectPeer(String peer) {
        return 0;
    }

    @Implementation
    protected static int EnableRenderSingleRemoteView(boolean enable, Object videoCapturer) {
        return 0;
    }

    @Implementation
    protected static int SetAudio(boolean enable, boolean forbiddenMic, boolean forbiddenSpeaker) {
        return 0;
    }

    /** One frame of the last resolution, mid grey. */
    @Implementation
    protected static byte[] TakeSnapShot(boolean isBigView) {
        byte[] frame = new byte[WIDTH * HEIGHT * 4];
        java.util.Arrays.fill(frame, (byte) 0x80);
        return frame;
    }

    @Implementation
    protected static int RobotTransmitMsg(RobotMsg rm) {
        lastTransmit = rm;
        return 0;
    }

    /** The accounts each device is shared with (tests read them). */
    static final Map<String, Set<String>> shares = new HashMap<>();

    /** Forgets the shares (tests call it with the cloud's reset). */
    public static synchronized void resetShares() {
        shares.clear();
    }

    public static synchronized Set<String> sharedWith(String cid) {
        return new HashSet<>(shares.getOrDefault(cid, new HashSet<>()));
    }

    @Implementation
    protected static synchronized int ShareDevice(String cid, String account) {
        shares.computeIfAbsent(cid, k -> new HashSet<>()).add(account);
        return 0;
    }

    @Implementation
    protected static synchronized int UnShareDevice(String cid, String account) {
        shares.getOrDefault(cid, new HashSet<>()).remove(account);
        return 0;
    }
}

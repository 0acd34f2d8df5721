// Stand-in for the natives of the device/cloud SDK (libjfgsdk), as a Robolectric shadow of JfgAppJni:
// it answers through the callback object that NativeInit is handed, from the cloud stand-in's state.
package stub.sdk;

import android.os.Handler;
import android.os.Looper;

import com.sollabex.zja.smart.event.DPNet;
import com.sollabex.zja.smart.util.CipherUtils;
import com.sollabex.zja.smart.util.AesUtil;
import com.sollabex.zja.smart.util.CipherUtils;
import com.talririo.entity.jniCall.JFGDPMsg;
import com.talririo.entity.jniCall.JFGDevice;
import com.talririo.entity.jniCall.JFGDoorBellCaller;
import com.talririo.entity.jniCall.JFGMsgVideoDisconn;
import com.talririo.entity.jniCall.JFGMsgVideoResolution;
import com.talririo.entity.jniCall.JFGMsgVideoRtcp;
import com.talririo.entity.jniCall.JFGResult;
import com.talririo.entity.jniCall.RobotMsg;
import com.talririo.entity.jniCall.RobotoGetDataRsp;
import com.talririo.jfgapp.interfases.AppCallBack;
import com.talririo.jfgapp.jni.JfgAppJni;
import com.talririo.utils.JfgMsgPackUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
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
    /** Open video sessions, and those of them whose stream was set up (the device was online at PlayVideo). */
    static final Set<String> playing = new HashSet<>(), streaming = new HashSet<>();
    /**
     * The devices' side keeps the app's clock (the main looper's): RTCP reports every second while a
     * session is open, and a lock's answer once it has checked a password.
     */
    static Handler devices;
    static final Runnable RTCP_TICK = ShadowJfgAppJni::reportRtcp;

    static Handler devices() {
        if (devices == null || devices.getLooper() != Looper.getMainLooper()) devices = new Handler(Looper.getMainLooper());
        return devices;
    }

    /** True once the app's NativeInit ran. */
    public static boolean initialised() {
        return callBack != null;
    }

    /** Devices unbound in the SDK (UnbindDev): it no longer reports them. */
    static final Set<String> unbound = new HashSet<>();

    public static String loggedInPhone() {
        return phone;
    }

    public static boolean isUnbound(String cid) {
        return unbound.contains(cid);
    }

    /** Forgets the SDK's session and unbinds (tests call it between tests, with CloudServer.reset). */
    public static void reset() {
        phone = null;
        lastTransmit = null;
        unbound.clear();
        playing.clear();
        streaming.clear();
        shares.clear();
    }

    /** The device rings its doorbell at time (seconds), as the device does through OnDoorBellCall. */
    public static void ring(String sn, long time) {
        JFGDoorBellCaller caller = new JFGDoorBellCaller();
        caller.cid = sn;
        caller.time = time;
        callBack.OnDoorBellCall(caller);
    }

    /** The device pushes a data point (e.g. 30001 with a JSON text), msgpack-packed, through OnRobotSyncData. */
    public static void sync(String sn, int id, String text) throws java.io.IOException {
        ArrayList<JFGDPMsg> list = new ArrayList<>();
        list.add(new JFGDPMsg(id, System.currentTimeMillis(), JfgMsgPackUtils.pack(text)));
        callBack.OnRobotSyncData(false, sn, list);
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
        sns.removeAll(unbound);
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
        unbound.add(cid);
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

    /** Whether a video session with the device is open (PlayVideo until DisconnectPeer). */
    public static boolean isPlaying(String peer) {
        return playing.contains(peer);
    }

    /**
     * 1001 when the logged-in account is not bound to the device. While the session is open, RTCP
     * reports come every second: the stream's rates, or nothing received when the device was offline
     * at PlayVideo or is now.
     */
    @Implementation
    protected static int PlayVideo(String peer, String url) {
        if (phone != null && !CloudServer.devicesOf(phone).contains(peer)) return 1001;
        boolean online = CloudServer.isOnline(peer);
        playing.add(peer);
        if (online) streaming.add(peer);
        else streaming.remove(peer);
        if (online) {
            JFGMsgVideoResolution resolution = new JFGMsgVideoResolution();
            resolution.peer = peer;
            resolution.width = WIDTH;
            resolution.height = HEIGHT;
            callBack.OnVideoNotifyResolution(resolution);
        }
        callBack.OnVideoNotifyRTCP(rtcp(peer));
        devices().removeCallbacks(RTCP_TICK);
        devices().postDelayed(RTCP_TICK, 1000);
        return 0;
    }

    private static void reportRtcp() {
        List<String> peers = new ArrayList<>(playing);
        for (String peer : peers) callBack.OnVideoNotifyRTCP(rtcp(peer));
        if (!peers.isEmpty()) devices().postDelayed(RTCP_TICK, 1000);
    }

    private static JFGMsgVideoRtcp rtcp(String peer) {
        JFGMsgVideoRtcp rtcp = new JFGMsgVideoRtcp();
        if (streaming.contains(peer) && CloudServer.isOnline(peer)) {
            rtcp.bitRate = 8 * 1024;
            rtcp.frameRate = 15;
            rtcp.videoRecved = WIDTH * HEIGHT * 4;
        }
        return rtcp;
    }

    @Implementation
    protected static int DisconnectPeer(String peer) {
        playing.remove(peer);
        streaming.remove(peer);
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

    /**
     * The devices answer what they understand: an unlock command (the app's JSON, bit-reversed) gets
     * data point 30001 unLockOk or unLockFail from an online device, by the password it holds, once the
     * lock has checked it (half a second later).
     */
    @Implementation
    protected static int RobotTransmitMsg(RobotMsg rm) {
        lastTransmit = rm;
        answer(rm);
        return 0;
    }

    /**
     * The device reads the app's command, bit-reversed JSON {phone, handleType, sn, ...}, and answers
     * the ones it knows. Upgrade: an offline device says nothing; one that already runs the offered
     * firmware (curVersion without its last part, as the app compares them) answers upgradeNone; otherwise
     * upgradeStart, then below 20 % battery upgradeFail, else it installs it and reports upgradeOk.
     */
    private static void answer(RobotMsg rm) {
        if (rm.bytes == null || rm.targets == null) return;
        byte[] plain = rm.bytes.clone();
        CipherUtils.reverseBitsInPlace(plain, plain.length);
        JSONObject cmd;
        try {
            cmd = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return; // plain commands (audioStart, audioEnd) have no answer
        }
        String phone = cmd.optString("phone");
        for (String sn : rm.targets) {
            Map<String, Object> device = CloudServer.device(sn);
            if (device == null || !CloudServer.isOnline(sn)) continue;
            if (cmd.has("unlockPwd")) {
                boolean ok = CloudServer.unlocks(sn, cmd.optString("unlockPwd"));
                devices().postDelayed(() -> report(sn, "data", ok ? "unLockOk" : "unLockFail", "telephone", phone, "devNo", sn),
                        500);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> settings = (Map<String, Object>) device.get("settings");
            if ("upgrade".equals(cmd.optString("handleType"))) {
                String cur = String.valueOf(settings.get("curVersion")), offered = String.valueOf(settings.get("newVersion"));
                int build = cur.lastIndexOf('.');
                if (build >= 0 && cur.substring(0, build).equals(offered)) {
                    deviceReply(sn, phone, "upgradeNone");
                } else if (Integer.parseInt(String.valueOf(settings.get("power"))) < 20) {
                    deviceReply(sn, phone, "upgradeStart");
                    deviceReply(sn, phone, "upgradeFail");
                } else {
                    deviceReply(sn, phone, "upgradeStart");
                    CloudServer.setting(sn, "curVersion", offered + (build >= 0 ? cur.substring(build) : ".0"));
                    deviceReply(sn, phone, "upgradeOk");
                }
            }
        }
    }

    /** The device's reply to each setting the app knows one for: name → reply prefix and the values it accepts. */
    private static final String[][] SETTING_REPLIES = {
            {"powerModel", "pwrChange", "NORMAL|NIGHT|DEEP"},
            {"pirSen", "pirChange", "1|5|10|20"},
            {"pirTime", "pirChange", "10|20|30"},
            {"timezone", "timezoneChange", "[+-](1[0-2]|[1-9])"},
            {"cameraFlip", "setFlip", "0|1"},
            {"mediaModel", "mediaChange", "PICTURE|VIDEO"}};

    /**
     * A setting the cloud passed on to the device (devset/set&lt;name&gt;): an online device applies it
     * and answers on 30001 with &lt;prefix&gt;Ok (the media reply spells it OK) or &lt;prefix&gt;Fail
     * for a value it does not take.
     */
    public static void settingChanged(String sn, String phone, String name, String value) {
        if (!CloudServer.isOnline(sn)) return;
        for (String[] reply : SETTING_REPLIES) {
            if (!reply[0].equals(name)) continue;
            String ok = reply[1].equals("mediaChange") ? "OK" : "Ok";
            deviceReply(sn, phone, reply[1] + (value.matches(reply[2]) ? ok : "Fail"));
        }
    }

    /**
     * A device's answer to the phone that asked: JSON {telephone, sn, data} on data point 30001,
     * packed as the SDK hands data points on (the SDK's callback object passes it on from its own thread).
     */
    public static void deviceReply(String sn, String telephone, String data) {
        if (callBack == null) return;
        report(sn, "telephone", telephone, "sn", sn, "data", data);
    }

    /** The device ends the call from its side (data point 30001 "hangup"). */
    public static void deviceHangsUp(String sn) {
        report(sn, "data", "hangup", "devNo", sn);
    }

    /** The video session with the device breaks with the given code (102: the peer left). */
    public static void videoDisconnected(String sn, int code) {
        playing.remove(sn);
        streaming.remove(sn);
        JFGMsgVideoDisconn disconn = new JFGMsgVideoDisconn();
        disconn.remote = sn;
        disconn.code = code;
        callBack.OnVideoDisconnect(disconn);
    }

    /** The SDK loses its server session: it reports offline until the app logs in again. */
    public static void serverLost() {
        phone = null;
        callBack.OnlineStatus(false);
    }

    /** A device's message as data point 30001: a msgpack string holding the JSON of the key/value pairs. */
    private static void report(String sn, String... kv) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i + 1 < kv.length; i += 2) json.put(kv[i], kv[i + 1]);
            sync(sn, 30001, json.toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The accounts each device is shared with (tests read them). */
    static final Map<String, Set<String>> shares = new HashMap<>();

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

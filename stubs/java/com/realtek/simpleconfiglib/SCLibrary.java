// Stand-in for Realtek's SimpleConfig library (com.realtek.simpleconfiglib.SCLibrary, native libsimpleconfiglib).
// No radio here: one simulated device hears the profile, joins the phone's network and answers as the firmware
// does, through TreadMsgHandler. Its identity comes from the system properties simpleconfig.device.*; the network
// it joins is left in simpleconfig.device.ssid.
package com.realtek.simpleconfiglib;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SCLibrary {
    /** Handler message codes, as the firmware's flags: a device configured, the time ran out, a control ACK. */
    private static final int CFG_SUCCESS_ACK = 0, CONFIG_TIMEOUT = -1, RENAME_DEV_ACK = 4;
    public static int TotalConfigTimeMs = 120000;
    public static int ProfileSendTimeIntervalMs;
    public static int PacketSendTimeIntervalMs;
    public static byte EachPacketSendCounts = 1;
    public Handler TreadMsgHandler;

    private final List<HashMap<String, Object>> configured = new CopyOnWriteArrayList<>();
    private WifiManager wifiManager;
    private String ssid;
    private String password = "";
    private String pin;
    private String defaultPin = "";
    private String[] profile;
    private int phoneIp;
    private volatile boolean open;
    private volatile boolean sending;

    public void rtk_sc_init() {
        open = true;
        rtk_sc_reset();
    }

    public void rtk_sc_exit() {
        open = false;
        sending = false;
    }

    public void WifiInit(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public String WifiGetMacStr() {
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    public int WifiGetIpInt() {
        return wifiManager.getConnectionInfo().getIpAddress();
    }

    public void rtk_sc_reset() {
        configured.clear();
        profile = null;
    }

    public void rtk_sc_set_pin(String pin) {
        this.pin = pin;
    }

    public void rtk_sc_set_default_pin(String pin) {
        if (pin != null && pin.length() > 0) defaultPin = pin;
    }

    public void rtk_sc_set_ssid(String ssid) {
        if (ssid != null) this.ssid = ssid;
    }

    public void rtk_sc_set_password(String password) {
        if (password != null) this.password = password;
    }

    public void rtk_sc_set_ip(int ip) {
        phoneIp = ip;
    }

    public void rtk_sc_build_profile() {
        profile = new String[]{ssid, password, pin != null && pin.length() > 0 ? pin : defaultPin};
    }

    /** Sends the profile for up to TotalConfigTimeMs; the device answers once it has decoded it. */
    public void rtk_sc_start() {
        if (sending || profile == null) return;
        sending = true;
        final String[] sent = profile;
        new Thread("SCLibrary-send") {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                pause(Math.max(500, 10L * ProfileSendTimeIntervalMs)); // a few profile rounds
                if (sending && deviceJoins(sent)) {
                    sending = false;
                    System.setProperty("simpleconfig.device.ssid", sent[0]);
                    configured.add(device());
                    post(CFG_SUCCESS_ACK, null);
                    return;
                }
                while (sending && System.currentTimeMillis() - start < TotalConfigTimeMs) pause(100);
                if (sending) {
                    sending = false;
                    post(CONFIG_TIMEOUT, null);
                }
            }
        }.start();
    }

    public void rtk_sc_stop() {
        sending = false;
    }

    public int rtk_sc_get_connected_sta_num() {
        return configured.size();
    }

    public int rtk_sc_get_connected_sta_info(List<HashMap<String, Object>> devInfo) {
        devInfo.addAll(configured);
        return 0;
    }

    /**
     * A control packet to a configured device. The device takes the bind request (JSON with its sn and,
     * when a lock password is set, that password encrypted for it: Base64 of the hex AES-CBC ciphertext,
     * key MD5(sn), IV MD5(secret)) and acknowledges with a 16-byte header and a 64-byte JSON body {cid, upwd}.
     */
    public int rtk_sc_send_control_packet(byte[] buf, String ip) {
        for (HashMap<String, Object> device : configured) {
            if (!ip.equals(device.get("IP"))) continue;
            try {
                JSONObject request = new JSONObject(new String(buf, StandardCharsets.UTF_8));
                String sn = prop("sn", "cx0000000001");
                boolean ok = sn.equals(request.optString("sn"))
                        && (!request.has("lockPwd") || decrypt(request.getString("lockPwd"), sn, prop("secret", "0123456789abcdef")) != null);
                byte[] body = new JSONObject().put("cid", sn).put("upwd", ok ? 0 : -1).toString()
                        .getBytes(StandardCharsets.UTF_8);
                byte[] reply = new byte[16 + 64];
                reply[0] = (byte) (0x20 | RENAME_DEV_ACK); // response flag + type
                reply[2] = (byte) (13 + body.length);
                System.arraycopy(body, 0, reply, 16, Math.min(64, body.length));
                post(RENAME_DEV_ACK, reply);
            } catch (Exception e) {
                // not a request this device understands: no answer, as on the air
            }
        }
        return 0;
    }

    /** The lock password the app encrypted for this device, or null when it was not encrypted with its sn and secret. */
    private static String decrypt(String lockPwd, String sn, String secret) {
        try {
            String hex = new String(android.util.Base64.decode(lockPwd, android.util.Base64.DEFAULT), StandardCharsets.UTF_8);
            byte[] cipherText = new byte[hex.length() / 2];
            for (int i = 0; i < cipherText.length; i++) cipherText[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
            javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(javax.crypto.Cipher.DECRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(md5.digest(sn.getBytes(StandardCharsets.UTF_8)), "AES"),
                    new javax.crypto.spec.IvParameterSpec(md5.digest(secret.getBytes(StandardCharsets.UTF_8))));
            return new String(aes.doFinal(cipherText), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The device joins when it could decode the profile: an SSID, a WPA-valid key and (if it has one) its PIN. */
    private static boolean deviceJoins(String[] sent) {
        String devicePin = System.getProperty("simpleconfig.device.pin");
        boolean keyOk = sent[1].isEmpty() || (sent[1].length() >= 8 && sent[1].length() <= 63);
        return sent[0] != null && !sent[0].isEmpty() && keyOk && (devicePin == null || devicePin.equals(sent[2]));
    }

    private HashMap<String, Object> device() {
        HashMap<String, Object> info = new HashMap<>();
        String type = prop("type", "1");
        info.put("MAC", prop("mac", "00:e0:4c:81:00:01"));
        info.put("Status", "Connected");
        info.put("Type", type);
        int host = (phoneIp >>> 24) == 100 ? 101 : 100; // a free address on the phone's /24
        info.put("IP", (phoneIp & 0xff) + "." + (phoneIp >> 8 & 0xff) + "." + (phoneIp >> 16 & 0xff) + "." + host);
        info.put("Name", type + prop("sn", "cx0000000001") + "_" + prop("secret", "0123456789abcdef"));
        info.put("PIN", Boolean.TRUE);
        return info;
    }

    private static String prop(String key, String def) {
        return System.getProperty("simpleconfig.device." + key, def);
    }

    private void post(int what, Object obj) {
        Handler handler = TreadMsgHandler;
        if (open && handler != null) handler.obtainMessage(what, obj).sendToTarget();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(Math.max(0, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

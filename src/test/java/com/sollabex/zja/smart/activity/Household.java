package com.sollabex.zja.smart.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.google.gson.Gson;
import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.util.AesUtil;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.talririo.jfgapp.jni.JfgAppCmd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.xutils.common.util.MD5;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import stub.cloud.CloudServer;

/** A device in the cloud stand-in with an admin and two members, and the app's prefs after a login. */
public final class Household {
    public static final String SN = "500000000001", ADMIN = "13800000001", MEMBER = "13800000002", MEMBER2 = "13800000003",
            OTHER = "13800000004";

    /** The phone's state that the screens expect, reset from earlier tests. */
    public static void phone() {
        ToastUtils.toast = null; // the screens' shared toast, which an earlier test's activity may still hold
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with its storage in
        try { // FileProvider keeps the roots it first saw, while each test has its own storage folders
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void seed() {
        phone();
        CloudServer.addUser(ADMIN, "pw" + ADMIN, "Alice");
        CloudServer.addUser(MEMBER, "pw" + MEMBER, "Bob");
        CloudServer.addUser(MEMBER2, "pw" + MEMBER2, "Carol");
        CloudServer.addUser(OTHER, "pw" + OTHER, "Dave");
        CloudServer.addDevice(SN, "Front door", ADMIN, true);
        CloudServer.bind(SN, MEMBER);
        CloudServer.bind(SN, MEMBER2);
    }

    /** Signs in at the cloud as LoginActivity does and leaves the prefs it leaves; returns the token. */
    public static String login(String phone) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String token = new JSONObject(post(AppConfig.signinUrl, "username=" + phone + "&password=pw" + phone))
                .getJSONObject("data").getString("token");
        PrefUtils.putString(ctx, "token", token);
        PrefUtils.putString(ctx, "myPhone", phone);
        PrefUtils.putString(ctx, "userInfoData", post(AppConfig.getUserInfoUrl, "token=" + token));
        PrefUtils.putBoolean(ctx, "isLogin", true);
        String devices = post(AppConfig.getBindDevExUrl, "project=1&token=" + token);
        PrefUtils.putString(ctx, "deviceData", devices);
        PrefUtils.putObject(ctx, "deviceList", new Gson().fromJson(devices, DeviceData.class).getData());
        return token;
    }

    /** Opens the SDK session as LoginActivity does (it answers 163 until the SDK is initialised). */
    public static void sdkLogin(String phone) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Map<String, String> map = new HashMap<>();
        map.put("vid", "00B2");
        map.put("expired", String.valueOf(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 360));
        map.put("username", phone);
        String syToken = AesUtil.encryptWithDefaultKey(new Gson().toJson(map)), syId = MD5.md5("acme" + phone);
        PrefUtils.putString(ctx, "syToken", syToken);
        PrefUtils.putString(ctx, "syID", syId);
        AppTest.waitFor(() -> JfgAppCmd.getInstance().openLogin(0, syId, syToken, 5) == 0);
    }

    /** The user's row of the device list, as HomeFragment hands it to DeviceManagerActivity. */
    public static DeviceData.DeviceList device() {
        @SuppressWarnings("unchecked")
        ArrayList<DeviceData.DeviceList> list = (ArrayList<DeviceData.DeviceList>)
                PrefUtils.getObject(RuntimeEnvironment.getApplication(), "deviceList");
        return list.get(0);
    }

    public static Intent deviceIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), DeviceManagerActivity.class).putExtra("device", device());
    }

    /** A member's row of the device's member list, as the cloud answers it to the token's user. */
    public static JSONObject member(String token, String phone) throws Exception {
        JSONArray list = new JSONObject(post(AppConfig.appGetBindUserUrl, "sn=" + SN + "&token=" + token)).getJSONArray("data");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("telephone").equals(phone)) return list.getJSONObject(i);
        }
        return null;
    }

    public static String post(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        return buf.toString("UTF-8");
    }
}

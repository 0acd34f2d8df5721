package com.sollabex.zja.smart.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.util.AesUtil;
import com.sollabex.zja.smart.util.PrefUtils;
import com.talririo.jfgapp.jni.JfgAppCmd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.xutils.common.util.MD5;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import stub.cloud.CloudServer;
import stub.sdk.ShadowJfgAppJni;

/** Test helpers: a device in the cloud stand-in with an admin and two members, and the prefs of a login. */
public final class Household {
    public static final String SN = "500000000001", ADMIN = "13800000001", MEMBER = "13800000002",
            MEMBER2 = "13800000003", OTHER = "13800000004";

    /** The phone's state that the screens expect, reset from earlier tests. */
    public static void phone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the roots it first saw, while each test has its own storage folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static void seed() throws Exception {
        phone();
        String[] names = {ADMIN, "Alice", MEMBER, "Bob", MEMBER2, "Carol", OTHER, "Dave"};
        for (int i = 0; i < names.length; i += 2) CloudServer.addUser(names[i], "pw" + names[i], names[i + 1]);
        CloudServer.addDevice(SN, "Front door", ADMIN, true);
        CloudServer.bind(SN, MEMBER);
        CloudServer.bind(SN, MEMBER2);
    }

    /** Signs in at the cloud and leaves the prefs that LoginActivity and HomeFragment leave; returns the token. */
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
        Map<String, String> map = new HashMap<>();
        map.put("expired", String.valueOf(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 360));
        map.put("username", phone);
        String syToken = AesUtil.encryptWithDefaultKey(new Gson().toJson(map)), syId = MD5.md5("acme" + phone);
        AppTest.waitFor(() -> JfgAppCmd.getInstance().openLogin(0, syId, syToken, 5) == 0);
    }

    /** DeviceManagerActivity for the first cached device, as a home row opens it. */
    @SuppressWarnings("unchecked")
    public static Intent deviceIntent() {
        Context ctx = RuntimeEnvironment.getApplication();
        return new Intent(ctx, DeviceManagerActivity.class)
                .putExtra("device", ((ArrayList<DeviceData.DeviceList>) PrefUtils.getObject(ctx, "deviceList")).get(0));
    }

    /** The serial numbers in the cached device list. */
    public static List<String> cachedDevices() {
        List<String> sns = new ArrayList<>();
        for (Object d : (List<?>) PrefUtils.getObject(RuntimeEnvironment.getApplication(), "deviceList")) {
            sns.add(((DeviceData.DeviceList) d).getSn());
        }
        return sns;
    }

    @SuppressWarnings("unchecked")
    public static List<String> members() {
        return (List<String>) CloudServer.device(SN).get("members");
    }

    /** A member's row of the member list that the cloud gives the token's user. */
    public static JSONObject member(String token, String phone) throws Exception {
        JSONArray list = new JSONObject(post(AppConfig.appGetBindUserUrl, "sn=" + SN + "&token=" + token)).getJSONArray("data");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("telephone").equals(phone)) return list.getJSONObject(i);
        }
        return null;
    }

    public static View dialog() {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types into the latest dialog's input and taps its OK. */
    public static void enter(int field, String value) {
        ((TextView) dialog().findViewById(field)).setText(value);
        AppTest.click(dialog(), com.sollabex.zja.smart.R.id.btn_ok);
    }

    public static String post(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }
}

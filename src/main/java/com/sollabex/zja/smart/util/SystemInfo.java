/*
 * Static helpers that read facts about the phone and the installed app. Each one catches failures
 * and returns a fallback (0, "" or null) instead of throwing. The version lookups share
 * getPackageInfo, while getFileMd5 and getApkVersionName work on files the caller names.
 */
package com.sollabex.zja.smart.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;

/**
 * 手机与应用信息
 */
public class SystemInfo {

    public static String getBrand() {
        return Build.BRAND;
    }

    /** The EMUI API level (system property ro.build.hw_emui_api_level), 0 when there is none. */
    public static int getEmuiApiLevel() {
        try {
            // SystemProperties is not in the public SDK, so it is reached by reflection; any
            // failure, or a phone without the property, yields 0.
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method getInt = properties.getMethod("getInt", String.class, int.class);
            return (Integer) getInt.invoke(null, "ro.build.hw_emui_api_level", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The IMEI; the Android ID when the IMEI can't be read, "" when neither can. */
    public static String getDeviceId2(Context context) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can throw without phone-state permission, and a null manager throws too;
            // both are caught so the Android ID is used instead.
            id = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id == null ? "" : id;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /** The versionName of the APK file at path, null when it can't be read. */
    public static String getApkVersionName(Context context, String path) {
        try {
            // getPackageArchiveInfo parses the archive without installing it and returns null for
            // a file it can't read.
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
            return info == null ? null : info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /** Lowercase hex MD5 of the file's bytes, "" when it can't be read. */
    public static String getFileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff";
                // the 16 digest bytes give 32 hex chars.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Looks up this app's own package; a failed lookup makes getVersionCode return 0 and
     * getVersionName return "".
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}

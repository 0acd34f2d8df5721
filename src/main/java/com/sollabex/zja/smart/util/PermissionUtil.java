/*
 * Opens a screen where the user can change this app's permissions, chosen by the phone's brand.
 * Vendor intents are tried first. When no activity handles one, the standard app-details screen
 * built by appDetails is started instead.
 */
package com.sollabex.zja.smart.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 打开权限设置界面: the vendor's permission screen on Xiaomi, Huawei/Honor and Meizu, otherwise
 * (or when that screen is missing) the app's details in the system settings.
 */
public class PermissionUtil {

    public static void openPermissionSettings(Activity activity) {
        // Lowercasing lets contains match brands reported in any case, e.g. "HONOR" or "Xiaomi".
        String brand = SystemInfo.getBrand().toLowerCase();
        Intent intent = new Intent();
        if (brand.contains("xiaomi")) {
            intent.setAction("miui.intent.action.APP_PERM_EDITOR");
            intent.putExtra("extra_pkgname", activity.getPackageName());
        } else if (brand.contains("huawei") || brand.contains("honor")) {
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.MainActivity"));
        } else if (brand.contains("meizu")) {
            intent.setAction("com.meizu.safe.security.SHOW_APPSEC");
            intent.putExtra("packageName", activity.getPackageName());
        } else {
            intent = appDetails(activity);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // ActivityNotFoundException means this build has no such vendor screen, so the generic
            // details screen is tried.
            activity.startActivity(appDetails(activity));
        }
    }

    private static Intent appDetails(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The settings screen finds the app from a package-scheme Uri holding its package name.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        return intent;
    }
}

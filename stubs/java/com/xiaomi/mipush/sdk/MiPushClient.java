// Stand-in for Xiaomi MiPush's MiPushClient: no push server exists here, so registration issues
// a local regId and each command's result is broadcast to the app's PushMessageReceiver, as the
// push service would send it.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    private static String regId;
    private static String userAccount;

    public static void registerPush(Context context, String appId, String appKey) {
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
        }
        sendResult(context, "register", regId, 0L);
    }

    public static void setUserAccount(Context context, String account, String category) {
        userAccount = account;
        sendResult(context, "set-account", account, 0L);
    }

    public static void unsetUserAccount(Context context, String account, String category) {
        // Only the account that is set can be unset; any other gives a non-zero code.
        boolean wasSet = account != null && account.equals(userAccount);
        if (wasSet) {
            userAccount = null;
        }
        sendResult(context, "unset-account", account, wasSet ? 0L : 1L);
    }

    private static void sendResult(Context context, String command, String argument, long code) {
        Logger.log("MiPush " + command + " " + argument + " code=" + code);
        MiPushCommandMessage result = new MiPushCommandMessage(command, Collections.singletonList(argument), code);
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.KEY_COMMAND, result));
    }
}

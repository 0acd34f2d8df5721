// Stand-in for Tencent XG push's XGPushManager: no push server exists here, so registration
// issues a local device token and the bound account is kept in memory (getBoundAccount).
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class XGPushManager {
    private static String token;
    private static String account;

    public static void registerPush(Context context, XGIOperateCallback callback) {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        if (XGPushConfig.debug) {
            Log.d("XGPush", "registered token " + token);
        }
        callback.onSuccess(token, 0);
    }

    public static void bindAccount(Context context, String newAccount) {
        account = newAccount;
        Log.i("XGPush", "bind account " + newAccount);
    }

    public static void delAccount(Context context, String oldAccount) {
        if (oldAccount != null && oldAccount.equals(account)) {
            account = null;
        }
        Log.i("XGPush", "del account " + oldAccount);
    }

    /** The account the app bound last, or null after delAccount. */
    public static String getBoundAccount() {
        return account;
    }
}

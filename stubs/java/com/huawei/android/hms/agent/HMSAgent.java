// Stand-in for Huawei HMS Agent: no HMS service exists here, so Push.getToken issues a local
// token and broadcasts it to the app's PushReceiver (action REGISTRATION), as HMS would.
package com.huawei.android.hms.agent;

import android.app.Application;
import android.content.Intent;

import com.huawei.android.hms.agent.push.handler.DeleteTokenHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.PushReceiver;

import java.util.UUID;

public final class HMSAgent {
    /** Result code when init was not called. */
    public static final int NO_INIT = -1000;
    /** Result code when the token to delete is not the one issued. */
    public static final int BAD_TOKEN = -1001;

    private static Application application;

    public static boolean init(Application app) {
        application = app;
        return true;
    }

    public static final class Push {
        private static String token;

        public static void getToken(GetTokenHandler handler) {
            if (application == null) {
                handler.onResult(NO_INIT);
                return;
            }
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
            }
            handler.onResult(0);
            application.sendBroadcast(new Intent(PushReceiver.ACTION_REGISTRATION)
                    .setPackage(application.getPackageName())
                    .putExtra(PushReceiver.EXTRA_TOKEN, token));
        }

        public static void deleteToken(String oldToken, DeleteTokenHandler handler) {
            if (application == null) {
                handler.onResult(NO_INIT);
            } else if (oldToken == null || !oldToken.equals(token)) {
                handler.onResult(BAD_TOKEN);
            } else {
                token = null;
                handler.onResult(0);
            }
        }
    }
}

// Stand-in for Huawei HMS Agent's GetTokenHandler: result of a token request (0 = requested;
// the token itself arrives later at the app's PushReceiver.onToken).
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    void onResult(int rtnCode);
}

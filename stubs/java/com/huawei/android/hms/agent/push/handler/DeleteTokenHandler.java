// Stand-in for Huawei HMS Agent's DeleteTokenHandler: result of a token deletion (0 = deleted).
package com.huawei.android.hms.agent.push.handler;

public interface DeleteTokenHandler {
    void onResult(int rst);
}

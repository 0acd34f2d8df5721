// Stand-in for xUtils3's org.xutils.HttpManager: what x.http() returns.
package org.xutils;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

public interface HttpManager {
    <T> void get(RequestParams params, Callback.CommonCallback<T> callback);

    <T> void post(RequestParams params, Callback.CommonCallback<T> callback);
}

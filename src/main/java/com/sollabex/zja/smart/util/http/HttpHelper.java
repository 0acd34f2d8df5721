/*
 * Sends a form-encoded HTTPS POST through xUtils and routes the outcome to the screen and to
 * EventBus subscribers. post2 builds body parameters from alternating name/value arguments,
 * attaches an app-specific SSL socket factory, and posts asynchronously. The callbacks read the
 * JSON "code", publish a ResultEvent keyed by URL, and show errors through ErrorHandler. For the
 * device-activation URL, some failures unbind the device and finish the activity, so callers must
 * pass the device id as the last argument there.
 */
package com.sollabex.zja.smart.util.http;

import android.app.Activity;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.ErrorHandler;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.talririo.ex.JfgException;
import com.talririo.jfgapp.jni.JfgAppCmd;
import com.superlog.SLog;

import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 这个工具类用来处理网络请求操作。它定义了参数，发送请求，处理错误并通过事件总线返回结果对象。
 */
public class HttpHelper {

    public static void post2(final Activity activity, final String url, final String... args) {
        RequestParams params = new RequestParams(url);
        // Arguments are read in pairs, so ("a","1","b","2") gives a=1 and b=2; an odd count throws
        // ArrayIndexOutOfBoundsException on args[i + 1].
        for (int i = 0; i < args.length; i += 2) {
            params.addBodyParameter(args[i], args[i + 1]);
        }
        params.setConnectTimeout(5000);
        SSLContext sslContext = SslContextUtils.createSslContext(activity);
        // Returning here means no request is sent and no callback or event ever fires, so
        // subscribers waiting on this URL hear nothing.
        if (sslContext == null) {
            if (AppConfig.isDebug) SLog.i("ssl error");
            return;
        }
        params.setSslSocketFactory(sslContext.getSocketFactory());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int ret = jsonObject.getInt("code");
                    // Codes 0 and 109 are both treated as success and the raw body is posted
                    // unchanged; codes 107 and 403 post the body and also show the error; all
                    // other codes show the error and then get URL-specific handling.
                    if (ret != 0 && ret != 109) {
                        if (ret == 107 || ret == 403) {
                            EventBus.getDefault().post(new ResultEvent(s, url));
                            ErrorHandler.handleErrorCode(activity, ret);
                        } else {
                            ErrorHandler.handleErrorCode(activity, ret);
                            if (url.equals(AppConfig.activateDeviceUrl)) {
                                // During activation, every failing code except 402 unbinds the
                                // device and closes the screen; 402 only shows the error.
                                if (ret != 402) {
                                    // the device id is the last parameter value
                                    String cid = args[args.length - 1];
                                    try {
                                        JfgAppCmd.getInstance().unBindDevice(cid);
                                    } catch (JfgException e) {
                                        e.printStackTrace();
                                    }
                                    activity.finish();
                                }
                            } else if (url.equals(AppConfig.getBindResultUrl)) {
                                // Subscribers to the bind-result URL still receive the body on an
                                // error code, so they can inspect it themselves.
                                EventBus.getDefault().post(new ResultEvent(s, url));
                            }
                        }
                    } else {
                        EventBus.getDefault().post(new ResultEvent(s, url));
                    }
                } catch (JSONException e) {
                    // A non-JSON body or a missing "code" field is handled the same way as a
                    // request error.
                    e.printStackTrace();
                    onError(e, false);
                }

            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                throwable.printStackTrace();
                SLog.i("error:" + throwable.getMessage());
                // These URLs receive the literal body "error" so their subscribers can stop
                // waiting.
                if (url.equals(AppConfig.activateDeviceUrl)
                        || url.equals(AppConfig.forceBindUrl)
                        || url.equals(AppConfig.acceptBindUrl)
                        || url.equals(AppConfig.devGetBindUserUrl)
                        || url.equals(AppConfig.addLockUserMappingUrl)
                        || url.equals(AppConfig.openStateUrl)
                        || url.equals(AppConfig.devGetBindUserUrl)
                        || url.equals(AppConfig.signinUrl)
                        || url.equals(AppConfig.lockUserOperUrl)
                        || url.equals(AppConfig.modLockPwdUrl)) {
                    EventBus.getDefault().post(new ResultEvent("error", url));
                } else if (url.equals(AppConfig.getBindDevExUrl)) {
                    // This event carries "getDeviceError" instead of the URL, so subscribers must
                    // match on that tag.
                    EventBus.getDefault().post(new ResultEvent("error", "getDeviceError"));
                } else
                    ErrorHandler.handleErrorCode(activity, 1);
            }


            @Override
            public void onCancelled(CancelledException e) {
                e.printStackTrace();
                ToastUtils.showToast(activity, activity.getString(R.string.request_fail));
                // A cancelled activation unbinds the device and finishes the activity, as a
                // failing code does. Because contains is used, any URL that includes the
                // activation URL also matches.
                if (url.contains(AppConfig.activateDeviceUrl)) {
                    String cid = args[args.length - 1];
                    try {
                        JfgAppCmd.getInstance().unBindDevice(cid);
                    } catch (JfgException e1) {
                        e1.printStackTrace();
                    }
                    activity.finish();
                }
            }

            @Override
            public void onFinished() {

            }
        });
    }
}

// Stand-in for Meizu push's MzPushMessageReceiver: routes a push broadcast to its callbacks by the
// String extra "method" (see onHandleIntent). Other extras: "title", "content", "self_define",
// "push_id", boolean "success", and Serializable "status" for the *_status methods.
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onHandleIntent(context, intent);
    }

    public void onHandleIntent(Context context, Intent intent) {
        String method = intent.getStringExtra("method");
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String selfDefine = intent.hasExtra("self_define") ? intent.getStringExtra("self_define") : "";
        Object status = intent.getSerializableExtra("status");
        switch (method == null ? "" : method) {
            case "message":
                onMessage(context, intent);
                break;
            case "notification_arrived":
                onUpdateNotificationBuilder(new PushNotificationBuilder());
                onNotificationArrived(context, title, content, selfDefine);
                break;
            case "notification_clicked":
                onNotificationClicked(context, title, content, selfDefine);
                break;
            case "notification_deleted":
                onNotificationDeleted(context, title, content, selfDefine);
                break;
            case "notify_arrived":
                onNotifyMessageArrived(context, content);
                break;
            case "register":
                onRegister(context, intent.getStringExtra("push_id"));
                break;
            case "unregister":
                onUnRegister(context, intent.getBooleanExtra("success", false));
                break;
            case "push_status":
                onPushStatus(context, (PushSwitchStatus) status);
                break;
            case "register_status":
                onRegisterStatus(context, (RegisterStatus) status);
                break;
            case "unregister_status":
                onUnRegisterStatus(context, (UnRegisterStatus) status);
                break;
            case "subtags_status":
                onSubTagsStatus(context, (SubTagsStatus) status);
                break;
            case "subalias_status":
                onSubAliasStatus(context, (SubAliasStatus) status);
                break;
            default:
                break;
        }
    }

    /** Hands the message's "content" extra to onMessage(Context, String). */
    public void onMessage(Context context, Intent intent) {
        onMessage(context, intent.getStringExtra("content"));
    }

    public abstract void onMessage(Context context, String message);

    public abstract void onRegister(Context context, String pushId);

    public abstract void onUnRegister(Context context, boolean success);

    public abstract void onPushStatus(Context context, PushSwitchStatus status);

    public abstract void onRegisterStatus(Context context, RegisterStatus status);

    public abstract void onUnRegisterStatus(Context context, UnRegisterStatus status);

    public abstract void onSubTagsStatus(Context context, SubTagsStatus status);

    public abstract void onSubAliasStatus(Context context, SubAliasStatus status);

    public void onNotificationArrived(Context context, String title, String content, String selfDefineContent) {
    }

    public void onNotificationClicked(Context context, String title, String content, String selfDefineContent) {
    }

    public void onNotificationDeleted(Context context, String title, String content, String selfDefineContent) {
    }

    public void onNotifyMessageArrived(Context context, String message) {
    }

    public void onUpdateNotificationBuilder(PushNotificationBuilder builder) {
    }
}

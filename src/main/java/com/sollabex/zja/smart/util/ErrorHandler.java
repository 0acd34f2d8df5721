/*
 * Turns numeric result codes from server or native calls into UI reactions for the given Activity:
 * toasts, finishing the screen, clearing a stored value, or a blocking dialog. Some codes first
 * log out through JfgAppCmd and AppConfig. showLoginDialog's OK handler picks its action by
 * comparing the dialog message with resource strings, so both the switch and the handler rely on
 * the same R.string values. Codes not listed produce no reaction.
 */
package com.sollabex.zja.smart.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.LoginActivity;
import com.sollabex.zja.smart.activity.SplashActivity;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.config.AppConfig;
import com.talririo.jfgapp.jni.JfgAppCmd;

public class ErrorHandler {
    /**
     * One static Intent serves every dialog; its target class is set only when OK is pressed on a
     * re-login dialog.
     */
    static Intent loginIntent = new Intent();

    public static void handleErrorCode(Activity activity, int errorCode) {
        switch (errorCode) {
            case 1:
                // The digit 1 is appended to the request-failure text.
                ToastUtils.showToast(activity, activity.getString(R.string.request_fail) + 1);
                break;
            case 101:
                showLoginDialog(activity, loginIntent, activity.getString(R.string.have_register));
                break;
            case 102:
                // The branch is chosen by comparing the activity's class name as a string, so
                // renaming that class changes which message appears.
                if (activity.getComponentName().getClassName().equals("com.sollabex.zja.smart.activity.ChangePwdActivity")) {
                    ToastUtils.showToast(activity, activity.getString(R.string.passworderro));
                }else {
                    ToastUtils.showToast(activity, activity.getString(R.string.passworderro2));
                }
                // LoginActivity exposes a static progress dialog; it is dismissed here so a failed
                // login does not leave a spinner showing.
                if (LoginActivity.progressDialog != null && LoginActivity.progressDialog.isShowing()) {
                    LoginActivity.progressDialog.dismiss();
                }
                break;
            case 103:
                // The session is cleared before the dialog appears, and pressing OK calls
                // AppConfig.logout2 again.
                JfgAppCmd.getInstance().logout();
                AppConfig.logout2(activity);
                showLoginDialog(activity, loginIntent, activity.getString(R.string.login_again));
                break;
            case 104:
                ToastUtils.showToast(activity, activity.getString(R.string.no_register));
                if (LoginActivity.progressDialog != null && LoginActivity.progressDialog.isShowing()) {
                    LoginActivity.progressDialog.dismiss();
                }
                break;
            case 105:
            ToastUtils.showToast(activity, activity.getString(R.string.no_login));
                break;

            case 106:
                ToastUtils.showToast(activity, activity.getString(R.string.not_admin));
                break;
            case 107:
                // The stored "deviceSize" preference is reset to 0, with no visible message.
                PrefUtils.putInt(activity,"deviceSize",0);
                break;
            case 201:
            // Codes 201 and 202 share one path: a failure toast followed by the re-login dialog.
            case 202:
                ToastUtils.showToast(activity, activity.getString(R.string.request_fail) + 1);
                showLoginDialog(activity, loginIntent, activity.getString(R.string.login_again));
                break;
            case 203:
                showLoginDialog(activity, loginIntent, activity.getString(R.string.login_again));
                break;
            case 301:
                ToastUtils.showToast(activity, activity.getString(R.string.request_fail) + 1);
                break;
            case 401:
                ToastUtils.showToast(activity, activity.getString(R.string.ID_error));
                break;
            case 402:
                ToastUtils.showToast(activity, activity.getString(R.string.have_bind));
                activity.finish();
                break;
            case 403:
                String className = activity.getComponentName().getClassName();
                // On these two screens code 403 is ignored; elsewhere it shows a toast and closes
                // the activity.
                if(!className.equals("com.sollabex.zja.smart.activity.MainActivity")
                        && !className.equals("com.sollabex.zja.smart.activity.BindR001Activity")) {
                    ToastUtils.showToast(activity, activity.getString(R.string.activation));
                    activity.finish();
                }
                break;
            // Code 405 is listed on purpose so that it does nothing.
            case 405:
                break;
            case 404:
                ToastUtils.showToast(activity, activity.getString(R.string.activationed));
                activity.finish();
                break;
        }
    }

    private static void showLoginDialog(final Activity activity, final Intent intent, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.attention))
                .setMessage(message)
               .setNegativeButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The message text decides the action: have_register closes the screen,
                        // login_again restarts at SplashActivity, and any other text just closes
                        // the dialog.
                        if (message.equals(activity.getString(R.string.have_register))) {
                            activity.finish();
                        } else if (message.equals(activity.getString(R.string.login_again))) {
                            AppConfig.logout2(activity);
                            intent.setClass(activity, SplashActivity.class);
                            activity.startActivity(intent);

                            // The splash activity is started before the open activities are
                            // finished, so the app is left with only the fresh start screen.
                            MyApplication.getInstance().finishAllActivities();
                        }
                    }
                });
        // The dialog cannot be cancelled, so the user must press OK and trigger the handler.
        builder.setCancelable(false);
        builder.show();
    }
}

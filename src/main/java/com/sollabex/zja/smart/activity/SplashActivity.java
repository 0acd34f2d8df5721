package com.sollabex.zja.smart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sollabex.zja.smart.util.PrefUtils;

/**
 * 启动页: the guide on the first start, then the home screen when logged in, else the login screen.
 * It starts a fresh task, so the screens left over from a logout are cleared.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> next;
        if (PrefUtils.getBoolean2(this, "isFirst", true)) {
            next = GuideActivity.class;
        } else if (PrefUtils.getBoolean2(this, "isLogin", false)) {
            next = MainActivity.class;
        } else {
            next = LoginActivity.class;
        }
        Intent intent = new Intent(this, next);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}

/*
 * Shows the four steps of an unlock attempt as icons and updates them from ResultEvents on the
 * bus, matched by tag. Registering in onCreate comes before any update, and onDestroy unregisters.
 * A later step implies the earlier one, so every "unlock" or "openlock" event marks the send step
 * OK. A failure marks its own step and each step after it failed: a send failure marks all four,
 * unLockFail the last three, openLockFail the last two. "stopPlay" closes the screen, and the OK
 * button only finishes it.
 */
package com.sollabex.zja.smart.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.event.ResultEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

//开锁进度页面：发送 → 密码验证 → 开锁 → 门已开，结果来自视频页发出的 ResultEvent（send / unlock / openlock）
public class UnlockUtilActivity extends AppCompatActivity {

    @ViewInject(R.id.iv_send) //发送
    private ImageView sendIcon;
    @ViewInject(R.id.iv_pwd) //密码验证
    private ImageView pwdIcon;
    @ViewInject(R.id.iv_lock) //开锁
    private ImageView lockIcon;
    @ViewInject(R.id.iv_unlock) //门已开
    private ImageView openLockIcon;
    @ViewInject(R.id.btn_sure)
    private Button sureButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_util);
        x.view().inject(this);
        EventBus.getDefault().register(this);
        //cx设备的页面在指令发出后才打开本页，它的 "send" 结果先于本页注册发出
        if ("r001Unlock".equals(getIntent().getStringExtra("type"))) {
            // In this mode the send step is marked OK at once, because its event cannot arrive
            // after registration.
            sendIcon.setImageResource(R.drawable.lock_ok);
        }
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ResultEvent resultEvent) {
        String data = resultEvent.getMsg();
        String type = resultEvent.getTag();
        // A msg other than "success" or "fail" leaves the icons unchanged.
        if (type.equals("send")) {
            if (data.equals("success")) {
                sendIcon.setImageResource(R.drawable.lock_ok);
            } else if (data.equals("fail")) {
                sendIcon.setImageResource(R.drawable.lock_fail);
                pwdIcon.setImageResource(R.drawable.lock_fail);
                lockIcon.setImageResource(R.drawable.lock_fail);
                openLockIcon.setImageResource(R.drawable.openlock_fail);
            }
        } else if (type.equals("unlock")) {
            sendIcon.setImageResource(R.drawable.lock_ok);
            // "unLockOk" marks only the password step; lock and door wait for an "openlock" event.
            if (data.equals("unLockOk")) {
                pwdIcon.setImageResource(R.drawable.lock_ok);
            } else if (data.equals("unLockFail")) {
                pwdIcon.setImageResource(R.drawable.lock_fail);
                lockIcon.setImageResource(R.drawable.lock_fail);
                openLockIcon.setImageResource(R.drawable.openlock_fail);
            }
        } else if (type.equals("openlock")) {
            sendIcon.setImageResource(R.drawable.lock_ok);
            // The password step is marked OK here too, so the display is complete even if no
            // "unlock" event was received.
            if (data.equals("openLockOk")) {
                pwdIcon.setImageResource(R.drawable.lock_ok);
                lockIcon.setImageResource(R.drawable.lock_ok);
                openLockIcon.setImageResource(R.drawable.openlock);
            } else if (data.equals("openLockFail")) {
                // The password icon is left as it is, since an open-lock failure comes after
                // verification.
                lockIcon.setImageResource(R.drawable.lock_fail);
                openLockIcon.setImageResource(R.drawable.openlock_fail);
            }
        } else if (type.equals("stopPlay")) {
            //视频已断开，视频页随之关闭
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}

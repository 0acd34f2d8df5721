/*
 * Changes the signed-in account's password. The three fields are validated, then the old and new
 * passwords are posted with the stored token to AppConfig.userEditPwdUrl. The reply arrives as a
 * ResultEvent with that tag. On failure a toast is shown; on success the user is logged out,
 * SplashActivity is started and every activity tracked by MyApplication is finished. The screen
 * joins MyApplication's list and EventBus in onCreate and leaves both in onDestroy.
 */
package com.sollabex.zja.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.superlog.SLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ChangePwdActivity extends AppCompatActivity {

    @ViewInject(R.id.tv_back)
    private  TextView backButton;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.et_old_password)
    private EditText oldPwdEdit;
    @ViewInject(R.id.et_new_password)
    private EditText newPwdEdit;
    @ViewInject(R.id.et_again_new_password)
    private EditText againPwdEdit;
    @ViewInject(R.id.btn_change_pwd)
    private Button changeButton;//修改按钮
    @ViewInject(R.id.cb_old_pwd)
    private CheckBox oldPwdCheck;
    @ViewInject(R.id.cb_new_pwd)
    private CheckBox newPwdCheck;
    @ViewInject(R.id.cb_again_pwd)
    private CheckBox  againPwdCheck;

    String oldPwd;
    String newPwd;
    String againPwd;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Being tracked lets finishAllActivities close this screen after a successful change.
        MyApplication.getInstance().addActivity(this);
        EventBus.getDefault().register(this);//注册EventBus
        // Must come before initView, which uses the injected views.
        x.view().inject(this);
        initView();
    }

    private void initView() {
        backButton.setOnClickListener(clickListener);
        changeButton.setOnClickListener(clickListener);
        titleView.setText(getString(R.string.change_pwd));

        //设置密码是否可见
        oldPwdCheck.setOnCheckedChangeListener(checkedChangeListener);
        newPwdCheck.setOnCheckedChangeListener(checkedChangeListener);
        againPwdCheck.setOnCheckedChangeListener(checkedChangeListener);


    }

    @Subscribe
    public void onEventMainThread(ResultEvent event) {
        String json = event.getMsg();
        String tag = event.getTag();
        SLog.e("CHANGE_USER_PWD:"+json);
        if (tag.equals(AppConfig.userEditPwdUrl)) {

            // Only the exact text "error" counts as failure; any other reply, including an empty
            // one, is taken as success.
            if(json.equals("error")){
                ToastUtils.showToast(ChangePwdActivity.this, getString(R.string.change_fail));
            }else{
                ToastUtils.showToast(ChangePwdActivity.this, getString(R.string.change_pwd_success));
                //重新登录
                AppConfig.logout2(this);
                startActivity(new Intent(this,SplashActivity.class));
                MyApplication.getInstance().finishAllActivities();
            }

        }

    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_change_pwd:
                    if (validateInput()) {
                        // No progress dialog is shown; the outcome arrives only through
                        // onEventMainThread.
                        HttpHelper.post2(ChangePwdActivity.this, AppConfig.userEditPwdUrl,
                                "oldPassword", oldPwd,
                                "newPassword", newPwd,
                                "token",PrefUtils.getString2(ChangePwdActivity.this, "token", ""));
                    }
                    break;

                case R.id.tv_back:
                    ChangePwdActivity.this.finish();
                    break;

            }
        }
    };


    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Each checkbox toggles masking on its own field. Unlike the device screen, the cursor
            // is not moved afterwards.
            switch (buttonView.getId()) {
                case R.id.cb_old_pwd:
                    if (isChecked) {
                        oldPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        oldPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    break;
                case R.id.cb_new_pwd:
                    if (isChecked) {
                        newPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        newPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    break;
                case R.id.cb_again_pwd:

                    if (isChecked) {
                        againPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        againPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    break;

            }
        }
    };

    /**
     * Trims all three fields into the matching strings. The old and new passwords need at least 6
     * characters, and the repeat must equal the new one. For example, new "abc123" with repeat
     * "abc123 " passes after trimming. The old and new passwords are not compared with each other.
     */
    private boolean validateInput() {
        boolean validate = false;
        oldPwd = oldPwdEdit.getText().toString().trim();
        newPwd = newPwdEdit.getText().toString().trim();
        againPwd = againPwdEdit.getText().toString().trim();
        if (oldPwd.length() < 6) {
            ToastUtils.showToast(ChangePwdActivity.this, getString(R.string.old_pwd_error));
        }
        else if(newPwd.length()<6){
            ToastUtils.showToast(ChangePwdActivity.this, getString(R.string.new_pwd_less));
        }
        else if (!newPwd.equals(againPwd)) {
            ToastUtils.showToast(ChangePwdActivity.this, getString(R.string.new_pwd_different));
        } else {
            validate = true;
        }
        return validate;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving EventBus and MyApplication's list here keeps later results and
        // finishAllActivities from reaching a destroyed screen.
        EventBus.getDefault().unregister(this);//反注册
        MyApplication.getInstance().removeActivity(this);
        if (ToastUtils.toast != null) {
            ToastUtils.toast = null;
        }
    }
}

/*
 * Collects a nickname and password for the phone number passed in the "phone" extra and posts them
 * to AppConfig.signupUrl through HttpHelper.post2. The reply arrives over EventBus as a
 * ResultEvent tagged with that URL, which closes the progress dialog, shows a success toast and
 * finishes the activity. A checkbox switches the password field between plain and masked text.
 */
package com.sollabex.zja.smart.activity;

import com.sollabex.zja.smart.config.AppConfig;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RegisterActivity extends AppCompatActivity {

    private TextView backText;

    private TextView titleText;

    private EditText nickEdit;

    private EditText passwordEdit;

    private Button registerButton;

    private CheckBox pwdCheckBox;

    String nickname, password;

    String phone;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        MyApplication.getInstance().addActivity(this);
        // Registering before any request is sent lets the signup ResultEvent reach this activity;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        phone = getIntent().getStringExtra("phone");
        initViews();
    }

    public void initViews() {
        backText = (TextView) findViewById(R.id.tv_back);
        titleText = (TextView) findViewById(R.id.tv_title);
        nickEdit = (EditText) findViewById(R.id.et_register_nick);
        passwordEdit = (EditText) findViewById(R.id.et_register_password);
        registerButton = (Button) findViewById(R.id.btn_register);
        pwdCheckBox = (CheckBox) findViewById(R.id.cb_pwd);

        titleText.setText(getString(R.string.register));

        backText.setOnClickListener(clickListener);
        registerButton.setOnClickListener(clickListener);
        pwdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text; unchecked restores the password
                // variation, which masks it.
                if (isChecked) {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_back:
                    finish();
                    break;

                case R.id.btn_register:
                    // The spinner is shown only after validation passes and the request has been
                    // posted.
                    if (attemptRegister()) {
                        showProgressDialog();
                    }
                    break;
            }
        }
    };

    /**
     * Without a threadMode, EventBus calls this on the thread that posts the event.
     */
    @Subscribe
    public void onEventMainThread(ResultEvent event) {
        String msg = event.getMsg();
        // Only the signup URL tag is handled, and msg is not inspected, so any such event is
        // treated as a successful registration.
        if (event.getTag().equals(AppConfig.signupUrl)) {
            // progressDialog is created in showProgressDialog, which runs right after the request
            // is posted.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            ToastUtils.showToast(this, getString(R.string.register_success));
            finish();
        }
    }

    // 校验输入并发起注册请求，校验失败时返回 false
    private boolean attemptRegister() {
        // The button stays unclickable from here on unless validation fails, so a second tap
        // cannot post another request while one is pending.
        registerButton.setClickable(false);
        nickname = nickEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(nickname)) {
            ToastUtils.showToast(this, getString(R.string.input_nick));
            registerButton.setClickable(true);
            return false;
        }
        // Passwords shorter than 6 characters after trimming are rejected; for example, "  abc12 "
        // trims to 5 characters and is refused.
        if (password.length() < 6) {
            ToastUtils.showToast(this, getString(R.string.pwd_less));
            registerButton.setClickable(true);
            return false;
        }
        // osType is sent as the fixed string "0" alongside the trimmed form fields and the phone
        // from the intent.
        HttpHelper.post2(this, AppConfig.signupUrl, "telephone", phone, "nickname", nickname, "password", password, "osType", "0",
                "appId", "YOUR_APP_ID");
        return true;
    }

    public void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The user can dismiss the spinner with back but not by touching outside; dismissing it
        // does not cancel the request.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(getString(R.string.attention));
        progressDialog.setMessage(getString(R.string.registering));
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // ToastUtils.toast is a static field, so it is reset when this activity goes away.
        if (ToastUtils.toast != null) {
            ToastUtils.toast = null;
        }
    }
}

/*
 * Lets a user set a new password for the phone number passed in the launching Intent's "phone"
 * extra. Each of the two password fields has a checkbox that toggles its masking. findPassword
 * checks both entries and posts telephone, password and app id to the find-password URL through
 * HttpHelper.post2. The screen does not close when the post is made: it waits for a ResultEvent
 * whose tag equals that URL, so the EventBus registration from onCreate has to stay until
 * onDestroy.
 */
package com.sollabex.zja.smart.activity;

import com.sollabex.zja.smart.config.AppConfig;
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
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FindPasswordActivity extends AppCompatActivity
{
    String phone;

    private TextView tvBack;
    private TextView tvTitle;
    private EditText etNewPassword;
    private EditText etAgainPassword;
    private Button btnFindPassword;
    private CheckBox cbNewPwd;
    private CheckBox cbAgainPwd;

    /**
     * Called when the activity is first created.
     */
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        //透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        EventBus.getDefault().register(this);
        // getStringExtra gives null when the extra is absent; the value is sent unchanged as
        // "telephone".
        phone = getIntent().getStringExtra("phone");
        initView();
    }

    /**
     * Views are looked up here rather than injected, so this must run after setContentView.
     */
    public void initView()
    {
        tvBack = (TextView) findViewById(R.id.tv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        etNewPassword = (EditText) findViewById(R.id.et_new_password);
        etAgainPassword = (EditText) findViewById(R.id.et_again_new_password);
        btnFindPassword = (Button) findViewById(R.id.btn_find_password);
        cbNewPwd = (CheckBox) findViewById(R.id.cb_new_pwd);
        cbAgainPwd = (CheckBox) findViewById(R.id.cb_again_pwd);
        tvTitle.setText(getString(R.string.find_password));
        tvBack.setOnClickListener(clickListener);
        btnFindPassword.setOnClickListener(clickListener);
        cbNewPwd.setOnCheckedChangeListener(checkedChangeListener);
        cbAgainPwd.setOnCheckedChangeListener(checkedChangeListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.tv_back:
                    finish();
                    break;
                case R.id.btn_find_password:
                    findPassword();
                    break;

            }

        }
    };
    /**
     * Shared by both checkboxes and dispatched by id. Checked shows the text plainly, and
     * unchecked restores the password variation so the input is masked.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
        {
            switch (compoundButton.getId())
            {
                case R.id.cb_new_pwd:
                    if (isChecked)
                    {
                        etNewPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else
                    {
                        etNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    break;
                case R.id.cb_again_pwd:
                    if (isChecked)
                    {
                        etAgainPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else
                    {
                        etAgainPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    break;
            }
        }
    };

    /**
     * Both entries are trimmed before the checks, so "abc " and "abc" match. An empty new password
     * is rejected before the comparison, and nothing is posted unless both checks pass.
     */
    private void findPassword()
    {
        String newPsw = etNewPassword.getText().toString().trim();
        String againPwd = etAgainPassword.getText().toString().trim();

        if (TextUtils.isEmpty(newPsw))
        {
            ToastUtils.showToast(this, getString(R.string.new_pwd_less));
        } else if (!newPsw.equals(againPwd))
        {
            ToastUtils.showToast(this, getString(R.string.new_pwd_different));
        } else
        {
            HttpHelper.post2(this, AppConfig.findPwdUrl, "telephone", phone, "password", newPsw, "appId", "YOUR_APP_ID");
        }
    }

    /**
     * Events with other tags are ignored; a matching one shows success and finishes the screen.
     */
    @Subscribe
    public void onEventMainThread(ResultEvent event)
    {

        event.getMsg();

        if (event.getTag().equals(AppConfig.findPwdUrl))
        {

            ToastUtils.showToast(this, getString(R.string.find_pwd_success));
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate so the destroyed activity receives no further
        // events.
        EventBus.getDefault().unregister(this);
        if (ToastUtils.toast != null)
        {
            ToastUtils.toast = null;
        }
    }
}

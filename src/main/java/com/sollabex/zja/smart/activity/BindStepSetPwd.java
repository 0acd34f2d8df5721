/*
 * Asks for the device lock password after the Wi-Fi step and forwards it with the Wi-Fi details
 * from the incoming intent. The field accepts at most 8 characters and validatePwd demands at
 * least 8, so only an 8-character password passes. A valid tap on Next hides the keyboard, shows a
 * popup with two binding choices and dims the window to half opacity until the popup closes. Each
 * choice starts either QRCodeActivity or BindR001Activity with the same extras plus a fresh
 * "bindTransaction" timestamp, then finishes this screen.
 */
package com.sollabex.zja.smart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.util.ToastUtils;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 设置设备密码界面
 */

@SuppressWarnings("unused")

public class BindStepSetPwd extends AppCompatActivity{
    String bindType;   // bind-----绑定     connectWifi-----连接WIFI
    String wifiName;
    String wifiPwd;
    /**
     * Set by validatePwd on every Next tap, even when invalid; the popup handler reads it when
     * building the next intent.
     */
    String lockPwd;  //锁的密码

    @ViewInject(R.id.tv_back)
    private TextView tvBack;
    @ViewInject(R.id.tv_title)
    private TextView tvTitle;

    /*设置设备的密码和eye EditText控件*/
    @ViewInject(R.id.et_pwd)
    private EditText etPwd;
    @ViewInject(R.id.cb_pwd)
    private CheckBox cbPwd;
    @ViewInject(R.id.btn_next)
    private Button btnNext;
    
    /**
     * Created anew on each showPopup call and dismissed by popupClickListener before any
     * navigation.
     */
    PopupWindow popupWindow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_setpwd);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        x.view().inject(this);

        // These three extras are only passed through to whichever screen the popup starts.
        bindType = getIntent().getStringExtra("type");
        wifiName = getIntent().getStringExtra("wifiName");
        wifiPwd = getIntent().getStringExtra("wifiPwd");

        initViews();
    }

    private void initViews() {
        tvTitle.setText(getString(R.string.set_lock_pwd));
        tvBack.setOnClickListener(clickListener);
        btnNext.setOnClickListener(clickListener);
        cbPwd.setOnCheckedChangeListener(checkedListener);


        // The length filter caps input at 8 while validatePwd rejects fewer than 8, so exactly 8
        // characters after trimming are required; "1234567" gets the pwd_less8 toast.
        etPwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        etPwd.setFocusable(true);
        etPwd.setFocusableInTouchMode(true);
        etPwd.requestFocus();
        // Keeps the soft keyboard open on arrival, with focus already in the password field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    
    
    /***********************以下是监听事件**************************/
    
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_back:
                    finish();
                    break;
                case R.id.btn_next:
                    // Order matters: the keyboard is hidden before the popup appears, and the
                    // window is dimmed to 0.5 afterwards; the popup's dismiss listener sets it
                    // back to 1.0.
                    if (validatePwd()) {
                        hideKeyboard(BindStepSetPwd.this);
                        showPopup();
                        setWindowAlpha(0.5f);
                    }
                    break;
            }
        }
    };

    /**
     * 验证密码设置
     */
    private boolean validatePwd() {
        // Trimmed first, so surrounding spaces do not count toward the 8 characters.
        lockPwd  = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(lockPwd)) {
            ToastUtils.showToast(BindStepSetPwd.this, getString(R.string.input_unlock_pwd));
            return false;
        }
        if (lockPwd.length() <8) {
            ToastUtils.showToast(BindStepSetPwd.this, getString(R.string.pwd_less8));
            return false;
        }
        return true;
    }

    CheckBox.OnCheckedChangeListener checkedListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.cb_pwd: //设备登录密码的CheckBox控件
                    if (isChecked) {
                        //显示密码
                        etPwd.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        //隐藏密码
                        etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    break;
            }
        }
    };

    /**
     * 弹出第二步的2个绑定和连接wifi的互斥按钮
     */
     private void showPopup() {
        View view = View.inflate(this, R.layout.popup2, null);
        // Created focusable, so it takes input focus; with the background drawable set below, a
        // touch outside or Back closes it and fires the dismiss listener.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        
        RelativeLayout rl_qr_bind = (RelativeLayout) view.findViewById(R.id.rl_qrBind);
        RelativeLayout rl_wifiBind = (RelativeLayout) view.findViewById(R.id.rl_wifiBind);
        rl_qr_bind.setOnClickListener(popupClickListener);
        rl_wifiBind.setOnClickListener(popupClickListener);

        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_backgroun_shape));

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int width = display.getWidth();
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // Every way the popup closes goes through here, restoring full window opacity.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
            }
        });
    }

    View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismissing first runs onDismiss, so the window is already back at full opacity
            // before any screen change.
            popupWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_cancel:
                    setWindowAlpha(1.0f);
                    break;
                case R.id.rl_qrBind: //二维码绑定设备跳转界面
                    Intent intent = new Intent(BindStepSetPwd.this, QRCodeActivity.class);
                    intent.putExtra("lockPwd",lockPwd);
                    intent.putExtra("type",bindType);
                    intent.putExtra("wifiName",wifiName);
                    intent.putExtra("wifiPwd",wifiPwd);
                    // The current epoch milliseconds as a decimal string, so each tap carries a
                    // new value; the other branch builds its own the same way.
                    intent.putExtra("bindTransaction", System.currentTimeMillis()+"");
                    startActivity(intent);
                    finish();
                    break;
                case R.id.rl_wifiBind: //通过wifi绑定设备界面
                    Intent intent2 = new Intent(BindStepSetPwd.this, BindR001Activity.class);
                    intent2.putExtra("lockPwd",lockPwd);
                    intent2.putExtra("type",bindType);
                    intent2.putExtra("wifiName",wifiName);
                    intent2.putExtra("wifiPwd",wifiPwd);
                    intent2.putExtra("bindTransaction", System.currentTimeMillis()+"");
                    startActivity(intent2);
                    finish();
                    break;
            }
        }
    };

    /**
     * Changes the alpha of this activity's whole window: 0.5 dims it behind the popup and 1.0
     * restores it.
     */
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = alpha;
        getWindow().setAttributes(layoutParams);
    }
    /**
     * Does nothing when no view has focus, so calling it without a focused field is harmless.
     */
    public static void hideKeyboard(Activity activity) {
        // 允许空 不会抛出Exception..
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same as the Wi-Fi step: clears ToastUtils' static toast reference when this screen is
        // destroyed.
        if (ToastUtils.toast != null) {
            ToastUtils.toast = null;
        }
    }
}

/*
 * Collects a phone number and country code, then forwards them to the SMS-code screen with the
 * "type" extra. Registration first asks the server whether the number is already taken. The
 * "exception" type arrives with a prefilled number and login fields, and only accepts that same
 * number. The country code starts from the device locale, falls back to "86", and can be replaced
 * by a pick from CountryActivity. Views are bound by xUtils injection in onCreate before initViews
 * uses them.
 */
package com.sollabex.zja.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.Tools.CountryActivity;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.LocaleHelper;
import com.sollabex.zja.smart.util.PhoneUtil;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.superlog.SLog;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class VertifyPhoneActivity extends AppCompatActivity {
    String verifyType;     //验证类型 修改手机号：changePhone 修改新手机：changePhoneAgain
    String countryCode;
    String loginPassword;            //登陆密码
    int phoneBrand;                  //手机品牌
    String loginPushId;              //推送id
    /**
     * The number given by the intent for "exception"; submitPhone accepts only an exact match with
     * it.
     */
    String exceptionPhone;

    /**
     * These views are null until x.view().inject runs in onCreate.
     */
    @ViewInject(R.id.tv_back)
    private TextView backView;
    @ViewInject(R.id.et_phone)
    private EditText phoneInput;
    @ViewInject(R.id.btn_next)
    private Button nextButton;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.tv_countryCode)
    private  TextView countryCodeView;

    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.tv_back:
                    finish();
                    break;
                case R.id.btn_next:
                    submitPhone();
                    break;
                case R.id.tv_countryCode:
                    Intent intent=new Intent();
                    intent.setClass(VertifyPhoneActivity.this,CountryActivity.class);
                    // Request code 12 is matched in onActivityResult to read the chosen country.
                    startActivityForResult(intent, 12);
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vertify_phone);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Injection has to come before initViews, which uses the injected views.
        x.view().inject(this);
        verifyType=getIntent().getStringExtra("type");
        initViews();
    }
    private void initViews(){
        //未选择国家码时取本地国家码，取不到则默认86
        if(SignUtils.isBlank(countryCode)){
            countryCode= LocaleHelper.getCountryCode(this);
            if(SignUtils.isBlank(countryCode)){
                countryCode="86";
            }
        }
        countryCodeView.setText("+"+countryCode);
        if(verifyType!=null){
            // The type only changes the title and hint text. "exception" also loads the login
            // fields and prefills the number.
            if(verifyType.equals("changePhone")){
                titleView.setText(getString(R.string.vertify_old_phone));
                phoneInput.setHint(getString(R.string.input_old_phone));
            }else if(verifyType.equals("changePhoneAgain")){
                titleView.setText(getString(R.string.vertify_new_phone));
                phoneInput.setHint(getString(R.string.input_new_phone));
            }else if(verifyType.equals("exception")){
                exceptionPhone=getIntent().getStringExtra("phone");
                loginPassword=getIntent().getStringExtra("loginPwd");
                loginPushId=getIntent().getStringExtra("loginPushId");
                phoneBrand=getIntent().getIntExtra("loginPhoneBrand",0);
                titleView.setText(getString(R.string.fill_phone));
                phoneInput.setText(exceptionPhone);
            }else{
                titleView.setText(getString(R.string.fill_phone));
            }
        }else{
            titleView.setText(getString(R.string.fill_phone));
        }
        backView.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        countryCodeView.setOnClickListener(clickListener);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 12: {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    String country = bundle.getString("countryName");
                    // The first character of the chosen number is dropped, so a value such as
                    // "+86" is stored as "86" and shown again with a "+".
                    countryCode = bundle.getString("countryNumber").substring(1);
                    countryCodeView.setText("+"+countryCode);
                }
            }
            break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void submitPhone(){
        final String phone=phoneInput.getText().toString().trim();
        // An invalid number only shows a toast. Registration goes through the server check, and
        // every other type goes straight to the code screen.
        if(!PhoneUtil.isValidPhone(phone)){
            ToastUtils.showToast(this, getString(R.string.input_true_phone));
        }else{
            if(verifyType.equals("register")){
                checkPhoneRegistered(phone);
            }else{
                if(verifyType.equals("exception")){
                    // For "exception", a valid number that differs from the prefilled one gets the
                    // same message as an invalid number.
                    if(!phone.equals(exceptionPhone)){
                        ToastUtils.showToast(this, getString(R.string.input_true_phone));
                    }else{
                        goToCodeActivity(phone);
                    }
                }else{
                    goToCodeActivity(phone);
                }
            }
        }
    }
    /**
     * The type and country code are passed on, and the login fields only for "exception". This
     * screen is finished, so going back from the code screen skips it.
     */
    private void goToCodeActivity(String phone){
        Intent intent=new Intent(this,VertifyCodeActivity.class);
        intent.putExtra("phone",phone);
        intent.putExtra("type",verifyType);
        intent.putExtra("countryCode",countryCode);
        if(verifyType.equals("exception")){
            intent.putExtra("loginPwd",loginPassword);
            intent.putExtra("loginPushId",loginPushId);
            intent.putExtra("loginPhoneBrand",phoneBrand);
        }
        startActivity(intent);
        finish();
    }
    /**检查该手机是否被注册*/
    private void checkPhoneRegistered(final String phone){
        // The server is asked whether the number exists before any SMS is sent for registration.
        RequestParams requestParams=new RequestParams(AppConfig.queryUserUrl);
        requestParams.addBodyParameter("telephone",phone);
        requestParams.addBodyParameter("appId","YOUR_APP_ID");
        SSLContext sslContext=SslContextUtils.createSslContext(this);
        // Without an SSL context the request is not sent and the user sees no message; the log
        // line is written only in debug builds.
        if(sslContext==null){
            if(AppConfig.isDebug)SLog.i("ssl","ssl error");
            return;
        }
        requestParams.setSslSocketFactory(sslContext.getSocketFactory());
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject jsonObject=new JSONObject(s);
                    int resultCode=jsonObject.getInt("code");
                    // 101 means the number is already registered and stops here. 104 means it is
                    // free and moves on. Any other code does nothing.
                    if(resultCode==101){//用户已注册
                        ToastUtils.showToast(VertifyPhoneActivity.this, getString(R.string.have_register));
                    }else if(resultCode==104){//用户不存在
                        goToCodeActivity(phone);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                throwable.printStackTrace();
                // A failed or cancelled check does not block registration; the user still moves on
                // to the code screen.
                goToCodeActivity(phone);
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                e.printStackTrace();
                goToCodeActivity(phone);
            }

            @Override
            public void onFinished() {

            }
        });
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared toast reference held by ToastUtils is cleared when the screen is destroyed.
        if(ToastUtils.toast!=null){
            ToastUtils.toast=null;
        }
    }
}

/*
 * Runs the SMS-code step for the phone number passed in the intent. It sends a verification code,
 * runs a resend countdown, and once the code checks out it branches on the "type" extra. The
 * branches lead to registration, password reset, a second phone-number step, a phone-number update
 * request, or a login with SMS validation. SMSSDK callbacks are forwarded into messageHandler as
 * Messages, while HTTP results come back as EventBus ResultEvents tagged with the request URL.
 * After a login, the device-list and user-info requests run side by side, and whichever answer
 * arrives second opens MainActivity.
 */
package com.sollabex.zja.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.data.LoginData;
import com.sollabex.zja.smart.data.UserInfoData;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.sollabex.zja.smart.util.SystemInfo;
import com.sollabex.zja.smart.util.LocaleHelper;
import com.google.gson.Gson;
import com.tencent.android.tpush.XGPushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class VertifyCodeActivity extends AppCompatActivity {
    /**
     * messageHandler acts on "register", "findPassword", "changePhone", "changePhoneAgain" and
     * "exception"; any other value does nothing after a successful check.
     */
    String verifyType;               //验证类型 修改手机号：changePhone 修改新手机：changePhoneAgain
    String countryCode;
    String imei;                       //手机设备序列号
    /**
     * The password, push id and phone brand are read from the intent only when the type is
     * "exception", and are sent unchanged in the sign-in request.
     */
    String loginPassword;            //登陆密码
    int phoneBrand;                  //手机品牌
    String loginPushId;              //推送id
    private LoginData loginData;

    private UserInfoData userInfoData;
    Gson gson;
    private DeviceData deviceInfo;
    private ArrayList<DeviceData.DeviceList> deviceList;
    private DeviceData.DeviceList selectedDevice;
    /**
     * These two flags are set by separate responses and are checked together, so MainActivity
     * opens once both the device list and the user info have come back, in either order.
     */
    private boolean deviceAnswered;  //设备列表请求已有结果
    private boolean userInfoSaved;   //个人信息已保存

    private TextView backView;       //返回键
    private TextView titleView;      //标题
    private TextView descView;       //描述文字
    private EditText codeInput;      //验证码输入框
    private Button getCodeButton;   //获取验证码
    private Button nextButton;      //下一步
    private String phone;

    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.tv_back:
                    finish();
                    break;
                case R.id.btn_next:
                    // An empty code after trimming is rejected with a toast and is not submitted.
                    String code=codeInput.getText().toString().trim();
                    if(TextUtils.isEmpty(code)){
                        ToastUtils.showToast(VertifyCodeActivity.this, getString(R.string.input_code));
                        break;
                    }
                    // The check result arrives later through the registered SMSSDK handler and
                    // messageHandler; the toast only says that checking has started.
                    SMSSDK.submitVerificationCode(countryCode, phone, code);
                    ToastUtils.showToast(VertifyCodeActivity.this, getString(R.string.check_code));
                    break;
                case R.id.btn_getCode:
                    // A counter left above zero, for example by an earlier instance, keeps
                    // counting down from where it was; otherwise it restarts at 100 seconds.
                    if (countdownSeconds>0){
                        countdownHandler.postDelayed(countdownRunnable,1000);
                    }else {
                        countdownSeconds=100;
                        countdownHandler.postDelayed(countdownRunnable,1000);
                    }
                    SMSSDK.getVerificationCode(countryCode,phone);

                    break;
                default:
                    break;
            }
        }
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vertify_code);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        EventBus.getDefault().register(this);
        // The device id is kept only for the "exception" sign-in request.
        imei = SystemInfo.getDeviceId2(this);
        gson = new Gson();
        phone=getIntent().getStringExtra("phone");
        verifyType=getIntent().getStringExtra("type");
        countryCode=getIntent().getStringExtra("countryCode");
        //未传入国家码时取本地国家码，取不到则默认86
        if(SignUtils.isBlank(countryCode)){
            countryCode= LocaleHelper.getCountryCode(this);
            if(SignUtils.isBlank(countryCode)){
                countryCode="86";
            }
        }
        // Only the "exception" type, which ends in a sign-in, needs the stored login fields.
        if(!SignUtils.isBlank(verifyType)){
            if(verifyType.equals("exception")){
                loginPassword=getIntent().getStringExtra("loginPwd");
                loginPushId=getIntent().getStringExtra("loginPushId");
                phoneBrand=getIntent().getIntExtra("loginPhoneBrand",0);
            }
        }
        //MOB
        registerSmsHandler();
        initViews();
        // The first code is requested as soon as the screen opens, with the same countdown rule as
        // the resend button.
        if (countdownSeconds>0){
            countdownHandler.postDelayed(countdownRunnable,1000);
        }else {
            countdownSeconds=100;
            countdownHandler.postDelayed(countdownRunnable,1000);
        }
        SMSSDK.getVerificationCode(countryCode,phone);
    }
    /**注册验证监听事件*/
    private void registerSmsHandler(){
        try {
            // The SDK reports events through this callback, which copies event, result and data
            // into a Message for messageHandler, where the UI work and screen changes happen.
            SMSSDK.registerEventHandler(new EventHandler(){
                @Override
                public void afterEvent(int event, int result, Object data) {
                    super.afterEvent(event, result, data);
                    Message message = new Message();
                    message.arg1 = event;
                    message.arg2 = result;
                    message.obj = data;
                    messageHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void initViews(){
        backView=(TextView)findViewById(R.id.tv_back);
        titleView=(TextView)findViewById(R.id.tv_title);
        descView=(TextView)findViewById(R.id.tv_desc);
        codeInput=(EditText)findViewById(R.id.et_code);
        getCodeButton=(Button)findViewById(R.id.btn_getCode);
        nextButton=(Button)findViewById(R.id.btn_next);
        // With countryCode "86", the highlighted part reads "+86-" followed by the phone number,
        // placed between the two string resources.
        descView.setText(Html.fromHtml(getString(R.string.we)+"<font color='#5c9eff'>+"+countryCode+"-"+phone+"</font>"+getString(R.string.send_code)));
        titleView.setText(getString(R.string.fill_code));
        backView.setOnClickListener(clickListener);
        getCodeButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);

    }

    /**MOB短信验证回调方式*/
     Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int event = msg.arg1;
            int result = msg.arg2;
            Object data = msg.obj;
            // RESULT_COMPLETE with EVENT_SUBMIT_VERIFICATION_CODE means the code was accepted;
            // RESULT_COMPLETE with EVENT_GET_VERIFICATION_CODE only means the SMS was sent.
            if (result == SMSSDK.RESULT_COMPLETE) {
                System.out.println("--------result"+event);
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {//验证码验证成功
                    Intent intent=new Intent();
                    if(verifyType.equals("register")){
                        intent.setClass(VertifyCodeActivity.this, RegisterActivity.class);
                        intent.putExtra("phone", phone);
                        startActivity(intent);
                        finish();
                    }else if(verifyType.equals("findPassword")){
                        intent.setClass(VertifyCodeActivity.this,FindPasswordActivity.class);
                        intent.putExtra("phone",phone);
                        startActivity(intent);
                        finish();
                    }else if(verifyType.equals("changePhone")){
                        // The old number is verified, so the user is sent back to the phone screen
                        // as "changePhoneAgain" to enter the new number, which will then go
                        // through this screen again.
                        intent.setClass(VertifyCodeActivity.this,VertifyPhoneActivity.class);
                        intent.putExtra("phone",phone);
                        intent.putExtra("type","changePhoneAgain");
                        startActivity(intent);
                        finish();
                    }else if(verifyType.equals("changePhoneAgain")){
                        // The new number is saved with the stored token; the reply comes back to
                        // onEventMainThread tagged improveInfoUrl.
                        HttpHelper.post2(VertifyCodeActivity.this,AppConfig.improveInfoUrl,
                                "telephone",phone,"token", PrefUtils.getString2(VertifyCodeActivity.this,"token",""));
                    }else if(verifyType.equals("exception")){
                        // Sign-in with smsValidate "1" uses the fields passed from the phone
                        // screen; the reply comes back tagged signinUrl and goes to
                        // handleLoginResponse.
                        HttpHelper.post2(VertifyCodeActivity.this,AppConfig.signinUrl,
                                "username",phone,"password",loginPassword,"imei",imei,
                                "pushId",loginPushId,"osType","0","phoneBrand",phoneBrand+"",
                                "smsValidate","1","appId","YOUR_APP_ID");
                    }
                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {//获取验证码成功
                    ToastUtils.showToast(VertifyCodeActivity.this, getString(R.string.code_sended));
                }
            } else if(result==SMSSDK.RESULT_ERROR){
                if(event == SMSSDK.EVENT_GET_VERIFICATION_CODE){
                    Toast.makeText(VertifyCodeActivity.this,getString(R.string.than_code), Toast.LENGTH_SHORT).show();
                }else if(event==SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE){
                    Toast.makeText(VertifyCodeActivity.this,getString(R.string.code_error), Toast.LENGTH_SHORT).show();
                }else{
                    ((Throwable) data).printStackTrace();
                    // For events other than getting or submitting a code, data is cast to
                    // Throwable and its stack trace printed.
                    Toast.makeText(VertifyCodeActivity.this, getString(R.string.code_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Each HTTP reply is matched to its request by comparing the tag with the request URL;
     * "getDeviceError" stands for a failed device-list request.
     */
    @Subscribe
    public void onEventMainThread(ResultEvent result){
        String msg=result.getMsg();
        String tag=result.getTag();
        if(tag.equals(AppConfig.improveInfoUrl)){
            // After a phone-number change the session is cleared, the app restarts at the splash
            // screen and every open activity is closed.
            ToastUtils.showToast(this, getString(R.string.change_success));
            AppConfig.logout2(this);
            startActivity(new Intent(this, SplashActivity.class));
            MyApplication.getInstance().finishAllActivities();
        }else if(tag.equals(AppConfig.signinUrl)){
            handleLoginResponse(msg,phone);
        }else if(tag.equals(AppConfig.getBindDevExUrl)||tag.equals("getDeviceError")){
            // Only a successful device-list reply is stored and parsed. An error reply still
            // counts as answered, so login can go on without device data.
            if(tag.equals(AppConfig.getBindDevExUrl)){
                PrefUtils.putString(this,"deviceData",msg);
                handleDeviceResponse(msg);
            }
            deviceAnswered=true;
            if(userInfoSaved){
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }else if(tag.equals(AppConfig.getUserInfoUrl)){
              // The user info is parsed, and phone, icon, nickname and the raw JSON are saved to
              // preferences.
              userInfoData = gson.fromJson(msg,UserInfoData.class);
              PrefUtils.putString(this,"myPhone",userInfoData.getData().getTelephone());
              PrefUtils.putString(this,"myIcon",userInfoData.getData().getIcon());
              PrefUtils.putString(this,"myNick",userInfoData.getData().getNickname());
              PrefUtils.putString(this,"userInfoData",msg);
              //绑定推送账号
              MiPushClient.setUserAccount(this, phone, null);
              XGPushManager.bindAccount(getApplicationContext(), phone);//TPush设备绑定

              // The login flag is set only here, after the user info is saved, not when the token
              // arrives.
              PrefUtils.putBoolean(this, "isLogin", true);//登录成功，更新登录状态
              userInfoSaved=true;
              if(deviceAnswered){
                  startActivity(new Intent(this, MainActivity.class));
                  finish();
              }
        }
    }
    /**处理登录结果*/
    private void handleLoginResponse(String json,String phone){
        // Only code 0 counts as success. Any other code, or JSON that cannot be parsed, shows the
        // same login-failure toast.
        try {
            JSONObject jsonObject=new JSONObject(json);
            int resultCode=jsonObject.getInt("code");
            if(resultCode==0){
                loginData=gson.fromJson(json,LoginData.class);
                // The token must be saved before the device-list request, because that request
                // reads it back from preferences.
                PrefUtils.putString(this,"token",loginData.getData().getToken());
                //获取设备信息
                HttpHelper.post2(this,AppConfig.getBindDevExUrl,
                        "project","1","token",PrefUtils.getString2(this,"token",""));
                //获取个人信息
                HttpHelper.post2(this,AppConfig.getUserInfoUrl,"token",
                        loginData.getData().getToken());
            }else{
                ToastUtils.showToast(this, getString(R.string.login_fail));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showToast(this, getString(R.string.login_fail));
        }
    }
    /**解析并保存设备信息*/
    private void handleDeviceResponse(String result){
        // The device count is always stored, and the first device becomes the selected device only
        // when the list is not empty.
        deviceInfo=gson.fromJson(result,DeviceData.class);
        deviceList=deviceInfo.getData();
        PrefUtils.putInt(this,"deviceSize",deviceList.size());
        if(deviceList.size()>0){
            selectedDevice=deviceList.get(0);
            PrefUtils.putObject(this, "device", selectedDevice);
        }
    }
    @Override
    protected  void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means later getIntent calls see the newest extras.
        setIntent(intent);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // The next button is made clickable again whenever the screen stops.
        nextButton.setClickable(true);
    }
    @Override
    protected void onDestroy() {
        // Removing the SMS handlers and the pending countdown tick stops callbacks into a
        // destroyed activity. The static counter keeps its value.
        SMSSDK.unregisterAllEventHandler();   //注销短信回调
        countdownHandler.removeCallbacks(countdownRunnable);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        // The shared toast reference held by ToastUtils is cleared when the screen is destroyed.
        if(ToastUtils.toast!=null){
            ToastUtils.toast=null;
        }
    }
    /**
     * The counter is static, so it is shared by every instance and survives a new instance of this
     * screen, which then resumes the running countdown.
     */
    private static int countdownSeconds=100;//验证码计时
    Handler countdownHandler=new Handler();
    Runnable countdownRunnable=new Runnable() {
        @Override
        public void run() {
            // Each tick lowers the counter by one and runs again one second later; starting from
            // 100, the button shows 99 and stays disabled until the 100th tick reaches 0.
            countdownSeconds--;
            if(countdownSeconds>0){
                getCodeButton.setText(countdownSeconds+getString(R.string.resend));
                getCodeButton.setTextColor(getResources().getColor(R.color.gray));
                getCodeButton.setEnabled(false);
                countdownHandler.postDelayed(this,1000);
            }else{
                // At zero the button shows the send-again text in the theme color and can be
                // pressed again.
                getCodeButton.setText(getString(R.string.send_again));
                getCodeButton.setTextColor(getResources().getColor(R.color.theme_color));
                getCodeButton.setEnabled(true);
            }
        }
    };
}

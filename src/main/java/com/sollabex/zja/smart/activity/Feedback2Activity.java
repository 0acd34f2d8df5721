/*
 * Shows the user's feedback conversation, with replies fetched from a server, and lets the user
 * send new text feedback. Views are bound by xUtils injection. Replies arrive indirectly:
 * HttpHelper.post2 sends the request, and the response is handled when a ResultEvent tagged with
 * the reply URL reaches onEventMainThread, which passes it to loadReplies. Replies are requested
 * on every onStart and on pull-to-refresh, keyed by the phone number stored in preferences.
 * Sending checks the phone number and text, shows a spinner and posts a multipart form through
 * xUtils over a custom SSL socket factory; a successful upload closes the activity.
 */
package com.sollabex.zja.smart.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.adapter.FeedBackAdapter;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.FeedBackData;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PhoneUtil;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.google.gson.Gson;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 意见反馈
 */
public class Feedback2Activity extends AppCompatActivity {

    /**
     * These injected views are filled by x.view().inject in onCreate and stay null until then, so
     * setupViews must run after injection.
     */
    @ViewInject(R.id.tv_back)
    private TextView backText;
    @ViewInject(R.id.tv_title)
    private TextView titleText;
    @ViewInject(R.id.swipe_ly)
    private SwipeRefreshLayout swipeLayout;
    @ViewInject(R.id.lv_message)
    private ListView messageList;
    @ViewInject(R.id.et_textMsg)
    private EditText messageInput;
    @ViewInject(R.id.btn_send)
    private Button sendButton;
    @ViewInject(R.id.iv_more)
    private ImageView moreImage;
    @ViewInject(R.id.btn_send_feed)
    private Button sendFeedButton;

    /**
     * Holds the parsed reply response; it is replaced by each successful loadReplies call.
     */
    FeedBackData feedBackData;//回复数据
    ArrayList<FeedBackData.FeedData> feedDataList;
    /**
     * Read from the "myPhone" preference in onCreate. It keys the reply request and is sent as the
     * telephone field of the upload, which validateAndCommit allows only for a valid phone number.
     */
    String phone;//电话号码
    String content;//反馈内容
    /**
     * Reset to an empty string before each upload, so the "sn" field is always sent empty.
     */
    String serialNumber;//设备序列号
    /**
     * Created fresh by each showProgress call; the upload callbacks null-check it before
     * dismissing it.
     */
    public ProgressDialog progressDialog;//进度loading
    private InputMethodManager inputMethodManager;
    /**
     * Icon URL from the "icon" preference, handed to each new FeedBackAdapter.
     */
    String iconUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colouring the status bar needs API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.theme_color));

        }
        this.setContentView(R.layout.activity_feedback2);
        // Registered before onStart sends the first reply request, so the response event is not
        // missed.
        EventBus.getDefault().register(this);
        // Injection must come before setupViews, which dereferences the injected views.
        x.view().inject(this);
        phone = PrefUtils.getString2(this,"myPhone","");
        inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        iconUrl = PrefUtils.getString2(this, "icon", "");
        setupViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        /**
         * 获取回复消息
         */
        HttpHelper.post2(this,AppConfig.getFeedbackReplyUrl,"telephone",phone,"appType","1");
    }

    //点击事件设置
    View.OnClickListener clickListener = v ->{

        // One listener serves four views, and the clicked view's id selects the action.
        switch (v.getId()) {
            case R.id.tv_back://返回
                finish();
                break;
            case R.id.btn_send://发送反馈消息
                validateAndCommit();
                break;
            case R.id.btn_send_feed://跳转到反馈页面
                Intent intent = new Intent(Feedback2Activity.this,FeedbackActivity.class);
                this.startActivity(intent);
                break;
            case R.id.iv_more://选择图片
                // Opens the Matisse picker for a single image, with camera capture through the
                // app's file provider; the result comes back under request code 23.
                Matisse.from(this)
                        .choose(MimeType.ofImage())
                        .countable(true)
                        .captureStrategy(new CaptureStrategy(true, "com.sollabex.zja.smart.fileprovider"))
                        .capture(true)
                        .maxSelectable(1)
                        .restrictOrientation(1)
                        .thumbnailScale(0.85f)
                        .theme(R.style.Matisse_Zhihu)
                        .imageEngine(new GlideEngine())
                        .forResult(23);
                break;
            default:
                break;
        }

    };

    //初始化及其设置点击事件和文字监听事件
    private void setupViews(){
        titleText.setText(getString(R.string.feed_back));
        backText.setOnClickListener(clickListener);
        moreImage.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);
        sendFeedButton.setOnClickListener(clickListener);
        // Pull-to-refresh sends the same reply request as onStart; the spinner is stopped when the
        // response event arrives.
        swipeLayout.setOnRefreshListener(() -> {
                /**
                 * 下拉刷新,重新获取数据
                 */
            HttpHelper.post2(Feedback2Activity.this,AppConfig.getFeedbackReplyUrl,"telephone",phone,"appType","1");
        });
        swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_red_light), getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light), getResources().getColor(android.R.color.white));
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            //有输入时显示发送按钮，否则显示添加图片按钮
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty input disables and hides the send button and shows the image button, while
                // any text swaps them. Both branches keep focus on the input so typing continues.
                if (TextUtils.isEmpty(messageInput.getText().toString())){
                    sendButton.setEnabled(false);
                    messageInput.setFocusable(true);
                    messageInput.setFocusableInTouchMode(true);
                    messageInput.requestFocus();
                    messageInput.findFocus();
                    sendButton.setVisibility(View.GONE);
                    moreImage.setVisibility(View.VISIBLE);
                }else{
                    sendButton.setEnabled(true);
                    messageInput.setFocusable(true);
                    messageInput.setFocusableInTouchMode(true);
                    messageInput.requestFocus();
                    messageInput.findFocus();
                    sendButton.setVisibility(View.VISIBLE);
                    moreImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Touching the list hides the keyboard. Returning false leaves the touch unconsumed, so
        // the list still scrolls and handles it.
        messageList.setOnTouchListener((v,event)->{
            hideKeyboard();
            messageInput.setVisibility(View.VISIBLE);
            return false;
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ResultEvent resultEvent){
        String responseResult = resultEvent.getMsg();
        //获取消息
        if (resultEvent.getTag().equals(AppConfig.getFeedbackReplyUrl)){
            swipeLayout.setRefreshing(false);
            loadReplies(responseResult);
        }

    }
    //验证各个输入框满足条件后上传服务器
    private void validateAndCommit(){
        content = messageInput.getText().toString();
        serialNumber = "";
        // The checks run in order, phone number first and then content, and only the first failing
        // check shows its toast.
        if (!PhoneUtil.isPhoneNumber(phone)){
            ToastUtils.showToast(this,getString(R.string.input_true_phone));
        }else if (TextUtils.isEmpty(content)){
            ToastUtils.showToast(this,getString(R.string.input_feed));
        }else{
            // The dialog is shown before the request starts, and the callbacks null-check it. When
            // no SSL context can be built, uploadFeedback dismisses it and reports a failure
            // without sending anything.
            showProgress("commit");
            uploadFeedback();
        }
    }

    //提交到意见反馈
    private void uploadFeedback(){
        RequestParams params = new RequestParams(AppConfig.feedbackUploadUrl);
        // The request is sent as a multipart form, with each body parameter as a separate part.
        params.setMultipart(true);
        params.addBodyParameter("sn",serialNumber);//设备序列号
        params.addBodyParameter("telephone",phone);//电话
        params.addBodyParameter("osType","0");
        params.addBodyParameter("content",content);//反馈内容
        // The same appType value "1" is sent with the reply request.
        params.addBodyParameter("appType","1");
        // The upload goes only through the socket factory built here. A null context aborts the
        // upload, reports a failure and logs only in debug builds.
        SSLContext sslContext = SslContextUtils.createSslContext(this);
        if (sslContext == null){
            if (AppConfig.isDebug){
                Log.d("ssl","ssl error");
            }
            if (progressDialog != null  && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            ToastUtils.showToast(Feedback2Activity.this,getString(R.string.commit)+getString(R.string.fail));
            return;
        }
        // The upload connects only through the socket factory of the context built above.
        params.setSslSocketFactory(sslContext.getSocketFactory());
        x.http().post(params, new Callback.ProgressCallback<String>() {
            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {

            }

            // Any response body counts as success because the result string is not inspected: the
            // spinner is dismissed, a toast is shown and the activity finishes.
            @Override
            public void onSuccess(String result) {

                if (progressDialog != null  && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(Feedback2Activity.this,getString(R.string.commit_success));
                finish();
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

                if (progressDialog != null  && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // An error keeps the activity open with the typed content still in the input, so
                // the user can press send again.
                ToastUtils.showToast(Feedback2Activity.this,getString(R.string.commit)+getString(R.string.fail));
            }

            @Override
            public void onCancelled(CancelledException cex) {

                if (progressDialog != null  && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // A cancelled request is reported to the user with the same failure toast as an
                // error.
                ToastUtils.showToast(Feedback2Activity.this,getString(R.string.commit)+getString(R.string.fail));
            }
        });
    }
    //加载回复数据
    private void loadReplies(String data){
        try {
            // The body must be a JSON object with an integer "code". For code 0 the whole body is
            // parsed again by Gson into FeedBackData. Any other code leaves the current list
            // untouched, and malformed JSON is only printed.
            JSONObject jsonObject = new JSONObject(data);
            int code = jsonObject.getInt("code");
            if (code == 0){
                feedBackData = new Gson().fromJson(data,FeedBackData.class);
                feedDataList = feedBackData.getData();
                // A new adapter is built for every response rather than updating the existing one.
                FeedBackAdapter feedBackAdapter = new FeedBackAdapter(this,feedDataList,iconUrl);
                messageList.setAdapter(feedBackAdapter);
                // Jumps to the last row: with three replies, getCount()-1 selects position 2.
                messageList.setSelection(feedBackAdapter.getCount()-1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //弹出进度loading
    private void showProgress(String type){
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Only "compress" and "commit" set a message; any other type shows a spinner without text.
        // This activity passes only "commit".
        if (type.equals("compress")){
            progressDialog.setMessage(getString(R.string.isCompress));
        } else if (type.equals("commit")){
            progressDialog.setMessage(getString(R.string.isCommit));
        }
        // Being cancelable, the dialog can be closed with back; that only hides it and does not
        // stop the upload.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
    //隐藏键盘
    private void hideKeyboard(){
        // Skips hiding when the window's soft input mode is the hidden state. Otherwise it hides
        // the keyboard through the focused view's window token, and only if some view has focus.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            //出现软键盘
            if (getCurrentFocus() != null){
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Clears the static toast reference that ToastUtils holds.
        if (ToastUtils.toast != null){
            ToastUtils.toast = null;
        }
    }
}

/*
 * Shows a form that either adds a numeric lock password of one of four kinds, or links a user id
 * to a nickname, for the lock whose serial arrives in the "sn" intent extra. onCreate reads the
 * extras and the stored token, then initViews picks the layout and maps pwdType to the subType
 * sent to the server. The finish button runs checkInput, which fills the password and name fields
 * that addLockPwd then posts with an SSL socket factory; the id/nickname path posts through
 * HttpHelper.post2 instead. Results come back either through the xUtils callback or as EventBus
 * events. Each outcome dismisses the progress dialog and shows a toast, and success also closes
 * the screen.
 */
package com.sollabex.zja.smart.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.DateUtils;
import com.sollabex.zja.smart.util.ErrorHandler;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.sollabex.zja.smart.view.widget.CustomDatePicker;
import com.superlog.SLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 添加锁密码
 */

public class AddLockPwdActivity extends AppCompatActivity {
    /**
     * These fields are filled by x.view().inject(this) in onCreate, so they are null before that
     * call and any use of them must come after it.
     */
    @ViewInject(R.id.tv_back) private TextView backView;
    @ViewInject(R.id.tv_title) private TextView titleView;
    @ViewInject(R.id.tv_set) private TextView setView;
    @ViewInject(R.id.ll_time) private LinearLayout timeLayout;
    @ViewInject(R.id.et_lockpwd) private EditText etLockPwd;
    @ViewInject(R.id.et_again_lockpwd) private EditText etAgainLockPwd;
    @ViewInject(R.id.et_pwdnick) private EditText etPwdNick;
    @ViewInject(R.id.tv_startTime) private TextView tvStartTime;
    @ViewInject(R.id.tv_choose_startTime) private TextView chooseStartTime;
    @ViewInject(R.id.tv_endTime) private TextView tvEndTime;
    @ViewInject(R.id.tv_choose_endTime) private TextView chooseEndTime;
    @ViewInject(R.id.ll_pwd) private LinearLayout pwdLayout;
    @ViewInject(R.id.ll_idNick) private LinearLayout idNickLayout;
    @ViewInject(R.id.et_id) private EditText etId;
    @ViewInject(R.id.et_nick) private EditText etNick;

    /**
     * Request context read once in onCreate: pwdType selects both the layout and subType, and id
     * only prefills the id box in "idNick" mode.
     */
    String sn;
    String pwdType;
    /**
     * Server code for the password kind: "1" for adminPwd, "2" for pwd, "3" for dangerPwd and "4"
     * for shortPwd. It stays null in "idNick" mode, where the click handler never reads it.
     */
    String subType;
    String token;
    String id;

    /**
     * Written by checkInput and read by addLockPwd, so checkInput has to run first for the request
     * to carry the current input.
     */
    String password;
    String confirmPassword;
    String userName;

    /**
     * Recreated by every showProgressDialog call; the callbacks and event handler dismiss
     * whichever dialog is current.
     */
    private ProgressDialog progressDialog;

    private CustomDatePicker startPicker;
    private CustomDatePicker endPicker;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_lockpwd);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Injection needs the content view set first, since the annotated ids are looked up in the
        // inflated layout.
        x.view().inject(this);
        // Paired with unregister in onDestroy; between the two calls, onEventMainThread receives
        // ResultEvent posts.
        EventBus.getDefault().register(this);

        sn = getIntent().getStringExtra("sn");
        pwdType = getIntent().getStringExtra("pwdType");
        id = getIntent().getStringExtra("id");
        // Stored token sent with every request from this screen; an empty string is used when none
        // is saved.
        token = PrefUtils.getString2(this, "token", "");

        initViews();
    }

    private void initViews() {

        // pwdType must be present in the intent, because it is dereferenced here and again in
        // later checks.
        if (pwdType.equals("idNick")) {
            idNickLayout.setVisibility(View.VISIBLE);
            pwdLayout.setVisibility(View.GONE);
            titleView.setText(getString(R.string.set_idnick));

            //填充Id
            if (!SignUtils.isBlank(id)) {
                etId.setText(id);
            }
        } else {
            idNickLayout.setVisibility(View.GONE);
            pwdLayout.setVisibility(View.VISIBLE);

            // Only the four listed values set subType. shortPwd also reveals the start/end time
            // row, which checkInput and the click handler read later.
            if (pwdType.equals("pwd")) {
                titleView.setText(getString(R.string.add_general_pwd));
                subType = "2";//一般用户
            } else if (pwdType.equals("adminPwd")) {
                titleView.setText(getString(R.string.add_admin_pwd));
                subType = "1";//锁管理员
            } else if (pwdType.equals("dangerPwd")) {
                titleView.setText(getString(R.string.add_danger_pwd));
                subType = "3";
            } else if (pwdType.equals("shortPwd")) {
                titleView.setText(getString(R.string.add_short_pwd));
                subType = "4";
                timeLayout.setVisibility(View.VISIBLE);
            }
        }

        setView.setText(R.string.finish);

        backView.setOnClickListener(clickListener);
        setView.setOnClickListener(clickListener);
        chooseStartTime.setOnClickListener(clickListener);
        chooseEndTime.setOnClickListener(clickListener);

        // Caps typing at 8 characters, the same upper bound that checkInput enforces; the
        // 6-character minimum is only checked on submit.
        etLockPwd.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
        etAgainLockPwd.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });

        // Phone input brings up a dial-style keypad, so the password is typed as digits and phone
        // symbols.
        etLockPwd.setInputType(InputType.TYPE_CLASS_PHONE);
        etAgainLockPwd.setInputType(InputType.TYPE_CLASS_PHONE);

        // Focus goes to the first field of whichever layout is visible, so the keyboard forced
        // visible below types into it.
        if (pwdType.equals("idNick")) {
            etId.setFocusable(true);
            etId.setFocusableInTouchMode(true);
            etId.requestFocus();
        } else {
            etLockPwd.setFocusable(true);
            etLockPwd.setFocusableInTouchMode(true);
            etLockPwd.requestFocus();
        }

        AddLockPwdActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        initTimePickers();//初始化时间选择器
    }

    /**
     * Both labels get their initial text from DateUtils. Each picker writes its pick straight back
     * into its label, and the label is the only place the chosen time is kept.
     */
    private void initTimePickers() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        Date date = new Date();
        format.format(date);
        //start
        tvStartTime.setText(DateUtils.getCurrentDateTimeMinute());
        //end
        tvEndTime.setText(DateUtils.getTomorrowDateTimeMinute());

        // The picker is bounded by the two trailing range arguments, and its handler overwrites
        // tvStartTime with the picked text.
        startPicker = new CustomDatePicker(AddLockPwdActivity.this, new CustomDatePicker.ResultHandler() {
            @Override public void handle(String time) {
                tvStartTime.setText(time);
            }
        }, "2010-01-01 00:00", "2028-12-31 23:59");

        startPicker.showSpecificTime(true);
        startPicker.setIsLoop(true);

        endPicker = new CustomDatePicker(AddLockPwdActivity.this, new CustomDatePicker.ResultHandler() {
            @Override public void handle(String time) {
                tvEndTime.setText(time);
            }
        }, "2010-01-01 00:00", "2028-12-31 23:59");

        endPicker.showSpecificTime(true);
        endPicker.setIsLoop(true);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only that toast is shown. For
     * example, a 5-digit password fails the length rule before the confirmation is looked at.
     * Returns true only when every check passes, which for shortPwd also means the start label is
     * not after the end label.
     */
    private boolean checkInput() {
        boolean isPass = false;
        password = etLockPwd.getText().toString().trim();
        confirmPassword = etAgainLockPwd.getText().toString().trim();
        userName = etPwdNick.getText().toString().trim();

        if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.input_pwd));
        } else if (password.length() < 6 || password.length() > 8) {
            ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.input_6_8_pwd));
        } else if (TextUtils.isEmpty(confirmPassword)) {
            ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.input_again_pwd));
        } else if (!password.equals(confirmPassword)) {
            ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.pwd_not_same));
        } else if (TextUtils.isEmpty(userName)) {
            ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.input_device_name));
        } else if (pwdType.equals("shortPwd")) {
            // Compares the label texts as strings, which orders them by time only while both use
            // the same fixed-width, year-first layout as the picker bounds; equal start and end
            // pass.
            if (tvStartTime.getText().toString().compareTo(tvEndTime.getText().toString()) > 0) {
                ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.start_time_big));
            } else {
                isPass = true;
            }
        } else {
            isPass = true;
        }
        return isPass;
    }

    /**
     * Sends a new lock user with id "0" and flag "0". expiry is -1 or the end time in
     * milliseconds, as chosen by the click handler. Without an SSL context nothing is sent, a
     * debug log is written and the dialog is dismissed with a failure toast.
     */
    private void addLockPwd(long expiry) {
        //执行联网消息
        RequestParams params = new RequestParams(AppConfig.lockUserOperUrl);
        params.addBodyParameter("id", "0");
        params.addBodyParameter("token", token);
        params.addBodyParameter("sn", sn);
        params.addBodyParameter("expiry", Long.valueOf(expiry), null);
        // userType is fixed at "2" here, while the password kind travels separately in subType.
        params.addBodyParameter("userType", "2");
        params.addBodyParameter("userName", userName);
        params.addBodyParameter("password", password);
        params.addBodyParameter("subType", subType);
        params.addBodyParameter("flag", "0");

        SSLContext sslContext = SslContextUtils.createSslContext(AddLockPwdActivity.this);
        if (sslContext == null) {
            if (AppConfig.isDebug) {
                SLog.i("ssl error");
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.code_fail));
        } else {
            //  使用 SslSocketFactory 来创建 SSLSocket
            SSLSocketFactory factory = sslContext.getSocketFactory();
            params.setSslSocketFactory(factory);
            // A JSON "code" of 0 means added and closes the screen. Any other code is first handed
            // to ErrorHandler and then shown as a failure. A body that is not JSON or lacks "code"
            // throws JSONException and also ends as a failure, so every branch dismisses the
            // dialog.
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override public void onSuccess(String result) {

                    try {
                        JSONObject object = new JSONObject(result);
                        int code = object.getInt("code");
                        if (code == 0) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.add_success));
                            finish();
                        } else {
                            ErrorHandler.handleErrorCode(AddLockPwdActivity.this, code);
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.code_fail));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.code_fail));
                    }
                }

                // Network errors and cancellations end like a server failure: the dialog is
                // dismissed, a failure toast appears and the screen stays open so the user can
                // retry.
                @Override public void onError(Throwable ex, boolean isOnCallback) {
                    ex.printStackTrace();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.code_fail));
                }

                @Override public void onCancelled(CancelledException cex) {
                    cex.printStackTrace();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.code_fail));
                }

                @Override public void onFinished() {

                }
            });
        }

    }

    /**
     * One listener serves the four clickable views and dispatches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_back:
                    AddLockPwdActivity.this.finish();
                    break;
                case R.id.tv_set:
                    if (pwdType.equals("idNick")) {
                        // This local shadows the id field, so the value sent is the current box
                        // text, which may differ from the prefilled intent value.
                        String id = etId.getText().toString().trim();
                        String nick = etNick.getText().toString().trim();

                        // The id is checked before the nickname, so an empty id reports input_id
                        // even when the nickname is empty too.
                        if (!TextUtils.isEmpty(id)) {
                            if (!TextUtils.isEmpty(nick)) {
                                showProgressDialog();
                                HttpHelper.post2(AddLockPwdActivity.this,
                                    AppConfig.addLockUserMappingUrl, "token", token, "sn", sn, "userId",
                                    id, "userName", nick);
                            } else {
                                ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.input_nick));
                            }
                        } else {
                            ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.input_id));
                        }
                    } else {
                        // When checkInput fails, nothing is sent and no dialog appears; its toast
                        // is the only feedback.
                        boolean isPass = checkInput();
                        long expiry = 0;
                        if (isPass) {
                            // "4" is the shortPwd kind, the only one with an end time; every other
                            // kind sends -1.
                            if (subType.equals("4")) {
                                String endDate = tvEndTime.getText().toString().trim();
                                // Appends a seconds field to the minute-precision end label before
                                // parsing. Only the end time is sent; the start label is used for
                                // validation alone.
                                String endTime = endDate + ":00";
                                expiry = DateUtils.parseDateTimeToMillis(endTime);
                            } else {
                                expiry = -1;
                            }
                            // The dialog is shown before the request starts, so it exists
                            // before any callback or failure path dismisses it.
                            showProgressDialog();
                            addLockPwd(expiry);
                        }
                    }
                    break;
                case R.id.tv_choose_startTime:
                    // Each picker opens at the time currently shown in its label.
                    startPicker.show(tvStartTime.getText().toString());
                    break;
                case R.id.tv_choose_endTime:
                    endPicker.show(tvEndTime.getText().toString());
                    break;
            }
        }
    };

    /**
     * Handles results posted on the EventBus. A "stopPlay" event with "videoDisconnect" closes the
     * screen. For events tagged with either request URL, the message "error" counts as a failure
     * and anything else counts as a success, which dismisses the dialog and finishes the screen.
     */
    @Subscribe public void onEventMainThread(ResultEvent event) {
        String result = event.getMsg();
        String tag = event.getTag();
        //关闭隐私域视频
        if (tag.equals("stopPlay")) {
            if (result.equals("videoDisconnect")) {
                AddLockPwdActivity.this.finish();
            }
        } else if (tag.equals(AppConfig.lockUserOperUrl)) {
            if (result.equals("error")) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.code_fail));
            } else {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.add_success));
                AddLockPwdActivity.this.finish();
            }
        } else if (tag.equals(AppConfig.addLockUserMappingUrl)) {
            if (result.equals("error")) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.code_fail));
            } else {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(AddLockPwdActivity.this, getString(R.string.add_success));
                AddLockPwdActivity.this.finish();
            }
        }
    }

    /**
     * Each call builds a fresh dialog and replaces the field. Back can cancel it but a touch
     * outside cannot, and with no cancel listener set, cancelling only hides it while the request
     * carries on.
     */
    public void showProgressDialog() {
        progressDialog = new ProgressDialog(AddLockPwdActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(getString(R.string.attention));
        progressDialog.setMessage(getString(R.string.adding));
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register in onCreate so the bus keeps no reference to a destroyed activity.
        EventBus.getDefault().unregister(this);
        // Clears the static toast reference held by ToastUtils so it does not outlive this screen.
        if (ToastUtils.toast != null)
            ToastUtils.toast = null;
    }
}

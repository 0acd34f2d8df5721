/*
 * Lets the user change one of two passwords on a device: a door password ("doorPwd") or an unlock
 * password ("lockPwd"), chosen by the "type" intent extra. Commit validates the input, then either
 * posts to one of two AppConfig URLs through HttpHelper or, for serials starting with "cx", calls
 * MqttPushService.modifyLockPwd. Results come back later as EventBus events: ResultEvent keyed by
 * tag, JfgEvent.RobotoSyncData and R001MsgEvent. Their handlers dismiss the progress dialog, open
 * DialogUtilsActivity with a message and usually finish. The screen registers with EventBus in
 * onCreate and unregisters in onDestroy, and resultPending makes sure only the first
 * unlock-password result is reported.
 */
package com.sollabex.zja.smart.activity;

import com.sollabex.zja.smart.config.AppConfig;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.event.R001MsgEvent;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.talririo.entity.JfgEvent;
import com.talririo.entity.jniCall.JFGDPMsg;
import com.renvaria.mqttpush.MqttPushService;
import com.superlog.SLog;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 描述      :   设备 密码修改
 */
public class ChangeDevicePwdActivity extends AppCompatActivity {
    @ViewInject(R.id.tv_back)
    private TextView backButton;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.et_old_pwd)
    private EditText oldPwdEdit;
    @ViewInject(R.id.et_new_pwd)
    private EditText newPwdEdit;
    @ViewInject(R.id.btn_commit)
    private Button commitButton;//提交
    @ViewInject(R.id.cb_old)
    private CheckBox oldPwdCheck;
    @ViewInject(R.id.cb_new)
    private CheckBox newPwdCheck;
    String deviceSn;
    String originalPwd;//门锁原始密码
    String oldLockPwd;//锁当前的密码
    String oldPwd;//输入的旧密码
    String newPwd;//输入的新密码
    /**
     * Holds "doorPwd" or "lockPwd". With any other value the title and hints keep their layout
     * defaults, and validateInput returns false, so commit does nothing.
     */
    String pwdType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_devicepwd);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Must run before initView, which dereferences the injected views.
        x.view().inject(this);
        //注册
        EventBus.getDefault().register(this);
        deviceSn = getIntent().getStringExtra("sn");
        originalPwd = getIntent().getStringExtra("pwd");
        oldLockPwd = getIntent().getStringExtra("oldLockPwd");
        // "type" must be present, because initView and validateInput call equals on pwdType.
        pwdType = getIntent().getStringExtra("type");
        initView();
    }

    //初始化
    private void initView() {
        // Door mode fills the old field from the "pwd" extra. Lock mode fills it from "oldLockPwd"
        // only when that extra is present, and caps both fields at 8 characters.
        if (pwdType.equals("doorPwd")) {//门锁
            titleView.setText(getString(R.string.door_pwd));
            oldPwdEdit.setHint(getString(R.string.input_door_pwd));
            newPwdEdit.setHint(getString(R.string.input_new_door_pwd));
            oldPwdEdit.setText(originalPwd);//默认旧密码
        } else if (pwdType.equals("lockPwd")) {//解锁
            titleView.setText(getString(R.string.lock_pwd));
            oldPwdEdit.setHint(getString(R.string.input_old_unlock_pwd));
            newPwdEdit.setHint(getString(R.string.input_new_unlock_pwd));
            if (oldLockPwd != null) {
                oldPwdEdit.setText(oldLockPwd);//默认旧密码
            }
            //设置密码长度为8
            oldPwdEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            newPwdEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            //自动聚焦
            oldPwdEdit.setFocusable(true);
            oldPwdEdit.setFocusableInTouchMode(true);
            oldPwdEdit.requestFocus();
            // Keeps the keyboard up so the focused old-password field can be typed into at once.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        //设置点击监听
        backButton.setOnClickListener(clickListener);
        commitButton.setOnClickListener(clickListener);
        //设置密码是否可见
        oldPwdCheck.setOnCheckedChangeListener(checkedChangeListener);
        newPwdCheck.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * Recreated on each showProgressDialog call; the result handlers dereference it to dismiss it.
     */
    public ProgressDialog progressDialog;

    public void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The back key can cancel the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(getString(R.string.attention));
        progressDialog.setMessage(getString(R.string.is_change_pwd));
        progressDialog.show();
    }


    /**
     * Shared by onRobotoSyncData and the "changeLockPwd" branch. Whichever reports first clears it
     * and finishes the screen, so the other is ignored.
     */
    boolean resultPending = true;

    @Subscribe
    public void onRobotoSyncData(JfgEvent.RobotoSyncData data) throws IOException {
        // While the flag is set, the first RobotoSyncData to arrive clears it and finishes the
        // screen, whether or not its list held a matching message.
        if (resultPending) {
            if (data.list != null && data.list.size() > 0) {
                for (JFGDPMsg dp : data.list) {
                    // Only datapoints with this id are parsed; every other id is passed over.
                    if (dp.id == 30001L) {
                        String readDP = new String(dp.packValue);
                        SLog.i(readDP);
                        // JSON is read from the first {" onward and any prefix is dropped. A
                        // payload without {" is skipped.
                        int end = readDP.indexOf("{\"");
                        if (end < 0) continue;
                        String json = readDP.substring(end);
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // A message carrying a different telephone than the stored "myPhone"
                            // is skipped, so only this user's change shows a result.
                            if (!(jsonObject.getString("telephone").equals(PrefUtils.getString2(this, "myPhone", "")))) {
                                continue;
                            }
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // "OK" and "FAIL" each open a message dialog. Any other value
                            // dismisses the progress dialog without one.
                            String result = jsonObject.getString("data");
                            Intent intent = new Intent(ChangeDevicePwdActivity.this, DialogUtilsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (result.equals("OK")) {
                                intent.putExtra("message", getString(R.string.change_lockpwd_success));
                                startActivity(intent);
                            } else if (result.equals("FAIL")) {
                                intent.putExtra("message", getString(R.string.change_lockpwd_faied));
                                startActivity(intent);
                            }

                        } catch (JSONException e) {
                            // A missing "telephone" or "data" key throws here, and the loop moves
                            // on to the next datapoint.
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Runs after the whole list is scanned, including when the list was null or empty.
            resultPending = false;
            finish();
        }
    }


    @Subscribe
    public void onEventMainThread(ResultEvent resultEvent) {
        String json = resultEvent.getMsg();
        String tag = resultEvent.getTag();
        if (tag.equals(AppConfig.modDevPwdUrl)) {//修改门锁密码
            ToastUtils.showToast(ChangeDevicePwdActivity.this, getString(R.string.change_success));
            //本地保存新的门锁密码
            PrefUtils.putString(this, "doorPwd" + deviceSn, newPwd);
            finish();
        } else if (tag.equals("stopPlay") || tag.equals("r001stopPlay")) {
            // Only a "videoDisconnect" message closes the screen; other messages with these tags
            // are ignored.
            if (json.equals("videoDisconnect")) {
                ChangeDevicePwdActivity.this.finish();
            }
        } else if (tag.equals("changeLockPwd")) {
            // Ignored if a RobotoSyncData already reported the result and cleared the flag.
            if (resultPending) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Intent intent = new Intent(ChangeDevicePwdActivity.this, DialogUtilsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (json.equals("OK")) {
                    intent.putExtra("message", getString(R.string.change_lockpwd_success));
                    startActivity(intent);
                } else if (json.equals("FAIL")) {
                    intent.putExtra("message", getString(R.string.change_lockpwd_faied));
                    startActivity(intent);
                }
                resultPending = false;
                finish();
            }
        } else if (tag.equals(AppConfig.modLockPwdUrl)) {//修改解锁密码
            // Only "error" is acted on. Any other reply leaves the dialog up, waiting for the
            // lock's own answer through RobotoSyncData, "changeLockPwd" or "MOD_LOCK_PWD".
            if (json.equals("error")) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Intent intent = new Intent(ChangeDevicePwdActivity.this, DialogUtilsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("message", getString(R.string.change_fail));
                startActivity(intent);
                finish();
            }

        } else if (tag.equals("MOD_LOCK_PWD")) {

            // Parsed like the RobotoSyncData payload, but this branch neither checks nor clears
            // resultPending and leaves the screen open.
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.getString("telephone").equals(PrefUtils.getString2(this, "myPhone", ""))) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String result = jsonObject.getString("data");
                    Intent intent = new Intent(ChangeDevicePwdActivity.this, DialogUtilsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (result.equals("OK")) {
                        intent.putExtra("message", getString(R.string.change_lockpwd_success));
                        startActivity(intent);
                    } else if (result.equals("FAIL")) {
                        intent.putExtra("message", getString(R.string.change_lockpwd_faied));
                        startActivity(intent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delivered on the main thread. The flag is not consulted, and the screen stays open after the
     * message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void r001Ec(R001MsgEvent resultEvent) {
        String action = resultEvent.getAction();
        resultEvent.getCid();
        int ec = resultEvent.getEc();
        // ec 200 shows the success text, and 303 or 305 show the failure text. Any other ec only
        // dismisses the dialog.
        if (action.equals("onModlpwdRsp")) {//修改密码返回

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Intent intent = new Intent(ChangeDevicePwdActivity.this, DialogUtilsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (ec == 200) {
                intent.putExtra("message", getString(R.string.change_lockpwd_success));
                startActivity(intent);
            } else if (ec == 303) {
                intent.putExtra("message", getString(R.string.change_lockpwd_faied));
                startActivity(intent);
            } else if (ec == 305) {
                intent.putExtra("message", getString(R.string.change_lockpwd_faied));
                startActivity(intent);
            }
        }
    }

    //点击监听
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Commit does nothing when validation fails; validateInput has already shown the
            // reason as a toast.
            switch (v.getId()) {
                case R.id.btn_commit:
                    // validateInput also copies the trimmed texts into oldPwd and newPwd, which
                    // the requests below send, so it must run first.
                    if (validateInput()) {

                        if (pwdType.equals("doorPwd")) {//修改门锁密码
                            // No progress dialog here. The reply arrives as a ResultEvent tagged
                            // modDevPwdUrl, which saves newPwd and finishes.
                            HttpHelper.post2(ChangeDevicePwdActivity.this, AppConfig.modDevPwdUrl,
                                    "sn", deviceSn,
                                    "oldPwd", oldPwd,
                                    "newPwd", newPwd,
                                    "token", PrefUtils.getString2(ChangeDevicePwdActivity.this, "token", ""));
                            //修改解锁密码
                        } else if (pwdType.equals("lockPwd")) {

                            // Serials beginning with "cx" skip HTTP. A return of 0 shows the
                            // dialog and waits for an event, 2 shows a toast with no dialog, and
                            // any other value shows a failure toast.
                            if (deviceSn.startsWith("cx")) {
                                int pwd = MqttPushService.getInstance().modifyLockPwd(deviceSn, oldPwd, newPwd);
                                if (pwd == 0) {
                                    showProgressDialog();
                                    return;
                                } else if (pwd == 2) {//没有实时视频
                                    Toast.makeText(getApplicationContext(), "没有实时视频暂时禁止修改!", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_LONG).show();
                                }

                            } else {//默认
                                // The dialog is shown before posting: the lock's answer (a
                                // RobotoSyncData on the SDK's thread) dismisses it, and can come
                                // before the cloud's reply.
                                showProgressDialog();//等待修改结果
                                HttpHelper.post2(ChangeDevicePwdActivity.this, AppConfig.modLockPwdUrl,
                                        "sn", deviceSn,
                                        "oldPwd", oldPwd,
                                        "newPwd", newPwd,
                                        "token", PrefUtils.getString2(ChangeDevicePwdActivity.this, "token", ""));
                            }

                        }
                    }
                    break;
                case R.id.tv_back:
                    finish();
                    break;
            }
        }
    };

    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // TYPE_CLASS_TEXT alone shows the characters; adding TYPE_TEXT_VARIATION_PASSWORD
            // masks them again.
            switch (buttonView.getId()) {
                case R.id.cb_old:
                    if (isChecked) {
                        oldPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        oldPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    //光标移至文本末尾
                    oldPwdEdit.setSelection(oldPwdEdit.getText().length());
                    break;
                case R.id.cb_new:
                    if (isChecked) {
                        newPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        newPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    //光标移至文本末尾
                    newPwdEdit.setSelection(newPwdEdit.getText().length());
                    break;

            }
        }
    };

    /**
     * Reads and trims both fields into oldPwd and newPwd, then returns true only when every rule
     * for the current type passes; the first failing rule shows its toast.
     */
    private boolean validateInput() {

        boolean validate = false;
        oldPwd = oldPwdEdit.getText().toString().trim();
        newPwd = newPwdEdit.getText().toString().trim();

        // Door mode checks the originalPwd extra, not the typed old password, and needs at least 8
        // new characters after trimming. For example, " abcdefgh " trims to 8 and passes.
        if (pwdType.equals("doorPwd")) {
            //验证旧密码
            if (TextUtils.isEmpty(originalPwd)) {
                ToastUtils.showToast(ChangeDevicePwdActivity.this, getString(R.string.input_door_pwd));
                //验证新密码
            } else if (newPwd.length() < 8) {
                ToastUtils.showToast(ChangeDevicePwdActivity.this, getString(R.string.pwd_less8));
            } else {
                validate = true;
            }
        } else if (pwdType.equals("lockPwd")) {
            //验证旧密码
            if (oldPwd.length() != 8) {
                ToastUtils.showToast(ChangeDevicePwdActivity.this, getString(R.string.lock_pwd8));
                //验证新密码
            } else if (newPwd.length() != 8) {
                ToastUtils.showToast(ChangeDevicePwdActivity.this, getString(R.string.lock_pwd8));
            } else {
                validate = true;
            }

        }

        return validate;

    }


    /**
     * Unregistering stops results from reaching the finished screen. The shared ToastUtils.toast
     * reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //反注册EventBus
        EventBus.getDefault().unregister(this);
        if (ToastUtils.toast != null) {
            ToastUtils.toast = null;
        }
    }
}

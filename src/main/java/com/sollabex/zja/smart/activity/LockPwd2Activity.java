/*
 * Lists the lock users of type "2" for the lock given by the "sn" intent extra, and lets the user
 * delete one or go on to add a password. Each onResume posts the list request with the saved
 * token. The EventBus handler treats a ResultEvent whose tag equals a request URL as that
 * request's response: a list response rebuilds the adapter, while a delete response or a modify
 * response sends the list request again. The toolbar's more icon opens a popup whose rows start
 * AddLockPwdActivity with a "pwdType" extra. The activity registers on the bus in onCreate and
 * unregisters in onDestroy, so responses are only handled between the two.
 */
package com.sollabex.zja.smart.activity;

import com.sollabex.zja.smart.config.AppConfig;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.adapter.LockPwd2Adapter;
import com.sollabex.zja.smart.data.LockPwd2Data;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.ErrorHandler;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LockPwd2Activity extends AppCompatActivity {

    @ViewInject(R.id.tv_back) private TextView backView;
    @ViewInject(R.id.tv_title) private TextView titleView;
    @ViewInject(R.id.iv_more) private ImageView moreView;
    @ViewInject(R.id.lv_lockpwd) private ListView lockList;
    /**
     * Built anew on each showPopup call; addPwdClickListener dismisses it, which works because its
     * rows only exist inside that popup.
     */
    PopupWindow popupWindow;
    /**
     * Value of the "sn" intent extra; it is sent with every list request and passed on to
     * AddLockPwdActivity.
     */
    String sn;
    LockPwd2Adapter adapter;
    /**
     * Replaced by each list response; showDeleteDialog indexes it by position, so the position
     * must come from the list currently shown.
     */
    ArrayList<LockPwd2Data.DataBean> lockUsers;
    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockpwd2);
        // The translucent status flag lets the layout draw under the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Fills the @ViewInject fields; initViews would hit null views if it ran before this.
        x.view().inject(this);
        // Registered before onResume sends the first request, so that request's response has a
        // subscriber to reach.
        EventBus.getDefault().register(this);
        sn = getIntent().getStringExtra("sn");
        initViews();
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so a password added in AddLockPwdActivity shows
        // once the user comes back; a missing token is sent as an empty string.
        HttpHelper.post2(this, AppConfig.getLockUserUrl, "token",
                PrefUtils.getString2(this, "token", ""), "sn", sn, "userType", "2");
    }

    private void initViews() {
        moreView.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.pwd_manager));
        backView.setOnClickListener(toolbarClickListener);
        moreView.setOnClickListener(toolbarClickListener);
    }

    View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_back:
                    finish();
                    break;
                case R.id.iv_more:
                    showPopup();
                    // Dims the whole window while the popup is up; the popup's dismiss listener
                    // sets it back to 1.
                    setWindowAlpha(0.5f);
                    break;
            }
        }
    };

    /**
     * Position is an index into lockUsers. The OK label sits on the negative button, which sends
     * the delete. The positive button, labelled cancel, only closes the dialog.
     */
    private void showDeleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.sure_delete));
        builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Sends flag "1" with the chosen entry's own userId and sn rather than the
                // activity's sn; the reply comes back as an event tagged lockUserOperUrl.
                HttpHelper.post2(LockPwd2Activity.this, AppConfig.lockUserOperUrl, "flag",
                        "1", "userId", lockUsers.get(position).getUserId(), "token",
                        PrefUtils.getString2(LockPwd2Activity.this, "token", ""), "sn",
                        lockUsers.get(position).getSn(), "userType", "2");
            }
        });
        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Dispatches on the tag, which must be non-null because equals is called on it; tags that
     * match no branch are ignored.
     */
    @Subscribe public void onEventMainThread(ResultEvent event) {
        String msg = event.getMsg();
        String tag = event.getTag();
        if (tag.equals("stopPlay")) {
            if (msg.equals("videoDisconnect")) {
                finish();
            }
        } else if (tag.equals(AppConfig.getLockUserUrl)) {
            // Gson maps the whole reply onto LockPwd2Data, and a new adapter is built from its
            // data list on each response instead of updating the old one.
            lockUsers = new Gson().fromJson(msg, LockPwd2Data.class).getData();
            adapter = new LockPwd2Adapter(this, lockUsers);
            lockList.setAdapter(adapter);
        } else if (tag.equals(AppConfig.lockUserOperUrl)) {
            try {
                JSONObject object = new JSONObject(msg);
                // getInt throws JSONException when "code" is missing or not numeric; the catch
                // only prints it, so there is no toast and no refresh.
                int code = object.getInt("code");
                // Code 0 means the delete succeeded: show a toast, then repeat the onResume
                // request so the removed user drops out of the list.
                if (code == 0) {
                    ToastUtils.showToast(this, "删除成功");
                    //重新刷新界面
                    HttpHelper.post2(this, AppConfig.getLockUserUrl, "token",
                            PrefUtils.getString2(this, "token", ""), "sn", sn, "userType", "2");
                } else {
                    // Any non-zero code goes to ErrorHandler and the list is left as it is.
                    ErrorHandler.handleErrorCode(this, code);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (tag.equals(AppConfig.modLockUserUrl)) {
            // Any modify response triggers a refresh, whatever its content.
            HttpHelper.post2(this, AppConfig.getLockUserUrl, "token",
                    PrefUtils.getString2(this, "token", ""), "sn", sn, "userType", "2");
        }
    }

    /**
     * Closing the popup first also restores the window alpha through its dismiss listener. Each of
     * the four add rows sets a different pwdType. The look-local row has this listener too but
     * matches no case, so it only closes the popup.
     */
    View.OnClickListener addPwdClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            popupWindow.dismiss();
            Intent intent = new Intent(LockPwd2Activity.this, AddLockPwdActivity.class);
            intent.putExtra("sn", sn);
            switch (v.getId()) {
                case R.id.ll_add_pwd:
                    intent.putExtra("pwdType", "pwd");
                    startActivity(intent);
                    break;
                case R.id.ll_add_adminPwd:
                    intent.putExtra("pwdType", "adminPwd");
                    startActivity(intent);
                    break;
                case R.id.ll_add_dangerPwd:
                    intent.putExtra("pwdType", "dangerPwd");
                    startActivity(intent);
                    break;
                case R.id.ll_add_shortPwd:
                    intent.putExtra("pwdType", "shortPwd");
                    startActivity(intent);
                    break;
            }
        }
    };


    /**
     * Inflates a new popup on each call. The fourth constructor argument makes it focusable, so it
     * takes key input such as back while it is shown, and it drops down below the more icon.
     */
    private void showPopup() {
        View view = View.inflate(this, R.layout.pop_pwd, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popupWindow.setTouchable(true);
        view.findViewById(R.id.ll_look_localPwd).setOnClickListener(addPwdClickListener);
        view.findViewById(R.id.ll_add_pwd).setOnClickListener(addPwdClickListener);
        view.findViewById(R.id.ll_add_adminPwd).setOnClickListener(addPwdClickListener);
        view.findViewById(R.id.ll_add_dangerPwd).setOnClickListener(addPwdClickListener);
        view.findViewById(R.id.ll_add_shortPwd).setOnClickListener(addPwdClickListener);

        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_backgroun_shape));
        getWindowManager().getDefaultDisplay().getWidth();
        popupWindow.showAsDropDown(moreView);
        // Whichever way the popup closes, the window returns to full opacity.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
    }

    /**
     * Alpha applies to the whole activity window: 0.5 dims it and 1 makes it fully opaque.
     */
    public void setWindowAlpha(float f) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = f;
        getWindow().setAttributes(lp);
    }

    /**
     * The title depends on type, using one of four known strings; any other value keeps the
     * layout's own title. setSelection with the text length puts the cursor after any existing
     * text.
     */
    private void showAddPwdDialog(String type) {
        View view = View.inflate(this, R.layout.dialog_add_pwd, null);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        EditText nameEdit = (EditText) view.findViewById(R.id.et_name);
        final EditText pwdEdit = (EditText) view.findViewById(R.id.et_pwd);
        Button okBtn = (Button) view.findViewById(R.id.btn_ok);
        Button cancelBtn = (Button) view.findViewById(R.id.btn_cancel);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_check);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        //设置标题
        if (type.equals("pwd")) {
            title.setText(getString(R.string.add_pwd));
        } else if (type.equals("adminPwd")) {
            title.setText(getString(R.string.add_admin_pwd));
        } else if (type.equals("dangerPwd")) {
            title.setText(getString(R.string.add_danger_pwd));
        } else if (type.equals("shortPwd")) {
            title.setText(getString(R.string.add_short_pwd));
        }
        //设置提示
        nameEdit.setHint(getString(R.string.input_name));
        nameEdit.setSelection(nameEdit.getText().toString().length());
        pwdEdit.setHint(getString(R.string.input_pwd));
        pwdEdit.setSelection(pwdEdit.getText().toString().length());

        dialog.setView(view);
        dialog.show();
        // Listeners are attached after show(), which is fine because clicks are only handled later
        // on the main thread.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //如果选中，显示密码
                    pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    //否则隐藏密码
                    pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from delivering events to a destroyed activity.
        EventBus.getDefault().unregister(this);
        if (ToastUtils.toast != null) {
            // Drops the shared static toast reference so it no longer holds a toast made with this
            // activity.
            ToastUtils.toast = null;
        }
    }
}

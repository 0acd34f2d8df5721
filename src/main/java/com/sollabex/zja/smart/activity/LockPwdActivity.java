/*
 * Shows the lock's password groups from a fixed JSON string parsed in onCreate, with no network
 * request, in a ParentListView. The toolbar's more icon opens a popup, and each add row there
 * opens an in-activity dialog titled for that password type. The EventBus handler redraws the list
 * on a "delete" event and closes the screen on a "stopPlay" event whose message is
 * "videoDisconnect". Registration in onCreate and unregistration in onDestroy bound when these
 * events arrive.
 */
package com.sollabex.zja.smart.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.adapter.LockPwdAdapter;
import com.sollabex.zja.smart.data.LockPwdData;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.view.ParentListView;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LockPwdActivity extends AppCompatActivity {
    
    @ViewInject(R.id.tv_back) private TextView backView;
    @ViewInject(R.id.tv_title) private TextView titleView;
    @ViewInject(R.id.iv_more) private ImageView moreView;
    /**
     * The touch listener installed in initViews is attached to this list.
     */
    @ViewInject(R.id.lv_pwd) private ParentListView pwdList;
    PopupWindow popupWindow;
    /**
     * Read from the "sn" intent extra in onCreate.
     */
    String sn;
    /**
     * Built once in loadPwdList during onCreate, so it is already set when the "delete" event
     * calls notifyDataSetChanged.
     */
    LockPwdAdapter adapter;
    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockpwd);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        
        x.view().inject(this);
        sn = getIntent().getStringExtra("sn");
        // Registered before loadPwdList so events can be handled as soon as the list exists.
        EventBus.getDefault().register(this);
        initViews();
        loadPwdList();
    }
    
    private void initViews() {
        moreView.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.pwd_manager));
        backView.setOnClickListener(toolbarClickListener);
        moreView.setOnClickListener(toolbarClickListener);
        pwdList.setOnTouchListener(touchListener);
    }
    
    /**
     * Gson maps the string onto LockPwdData, and getPwdModel yields the groups, each with an "id"
     * and a "pwd" array of "pwd1" entries. The string holds three groups, with ids "1", "2" and
     * "3" and 7, 3 and 4 entries.
     */
    private void loadPwdList() {
        // 固定的示例数据
        String s =
                "{\"pwdModel\": [{\"id\": \"1\",\"pwd\": [{\"pwd1\": \"123456\"},{\"pwd1\": \"1234567\"},{\"pwd1\": \"123456\"},{\"pwd1\": \"1234567\"},{\"pwd1\": \"123456\"},{\"pwd1\": \"1234567\"},{\"pwd1\": \"12345678\"}]},{\"id\": \"2\",\"pwd\": [{\"pwd1\": \"123456\"},{\"pwd1\": \"1234567\"},{\"pwd1\": \"12345678\"}]},{\"id\": \"3\",\"pwd\": [{\"pwd1\": \"123456\"},{\"pwd1\": \"1234567\"},{\"pwd1\": \"1234567\"},{\"pwd1\": \"12345678\"}]}],\"time\": \"2018\"}";
        ArrayList<LockPwdData.LockPwd> pwds = new Gson().fromJson(s, LockPwdData.class).getPwdModel();
        adapter = new LockPwdAdapter(this, pwds);
        // The adapter keeps the parsed list, which is what notifyDataSetChanged redraws later.
        pwdList.setAdapter(adapter);
    }
    
    /**
     * The "delete" event redraws from the adapter's current data without parsing again. A
     * "stopPlay" event closes the screen only when its message is "videoDisconnect". Tags must be
     * non-null because equals is called on them.
     */
    @Subscribe public void onEventMainThread(ResultEvent event) {
        String msg = event.getMsg();
        String tag = event.getTag();
        if (tag.equals("delete")) {
            adapter.notifyDataSetChanged();
        } else if (tag.equals("stopPlay")) {
            if (msg.equals("videoDisconnect")) {
                finish();
            }
        }
    }
    
    View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_back:
                    finish();
                    break;
                case R.id.iv_more:
                    showPopup();
                    // Dims the window while the popup is shown; the popup's dismiss listener sets
                    // it back to 1.
                    setWindowAlpha(0.5f);
                    break;
            }
        }
    };
    
    /**
     * Returning false leaves every touch unconsumed, so the list still scrolls and handles its own
     * clicks.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        float downX, downY;
        @Override public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };
    
    /**
     * Dismissing first restores the window alpha before the add dialog appears. The look-local row
     * shares this listener but matches no case, so it only closes the popup.
     */
    View.OnClickListener addPwdClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            popupWindow.dismiss();
            switch (v.getId()) {
                case R.id.ll_add_pwd:
                    showAddPwdDialog("pwd");
                    break;
                case R.id.ll_add_adminPwd:
                    showAddPwdDialog("adminPwd");
                    break;
                case R.id.ll_add_dangerPwd:
                    showAddPwdDialog("dangerPwd");
                    break;
                case R.id.ll_add_shortPwd:
                    showAddPwdDialog("shortPwd");
                    break;
            }
        }
    };
    
    /**
     * A new focusable popup is inflated on each call and dropped below the more icon. The dismiss
     * listener restores full opacity however the popup is closed.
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
     * The title depends on type, using one of four known strings; any other value leaves the
     * layout's own title. setSelection with the text length places the cursor after any existing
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
        // Attached after show(), which is fine because changes are handled later on the main
        // thread.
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
        // Unregistering stops the bus from delivering "delete" or "stopPlay" events to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }
}

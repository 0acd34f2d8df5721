/*
 * Manages the lock users of userType "0" for the lock given by the "sn" extra: lists them, deletes
 * one after a confirm dialog, and opens a screen to add one. Each request goes through
 * HttpHelper.post2 with a URL from AppConfig; the reply arrives as a ResultEvent whose tag is that
 * URL, and onEventMainThread picks the branch by tag. The list is fetched again on every onResume,
 * after a delete reply with code 0, and after any modify reply.
 */
package com.sollabex.zja.smart.activity;

import com.sollabex.zja.smart.config.AppConfig;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.adapter.LockPwd2Adapter;
import com.sollabex.zja.smart.data.LockPwd2Data;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.ErrorHandler;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.sollabex.zja.smart.view.SwipeListView;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * @ description 识别码管理
 */
public class LockIdNickActivity extends AppCompatActivity {
    String serialNumber;
    /**
     * Login token read once in onCreate from preferences, empty if none is saved.
     */
    String token;
    /**
     * The latest list from the server; delete confirmations index into it by position, so it must
     * be loaded first.
     */
    ArrayList<LockPwd2Data.DataBean> dataList;
    LockPwd2Adapter adapter;

    @ViewInject(R.id.tv_back)
    private TextView backButton;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.iv_more)
    private ImageView moreButton;
    @ViewInject(R.id.lv_lockpwd)
    private SwipeListView lockPwdList;
    PopupWindow moreMenu;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockpwd2);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        x.view().inject(this);
        EventBus.getDefault().register(this);
        
        serialNumber = getIntent().getStringExtra("sn");
        token = PrefUtils.getString2(this, "token", "");
        initViews();
    }

    @Override
    protected void onResume() {
        // Runs on each return to the screen, so users added elsewhere show up without a manual
        // refresh.
        super.onResume();
        // 按 userType 获取锁用户列表
        HttpHelper.post2(this, AppConfig.getLockUserUrl, "token", token , "sn", serialNumber,
                "userType", "0");
    }

    private void initViews() {
        moreButton.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.id_nick));
        backButton.setOnClickListener(toolbarClickListener);
        moreButton.setOnClickListener(toolbarClickListener);
    }

    /**
     * @description 标题栏按键事件监听
     */
    View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_back:
                    finish();
                    break;
                case R.id.iv_more:
                    showMorePopup();
                    setBackgroundAlpha(0.5f);
                    break;
            }
        }
    };

    /**
     * @description ：删除锁用户确认框
     */
    private void confirmDeleteUser(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.sure_delete));
        // The negative button carries the OK label and sends the delete request for the user at
        // position.
        builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only sends the request; the list is reloaded when the delete reply arrives in
                // onEventMainThread.
                HttpHelper.post2(LockIdNickActivity.this, AppConfig.delLockUserMappingUrl, "token", token, "sn",
                        serialNumber, "userId", dataList.get(position).getUserId());
            }
        });

        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * @description 事件回调
     */
    @Subscribe
    public void onEventMainThread(ResultEvent event) {
        String msg = event.getMsg();
        String tag = event.getTag();

        /**
         * @description ： 根据userType获取锁用户
         */
        if (tag.equals(AppConfig.getLockUserUrl))
        {
            // Each load replaces both the list and the adapter instead of changing the old
            // adapter.
            LockPwd2Data lockPwd2Data = new Gson().fromJson(msg, LockPwd2Data.class);
            dataList = lockPwd2Data.getData();
            adapter = new LockPwd2Adapter(this, dataList);
            lockPwdList.setAdapter(adapter);
        }

        /**
         * @description : 删除锁用户/usermapping
         */
        else if (tag.equals(AppConfig.delLockUserMappingUrl)) {
            JSONObject jObj = null;
            try {
                jObj = new JSONObject(msg);
                int code = jObj.getInt("code");
                // Code 0 means success and triggers a reload; any other code goes to ErrorHandler,
                // and a reply that is not valid JSON is only printed.
                if (code == 0) {
                    // Reads the token from preferences again rather than using the token field.
                    HttpHelper.post2(LockIdNickActivity.this, AppConfig.getLockUserUrl, "token", PrefUtils.getString2(this, "token","") , "sn", serialNumber,
                            "userType", "0");
                } else {
                    ErrorHandler.handleErrorCode(this, code);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * @description : 修改锁用户
         */
        else if (tag.equals(AppConfig.modLockUserUrl)) {
            // Reloads on any modify reply, without checking its code.
            HttpHelper.post2(LockIdNickActivity.this, AppConfig.getLockUserUrl, "token", PrefUtils.getString2(this, "token","") , "sn", serialNumber,
                    "userType", "0");
        }


    }

    /**
     * @description 更多菜单
     */
    private void showMorePopup() {
        View moreView = View.inflate(this, R.layout.pop_pwd, null);
        moreMenu = new PopupWindow(moreView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true); // 新建弹出窗口
        moreMenu.setTouchable(true); // 设置可触

        LinearLayout ll_pwd = (LinearLayout) moreView.findViewById(R.id.ll_pwd);
        LinearLayout ll_idNick = (LinearLayout) moreView.findViewById(R.id.ll_idNick);



        // The shared popup layout has several items; this screen hides the password item and shows
        // only the idNick one.
        ll_pwd.setVisibility(View.GONE);
        ll_idNick.setVisibility(View.VISIBLE);

        ll_idNick.setOnClickListener(popupClickListener);



        moreMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_backgroun_shape));

        moreMenu.showAsDropDown(moreButton); // 显示方式1

        moreMenu.setOnDismissListener(
                new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setBackgroundAlpha(1f);/* 设置背景不透明 */
                    }
                });/* 弹出窗口消失监听 */
    }

    /**
     * @description 设置屏幕透明度
     */
    public void setBackgroundAlpha(float bgAlpha) {

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    /**
     * @description 密码类型及点击事件监听
     */
    View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            moreMenu.dismiss();
            // The add screen gets the lock's serial number, and the clicked item sets pwdType to
            // "idNick".
            Intent intent = new Intent(LockIdNickActivity.this, AddLockPwdActivity.class);
            intent.putExtra("sn", serialNumber);
            switch (v.getId()) {
                case R.id.ll_idNick:
                    intent.putExtra("pwdType", "idNick");
                    startActivity(intent);
                    break;
                default:
                    break;

            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops event delivery to this closed screen, matching the register in onCreate.
        EventBus.getDefault().unregister(this);
    }
}

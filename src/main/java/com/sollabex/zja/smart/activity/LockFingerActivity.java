/*
 * Fingerprint management screen for the lock whose serial number arrives as the "sn" intent extra.
 * Views are bound by xUtils injection, and the screen listens on EventBus from onCreate until
 * onDestroy. The back button closes it; the more button opens a drop-down menu and dims the window
 * to half opacity until the menu is dismissed. A ResultEvent tagged "stopPlay" with message
 * "videoDisconnect" also closes it.
 */
package com.sollabex.zja.smart.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.event.ResultEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * @ description 指纹管理
 */
public class LockFingerActivity extends AppCompatActivity {
    /**
     * Lock serial number from the intent; null if the "sn" extra is absent.
     */
    String serialNumber;

    @ViewInject(R.id.tv_back)
    private TextView backButton;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.iv_more)
    private ImageView moreButton;
    @ViewInject(R.id.lv_finger)
    private ListView fingerList;
    PopupWindow moreMenu;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockfinger);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Must run before initViews, since the injected view fields are null until then.
        x.view().inject(this);
        // Needed to receive ResultEvent; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        
        serialNumber = getIntent().getStringExtra("sn");
        
        initViews();
    }

    private void initViews() {
        moreButton.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.finger_manager));
        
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
                    // The window is dimmed after the menu opens; the menu's dismiss listener sets
                    // full opacity back.
                    showMorePopup();
                    setBackgroundAlpha(0.5f);
                    break;
            }
        }
    };

    /**
     * @description 事件回调
     */
    @Subscribe
    public void onEventMainThread(ResultEvent event) {
        String msg = event.getMsg();
        String tag = event.getTag();

        /**
         * 视频连接断开时关闭界面
         */
        if (!tag.equals("delete") && tag.equals("stopPlay")) {

            // Only a "stopPlay" event whose message is "videoDisconnect" closes the screen; a null
            // tag or message would throw on equals.
            if (msg.equals("videoDisconnect")) {
                finish();
            }
        }
    }
    
    
    /**
     * @description 更多菜单
     */
    private void showMorePopup() {
        View moreView = View.inflate(this, R.layout.finger_pwd, null);
        // The last argument makes the menu focusable, so it takes key and touch input while open.
        moreMenu = new PopupWindow(moreView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true); // 新建弹出窗口
        moreMenu.setTouchable(true); // 设置可触
      
        moreView.findViewById(R.id.ll_look_localFinger).setOnClickListener(popupClickListener);
        moreView.findViewById(R.id.ll_add_finger).setOnClickListener(popupClickListener);
        moreView.findViewById(R.id.ll_add_adminFinger).setOnClickListener(popupClickListener);


        moreMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_backgroun_shape));

        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();

        // Opens the menu just below the more button.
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

        // Sets the whole window's opacity, from 0 (clear) to 1 (opaque); 0.5 dims it behind the
        // menu.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }
    
    /**
     * @description 菜单点击事件监听
     */
    View.OnClickListener popupClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Each menu item first closes the menu, which also restores the opacity.
            moreMenu.dismiss();
            switch (v.getId()) {
                default:
                    break;
            }
        }

    };


    /**
     * @description ：添加密码弹框
     */
    private void showAddPwdDialog(String type) {

        // Builds an add-password dialog whose title is chosen by type: "pwd", "adminPwd",
        // "dangerPwd" or "shortPwd"; any other type keeps the layout's own title.
        View view = View.inflate(this, R.layout.dialog_add_pwd, null);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        EditText name = (EditText) view.findViewById(R.id.et_name);
        EditText pwd = (EditText) view.findViewById(R.id.et_pwd);
        Button ok = (Button) view.findViewById(R.id.btn_ok);
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();


        if (type.equals("pwd")) {
            title.setText(getString(R.string.add_pwd));
        } else if (type.equals("adminPwd")) {
            title.setText(getString(R.string.add_admin_pwd));
        } else if (type.equals("dangerPwd")) {
            title.setText(getString(R.string.add_danger_pwd));
        } else if (type.equals("shortPwd")) {
            title.setText(getString(R.string.add_short_pwd));
        }

        name.setHint(getString(R.string.input_name));
        // Puts the cursor at the end of any existing text.
        name.setSelection(name.getText().toString().length());

        pwd.setHint(getString(R.string.input_pwd));
        pwd.setSelection(pwd.getText().toString().length());


        dialog.setView(view);
        dialog.show();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Cancel only closes the dialog; nothing entered is kept.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate so a closed screen gets no more events.
        EventBus.getDefault().unregister(this);
    }
}

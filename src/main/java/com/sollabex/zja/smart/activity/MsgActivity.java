package com.sollabex.zja.smart.activity;

import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.adapter.MsgAdapter;
import com.sollabex.zja.smart.adapter.MsgPagerAdapter;
import com.sollabex.zja.smart.pager.AlarmPager;
import com.sollabex.zja.smart.pager.BasePager;
import com.sollabex.zja.smart.pager.DoorbellPager;
import com.sollabex.zja.smart.pager.PushPowerPager;
import com.sollabex.zja.smart.pager.UnlockMsgPager;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.data.DeviceSetData;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.google.gson.Gson;
import com.superlog.SLog;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Message screen for one device with four pages: alarm, doorbell, unlock and push. A radio group
 * stays in step with the pages, and an edit mode deletes messages on the first three pages. Unread
 * counts live in AppConfig.messageSettings under keys of serial number plus type code, and each
 * change is written back as JSON to the "message" preference.
 */
public class MsgActivity extends AppCompatActivity {

    /**
     * 设备对象
     */
    public static DeviceData.DeviceList device;

    @ViewInject(R.id.tv_back)
    private TextView tvBack;
    @ViewInject(R.id.tv_title)
    private TextView tvTitle;
    @ViewInject(R.id.tv_set)
    private TextView tvSet;
    @ViewInject(R.id.rg_msg)
    private RadioGroup msgTypeGroup;
    @ViewInject(R.id.vp_msg)
    private ViewPager msgPager;
    @ViewInject(R.id.tv_alarm)
    private TextView tvAlarm;
    @ViewInject(R.id.tv_doorBell)
    private TextView tvDoorBell;
    @ViewInject(R.id.tv_unLock)
    private TextView tvUnLock;
    @ViewInject(R.id.tv_push)
    private TextView tvPush;
    @ViewInject(R.id.ll_delete)
    private LinearLayout deleteLayout;
    @ViewInject(R.id.ll_chooseAll)
    private LinearLayout chooseAllLayout;
    @ViewInject(R.id.rl_delete_choose)
    private RelativeLayout deleteChooseLayout;
    @ViewInject(R.id.cb_chooseAll)
    private CheckBox cbChooseAll;
    @ViewInject(R.id.tv_delete_choose)
    private TextView tvDeleteChoose;
    @ViewInject(R.id.tv_chooseAll)
    private TextView tvChooseAll;
    @ViewInject(R.id.rl_delete_all)
    private RelativeLayout deleteAllLayout;

    private ArrayList<BasePager> pages;
    Gson gson;
    AlarmPager alarmPage;
    DoorbellPager doorBellPage;
    UnlockMsgPager unlockPage;
    ArrayList<String> deleteIds;
    ArrayList<Integer> deletePositions;
    //当前页
    int currentPage = 0;
    //报警类型
    String alarmType = "6";
    //为true时点击全选会选中全部
    boolean allChosen = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_msg);

        //透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        //绑定注册view
        x.view().inject(this);

        EventBus.getDefault().register(this);

        gson = new Gson();

        // Must come before the getset request and initView, which both read the serial number.
        device = (DeviceData.DeviceList) getIntent().getSerializableExtra("device");

        deletePositions = new ArrayList<>();

        //查询设置
        HttpHelper.post2(this, AppConfig.getSettingsUrl, "sn", device.getSn(), "token", PrefUtils.getString2(MsgActivity.this, "token", ""));

        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        refreshRedDots();

    }

    /**
     * 初始化View
     */
    private void initView() {
        //标题
        tvTitle.setText(device.getDev_alias());

        // Only admins, marked "1", see the delete toggle.
        if (device.getIsAdmin().equals("1")) {
            tvSet.setVisibility(View.VISIBLE);
        } else {
            tvSet.setVisibility(View.INVISIBLE);
        }
        tvSet.setText(getString(R.string.delete));

        //监听
        tvBack.setOnClickListener(clickListener);

        tvSet.setOnClickListener(clickListener);

        //全选
        chooseAllLayout.setOnClickListener(clickListener);

        //删除选中
        deleteChooseLayout.setOnClickListener(clickListener);

        //删除全部
        deleteAllLayout.setOnClickListener(clickListener);

        //初始化Page
        pages = new ArrayList<>();
        pages.clear();

        //实例化报警消息界面
        alarmPage = new AlarmPager(this);
        pages.add(alarmPage);

        //实例化门铃消息界面
        doorBellPage = new DoorbellPager(this);
        pages.add(doorBellPage);

        //实例化开门消息界面
        unlockPage = new UnlockMsgPager(this);
        pages.add(unlockPage);

        //实例化推送消息界面
        PushPowerPager pushPowerPage = new PushPowerPager(this);
        pages.add(pushPowerPage);

        // ViewPager raises any limit below 1 to 1, so the neighbouring pages are still built.
        msgPager.setOffscreenPageLimit(0);

        msgPager.setAdapter(new MsgPagerAdapter(pages));
        // The screen opens on the alarm page, so its unread count is zeroed and saved before
        // onStart reads the preference. Serial "AB12" gives key "AB126".
        AppConfig.messageSettings.put(device.getSn() + "6", 0);
        String msgs = gson.toJson(AppConfig.messageSettings);
        PrefUtils.putString(MsgActivity.this, "message", msgs);

        // Checked before the listener is attached, so this first selection skips the listener's
        // reset logic.
        msgTypeGroup.check(R.id.rb_alarm);
        msgTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                View radioButton = radioGroup.findViewById(i);
                // The page index is the button's position among the group's children, so the
                // button order in the layout must match the order the pages are added above.
                msgPager.setCurrentItem(radioGroup.indexOfChild(radioButton));
                if (i == R.id.rb_alarm) {
                    AppConfig.messageSettings.put(device.getSn() + "6", 0);
                } else if (i == R.id.rb_doorBell) {
                    AppConfig.messageSettings.put(device.getSn() + "7", 0);
                } else if (i == R.id.rb_unLock) {
                    AppConfig.messageSettings.put(device.getSn() + "14", 0);
                } else if (i == R.id.rb_push) {
                    AppConfig.messageSettings.put(device.getSn() + "25", 0);
                }
                String msgCount = gson.toJson(AppConfig.messageSettings);
                PrefUtils.putString(MsgActivity.this, "message", msgCount);

                refreshRedDots();
            }
        });

        msgPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Checking a button that is not already checked fires the checked-change listener,
                // which sets the same page again and zeroes the same key. A swipe runs both paths.
                msgTypeGroup.check(msgTypeGroup.getChildAt(position).getId());
                if (position == 0) {
                    AppConfig.messageSettings.put(device.getSn() + "6", 0);
                    if (device.getIsAdmin().equals("1")) {
                        tvSet.setVisibility(View.VISIBLE);
                    }
                    alarmType = "6";
                } else if (position == 1) {
                    AppConfig.messageSettings.put(device.getSn() + "7", 0);
                    if (device.getIsAdmin().equals("1")) {
                        tvSet.setVisibility(View.VISIBLE);
                    }
                    alarmType = "7";
                } else if (position == 2) {
                    AppConfig.messageSettings.put(device.getSn() + "14", 0);
                    if (device.getIsAdmin().equals("1")) {
                        tvSet.setVisibility(View.VISIBLE);
                    }
                    // alarmType is sent only with delete requests. The unlock page uses "11"
                    // there, while its unread key ends in "14".
                    alarmType = "11";
                } else if (position == 3) {
                    AppConfig.messageSettings.put(device.getSn() + "25", 0);
                    // The push page has no delete toggle, and alarmType keeps its previous value.
                    tvSet.setVisibility(View.INVISIBLE);
                }
                String msgCount = gson.toJson(AppConfig.messageSettings);
                PrefUtils.putString(MsgActivity.this, "message", msgCount);

                refreshRedDots();
                // currentPage is still the page left, so leaving edit mode here refreshes that page
                // and drops its selection. A selection never carries over to another page.
                if (AppConfig.isPushEnabled) {
                    tvSet.setText(getString(R.string.delete));
                    deleteLayout.setVisibility(View.GONE);
                    AppConfig.isPushEnabled = false;
                    refreshAdapter();
                }
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    //监听
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                //返回
                case R.id.tv_back:
                    finish();
                    break;
                //设置
                case R.id.tv_set:
                    // AppConfig.isPushEnabled is the edit-mode flag here. It is true while the
                    // delete bar is shown and the button reads "finish". Each toggle refreshes the
                    // current page's adapter.
                    if (AppConfig.isPushEnabled) {
                        tvSet.setText(getString(R.string.delete));
                        deleteLayout.setVisibility(View.GONE);
                        AppConfig.isPushEnabled = false;
                    } else {
                        tvSet.setText(getString(R.string.finish));
                        deleteLayout.setVisibility(View.VISIBLE);
                        AppConfig.isPushEnabled = true;
                    }
                    //通知适配器刷新
                    refreshAdapter();
                    break;
                //全选
                case R.id.ll_chooseAll:
                    // allChosen is read before it flips: true means this tap selects all, false
                    // means it clears. isUpdating receives the value from before the flip, and
                    // both AppConfig flags are set before refreshAdapter.
                    AppConfig.isSslEnabled = true;
                    AppConfig.isUpdating = allChosen;
                    if (allChosen) {
                        cbChooseAll.setChecked(true);
                        tvChooseAll.setText(getString(R.string.cancel));
                        allChosen = false;
                    } else {
                        cbChooseAll.setChecked(false);
                        tvChooseAll.setText(getString(R.string.choose_all));
                        allChosen = true;
                    }
                    //通知适配器刷新
                    refreshAdapter();
                    break;
                //删除选中
                case R.id.rl_delete_choose:
                    // deleteIds points at the adapter's static list instead of copying it, so
                    // ids.clear() in the dialog empties MsgAdapter.deleteId as well.
                    deleteIds = MsgAdapter.deleteId;

                    // Positions are appended and sorted ascending. The list is emptied after a
                    // delmsg result, on Cancel or in onStop, and that result passes it to the
                    // current page's removeMsgs.
                    for (int i = 0; i < MsgAdapter.deletePosition.size(); i++) {
                        deletePositions.add(MsgAdapter.deletePosition.get(i));
                    }
                    Collections.sort(deletePositions);
                    if (deleteIds != null && deleteIds.size() > 0) {
                        showDeleteDialog(deleteIds);
                    } else {
                        ToastUtils.showToast(MsgActivity.this, getString(R.string.choose_delete));
                    }
                    break;
                //删除全部
                case R.id.rl_delete_all:
                    deleteAllMessages();
                    break;
            }
        }
    };

    public static DeviceData.DeviceList getDevice() {
        return device;
    }


    /**
     * 对话框显示
     */
    private void showDeleteDialog(final ArrayList<String> ids) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MsgActivity.this);//创建对话框
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.sure_delete));
        builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Joins the ids with commas and no trailing separator: ["3","8","12"] gives
                // "3,8,12".
                String strs = "";
                for (int i = 0; i < ids.size(); i++) {
                    if (i == ids.size() - 1) {
                        strs = strs + ids.get(i);
                    } else {
                        strs = strs + ids.get(i) + ",";
                    }
                }
                SLog.i(strs);

                // The alarm page deletes with a fixed merged type and isMerge "1" instead of
                // alarmType.
                if (alarmType.equals("6")) {
                    //报警页按合并类型删除
                    HttpHelper.post2(MsgActivity.this, AppConfig.deleteMsgUrl, "sn", device.getSn(), "alarmType", "65125", "ids", strs, "isMerge", "1", "token", PrefUtils.getString2(MsgActivity.this, "token", ""));
                } else {
                    HttpHelper.post2(MsgActivity.this, AppConfig.deleteMsgUrl, "sn", device.getSn(), "alarmType", alarmType, "ids", strs, "token", PrefUtils.getString2(MsgActivity.this, "token", ""));
                }

                // OK and Cancel both clear the selection and leave edit mode. The page's list is
                // trimmed only when the delmsg result arrives.
                ids.clear();
                dialog.dismiss();
                tvSet.setText(getString(R.string.delete));
                deleteLayout.setVisibility(View.GONE);
                AppConfig.isPushEnabled = false;
                refreshAdapter();
            }
        });
        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ids.clear();
                deletePositions.clear();
                dialog.dismiss();
                tvSet.setText(getString(R.string.delete));
                deleteLayout.setVisibility(View.GONE);
                AppConfig.isPushEnabled = false;
                refreshAdapter();
            }
        });
        builder.show();
    }

    /**
     * 删除全部消息
     */
    private void deleteAllMessages() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MsgActivity.this);//创建对话框
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.sure_delete));

        // Refreshes before the dialog appears. The request follows the same alarm-page rule as
        // showDeleteDialog but is sent without ids.
        refreshAdapter();

        builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (alarmType.equals("6")) {
                    //报警页按合并类型删除
                    HttpHelper.post2(MsgActivity.this, AppConfig.deleteMsgUrl, "sn", device.getSn(), "alarmType", "65125", "isMerge", "1", "token", PrefUtils.getString2(MsgActivity.this, "token", ""));
                } else {
                    HttpHelper.post2(MsgActivity.this, AppConfig.deleteMsgUrl, "sn", device.getSn(), "alarmType", alarmType, "token", PrefUtils.getString2(MsgActivity.this, "token", ""));
                }

                dialog.dismiss();
                tvSet.setText(getString(R.string.delete));
                deleteLayout.setVisibility(View.GONE);
                AppConfig.isPushEnabled = false;
                refreshAdapter();
            }
        });
        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                tvSet.setText(getString(R.string.delete));
                deleteLayout.setVisibility(View.GONE);
                AppConfig.isPushEnabled = false;
                refreshAdapter();
            }
        });
        builder.show();
    }

    /**
     * 刷新红点
     */
    private void refreshRedDots() {
        // A missing preference or bad JSON is caught. Counts read before the failure keep their
        // values and the rest stay 0, which hides their dots.
        String messages = PrefUtils.getString2(MsgActivity.this, "message", "");
        int alarmCount = 0;
        int doorbell = 0;
        int unlock = 0;
        int msgPush = 0;

        try {
            JSONObject jsonObject = new JSONObject(messages);
            //6-报警消息
            if (jsonObject.has(device.getSn() + "6")) {
                alarmCount = jsonObject.getInt(device.getSn() + "6");
            }
            //7-门铃消息
            if (jsonObject.has(device.getSn() + "7")) {
                doorbell = jsonObject.getInt(device.getSn() + "7");
            }
            //14-开门消息
            if (jsonObject.has(device.getSn() + "14")) {
                unlock += jsonObject.getInt(device.getSn() + "14");
            }
            //25-推送消息
            if (jsonObject.has(device.getSn() + "25")) {
                msgPush = jsonObject.getInt(device.getSn() + "25");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //设置报警数量
        if (alarmCount > 0) {
            tvAlarm.setVisibility(View.VISIBLE);
        } else {
            tvAlarm.setVisibility(View.INVISIBLE);
        }
        //设置门铃数量
        if (doorbell > 0) {
            tvDoorBell.setVisibility(View.VISIBLE);
        } else {
            tvDoorBell.setVisibility(View.INVISIBLE);
        }
        //设置开门数量
        if (unlock > 0) {
            tvUnLock.setVisibility(View.VISIBLE);
        } else {
            tvUnLock.setVisibility(View.INVISIBLE);
        }
        //设置推送数量
        if (msgPush > 0) {
            tvPush.setVisibility(View.VISIBLE);
        } else {
            tvPush.setVisibility(View.INVISIBLE);
        }
    }
    /*
    *   收到msg为"0"时显示删除选中，否则显示删除选中（N)
    */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent event) {
        String msg = event.getMsg();
        String tag = event.getTag();

        // "other" means not everything is selected, so the next choose-all tap selects all. "all"
        // means the next tap clears.
        if (tag.equals("choose")) {
            if (msg.equals("other")) {
                allChosen = true;
                tvChooseAll.setText(getString(R.string.choose_all));
                cbChooseAll.setChecked(false);
            } else if (msg.equals("all")) {
                allChosen = false;
                tvChooseAll.setText(getString(R.string.cancel));
                cbChooseAll.setChecked(true);
            }
        } else if (tag.equals("chooseMapSize")) {
            if (msg.equals("0")) {
                tvDeleteChoose.setText(getString(R.string.delete_choose));
            } else {
                tvDeleteChoose.setText(getString(R.string.delete_choose) + "(" + msg + ")");
            }
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ResultEvent event) {
        String msg = event.getMsg();
        String tag = event.getTag();

        // The tag is the request URL. Any delmsg result, including delete-all, removes
        // deletePositions from whichever page is current when the result arrives, then empties the
        // list. Page 3 has no removeMsgs call here.
        if (tag.equals(AppConfig.deleteMsgUrl)) {
            if (currentPage == 0) {
                alarmPage.removeMsgs(deletePositions);
            } else if (currentPage == 1) {
                doorBellPage.removeMsgs(deletePositions);
            } else if (currentPage == 2) {
                unlockPage.removeMsgs(deletePositions);
            }
            deletePositions.clear();
        } else if (tag.equals(AppConfig.getSettingsUrl) && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            // A stopped screen leaves the answer to the shown screen whose device asked for it.
            Gson gson = new Gson();
            DeviceSetData deviceSetData = gson.fromJson(msg, DeviceSetData.class);
            // Rotation is stored per serial number. Serials starting with "cx" use a separate key
            // suffix.
            String videoRotate = deviceSetData.getData().getVideoRotate();
            int rotate = SignUtils.isBlank(videoRotate) ? 0 : Integer.parseInt(videoRotate);
            if (device.getSn().startsWith("cx")) {
                PrefUtils.putInt(MsgActivity.this, device.getSn() + "r001Rotate", rotate);
            } else {
                PrefUtils.putInt(MsgActivity.this, device.getSn() + "rotate", rotate);
            }
        }
    }

    /**
     * 刷新适配器
     */
    private void refreshAdapter() {
        // Only the first three pages are refreshed here. The push page never is.
        if (currentPage == 0) {
            if (alarmPage.msgAdapter != null) {
                alarmPage.msgAdapter.refreshAdapter("alarm");
            }
        } else if (currentPage == 1) {
            if (doorBellPage.msgAdapter != null) {
                doorBellPage.msgAdapter.refreshAdapter("doorbell");
            }
        } else if (currentPage == 2) {
            if (unlockPage.msgAdapter != null) {
                unlockPage.msgAdapter.refreshAdapter("unlock");
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen drops pending positions and edit mode, so a return starts outside
        // edit mode.
        if (deletePositions != null) {
            deletePositions.clear();
        }
        if (AppConfig.isPushEnabled) {
            tvSet.setText(getString(R.string.delete));
            deleteLayout.setVisibility(View.GONE);
            AppConfig.isPushEnabled = false;
            refreshAdapter();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // These adapters are static fields reached through the pager classes, so they are nulled
        // to avoid outliving this activity.
        if (DoorbellPager.msgAdapter != null) {
            DoorbellPager.msgAdapter = null;
        }
        if (AlarmPager.msgAdapter != null) {
            AlarmPager.msgAdapter = null;
        }
        if (UnlockMsgPager.msgAdapter != null) {
            UnlockMsgPager.msgAdapter = null;
        }
        if (ToastUtils.toast != null) {
            ToastUtils.toast = null;
        }
    }
}

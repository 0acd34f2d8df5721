/*
 * Shows one of three message pages for a device in a pager fixed at the page given by the
 * "position" extra, and lets an admin delete the selected messages or all of them. Edit mode lives
 * in the global AppConfig.isPushEnabled flag. The tv_set button toggles it, and every dialog exit
 * and onStop turn it off; refreshFragment then refreshes the current page's static adapter.
 * Selected ids and positions are read from static lists on ChangeLockPwdAdapter or MsgAdapter, and
 * the delete request goes out through HttpHelper.post2. Rows are removed only when a ResultEvent
 * tagged with the delete URL comes back over EventBus.
 */
package com.sollabex.zja.smart.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.adapter.ChangeLockPwdAdapter;
import com.sollabex.zja.smart.adapter.FragmentAdapter;
import com.sollabex.zja.smart.adapter.MsgAdapter;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.fragment.BindMsgFragment;
import com.sollabex.zja.smart.fragment.ExceptionMsgFragment;
import com.sollabex.zja.smart.fragment.PowerMsgFragment;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.sollabex.zja.smart.view.NoScrollViewPager;
import com.superlog.SLog;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PushAndPowerActivity extends AppCompatActivity {

    @ViewInject(value = R.id.tv_back)
    private TextView backText;

    @ViewInject(value = R.id.tv_title)
    private TextView titleText;

    @ViewInject(value = R.id.tv_set)
    private TextView setText;

    @ViewInject(value = R.id.vp_catMsg)
    private NoScrollViewPager viewPager;

    @ViewInject(value = R.id.ll_delete)
    private LinearLayout deleteLayout;

    @ViewInject(value = R.id.rl_delete_all)
    private RelativeLayout deleteAllLayout;

    @ViewInject(value = R.id.rl_delete_choose)
    private RelativeLayout deleteChooseLayout;

    @ViewInject(value = R.id.tv_delete_choose)
    private TextView deleteChooseText;

    String[] titles;
    ArrayList<Fragment> fragments;
    /**
     * Set once from the "position" extra. It picks the visible page, the title and the alarmType,
     * and decides which adapter and fragment the delete and refresh code touch.
     */
    int pagerIndex;

    String type;
    /**
     * Device whose messages are shown. Its serial number goes into every delete request, and its
     * admin flag decides whether the delete button is shown.
     */
    DeviceData.DeviceList device;

    /**
     * Points at the adapter's own static id list rather than a copy, so clearing it in the dialog
     * also empties the adapter's selection.
     */
    ArrayList<String> deleteIds;
    /**
     * Row positions chosen for deletion, sorted ascending. They are kept until the delete response
     * arrives so the fragment can drop those rows, and are cleared on cancel, on that response and
     * in onStop.
     */
    ArrayList<Integer> deletePositions;
    /**
     * Message category sent with each delete request, chosen in initViews from pagerIndex. It
     * stays null for an index outside 0 to 2.
     */
    String alarmType;

    BindMsgFragment bindMsgFragment;
    PowerMsgFragment powerMsgFragment;
    ExceptionMsgFragment exceptionMsgFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_eye_msg);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        x.view().inject(this);
        // Registered before any request can be sent so the ResultEvent for the delete URL reaches
        // this activity; unregistered in onDestroy.
        EventBus.getDefault().register(this);
        pagerIndex = getIntent().getIntExtra("position", 0);
        type = getIntent().getStringExtra("type");
        // Callers must pass type "fragment" or "pager", because initViews reads device without a
        // null check. A missing extra leaves type null, and this call throws.
        if (type.equals("fragment")) {
            device = (DeviceData.DeviceList) PrefUtils.getObject(this, "device");
        } else if (type.equals("pager")) {
            device = MsgActivity.getDevice();
        }
        deletePositions = new ArrayList<>();
        initViews();
    }
//    初始化控件
    private void initViews() {
        // 推送是 0 ，安防是 51，电量是 25
        if (pagerIndex == 0) {
            titleText.setText(getString(R.string.change_lock_pwd_msg));
            alarmType = "0";
        } else if (pagerIndex == 1) {
            titleText.setText(getString(R.string.power_msg));
            alarmType = "25";
        } else if (pagerIndex == 2) {
            titleText.setText(getString(R.string.doorlock_msg));
            alarmType = "51";
        }
        // Only an admin (isAdmin "1") gets the delete button. INVISIBLE rather than GONE keeps its
        // space in the title bar.
        if (device.getIsAdmin().equals("1")) {
            setText.setVisibility(View.VISIBLE);
        } else {
            setText.setVisibility(View.INVISIBLE);
        }
        setText.setText(getString(R.string.delete));
        backText.setOnClickListener(clickListener);
        setText.setOnClickListener(clickListener);
        deleteChooseLayout.setOnClickListener(clickListener);
        deleteAllLayout.setOnClickListener(clickListener);

        fragments = new ArrayList<>();
        fragments.clear();
        // One Bundle instance is shared by all three fragments, and each gets only the type extra.
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
//        初始化绑定消息的fragmeng
        bindMsgFragment = new BindMsgFragment();
        bindMsgFragment.setArguments(bundle);
        fragments.add(bindMsgFragment);
//        初始化电量消息的fragmeng
        powerMsgFragment = new PowerMsgFragment();
        powerMsgFragment.setArguments(bundle);
        fragments.add(powerMsgFragment);
//        异常消息的fragment
        exceptionMsgFragment = new ExceptionMsgFragment();
        exceptionMsgFragment.setArguments(bundle);
        fragments.add(exceptionMsgFragment);

        // All three fragments are created, but pagerIndex never changes afterwards, so the delete
        // and refresh code only ever addresses the page chosen here.
        viewPager.setOffscreenPageLimit(1);
        FragmentAdapter adapter =
                new FragmentAdapter(fragments, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(pagerIndex);
    }

    //    设置按钮
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_back://   返回按钮，结束活动
                    finish();
                    break;
//               这点击删除所有的消息,弹出一个对话框
                case R.id.rl_delete_all:
                    showDeleteAllDialog();
                    break;
//删除选中的消息
                case R.id.rl_delete_choose:
                    // Cleared first so positions from an earlier selection are not mixed with the
                    // current one.
                    deletePositions.clear();
//                    判断pagerIndex是否等于0
                    if (pagerIndex == 0) {
                        // Page 0 keeps its selection in ChangeLockPwdAdapter, while pages 1 and 2
                        // share MsgAdapter's static lists.
                        deleteIds = ChangeLockPwdAdapter.deleteId;
//                        将删除的位置的Iddeletepositon加入到deletePositon中
                        for (int i = 0; i < ChangeLockPwdAdapter.deletePosition.size(); i++) {
                            deletePositions.add(ChangeLockPwdAdapter.deletePosition.get(i));
                        }
                     //   判断pagerIndex是否等于1和2
                    } else if (pagerIndex == 1 || pagerIndex == 2) {
                        deleteIds = MsgAdapter.deleteId;
                        for (int i = 0; i < MsgAdapter.deletePosition.size(); i++) {
                            deletePositions.add(MsgAdapter.deletePosition.get(i));
                        }
                    }
                    // Sorted ascending for the fragment's removal step; for example, a selection
                    // made in the order 4, 1, 3 becomes 1, 3, 4.
                    Collections.sort(deletePositions);


                    // Nothing is sent when no id is selected, or when deleteIds was never set
                    // because pagerIndex is outside 0 to 2. A toast asks the user to choose first.
                    if (deleteIds != null && deleteIds.size() > 0) {
                        showDeleteDialog(deleteIds);
                    } else {
                        ToastUtils.showToast(PushAndPowerActivity.this, getString(R.string.choose_delete));
                    }
                    break;
//                点击删除/完成按钮，切换编辑状态
                case R.id.tv_set:
                    // The global flag is the edit-mode state. True shows the delete bar and turns
                    // the button into finish, and false hides the bar again.
                    if (AppConfig.isPushEnabled) {
                        setText.setText(getString(R.string.delete));
                        deleteLayout.setVisibility(View.GONE);
                        AppConfig.isPushEnabled = false;
                    } else {
                        setText.setText(getString(R.string.finish));
                        deleteLayout.setVisibility(View.VISIBLE);
                        AppConfig.isPushEnabled = true;
                    }
                    // Refreshes the current page's adapter after the flag flips.
                    refreshFragment();
                    break;
            }
        }
    };



    /*
    * 刷新Fragment
    * */
    private void refreshFragment() {
//    根据pagerIndex来刷新不同的Fragemt
        if (pagerIndex == 0) {
            // The adapters are static fields on the fragments and stay null until those fragments
            // set them, so each refresh is skipped until then.
            if (BindMsgFragment.lockPwdAdapter != null) {//绑定
                BindMsgFragment.lockPwdAdapter.refreshAdapter("bindMsg");
            }
        } else if (pagerIndex == 1) {
            if (PowerMsgFragment.msgAdapter != null) {//电量变化的
                PowerMsgFragment.msgAdapter.refreshAdapter("power");
            }
        } else if (pagerIndex == 2) {
            if (ExceptionMsgFragment.msgAdapter != null) {//异常消息中心
                ExceptionMsgFragment.msgAdapter.refreshAdapter("exception");
            }
        }
    }


    /*
    * 弹出一个对话框选着删除选着的信息
    * */
    private void showDeleteDialog(final ArrayList<String> selectedIds) {
        // Confirm dialog for deleting the selected messages. The OK label sits on the negative
        // button and cancel on the positive one, so the handlers decide what happens, not the
        // button roles.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.sure_delete));

        //OK按钮
        builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Joins the ids with commas and no trailing comma: ["7", "9", "12"] gives
                // "7,9,12", and a single id gives "7". The caller only opens this dialog with at
                // least one id.
                String ids = "";
                for (int i = 0; i < selectedIds.size(); i++) {
                    if (i == (selectedIds.size() - 1)) {
                        ids = ids + selectedIds.get(i);
                    } else {
                        ids = ids + selectedIds.get(i) + ",";
                    }
                }
                SLog.i(ids);
//                将id集合用逗号拼接，然后传出，以便删除数据
                HttpHelper.post2(PushAndPowerActivity.this, AppConfig.deleteMsgUrl, "sn", device.getSn(),
                        "alarmType", alarmType, "ids", ids, "token", PrefUtils.getString2(PushAndPowerActivity.this, "token", ""));
                // selectedIds is the adapter's static list, so this clears the adapter selection
                // too. deletePositions is kept for the response handler.
                selectedIds.clear();
                dialog.dismiss();
                // Edit mode ends right away, before the server answers; the rows themselves go
                // only when the ResultEvent arrives.
                setText.setText(getString(R.string.delete));
                deleteLayout.setVisibility(View.GONE);
                AppConfig.isPushEnabled = false;
                refreshFragment();
            }
        });

        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel drops both the ids and the positions, so a later delete response removes
                // nothing from this selection.
                selectedIds.clear();
                deletePositions.clear();
                dialog.dismiss();
                setText.setText(getString(R.string.delete));
                deleteLayout.setVisibility(View.GONE);
                AppConfig.isPushEnabled = false;
                refreshFragment();
            }
        });

        builder.show();
    }

    /*
    *
    * 删除全部消息消息
    * */
    private void showDeleteAllDialog() {
        // Same confirmation as showDeleteDialog, but the request carries no ids, only sn,
        // alarmType and token.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.sure_delete));
        // The page is refreshed once when the dialog is built, before the user answers.
        refreshFragment();
//      OK
        builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Shares deleteMsgUrl with the selected delete, so its response goes through the
                // same ResultEvent handler, which removes whatever deletePositions holds at that
                // time.
                HttpHelper.post2(PushAndPowerActivity.this, AppConfig.deleteMsgUrl, "sn", device.getSn(),
                        "alarmType", alarmType, "token", PrefUtils.getString2(PushAndPowerActivity.this, "token", ""));
                dialog.dismiss();
                setText.setText(getString(R.string.delete));
                deleteLayout.setVisibility(View.GONE);
                AppConfig.isPushEnabled = false;
                refreshFragment();
            }
        });

//       取消
        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only leaves edit mode and refreshes; deletePositions is not touched here.
                dialog.dismiss();
                setText.setText(getString(R.string.delete));
                deleteLayout.setVisibility(View.GONE);
                AppConfig.isPushEnabled = false;
                refreshFragment();
            }
        });

        builder.show();
    }

    /*
    *EventBUs消息接收
    * */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent event) {
        String msg = event.getMsg();
        // Shows the selection count on the delete-selected label. A msg of "0" shows the bare
        // label, while "3" shows the label followed by "(3)". Events with other tags are ignored.
        if (event.getTag().equals("chooseMapSize")) {
            if (msg.equals("0")) {
                deleteChooseText.setText(getString(R.string.delete_choose));
            } else {
                deleteChooseText.setText(getString(R.string.delete_choose) + "(" + msg + ")");
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ResultEvent event) {
        String msg = event.getMsg();
        // Both delete requests report back with the delete URL as tag, and msg is not read, so any
        // such event removes the stored positions from the current page.
        if (event.getTag().equals(AppConfig.deleteMsgUrl)) {
//            根据pagerIndex来删除不同fragment中的数据
            if (pagerIndex == 0) {
                bindMsgFragment.removeItems(deletePositions);
            } else if (pagerIndex == 1) {
                // The power page exposes deleteMsgs while the other two use removeItems; each
                // receives the ascending positions.
                powerMsgFragment.deleteMsgs(deletePositions);
            } else if (pagerIndex == 2) {
                exceptionMsgFragment.removeItems(deletePositions);
            }
            // Cleared so a later response does not remove the same positions again.
            deletePositions.clear();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen drops pending positions, so a delete response arriving after this
        // removes no rows.
        if (deletePositions != null) {
            deletePositions.clear();
        }
        // The flag is global in AppConfig, so it is reset here rather than left on when this
        // activity stops.
        if (AppConfig.isPushEnabled) {
            setText.setText(getString(R.string.delete));
            deleteLayout.setVisibility(View.GONE);
            AppConfig.isPushEnabled = false;
            refreshFragment();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static adapter fields and the shared toast outlive this activity, so they are reset
        // here. refreshFragment then skips a null adapter until a fragment sets one again.
        EventBus.getDefault().unregister(this);
        if (BindMsgFragment.lockPwdAdapter != null) {
            BindMsgFragment.lockPwdAdapter = null;
        }
        if (PowerMsgFragment.msgAdapter != null) {
            PowerMsgFragment.msgAdapter = null;
        }
        if (ExceptionMsgFragment.msgAdapter != null) {
            ExceptionMsgFragment.msgAdapter = null;
        }
        if (ToastUtils.toast != null) {
            ToastUtils.toast = null;
        }
    }
}

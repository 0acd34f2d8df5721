/*
 * Lists and adds lock credentials of one kind, chosen by the "type" intent extra, over the
 * Bluetooth GATT characteristic held statically by BlueToothConActivity. onStart requests the
 * current list. Replies arrive as CommandFrame events on the main thread through EventBus.
 * pwdMessage joins two-frame records through firstPwdPart/secondPwdPart into pwdList, which also
 * backs the adapter. The add icon opens a dialog; its OK button runs checkInput and then
 * sendCommand, which sends the new record as three framed chunks. Add and delete results open a
 * DialogUtilsActivity message and request the list again.
 */
package com.sollabex.zja.bluetooth.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollabex.zja.bluetooth.adapter.PasswordListAdapter;
import com.sollabex.zja.bluetooth.gatt.BleByteUtils;
import com.sollabex.zja.bluetooth.packet.CommandFrame;
import com.sollabex.zja.bluetooth.packet.PacketUtils;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.DialogUtilsActivity;
import com.sollabex.zja.smart.util.DateUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.view.SwipeListView;
import com.sollabex.zja.smart.view.widget.CustomDatePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Description：密码界面
 */

public class PwdActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These views are filled by x.view().inject in onCreate and stay null before that call.
     */
    @ViewInject(R.id.tv_back)
    private TextView backView;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.iv_more)
    private ImageView moreView;
    @ViewInject(R.id.lv_pwd)
    private SwipeListView pwdListView;
    /**
     * Holds one hex string per joined record. Its size chooses the slot index and the limit checks
     * in sendCommand, and addPwdToList uses it to skip duplicates.
     */
    ArrayList<String> pwdList;
    /**
     * Set from the "type" extra and compared with equals throughout, so a missing extra throws
     * NullPointerException in initTitle.
     */
    private String pwdType;

    /**
     * These dialog views and pickers are created again each time showAddDialog runs. They are null
     * until the dialog is first shown, so the onClick cases that use them depend on the dialog
     * being open.
     */
    private CustomDatePicker startTimePicker;
    private CustomDatePicker endTimePicker;
    private LinearLayout timeLayout;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView chooseStartTimeView;
    private TextView chooseEndTimeView;

    private EditText nickEdit;
    private EditText pwdEdit;
    private AlertDialog addDialog;
    /**
     * Filled by checkInput and read by sendCommand when it builds the record, so checkInput must
     * pass before any add command is sent.
     */
    private String nickValue;
    private String pwdValue;

    private ArrayList<byte[]> sentDataList;
    PasswordListAdapter pwdAdapter;
    /**
     * Hex text of the two frames of one record, which arrive as separate events. Both the
     * getShortPwd and getPwd handlers share these fields, and addPwdToList resets them.
     */
    String firstPwdPart = null;
    String secondPwdPart = null;

    /**
     * setContentView must come before inject, because inject looks the views up in the content.
     * Registering on EventBus here, before onStart sends its request, lets the replies reach
     * pwdMessage.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_pwd);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        x.view().inject(this);
        EventBus.getDefault().register(this);
        pwdType = getIntent().getStringExtra("type");
        initTitle();
        initAdapter();
    }

    private void initTitle() {
        // A type that matches none of these branches leaves the title from the layout unchanged.
        if (pwdType.equals("shortPwd")) {
            titleView.setText("临时密码");
        } else if (pwdType.equals("adminPwd")) {
            titleView.setText("管理员密码");
        } else if (pwdType.equals("memberPwd")) {
            titleView.setText("普通用户密码");
        } else if (pwdType.equals("adminFinger")) {
            titleView.setText("管理员指纹");
        } else if (pwdType.equals("memberFinger")) {
            titleView.setText("普通用户指纹");
        } else if (pwdType.equals("ICcard")) {
            titleView.setText("IC卡");
        }
        moreView.setImageResource(R.drawable.icon_add);
        moreView.setVisibility(View.VISIBLE);
        moreView.setOnClickListener(this);
        backView.setOnClickListener(this);
    }

    /**
     * The adapter receives the same pwdList instance, so changes followed by notifyDataSetChanged
     * appear in the list.
     */
    private void initAdapter() {
        pwdList = new ArrayList<>();
        sentDataList = new ArrayList<>();
        pwdAdapter = new PasswordListAdapter(this, pwdList, pwdType);
        pwdListView.setAdapter(pwdAdapter);
    }

    /**
     * The list is requested again on every start. Only the shortPwd and adminPwd types send a
     * request here; the other types send nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (pwdType.equals("shortPwd")) {
            sendCommand("getShortPwd");
        } else if (pwdType.equals("adminPwd")) {
            sendCommand("getAdminPwd");
        } else if (pwdType.equals("memberPwd")) {

        } else if (pwdType.equals("adminFinger")) {

        } else if (pwdType.equals("memberFinger")) {

        } else if (pwdType.equals("ICcard")) {

        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves the title bar and the dialog buttons. The dialog cases read fields
        // that showAddDialog assigned.
        switch (v.getId()) {
            case R.id.tv_choose_startTime:
                startTimePicker.show(startTimeText.getText().toString());
                break;
            case R.id.tv_choose_endTime:
                endTimePicker.show(endTimeText.getText().toString());
                break;
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_more:
                showAddDialog();
                break;
            case R.id.btn_ok:
                // If checkInput fails, the dialog stays open so the input can be corrected. For
                // types other than shortPwd and adminPwd, nothing is sent but the dialog still
                // closes.
                if (checkInput()) {
                    if (pwdType.equals("shortPwd")) {
                        sendCommand("addShortPwd");
                    } else if (pwdType.equals("adminPwd")) {
                        sendCommand("addAdminPwd");
                    }
                    addDialog.dismiss();
                }
                break;
            case R.id.btn_cancel:
                addDialog.dismiss();
                break;
        }
    }

    /**
     * Each branch builds a four-byte prefix and a payload, passes them to PacketUtils.buildPacket
     * together with the command string, and writes the result to the shared characteristic. Only
     * the boolean result of writeCharacteristic is logged.
     */
    private void sendCommand(String command) {
        byte[] data = null;
        byte[] cmd1 = null;
        if (command.equals("addShortPwd")) {
            // Slot choice for a temporary password: an empty list gives slot 1, one entry gives
            // the first free index from 1, and two or more entries show the limit toast and return
            // without sending.
            String pwdIndex = "1";
            if (pwdList == null || pwdList.size() == 0) {
                pwdIndex = "1";
            } else if (pwdList.size() != 1) {
                ToastUtils.showToast(PwdActivity.this, "临时密码已达上限");
                return;
            } else {
                pwdIndex = PacketUtils.findFreeIndex(pwdList, 1);
            }
            // Each picker text gains ":00" so it carries seconds before compactDateTime. The
            // record holds the slot, nickname, password, start time and end time.
            String strData = PacketUtils.buildCommand(pwdIndex, nickValue, pwdValue,
                    PacketUtils.compactDateTime(startTimeText.getText().toString().trim() + ":00"),
                    PacketUtils.compactDateTime(endTimeText.getText().toString().trim() + ":00"));
            // strData is hex text cut into 30-character (15-byte) pieces: characters 0–29, then
            // 30–59, then the rest. The last prefix byte counts down 2, 1, 0 across the three
            // frames. substring throws if strData is shorter than 60 characters.
            for (int i = 0; i < 3; i++) {
                if (i == 0) {
                    cmd1 = new byte[]{(byte) 0xaa, (byte) 0x43, (byte) 3, (byte) 2};
                    data = BleByteUtils.hexToBytes(strData.substring(i * 30, (i + 1) * 30));
                } else if (i == 1) {
                    cmd1 = new byte[]{(byte) 0xaa, (byte) 0x43, (byte) 3, (byte) 1};
                    data = BleByteUtils.hexToBytes(strData.substring(i * 30, (i + 1) * 30));
                } else if (i == 2) {
                    cmd1 = new byte[]{(byte) 0xaa, (byte) 0x43, (byte) 3, (byte) 0};
                    data = BleByteUtils.hexToBytes(strData.substring(i * 30));
                }
                byte[] sendData = PacketUtils.buildPacket(cmd1, data, command);
                BlueToothConActivity.writeCharacteristic.setValue(sendData);
                Log.e("dataSend", BlueToothConActivity.gatt.writeCharacteristic(BlueToothConActivity.writeCharacteristic) + "");
                // Spaces the three writes 100 ms apart. The sleep blocks the calling thread, which
                // is the UI thread when this runs from onClick or pwdMessage.
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("getShortPwd")) {
            // The list is cleared before each request so that the replies rebuild it. Otherwise
            // the duplicate check in addPwdToList would keep stale rows.
            pwdList.clear();
            pwdAdapter.notifyDataSetChanged();
            cmd1 = new byte[]{(byte) 0xaa, (byte) 0x4e, (byte) 1, (byte) 0};
            data = new byte[]{};
            byte[] sendData = PacketUtils.buildPacket(cmd1, data, command);
            BlueToothConActivity.writeCharacteristic.setValue(sendData);
            Log.e("dataSend", BlueToothConActivity.gatt.writeCharacteristic(BlueToothConActivity.writeCharacteristic) + "");
        } else if (command.equals("addAdminPwd") || command.equals("addMemberPwd")) {
            // The admin branch uses the same rule as temporary passwords, with one entry allowed.
            // The member branch starts at slot 3, stops at 18 entries, and otherwise takes the
            // first free index from 3, matching the 3–20 range that the getPwd handler accepts.
            String pwdIndex = "0";
            if (command.equals("addAdminPwd")) {
                if (pwdList == null || pwdList.size() == 0) {
                    pwdIndex = "1";
                } else if (pwdList.size() != 1) {
                    ToastUtils.showToast(PwdActivity.this, "管理员密码已达上限");
                    return;
                } else {
                    pwdIndex = PacketUtils.findFreeIndex(pwdList, 1);
                }
            } else if (command.equals("addMemberPwd")) {
                if (pwdList == null || pwdList.size() == 0) {
                    pwdIndex = "3";
                } else if (pwdList.size() >= 18) {
                    ToastUtils.showToast(PwdActivity.this, "密码已达上限");
                    return;
                } else {
                    pwdIndex = PacketUtils.findFreeIndex(pwdList, 3);
                }
            }
            // Unlike the temporary record, this record carries one timestamp, the current time.
            String strData = PacketUtils.buildCommand(pwdIndex, nickValue, pwdValue,
                    DateUtils.formatCompactTime(System.currentTimeMillis()));

            // send command
            for (int i = 0; i < 3; i++) {
                if (i == 0) {
                    cmd1 = new byte[]{(byte) 0xaa, (byte) 0x47, (byte) 3, (byte) 2};
                    data = BleByteUtils.hexToBytes(strData.substring(i * 30, (i + 1) * 30));
                } else if (i == 1) {
                    cmd1 = new byte[]{(byte) 0xaa, (byte) 0x47, (byte) 3, (byte) 1};
                    data = BleByteUtils.hexToBytes(strData.substring(i * 30, (i + 1) * 30));
                } else if (i == 2) {
                    cmd1 = new byte[]{(byte) 0xaa, (byte) 0x47, (byte) 3, (byte) 0};
                    data = BleByteUtils.hexToBytes(strData.substring(i * 30));
                }
                byte[] sendData = PacketUtils.buildPacket(cmd1, data, command);
                BlueToothConActivity.writeCharacteristic.setValue(sendData);
                Log.e("dataSend", BlueToothConActivity.gatt.writeCharacteristic(BlueToothConActivity.writeCharacteristic) + "");
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("getAdminPwd")) {
            pwdList.clear();
            pwdAdapter.notifyDataSetChanged();
            cmd1 = new byte[]{(byte) 0xaa, (byte) 0x51, (byte) 1, (byte) 0};
            data = new byte[]{(byte) 1, (byte) 2};
            byte[] sendData = PacketUtils.buildPacket(cmd1, data, command);
            BlueToothConActivity.writeCharacteristic.setValue(sendData);
            Log.e("dataSend", BlueToothConActivity.gatt.writeCharacteristic(BlueToothConActivity.writeCharacteristic) + "");
        } else {
            byte[] sendData = PacketUtils.buildPacket(cmd1, data, command);
            BlueToothConActivity.writeCharacteristic.setValue(sendData);
            Log.e("dataSend", BlueToothConActivity.gatt.writeCharacteristic(BlueToothConActivity.writeCharacteristic) + "");
        }
    }

    /**
     * Every CommandFrame posted to the bus arrives here on the main thread, and the frame's type
     * string picks the branch. For result replies, byte 4 of the data is the outcome. For list
     * replies, byte 3 says which half of a record the frame holds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void pwdMessage(CommandFrame command) {
        byte[] commandData = command.getData();
        final String type = command.getType();
        if (type.equals("addShortPwd")) {
            byte result = commandData[4];
            Intent intent = new Intent(PwdActivity.this, DialogUtilsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 0xC5 shows the success text and 0xC9 the failure text. Any other byte opens the
            // dialog activity without a "message" extra. The list is then requested again.
            if (result == (byte) 0xC5) {
                intent.putExtra("message", getString(R.string.add_success));
            } else if (result == (byte) 0xC9) {
                intent.putExtra("message", "添加失败");
            }
            startActivity(intent);
            sendCommand("getShortPwd");
        } else if (type.equals("getShortPwd")) {
            // A frame with index byte 1 starts a record and discards any old second half. A frame
            // with index byte 0 completes the record. A 0 frame that arrives without an earlier 1
            // is stored but not joined.
            byte index = commandData[3];
            if (index == (byte) 1) {
                firstPwdPart = BleByteUtils.bytesToString(commandData);
                secondPwdPart = null;
            } else if (index == (byte) 0) {
                secondPwdPart = BleByteUtils.bytesToString(commandData);
            }
            if (firstPwdPart != null && secondPwdPart != null) {
                addPwdToList(firstPwdPart, secondPwdPart);
            }
        } else if (type.equals("deleteShortPwd")) {
            byte result = commandData[4];
            Intent intent = new Intent(PwdActivity.this, DialogUtilsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (result == (byte) 0xC5) {
                intent.putExtra("message", "删除成功");
            } else if (result == (byte) 0xC9) {
                intent.putExtra("message", "删除失败");
            }
            startActivity(intent);
            sendCommand("getShortPwd");
        } else if (type.equals("addPwd")) {
            byte result = commandData[4];
            Intent intent = new Intent(PwdActivity.this, DialogUtilsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (result == (byte) 0xC5) {
                intent.putExtra("message", getString(R.string.add_success));
            } else if (result == (byte) 0xC9) {
                intent.putExtra("message", "添加失败");
            }
            startActivity(intent);
            sendCommand("getAdminPwd");
        } else if (type.equals("deletePwd")) {
            byte result = commandData[4];
            Intent intent = new Intent(PwdActivity.this, DialogUtilsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (result == (byte) 0xC5) {
                intent.putExtra("message", "删除成功");
            } else if (result == (byte) 0xC9) {
                intent.putExtra("message", "删除失败");
            }
            startActivity(intent);
            sendCommand("getAdminPwd");
        } else if (type.equals("getPwd")) {
            byte index = commandData[3];
            if (index == (byte) 1) {
                firstPwdPart = BleByteUtils.bytesToString(commandData);
                secondPwdPart = null;
            } else if (index == (byte) 0) {
                secondPwdPart = BleByteUtils.bytesToString(commandData);
            }
            if (firstPwdPart != null && secondPwdPart != null) {
                // The slot number is the record's id byte: hex characters 12 and 13 of the first
                // frame, after its 8-character header.
                byte pwdTypeData[] = BleByteUtils.hexToBytes(firstPwdPart.substring(12, 14));
                // The slot is read as digits, for example "1" or "12". Admin accepts slots 1 and
                // 2, and member accepts 3 to 20. Integer.parseInt throws NumberFormatException if
                // the digits are not numeric.
                String pwdType = PacketUtils.bytesToDigits(pwdTypeData);
                // Halves from slots outside this screen's range are not joined and are dropped.
                if (this.pwdType.equals("adminPwd") && secondPwdPart != null) {
                    if (pwdType.equals("1") || pwdType.equals("2")) {
                        addPwdToList(firstPwdPart, secondPwdPart);
                    }
                } else if (this.pwdType.equals("memberPwd") && secondPwdPart != null) {// 普通密码的范围是3-20
                    if (Integer.parseInt(pwdType) >= 3 && Integer.parseInt(pwdType) <= 20) {
                        addPwdToList(firstPwdPart, secondPwdPart);
                    }
                }
                // Both halves are cleared whether or not the record was kept, so the next pair
                // starts fresh.
                firstPwdPart = null;
                secondPwdPart = null;
            }
        }
    }

    /**
     * Skips the 8-character header of each frame and takes the next 30 hex characters (15 bytes)
     * of each, giving a 60-character record. Each input must be at least 38 characters long. An
     * identical string already in the list is ignored, so repeated replies do not add duplicate
     * rows.
     */
    private void addPwdToList(String str1, String str2) {
        String pwdStr = str1.substring(8, 38) + str2.substring(8, 38);
        firstPwdPart = null;
        secondPwdPart = null;
        if (pwdList.indexOf(pwdStr) == -1) {
            pwdList.add(pwdStr);
            pwdAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Inflates a new dialog and rebinds the dialog fields every time it opens. shortPwd limits the
     * password to 6 characters; adminPwd hides the time row, sets its title and allows 12
     * characters. Other types keep the layout's defaults.
     */
    private void showAddDialog() {
        View dialogLayout = View.inflate(PwdActivity.this, R.layout.dialog_add_ble_shortpwd, null);
        TextView titleView = (TextView) dialogLayout.findViewById(R.id.tv_title);
        TextView nickHintView = (TextView) dialogLayout.findViewById(R.id.tv_pwdNick);
        TextView pwdHintView = (TextView) dialogLayout.findViewById(R.id.tv_pwdType);
        nickEdit = (EditText) dialogLayout.findViewById(R.id.et_pwdnick);
        pwdEdit = (EditText) dialogLayout.findViewById(R.id.et_pwd);
        timeLayout = (LinearLayout) dialogLayout.findViewById(R.id.ll_time);
        startTimeText = (TextView) dialogLayout.findViewById(R.id.tv_startTime);
        endTimeText = (TextView) dialogLayout.findViewById(R.id.tv_endTime);
        chooseStartTimeView = (TextView) dialogLayout.findViewById(R.id.tv_choose_startTime);
        chooseEndTimeView = (TextView) dialogLayout.findViewById(R.id.tv_choose_endTime);
        Button okBtn = (Button) dialogLayout.findViewById(R.id.btn_ok);
        Button cancelBtn = (Button) dialogLayout.findViewById(R.id.btn_cancel);
        if (pwdType.equals("shortPwd")) {
            pwdEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        } else if (pwdType.equals("adminPwd")) {
            timeLayout.setVisibility(View.GONE);
            titleView.setText(getString(R.string.add_admin_pwd));
            pwdEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        }
        chooseStartTimeView.setOnClickListener(this);
        chooseEndTimeView.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        addDialog = new AlertDialog.Builder(PwdActivity.this).create();
        addDialog.setView(dialogLayout);
        addDialog.show();
        // Runs after show and resets the start text to the current minute and the end text to the
        // same time tomorrow.
        initTimePickers();
    }

    /**
     * Stores the trimmed inputs, then checks them in order: empty password, length outside 6–12,
     * and empty nickname, each with a toast. shortPwd also needs start ≤ end. With its 6-character
     * filter, only exactly 6 characters pass.
     */
    private boolean checkInput() {
        boolean isReady = false;
        nickValue = nickEdit.getText().toString().trim();
        pwdValue = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwdValue)) {
            ToastUtils.showToast(PwdActivity.this, getString(R.string.input_pwd));
        } else if (pwdValue.length() < 6 || pwdValue.length() > 12) {
            ToastUtils.showToast(PwdActivity.this, getString(R.string.input_pwd));
        } else if (TextUtils.isEmpty(nickValue)) {
            ToastUtils.showToast(PwdActivity.this, getString(R.string.input_nick));
        } else {
            if (pwdType.equals("shortPwd")) {
                String startTimeValue = startTimeText.getText().toString();
                String endTimeValue = endTimeText.getText().toString();
                // The times are compared as text, which orders them by time only when both share
                // the same fixed-width digit layout.
                if (startTimeValue.compareTo(endTimeValue) > 0) {
                    ToastUtils.showToast(PwdActivity.this, getString(R.string.start_time_big));
                } else {
                    isReady = true;
                }
            } else {
                isReady = true;
            }
        }
        return isReady;
    }

    private void initTimePickers() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        String nowStr = format.format(new Date());
        // Both pickers span 2020-01-01 00:00 to 2030-12-31 23:59. Their handlers write the chosen
        // value back into the text view, which onClick then passes to show as the starting
        // selection.
        startTimeText.setText(DateUtils.getCurrentDateTimeMinute());
        endTimeText.setText(DateUtils.getTomorrowDateTimeMinute());
        startTimePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                startTimeText.setText(time);
            }
        }, "2020-01-01 00:00", "2030-12-31 23:59");
        startTimePicker.showSpecificTime(true);
        startTimePicker.setIsLoop(true);
        endTimePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                endTimeText.setText(time);
            }
        }, "2020-01-01 00:00", "2030-12-31 23:59");
        endTimePicker.showSpecificTime(true);
        endTimePicker.setIsLoop(true);
    }

    /**
     * Matches the registration in onCreate; without it, the bus would keep delivering events to
     * the finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}

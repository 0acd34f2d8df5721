/*
 * ListView adapter over stored credentials, each given as a hex string that is cut at fixed
 * character offsets into type, ID, nickname, start time and end time. Each row is wrapped in a
 * SwipeItemLayout with a delete view. The row's delete button builds a packet and writes it
 * through the static GATT connection in BlueToothConActivity. pwdType is fixed per adapter. It
 * chooses whether the end time is shown and which packet header a delete uses.
 */
package com.sollabex.zja.bluetooth.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollabex.zja.bluetooth.activity.BlueToothConActivity;
import com.sollabex.zja.bluetooth.gatt.BleByteUtils;
import com.sollabex.zja.bluetooth.packet.PacketUtils;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.view.SwipeItemLayout;

import java.util.ArrayList;

public class PasswordListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<String> pwdIds;
    /**
     * Compared with "shortPwd" and "adminPwd". Any other value shows only the start time and gives
     * a delete no header.
     */
    private String pwdType;

    public PasswordListAdapter(Activity activity, ArrayList<String> pwdIds,String pwdType) {
        super();
        this.activity = activity;
        this.pwdIds = pwdIds;
        this.pwdType = pwdType;
    }

    @Override
    public int getCount() {
        return pwdIds.size();
    }

    @Override
    public Object getItem(int position) {
        return pwdIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = View.inflate(activity, R.layout.item_ble_pwd, null);
            // The swipe wrapper replaces the row view. findViewById on the wrapper reaches the row
            // views and the delete view's button.
            View deleteView = View.inflate(activity,R.layout.delete_view,null);
            view = new SwipeItemLayout(view, deleteView, null, null);
            holder = new ViewHolder();
            holder.iconView = (ImageView) view.findViewById(R.id.iv_icon);
            holder.pwdIdView = (TextView) view.findViewById(R.id.tv_pwdID);
            holder.pwdNickView = (TextView) view.findViewById(R.id.tv_pwdNick);
            holder.typeView = (TextView) view.findViewById(R.id.tv_type);
            holder.startTimeView = (TextView) view.findViewById(R.id.tv_start_time);
            holder.endTimeView = (TextView) view.findViewById(R.id.tv_end_time);
            holder.pwdTypeView = (TextView) view.findViewById(R.id.tv_pwd_type);
            holder.deleteButton = (Button) view.findViewById(R.id.btn_delete);
            holder.startTimeLayout = (LinearLayout) view.findViewById(R.id.ll_startTime);
            holder.endTimeLayout = (LinearLayout) view.findViewById(R.id.ll_endTime);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // A record needs at least 60 hex characters, or substring throws. Characters 0–1 hold the
        // type, 2–3 are skipped, 4–5 hold the ID (one byte), 6–37 the nickname (16 bytes), 38–49
        // the start time (6 bytes) and 50–59 the end time (5 bytes).
        final String record = pwdIds.get(position);
        String type = record.substring(0, 2);// 密码类型 00-指纹；01-密码；02-卡片；03-临时密码
        String pwdIDHex = record.substring(4, 6);// 密码ID
        String passwordNickHex = record.substring(6, 38);
        String startTimeHex = record.substring(38, 50);
        String endTimeHex = record.substring(50, 60);

        // A type code other than 00–03 leaves these three views as a recycled row last set them.
        if (type.equals("00")) {
            holder.pwdTypeView.setText("指纹");
            holder.typeView.setText("指纹ID：");
            holder.iconView.setImageResource(R.drawable.finger1);
        } else if (type.equals("01")) {
            holder.pwdTypeView.setText("密码");
            holder.typeView.setText("密码ID：");
            holder.iconView.setImageResource(R.drawable.pwd1);
        } else if (type.equals("02")) {
            holder.pwdTypeView.setText("卡片");
            holder.typeView.setText("卡片ID：");
            holder.iconView.setImageResource(R.drawable.ble_iccard);
        }else if (type.equals("03")){
            holder.pwdTypeView.setText("临时密码");
            holder.typeView.setText("密码ID：");
            holder.iconView.setImageResource(R.drawable.pwd1);
        }
        holder.pwdIdView.setText(PacketUtils.bytesToDigits(BleByteUtils.hexToBytes(pwdIDHex)));
        // Only the hex up to findTerminator's index is turned into bytes. The bytes become text in
        // the platform default charset.
        holder.pwdNickView.setText(new String(BleByteUtils.hexToBytes(passwordNickHex.substring(0,
                PacketUtils.findTerminator(passwordNickHex)))));

        if (pwdType.equals("shortPwd")) {
            holder.startTimeView.setText(PacketUtils.formatDateTime("20" + PacketUtils.normalizeHex(startTimeHex)));
            // The end field is 10 hex characters. Appending "00" gives the 12 characters of the
            // start field before the same formatting.
            holder.endTimeView.setText(PacketUtils.formatDateTime("20" + PacketUtils.normalizeHex(endTimeHex + "00")));
        } else {
            holder.startTimeView.setText(PacketUtils.formatDateTime("20" + PacketUtils.normalizeHex(startTimeHex)));
            holder.endTimeLayout.setVisibility(View.GONE);
        }

        // The listener is set again on every bind and holds this position's record, so a recycled
        // row deletes the record it shows now.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] command = null;
                byte[] packetHead = null;
                byte[] pwdIDHex = null;
                // Only "shortPwd" and "adminPwd" set a header and ID byte. For any other pwdType,
                // both reach buildPacket as null.
                if (pwdType.equals("shortPwd")){
                     packetHead = new byte[]{(byte) 0xAA, 0x44, 0x01, 0x00};
                     pwdIDHex = BleByteUtils.hexToBytes(record.substring(4, 6));// 密码ID
                }else if (pwdType.equals("adminPwd")){
                     packetHead = new byte[]{(byte) 0xAA, 0x48, 0x01, 0x00};
                     pwdIDHex = BleByteUtils.hexToBytes(record.substring(4, 6));// 密码ID
                }
                // Example: a pwdType of "shortPwd" gives the key "deleteshortPwd".
                String key1 = "delete" + pwdType;
                command = PacketUtils.buildPacket(packetHead, pwdIDHex, key1);
                // This relies on BlueToothConActivity's static gatt and writeCharacteristic being
                // set. The logged boolean only tells whether the write was started.
                BlueToothConActivity.writeCharacteristic.setValue(command);
                Log.e("dataSend", "" + BlueToothConActivity.gatt.writeCharacteristic(BlueToothConActivity.writeCharacteristic));
            }
        });

        return view;
    }

    class ViewHolder {
        private ImageView iconView;
        private TextView pwdIdView;
        private TextView pwdNickView;
        private TextView typeView;
        private TextView startTimeView;
        private TextView endTimeView;
        private TextView pwdTypeView;
        private Button deleteButton;
        private LinearLayout startTimeLayout;
        private LinearLayout endTimeLayout;
    }
}

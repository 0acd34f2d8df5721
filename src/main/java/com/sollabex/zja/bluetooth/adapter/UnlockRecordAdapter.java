/*
 * ListView adapter for unlock records, each a raw byte array read at fixed offsets. Byte 4 is the
 * unlock method code, byte 5 the credential ID and bytes 6–11 the time. Each code names a single
 * or double verification method and labels the ID with the credential kind. The time is shown
 * after its bytes are reversed, turned into digits, prefixed with "20" and formatted. Rows are
 * reused through a ViewHolder kept in the tag.
 */
package com.sollabex.zja.bluetooth.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollabex.zja.bluetooth.gatt.BleByteUtils;
import com.sollabex.zja.bluetooth.packet.PacketUtils;
import com.sollabex.zja.smart.R;

import java.util.ArrayList;

public class UnlockRecordAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<byte[]> records;

    public UnlockRecordAdapter(Activity activity, ArrayList<byte[]> records) {
        super();
        this.activity = activity;
        this.records = records;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = View.inflate(activity, R.layout.item_unlock_msg, null);
            holder = new ViewHolder();
            holder.typeView = (TextView) view.findViewById(R.id.tv_type);
            holder.pwdIdView = (TextView) view.findViewById(R.id.tv_pwdID);
            holder.unlockTimeView = (TextView) view.findViewById(R.id.tv_unlock_time);
            holder.unlockTypeView = (TextView) view.findViewById(R.id.tv_unlock_type);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // A record needs at least 12 bytes, or indexing throws ArrayIndexOutOfBoundsException.
        byte[] record = records.get(position);
        byte[] pwdID = new byte[]{record[5]};
        // The six time bytes are copied out in order. They are reversed later, so byte 11 comes
        // first when the time is turned into digits.
        byte[] timeBytes = new byte[]{record[6], record[7], record[8], record[9], record[10], record[11]};
        holder.pwdIdView.setText(PacketUtils.bytesToDigits(pwdID));
        // Codes 0–2 are single methods. For double methods 3–8, the ID label names the second
        // credential. Example: code 6, password then fingerprint, shows "指纹ID：". Any other code
        // leaves both texts as a recycled row last set them.
        if (record[4] == 0) {
            holder.typeView.setText("指纹ID：");
            holder.unlockTypeView.setText("单验证指纹方式");
        } else if (record[4] == 1) {
            holder.typeView.setText("密码ID：");
            holder.unlockTypeView.setText("单验证密码方式");
        } else if (record[4] == 2) {
            holder.typeView.setText("卡片ID：");
            holder.unlockTypeView.setText("单验证刷卡方式");
        } else if (record[4] == 3){
            holder.unlockTypeView.setText("双验证先指纹+后密码方式");
            holder.typeView.setText("密码ID：");
        } else if (record[4] == 4){
            holder.unlockTypeView.setText("双验证先指纹+后刷卡方式");
            holder.typeView.setText("卡片ID：");
        } else if (record[4] == 5){
            holder.unlockTypeView.setText("双验证先密码+后刷卡方式");
            holder.typeView.setText("卡片ID：");
        } else if (record[4] == 6){
            holder.unlockTypeView.setText("双验证先密码+后指纹方式");
            holder.typeView.setText("指纹ID：");
        } else if (record[4] == 7){
            holder.unlockTypeView.setText("双验证先刷卡+后指纹方式");
            holder.typeView.setText("指纹ID：");
        } else if (record[4] == 8){
            holder.unlockTypeView.setText("双验证先刷卡+后密码方式");
            holder.typeView.setText("密码ID：");
        }

        holder.unlockTimeView.setText(PacketUtils.formatDateTime("20" + PacketUtils.bytesToDigits(BleByteUtils.reverseBytes(timeBytes))));

        return view;
    }

    class ViewHolder {

        TextView typeView;
        TextView pwdIdView;
        TextView unlockTimeView;
        TextView unlockTypeView;
    }

}

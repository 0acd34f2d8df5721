/*
 * Shows the lock's unlock records. Each onStart writes one request frame through
 * BlueToothConActivity's static characteristic. Replies arrive as CommandFrame events on the main
 * thread, and each "unlockMsg" frame whose hex text is new is appended. msgList holds the hex
 * strings used only to detect duplicates, while dataList holds the raw frames the adapter shows;
 * both grow in step.
 */
package com.sollabex.zja.bluetooth.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sollabex.zja.bluetooth.adapter.UnlockRecordAdapter;
import com.sollabex.zja.bluetooth.gatt.BleByteUtils;
import com.sollabex.zja.bluetooth.packet.CommandFrame;
import com.sollabex.zja.bluetooth.packet.PacketUtils;
import com.sollabex.zja.smart.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class UnlockMsgActivity extends AppCompatActivity {
    @ViewInject(R.id.tv_back)
    private TextView backView;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.lv_unlock_msg)
    private ListView msgListView;
    ArrayList<String> msgList;
    UnlockRecordAdapter msgAdapter;
    private ArrayList<byte[]> dataList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_msg);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        x.view().inject(this);
        EventBus.getDefault().register(this);
        initViews();
        initAdapter();
    }

    @Override
    protected void onStart() {
        super.onStart();
        requestMsgs();
    }

    private void initViews() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setText(getString(R.string.lock_msg));
    }

    private void initAdapter() {
        msgList = new ArrayList<>();
        dataList = new ArrayList<>();
        msgAdapter = new UnlockRecordAdapter(UnlockMsgActivity.this, dataList);
        msgListView.setAdapter(msgAdapter);
    }

    /**
     * Sends a four-byte prefix and a single zero byte, tagged "getMsg". The lists are not cleared,
     * so records already shown stay and their repeats are filtered out by LockMsg.
     */
    private void requestMsgs() {
        byte[] cmd1 = new byte[]{(byte) 0xaa, (byte) 0x4b, (byte) 1, (byte) 0};
        byte[] data = new byte[]{(byte) 0};
        byte[] sendData = PacketUtils.buildPacket(cmd1, data, "getMsg");
        BlueToothConActivity.writeCharacteristic.setValue(sendData);
        Log.e("dataSend", BlueToothConActivity.gatt.writeCharacteristic(BlueToothConActivity.writeCharacteristic) + "");
    }

    /**
     * Frames of any other type are ignored. Because a frame counts as a duplicate when its full
     * hex text matches an earlier one, frames that differ in any byte are both kept.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void LockMsg(CommandFrame command) {
        final String type = command.getType();
        if (type.equals("unlockMsg")) {
            byte[] commandData = command.getData();
            if (msgList.indexOf(BleByteUtils.bytesToString(commandData))==-1) {
                Log.e("strMsg", BleByteUtils.bytesToString(commandData));
                msgList.add(BleByteUtils.bytesToString(commandData));
                dataList.add(commandData);
                msgAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Unregisters the subscriber that onCreate registered, so no further events reach this
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}

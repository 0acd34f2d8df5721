/*
 * Scans for BLE locks, connects to one and keeps that connection in static fields for other
 * screens. onCreate checks the adapter, asks the user to enable Bluetooth when it is off, and
 * starts a 10 s scan; each new address is listed, and a device whose advertised name equals the
 * "sn" extra is connected without a tap. After connecting, services are discovered and
 * notifications are switched on through the notify characteristic's descriptor, and only then is
 * the menu shown. Each incoming notification is looked up by its second byte and, when known,
 * posted on EventBus; onDestroy tears the connection down.
 */
package com.sollabex.zja.bluetooth.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sollabex.zja.bluetooth.adapter.DeviceListAdapter3;
import com.sollabex.zja.bluetooth.gatt.BleByteUtils;
import com.sollabex.zja.bluetooth.packet.CommandFrame;
import com.sollabex.zja.bluetooth.packet.DeviceConfig;
import com.sollabex.zja.smart.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Finds the Bluetooth lock (extra "sn"), connects to it over GATT and keeps the connection in
 * the static gatt and writeCharacteristic that the password and record screens write to. Every
 * notification the lock sends is posted on EventBus as a CommandFrame named from its opcode.
 * The lock's serial service is 0xFFF0: the app writes 0xFFF2 and is notified on 0xFFF1.
 */
public class BlueToothConActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Replaced by each connect(), which closes the previous client first, and set to null in
     * onDestroy().
     */
    public static BluetoothGatt gatt;
    /**
     * Null until service discovery has run, again after onDestroy(), and also when the lock's
     * service has no such characteristic.
     */
    public static BluetoothGattCharacteristic writeCharacteristic;

    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * The scan stops by itself after this many milliseconds unless connect() stops it first.
     */
    private static final long SCAN_MILLIS = 10 * 1000;
    /** Reply opcode → frame type, as PwdActivity and UnlockMsgActivity read them. */
    private static final Map<Byte, String> REPLY_TYPES = new HashMap<>();

    static {
        REPLY_TYPES.put((byte) 0x43, "addShortPwd");
        REPLY_TYPES.put((byte) 0x44, "deleteShortPwd");
        REPLY_TYPES.put((byte) 0x47, "addPwd");
        REPLY_TYPES.put((byte) 0x48, "deletePwd");
        REPLY_TYPES.put((byte) 0x4B, "unlockMsg");
        REPLY_TYPES.put((byte) 0x4E, "getShortPwd");
        REPLY_TYPES.put((byte) 0x51, "getPwd");
    }

    @ViewInject(R.id.tv_back)
    private TextView backView;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.tv_state)
    private TextView stateView;
    @ViewInject(R.id.lv_device)
    private ListView deviceListView;
    @ViewInject(R.id.ll_menu)
    private LinearLayout menuLayout;

    /**
     * May be null, in which case no device is connected without a tap.
     */
    private String deviceSn;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner scanner;
    /**
     * Lets both connect() and the scan timeout call stopScan() without stopping the scanner twice.
     */
    private boolean scanning = false;
    private ArrayList<DeviceConfig> devices;
    private DeviceListAdapter3 deviceAdapter;
    /**
     * The list row whose status text follows the connection; once set it also keeps later scan
     * results from starting another automatic connect.
     */
    private DeviceConfig connectedDevice;
    /**
     * Created on the UI thread, so the scan timeout runs there; onDestroy removes its pending
     * callbacks.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_con);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        x.view().inject(this);
        deviceSn = getIntent().getStringExtra("sn");
        titleView.setText(getString(R.string.ble_title));
        backView.setOnClickListener(this);
        // All seven menu rows share onClick, which tells them apart by view id.
        int[] rows = {R.id.tv_short_pwd, R.id.tv_admin_pwd, R.id.tv_member_pwd, R.id.tv_admin_finger,
                R.id.tv_member_finger, R.id.tv_iccard, R.id.tv_unlock_msg};
        for (int row : rows) {
            findViewById(row).setOnClickListener(this);
        }
        devices = new ArrayList<>();
        deviceAdapter = new DeviceListAdapter3(this, devices);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(devices.get(position));
            }
        });

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Both a missing BluetoothManager and a missing adapter are shown as unavailable, and no
        // scan starts.
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        if (bluetoothAdapter == null) {
            stateView.setText(getString(R.string.ble_unavailable));
        } else if (!bluetoothAdapter.isEnabled()) {
            // Scanning waits for the user's answer, which arrives in onActivityResult.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else {
            startScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                startScan();
            } else {
                // A refusal leaves the unavailable message on screen; nothing retries.
                stateView.setText(getString(R.string.ble_unavailable));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            // Each credential row opens the same PwdActivity, told apart only by the "type" extra.
            case R.id.tv_short_pwd:
                openPwd("shortPwd");
                break;
            case R.id.tv_admin_pwd:
                openPwd("adminPwd");
                break;
            case R.id.tv_member_pwd:
                openPwd("memberPwd");
                break;
            case R.id.tv_admin_finger:
                openPwd("adminFinger");
                break;
            case R.id.tv_member_finger:
                openPwd("memberFinger");
                break;
            case R.id.tv_iccard:
                openPwd("ICcard");
                break;
            case R.id.tv_unlock_msg:
                startActivity(new Intent(this, UnlockMsgActivity.class));
                break;
        }
    }

    private void openPwd(String type) {
        Intent intent = new Intent(this, PwdActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    private void startScan() {
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        // The scanner can be null even with an adapter present, so the screen falls back to the
        // unavailable message.
        if (scanner == null) {
            stateView.setText(getString(R.string.ble_unavailable));
            return;
        }
        scanning = true;
        stateView.setText(getString(R.string.ble_scanning));
        scanner.startScan(scanCallback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The "scan done" text is shown only if the scan is still running and nothing was
                // connected; otherwise the current connection text stays.
                if (scanning && connectedDevice == null) {
                    stateView.setText(getString(R.string.ble_scan_done));
                }
                stopScan();
            }
        }, SCAN_MILLIS);
    }

    private void stopScan() {
        // Does nothing when no scan is running, so scanner is never used before startScan() has
        // set it.
        if (scanning) {
            scanning = false;
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * Lists each lock once; the one named like the serial is connected at once.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // The device list, its adapter and connectedDevice are only changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BluetoothDevice device = result.getDevice();
                    // Devices are matched by MAC address, so repeated advertisements from one lock
                    // add one row, and its RSSI text stays the first one seen.
                    for (DeviceConfig config : devices) {
                        if (config.getAddress().equals(device.getAddress())) {
                            return;
                        }
                    }
                    DeviceConfig config = new DeviceConfig(device.getName(), device.getAddress(),
                            result.getRssi() + " dBm");
                    devices.add(config);
                    deviceAdapter.notifyDataSetChanged();
                    // The connectedDevice check keeps a later match from replacing a connection
                    // already under way.
                    if (connectedDevice == null && deviceSn != null && deviceSn.equals(device.getName())) {
                        connect(config);
                    }
                }
            });
        }
    };

    private void connect(DeviceConfig config) {
        stopScan();
        // The previous client is closed before the new one replaces it in the static field.
        if (gatt != null) {
            gatt.close();
        }
        connectedDevice = config;
        config.setStatus(getString(R.string.ble_connecting));
        deviceAdapter.notifyDataSetChanged();
        stateView.setText(getString(R.string.ble_connecting));
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(config.getAddress());
        // autoConnect false asks for a direct connection now; every later event arrives on
        // gattCallback, off the UI thread.
        gatt = device.connectGatt(this, false, gattCallback);
    }

    /**
     * GATT callbacks are not on the UI thread, so every view change is posted with runOnUiThread;
     * the menu is visible only when connected is true.
     */
    private void showState(final int textId, final boolean connected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stateView.setText(getString(textId));
                if (connectedDevice != null) {
                    connectedDevice.setStatus(getString(textId));
                    deviceAdapter.notifyDataSetChanged();
                }
                menuLayout.setVisibility(connected ? View.VISIBLE : View.GONE);
            }
        });
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The lock's service can be looked up only after discovery finishes, in
                // onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any disconnect ends here: that client is closed and the menu is hidden.
                g.close();
                showState(R.string.ble_disconnected, false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // A failed discovery or a device without the 0xFFF0 service is reported as "no lock".
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                showState(R.string.ble_no_lock, false);
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
            // This enables delivery on the phone side only; the descriptor write below tells the
            // lock to send notifications.
            g.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CCCD_UUID);
            if (descriptor != null) {
                // The screens may write once the lock has taken this write.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(descriptor);
            } else {
                // Without the descriptor there is nothing to wait for, so the connection is
                // reported at once.
                showState(R.string.ble_connected, true);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // If the descriptor write is refused, notifications will not arrive, so the lock is
            // reported as unusable.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                showState(R.string.ble_no_lock, false);
                return;
            }
            showState(R.string.ble_connected, true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Cloned so that the posted frame keeps these bytes even after a later notification
            // replaces the characteristic's value.
            byte[] frame = characteristic.getValue().clone();
            Log.e("dataRecv", BleByteUtils.bytesToString(frame));
            // Byte 1 is the opcode after the 0xAA header byte, e.g. a frame starting AA 4E is
            // posted as "getShortPwd"; a one-byte frame or an unmapped opcode is only logged.
            String type = frame.length > 1 ? REPLY_TYPES.get(frame[1]) : null;
            if (type != null) {
                EventBus.getDefault().post(new CommandFrame(type, frame));
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending timeout keeps it from touching views or the scanner after the
        // screen is gone.
        handler.removeCallbacksAndMessages(null);
        stopScan();
        if (gatt != null) {
            // The client is disconnected and closed, and both static fields are cleared, so no old
            // connection stays in them after this screen ends.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        writeCharacteristic = null;
    }
}

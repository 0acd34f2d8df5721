/*
 * Reads the device sn and admin flag from the intent and restores the last confirmed PIR and time
 * zone positions from per-device prefs. Picking a different position sends the change through
 * MqttPushService, and a failed send snaps the spinner back at once. The device's answer arrives
 * later as an R001MsgEvent on the main thread. Only ec 200 turns the spinner's current position
 * into the new confirmed one and stores it; any other ec reverts the spinner. EventBus
 * registration in onCreate is paired with the unregister in onDestroy.
 */
package com.sollabex.zja.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvaria.mqttpush.MainActivity;
import com.renvaria.mqttpush.MqttPushService;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.event.R001MsgEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Settings of an "r001" (cx) lock, opened from its live video screen: PIR sensitivity and time
 * zone go to the device over MQTT while the video runs; admins also reach the firmware upgrade
 * and the lock password. Leaving goes back to the live screen with the tag "settingBack".
 */
public class DeviceSettingR001Activity extends AppCompatActivity {
    /** The sensitivities of the pir_levels entries. */
    private static final int[] PIR_LEVELS = {1, 5, 10, 20};

    @ViewInject(R.id.tv_back)
    private TextView backView;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.sp_pir_sen)
    private Spinner pirSpinner;
    @ViewInject(R.id.sp_timezone)
    private Spinner timezoneSpinner;
    @ViewInject(R.id.rl_device_control)
    private RelativeLayout deviceControlLayout;
    @ViewInject(R.id.rl_changePwd)
    private RelativeLayout changePwdLayout;

    /**
     * Taken from the extra "sn". It prefixes both pref keys and must equal an event's cid for
     * r001Ec to act on that event.
     */
    String deviceSn;
    /**
     * Only the value "0" hides the upgrade and lock-password rows. equals is called on it, so
     * onCreate needs the "isAdmin" extra to be set.
     */
    String isAdmin;
    /** Positions the device last confirmed, kept per device; a selection equal to them sends nothing. */
    int pirPosition;
    int timezonePosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting_r001);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        x.view().inject(this);
        EventBus.getDefault().register(this);
        deviceSn = getIntent().getStringExtra("sn");
        isAdmin = getIntent().getStringExtra("isAdmin");

        titleView.setText(getString(R.string.device_set));
        if (isAdmin.equals("0")) {
            deviceControlLayout.setVisibility(View.GONE);
            changePwdLayout.setVisibility(View.GONE);
        }
        // UTC+8 (position 7) until the device has confirmed another zone.
        pirPosition = PrefUtils.getInt2(this, deviceSn + "r001PirSen", 0);
        timezonePosition = PrefUtils.getInt2(this, deviceSn + "r001Timezone", 7);
        // Passing false selects without animating. The listeners are attached only after this, and
        // if the spinner still reports this selection, onItemSelected finds it equal to the
        // confirmed position and sends nothing.
        pirSpinner.setSelection(pirPosition, false);
        timezoneSpinner.setSelection(timezonePosition, false);
        // Both spinners share one listener, which tells them apart by view id.
        pirSpinner.setOnItemSelectedListener(itemSelectedListener);
        timezoneSpinner.setOnItemSelectedListener(itemSelectedListener);
        backView.setOnClickListener(clickListener);
        deviceControlLayout.setOnClickListener(clickListener);
        changePwdLayout.setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_back:
                    onBackPressed();
                    break;
                case R.id.rl_device_control:
                    Intent intent = new Intent(DeviceSettingR001Activity.this, DeviceControlActivity.class);
                    intent.putExtra("sn", deviceSn);
                    // The state extra is always "online" here, since this screen is reached from
                    // the running video.
                    intent.putExtra("state", "online");
                    startActivity(intent);
                    break;
                case R.id.rl_changePwd:
                    Intent intent2 = new Intent(DeviceSettingR001Activity.this, ChangeDevicePwdActivity.class);
                    intent2.putExtra("sn", deviceSn);
                    intent2.putExtra("type", "lockPwd");
                    startActivity(intent2);
                    break;
            }
        }
    };

    /**
     * Timezone positions 0 to 11 are UTC+1 to UTC+12, 12 to 23 are UTC-1 to UTC-12.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            int ret;
            int confirmed;
            if (adapterView.getId() == R.id.sp_pir_sen) {
                confirmed = pirPosition;
                if (position == confirmed) {
                    return;
                }
                // PIR_LEVELS turns the position into a sensitivity, so position 2 sends 10. The
                // pir spinner's positions must stay within 0 to 3.
                ret = MqttPushService.getInstance().setPir(deviceSn, PIR_LEVELS[position]);
            } else {
                confirmed = timezonePosition;
                if (position == confirmed) {
                    return;
                }
                // Position 7 sends 8 (UTC+8), position 11 sends 12, position 12 sends 11 - 12 =
                // -1, and position 23 sends -12.
                ret = MqttPushService.getInstance().setTimezone(deviceSn, position < 12 ? position + 1 : 11 - position);
            }
            // A ret of 0 means the command went out, and the new selection stays shown until
            // r001Ec settles it. A ret of 2 shows no_live and any other non-zero value shows
            // set_fail; both put the spinner back.
            if (ret == 2) {
                ToastUtils.showToast(DeviceSettingR001Activity.this, getString(R.string.no_live));
                // Reverting fires onItemSelected again, but the position then equals the confirmed
                // one, so it returns without sending.
                adapterView.setSelection(confirmed);
            } else if (ret != 0) {
                ToastUtils.showToast(DeviceSettingR001Activity.this, getString(R.string.set_fail));
                adapterView.setSelection(confirmed);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * ec 200 keeps the new choice, 305 is the app's 20 s timeout, anything else a refusal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void r001Ec(R001MsgEvent event) {
        String action = event.getAction();
        int ec = event.getEc();
        // Replies for other devices are ignored, so several open screens never take each other's
        // results.
        if (!deviceSn.equals(event.getCid())) {
            return;
        }
        if (action.equals("setPirRsp")) {
            if (ec == 200) {
                // The event carries no value of its own, so the confirmed position is whatever the
                // spinner shows when the reply arrives.
                pirPosition = pirSpinner.getSelectedItemPosition();
                PrefUtils.putInt(this, deviceSn + "r001PirSen", pirPosition);
                ToastUtils.showToast(this, getString(R.string.pir_model_change_success));
            } else {
                ToastUtils.showToast(this, getString(ec == 305 ? R.string.timeout : R.string.pir_model_change_fail));
                // The revert fires onItemSelected with the confirmed position, which sends
                // nothing.
                pirSpinner.setSelection(pirPosition);
            }
        } else if (action.equals("setTimezoneRsp")) {
            if (ec == 200) {
                timezonePosition = timezoneSpinner.getSelectedItemPosition();
                PrefUtils.putInt(this, deviceSn + "r001Timezone", timezonePosition);
                ToastUtils.showToast(this, getString(R.string.timezone_model_change_success));
            } else {
                ToastUtils.showToast(this, getString(ec == 305 ? R.string.timeout : R.string.timezone_model_change_fail));
                timezoneSpinner.setSelection(timezonePosition);
            }
        }
    }

    /**
     * The live screen finished when it opened this one; it is opened again to take up the
     * streams the service still holds.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("tag", "settingBack");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}

/*
 * Shows two check boxes whose starting states come from the boolean prefs "noPush" and
 * "fingerUnlock", each false when the pref is absent. Every toggle writes its new state straight
 * back to that pref, with no save step. The back label only finishes the screen. Nothing else is
 * kept here; the code that reads these prefs lies outside this class.
 */
package com.sollabex.zja.smart.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.util.PrefUtils;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * System settings, opened from the Me tab. The switch sets the pref "noPush", which stops
 * MainActivity from opening the call screen when a doorbell rings; the second sets the pref
 * "fingerUnlock", which makes the video screens offer the fingerprint prompt for unlocking.
 */
public class SystemSettingActivity extends AppCompatActivity {

    @ViewInject(R.id.tv_back)
    private TextView tvBack;
    @ViewInject(R.id.tv_title)
    private TextView tvTitle;
    @ViewInject(R.id.cb_noPush)
    private CheckBox cbNoPush;
    @ViewInject(R.id.cb_fingerUnlock)
    private CheckBox cbFingerUnlock;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        x.view().inject(this);
        tvTitle.setText(getString(R.string.system_setting));
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The stored state is applied before the listener is attached, so loading it does not
        // write it back.
        cbNoPush.setChecked(PrefUtils.getBoolean2(this, "noPush", false));
        cbNoPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The pref is written on every toggle, so the last state shown is the one kept
                // when the screen closes.
                PrefUtils.putBoolean(SystemSettingActivity.this, "noPush", isChecked);
            }
        });
        cbFingerUnlock.setChecked(PrefUtils.getBoolean2(this, "fingerUnlock", false));
        cbFingerUnlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.putBoolean(SystemSettingActivity.this, "fingerUnlock", isChecked);
            }
        });
    }
}

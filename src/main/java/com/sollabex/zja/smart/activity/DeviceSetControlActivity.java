/*
 * Shows a control menu for one device and opens its settings, password, fingerprint or ID-nickname
 * screen. onCreate reads the device and its last known online state from the launching intent.
 * Each row starts its screen with the device's serial number, and the settings row also passes
 * isAdmin and that state.
 */
package com.sollabex.zja.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.data.DeviceData;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class DeviceSetControlActivity extends AppCompatActivity {
	
	@ViewInject(R.id.tv_back)
	private TextView tvBack;
	@ViewInject(R.id.tv_title)
	private TextView tvTitle;
	@ViewInject(R.id.rl_set)
    private RelativeLayout rlSet;
    @ViewInject(R.id.rl_pwd)
    private RelativeLayout rlPwd;
    @ViewInject(R.id.rl_finger)
    private RelativeLayout rlFinger;
    @ViewInject(R.id.rl_idNick)
    private RelativeLayout rlIdNick;
	
    /**
     * Must be present in the launching intent; every row reads its serial number.
     */
    DeviceData.DeviceList device;
	/**
	 * Online state string forwarded unchanged to the settings screen; it is whatever the launching
	 * screen knew when it started this one.
	 */
	String state;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deviceset_control);
		// 将手机状态栏设置为透明色
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    	
    	
		x.view().inject(DeviceSetControlActivity.this);
	   	device = (DeviceData.DeviceList) getIntent().getSerializableExtra("device");
	   	state = getIntent().getStringExtra("state");
		
	   	initViews();
	}
	 
	private void initViews() {
		
		tvTitle.setText(getString(R.string.set_manager));
		
		tvBack.setOnClickListener(clickListener);
		rlSet.setOnClickListener(clickListener);
        rlPwd.setOnClickListener(clickListener);
        rlFinger.setOnClickListener(clickListener);
        rlIdNick.setOnClickListener(clickListener);
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A fresh Intent is built on each click; the back row never uses it.
			Intent intent = new Intent();
			 switch (v.getId()) {
			 	case R.id.tv_back:
	                finish();
	                break;
			 	case R.id.rl_set:
			 		intent.setClass(DeviceSetControlActivity.this, DeviceSettingActivity.class);
			 		intent.putExtra("sn", device.getSn());
			 		intent.putExtra("isAdmin", device.getIsAdmin());
			 		intent.putExtra("state", state);
			 		startActivity(intent);
			 		break;
	            case R.id.rl_pwd:
	                intent.setClass(DeviceSetControlActivity.this, LockPwd2Activity.class);
	                intent.putExtra("sn", device.getSn());
	                startActivity(intent);
	                break;
	            case R.id.rl_finger:
	            	intent.setClass(DeviceSetControlActivity.this, LockFingerActivity.class);
	                intent.putExtra("sn", device.getSn());
	                startActivity(intent);
	                break;
	            case R.id.rl_idNick:
	            	intent.setClass(DeviceSetControlActivity.this, LockIdNickActivity.class);
	                intent.putExtra("sn", device.getSn());
	                startActivity(intent);
	                break;
	            default:
	                break;
			 }
		}
	};
}

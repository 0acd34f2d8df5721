/*
 * Shows the user's bound devices by matching two sources: the device records from the HTTP
 * bind-list request, and the device uuids delivered by the JFG SDK after openLogin. Either source
 * can arrive first. refreshDeviceList runs only once both are present and keeps the records whose
 * serial appears among the uuids. The matched list is cached in preferences under "deviceList" and
 * shown at startup. A tap stores the chosen record as "device" and opens VideoActivity.
 */
package com.sollabex.zja.smart.activity;

import com.sollabex.zja.smart.config.AppConfig;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.adapter.DeviceListAdapter;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.talririo.entity.jniCall.JFGDevice;
import com.talririo.entity.jniCall.JFGResult;
import com.talririo.ex.JfgException;
import com.talririo.jfgapp.jni.JfgAppCmd;
import com.google.gson.Gson;
import com.superlog.SLog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class DeviceListActivity extends AppCompatActivity{
	@ViewInject(R.id.tv_back)
	private TextView tvBack;
	@ViewInject(R.id.tv_title)
	private TextView tvTitle;
	@ViewInject(R.id.lv_device_list)
	private ListView deviceListView;
	
	private DeviceData deviceData;
	/**
	 * Every record from the last HTTP response; null until the first response is parsed.
	 */
	private ArrayList<DeviceData.DeviceList> allDevices;
	/**
	 * Records matched to SDK uuids, in uuid order; also the list the item click indexes into.
	 */
	private ArrayList<DeviceData.DeviceList> boundDevices;
	private DeviceData.DeviceList selectedDevice;
	/**
	 * Uuids from the latest SDK update; null until the first one.
	 */
	ArrayList<String> deviceUuids;
	
	Gson gson;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		// 设置状态栏透明
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		x.view().inject(this);
		EventBus.getDefault().register(this);
		initView();
		
		gson = new Gson();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		//每次进来获取绑定设备列表并打开登陆
		HttpHelper.post2(DeviceListActivity.this, AppConfig.getBindDevExUrl, "project", "1", "token", PrefUtils.getString2(DeviceListActivity.this, "token", ""));
		// Each onStart reopens the SDK login, which leads to a fresh onUpdateDevs.
		openJfgLogin();
	}
	
	private void openJfgLogin(){
		String token = PrefUtils.getString2(DeviceListActivity.this, "syToken", "");
		String account = PrefUtils.getString2(DeviceListActivity.this, "syID","");

		try {
			JfgAppCmd.getInstance().openLogin(0,account, token, 5);
		} catch (JfgException e) {
			e.printStackTrace();
		}
	}
	
	private void initView(){
		tvTitle.setText(getString(R.string.device_list));
		tvBack.setOnClickListener(clickListener);
		
		//监听点击
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The position index assumes the adapter was built from boundDevices, which holds
				// for both places that set it.
				Intent intent = new Intent(DeviceListActivity.this,VideoActivity.class);
				intent.putExtra("uuid", boundDevices.get(i).getSn());
				PrefUtils.putObject(DeviceListActivity.this, "device", boundDevices.get(i));
				startActivity(intent);
			}
		});
		
		// Shows the cached list straight away; it is replaced when both fresh sources have
		// arrived.
		boundDevices = (ArrayList<DeviceData.DeviceList>) PrefUtils.getObject(this, "deviceList");
		if (boundDevices != null && boundDevices.size() > 0) {
			DeviceListAdapter deviceListAdapter = new DeviceListAdapter(this,boundDevices,"msg",null);
			deviceListView.setAdapter(deviceListAdapter);
		}
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.tv_back:
					finish();
					break;
				
				default:
					break;
			}
		}
	};
	
	//获取到所有设备sn
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateDevs(JFGDevice[] dev) throws JfgException{
		// A new list is built on every update, so stale uuids do not carry over.
		deviceUuids = new ArrayList<>();
		SLog.i("update devs");
		for (JFGDevice jfgDevice : dev) {
			deviceUuids.add(jfgDevice.uuid);
		}
		// An empty uuid array means no devices, so the user is told to add one and the screen
		// closes.
		if (deviceUuids.size() > 0) {
			refreshDeviceList();
		}else {
			ToastUtils.showToast(this, getString(R.string.add_device));
			finish();
		}
	}
	
	private void refreshDeviceList(){
		// Waits for the HTTP records; parseDeviceData calls back in when they arrive.
		if (allDevices == null) return;
		if (boundDevices == null) {
			boundDevices = new ArrayList<>();
		}else {
			boundDevices.clear();
		}

		// Nested match: a uuid with no record is dropped, and several records sharing one serial
		// are all added.
		for (int i = 0; i < deviceUuids.size(); i++) {
			for (int j = 0; j < allDevices.size(); j++) {
				if (deviceUuids.get(i).equals(allDevices.get(j).getSn())) {
					boundDevices.add(allDevices.get(j));
				}
			}
		}
		PrefUtils.putObject(this, "deviceList", boundDevices);
		// After an unbind, the first remaining device becomes the stored "device" once, so a
		// removed device is not left selected.
		if (needSelectDevice && !boundDevices.isEmpty()) {
			PrefUtils.putObject(this, "device", boundDevices.get(0));
			needSelectDevice = false;
		}
		
		DeviceListAdapter deviceListAdapter = new DeviceListAdapter(this,boundDevices,"msg",null);
		deviceListView.setAdapter(deviceListAdapter);
	}
	
	/**
	 * Set by a successful unbind and cleared by the next refresh that has at least one device.
	 */
	boolean needSelectDevice = false;
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onResult(JFGResult rst) throws JfgException{
		// Only event 4, which the log labels as the unbind result, is handled; code 0 reloads both
		// sources.
		switch (rst.event) {
		case 4:
			SLog.i("unbind dev result: " + rst.code);
			if (rst.code == 0) {
				//解绑设备后，重新获取绑定设备列表
				HttpHelper.post2(DeviceListActivity.this, AppConfig.getBindDevExUrl, "project", "1", "token", PrefUtils.getString2(DeviceListActivity.this, "token", ""));
				openJfgLogin();
				needSelectDevice = true;
			}
			break;

		default:
			break;
		}
	}
	
	@Subscribe
	public void onEventMainThread(ResultEvent event){
		String msg = event.getMsg();
		String tag = event.getTag();
		if (tag.equals(AppConfig.getBindDevExUrl)) {
			// The raw JSON is cached as "deviceData" before parsing.
			PrefUtils.putString(this, "deviceData", msg);
			parseDeviceData(msg);
		}
	}
	
	private void parseDeviceData(String json){
		deviceData = gson.fromJson(json, DeviceData.class);
		allDevices = deviceData.getData();
		// Refreshes only if SDK uuids have already arrived; otherwise onUpdateDevs does it later.
		if (deviceUuids != null) refreshDeviceList();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Registered in onCreate, so the list still refreshes on each onStart after VideoActivity.
		EventBus.getDefault().unregister(this);
		// Clears the static toast reference held by ToastUtils so it does not outlive this
		// activity.
		if (ToastUtils.toast != null) {
			ToastUtils.toast = null;
		}
	}
}

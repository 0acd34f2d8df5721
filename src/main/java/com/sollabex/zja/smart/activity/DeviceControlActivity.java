/*
 * Runs the device firmware-upgrade screen: it shows the device's current and available versions,
 * sends the upgrade command and reports progress through DialogUtilsActivity pop-ups. Version JSON
 * arrives as a ResultEvent for the HTTP version request, which is sent once in onCreate and again
 * every five seconds by pollRunnable, and showVersion renders it. Confirming the upgrade dialog
 * sends the command over MQTT or over HTTP plus a robot message, then starts timeoutRunnable.
 * Replies come back through four EventBus handlers. They share the startNotified/endNotified flags
 * so each start or end message shows at most once per attempt.
 */
package com.sollabex.zja.smart.activity;

import com.sollabex.zja.smart.config.AppConfig;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.event.R001MsgEvent;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.CipherUtils;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.talririo.entity.JfgEvent;
import com.talririo.entity.jniCall.JFGDPMsg;
import com.talririo.entity.jniCall.RobotMsg;
import com.talririo.ex.JfgException;
import com.talririo.jfgapp.jni.JfgAppCmd;
import com.renvaria.mqttpush.MqttPushService;
import com.superlog.SLog;

import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class DeviceControlActivity extends AppCompatActivity{
	@ViewInject(R.id.tv_back)
	private TextView tvBack;
	@ViewInject(R.id.tv_title)
	private TextView tvTitle;
	@ViewInject(R.id.tv_oldVersion)
	private TextView tvOldVersion;
	@ViewInject(R.id.tv_newVersion)
	private TextView tvNewVersion;
	@ViewInject(R.id.btn_commit)
	private Button btnCommit;
	String deviceSn;
	String deviceState;
	String curVersion;
	String newVersion;
	public ProgressDialog progressDialog;
	/**
	 * True until the first "upgrade started" message is shown; reset to true each time the user
	 * confirms an upgrade, and read by the timeout and disconnect handling to tell whether the
	 * device has answered yet.
	 */
	boolean startNotified = true;
	/**
	 * Guards the "finished" and "failed" messages so only one of them is shown per attempt; reset
	 * together with startNotified.
	 */
	boolean endNotified = true;
	/**
	 * Seconds counted by timeoutRunnable since the upgrade was confirmed; set back to 0 whenever
	 * the timer is cancelled.
	 */
	int elapsedSeconds = 0;
	Handler timeoutHandler = new Handler();
	/**
	 * One-second tick that reposts itself before checking. At 10 s with no start reply it shows
	 * the no-answer message and stops. If a start reply already arrived, it keeps ticking and at
	 * 180 s posts an upgradeErr MsgEvent.
	 */
	Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			elapsedSeconds++;
			timeoutHandler.postDelayed(timeoutRunnable,1000);
			if (elapsedSeconds == 10) {
				if (startNotified) {

					if (progressDialog.isShowing()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
							}
						});
					}

					Intent intent = new Intent(DeviceControlActivity.this, DialogUtilsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("message", getString(R.string.device_no_answer));
					startActivity(intent);

					// Stopping the timer here means the 180 s branch is never reached once the
					// no-answer message has been shown.
					timeoutHandler.removeCallbacks(timeoutRunnable);
					elapsedSeconds = 0;
				}
			}else if (elapsedSeconds == 180) {
				// Reached only when startNotified was cleared without cancelling the timer, as in
				// the r001Ec 200 path.
				EventBus.getDefault().post(new MsgEvent("upgradeErr","upgradeProgress"));
			}
		}
	};
	
	int pollCount = 0;
	Handler pollHandler = new Handler();
	/**
	 * Self-reposting one-second tick that lives until onDestroy; it refreshes the version only on
	 * multiples of 5, so at 5 s, 10 s, 15 s and so on.
	 */
	Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			pollCount++;
			pollHandler.postDelayed(this, 1000);
			if (pollCount % 5 == 0) {
				HttpHelper.post2(DeviceControlActivity.this,
						AppConfig.getDeviceVersionUrl
						,"sn",deviceSn,
						"token",PrefUtils.getString2(DeviceControlActivity.this, "token", ""));
			}
		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_control);
		// 设置状态栏透明
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		x.view().inject(this);
		EventBus.getDefault().register(this);
		
		// The serial number decides the upgrade transport, and "offline" state hides the commit
		// button in showVersion.
		deviceSn = getIntent().getStringExtra("sn");
		deviceState = getIntent().getStringExtra("state");
		
		initView();
		// Shows the last cached version JSON at once, before the network answer arrives.
		String version = PrefUtils.getString2(this, "deviceVersion", null);
		if (version != null) {
			showVersion(version);
		}
		
		HttpHelper.post2(DeviceControlActivity.this,
				AppConfig.getDeviceVersionUrl
				,"sn",deviceSn,
				"token",PrefUtils.getString2(this, "token", ""));
		
		pollHandler.postDelayed(pollRunnable,1000);
		
	}
	
	private void initView() {
		tvTitle.setText(getString(R.string.upgrade_device));
		btnCommit.setClickable(false);
		
		tvBack.setOnClickListener(clickListener);
		btnCommit.setOnClickListener(clickListener);
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.tv_back:
					finish();
					break;
				case R.id.btn_commit:
					showUpgradeDialog();
					break;
				
				default:
					break;
			}
		}
	};
	
	//RobotoSyncData
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRobotoSyncData(JfgEvent.RobotoSyncData data) throws IOException {
		// Handles robot sync data. Only entries with id 30001 are read, as text whose JSON begins
		// at the first `{"`. Any prefix before it is dropped, and entries without it are skipped.
		if (data.list != null && data.list.size() > 0) {
			for (JFGDPMsg msg : data.list) {
				if (msg.id == 30001) {
					String trans = new String(msg.packValue);
					SLog.i(trans);
					int start = trans.indexOf("{\"");
					if (start < 0) continue;
					String jsonOri = trans.substring(start);
					try {
						JSONObject jsonObject = new JSONObject(jsonOri);
						// Ignores notifications addressed to a phone number other than the
						// logged-in user's.
						if (jsonObject.getString("telephone").equals(PrefUtils.getString2(this, "myPhone", ""))) {
							String data2 = jsonObject.getString("data");

							Intent intent = new Intent(this, DialogUtilsActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							if (data2.equals("upgradeStart")) {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								
								// Cancelling the timer here keeps the 10 s no-answer message from
								// appearing after the device has replied.
								if (startNotified) {
									intent.putExtra("message", getString(R.string.device_start_ungrade));
									startActivity(intent);
									startNotified = false;
									timeoutHandler.removeCallbacks(timeoutRunnable);
									elapsedSeconds = 0;
								}
									
							}else if (data2.equals("upgradeOk")) {
								// On success the screen closes after the message is shown; on
								// "upgradeFail" it stays open so the user can retry.
								if (endNotified) {
									intent.putExtra("message", getString(R.string.device_end_ungrade));
									startActivity(intent);
									endNotified = false;
									finish();
								}
							}else if (data2.equals("upgradeFail")) {
								if (endNotified) {
									intent.putExtra("message", getString(R.string.device_upgrade_fail));
									startActivity(intent);
									endNotified = false;
								}
							}else if (data2.equals("upgradeNone")){
								// upgradeNone is not guarded by a flag, so every such notification
								// shows the message and closes the screen.
								intent.putExtra("message", getString(R.string.device_is_new_version));
								startActivity(intent);
								finish();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * No threadMode is given, so EventBus delivers this on the thread that posted the event.
	 * Replies are routed by tag: version result, disconnect, deviceUpgrade and UPGRADE, the last
	 * handled like robot sync data.
	 */
	@Subscribe
	public void onEventMainThread(ResultEvent event){
		String msg = event.getMsg();
		String tag = event.getTag();
		if (tag.equals(AppConfig.getDeviceVersionUrl)) {
			showVersion(msg);
		}else if (tag.equals(AppConfig.upgradeUrl)) {
			
		}else if (tag.equals("stopPlay") || tag.equals("r001stopPlay")) {
			//对方可能断开连接
			if (msg.equals("videoDisconnect")) {
				// Closes only while no upgrade start has been reported, so a disconnect during an
				// upgrade keeps the screen open.
				if (startNotified) {
					finish();
				}
			}
		}else if (tag.equals("deviceUpgrade")) {
			Intent intent = new Intent(this, DialogUtilsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Here completion is reported as "upgradeDone" instead of "upgradeOk".
			if (msg.equals("upgradeStart")) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				if (startNotified) {
					intent.putExtra("message", getString(R.string.device_start_ungrade));
					startActivity(intent);
					startNotified = false;
					timeoutHandler.removeCallbacks(timeoutRunnable);
					elapsedSeconds = 0;
				}

			}else if (msg.equals("upgradeDone")) {
				if (endNotified) {
					intent.putExtra("message", getString(R.string.device_end_ungrade));
					startActivity(intent);
					endNotified = false;
					finish();
				}
			}
		}else if (tag.equals("UPGRADE")) {
			try {
				JSONObject jsonObject = new JSONObject(msg);
				if (jsonObject.getString("telephone").equals(PrefUtils.getString2(this, "myPhone", ""))) {
					String info = jsonObject.getString("data");
					Intent intent = new Intent(this, DialogUtilsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					if (info.equals("upgradeStart")) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						
						if (startNotified) {
							intent.putExtra("message", getString(R.string.device_start_ungrade));
							startActivity(intent);
							startNotified = false;
							timeoutHandler.removeCallbacks(timeoutRunnable);
							elapsedSeconds = 0;
						}
							
					}else if (info.equals("upgradeOk")) {
						if (endNotified) {
							intent.putExtra("message", getString(R.string.device_end_ungrade));
							startActivity(intent);
							endNotified = false;
							finish();
						}
					}else if (info.equals("upgradeFail")) {
						if (endNotified) {
							intent.putExtra("message", getString(R.string.device_upgrade_fail));
							startActivity(intent);
							endNotified = false;
						}
					}else if (info.equals("upgradeNone")){
						intent.putExtra("message", getString(R.string.device_is_new_version));
						startActivity(intent);
						finish();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void showVersion(String json){
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject jsonObject2 = jsonObject.getJSONObject("data");
			
			curVersion = jsonObject2.getString("curVersion");
			newVersion = jsonObject2.getString("newVersion");
			
			tvOldVersion.setText(curVersion.substring(0, curVersion.lastIndexOf(".")));
			tvNewVersion.setText(newVersion);
			
			// A mismatch marks the new version red and offers the button unless the device is
			// offline; a match hides the button.
			if (curVersion.substring(0, curVersion.lastIndexOf(".")).equals(newVersion) == false) {
				tvNewVersion.setTextColor(getResources().getColor(R.color.red));
				if (deviceState.equals("offline") == false) {
					btnCommit.setVisibility(View.VISIBLE);
				}
			}else {
				btnCommit.setVisibility(View.GONE);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//显示升级对话框
	private void showUpgradeDialog(){
		// Confirmation dialog; only the positive button sends anything.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.attention));
		builder.setMessage(getString(R.string.sure_upgrade));
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Re-arms both flags so a new attempt can show its start and end messages again.
				startNotified = true;
				endNotified = true;
				// Serials starting with "cx" are upgraded over MQTT; all others get the HTTP
				// upgrade request plus a robot message.
				if (deviceSn.startsWith("cx")) {
					MqttPushService.getInstance().upgradeDevice(deviceSn);
				}else {
					HttpHelper.post2(DeviceControlActivity.this,
							AppConfig.upgradeUrl
							,"sn",deviceSn,
							"token",PrefUtils.getString2(DeviceControlActivity.this, "token", ""));
					sendUpgradeCommand();
				}
				// The progress dialog and the 10 s no-answer timer start for both transports.
				showProgressDialog();
				
				//开始计算时间
				timeoutHandler.postDelayed(timeoutRunnable,1000);
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	//发送指令给r001
	private void sendUpgradeCommand(){
		// Builds the upgrade JSON by string concatenation with a time in whole seconds. The bytes
		// are passed through CipherUtils.reverseBitsInPlace and sent to this one device's serial
		// through robotTransmitMsg. The result code is only logged.
		long time = System.currentTimeMillis()/1000;
		String json = "{\"phone\":\"" + PrefUtils.getString2(this, "myPhone", "") 
				+ "\",\"handleType\":\"upgrade\",\"sn\":\"" + deviceSn + "\",\"time\":" + time + "}";
		
		byte[] contentBytes = json.getBytes();
		
		CipherUtils.reverseBitsInPlace(contentBytes, contentBytes.length);
		
		ArrayList<String> list = new ArrayList<>();
		list.add(deviceSn);
		RobotMsg param = new RobotMsg(list, 1, true, contentBytes);
		try {
			int result = JfgAppCmd.getInstance().robotTransmitMsg(param);
			SLog.i(json + ":" + deviceSn + ":" + result);
		} catch (JfgException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles deviceUpgradeRsp error codes; every response dismisses the sending dialog first.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void r001Ec(R001MsgEvent msgEvent){
		String action = msgEvent.getAction();
		String cid = msgEvent.getCid();
		int errorCode = msgEvent.getEc();
		
		Intent intent = new Intent(this, DialogUtilsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (action.equals("deviceUpgradeRsp")) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			// 200 shows the start message but leaves the timer running, which later drives the 180
			// s upgradeErr post. 402, 201 and 401 show their message and cancel the timer.
			if (errorCode == 200) {
				if (startNotified) {
					intent.putExtra("message", getString(R.string.device_start_ungrade));
					startActivity(intent);
					startNotified = false;
				}
				EventBus.getDefault().post(new MsgEvent(cid,"upgradeProgress"));
			}else if (errorCode == 402) {
				if (endNotified) {
					intent.putExtra("message", getString(R.string.device_upgrade_fail));
					startActivity(intent);
					endNotified = false;
				}
				
				timeoutHandler.removeCallbacks(timeoutRunnable);
				elapsedSeconds = 0;
			}else if (errorCode == 201) {
				intent.putExtra("message", getString(R.string.device_is_new_version));
				startActivity(intent);
				timeoutHandler.removeCallbacks(timeoutRunnable);
				elapsedSeconds = 0;
			}else if (errorCode == 401) {
				intent.putExtra("message", getString(R.string.device_upgrading));
				startActivity(intent);
				timeoutHandler.removeCallbacks(timeoutRunnable);
				elapsedSeconds = 0;
			}
		}
	}
	
	/**
	 * A new dialog is built on each call. Back cancels it, but a touch outside does not.
	 */
	public void showProgressDialog(){
		progressDialog = new ProgressDialog(this);  
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
		progressDialog.setCancelable(true);  
		progressDialog.setCanceledOnTouchOutside(false);  
		progressDialog.setTitle(getString(R.string.attention));  
		progressDialog.setMessage(getString(R.string.send_upgradeing));  
		progressDialog.show();  
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering and removing both runnables stops later events and ticks from touching the
		// finished activity.
		EventBus.getDefault().unregister(this);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		timeoutHandler.removeCallbacks(timeoutRunnable);
		pollHandler.removeCallbacks(pollRunnable);
	}
}

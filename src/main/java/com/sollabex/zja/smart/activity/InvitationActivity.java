/*
 * Shows a device-binding notice, passed as a JSON string in the "message" intent extra, on top of
 * the lock screen and acts on it. onCreate parses the message in showInvitation, where its type
 * picks the title, which buttons show and the side effects: accepting an invitation, refreshing
 * the bound-device list, pruning the cached list, or adding and removing push peers. Server
 * replies come back through the EventBus subscriber, which matches each ResultEvent tag against a
 * request URL to retry the accept call, cache the filtered device list or close the screen.
 * requestLocation then turns the last known position into an address, and the address feeds the
 * location reports. The click listener lifts the keyguard and, for the agree button, either posts
 * an agreement and waits for its reply or simply finishes.
 */
package com.sollabex.zja.smart.activity;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.google.gson.Gson;
import com.renvaria.mqttpush.MqttPushService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class InvitationActivity extends Activity {
	//用户id
	String userId;
	//设备唯一标识号
	String sn;
	/**
	 * Message kind read from the JSON; it selects the branch in showInvitation, in the click
	 * listener and in the geocode callback. It stays null when the message is blank or has no
	 * "type" key.
	 */
	String type;
	String message;
	//管理员或者申请人
	String nickname;
	//管理员或申请人联系方式
	String telephone;
	String address;
	String description;
	/**
	 * Provider chosen by getProvider; it is null when neither the network nor the GPS provider is
	 * enabled.
	 */
	private String providerName;
	/**
	 * latitude and longitude are kept as strings with a fixed offset already added by
	 * reverseGeocode, and are sent in that form.
	 */
	String latitude;
	String longitude;
	//设备名称
	String devAlias;
	Gson gson;
	private Location location;
	private LocationManager locationManager;
	@ViewInject(R.id.tv_back)private TextView backView;
	@ViewInject(R.id.tv_title)private TextView titleView;
	@ViewInject(R.id.tv_admin)private TextView adminView;
	@ViewInject(R.id.iv_deviceIcon)private ImageView deviceIcon;
	@ViewInject(R.id.tv_deviceNick)private TextView deviceNick;
	@ViewInject(R.id.btn_agree)private Button agreeButton;
	@ViewInject(R.id.btn_refuse)private Button refuseButton;

	/**
	 * Result code of the last device-list reply; 0 means the list is cached, and 107 is matched
	 * but does nothing.
	 */
	int code;
	//设备列表
	private ArrayList<DeviceData.DeviceList> deviceList;
	//绑定设备列表
	private ArrayList<DeviceData.DeviceList> boundDevices;
	/**
	 * Guards the accept and location posts in showInvitation so they go out once. Any accept reply
	 * sets it back to false.
	 */
	boolean acceptSent = false;
	/**
	 * Created on the first click and reused, so the same lock object is re-enabled in onDestroy.
	 */
	KeyguardManager.KeyguardLock kl;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//锁屏状态下显示
		setContentView(R.layout.activity_invitation);
		// Registered before showInvitation runs because that method already fires requests whose
		// replies arrive as events.
		EventBus.getDefault().register(this);
		// View injection has to happen before showInvitation, which writes to every injected view.
		x.view().inject(this);
		gson = new Gson();
		message = getIntent().getStringExtra("message");
		//设置邀请信息
		showInvitation();
		//地理定位
		requestLocation();
	}
	/**
	 * 设置界面UI信息
	 * */
	private void showInvitation() {
		deviceIcon.setImageResource(R.drawable.device_default2);
		// A blank message skips parsing entirely, so type stays null, no branch below runs, and
		// only the default icon, the default name and the listeners are set.
		if(!SignUtils.isBlank(message)){
			try {
				JSONObject object = new JSONObject(message);
				// getString throws on a missing key, and the catch then leaves every field after
				// it unset. For example, an inviteBind message with no "telephone" gets a
				// nickname, but sn and devAlias stay null.
				type = object.getString("type");
				// Activation and QR messages carry only "sn"; weixinBind also carries the
				// requesting user's "id"; every other type is read as nickname, telephone, sn and
				// devAlias.
				if(type.equals("activateBind")||type.equals("qrcodeBind")||type.equals("qrcodeBindFail")){
					sn = object.getString("sn");
				}else if(type.equals("weixinBind")){
					userId= object.getString("id");
					nickname = object.getString("nickname");
					sn = object.getString("sn");
					devAlias = object.getString("devAlias");
				}else{
					nickname  = object.getString("nickname");
					telephone = object.getString("telephone");
					sn = object.getString("sn");
					devAlias = object.getString("devAlias");
				}
				if(sn == null){
					sn = "";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Falls back to the generic lock name when the message gave no alias or parsing stopped
		// early.
		if(SignUtils.isBlank(devAlias)){
			devAlias = getString(R.string.door_lock);
		}
		this.deviceNick.setText(devAlias);
		if(type != null){
			//收到绑定邀请
			if(type.equals("inviteBind")){
				titleView.setText(getString(R.string.bind_invitation));
				adminView.setText(nickname + getString(R.string.invate_bind)+"：");
				refuseButton.setVisibility(View.GONE);
				agreeButton.setText(getString(R.string.back));
				//定位上报并同意邀请
				if (!acceptSent) {
					// address and description are filled only by the asynchronous geocode
					// callback, which starts after this method in onCreate. The report is sent
					// only when all four location fields are non-blank.
					if (!(SignUtils.isBlank(address) || SignUtils.isBlank(description) || SignUtils.isBlank(longitude) || SignUtils.isBlank(latitude))) {
						HttpHelper.post2(this, AppConfig.reportLocationUrl, "sn", sn, "addr", address + description, "coordinate", longitude + "," + latitude);
					}
					// Accepts the invitation right away without a button press; the reply is
					// handled in onEventMainThread, which retries it on error.
					HttpHelper.post2(this, AppConfig.acceptBindUrl, "telephone", telephone, "sn", sn, "token", PrefUtils.getString2(this, "token", ""));
					acceptSent = true;
				}
				deviceNick.setText(devAlias);
			}else if(type.equals("shareBind")){
				titleView.setText(getString(R.string.bind_invitation));
				adminView.setText(nickname + getString(R.string.invate_bind)+"：");
				refuseButton.setVisibility(View.GONE);
				agreeButton.setText(getString(R.string.back));
				deviceNick.setText(devAlias);
				if(!acceptSent){
					if(!(SignUtils.isBlank(address) || SignUtils.isBlank(description)|| SignUtils.isBlank(longitude) || SignUtils.isBlank(latitude))){
						HttpHelper.post2(this, AppConfig.reportLocationUrl, "sn",sn, "addr",address + description,"coordinate",longitude+","+latitude);
					}
					acceptSent = true;
				}
				// Refreshes the server's device list; onEventMainThread stores the bound devices
				// from the reply.
				HttpHelper.post2(this, AppConfig.getBindDevExUrl, "project","1", "token", PrefUtils.getString2(this,"token",""));
				// Only serial numbers starting with "cx" are added as push peers, and only while
				// the push client is connected.
				if(MqttPushService.getInstance()!=null&&MqttPushService.getInstance().client.isConnected()&&sn.startsWith("cx")){
					MqttPushService.getInstance().addPeer(sn);
				}
			}else if(type.equals("scanBind")){
				titleView.setText(getString(R.string.bind_request));
				adminView.setText(nickname + getString(R.string.request_bind)+"：");
				deviceNick.setText(devAlias);
			}else if(type.equals("adminAgree")){
				titleView.setText(getString(R.string.agree_bind));
				adminView.setText(nickname + getString(R.string.agree_bind)+"：");
				deviceNick.setText(devAlias);
				refuseButton.setVisibility(View.GONE);
				agreeButton.setText(getString(R.string.back));
				HttpHelper.post2(this, AppConfig.getBindDevExUrl, "project","1", "token", PrefUtils.getString2(this,"token",""));
				//用户删除设备
			}else if(type.equals("userDeleteBind")){
				titleView.setText(getString(R.string.delete_device));
				adminView.setText(nickname + getString(R.string.delete_device)+"：");
				deviceNick.setText(devAlias);
				refuseButton.setVisibility(View.GONE);
				agreeButton.setText(getString(R.string.back));
				//管理员解绑
			}else if(type.equals("adminDeleteBind")){
				// Removes the entry for this sn from the cached device list and writes the list
				// back after each removal.
				ArrayList<DeviceData.DeviceList> deviceOwned = (ArrayList<DeviceData.DeviceList>) PrefUtils.getObject(this,"deviceList");
				if(deviceOwned!=null){
					for(int i = 0; i < deviceOwned.size(); i++){
						if(sn.equals(deviceOwned.get(i).getSn())){
							deviceOwned.remove(i);
							PrefUtils.putObject(this,"deviceList", deviceOwned);
						}
					}
				}
				// After the cache work, message settings are reset for this sn, the device list is
				// refetched, and a "cx" device is recorded with the application and dropped as a
				// push peer.
				AppConfig.initMessageSettings(this,sn);
				PrefUtils.putObject(this,"deviceList",new ArrayList<>());
				titleView.setText(getString(R.string.disband_device));
				adminView.setText(nickname + getString(R.string.disband_device)+"：");
				deviceNick.setText(devAlias);
				refuseButton.setVisibility(View.GONE);
				agreeButton.setText(getString(R.string.back));
				HttpHelper.post2(this, AppConfig.getBindDevExUrl, "project","1", "token", PrefUtils.getString2(this,"token",""));
				if(sn.startsWith("cx")){
					MyApplication.getInstance().addMessage(sn);
					if (MqttPushService.getInstance() != null && MqttPushService.getInstance().client.isConnected()) {
						MqttPushService.getInstance().removePeer(sn);
					}
				}
				//被邀请用户解绑
			}else if(type.equals("removeBind")){
				AppConfig.initMessageSettings(this,sn);
				PrefUtils.putObject(this,"deviceList",new ArrayList<>());
				titleView.setText(getString(R.string.delete_member));
				adminView.setText(nickname + getString(R.string.delete_you)+"：");
				deviceNick.setText(devAlias);
				refuseButton.setVisibility(View.GONE);
				agreeButton.setText(getString(R.string.back));
				ArrayList<DeviceData.DeviceList> deviceOwned = (ArrayList<DeviceData.DeviceList>) PrefUtils.getObject(this,"deviceList");
				if(deviceOwned!=null){
					for(int i = 0; i < deviceOwned.size(); i++){
						if(sn.equals(deviceOwned.get(i).getSn())){
							deviceOwned.remove(i);
							PrefUtils.putObject(this,"deviceList", deviceOwned);
						}
					}
				}
				HttpHelper.post2(this, AppConfig.getBindDevExUrl, "project","1", "token", PrefUtils.getString2(this,"token",""));
				if(sn.startsWith("cx")){
					MyApplication.getInstance().addMessage(sn);
					if (MqttPushService.getInstance() != null && MqttPushService.getInstance().client.isConnected()) {
						MqttPushService.getInstance().removePeer(sn);
					}
				}
				//管理员更换
			}else if(type.equals("transferAdmin")){
				titleView.setText(getString(R.string.admin_change));
				adminView.setText(nickname + getString(R.string.admin_you)+"：");
				deviceNick.setText(devAlias);
				refuseButton.setVisibility(View.GONE);
				agreeButton.setText(getString(R.string.back));
				//成功激活设备
			}else if(type.equals("activateBind")||type.equals("qrcodeBind")){
				titleView.setText(getString(R.string.activate_device));
				adminView.setText(getString(R.string.activate_success));
				deviceNick.setText(devAlias);
				refuseButton.setVisibility(View.GONE);
				agreeButton.setText(getString(R.string.back));
				HttpHelper.post2(this, AppConfig.getBindDevExUrl, "project","1", "token", PrefUtils.getString2(this,"token",""));
				//绑定申请已被接受
			}else if(type.equals("acceptBind")){
				titleView.setText(getString(R.string.activate_device));
				adminView.setText(nickname + getString(R.string.has_accept));
				deviceNick.setText(devAlias);
				refuseButton.setVisibility(View.GONE);
				agreeButton.setText(getString(R.string.back));
				//设备解绑处理
			}else if(type.equals("devDeleteBind")){
				AppConfig.initMessageSettings(this,sn);
				titleView.setText(getString(R.string.device_reConnect));
				adminView.setText(getString(R.string.device_delete));
				deviceNick.setText(devAlias);
				refuseButton.setVisibility(View.GONE);
				agreeButton.setText(getString(R.string.back));
			}else if(type.equals("weixinBind")){
				titleView.setText(getString(R.string.bind_request));
				adminView.setText(getString(R.string.wechat)+ nickname + getString(R.string.request_bind)+"：");
				// For a WeChat request the serial number is shown instead of the alias.
				deviceNick.setText(sn);
			}else if(type.equals("qrcodeBindFail")){
				titleView.setText(getString(R.string.activate_device));
				adminView.setText(getString(R.string.has_binded));
				deviceNick.setText(devAlias);
				refuseButton.setVisibility(View.GONE);
				agreeButton.setText(getString(R.string.back));
			}
		}
		// All three views share one listener, which switches on the view id.
		backView.setOnClickListener(clickListener);
		agreeButton.setOnClickListener(clickListener);
		refuseButton.setOnClickListener(clickListener);
	}
	/**处理结果信息
	 * */
	@Subscribe
	public void onEventMainThread(ResultEvent event) {
		String msg = event.getMsg();
		JSONObject result;
		String tag = event.getTag();
		// Replies are told apart by their tag, which is compared against the request URL.
		if(tag.equals(AppConfig.acceptBindUrl)){
			// Clearing the flag on any reply lets a later showInvitation run send the accept
			// again.
			acceptSent = false;
			if(msg.equals("error")){
				// retryCount starts at 0 and is never reset, so across the screen's life at most
				// five accept posts go out: the first error makes it 1 and retries, and the fifth
				// error makes it 5 and stops.
				retryCount++;
				if(retryCount<5){
					HttpHelper.post2(this, AppConfig.acceptBindUrl, "telephone",telephone, "sn", sn, "token", PrefUtils.getString2(this,"token",""));
				}
			}else{
				ToastUtils.showToast(this,getString(R.string.bind_success));
				HttpHelper.post2(this, AppConfig.getBindDevExUrl, "project","1", "token", PrefUtils.getString2(this,"token",""));
			}
		}else if(tag.equals(AppConfig.getBindDevExUrl)){
			//解析设备列表
			try {
				// A reply that is not JSON or has no "code" returns here and leaves the cached
				// list untouched.
				result = new JSONObject(msg);
				code = result.getInt("code");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			if(code == 0){
				// The raw reply is cached as "deviceData" before it is filtered.
				PrefUtils.putString(this,"deviceData",msg);
				DeviceData data = gson.fromJson(msg,DeviceData.class);
				deviceList = data.getData();
				// An empty list leaves the cached "deviceList" as it was.
				if(deviceList.size() > 0){
					if(boundDevices == null){
						boundDevices = new ArrayList<>();
					}else{
						boundDevices.clear();
					}
					for(int i = 0; i < deviceList.size(); i++){
						//筛选出绑定成功的设备，排除zt开头的序列号
						if(deviceList.get(i).getBindState().equals("1") && !deviceList.get(i).getSn().startsWith("zt")){
							boundDevices.add(deviceList.get(i));
						}
					}
					PrefUtils.putObject(this, "deviceList", boundDevices);
				}
			}else if(code == 107){

			}
		}else if(tag.equals(AppConfig.agreeBindUrl)){
			// Agreement replies close the screen whatever the reply says, since scanBind and
			// weixinBind do not finish on click.
			finish();
		}else if(tag.equals(AppConfig.agreeWecBindUrl)){
			finish();
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every click, including back and refuse, turns off the keyguard first so the screen
			// can be left while the phone is locked.
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			if(kl == null){
				kl = km.newKeyguardLock("");
			}
			kl.disableKeyguard(); //解锁
			// Back and refuse just finish; what agree does depends on type.
			switch (v.getId()){
				case R.id.tv_back://返回
					finish();
					break;
				case R.id.btn_agree://同意搭配
					if(type.equals("inviteBind")){
						finish();
					}else if(type.equals("shareBind")){
						finish();
					}else if(type.equals("scanBind")){
						// Agreeing to a scan request posts the agreement and stays open until the
						// reply arrives as an event.
						HttpHelper.post2(InvitationActivity.this, AppConfig.agreeBindUrl, "telephone", telephone,"sn",sn,"token", PrefUtils.getString2(InvitationActivity.this,"token",""));
					}else if(type.equals("adminAgree")){
						if(!(SignUtils.isBlank(address) || SignUtils.isBlank(description)|| SignUtils.isBlank(longitude) || SignUtils.isBlank(latitude))){
							HttpHelper.post2(InvitationActivity.this, AppConfig.reportLocationUrl, "sn",sn, "addr",address + description,"coordinate",longitude+","+latitude);
						}
						finish();
					}else if(type.equals("userDeleteBind")){
						finish();
					}else if(type.equals("adminDeleteBind")){
						finish();
					}else if(type.equals("removeBind")){
						finish();
					}else if(type.equals("transferAdmin")){
						finish();
					}else if(type.equals("activateBind")||type.equals("qrcodeBind")){
						if(!(SignUtils.isBlank(address) || SignUtils.isBlank(description)|| SignUtils.isBlank(longitude) || SignUtils.isBlank(latitude))){
							HttpHelper.post2(InvitationActivity.this, AppConfig.reportLocationUrl, "sn",sn, "addr",address + description,"coordinate",longitude+","+latitude);
						}
						finish();
					}else if(type.equals("devDeleteBind")){
						finish();
					}else if(type.equals("weixinBind")){
						//管理员同意添加
						HttpHelper.post2(InvitationActivity.this, AppConfig.agreeWecBindUrl, "id", userId, "isAdmin","1","token", PrefUtils.getString2(InvitationActivity.this,"token",""));
					}else if(type.equals("qrcodeBindFail")){
						finish();
					}
					break;
				case R.id.btn_refuse://拒绝搭配
					finish();
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Counts failed accept replies; it is read by onEventMainThread.
	 */
	int retryCount = 0;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//注销事件订阅
		EventBus.getDefault().unregister(this);
		// Drops the shared toast reference when the screen is destroyed.
		if(ToastUtils.toast!=null){
			ToastUtils.toast = null;
		}
		// The keyguard stays off only while this screen is shown.
		if(kl != null){
			kl.reenableKeyguard();
		}
	}
	/**
	 * 请求位置信息
	 */
	private void requestLocation() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 选择可用的位置提供器
		providerName = getProvider(locationManager);
		// With no enabled provider, no location is read, the address fields stay null and no
		// location report is sent.
		if(providerName != null){
			//检查定位权限
			if (ActivityCompat.checkSelfPermission(InvitationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(InvitationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Uses the cached fix only, so no location updates are registered and nothing
				// needs to be removed later.
				location = locationManager.getLastKnownLocation(providerName);
				if(location != null){
					reverseGeocode(location);
				}
			}
		}
	}
	/**
	 * 选择合适的位置提供器
	 * 判断是否存在NETWORK_PROVIDER或者GPS_PROVIDER
	 */
	private String getProvider(LocationManager locationManager) {
		// Only enabled providers are listed. The network provider is preferred over GPS, and null
		// is returned when neither is enabled.
		List<String> providerList = locationManager.getProviders(true);
		if (providerList.contains(LocationManager.NETWORK_PROVIDER)) {
			return LocationManager.NETWORK_PROVIDER;
		} else if (providerList.contains(LocationManager.GPS_PROVIDER)) {
			return LocationManager.GPS_PROVIDER;
		} else {
			return null;
		}
	}
	public void reverseGeocode(Location location) {
		// A fixed offset is added to each coordinate before it is stored and sent. For example, a
		// latitude of 30.0 is stored as "30.00333".
		latitude = location.getLatitude()+0.00333+"";
		longitude = location.getLongitude()+0.0117+"";
		// The query puts latitude first, while the reports send "longitude,latitude". The callback
		// name in the URL is the wrapper that onSuccess strips.
		String url = AppConfig.geocoderUrl + "?ak=YOUR_BAIDU_AK&callback=renderReverse&location="+latitude+","+longitude+"&output=json&pois=0";
		RequestParams params = new RequestParams(url);
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					// Removes the callback wrapper and every parenthesis to get plain JSON. For
					// example, "renderReverse&&renderReverse({...})" becomes "{...}".
					String sub = result.replace("renderReverse&&renderReverse","").replace("(","").replace(")","");
					JSONObject object = new JSONObject(sub);
					JSONObject subObject = object.getJSONObject("result");
					address = subObject.getString("formatted_address");
					description = subObject.getString("sematic_description");
					// For inviteBind and shareBind this is where the location report can go out,
					// because showInvitation ran before the address was known.
					if(("inviteBind".equals(type) || "shareBind".equals(type)) && !SignUtils.isBlank(address) && !SignUtils.isBlank(description)){
						HttpHelper.post2(InvitationActivity.this, AppConfig.reportLocationUrl, "sn",sn, "addr",address + description,"coordinate",longitude+","+latitude);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// A failed lookup leaves address and description null, so no location report is
				// sent.
				ex.printStackTrace();
			}
			@Override public void onCancelled(CancelledException cex) {cex.printStackTrace();}
			@Override public void onFinished() {}
		});
	}
}

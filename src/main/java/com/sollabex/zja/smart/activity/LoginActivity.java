/*
 * Runs the sign-in screen. On creation it requests the server clock, checks four runtime
 * permissions and, once phone-state access is granted, reads the device id and starts a version
 * check on a worker thread. The login button checks the phone and password, builds an encrypted
 * token from the credentials and an expiry based on server time, opens a session through
 * JfgAppCmd, and then posts the credentials over HTTP. Replies come back as EventBus events and
 * are told apart by their request URL: a sign-in success leads to a user-info request, and that
 * reply is saved, binds a push account and opens MainActivity. Version replies can start
 * UpdateService, whose progress and install prompt return as MsgEvent messages.
 */
package com.sollabex.zja.smart.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.data.LoginData;
import com.sollabex.zja.smart.data.UserInfoData;
import com.sollabex.zja.smart.data.VersionData;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.service.UpdateService;
import com.sollabex.zja.smart.util.AesUtil;
import com.sollabex.zja.smart.util.ErrorHandler;
import com.sollabex.zja.smart.util.FileUriHelper;
import com.sollabex.zja.smart.util.PermissionUtil;
import com.sollabex.zja.smart.util.PhoneUtil;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.sollabex.zja.smart.util.SystemInfo;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.talririo.entity.jniCall.JFGDevice;
import com.talririo.entity.jniCall.JFGResult;
import com.talririo.ex.JfgException;
import com.talririo.jfgapp.jni.JfgAppCmd;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.renvaria.mqttpush.MqttPushService;
import com.superlog.SLog;
import com.tencent.android.tpush.XGPushManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.yanzhenjie.permission.PermissionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.MD5;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.google.gson.Gson;

/*
登录界面
 */
public class LoginActivity extends AppCompatActivity {

	MyApplication app;
	Gson gson;
	@ViewInject(R.id.et_phone)
	private EditText phoneEdit;
	@ViewInject(R.id.et_password)
	private EditText passwordEdit;

	@ViewInject(R.id.btn_login)
	private Button loginButton;
	@ViewInject(R.id.tv_register)
	private TextView registerText;
	@ViewInject(R.id.tv_find_password)
	private TextView findPasswordText;
	@ViewInject(R.id.iv_delete)
	private ImageView deleteIcon;
	@ViewInject(R.id.cb_check)
	private CheckBox checkBox;
	long lastTime = 0;
	String phone;
	/**
	 * Filled by checkVersion from the version reply and read by showUpdateDialog when it builds
	 * the update dialog and starts the download.
	 */
	String password,releaseNotes,appUrl,releaseCode,releaseMd5;
	int releaseNum;
	/**
	 * Static so the event handlers can dismiss it. showLoginProgress replaces it on each login
	 * attempt, and onDestroy sets it to null.
	 */
	public static ProgressDialog progressDialog;
	private LoginData loginData;
	private DeviceData deviceData;
	/**
	 * Server device records from the latest device-list reply; updateDeviceList matches them
	 * against uuids.
	 */
	private ArrayList<DeviceData.DeviceList> deviceDataList;
	private DeviceData.DeviceList deviceListItem;
	private boolean permissionsGranted;
	private UserInfoData userInfoData;
	/**
	 * Set only when external storage is mounted, so it stays null otherwise. It is the file the
	 * install intent opens and the one whose version name and MD5 checkVersion compares.
	 */
	String apkPath;
	/**
	 * sn列表
	 */
	ArrayList<String> uuids;
	TextView downloadingText;
	ProgressBar downloadProgressBar;
	ArrayList<DeviceData.DeviceList> matchedDevices;
	/**
	 * imei is filled only after READ_PHONE_STATE is granted. pushId is read from preferences only
	 * on one brand branch of login, and a blank value is replaced by the text "null".
	 */
	String imei = "",pushId = "";
	@ViewInject(R.id.iv_logo)
	private ImageView logoView;
	@ViewInject(R.id.phoneLayout)
	private TextInputLayout phoneLayout;
	@ViewInject(R.id.passwordLayout)
	private TextInputLayout passwordLayout;
	/**
	 * hasPermissions returns true only when all four of these are granted; requestPermissions asks
	 * for the same array.
	 */
	private final static String[] PERMISSIONS =
			{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
	int loginMode = 1;
	/**
	 * Set by login to 0, 2 or 3 from the phone brand and EMUI level, then sent as phoneBrand and
	 * passed on to the account-error screen.
	 */
	int phoneBrandCode;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// Registration must come before the first HTTP request below, because every reply reaches
		// this class as an EventBus event; onDestroy unregisters it.
		EventBus.getDefault().register(this);
		// Injection fills the @ViewInject fields, so it has to run before initViews, which uses
		// them.
		x.view().inject(this);
		app = (MyApplication) getApplication();
		gson = new Gson();
		initViews();
		// Starts the server-time request early so serverTime is usually set by the time the user
		// presses login.
		a();
		AppConfig.logout2(this);
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			apkPath = AppConfig.getApkPath();
		}
		// With permissions already granted, the device id and version check start here; otherwise
		// permissionCallback starts them after READ_PHONE_STATE is granted.
		permissionsGranted = hasPermissions();
		if (!permissionsGranted) {
			requestPermissions();
		} else {
			new CheckVersionThread().start();
			imei = SystemInfo.getDeviceId2(this);
		}
		if(MqttPushService.getInstance()!=null) {
			MqttPushService.getInstance().peers.clear();
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The immersive flags are applied again each time the window regains focus, because the
		// system bars can reappear after a dialog takes focus. IMMERSIVE_STICKY requires API 19.
		if(hasFocus && Build.VERSION.SDK_INT >= 19){
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
							View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
	/*
	权限请求回调
	 */
	private PermissionListener permissionCallback = new PermissionListener() {
		@Override
		public void onSucceed(int requestCode, List<String> grantPermissions) {

			// 权限申请成功回调。

			// 这里的requestCode就是申请时设置的requestCode。
			if (requestCode == 100) {
				// Only the READ_PHONE_STATE grant starts the device id read and the version check;
				// the other grants in the list trigger nothing here.
				for(String i : grantPermissions) {
					if(i.equals(Manifest.permission.READ_PHONE_STATE)) {
						imei = SystemInfo.getDeviceId2(LoginActivity.this);
						new CheckVersionThread().start();
					}
				}
			}
		}

		@Override
		public void onFailed(int requestCode, List<String> deniedPermissions) {
			// Only request code 100 is handled. When the check on the denied list passes, the
			// prompt from defaultSettingDialog(this, 100) is shown; otherwise the full permission request is made
			// again.
			if (requestCode == 100) {
				if (com.yanzhenjie.permission.AndPermission.hasAlwaysDeniedPermission(LoginActivity.this, deniedPermissions)) {
					com.yanzhenjie.permission.AndPermission.defaultSettingDialog(LoginActivity.this, 100).show();
				} else {
					requestPermissions();
				}
			}
		}
	};
	//上次按下返回键的时间
	private long lastBackPressTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The back key never reaches super, so a single press does not close the screen;
		// exitOnBackPress decides instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitOnBackPress();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	public void exitOnBackPress(){
		long currentTime = System.currentTimeMillis();
		// Two presses within 1500 ms exit. With a press at t=0 the toast shows and the time is
		// recorded; a press at t=1200 gives 1200 ≤ 1500 and exits; a press at t=1600 shows the
		// toast again and resets the time.
		if(currentTime - lastBackPressTime>1500){
			Toast.makeText(getApplicationContext(),getString(R.string.press_again),Toast.LENGTH_SHORT).show();
			lastBackPressTime = System.currentTimeMillis();
		}else{
			LoginActivity.this.finish();
			System.exit(0);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// The static dialog reference is cleared so it does not keep holding this activity after
		// destruction; the static toast is cleared the same way.
		if(progressDialog!=null){
			progressDialog = null;
		}
		if(ToastUtils.toast!=null) {
			ToastUtils.toast = null;
		}
	}
	//初始化
	private void initViews() {
		// Prefills the phone number saved from the last user-info reply.
		String sp = (String) PrefUtils.getString2(this,"myPhone","");
		phoneEdit.setText(sp);
		logoView.setOnClickListener(clickListener);
		loginButton.setOnClickListener(clickListener);
		registerText.setOnClickListener(clickListener);
		findPasswordText.setOnClickListener(clickListener);
		deleteIcon.setOnClickListener(clickListener);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A checked box shows the password as plain text; an unchecked box restores the
				// password variation.
				if(isChecked) {
					passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
				}else{
					passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		phoneEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every keystroke. Turning the error off, and not only emptying it, lets
				// the layout hide the error area.
				if(!PhoneUtil.isValidPhone(phoneEdit.getText().toString().trim())) {
					phoneLayout.setError(getString(R.string.input_true_phone));
				}else{
					phoneLayout.setError("");
					phoneLayout.setErrorEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(passwordEdit.getText().toString().length()<6) {
					passwordLayout.setError(getString(R.string.pwd_less));
				}else{
					passwordLayout.setError("");
					passwordLayout.setErrorEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	long serverTime = 0;
	/**
	 * Gets the server time without blocking. With no SSL context, no request is sent and
	 * serverTime stays 0. A non-zero code, an error or a cancel sets it to the device clock, and a
	 * JSON parse failure leaves it unchanged.
	 */
	public void a() {
		String uri = AppConfig.getServerTimeUrl;
		RequestParams params = new RequestParams(uri);
		params.setConnectTimeout(5000);
		SSLContext sslContext = SslContextUtils.createSslContext(LoginActivity.this);
		if (sslContext == null) {
			if(AppConfig.isDebug){
				SLog.i("ssl","ssl error");
			}
		} else {
			params.setSslSocketFactory(sslContext.getSocketFactory());
			x.http().get(params, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String result) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						int errorCode = jsonObject.getInt("code");
						if(errorCode==0) {
							serverTime = jsonObject.getLong("data");
						}else{
							serverTime = System.currentTimeMillis();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					serverTime = System.currentTimeMillis();
				}

				@Override
				public void onCancelled(Callback.CancelledException cex) {
					serverTime = System.currentTimeMillis();
				}

				@Override
				public void onFinished() {

				}
			});
		}
	}
	private void login() {
		// The phone is checked first. The password length is checked only when the phone is valid,
		// so a single press shows at most one of the two errors.
		phone = phoneEdit.getText().toString().trim();
		password = passwordEdit.getText().toString().trim();
		if(!PhoneUtil.isValidPhone(phone)) {
			phoneLayout.setError(getString(R.string.input_true_phone));
		}else {
			phoneLayout.setError("");
			phoneLayout.setErrorEnabled(false);
			if(passwordEdit.getText().toString().length()<6){
				passwordLayout.setError(getString(R.string.pwd_less));
			}else{
				passwordLayout.setError("");
				passwordLayout.setErrorEnabled(false);
				String brand = SystemInfo.getBrand();
				SLog.i("brand",brand);
				// pushId is read from preferences only in this branch. The other brands keep
				// whatever pushId already holds, which starts as "". EMUI below 10 shares code 2
				// with this branch, matching the push binding done after the user-info reply.
				if(brand.toLowerCase().contains("xiaomi")){//小米手机推送
					phoneBrandCode = 2;
					pushId = (String) PrefUtils.getString2(this,"miId","");// pushId
				}else if(brand.toLowerCase().contains("huawei")||brand.toLowerCase().contains("honor")) {
					if(SystemInfo.getEmuiApiLevel()<10) {
						phoneBrandCode = 2;
					}else{
						phoneBrandCode = 3;
					}
				}else{
					phoneBrandCode = 0;
				}
				if(SignUtils.isBlank(pushId)){
					pushId = "null";
				}
				try {
					Map<String,String> map = new HashMap<String,String>();
					// If the time request has not answered or has failed without a fallback, the
					// device clock is used so the expiry is never based on 0.
					if(serverTime<=0) {
						serverTime = System.currentTimeMillis();
					}
					// 有效期：服务器时间加360天
					long expired = serverTime+1000L*60*60*24*30*12;
					map.put("vid","00B2");
					map.put("password",password);
					map.put("expired",expired+"");
					map.put("username",phone);
					map.put("appId","YOUR_APP_ID");

					// The map is turned into JSON and encrypted with AesUtil's default key. A
					// HashMap has no fixed order, so the key order in the JSON can vary.
					String data = new Gson().toJson(map);
					String syToken = AesUtil.encryptWithDefaultKey(data);
					// syId is the MD5 hex of a fixed prefix plus the phone. Both values are stored
					// under syToken and syID before the session is opened.
					String syId = MD5.md5("acme" + phone);
					PrefUtils.putString(this,"syToken",syToken);
					PrefUtils.putString(this,"syID",syId);
					// Only a result of 0 shows the progress dialog and sends the HTTP sign-in. Any
					// other result shows login_fail, and a JfgException is only printed, with no
					// message shown.
					int result = JfgAppCmd.getInstance().openLogin(0, syId, syToken, 5);
					SLog.i("logini:"+result);
					if(result == 0) {
						showLoginProgress();//显示登录的进度
						String uri = AppConfig.signinUrl;
						// The pushId parameter carries syId, not the pushId field. The reply is
						// handled in onEventMainThread(ResultEvent) by matching its tag against
						// signinUrl.
						HttpHelper.post2(this,uri,
								"username",phone,"password",password,"imei",imei,"pushId",syId,"osType","0","phoneBrand",phoneBrandCode+"",
								"smsValidate","0","appId","YOUR_APP_ID");
					}else{
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						ToastUtils.showToast(LoginActivity.this, getString(R.string.login_fail));

					}
				} catch (JfgException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onResult(JFGResult result) {
		// Event 2 is logged and its success branch does nothing; event 1 is ignored, and any other
		// event is logged.
		if(result.event==2) {
			SLog.i("login result: " + result.code);
			if(result.code==0) {

			}
		}else if(result.event != 1){
			SLog.i("login result: " + result.code);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateDevs(JFGDevice[] devices) throws JfgException {
		// Replaced on each device update. updateDeviceList reads it when the device-list reply
		// arrives, so a match needs this event to come first.
		uuids = new ArrayList<String>();
		SLog.i("update devs");
		for(JFGDevice jfgDevice:devices){
			uuids.add(jfgDevice.uuid);
		}
		if(uuids.size()>0) {
		}
	}

	@Subscribe
	public void onEventMainThread(ResultEvent event) {
		String result = event.getMsg();
		String url = event.getTag();
		if(url.equals(AppConfig.signinUrl)) {//登录
			// The text "error" marks a failed sign-in request, as opposed to a server reply that
			// holds a code.
			if(result.equals("error")){
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtils.showToast(LoginActivity.this, getString(R.string.login_fail));

			}else{
				handleLoginResult(result, phone);
			}
		}else if(url.equals(AppConfig.getBindDevExUrl)) {//设备列表

			//保存设备数据
			PrefUtils.putString(this,"deviceData",result);

			parseDeviceData(result);

		}else if(url.equals(AppConfig.getUserInfoUrl)){
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			//获取用户信息
			userInfoData = gson.fromJson(result, UserInfoData.class);
			//保存用户的信息
			PrefUtils.putString(this,"myPhone",userInfoData.getData().getTelephone());
			PrefUtils.putString(this,"myIcon",userInfoData.getData().getIcon());
			PrefUtils.putString(this,"myNick",userInfoData.getData().getNickname());
			PrefUtils.putString(this,"userInfoData",result);

			// The push account is bound through the same brand split login used: MiPushClient for
			// one brand and for EMUI below 10, a token request for EMUI 10 and above, and
			// XGPushManager for all others.
			if(SystemInfo.getBrand().toLowerCase().contains("xiaomi")){//小米手机推送
				MiPushClient.setUserAccount(LoginActivity.this, phone, null);
			}else if(SystemInfo.getBrand().toLowerCase().contains("huawei")||SystemInfo.getBrand().toLowerCase().contains("honor")){//华为手机推送
				if(SystemInfo.getEmuiApiLevel()<10) {
					MiPushClient.setUserAccount(LoginActivity.this, phone, null);
				}else{

					requestHuaweiToken();
				}
			}else{
				XGPushManager.bindAccount(getApplicationContext(),phone);
			}

			// The isLogin flag is set before MainActivity starts, and finish takes this screen off
			// the back stack.
			PrefUtils.putBoolean(this,"isLogin",true);
			//打开主界面
			startActivity(new Intent(this, MainActivity.class));
			finish();

		}
	}

	//获取华为推送的token
	private void requestHuaweiToken() {
		SLog.i("get token: begin");
		// Only the return code is logged here; this handler receives no token.
		HMSAgent.Push.getToken(new GetTokenHandler() {
			@Override
			public void onResult(int rtnCode) {
				SLog.i("get token: end" + rtnCode);
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(MsgEvent event) {
		String result = event.getMsg();
		String tag = event.getTag();
		if(tag.equals("installApk")) {
			// "ensure" opens the package installer on apkPath through a FileUriHelper URI with
			// read permission granted; "cancel" does nothing.
			if(result.equals("ensure")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri uri = FileUriHelper.getUri(LoginActivity.this,new File(apkPath));
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}else if(result.equals("cancel")) {
			}
		}else if(tag.equals("downloading")) {
			// The message is a percentage string. For "42" the text shows the downloading label
			// plus "42%" and the bar moves to 42. It relies on showDownloadDialog having created
			// both views first.
			downloadingText.setText(getString(R.string.downloading)+result+"%");
			downloadProgressBar.setProgress(Integer.parseInt(result));
		}
	}
	//下载应用
	public void showDownloadDialog() {

		// The text and bar are kept in fields so the "downloading" MsgEvent handler can update
		// them.
		View downloadView = View.inflate(LoginActivity.this, R.layout.dialog_download, null);
		downloadingText = (TextView) downloadView.findViewById(R.id.tv_downloading);
		downloadProgressBar = (ProgressBar) downloadView.findViewById(R.id.pb_download);
		AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).create();
		dialog.setView(downloadView);
		dialog.show();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

	//处理登录结果
	private void handleLoginResult(String result, String phone) {
		try {
			JSONObject object = new JSONObject(result);
			int code = object.getInt("code");
			// Code 0 saves the token and requests user info with it. Code 109 opens the account
			// dialog and closes the progress dialog. Any other code takes neither branch.
			if(code==0) {
				//获取登录信息结果
				loginData = gson.fromJson(result, LoginData.class);
				String token = loginData.getData().getToken();
				// 保存token到本地
				PrefUtils.putString(this, "token", token);
				//根据登录结果获取用户信息
				String uri = AppConfig.getUserInfoUrl;
				HttpHelper.post2(LoginActivity.this, uri, "token",
						token);
			} else if(code == 109) {//账号异常
				showAccountError(phone);
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//解析设备数据
	private void parseDeviceData(String result) {

		//将json转为DeviceData.class实体类
		deviceData = gson.fromJson(result, DeviceData.class);

		deviceDataList = deviceData.getData();

		//更新设备列表
		updateDeviceList();
	}

	//更新设备列表
	private void updateDeviceList() {
		// Each uuid is compared with every record's sn. For uuids [A,B] and records with sn [B,C]
		// the saved list is [B]. A duplicate uuid adds its record again, and null uuids save an
		// empty list.
		matchedDevices = new ArrayList<DeviceData.DeviceList>();
		matchedDevices.clear();
		if(uuids!=null) {
			for(int i =0;i<uuids.size();i++) {
				for(int k=0;k<deviceDataList.size();k++) {
					if(uuids.get(i).equals(deviceDataList.get(k).getSn())) {
						matchedDevices.add(deviceDataList.get(k));
					}
				}
			}
		}
		//保存设备列表数据
		PrefUtils.putObject(this, "deviceList", matchedDevices);
	}

	//账号异常
	private void showAccountError(final String phone) {

		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setTitle(getString(R.string.attention));
		builder.setMessage(getString(R.string.account_error));
		builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The entered password, pushId and brand code are handed on with type "exception".
				// The password field is then cleared and this screen closes: the SMS check signs in
				// and opens the main screen itself. setCancelable(false) makes this button the
				// only way to close the dialog.
				Intent intent = new Intent(LoginActivity.this,VertifyPhoneActivity.class);
				intent.putExtra("type","exception");
				intent.putExtra("phone",phone);
				intent.putExtra("loginPwd",password);
				intent.putExtra("loginPushId",pushId);
				intent.putExtra("loginPhoneBrand",phoneBrandCode);
				startActivity(intent);
				passwordEdit.setText("");
				finish();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}
	//显示登录的进度
	public void showLoginProgress() {
		// A new dialog is made on each call. Back can cancel it, but a touch outside cannot.
		progressDialog = new ProgressDialog(this);
		// 设置进度条风格
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle(getString(R.string.attention));
		// 设置ProgressDialog 提示信息
		progressDialog.setMessage(getString(R.string.logining));
		// 显示
		progressDialog.show();
	}
	//获取服务器最新版本
	public void checkVersion() {
		// Runs on CheckVersionThread, and the request itself is sent asynchronously. A non-zero
		// code goes to ErrorHandler and leaves the release fields unchanged, so releaseNum stays 0
		// until a successful reply fills it.
		SLog.i("checkversion");
		String uri = AppConfig.versionQueryUrl;
		RequestParams params = new RequestParams(uri);
		params.addBodyParameter("osType","0");
		params.addBodyParameter("appType","1");
		params.addBodyParameter("appId","YOUR_APP_ID");
		// The phone comes from preferences and is "" before any successful sign-in.
		String phone = (String) PrefUtils.getString2(LoginActivity.this,"myPhone","");
		params.addBodyParameter("telephone",phone);
		params.setConnectTimeout(5000);
		SSLContext sslContext = SslContextUtils.createSslContext(LoginActivity.this);
		if (sslContext == null) {
			if(AppConfig.isDebug){
				SLog.i("ssl","ssl error");
			}
		} else {
			params.setSslSocketFactory(sslContext.getSocketFactory());
			x.http().get(params, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String result) {
					try {
						if (result != null) {
							JSONObject object = new JSONObject(result);
							int code = object.getInt("code");
							if(code==0) {
								Gson gson = new Gson();
								VersionData versionData = gson.fromJson(result,VersionData.class);
								releaseNotes = versionData.getData().getReleaseNotes();
								appUrl = versionData.getData().getApp();
								releaseCode = versionData.getData().getReleaseCode();
								releaseNum = versionData.getData().getReleaseNum();
								releaseMd5 = versionData.getData().getMd5();
							}else{
								ErrorHandler.handleErrorCode(LoginActivity.this,code);
							}
							// If releaseNum is above the installed version code, a download is
							// offered unless the file at apkPath has a version name equal to
							// releaseCode and an MD5 equal to releaseMd5. In that case
							// DialogUtilsActivity offers to install it instead. For example,
							// installed 5, releaseNum 6, and a saved file named as releaseCode
							// with a matching MD5 leads to the install prompt with no download.
							// Exceptions are caught and printed.
							if(releaseNum > SystemInfo.getVersionCode(LoginActivity.this)) {
								String apkVersionName = SystemInfo.getApkVersionName(LoginActivity.this, apkPath);
								SLog.i("apkVersionName："+apkVersionName);
								if(SignUtils.isBlank(apkVersionName) || !apkVersionName.equals(releaseCode)) {
									showUpdateDialog("version");
								}else{
									if(SystemInfo.getFileMd5(new File(apkPath)).equals(releaseMd5)) {
										Intent intent = new Intent(LoginActivity.this,DialogUtilsActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.putExtra("message",getString(R.string.install_new_version));
										intent.putExtra("result",new File(apkPath));
										startActivity(intent);
									}else{
										showUpdateDialog("version");
									}
								}

							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					ex.printStackTrace();
				}

				@Override
				public void onCancelled(Callback.CancelledException cex) {
					cex.printStackTrace();
				}

				@Override
				public void onFinished() {

				}
			});
		}
	}

	//弹出更新框
	protected void showUpdateDialog(final String dialogType) {
		// The text is set only for "version", "notification" and "permissionGuide"; any other type
		// keeps the layout's own text.
		View view = View.inflate(this, R.layout.dialog_layout, null);
		TextView titleText = (TextView) view.findViewById(R.id.title);
		TextView messageText = (TextView) view.findViewById(R.id.message);
		Button ensureButton = (Button) view.findViewById(R.id.dialog_ensure);
		Button cancelButton = (Button) view.findViewById(R.id.dialog_ensure2);

		if(dialogType.equals("version")){
			titleText.setText(getString(R.string.new_version) + releaseCode);
			messageText.setText(releaseNotes);
			ensureButton.setText(getString(R.string.update_now));
			cancelButton.setText(getString(R.string.later));
		}else if(dialogType.equals("notification")){
			titleText.setText(getString(R.string.attention));
			messageText.setText(getString(R.string.open_notification));
			ensureButton.setText(getString(R.string.OK));
			cancelButton.setText(getString(R.string.cancel));
		}else if(dialogType.equals("permissionGuide")){
			titleText.setText(getString(R.string.attention));
			messageText.setText(getString(R.string.set_agree));
			ensureButton.setText(getString(R.string.OK));
			cancelButton.setText(getString(R.string.cancel));
		}


		final AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).create();
		dialog.setView(view);

		dialog.show();
		ensureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialogType.equals("version")) {
					// Passes the trimmed URL and the expected MD5 to UpdateService, then opens the
					// progress dialog that the "downloading" events update.
					Intent intent = new Intent(LoginActivity.this, UpdateService.class);
					intent.putExtra("appName", getString(R.string.app_name));
					intent.putExtra("url", appUrl.trim());
					intent.putExtra("md5", releaseMd5);
					startService(intent);
					// 显示下载对话框
					showDownloadDialog();
				}else if(dialogType.equals("notification")) {
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// API 9 and above open the app details settings page; API 8 and below use the
					// older settings component. Together the two checks cover every SDK level.
					if(Build.VERSION.SDK_INT >= 9){
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.fromParts("package", getPackageName(), null));
					} else if(Build.VERSION.SDK_INT <= 8){
						intent.setAction(Intent.ACTION_VIEW);
						intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
						intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
					}
					startActivity(intent);
				}else if(dialogType.equals("permissionGuide")) {
					PermissionUtil.openPermissionSettings(LoginActivity.this);
					// The flag records that the permission guide was opened.
					PrefUtils.putBoolean(LoginActivity.this,"isPermissionGuide",true);
				}
				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Register and find-password open the same VertifyPhoneActivity and differ only in the
			// "type" extra.
			switch (view.getId()) {
				case R.id.iv_delete://快速删除
					phoneEdit.setText("");
					break;
				case R.id.btn_login://登录
					login();
					break;
				case R.id.tv_register://注册
					Intent intentRegister = new Intent(LoginActivity.this,VertifyPhoneActivity.class);
					intentRegister.putExtra("type","register");
					startActivity(intentRegister);
					break;
				case R.id.tv_find_password://找回密码
					Intent intentFindPassword = new Intent(LoginActivity.this,VertifyPhoneActivity.class);
					intentFindPassword.putExtra("type","findPassword");
					startActivity(intentFindPassword);
					break;
				default:
					break;
			}
		}
	};

	private boolean hasPermissions() {

		// Returns false at the first permission that is not granted.
		for(String i : PERMISSIONS){
			if(ActivityCompat.checkSelfPermission(this, i) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}
	/**
	 * Each start creates a new thread that only builds and sends the version request.
	 */
	class CheckVersionThread extends Thread {
		@Override
		public void run() {
			super.run();
			checkVersion();
		}
	}
	private void requestPermissions() {

		// Request code 100 must match the check in permissionCallback. The rationale dialog lets
		// the user continue before the system prompt appears again.
		com.yanzhenjie.permission.AndPermission.with(this)
				.requestCode(100)//请求码
				.permission(PERMISSIONS)//要请求的权限
				.rationale(new com.yanzhenjie.permission.RationaleListener() {
					//提示用户授权的对话框，用户选择继续后，再请求权限。
					@Override
					public void showRequestPermissionRationale(int requestCode, com.yanzhenjie.permission.Rationale rationale) {
						com.yanzhenjie.permission.AndPermission.rationaleDialog(LoginActivity.this, rationale).show();
					}
				})
				.callback(permissionCallback)
				.start();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
}

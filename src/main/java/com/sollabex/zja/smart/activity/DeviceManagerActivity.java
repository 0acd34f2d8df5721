/*
 * Shows one device's management screen: its icon, alias, serial number, administrator and members,
 * with entries for control, live viewing and unbinding. onCreate reads the device from the
 * launching intent and draws it; onStart shows cached member data, then posts three server
 * requests. Their answers come back through EventBus as ResultEvents, matched by their URL tag in
 * onEventMainThread. Device data-point replies arrive separately in OnRobotGetDataRsp and can
 * reveal the live-view entry. Unbinding shows a progress dialog and arms a repeating one-second
 * timeout, which the delete-bind result, a failed unbinddevice result or its own tenth tick stops.
 */
package com.sollabex.zja.smart.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.adapter.MemberAdapter;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.data.DeviceOnlineData;
import com.sollabex.zja.smart.data.DeviceSetData;
import com.sollabex.zja.smart.data.DeviceUserData;
import com.sollabex.zja.smart.event.DPNet;
import com.sollabex.zja.smart.event.ResultEvent;
import com.talririo.utils.JfgNetUtils;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.sollabex.zja.smart.view.MyGridView;
import com.sollabex.zja.smart.view.RoundImageView;
import com.talririo.entity.jniCall.JFGDPMsg;
import com.talririo.entity.jniCall.RobotoGetDataRsp;
import com.talririo.ex.JfgException;
import com.talririo.jfgapp.jni.JfgAppCmd;
import com.talririo.utils.JfgMsgPackUtils;
import com.google.gson.Gson;
import com.renvaria.mqttpush.MqttPushService;
import com.superlog.SLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Stays registered on the default EventBus from onCreate until onDestroy, because every server
 * answer and device command result reaches it as an event.
 */
public class DeviceManagerActivity extends AppCompatActivity{
	
	
	@ViewInject(R.id.tv_back)
	private TextView tvBack;
	@ViewInject(R.id.tv_title)
	private TextView tvTitle;
	@ViewInject(R.id.iv_deviceIcon)
	private RoundImageView ivDeviceIcon;
	@ViewInject(R.id.tv_deviceNick)
	private TextView tvDeviceNick;
	@ViewInject(R.id.tv_deviceID)
	private TextView tvDeviceId;
	@ViewInject(R.id.tv_managerNick)
	private TextView tvManagerNick;
	
	@ViewInject(R.id.iv_managerIcon)
	private RoundImageView ivManagerIcon;
	@ViewInject(R.id.rl_device_control)
	private RelativeLayout rlDeviceControl;
	@ViewInject(R.id.rl_look)
	private RelativeLayout rlLook;
	@ViewInject(R.id.rl_share)
	private RelativeLayout rlShare;
	
	@ViewInject(R.id.gv_device_memeber)
	private MyGridView gvMembers;
	@ViewInject(R.id.btn_unBind)
	private Button btnUnbind;
	@ViewInject(R.id.ll_manager)
	private LinearLayout llManager;
	
	private DeviceData deviceData;
	private ArrayList<DeviceData.DeviceList> deviceList;
	/**
	 * Created only by showUnbindProgress; the timeout and the unbind result branches dismiss it
	 * when it is showing.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Device from the launching intent; every request and preference key uses its serial number,
	 * and a successful alias edit updates it in place.
	 */
	DeviceData.DeviceList device;
	DeviceUserData userData;
	/**
	 * Member list from the last bind-user data, with administrator entries removed; the grid
	 * adapter and item clicks index into this list.
	 */
	ArrayList<DeviceUserData.MemberData> members;
	Gson gson;
	MemberAdapter memberAdapter;
	
	String myPhone;
	String adminPhone;
	int pendingCount;
	String pwd;
	String devIconJson;
	EditText inputField;
	/**
	 * Alias submitted from the nickname dialog, kept here because the edit-alias result that
	 * applies it arrives later as an event.
	 */
	String newAlias;
	/**
	 * Both defaults hold until the getPowerUrl answer overwrites them; deviceState is forwarded to
	 * the control screen, so opening it before that answer sends "offline".
	 */
	String deviceState = "offline";
	String devicePower = "0";
	
	/**
	 * True only when the signed-in phone equals the administrator phone found in the member data;
	 * passed to the member adapter.
	 */
	private boolean isAdmin = false;
	//等待设备回传数据时间
    int unbindTicks = 0;
    
    /**
     * Main-thread handler that drives the unbind timeout.
     */
    Handler handler = new Handler();
    /**
     * Unbind timeout. Each run counts one tick and re-posts itself one second later. The
     * deletebind and unbinddevice result branches and the timeout itself stop it with
     * removeCallbacks and reset the count; onDestroy also removes it.
     */
    Runnable unbindTimeoutTask = new Runnable() {
        @Override
        public void run() {
            unbindTicks++;
            // Re-posting before the check keeps the one-second cycle going; on the tenth tick the
            // run that was just posted is removed, so with the first post at confirm time the
            // failure shows about ten seconds later.
            handler.postDelayed(unbindTimeoutTask, 1000);
            if (unbindTicks == 10) {
                handler.removeCallbacks(unbindTimeoutTask);
                unbindTicks = 0;
                ToastUtils.showToast(DeviceManagerActivity.this, getString(R.string.unbind_fail));
                if(progressDialog.isShowing()){
                	progressDialog.dismiss();
                }
            }
        }
    };
	
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches by view id; llManager and rlShare share this listener but their ids have
            // no case, so they reach the default branch and do nothing.
            switch (v.getId()) {
                case R.id.tv_back:
                    finish();
                    break;
                case R.id.tv_deviceNick:
                	showEditNickDialog();
                	 break;
                case R.id.btn_unBind:
                    showUnbindDialog();
                    break;
                case R.id.iv_managerIcon:
                	// Opens the administrator's detail screen, passing only the type "admin" and
                	// the serial number.
                	Intent intent = new Intent(DeviceManagerActivity.this,MemberMessageActivity.class);
                	intent.putExtra("type", "admin");
                	intent.putExtra("sn", device.getSn());
                	startActivity(intent);
                	break;
                case R.id.rl_device_control:
                	// Serial numbers starting with "cx" open the push library's main screen; other
                	// devices open the settings menu with the device and its last known online
                	// state.
                	if(device.getSn().startsWith("cx")){
                		Intent intent4 = new Intent(DeviceManagerActivity.this,com.renvaria.mqttpush.MainActivity.class);
                        startActivity(intent4);
                	}else{
	                	Intent intent3 = new Intent(DeviceManagerActivity.this,DeviceSetControlActivity.class);
	                	intent3.putExtra("device", device);
	                	intent3.putExtra("state", deviceState);
	                	startActivity(intent3);
                	}
                	break;
                case R.id.rl_look:
                	// A network type of -1 is treated as no connection, and nothing is sent.
                	if(JfgNetUtils.getInstance(DeviceManagerActivity.this).getNetType() == -1){
                		ToastUtils.showToast(DeviceManagerActivity.this, getString(R.string.check_net));
                	}else{
                		if(device.getSn().startsWith("cx")){
                			Intent intent2 = new Intent(DeviceManagerActivity.this,com.renvaria.mqttpush.MainActivity.class);
                            startActivity(intent2);
                		}else{
                			// Posts a wake-up request whose result no branch here handles, stores
                			// the device under "device", starts the video screen, then asks the
                			// native layer to start playback; a JfgException from playVideo is
                			// only logged.
                			HttpHelper.post2(DeviceManagerActivity.this, AppConfig.wakeupT001Url, "sn", device.getSn(),"token",PrefUtils.getString2(DeviceManagerActivity.this, "token", ""));
	                        PrefUtils.putObject(DeviceManagerActivity.this, "device", device);
	                        Intent intent2 = new Intent(DeviceManagerActivity.this,VideoActivity.class);
	                        startActivity(intent2);
	                        
	                        try {
								JfgAppCmd.getInstance().playVideo(device.getSn());//开始监视摄像头
							} catch (JfgException e) {
								e.printStackTrace();
							}
                		}
                	}
                	break;
                default:
                	
                	break;
            }
        }
    };
    
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_manager);
		// 将手机状态栏设置为透明色
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		// Runs after setContentView so the annotated fields resolve against this layout; initViews
		// depends on them.
		x.view().inject(DeviceManagerActivity.this);
		
        pwd =   getIntent().getStringExtra("pwd");
        // The intent must carry "device": initViews, onStart and every handler read its serial
        // number.
        device = (DeviceData.DeviceList)getIntent().getSerializableExtra("device");
        
        myPhone = PrefUtils.getString2(DeviceManagerActivity.this, "myPhone", null);
        
        gson = new Gson();
        
        // Registered before initViews, which may send a device data request whose reply arrives as
        // an event.
        EventBus.getDefault().register(this);
		
		initViews();
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		
		// Cached bind-user JSON for this serial number is drawn first, so the administrator and
		// members appear before the server answers; a code-0 answer later overwrites the cache and
		// redraws.
		String userDataJson = PrefUtils.getString2(DeviceManagerActivity.this, "deviceUserData"+device.getSn(), null);
	    if(!SignUtils.isBlank(userDataJson)){
	    	handleUserData(userDataJson);
	    }
	    
	    //从服务器获取最新数据
        fetchPower();
        // Every start re-fetches power state, settings and members; each answer returns as a
        // ResultEvent tagged with the request URL.
        fetchDeviceSettings();
        fetchBindUsers();
	}
	
    //从服务器获取设备状态和电量
    private void fetchPower(){
	 	// The token defaults to an empty string when none is stored; the answer sets deviceState
	 	// and devicePower.
	 	HttpHelper.post2(DeviceManagerActivity.this, AppConfig.getPowerUrl, "sn", device.getSn(),"token",PrefUtils.getString2(DeviceManagerActivity.this, "token", ""));
    }
	  
	  //向服务器获取设备参数
	  private void fetchDeviceSettings(){
		  //向服务器要设置参数
	      HttpHelper.post2(DeviceManagerActivity.this, AppConfig.getSettingsUrl, "sn", device.getSn(),"token",PrefUtils.getString2(DeviceManagerActivity.this, "token", ""));
	  }

	  //向服务器获取设备相关成员信息
	  private void fetchBindUsers() {
	        // The answer is cached and drawn only when its JSON code is 0.
	        HttpHelper.post2(DeviceManagerActivity.this, AppConfig.appGetBindUserUrl, "sn", device.getSn(),"token",PrefUtils.getString2(DeviceManagerActivity.this, "token", ""));
      
	  }
	/**
	 * Draws the alias, serial number and icon, chooses which entries to show, and wires the click
	 * handlers; the settings answer later repeats the visibility choice with the fresh power mode.
	 */
	private void initViews() {
		tvTitle.setText(getString(R.string.device_manager));
    	tvDeviceNick.setText(device.getDev_alias());
    	tvDeviceId.setText(device.getSn());
    	
    	// The cached icon catalog is JSON holding data.baseUrl and, for each device type, lgImg
    	// and smImg; only smImg is used, appended to baseUrl.
    	devIconJson = PrefUtils.getString2(DeviceManagerActivity.this, "devIcon", "");  //获取设备图标
	    if(!SignUtils.isBlank(devIconJson)){
	    	try {
				// A catalog without this device's type, or without one of these keys, throws
				// JSONException, which is only logged and leaves the icon unset.
				JSONObject iconObject = new JSONObject(devIconJson).getJSONObject("data");
				String baseUrl = iconObject.getString("baseUrl");
				JSONObject typeObject = iconObject.getJSONObject(device.getType());
				String bigIconUrl = typeObject.getString("lgImg");
				String smallIconUrl = typeObject.getString("smImg");
				if(!SignUtils.isBlank(smallIconUrl)){
					x.image().bind(ivDeviceIcon, baseUrl+smallIconUrl);
				}else{
					ivDeviceIcon.setImageResource(R.drawable.device_default2);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
	    }else{
	    	// With no catalog, types containing "_NT" get their own bundled icon and all others
	    	// get the default one.
	    	if(device.getType().contains("_NT")){
	    		ivDeviceIcon.setImageResource(R.drawable.device_nt2);
	    	}else{
	    		ivDeviceIcon.setImageResource(R.drawable.device_default2);
	    	}
	    }
	    //按设备类型和供电模式显示操作入口
	    if(device.getSn().startsWith("cx")){
	    	// Serial numbers starting with "cx" get neither live view nor the control entry.
	    	rlLook.setVisibility(View.GONE);
	    	rlDeviceControl.setVisibility(View.GONE);
	    }else{
	    	// The power mode cached by the settings answer defaults to "DEEP". NORMAL shows live
	    	// view, NIGHT asks the device for data point 201 and lets its reply decide, and any
	    	// other mode hides it. Control is made visible only for isAdmin "1"; nothing here
	    	// hides it otherwise.
	    	String powerModel = PrefUtils.getString2(DeviceManagerActivity.this, "powerModel"+device.getSn(), "DEEP");
		    if(device.getIsAdmin().equals("1")){
		    	rlDeviceControl.setVisibility(View.VISIBLE);
		    }
		    if(powerModel.equals("NORMAL")){
		    	rlLook.setVisibility(View.VISIBLE);
		    }else if(powerModel.equals("NIGHT")){
		    	requestBatteryData();
		    }else{
		    	rlLook.setVisibility(View.GONE);
		    }
	    }
	    
	    tvBack.setOnClickListener(clickListener);
	    tvDeviceNick.setOnClickListener(clickListener);
	    btnUnbind.setOnClickListener(clickListener);
	    llManager.setOnClickListener(clickListener);
	    ivManagerIcon.setOnClickListener(clickListener);
	    rlDeviceControl.setOnClickListener(clickListener);
	    rlLook.setOnClickListener(clickListener);
	    rlShare.setOnClickListener(clickListener);
	    
	    gvMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A position at or beyond the member list size gets a failure toast instead of a
				// member screen.
				if(position >= members.size()){
					ToastUtils.showToast(DeviceManagerActivity.this, getString(R.string.request_fail));
				}else{
					// Passes the tapped member's icon, nickname, phone and lock permissions with
					// the serial number; members already excludes the administrator.
					Intent intent = new Intent(DeviceManagerActivity.this,MemberMessageActivity.class);
		        	intent.putExtra("type", "member");
		        	intent.putExtra("sn", device.getSn());
		        	intent.putExtra("memberIcon", members.get(position).getIcon());
		        	intent.putExtra("memberNick", members.get(position).getNickname());
		        	intent.putExtra("memberPhone", members.get(position).getTelephone());
		        	intent.putExtra("lockPermission", members.get(position).getLockPermissions());
		        	startActivity(intent);
				}
			}
	    	
		});
	}
	
	/**
	 * Asks the native command layer for data point 201 of this device; the reply arrives
	 * asynchronously as a RobotoGetDataRsp handled in OnRobotGetDataRsp, and a JfgException is
	 * only logged.
	 */
	private void requestBatteryData(){
		
		ArrayList<JFGDPMsg> dps = new ArrayList<>();
		JFGDPMsg dp = new JFGDPMsg(201, 0L);
		dps.add(dp);
		try {
			JfgAppCmd.getInstance().robotGetData(device.getSn(), dps, 1, false, 0);
		} catch (JfgException e) {
			e.printStackTrace();
		}
	}

	//弹出修改昵称对话框
	private void showEditNickDialog() {
		// Builds a custom dialog from dialog_view, prefilled with the shown alias and with the
		// cursor at its end.
		View view = View.inflate(DeviceManagerActivity.this, R.layout.dialog_view, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        final EditText input = (EditText) view.findViewById(R.id.et_input);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        final AlertDialog dialog = new AlertDialog.Builder(DeviceManagerActivity.this).create();
        
        tvTitle.setText(getString(R.string.change_device_nick));
        if(tvDeviceNick.getText().toString() != null){
        	input.setText(tvDeviceNick.getText().toString());
        }
        input.setHint(getString(R.string.input_device_nick));
        
        int len = input.getText().toString().length();
        input.setSelection(len);
        dialog.setView(view);
        dialog.show();
		
        btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A trimmed blank alias is refused with a toast and the dialog stays open;
				// otherwise the dialog closes before the answer, and the editAliasUrl branch
				// applies newAlias.
				newAlias = input.getText().toString().trim();
				String sn = device.getSn();
				String token = PrefUtils.getString2(DeviceManagerActivity.this, "token", "");
				if(SignUtils.isBlank(newAlias)){
					ToastUtils.showToast(DeviceManagerActivity.this, getString(R.string.input_device_nick));
				}else{
					HttpHelper.post2(DeviceManagerActivity.this, AppConfig.editAliasUrl, "alias", newAlias,"sn",sn,"token",token);
					dialog.dismiss();
				}
			}
		});

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
	}
	
	//解除绑定
    private void showUnbindDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceManagerActivity.this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.sure_unbind));
        // The negative button carries the OK label and starts unbinding, while the positive button
        // carries the cancel label.
        builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Shows progress and restarts the timeout from zero; removing it first leaves only
            	// one pending run if OK is pressed again.
            	showUnbindProgress();
            	unbindTicks = 0;
            	handler.removeCallbacks(unbindTimeoutTask);
            	handler.postDelayed(unbindTimeoutTask,1000);
            	// cx devices and administrators unbind through the server delete only. Other users
            	// unbind on the native layer first, and only a return of 1001 posts the server
            	// delete here and sets pushStatus to "1"; any other return sends nothing more
            	// here, and the unbinddevice branch or the timeout ends the wait.
            	if(device.getSn().startsWith("cx")){
            		HttpHelper.post2(DeviceManagerActivity.this, AppConfig.deleteBindUrl, "sn", device.getSn(),"token",PrefUtils.getString2(DeviceManagerActivity.this, "token", ""));
            	}else{
            		if(device.getIsAdmin().equals("1")){
                    	HttpHelper.post2(DeviceManagerActivity.this, AppConfig.deleteBindUrl, "sn", device.getSn(),"token",PrefUtils.getString2(DeviceManagerActivity.this, "token", ""));
                    }else{
                    	//向后台发送解绑请求
                    	try {
    						if(JfgAppCmd.getInstance().unBindDevice(device.getSn()) == 1001){
            					HttpHelper.post2(DeviceManagerActivity.this, AppConfig.deleteBindUrl, "sn", device.getSn(),"token",PrefUtils.getString2(DeviceManagerActivity.this, "token", ""));
            					MyApplication.pushStatus = "1";
            				}
    					} catch (JfgException e) {
    						e.printStackTrace();
    					}
                    }
            	}
            	
            }
        });
        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        builder.show();
    }
	
  //接收请求结果
    @Subscribe
    public void onEventMainThread(ResultEvent event){
        // Tags are request URLs or the string "unbinddevice"; events with any other tag are
        // ignored.
        String msg = event.getMsg();
        String tag = event.getTag();
        
        if(tag.equals(AppConfig.editAliasUrl)){
        	
        	// Any message other than "error" counts as success and applies the alias kept from the
        	// dialog to the label, the in-memory device and the stored "device" copy.
        	if(msg.equals("error")){
        		ToastUtils.showToast(DeviceManagerActivity.this, getString(R.string.change_fail));
        	}else{
        		tvDeviceNick.setText(newAlias);
        		device.setDev_alias(newAlias);
        		PrefUtils.putObject(DeviceManagerActivity.this, "device", device);
        	}
        	
        }else if(tag.equals(AppConfig.deleteBindUrl)){
        	// Stops the timeout first, then removes this serial number from the stored device list
        	// and saves the list.
        	unbindTicks = 0;
            handler.removeCallbacks(unbindTimeoutTask);
        	ArrayList<DeviceData.DeviceList> deviceList =(ArrayList<DeviceData.DeviceList>)PrefUtils.getObject(DeviceManagerActivity.this, "deviceList");
        	for(int i = 0; i < deviceList.size(); i++){
        		if(device.getSn().equals(deviceList.get(i).getSn())){
        			deviceList.remove(i);
        			PrefUtils.putObject(DeviceManagerActivity.this, "deviceList", deviceList);
        		}
        	}
 
        	ToastUtils.showToast(DeviceManagerActivity.this, getString(R.string.unbind_success));
        	if(progressDialog.isShowing()){
            	progressDialog.dismiss();
            }
        	// Resets pushStatus and reinitialises message settings for this serial number. For cx
        	// devices it records a message and drops the peer from the push client, but only while
        	// the client is connected; the screen then closes.
        	MyApplication.pushStatus = "0";
        	AppConfig.initMessageSettings(DeviceManagerActivity.this,device.getSn());
        	if(device.getSn().startsWith("cx")){
    			MyApplication.getInstance().addMessage(device.getSn());
    			if(MqttPushService.getInstance().client.isConnected()){
    			    MqttPushService.getInstance().removePeer(device.getSn());
    			}
    		}
        	finish();
        }else if(tag.equals(AppConfig.appGetBindUserUrl)){
        	try {
        		// Only code 0 replaces the cache and redraws; other codes, and malformed JSON,
        		// which is only logged, keep what is already shown.
        		JSONObject object = new JSONObject(msg);
        		int code = object.getInt("code");
        		if(code == 0){
	        		PrefUtils.putString(DeviceManagerActivity.this, "deviceUserData"+device.getSn(),msg);
	        		handleUserData(msg);
        		}
        		
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }else if(tag.equals(AppConfig.getSettingsUrl) && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)){
        	// A stopped screen leaves the answer to the shown screen whose device asked for it.
        	DeviceSetData deviceSetData = new Gson().fromJson(msg, DeviceSetData.class);
        	String powerModel = deviceSetData.getData().getPowerModel();
        	String rotation = deviceSetData.getData().getVideoRotate();
        	
        	// A blank rotation is stored as 0.
        	if(SignUtils.isBlank(rotation)) rotation = "0";
        	// Rotation is stored as an int under the serial number followed by "rotate".
        	PrefUtils.putInt(DeviceManagerActivity.this, device.getSn()+"rotate", Integer.parseInt(rotation));
        	if(device.getSn().startsWith("cx")){
  		    	rlLook.setVisibility(View.GONE);
  		    	rlDeviceControl.setVisibility(View.GONE);
  		    }else{
  		    	// Caches the power mode for the next initViews and for the data-point reply, then
  		    	// applies the same visibility rules as initViews using the fresh value.
  		    	PrefUtils.putString(DeviceManagerActivity.this, "powerModel"+device.getSn(), powerModel);
  			    if(device.getIsAdmin().equals("1")){
  			    	rlDeviceControl.setVisibility(View.VISIBLE);
  			    }
  			    if(powerModel.equals("NORMAL")){
  			    	rlLook.setVisibility(View.VISIBLE);
  			    }else if(powerModel.equals("NIGHT")){
  			    	requestBatteryData();
  			    }else{
  			    	rlLook.setVisibility(View.GONE);
  			    }
  		    }
        	
        }else if(tag.equals(AppConfig.getPowerUrl)){
        	DeviceOnlineData data = new Gson().fromJson(msg,DeviceOnlineData.class);
        	// deviceState is what the control entry later forwards to the settings menu.
        	deviceState = data.getData().getState();
        	devicePower = data.getData().getPower();
        }else if(tag.equals("unbinddevice")){
        	// The message is a 12-character device id followed by a decimal error code, for
        	// example 12 id characters then "0" for success; events for other ids are ignored.
        	String cid = msg.substring(0, 12);
        	int error = Integer.parseInt(msg.substring(12));
        	if(cid.equals(device.getSn())){
        		// Success goes on to the server delete, whose own result stops the timeout; any
        		// other code stops the timeout, dismisses progress, shows the failure and closes
        		// the screen.
        		if(error == 0){
        			HttpHelper.post2(DeviceManagerActivity.this, AppConfig.deleteBindUrl, "sn", device.getSn(),"token",PrefUtils.getString2(DeviceManagerActivity.this, "token", ""));
        			MyApplication.pushStatus = "1";
        		}else{
        			unbindTicks = 0;
                    handler.removeCallbacks(unbindTimeoutTask);
                    if(progressDialog.isShowing()){
                    	progressDialog.dismiss();
                    }
                    
                    ToastUtils.showToast(DeviceManagerActivity.this, getString(R.string.unbind_fail));
                    finish();
        		}
        	}
        	
        }
        
    }
    
    /**
     * Runs on the main thread. Entries keyed 206 are only unpacked and logged. For key 201, the
     * first record unpacks to a DPNet, and live view is shown when its net is neither 0 nor -1 and
     * the cached power mode is NIGHT; the entry is never hidden here. rsp.identity is logged but
     * not compared with this device's serial number.
     */
    @Subscribe(threadMode= ThreadMode.MAIN)
    public void OnRobotGetDataRsp(RobotoGetDataRsp rsp) throws IOException {
        SLog.i(rsp.identity + " seq: " + rsp.seq);

        Set<Map.Entry<Integer, ArrayList<JFGDPMsg>>> set = rsp.map.entrySet();
        for (Map.Entry<Integer, ArrayList<JFGDPMsg>> next : set) {
            SLog.i("dp key: " + next.getKey());
            if (next.getKey() == 206) {
                if (next.getValue().isEmpty())
                    continue;
                int state = (int) JfgMsgPackUtils.unpack(next.getValue().get(0).packValue, Integer.class);
                SLog.i("cid: " + rsp.identity + " , battery: " + state);
            }
            if (201 == next.getKey()) {
                if (next.getValue() == null || next.getValue().isEmpty()) {
                    continue;
                }
                DPNet net = JfgMsgPackUtils.unpack(next.getValue().get(0).packValue, DPNet.class);
                int mode = net.net;
                SLog.i("ssid:" + net.ssid);
                SLog.i("net:" + mode);
                // Example: net 1 with NIGHT cached shows the entry; net 0 or -1, or any cached
                // mode other than NIGHT, leaves visibility unchanged.
                String powerModel = PrefUtils.getString2(DeviceManagerActivity.this, "powerModel"+device.getSn(), "DEEP");
        	    if(mode != 0 && mode != -1 && powerModel.equals("NIGHT")){
        	    	rlLook.setVisibility(View.VISIBLE);
        	    }
            }
        }
    }  
    
   
	
	/**
	 * Parses bind-user JSON. Each member whose isAdmin is "1" is shown as administrator, stored
	 * under "adminData" and removed from members, and isAdmin records whether myPhone matches that
	 * member's phone. The grid then gets a new adapter with the remaining members; if the data
	 * list is null, nothing is redrawn.
	 */
	private void handleUserData(String msg) {
		 userData = gson.fromJson(msg, DeviceUserData.class);
	        members = userData.getData();
	        if(members != null){
		        for(int i = 0; i < members.size(); i++){
		        	if(members.get(i).getIsAdmin().equals("1")){
		        		tvManagerNick.setText(members.get(i).getNickname());
		        		if(!SignUtils.isBlank(members.get(i).getIcon())){
		        			x.image().bind(ivManagerIcon, members.get(i).getIcon());
		        		}else{
		        			ivManagerIcon.setImageResource(R.drawable.default_user_icon);
		        		}
		        		adminPhone = members.get(i).getTelephone();
		        		if(myPhone.equals(adminPhone)){
		        			isAdmin = true;
		        		}else{
		        			isAdmin = false;
		        		}
		        		PrefUtils.putObject(DeviceManagerActivity.this, "adminData", members.get(i));
		        		members.remove(i);
		        	}
		        }
		        memberAdapter = new MemberAdapter(members,DeviceManagerActivity.this,isAdmin,adminPhone,device.getSn(),device.getDev_alias());
		        gvMembers.setAdapter(memberAdapter);
	        }
	}

	/**
	 * Creates a new dialog on each call. Back can cancel it but touches outside cannot, and
	 * cancelling stops neither the timeout nor the pending requests.
	 */
	public void showUnbindProgress() {
        progressDialog = new ProgressDialog(DeviceManagerActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
        progressDialog.setCancelable(true);  
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(getString(R.string.attention));
        progressDialog.setMessage(getString(R.string.unbinding));  
        progressDialog.show();
    }

    /**
     * Unregisters from EventBus and removes any pending timeout so neither reaches the destroyed
     * screen, then clears the shared toast reference.
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		handler.removeCallbacks(unbindTimeoutTask);
		if(ToastUtils.toast != null){
	        ToastUtils.toast = null;  
	    } 
	}
	
	
	

}

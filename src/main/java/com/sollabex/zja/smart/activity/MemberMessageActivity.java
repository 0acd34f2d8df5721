/*
 * Shows a device user's profile (the admin or a household member) and lets the current admin
 * delete that member, transfer admin rights or toggle the member's unlock permission. onCreate
 * reads the intent extras, then loadMemberInfo fills the views from either the stored admin record
 * or the extras, and wires the listeners. Delete and transfer go through a confirm dialog to
 * executeAction, which posts to the backend. The activity closes when the matching ResultEvent
 * arrives over EventBus. The header background is loaded from a memory cache, then a disk cache,
 * and otherwise fetched on a worker thread and passed back through iconHandler.
 */
package com.sollabex.zja.smart.activity;

import com.sollabex.zja.smart.config.AppConfig;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.data.DeviceUserData;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.BitmapUtil;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.sollabex.zja.smart.util.image.BitmapCache;
import com.sollabex.zja.smart.util.image.BitmapFetcher;
import com.sollabex.zja.smart.util.image.BitmapLoader;
import com.sollabex.zja.smart.view.RoundImageView;
import com.talririo.ex.JfgException;
import com.talririo.jfgapp.jni.JfgAppCmd;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.xutils.common.util.MD5;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 用户信息页面
 * @tag 设备的管理员，家庭成员信息界面
 */
public class MemberMessageActivity extends AppCompatActivity{
    
    /**
     * Sent in Message.arg1 rather than what, so iconHandler switches on arg1.
     */
    protected static final int ICON_LOAD_WHAT = 1;
	
	@ViewInject(R.id.tv_back)
	private TextView backView;/**返回按钮*/
	
	@ViewInject(R.id.tv_title)
	private TextView titleView;/**页面标题*/
	
	@ViewInject(R.id.iv_top)
	private ImageView topImage;/**主题背景图片*/
	
	@ViewInject(R.id.iv_memberIcon)
    private RoundImageView iconView;/**成员头像*/
	
	@ViewInject(R.id.tv_memberNick)
	private TextView nickView;/**用户昵称*/
	
	@ViewInject(R.id.tv_memberPhone)
	private TextView phoneView;/**用户手机号*/
	
	@ViewInject(R.id.btn_delete)
	private Button deleteButton;/**删除按钮*/
	
	@ViewInject(R.id.btn_transfer)
	private Button transferButton;/**转让按钮*/
	
	@ViewInject(R.id.ll_set)
	private LinearLayout settingLayout;/**成员设置*/
	
	@ViewInject(R.id.ll_transfer)
	private LinearLayout transferLayout;/**转让整体用户布局*/
	
	@ViewInject(R.id.rl_member)
	private RelativeLayout memberLayout;
	
	@ViewInject(R.id.rl_pir)
	private RelativeLayout pirLayout;/**陌生人移动侦测布局*/
	
	@ViewInject(R.id.rl_call)
	private RelativeLayout callLayout;/**呼叫管理员布局*/
	
	@ViewInject(R.id.cb_pir)
	private CheckBox pirCheckBox;/**设置是否接收陌生人移动侦测*/
	
	@ViewInject(R.id.cb_call)
	private CheckBox callCheckBox;/**设置是否呼叫管理员*/
	
	@ViewInject(R.id.cb_unlock)
	private CheckBox unlockCheckBox;/**设置是否拥有开锁权限*/
	
	String nickname;
	String phone;
	String iconUrl;
	String lockPermissions;//开门权限
	String deviceSn;
	private String userType;
	/**
	 * Always read from the "adminData" preference in loadMemberInfo, even for a member; its
	 * telephone decides whether the admin-only controls are shown.
	 */
	DeviceUserData.MemberData memberData;
	BitmapFetcher diskCache;
	BitmapCache memoryCache;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_message);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		x.view().inject(this);
		// Registered here and unregistered in onDestroy, so results from the HttpHelper posts
		// reach onEventMainThread only while this screen exists.
		EventBus.getDefault().register(this);  //register the event
		userType = getIntent().getStringExtra("type");
		deviceSn = getIntent().getStringExtra("sn");
		diskCache =new BitmapFetcher();
		memoryCache = new BitmapCache();
		
		loadMemberInfo();
	}
	
	/**
	 * 加载用户信息
	 */
	@SuppressWarnings("deprecation")
	private void loadMemberInfo(){
		// For "admin" every shown value comes from this stored record, with a fallback nickname;
		// for "member" the values come from intent extras and only the telephone check below uses
		// this record.
		memberData = (DeviceUserData.MemberData) PrefUtils.getObject(this, "adminData");
		if(userType.equals("admin")){
			nickname = memberData.getNickname() != null ? memberData.getNickname() : getString(R.string.admin);
			phone = memberData.getTelephone();
			iconUrl = memberData.getIcon();
            lockPermissions = memberData.getLockPermissions();
			
		}else if(userType.equals("member")){
			phone = getIntent().getStringExtra("memberPhone");
			nickname = getIntent().getStringExtra("memberNick");
			iconUrl = getIntent().getStringExtra("memberIcon");
            lockPermissions = getIntent().getStringExtra("lockPermission");
		}

		// The transfer and settings sections stay visible only when the stored admin's phone
		// equals the saved "myPhone" and the shown user is a member, i.e. when an admin is viewing
		// someone else.
		if(!memberData.getTelephone().equals(PrefUtils.getString2(MemberMessageActivity.this, "myPhone", ""))
				|| userType.equals("admin")){
			transferLayout.setVisibility(View.GONE);
			settingLayout.setVisibility(View.GONE);/*非管理员或查看管理员信息时隐藏转让和成员设置界面*/
		}
		titleView.setText(nickname);
		nickView.setText(nickname);
		phoneView.setText(phone);


        if(SignUtils.isBlank(iconUrl)){
        	iconView.setImageResource(R.drawable.default_user_icon);
        	topImage.setBackgroundResource(R.drawable.me_top);
        }else{
        	x.image().bind(iconView, iconUrl );
        	
        	// A cache hit is already the processed background stored by iconHandler, so it is
        	// shown directly; a miss starts the network fetch.
        	if(getCachedBitmap(iconUrl) == null){
        		loadIconAsync(iconUrl);
        	}else{
        		topImage.setImageBitmap(getCachedBitmap(iconUrl));
        	}
        }
        
        // Only "0" and "1" change the checkbox; any other value leaves its layout default. The
        // listeners are attached after this, so setting the initial state sends no request.
        if(lockPermissions.equals("0")){
        	unlockCheckBox.setChecked(false);
        }else if(lockPermissions.equals("1")){
        	unlockCheckBox.setChecked(true);
        }
		
		backView.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
		transferButton.setOnClickListener(clickListener);
		iconView.setOnClickListener(clickListener);
		pirCheckBox.setOnCheckedChangeListener(checkListener);
		callCheckBox.setOnCheckedChangeListener(checkListener);
		unlockCheckBox.setOnCheckedChangeListener(checkListener);
	}
	
	/*****************
	 * 监听事件
	 *<删除用户><转让管理员><页面跳转><返回按钮>
	 ****************/
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The delete and transfer buttons only open a confirmation; the request is sent from
			// the dialog's OK button.
			switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
			case R.id.iv_memberIcon://浏览用户大头像
				Intent intent = new Intent(MemberMessageActivity.this,BigIconActivity.class);
				intent.putExtra("imgUrl", iconUrl);
				intent.putExtra("type", "icon");
				startActivity(intent);
				break;
			case R.id.btn_transfer://转让管理员 
				showConfirmDialog("transfer");
				break;
				
			case R.id.btn_delete://删除用户
				showConfirmDialog("delete");
				
				break;

			default:
				break;
			}
		}
		
	};
	
	/*****************
	 * 用户选择事件监听
	 *<陌生人侦测><呼叫管理员><开门权限>
	 ****************/
	CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			switch (buttonView.getId()) {
			// Only the unlock box sends anything; changes to the pir and call boxes reach this
			// listener but fall to default and are ignored.
			case R.id.cb_unlock://设置是否具备开门权限
				if(isChecked){//进行设置
					// Sends the new state as "1" or "0" together with the device sn, the member's
					// phone and the saved token; the reply's event does nothing in
					// onEventMainThread, so the box is not reverted if it fails.
					HttpHelper.post2(MemberMessageActivity.this, AppConfig.setLockPermissionsUrl, "sn",deviceSn, "telephone",phone, "lockPermissions","1",
							"token",PrefUtils.getString2(MemberMessageActivity.this, "token", ""));
				}else{
					HttpHelper.post2(MemberMessageActivity.this, AppConfig.setLockPermissionsUrl, "sn",deviceSn, "telephone",phone, "lockPermissions","0",
							"token",PrefUtils.getString2(MemberMessageActivity.this, "token", ""));
				}
				break;

			default:
				break;
			}
		}
	};
	 
	
	/***
	 * 删除用户或转让管理员的确认弹出框
	 * @param action delete/transfer
	 */
	private void showConfirmDialog(final String action){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.attention));
		
		// An action other than "delete" or "transfer" leaves the dialog with a title and no
		// message.
		if(action.equals("delete")){
			builder.setMessage(getString(R.string.sure_delete_user));
		}else if(action.equals("transfer")){
			builder.setMessage(getString(R.string.sure_transfer));
		}
		// The negative button carries the OK label and runs the action, while the positive button
		// carries the cancel label and just dismisses.
		builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				executeAction(action);//执行删除或者转让
			}
		});
		
		builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//调用dialog的dismiss
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * 删除用户或者转让管理员
	 * @param action delete/transfer
	 */
	
	private void executeAction(final String action){
		// A serial starting with "cx" needs only the backend call; any other serial is a
		// third-party device handled in the else branch.
		if(deviceSn.startsWith("cx")){
			if(action.equals("delete")){
				HttpHelper.post2(MemberMessageActivity.this, AppConfig.removeBindUrl, "sn",deviceSn, "telephone",phone,
						"token",PrefUtils.getString2(MemberMessageActivity.this, "token", ""));
			}else if(action.equals("transfer")){
				HttpHelper.post2(MemberMessageActivity.this, AppConfig.transferAdminUrl, "sn",deviceSn, "telephone",phone,
						"token",PrefUtils.getString2(MemberMessageActivity.this, "token", ""));
			}
		}else{//第三方设备
			
			if(action.equals("delete")){
				try {
					// The user id given to the SDK is the MD5 of the phone with a fixed prefix; if
					// unsharing throws, the method returns before the backend unbind, so the
					// binding is left as it was.
					JfgAppCmd.getInstance().unShareDevice(deviceSn,MD5.md5("cxqj"+phone));
				} catch (JfgException e) {
					e.printStackTrace();
					return;
				}
				HttpHelper.post2(MemberMessageActivity.this, AppConfig.removeBindUrl, "sn",deviceSn, "telephone",phone,
						"token",PrefUtils.getString2(MemberMessageActivity.this, "token", ""));
			}else if(action.equals("transfer")){
				HttpHelper.post2(MemberMessageActivity.this, AppConfig.transferAdminUrl, "sn",deviceSn, "telephone",phone,
						"token",PrefUtils.getString2(MemberMessageActivity.this, "token", ""));
			}
		}
		
	}
	
	/**
	 * Event bus接收事件
	 * @desc 删除或转让请求返回后，提示并关闭用户详情界面
	 */
	@Subscribe
	public void onEventMainThread(ResultEvent event){
		// The event tag is the request URL that produced it, so comparing it to the AppConfig URLs
		// tells which request finished; the message is read but not used.
		event.getMsg();
		String action = event.getTag();
		
		if(action.equals(AppConfig.removeBindUrl)){
			ToastUtils.showToast(this, getString(R.string.have_deleted));
			finish();
		}else if(action.equals(AppConfig.transferAdminUrl)){
			ToastUtils.showToast(this, getString(R.string.transfer_success));
			finish();
		}else if(action.equals(AppConfig.setLockPermissionsUrl)){
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls return the new intent, but the fields filled in onCreate are not
		// reloaded here.
		setIntent(intent);
	}

	public void loadIconAsync(final String imgUrl){
    	new Thread(){
    		public void run(){
    			// Runs off the main thread; bmp may be null, and the Handler decides what to do in
    			// that case.
    			Bitmap bmp = BitmapLoader.loadBitmapSsl(imgUrl, null);
    			Message msg = Message.obtain();
    			msg.obj = bmp;
    			msg.arg1 = ICON_LOAD_WHAT;
    			// iconHandler is created during field setup on the main thread, so handleMessage
    			// runs there and may touch views.
    			iconHandler.sendMessage(msg);
    	}
    }.start();
    }
  
    //优先从内存中获取图片，如果为空那么尝试从本地获取并存入内存
    public Bitmap getCachedBitmap(final String url){
		// Checks memory first, then disk; a disk hit is copied into memory so the next lookup for
		// the same URL skips the disk.
		Bitmap bitmap = memoryCache.get(url);
		
		if(bitmap == null){
			bitmap = diskCache.getBitmap(url);
			
			if(bitmap != null){
				memoryCache.put(url, bitmap);
			}
		}
		return bitmap;
	}
    
    Handler iconHandler = new Handler(){
    			@SuppressLint("NewApi")
    			@Override
				public void handleMessage(Message msg) {
					Bitmap bmp = (Bitmap) msg.obj;
					switch(msg.arg1){
					case ICON_LOAD_WHAT://加载网络头像
						if(bmp != null){
							// The downloaded bitmap is turned into the header background first,
							// and that processed bitmap is what both caches store, keyed by the
							// iconUrl field.
							bmp = BitmapUtil.createBackground(bmp, MemberMessageActivity.this);
							topImage.setImageBitmap(bmp);
							diskCache.putBitmap(iconUrl, bmp);
							memoryCache.put(iconUrl, bmp);
						}else{
							// A failed download falls back to the default header drawable, the
							// same as when no icon URL exists.
							topImage.setBackgroundResource(R.drawable.me_top);
						}
						break;
					}
				}
			};
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	EventBus.getDefault().unregister(this);   //unregister the event
    	// Drops the static toast reference held by ToastUtils when the screen is destroyed.
    	if(ToastUtils.toast != null){
    		ToastUtils.toast = null;
    	}
    }
}

/*
 * Shows and edits the signed-in user's profile: avatar, nickname, email, phone change, password
 * change and logout. onCreate reads the cached user JSON and token from preferences, injects the
 * views, registers for EventBus events and fills the views through initViews. Changing the avatar
 * runs permission check, choice dialog, camera or gallery, a crop into cropUri, then
 * handleCropResult and uploadIcon, which previews the new image and restores the cached icon on
 * any failure. Nickname and email edits post one field each, and onEventMainThread copies the
 * nickName and email fields into the views when the result for improveInfoUrl arrives.
 */
package com.sollabex.zja.smart.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.UserInfoData;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.ErrorHandler;
import com.sollabex.zja.smart.util.FileUriHelper;
import com.sollabex.zja.smart.util.ImageSaver;
import com.sollabex.zja.smart.util.PhoneUtil;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.sollabex.zja.smart.view.RoundImageView;
import com.talririo.jfgapp.jni.JfgAppCmd;
import com.google.gson.Gson;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PersionActivity extends AppCompatActivity {

	/**
	 * These codes tell onActivityResult which result it is handling; the camera and gallery
	 * results both lead on to REQUEST_CROP.
	 */
	public static final int REQUEST_TAKE_PHOTO = 0x1000; //拍照
	public static final int REQUEST_PICK_PHOTO = 0x1001; //从图库选择
	public static final int REQUEST_CROP = 0x1002;//裁剪
	/**
	 * The camera writes its photo under this name in the external storage root, and
	 * onActivityResult rebuilds the same path to find it, so both places must use this constant.
	 */
	private static final String IMAGE_FILE_NAME = "smartImage.jpg";
	/**
	 * Both checkCameraPermission and the AndPermission request use this array, so any entry added
	 * here becomes required in both.
	 */
	private static final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA};

	@ViewInject(R.id.tv_back)
	private TextView tvBack;//返回

	@ViewInject(R.id.tv_title)
	private TextView tvTitle;//标题

	@ViewInject(R.id.iv_icon)
	private RoundImageView ivIcon;//头像

	@ViewInject(R.id.rl_icon)
	private RelativeLayout rlIcon;//头像按钮

	@ViewInject(R.id.rl_nick)
	private RelativeLayout rlNick;//nick按钮

	@ViewInject(R.id.tv_nick)
	private TextView tvNick;//nick按钮

	@ViewInject(R.id.rl_phone)
	private RelativeLayout rlPhone;//phone按钮

	@ViewInject(R.id.tv_phone)
	private TextView tvPhone;//手机

	@ViewInject(R.id.rl_changePwd)
	private RelativeLayout rlChangePwd;//修改密码按钮

	@ViewInject(R.id.btn_logout)
	private Button btnLogout;//退出按钮

	@ViewInject(R.id.tv_progress)
	private TextView tvProgress;//显示上传头像的进度

	@ViewInject(R.id.tv_email)
	private TextView tvEmail;

	/**
	 * Raw cached user JSON. When it is blank, initViews fills nothing and userInfo stays null.
	 */
	String userInfoJson;
	Gson gson;
	/**
	 * Parsed from userInfoJson. The icon click and every upload revert path read
	 * userInfo.getData() directly.
	 */
	UserInfoData userInfo;
	/**
	 * nickName and email hold the values that onEventMainThread writes into both views after a
	 * successful update.
	 */
	String nickName;//昵称
	String email;
	private String headPath;
	/**
	 * startCrop assigns it before launching the crop screen, and handleCropResult reads the image
	 * back from it instead of from the returned intent.
	 */
	Uri cropUri;
	private Bitmap headBitmap;
	/**
	 * Sent as the token form field with every avatar, nickname and email update.
	 */
	private String token;
	private boolean hasCameraPermission;
	private EditText inputEdit;


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_persion);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		MyApplication.getInstance().addActivity(PersionActivity.this);
		// Injection must come after setContentView, because the @ViewInject fields are looked up
		// in the inflated layout and initViews uses them right away.
		x.view().inject(this);
		// Paired with unregister in onDestroy; it is what lets onEventMainThread receive
		// ResultEvents.
		EventBus.getDefault().register(this);
		gson = new Gson();//初始化gson
		// Both preference reads default to an empty string when nothing is stored.
		userInfoJson = PrefUtils.getString2(this, "userInfoData", "");
		token = PrefUtils.getString2(this,"token","");//获取token
		initViews();
	}

	/**
	 * Methods: 初始化布局视图
	 */
	private void initViews() {
		// One shared listener handles every tap and dispatches on the view id.
		tvBack.setOnClickListener(onClickListener);
		rlIcon.setOnClickListener(onClickListener);
		ivIcon.setOnClickListener(onClickListener);
		rlChangePwd.setOnClickListener(onClickListener);
		tvNick.setOnClickListener(onClickListener);
		tvPhone.setOnClickListener(onClickListener);
		tvEmail.setOnClickListener(onClickListener);
		btnLogout.setOnClickListener(onClickListener);

		tvTitle.setText(getString(R.string.persion));//设置"我“的标题
		//初始化本地数据
		if (!SignUtils.isBlank(userInfoJson)) {
			userInfo = gson.fromJson(userInfoJson, UserInfoData.class);//数据解析
			//设置头像
			if (SignUtils.isBlank(userInfo.getData().getIcon())) {
				ivIcon.setImageResource(R.drawable.default_user_icon);
			} else {
				x.image().bind(ivIcon, userInfo.getData().getIcon());
			}
			tvNick.setText(userInfo.getData().getNickname());
			tvPhone.setText(userInfo.getData().getTelephone());
			//邮箱
			if(SignUtils.isBlank(userInfo.getData().getEmail())){
				tvEmail.setText(getString(R.string.set_email));
			}else{
				tvEmail.setText(userInfo.getData().getEmail());
			}
		}
		// Read back from the views after they are filled, so an edit to one field can resend the
		// other unchanged.
		nickName = tvNick.getText().toString();//昵称
		email = tvEmail.getText().toString();//邮箱
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = null;
			switch (view.getId()) {
				case R.id.tv_back:
					finish();
					break;
				// Tapping the row opens the icon full size, while tapping the image inside it
				// starts the avatar change.
				case R.id.rl_icon://点击头像
					intent = new Intent(PersionActivity.this, BigIconActivity.class);
					intent.putExtra("imgUrl", userInfo.getData().getIcon());
					intent.putExtra("type", "icon");
					startActivity(intent);
					break;
				case R.id.iv_icon://点击头像
					// Both paths end in showPhotoDialog: directly here when permission is already
					// held, or from permissionListener.onSucceed after the request.
					hasCameraPermission = checkCameraPermission();
					if(!hasCameraPermission){
						requestCameraPermission();
					}else{
						showPhotoDialog();
					}
					break;
				case R.id.rl_changePwd://修改密码
					intent = new Intent(PersionActivity.this, ChangePwdActivity.class);
					startActivity(intent);
					break;
				case R.id.tv_nick://修改昵称
					showEditDialog("nick");
					break;
				case R.id.tv_email:
					showEditDialog("email");
					break;
				case R.id.tv_phone://更换手机
					showConfirmDialog("changePhone");
					break;
				case R.id.btn_logout://登出
					showConfirmDialog("logout");
					break;
			}
		}
	};

	/**
	 * Method: 弹出拍照还是从图库选
	 */
	private void showPhotoDialog() {
		// An initial selection of -1 means no item is preselected. Choosing either item dismisses
		// the dialog at once.
		final AlertDialog dialog = new AlertDialog.Builder(this)
		.setSingleChoiceItems(new String[]{getString(R.string.take_photo), getString(R.string.photo_album)}, -1,
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0://拍照
						String status = "android.media.action.IMAGE_CAPTURE";
						if (status == null) {
							ToastUtils.showToast(PersionActivity.this,getString(R.string.no_SDcard));
						}else {
							// EXTRA_OUTPUT makes the camera write the full image to the given
							// file. FileUriHelper builds the uri for that file.
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriHelper.getUri(PersionActivity.this,
									new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME)));
							startActivityForResult(intent, REQUEST_TAKE_PHOTO);
						}
						break;

					case 1://从相册
						// The gallery returns the chosen image's uri in data.getData(), which
						// onActivityResult hands to startCrop.
						Intent intent1 = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(intent1, REQUEST_PICK_PHOTO);
						break;
				}
				dialog.dismiss();
			}
		}).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK is ignored, so the current avatar stays.
		if (resultCode == Activity.RESULT_OK) {
			// The camera file and the crop output both live on external storage, so nothing goes
			// on unless it is mounted.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(this, "SD卡不存在!", Toast.LENGTH_SHORT).show();
			}else{
				Uri uri = null;
				try {
					switch (requestCode) {
						case REQUEST_TAKE_PHOTO:
							// Must match the file passed to the camera in showPhotoDialog.
							File cameraFile = new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME);
							uri = FileUriHelper.getUri(this, cameraFile);//android 7.0 uri处理
							startCrop(uri);
							break;
						case REQUEST_PICK_PHOTO:
							uri = data.getData();
							startCrop(uri);
							break;
						case REQUEST_CROP:
							if (data != null) {
								handleCropResult(data);
							} else {
								ToastUtils.showToast(PersionActivity.this, "data==null");
								System.err.println("data==null");
							}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
	}


	public void startCrop(Uri uri) {
		// Asks for a square 1:1 crop scaled to 300 by 300 and saved as JPEG at cropUri.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// The grant flags let the crop screen read the source uri from the camera or gallery and
		// write its output.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.putExtra("crop", "true");// 开启裁剪
		intent.putExtra("aspectX", 1);// 放大缩小比例的X
		intent.putExtra("aspectY", 1);// 放大缩小比例的Y   这里的比例为：   1:1
		intent.putExtra("outputX", 300);  //输出图片宽高
		intent.putExtra("outputY", 300);
		// Reassigned on every crop, so handleCropResult always reads the newest output, small.jpg
		// in the storage root.
		cropUri = Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());//图片格式
		startActivityForResult(intent, REQUEST_CROP);//设置为有返回值得intent
	}


	private void handleCropResult(Intent data) {
		//裁剪完成
		data.getExtras();
		try {
			// The cropped bitmap serves twice: the drawable gives an instant preview, and the
			// saved copy's path is the file that gets uploaded.
			headBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), cropUri);
			Drawable mDrawable = new BitmapDrawable(null, headBitmap);
			headPath = ImageSaver.saveBitmap(PersionActivity.this, "temphead.jpg", headBitmap);
			uploadIcon(headPath,mDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method: 上传icon
	 * @param path  头像路径
	 * @param drawable 上传头像bitmap
	 */
	private void uploadIcon(String path, final Drawable drawable) {
		// The new image is shown before the request is sent. Every failure branch below puts back
		// the cached icon URL, or the default image.
		ivIcon.setImageDrawable(drawable);
		RequestParams params = new RequestParams(AppConfig.improveInfoUrl);
		// Multipart lets the token field and the icon file go in one request.
		params.setMultipart(true);//multipart上传
		params.addBodyParameter("token",token);
		params.addBodyParameter("icon",new File(path),"multipart/form-data");
		SSLContext sslContext = SslContextUtils.createSslContext(PersionActivity.this);//设置证书
		// Without an SSL context the request is never sent, and the avatar is restored right away.
		if(sslContext == null){
			if(AppConfig.isDebug) Log.d("ssl","ssl error");
			ToastUtils.showToast(PersionActivity.this,getString(R.string.change_fail));
			if(SignUtils.isBlank(userInfo.getData().getIcon())){
				ivIcon.setImageResource(R.drawable.default_user_icon);
			}else{
				x.image().bind(ivIcon, userInfo.getData().getIcon());
			}
		}else{
			params.setSslSocketFactory(sslContext.getSocketFactory());
			x.http().post(params, new Callback.ProgressCallback<String>() {
				@Override
				public void onWaiting() {}

				@Override
				public void onStarted() {}

				@Override
				public void onLoading(long total, long current, boolean isDownloading) {
					if(!isDownloading){
						// Integer percentage: current=512 and total=2048 give "25/100". Progress
						// only updates while uploading, that is while isDownloading is false.
						tvProgress.setText(100*current/total+"/100");
					}
				}

				@Override
				public void onSuccess(String result) {
					tvProgress.setVisibility(View.INVISIBLE);
					try {
						JSONObject jsonObject = new JSONObject(result);
						// Code 0 means success. For any other code the avatar is restored first,
						// and then ErrorHandler receives the code.
						int code = jsonObject.getInt("code");
						if(code == 0){//成功
							ivIcon.setImageDrawable(drawable);
						}else{//失败
							if(SignUtils.isBlank(userInfo.getData().getIcon())){
								ivIcon.setImageResource(R.drawable.default_user_icon);
							}else{
								x.image().bind(ivIcon, userInfo.getData().getIcon());
							}
							ToastUtils.showToast(PersionActivity.this,getString(R.string.change_fail));
							ErrorHandler.handleErrorCode(PersionActivity.this,code);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(Throwable throwable, boolean isOnCallback) {
					throwable.printStackTrace();
					tvProgress.setVisibility(View.INVISIBLE);
					ToastUtils.showToast(PersionActivity.this,getString(R.string.change_fail));
					if(SignUtils.isBlank(userInfo.getData().getIcon())){
						ivIcon.setImageResource(R.drawable.default_user_icon);
					}else{
						x.image().bind(ivIcon, userInfo.getData().getIcon());
					}
				}

				@Override
				public void onFinished() {}

				@Override
				public void onCancelled(Callback.CancelledException cex) {
					// A cancelled upload is treated like a failure.
					cex.printStackTrace();
					tvProgress.setVisibility(View.INVISIBLE);
					ToastUtils.showToast(PersionActivity.this,getString(R.string.change_fail));
					if(SignUtils.isBlank(userInfo.getData().getIcon())){
						ivIcon.setImageResource(R.drawable.default_user_icon);
					}else{
						x.image().bind(ivIcon, userInfo.getData().getIcon());
					}
				}


			});
		}
	}


	/**
	 * Method: 更改nick和eamil界面
	 * @param type
	 */
	private void showEditDialog(String type) {
		// One layout serves both fields; type chooses the title, hint, validation and the
		// parameter that is posted.
		View view = View.inflate(this,R.layout.dialog_view,null);
		final TextView titleView = (TextView) view.findViewById(R.id.tv_title);
		final EditText input = (EditText) view.findViewById(R.id.et_input);
		Button btnOk = (Button) view.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		if(type.equals("nick")){
			titleView.setText(getString(R.string.change_nick));
			if(tvNick.getText().toString() != null){
				input.setText(tvNick.getText().toString().trim());
			}
			input.setHint(getString(R.string.input_nick));
			// Puts the cursor after the prefilled text.
			input.setSelection(input.getText().toString().length());//设置光标位置
			dialog.setView(view);
			dialog.show();

			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String newNick = input.getText().toString().trim();
					// The trimmed text must be 1 to 8 characters: "  Alice  " posts as "Alice",
					// while a nine-character name is rejected and the dialog stays open.
					if(TextUtils.isEmpty(newNick)){
						ToastUtils.showToast(PersionActivity.this,getString(R.string.input_nick));
					}else if(newNick.length()>8){
						ToastUtils.showToast(PersionActivity.this,getString(R.string.nick_than8));
					} else {
						// Both fields are set because onEventMainThread writes both into the views
						// on success.
						nickName = newNick;
						email = tvEmail.getText().toString();
						// The dialog closes without waiting; the outcome arrives later through
						// onEventMainThread.
						HttpHelper.post2(PersionActivity.this,AppConfig.improveInfoUrl,"nickname",nickName,"token",token);
						dialog.dismiss();
					}
				}
			});
		}else if(type.equals("email")){
			titleView.setText(getString(R.string.change_email));
			if(tvEmail.getText().toString() != null){
				input.setText(tvEmail.getText().toString().trim());
			}
			input.setHint(getString(R.string.input_email));
			input.setSelection(input.getText().toString().length());//设置光标位置
			dialog.setView(view);
			dialog.show();
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String newEmail = input.getText().toString().trim();
					// PhoneUtil.isEmail decides validity. An invalid address shows the input
					// prompt as the error and keeps the dialog open.
					if(!PhoneUtil.isEmail(newEmail)){
						ToastUtils.showToast(PersionActivity.this,getString(R.string.input_email));
					}else{
						email = newEmail;
						// The nickname is reseeded from its view so that writing both fields back
						// after success leaves it unchanged.
						nickName = tvNick.getText().toString();
						HttpHelper.post2(PersionActivity.this,AppConfig.improveInfoUrl,"email",email,"token",token);
						dialog.dismiss();
					}
				}
			});
		}
		// The cancel button only closes the dialog, and it is wired the same way for both types.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	@Subscribe
	public void onEventMainThread(ResultEvent event){
		String msg = event.getMsg();
		if(event.getTag().equals(AppConfig.improveInfoUrl)){
			if(msg.equals("error")){
				ToastUtils.showToast(PersionActivity.this,getString(R.string.change_fail));
			}else{
				ToastUtils.showToast(PersionActivity.this,getString(R.string.change_success));
				// Both views are rewritten from the fields on any improveinfo success, so the
				// field not being edited must still hold its current text. That is why initViews
				// seeds nickName and email from the views, and each post reseeds the other one.
				tvNick.setText(nickName);
				tvEmail.setText(email);
			}
		}
	}

	/**
	 * Method: 确认对话框（登出/更换手机）
	 * @param action
	 */
	private void showConfirmDialog(final String action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.attention));
		if(action.equals("changePhone")){
			builder.setMessage(getString(R.string.change_phone));
		}else if(action.equals("logout")){
			builder.setMessage(getString(R.string.sure_logout));
		}
		// The negative button carries the OK label and performs the action, while the positive
		// button is cancel. Swapping them would reverse what the dialog does.
		builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (action.equals("logout")) {
					// The token for signout is read from preferences here, before
					// AppConfig.logout2 runs.
					HttpHelper.post2(PersionActivity.this,AppConfig.signoutUrl,"token",PrefUtils.getString2(PersionActivity.this,"token",""));
					JfgAppCmd.getInstance().logout();
					AppConfig.logout2(PersionActivity.this);
					Intent intent = new Intent(PersionActivity.this,SplashActivity.class);
					startActivity(intent);
					// The splash screen starts first, and then every tracked activity is finished,
					// this one included.
					MyApplication.getInstance().finishAllActivities();
				} else if(action.equals("changePhone")){
					Intent intent = new Intent(PersionActivity.this, VertifyPhoneActivity.class);
					intent.putExtra("type","changePhone");//更改手机
					startActivity(intent);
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

	/**
	 * 检测拍照权限
	 */
	private boolean checkCameraPermission(){
		// Returns false at the first permission not granted, and true only when every entry in
		// CAMERA_PERMISSIONS is granted.
		boolean checked = false;
		for (String perm : CAMERA_PERMISSIONS) {
			if(ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED){
				return checked;
			}
		}
		checked = true;
		return checked;
	}

	/**
	 * 请求拍照权限
	 */
	private void requestCameraPermission() {
		// Request code 100 links this request to the checks in permissionListener.
		AndPermission.with(this)
		.requestCode(100)
		.permission(CAMERA_PERMISSIONS)
		.rationale(new RationaleListener() {
			@Override
			public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
				// Shows the library's rationale dialog when the system says the user should see an
				// explanation first.
				AndPermission.rationaleDialog(PersionActivity.this, rationale).show();
			}
		})
		.callback(permissionListener)
		.start();

	}
	private PermissionListener permissionListener = new PermissionListener() {
		@Override
		public void onSucceed(int requestCode, List<String> grantPermissions) {
			if(requestCode == 100){
				showPhotoDialog();
			}
		}

		@Override
		public void onFailed(int requestCode, List<String> deniedPermissions) {
			if(requestCode == 100){
				// A permanent denial sends the user to the settings dialog. Any other denial asks
				// again, so the request repeats until it is granted or permanently denied.
				if(AndPermission.hasAlwaysDeniedPermission(PersionActivity.this,deniedPermissions)){
					AndPermission.defaultSettingDialog(PersionActivity.this,100).show();
				}else{
					requestCameraPermission();
				}
			}
		}
	};


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the register call in onCreate, so events stop reaching a destroyed activity.
		EventBus.getDefault().unregister(this);//反注册EventBus
		MyApplication.getInstance().removeActivity(this);
		if(permissionListener != null){
			permissionListener = null;
		}
		// Clears the shared static toast reference held in ToastUtils.
		if(ToastUtils.toast !=null){
			ToastUtils.toast = null;
		}
	}
}

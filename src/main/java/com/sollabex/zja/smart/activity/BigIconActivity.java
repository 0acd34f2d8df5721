/*
 * Shows one alarm picture or video clip, taken from intent extras or from a deep-link URI whose
 * "param" query holds a JSON push payload. handleIntent parses that payload and may hand off to
 * another screen; otherwise it sets imgUrl and time before showContent runs. showContent binds the
 * views and picks the display by URL suffix: a placeholder, a zoomable photo rotated by a stored
 * per-device angle, or a video thumbnail with a play button. The play button either plays a clip
 * whose path was saved in preferences under its URL, or downloads the clip through downloadVideo
 * and then plays it.
 */
package com.sollabex.zja.smart.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.util.BitmapUtil2;
import com.sollabex.zja.smart.util.ImageLoader;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.PushMessageHandler;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.StorageUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.superlog.SLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 展示报警图片
 */
public class BigIconActivity extends AppCompatActivity {
	private PhotoView photoView;
	private ImageView thumbView;
	private ImageView recordView;
	private VideoView videoView;
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView timeText;
	private TextView backView;
	private TextView titleView;
	private PhotoViewAttacher photoAttacher;
	/**
	 * Used only for the video thumbnail; photos are loaded through x.image() instead.
	 */
	ImageLoader imageLoader;

	/**
	 * imgUrl and time come from the extras and may be overwritten by handleIntent. A non-null type
	 * switches the title and placeholder to the picture variants and skips rotation. videoUrl and
	 * videoPath are set on the video path and read by the play button.
	 */
	String imgUrl;
	String type;
	String time;
	String videoUrl;
	String videoPath;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_big_icon);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		imgUrl = getIntent().getStringExtra("imgUrl");
		type = getIntent().getStringExtra("type");
		time = getIntent().getStringExtra("time");
		// A missing extra leaves sn at its initial empty string.
		String snExtra = getIntent().getStringExtra("sn");
		if (snExtra != null) {
			sn = snExtra;
		}

		imageLoader = new ImageLoader();
		// 初始化存储工具类
		StorageUtils.setContext(BigIconActivity.this);

		Uri data = getIntent().getData();
		if (data != null) {
			data.toString();
			String msg = data.getQueryParameter("param");
			SLog.i("msg:" + msg);

			// A URI without "param" falls back to the extras, the same as a plain launch.
			if (msg != null) {
				handleIntent(msg);
			} else {
				showContent(sn);
			}
		} else {
			showContent(sn);
		}
	}

	/**
	 * Initialized at construction, so it already holds "" when onCreate reads it.
	 */
	String sn = "";

	private void handleIntent(String msg) {
		String deviceSn = "";
		try {
			if (msg != null) {
				JSONObject object = new JSONObject(msg);
				String alarmType = object.getString("alarmType");
				// A feedback payload opens Feedback2Activity without finishing this screen, and
				// showContent still runs afterwards with an empty serial.
				if (alarmType.equals("feedback")) {
					Intent intent = new Intent(BigIconActivity.this,
							Feedback2Activity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					// Both reads throw JSONException when the key is absent, which skips the rest
					// of the branch but still reaches showContent.
					time = object.getString("alarmTime");

					deviceSn = object.getString("sn");

					ArrayList<DeviceData.DeviceList> deviceList = (ArrayList<DeviceData.DeviceList>) PrefUtils
							.getObject(BigIconActivity.this, "deviceList");
					DeviceData.DeviceList deviceList1 = null;
					if (deviceList != null) {
						// Keeps the last entry whose serial matches: with duplicates the later
						// entry wins, and with no match the value stays null.
						for (int i = 0; i < deviceList.size(); i++) {
							deviceList1 = deviceSn.equals(deviceList.get(i).getSn()) ? deviceList
									.get(i) : deviceList1;
						}
					}

					// Types 25 and 22 hand off to MsgActivity with the device and close this
					// screen. Without a matching device nothing happens here, and the alarm is
					// shown below instead.
					if (alarmType.equals("25") || alarmType.equals("22")) {

						if (deviceList1 != null) {
							Intent intent = new Intent(BigIconActivity.this,
									MsgActivity.class);
							intent.putExtra("device", deviceList1);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							BigIconActivity.this.finish();
						}
					}
					else if (alarmType.equals("11") || alarmType.equals("12")
							|| alarmType.equals("13") || alarmType.equals("14")
							|| alarmType.equals("15") || alarmType.equals("16")
							|| alarmType.equals("17")) {
						// "https:" is prepended to the payload value, so the value is expected to
						// begin with "//".
						imgUrl = "https:" + object.getString("picUrl");
					} else if (alarmType.equals("7")) {
						// Type 7 sets no imgUrl, so the screen then shows whatever imgUrl came
						// from the extras, or the placeholder.
						PushMessageHandler.checkServerTime(BigIconActivity.this,
								time, deviceSn, "");
					} else {
						imgUrl = "https:" + object.getString("fileUrl");
					}
				}
			} else {
				BigIconActivity.this.finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs on every path, including after a JSON error, and passes the serial parsed so far
		// for the rotation key.
		showContent(deviceSn);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The sn parameter, not the field, selects the rotation preference, so deep-link alarms use
	 * the payload serial.
	 */
	private void showContent(final String sn) {
		photoView = (PhotoView) findViewById(R.id.iv_bigIcon);
		thumbView = (ImageView) findViewById(R.id.iv_thumb);
		recordView = (ImageView) findViewById(R.id.iv_record);
		videoView = (VideoView) findViewById(R.id.vv_video);

		photoAttacher = new PhotoViewAttacher(photoView);
		progressBar = (ProgressBar) findViewById(R.id.pb_progress);
		progressText = (TextView) findViewById(R.id.tv_progress);
		timeText = (TextView) findViewById(R.id.tv_time);
		backView = (TextView) findViewById(R.id.tv_back);
		titleView = (TextView) findViewById(R.id.tv_title);
		if (type != null) {
			titleView.setText(getString(R.string.pic));
		} else {
			titleView.setText(getString(R.string.message));
		}

		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BigIconActivity.this.finish();
			}
		});

		// time needs at least 14 characters: four year digits, then two digits each for month,
		// day, hour, minute and second. Shorter text throws here.
		if (!SignUtils.isBlank(time)) {
			String time1 = time.substring(0, 4) + "-" + time.substring(4, 6)
					+ "-" + time.substring(6, 8) + "  " + time.substring(8, 10)
					+ ":" + time.substring(10, 12) + ":"
					+ time.substring(12, 14);
			timeText.setText(time1);
		}

		// Picks one display by imgUrl: blank shows a placeholder, .jpg or .jpeg loads a photo, and
		// .mp4 shows a thumbnail and play button. Any other suffix sets no image. The suffix test
		// is case-sensitive.
		if (SignUtils.isBlank(imgUrl)) {
			photoView.setVisibility(View.VISIBLE);
			if (type != null) {
				photoView.setImageResource(R.drawable.default_user_icon);
			} else {
				photoView.setImageResource(R.drawable.load);
			}
		} else if (imgUrl.endsWith(".jpg") || imgUrl.endsWith(".jpeg")) {
			photoView.setVisibility(View.VISIBLE);

			ImageOptions imageOptions = new ImageOptions.Builder()
					.setIgnoreGif(false)
					.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
					.setFailureDrawableId(R.drawable.no_photo)
					.setLoadingDrawableId(R.drawable.load).build();

			x.image().bind(photoView, imgUrl, imageOptions,
					new Callback.CommonCallback<Drawable>() {
						@Override
						public void onSuccess(Drawable result) {

							// 按设备保存的旋转角度显示图片
							if (type == null) {
								// Alarm photos are rotated by the angle saved for their device.
								// Serials starting with "cx" read a different key, and 0 applies
								// when nothing is saved.
								int rotate = 0;
								if (sn.startsWith("cx")) {
									rotate = PrefUtils.getInt2(
											BigIconActivity.this, sn
													+ "r001Rotate", 0);
								} else {
									rotate = PrefUtils.getInt2(
											BigIconActivity.this, sn + "rotate",
											0);
								}
								Bitmap bitmap = BitmapUtil2.rotateBitmap(
										BitmapUtil2.drawableToBitmap(result),
										rotate);
								photoView.setImageBitmap(bitmap);
							}
							// The attacher is refreshed after the drawable changes so zoom and pan
							// work on the new image bounds.
							photoAttacher.update();
						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
							photoView.setBackgroundResource(R.drawable.no_photo);
						}

						@Override
						public void onCancelled(CancelledException cex) {
						}

						@Override
						public void onFinished() {
						}
					});
		} else if (imgUrl.endsWith(".mp4")) {
			videoUrl = imgUrl;
			recordView.setVisibility(View.VISIBLE);
			if (SignUtils.isBlank(imgUrl)) {
				thumbView.setImageResource(R.drawable.no_photo);
			} else {
				thumbView.setTag(imgUrl);
				imageLoader.displayImage(imgUrl, thumbView);
			}
		}

		// The listener is attached in every case, but the button is only made visible in the .mp4
		// branch, which is where videoUrl gets set.
		recordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preferences keyed by the video URL track the download: a boolean under the URL
				// itself and the saved path under the URL plus "1". Both are written by
				// downloadVideo on success.
				boolean isAreadyDownloaded = PrefUtils.getBoolean2(
						BigIconActivity.this, videoUrl, false);
				if (isAreadyDownloaded) {
					recordView.setVisibility(View.GONE);
					videoPath = PrefUtils.getString2(BigIconActivity.this,
							videoUrl + "1", "");
					playVideo(videoPath);
				} else {
					downloadVideo();
					recordView.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Names the file after the current time to the second, which gives 14 digits plus ".mp4", and
	 * stores it in the storage helper's audio directory.
	 */
	private void downloadVideo() {

		// 以当前时间命名下载的视频文件
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.CHINA);
		Date date = new Date();
		String name = format.format(date);
		videoPath = StorageUtils.getInstance().getAudioDir().getAbsolutePath()
				+ "/" + name + ".mp4";

		RequestParams params = new RequestParams(videoUrl);
		params.setSaveFilePath(videoPath);

		x.http().get(params, new Callback.ProgressCallback<File>() {
			@Override
			public void onWaiting() {

			}

			@Override
			public void onStarted() {

			}

			@Override
			public void onLoading(long total, long current, boolean isDownloading) {
				progressText.setVisibility(View.VISIBLE);
				// The percentage is computed in long arithmetic before concatenation, so 512 of
				// 2048 bytes gives 100*512/2048 = 25 and shows "25%".
				progressText.setText(getString(R.string.download_progress)
						+ 100L * current / total + "%");
			}

			@Override
			public void onSuccess(File result) {
				progressBar.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
				PrefUtils.putBoolean(BigIconActivity.this, videoUrl, true);
				PrefUtils.putString(BigIconActivity.this, videoUrl + "1",
						videoPath);
				playVideo(videoPath);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				ex.printStackTrace();
				progressBar.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
				// On failure the play button returns so the user can try the download again, and
				// nothing is written to preferences.
				recordView.setVisibility(View.VISIBLE);
				ToastUtils.showToast(BigIconActivity.this, getString(R.string.request_fail));
			}

			@Override
			public void onCancelled(CancelledException cex) {
				cex.printStackTrace();
			}

			@Override
			public void onFinished() {

			}
		});
	}

	/**
	 * A first MediaController is set and then replaced by one marked INVISIBLE, and both the
	 * thumbnail and the play button are hidden for playback.
	 */
	private void playVideo(String path) {
		videoView.setKeepScreenOn(true);
		thumbView.setVisibility(View.GONE);
		recordView.setVisibility(View.GONE);
		thumbView.setVisibility(View.GONE);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(path);
		videoView.start();
		MediaController mediaController = new MediaController(this);
		mediaController.setVisibility(View.INVISIBLE);
		videoView.setMediaController(mediaController);
		// After playback the play button returns, and the next tap plays the saved file without
		// downloading again. The thumbnail ends hidden because its last visibility call is GONE.
		videoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						thumbView.setVisibility(View.VISIBLE);
						recordView.setVisibility(View.VISIBLE);
						thumbView.setVisibility(View.GONE);
					}
				});
	}
}

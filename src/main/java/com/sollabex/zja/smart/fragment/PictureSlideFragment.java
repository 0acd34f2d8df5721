/*
 * Shows one slide of a media gallery: an image URL is loaded, rotated and shown in a zoomable
 * view, while an .mp4 URL gets a thumbnail and a play overlay. newInstance stores the URL and
 * caption as arguments, onCreate reads them back, and onCreateView inflates the layout and runs
 * initViews, which picks a branch by the URL's suffix. Tapping the overlay plays the URL directly,
 * plays a file saved by an earlier download, or downloads the video first. downloadVideo and
 * playVideo share videoPath and the retried flag, so a failed playback triggers one fresh download
 * before the overlay is restored.
 */
package com.sollabex.zja.smart.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.MsgActivity;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.util.BitmapUtil2;
import com.sollabex.zja.smart.util.ImageLoader;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.DateUtils;
import com.sollabex.zja.smart.util.StorageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PictureSlideFragment extends Fragment {

    /**
     * Taken from the "url" argument; its suffix decides between image and video display, and an
     * empty value shows the no-photo drawable.
     */
    private String url;
    /**
     * Caption shown in tv_time; downloadVideo also parses it to name the saved video file.
     */
    String timeText;

    View rootView;
    private PhotoView photoView;

    private PhotoViewAttacher attacher;

    private VideoView videoView;
    private ImageView playOverlay;
    ImageLoader imageLoader;
    private ProgressBar progressBar;
    private TextView progressText;
    private ImageView thumbView;

    private ImageView liveView;
    private TextView stateView;
    private RelativeLayout seekLayout;
    private SeekBar seekBar;
    private TextView timeView;
    private ImageButton playButton;
    /**
     * Set only in the .mp4 branch of initViews; the click handler and downloadVideo read it.
     */
    String videoUrl;
    /**
     * Local file that the download writes to and playVideo plays; it is set by downloadVideo or
     * restored from preferences.
     */
    String videoPath;
    /**
     * Cleared on each overlay tap and set by playVideo's error listener, so each tap allows at
     * most one re-download.
     */
    boolean retried = false;

    Activity activity;

    String sn = "";
    DeviceData.DeviceList device;
    /**
     * Packs the media URL and caption under the keys "url" and "time" that onCreate reads back.
     */
    public static PictureSlideFragment newInstance(String s,String time) {
        PictureSlideFragment pictureSlideFragment = new PictureSlideFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", s);
        bundle.putString("time", time);
        pictureSlideFragment.setArguments(bundle);
        return pictureSlideFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        // Without arguments a fixed sample image URL is used and the caption is empty.
        url = getArguments() != null ? getArguments().getString("url") :
                "http://www.zhagame.com/wp-content/uploads/2016/01/JarvanIV_6.jpg";
        timeText = getArguments() != null ? getArguments().getString("time") : "";
        imageLoader = new ImageLoader();
        // The download directory comes from StorageUtils, which keeps the application context.
        StorageUtils.setContext(activity.getApplicationContext());

        // The device may be null, in which case loaded images are shown unrotated.
        device = MsgActivity.getDevice();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_picture_slide, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        timeView = (TextView) rootView.findViewById(R.id.tv_time);
        photoView = (PhotoView) rootView.findViewById(R.id.iv_pic);
        // The attacher provides pinch zoom on photoView; after a new bitmap is set, update() must
        // be called so it recomputes its scaling.
        attacher = new PhotoViewAttacher(photoView);

        videoView = (VideoView) rootView.findViewById(R.id.vv_video);
        playOverlay = (ImageView) rootView.findViewById(R.id.iv_record);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_progress);
        progressText = (TextView) rootView.findViewById(R.id.tv_progress);
        thumbView = (ImageView) rootView.findViewById(R.id.iv_thumb);


        liveView = (ImageView) rootView.findViewById(R.id.iv_live);
        stateView = (TextView) rootView.findViewById(R.id.tv_state);
        seekLayout = (RelativeLayout) rootView.findViewById(R.id.rl_seek);
        seekBar = (SeekBar) rootView.findViewById(R.id.sb_seek);
        playButton = (ImageButton) rootView.findViewById(R.id.ib_play);

        timeView.setText(timeText);
        playOverlay.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);

        // An empty URL shows the placeholder, .jpg or .jpeg loads an image, and .mp4 prepares
        // video; any other suffix leaves the views as the layout defines them.
        if (url.equals("")) {
            photoView.setImageResource(R.drawable.no_photo);
        } else if (url.endsWith(".jpg") || url.endsWith(".jpeg")) {
            photoView.setVisibility(View.VISIBLE);

            ImageOptions options = new ImageOptions.Builder()
                    .setIgnoreGif(false)
                    .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                    .setFailureDrawableId(R.drawable.no_photo)
                    .setLoadingDrawableId(R.drawable.load)
                    .build();

            // xUtils shows the loading drawable, then the failure drawable if loading fails;
            // onSuccess replaces the result with a rotated bitmap.
            x.image().bind(photoView, url, options, new Callback.CommonCallback<Drawable>() {
                @Override
                public void onSuccess(Drawable result) {
                    Bitmap bmp;
                    int degree;
                    if (device != null) {
                        sn = device.getSn();
                        // Serials starting with "cx" keep their rotation under a different
                        // preference key than other devices; both default to 0 degrees.
                        if (sn.startsWith("cx")) {
                            degree = PrefUtils.getInt2(activity, sn+"r001Rotate", 0);
                        } else {
                            degree = PrefUtils.getInt2(activity, sn+"rotate", 0);
                        }
                        
                        // URLs containing "photo_failed" are never rotated, whatever the saved
                        // setting.
                        if (url.contains("photo_failed")) {
                            degree = 0;
                        }

                        // The drawable is converted to a bitmap and passed with the chosen degree
                        // to BitmapUtil2.rotateBitmap.
                        bmp = BitmapUtil2.rotateBitmap(BitmapUtil2.drawableToBitmap(result), degree);

                    } else {
                        bmp = BitmapUtil2.rotateBitmap(BitmapUtil2.drawableToBitmap(result), 0);
                    }


                    photoView.setImageBitmap(bmp);
                    attacher.update();
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // On failure the background, not the image, is set: a door_closed URL gets its
                    // own drawable, every other URL the no-photo one.
                    if (url.contains("door_closed")) {
                        photoView.setBackgroundResource(R.drawable.door_closed);
                    } else {
                        photoView.setBackgroundResource(R.drawable.no_photo);

                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });

        } else if (url.endsWith(".mp4")) {
            // Kept for the click handler, which can only run once the overlay made visible below
            // is tapped.
            videoUrl = url;
            playOverlay.setVisibility(View.VISIBLE);

            if (url.equals("")) {
                photoView.setImageResource(R.drawable.no_photo);
            } else if (url.contains("video")) {
                // Tags the thumbnail with its URL before ImageLoader fills it; both branches do
                // the same.
                thumbView.setTag(url);
                imageLoader.displayImage(url, thumbView);
            } else {
                thumbView.setTag(url);
                imageLoader.displayImage(url, thumbView);
            }

            if (videoUrl.contains("video")) {
            }
        }
    }
    /**
     * Registered on both the overlay and the play button, but the switch handles only the
     * iv_record id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_record:


                    retried = false;
                    // URLs containing "video" go straight to playVideo; URLs marked as downloaded
                    // in preferences replay the path stored under the URL plus "1"; all others
                    // start a download and show the spinner.
                    if (videoUrl.contains("video")) {
                        handleVideo(videoUrl);
                    } else if (PrefUtils.getBoolean2(activity, videoUrl, false)) { //已下载过，直接播放本地文件
                        playOverlay.setVisibility(View.GONE);
                        videoPath = PrefUtils.getString2(activity, videoUrl + "1", "");
                        playVideo(videoPath);
                    } else {
                        downloadVideo();
                        playOverlay.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    break;
            }
        }
    };

    /**
     * Names the file after the caption's time, or after the current time as yyyyMMddHHmmss when
     * there is no caption, and saves it in StorageUtils' audio directory.
     */
    private void downloadVideo() {
        String fileName;
        if (timeText != null) {
            long timeStamp = DateUtils.parseDateTimeToMillis(timeText);
            fileName = DateUtils.formatCompactTime(timeStamp);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            fileName = sdf.format(new Date());
        }

        // videoPath is set before the request, so the callbacks and the error listener all use
        // this same file.
        videoPath = StorageUtils.getInstance().getAudioDir().getAbsolutePath() + "/" + fileName + ".mp4";
        RequestParams params = new RequestParams(videoUrl);
        params.setSaveFilePath(videoPath);

        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                // Marks the URL as downloaded and records its path, so the next tap plays the
                // local file without downloading again.
                PrefUtils.putBoolean(activity, videoUrl, true);
                PrefUtils.putString(activity, videoUrl + "1", videoPath);

                playVideo(videoPath);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);

                // Playback is attempted even after a failed download; if it fails, playVideo's
                // error listener decides whether to retry.
                playVideo(videoPath);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                cex.printStackTrace();
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                progressText.setVisibility(View.VISIBLE);
                // Percent is integer math on the byte counts, e.g. 512 of 2048 bytes gives
                // 100*512/2048 = 25%.
                progressText.setText(activity.getString(R.string.download_progress) + (100L * current / total) + "%");
            }
        });
    }

    /**
     * 播放视频文件
     * @param videoPath
     */
    private void playVideo(String videoPath) {
        // The photo, overlay and thumbnail are hidden so only the VideoView shows while the given
        // path or URL plays.
        videoView.setKeepScreenOn(true);
        photoView.setVisibility(View.GONE);
        playOverlay.setVisibility(View.GONE);
        thumbView.setVisibility(View.GONE);

        videoView.setMediaController(new MediaController(activity));
        videoView.setVideoPath(videoPath);
        videoView.start();

        //隐藏VideoView自带的controller
        MediaController mc = new MediaController(activity);
        mc.setVisibility(View.INVISIBLE);
        videoView.setMediaController(mc);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When playback ends the photo and overlay come back so the user can tap to play
                // again; the thumbnail stays hidden.
                photoView.setVisibility(View.VISIBLE);
                playOverlay.setVisibility(View.VISIBLE);
                thumbView.setVisibility(View.GONE);
            }
        });

        //首次播放失败时重新下载一次
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The first error stops playback and downloads again, and that download's
                // callbacks call playVideo anew; a second error restores the overlay. Returning
                // true marks the error as handled, so the VideoView shows no error dialog of its
                // own.
                if (!retried) {
                    retried = true;
                    videoView.stopPlayback();
                    downloadVideo();
                } else {
                    photoView.setVisibility(View.VISIBLE);
                    playOverlay.setVisibility(View.VISIBLE);
                    thumbView.setVisibility(View.GONE);
                }
                return true;
            }
        });
    }
    /**
     * Plays a path or URL directly, bypassing the download cache in preferences.
     */
    private void handleVideo(String videoPath) {
        playVideo(videoPath);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

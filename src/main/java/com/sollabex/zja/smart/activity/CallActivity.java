/*
 * Shows an incoming doorbell call over the lock screen and rings until the user answers, hangs up
 * or presses back, or until a countdown runs out. onCreate reads the caller's serial, alias and
 * send time from the intent and derives a timeout of 15 to 25 seconds. It then starts a looping
 * ringtone and posts a runnable that ticks once a second. Every exit path stops the countdown and
 * ringtone, sets AppConfig.planType back to "free" and finishes; answering also saves the matching
 * device and opens a video screen chosen by serial prefix. Snapshot pictures arrive through
 * EventBus, as a "callPic" MsgEvent or as a device data message, and are shown rotated by a stored
 * per-device value.
 */
package com.sollabex.zja.smart.activity;

import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.util.BitmapUtil2;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.talririo.entity.JfgEvent;
import com.talririo.entity.jniCall.JFGDPMsg;
import com.renvaria.mqttpush.MqttPushService;
import com.superlog.SLog;

import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CallActivity extends AppCompatActivity {

    /**
     * These views stay null until x.view().inject(this) runs in onCreate, so nothing may touch
     * them before that call.
     */
    @ViewInject(R.id.tv_call)
    private TextView tv_call;
    @ViewInject(R.id.iv_hangup) private ImageView iv_hangup;
    @ViewInject(R.id.iv_handon) private ImageView iv_handon;
    @ViewInject(R.id.iv_call) private ImageView iv_device;
    @ViewInject(R.id.iv_alarmPic) private ImageView iv_alarmPic;
    /**
     * Read from preferences under the key deviceSn + "rotate", defaulting to 0, and passed to
     * BitmapUtil2.rotateBitmap whenever a snapshot finishes loading.
     */
    int rotation;

    String deviceSn,deviceAlias,deviceType;
    /**
     * Milliseconds taken from the intent extra "time"; when the extra is absent it falls back to
     * the moment onCreate ran, giving the full 25 second timeout.
     */
    long callTime;
    long timeoutSeconds,currentTime;
    /**
     * Cleared only when a "cx" device is answered, just before the MQTT push screen is launched;
     * onStop checks it for "cx" devices.
     */
    boolean navigatingToVideo = true;


    /**
     * Created by startRingtone and stopped and released by whichever exit runs first; the
     * isPlaying check is inside a catch-all, so a later exit logs any error instead of failing.
     */
    MediaPlayer ringtonePlayer;
    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // These flags turn the screen on, show this window above the lock screen, dismiss the
        // keyguard and keep the display lit while it rings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView( R.layout.activity_call );
        // Paired with removeActivity in onDestroy, so the application's activity list holds this
        // screen only while it exists.
        MyApplication.getInstance().addActivity(this);
        x.view().inject(this);
        // Registration must come before the events below can be delivered; onDestroy unregisters.
        EventBus.getDefault().register( this );
        deviceAlias = getIntent().getStringExtra( "devAlias" );
        deviceSn = getIntent().getStringExtra( "sn" );
        callTime = getIntent().getLongExtra( "time", System.currentTimeMillis() );
        // AppConfig.updateTime is a shared static, so other code sees the time of the call
        // currently on screen.
        AppConfig.updateTime = callTime;
        SLog.i( "callConstant.callTime:", AppConfig.updateTime + "" );
        currentTime = System.currentTimeMillis();
       // The ring lasts what remains of 25 seconds since the call was sent, cut down to whole
       // seconds. Sent 5.5 s ago: (25000 - 5500) / 1000 = 19. Sent 12 s ago: 13 is raised to 15. A
       // send time 3 s in the future: 28 is lowered to 25.
       timeoutSeconds = (25000-(currentTime-callTime))/1000;
        if (timeoutSeconds > 25) {//防止时间溢出
            timeoutSeconds =25;
        }else if(timeoutSeconds<15){
            timeoutSeconds=15;
        }
        // The ringtone starts before the countdown is posted, so the first tick always finds a
        // player to stop.
        startRingtone();
        if(deviceSn!=null) {
            // The device type is stored per serial under deviceSn + "deviceType" and is empty when
            // unknown; initViews uses it to pick the icon.
            deviceType = PrefUtils.getString2(this, deviceSn + "deviceType", "");
            if(deviceSn.startsWith("cx")){

            }
        }
        // The first tick runs after one second; each tick then posts the next one itself.
        handler.postDelayed( countdownRunnable,1000 );
        initViews();
        // "onCall" marks that a call screen is up; each exit path below puts it back to "free".
        AppConfig.planType="onCall";
        // Sends the saved token to the user info URL; nothing here reads a response.
        HttpHelper.post2(this,AppConfig.getUserInfoUrl
                , "token", PrefUtils.getString2(this,"token",""));
        rotation = PrefUtils.getInt2(this,deviceSn+"rotate",0);
        // The picture of the push that opened this screen is shown as a later "callPic" is.
        String imgUrl = getIntent().getStringExtra( "imgUrl" );
        // Because it goes through the same handler, this picture also waits the 3 second delay
        // before it loads.
        if (!SignUtils.isBlank( imgUrl )) onEventMainThread( new MsgEvent( imgUrl, "callPic" ) );
    }


    /**
     * Puts the alias in the label and picks the device icon. With a device type and a cached
     * "devIcon" JSON, the icon is loaded from data.baseUrl plus data[type].smImg. Without the
     * cached JSON, a type containing "_NT" gets the NT drawable and any other type the default. A
     * blank type always gets the default.
     */
    private void initViews( ) {
        tv_call.setText( deviceAlias );
        if (!SignUtils.isBlank( deviceType )) {
            String str = PrefUtils.getString2( this, "devIcon", "" );
            if (!SignUtils.isBlank( str )) {
                try {
                    // Expects {"data": {"baseUrl": ..., "<type>": {"lgImg": ..., "smImg": ...}}};
                    // any missing key throws, and the catch below leaves the icon set in the
                    // layout.
                    JSONObject devObj = new JSONObject( str ).getJSONObject( "data" );
                    String baseUrl = devObj.getString( "baseUrl" );
                    JSONObject objIcons = devObj.getJSONObject( deviceType );
                    String lgImg = objIcons.getString( "lgImg" );
                    String smImg = objIcons.getString( "smImg" );
                    if (!SignUtils.isBlank( smImg )) {
                        x.image().bind( iv_device, baseUrl + smImg);
                    } else {
                        iv_device.setImageResource( R.drawable.device_default2 );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else {
                if (deviceType.contains( "_NT" )) {
                    iv_device.setImageResource( R.drawable.device_nt2);
                } else {
                    iv_device.setImageResource( R.drawable.device_default2);
                }
            }
        } else {
            iv_device.setImageResource( R.drawable.device_default2);
        }
        iv_hangup.setOnClickListener( buttonClickListener );
        iv_handon.setOnClickListener( buttonClickListener );
    }
    /**
     * Plays the phone's own default ringtone when one is set and the player can be built,
     * otherwise the bundled doorbell sound. Looping keeps it ringing until one of the exit paths
     * stops it.
     */
    private void startRingtone( ) {
        if (getRingtoneUri() != null) {//判断是否有设置铃声,
            // MediaPlayer.create returns null when the URI can't be played, which sends control to
            // the fallback below.
            ringtonePlayer = MediaPlayer.create( this, getRingtoneUri() );

        }
        if (ringtonePlayer == null) {
            ringtonePlayer = MediaPlayer.create( this, R.raw.doorbell_called );
        }
        ringtonePlayer.setLooping( true );
        // Errors from prepare are only logged, so start is still called on the same player.
        try {
            ringtonePlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ringtonePlayer.start();
    }
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            // Both buttons first cancel the pending tick so the timeout can't fire after the user
            // acts, then stop the ringtone.
            switch (v.getId()){
                case R.id.iv_hangup:
                    handler.removeCallbacks( countdownRunnable );
                    try {
                        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                            ringtonePlayer.stop();
                            ringtonePlayer.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppConfig.planType="free";
                    // Only "cx" devices are sent a hangup request through the MQTT push service;
                    // other devices just close the screen.
                    if(deviceSn.startsWith("cx")){
                        MqttPushService.getInstance().requestHangup(deviceSn);
                    }
                    finish();

                    break;
                case R.id.iv_handon:
                    handler.removeCallbacks( countdownRunnable );
                    try {
                        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                            ringtonePlayer.stop();
                            ringtonePlayer.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The cached device list is scanned and each entry whose serial equals
                    // deviceSn is saved under "device". With duplicate serials, the last match is
                    // the one kept.
                    ArrayList<DeviceData.DeviceList> deviceList = (ArrayList<DeviceData.DeviceList>)PrefUtils.getObject(CallActivity.this,"deviceList");
                    // With no cached list the call is dropped: the screen closes without opening
                    // any video screen.
                    if(deviceList!=null) {
                    for (int i = 0; i < deviceList.size(); i++) {
                        if (deviceSn.equals(deviceList.get(i).getSn())) {
                            DeviceData.DeviceList device = deviceList.get(i);
                            PrefUtils.putObject(CallActivity.this, "device", device);
                        }
                    }
                    // "cx" devices open the MQTT push MainActivity with AppConfig.isEnabled set.
                    // All other devices open VideoActivity after "call" is stored under the
                    // preference key "call".
                    if(deviceSn.startsWith("cx")){
                        navigatingToVideo =false;
                        AppConfig.isEnabled = true;
                        Intent intent = new Intent(CallActivity.this, com.renvaria.mqttpush.MainActivity.class);
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(CallActivity.this, VideoActivity.class);
                        PrefUtils.putString(CallActivity.this, "call","call");
                        startActivity(intent);
                    }
                    AppConfig.planType="free";
                        finish();
                    }else{
                        AppConfig.planType="free";
                        finish();
                    }

                    break;
            }
        }
    };
    int elapsedSeconds =0;
    Handler handler = new Handler(  );
    /**
     * Posts the next tick before counting, so ticks keep coming until the timeout removes the one
     * just posted. With timeoutSeconds 20, the 20th tick, about 20 s in, ends the call.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed( countdownRunnable,1000 );
            elapsedSeconds++;
            if(elapsedSeconds>=timeoutSeconds){
                try {
                    if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                        ringtonePlayer.stop();
                        ringtonePlayer.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.removeCallbacks( countdownRunnable );
                AppConfig.planType="free";
                // On timeout a hangup is sent for any serial, not only "cx" ones, but only when
                // the service instance exists and its client reports connected.
                if(MqttPushService.getInstance()!=null&&MqttPushService.getInstance().client.isConnected()) {
                    MqttPushService.getInstance().requestHangup(deviceSn);
                }
                finish();
                // Resetting the count means a tick that still runs starts again from zero rather
                // than ending the call once more.
                elapsedSeconds=0;
            }
        }
    };
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handler.removeCallbacks( countdownRunnable );
            try {
                if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                    ringtonePlayer.stop();
                    ringtonePlayer.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppConfig.planType="free";
            finish();
            return false;
        } else {
            return super.onKeyDown( keyCode, event );
        }

    }
    private Uri getRingtoneUri( ) {
        // Type 1 is RingtoneManager.TYPE_RINGTONE; the result is null when no ringtone is set.
        Uri customRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri( this, 1 );
        return customRingtoneUri;
    }
    //收到推送
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent msgEvent){
        String msg =msgEvent.getMsg();
        if(msgEvent.getTag().equals("callPic")) {
            // The load starts 3 seconds after the event; rotation is read when the image arrives,
            // not when the event comes in.
            iv_alarmPic.postDelayed( new Runnable() {
                @Override
                public void run() {
                    iv_alarmPic.setVisibility( View.VISIBLE );
                    ImageOptions imageOptions = new ImageOptions.Builder().setIgnoreGif( false )
                            .setImageScaleType( ImageView.ScaleType.FIT_XY ).build();
                    // On success the drawable becomes a bitmap and is rotated by rotation; on
                    // error or cancel the picture view is hidden again.
                    x.image().bind( iv_alarmPic, "https:" + msg, imageOptions, new Callback.CommonCallback<Drawable>() {
                        @Override
                        public void onSuccess( Drawable result ) {
                            Bitmap bitmap = BitmapUtil2.drawableToBitmap(result);
                            Bitmap rotate = BitmapUtil2.rotateBitmap(bitmap,rotation);
                            iv_alarmPic.setImageBitmap( rotate );

                        }

                        @Override
                        public void onError( Throwable ex, boolean isOnCallback ) {
                            ex.printStackTrace();
                            iv_alarmPic.setVisibility( View.GONE );
                        }

                        @Override
                        public void onCancelled( Callback.CancelledException cex ) {
                            cex.printStackTrace();
                            iv_alarmPic.setVisibility( View.GONE );
                        }

                        @Override
                        public void onFinished( ) {

                        }

                    } );
                }
            }, 3000 );

        }
    }

    //收到推送
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRobotoSyncData( JfgEvent.RobotoSyncData data) throws IOException {
        // Each message with id 30001 is decoded with the platform default charset, and anything
        // before the first {" is dropped. For example, a prefix of two bytes gives a substring
        // from index 2. Messages without {" are skipped.
        if (data.list != null && data.list.size() > 0) {
            for (JFGDPMsg cmd : data.list) {
                if (cmd.id == 30001L) {//拍照上传成功,返回图片地址和设备sn,根据返回的sn判断
                    String buf = new String(cmd.packValue);
                    Log.e( "callMessage", buf );
                    final int i = buf.indexOf( "{\"" );
                    if (i < 0) continue;
                    String result = buf.substring( i );
                    try {
                        JSONObject jsonObject = new JSONObject( result );
                        String msgData = jsonObject.getString( "data" );
                        String devNo = jsonObject.getString( "devNo" );
                        final String msg = jsonObject.getString( "url" );
                        // A picture is shown only when devNo equals this call's serial and data is
                        // "picUpload". Unlike the "callPic" path, it loads at once with no delay.
                        if(devNo.equals( deviceSn ) && msgData.equals( "picUpload" ) ) {
                                    iv_alarmPic.setVisibility( View.VISIBLE );
                                    ImageOptions imageOptions = new ImageOptions.Builder().setIgnoreGif( false )
                                            .setImageScaleType( ImageView.ScaleType.FIT_XY ).build();
                                    x.image().bind( iv_alarmPic, "https:" + msg, imageOptions, new Callback.CommonCallback<Drawable>() {
                                        @Override
                                        public void onSuccess( Drawable result ) {
                                            Bitmap bitmap = BitmapUtil2.drawableToBitmap(result);
                                            Bitmap rotate = BitmapUtil2.rotateBitmap(bitmap,rotation);
                                            iv_alarmPic.setImageBitmap( rotate );

                                        }

                                        @Override
                                        public void onError( Throwable ex, boolean isOnCallback ) {
                                            ex.printStackTrace();
                                            iv_alarmPic.setVisibility( View.GONE );
                                        }

                                        @Override
                                        public void onCancelled( Callback.CancelledException cex ) {
                                            cex.printStackTrace();
                                            iv_alarmPic.setVisibility( View.GONE );
                                        }

                                        @Override
                                        public void onFinished( ) {

                                        }

                                    } );
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Counts every onStop call over the life of this screen.
     */
    int stopCount =0;
    @Override
    protected void onStop( ) {
        super.onStop();
        stopCount++;
        KeyguardManager km = (KeyguardManager) getSystemService( KEYGUARD_SERVICE );
        // While the keyguard is still locked, the ringtone is stopped only on exactly the second
        // onStop, never on the first or a third. When unlocked, every onStop stops it.
        if (km.inKeyguardRestrictedInputMode()) {
            ///锁屏

            if(stopCount==2){
                try {
                    if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                        ringtonePlayer.stop();
                        ringtonePlayer.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            ///没锁屏
            //关闭铃声

            try {
                if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                    ringtonePlayer.stop();
                    ringtonePlayer.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(deviceSn.startsWith("cx")) {
            if (navigatingToVideo) {


            }
        }
    }

    @Override
    protected void onDestroy( ) {
        super.onDestroy();
        // Undoes the registrations made in onCreate, so no events or activity-list entries outlive
        // the screen.
        EventBus.getDefault().unregister( this );
        MyApplication.getInstance().removeActivity(this);

    }

}

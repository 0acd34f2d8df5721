/*
 * Shows the current Wi-Fi link (connection state, band, frequency, signal strength) and rates a
 * measured download speed. onCreate binds the annotated view fields through xUtils injection and
 * then wires the click listeners. Tapping the detection button first fills the Wi-Fi labels
 * synchronously, then starts an ApkDownloader that is given this activity's handler. Speed results
 * come back later as messages with what 100 and a text speed in obj, which the handler turns into
 * a rating.
 */
package com.sollabex.zja.smart.activity;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.util.ApkDownloader;
import com.talririo.utils.JfgNetUtils;
import com.superlog.SLog;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class NetTestActivity extends AppCompatActivity implements View.OnClickListener {

    @ViewInject(R.id.tv_back)
    private TextView tvBack;

    @ViewInject(R.id.tv_title)
    private TextView tvTitle;

    @ViewInject(R.id.tv_state)
    private TextView tvState;

    @ViewInject(R.id.tv_strength)
    private TextView tvStrength;

    @ViewInject(R.id.tv_rssi)
    private TextView tvRssi;

    @ViewInject(R.id.tv_frequency)
    private TextView tvFrequency;

    @ViewInject(R.id.tv_frequency_detail)
    private TextView tvFrequencyDetail;

    @ViewInject(R.id.tv_speed)
    private TextView tvSpeed;

    @ViewInject(R.id.tv_speed_detail)
    private TextView tvSpeedDetail;

    @ViewInject(R.id.btn_detection)
    private Button btnDetection;

    //测速Handler
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only what 100 is handled; obj must hold speed text such as "123.4KB/s", which is
            // shown as is before being rated.
            switch (msg.what){
                case 100:
                    String speed = msg.obj.toString();
                    tvSpeedDetail.setText(speed);
                    // Any speed reported in MB/s is rated very quick without parsing the number.
                    if (speed.endsWith("MB/s")){
                        tvSpeed.setText(getString(R.string.very_quickly));
                    }else {
                        if (speed.endsWith("KB/s")){
                            // Takes the whole-number part before the first dot, e.g. "250.7KB/s"
                            // gives 250, which falls in the 201 to 399 band and is rated quick.
                            // Text ending in neither MB/s nor KB/s leaves the rating label
                            // unchanged.
                            int speedInt = Integer.parseInt(speed.substring(0,speed.indexOf(".")));
                            if (speedInt >= 400){
                                tvSpeed.setText(getString(R.string.very_quickly));
                            }else if (200 < speedInt && speedInt < 400) {
                                tvSpeed.setText(getString(R.string.is_quickly));
                            }else if (100 < speedInt && speedInt <= 200) {
                                tvSpeed.setText(getString(R.string.general));
                            }else if (50 < speedInt && speedInt <= 100) {
                                tvSpeed.setText(getString(R.string.is_slow));
                            }else {
                                tvSpeed.setText(getString(R.string.very_slow));
                            }
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_net_test);

        //透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        //绑定注册view
        x.view().inject(this);

        // Must run after x.view().inject, since initView uses the injected fields, which are null
        // before injection.
        initView();
    }

    private void initView(){

        tvTitle.setText(getString(R.string.net_check));

        tvBack.setOnClickListener(this);

        btnDetection.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_detection:
                // The Wi-Fi labels are refreshed before the speed test begins, so they show the
                // link as it was when the button was tapped.
                refreshWifiInfo();

                //测网速
                ApkDownloader apkDownloader = new ApkDownloader(this,handler);
                apkDownloader.start();
                break;
        }
    }

    /**
     * 获取网络信息
     */
    private void refreshWifiInfo() {
        // Per the comments below, 1 means Wi-Fi and 0 means no network; any other value leaves
        // every label as it was.
        int netWorkState = JfgNetUtils.getInstance(this).getJfgNetType();

        if (netWorkState == 1) {// wifi连接
            tvState.setText(getString(R.string.connect));
            WifiManager wifi_service = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi_service.getConnectionInfo();
            wifiInfo.getSSID();
            int rssi = wifiInfo.getRssi();
            wifiInfo.getLinkSpeed();

            StringBuffer sb = new StringBuffer();
            sb.append("\n--BSSID : " + wifiInfo.getBSSID());//BSSID ： 每个基站的地址
            sb.append("\n--SSID : " + wifiInfo.getSSID());//链接的网络名字
            sb.append("\n--MacAddress : " + wifiInfo.getMacAddress());//手机自己的Mac地址
            sb.append("\n--NetworkId : " + wifiInfo.getNetworkId());//网络ID
            sb.append("\n--LinkSpeed : " + wifiInfo.getLinkSpeed() + "Mbps");//连接时网络的传输速率
            sb.append("\n--Rssi : " + wifiInfo.getRssi());//WiFi的信号强度
            sb.append("\n--SupplicantState : " + wifiInfo.getSupplicantState());//连接状态
            sb.append("\n\n\n\n");
            // The collected details only go to the log; none of them is shown on screen.
            SLog.i(sb.toString());

            // WifiInfo.getFrequency needs API 21, so on older devices the band and frequency
            // labels are never set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// Android版本在android 5.0以上
                int frequency = wifiInfo.getFrequency();
                // frequency在2400～2500之间为2.4G，在4900～5900之间为5G
                if (frequency > 2400 && frequency < 2500) {
                    tvFrequency.setText("2.4G");
                } else if (frequency > 4900 && frequency < 5900) {
                    tvFrequency.setText("5G");
                }
                // The raw frequency in MHz is shown even when it lies in neither range, e.g. 2437
                // shows "2.4G" and "2437", but 6000 leaves the band label unchanged.
                tvFrequencyDetail.setText(frequency + "");
            }
            tvRssi.setText(rssi + "");

            // RSSI is in dBm, where higher is stronger: -30 rates very good, -40 good, -50
            // general, and -55 or lower poor.
            if (rssi > -35) {
                tvStrength.setText(getString(R.string.very_good));
            } else if (-35 >= rssi && rssi > -45) {
                tvStrength.setText(getString(R.string.is_good));
            } else if (-45 >= rssi && rssi > -55) {
                tvStrength.setText(getString(R.string.general));
            } else if (rssi <= -55) {
                tvStrength.setText(getString(R.string.is_poor));
            }

        } else if (netWorkState == 0) {// 未联网
            tvState.setText(getString(R.string.not_connect));
        }
    }
}

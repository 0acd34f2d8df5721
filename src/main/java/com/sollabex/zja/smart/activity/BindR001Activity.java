/*
 * Runs the last step of pairing a lock over Wi-Fi. A native simple-config library broadcasts the
 * network name and password, then reports the devices that joined through SimpleConfigHandler.
 * Configure runs on a worker thread and waits on bConfiging, which the handler sets when scan
 * results arrive. handleScanResult then takes the device type, serial and secret from the reported
 * name, and AckSender sends an encrypted control packet until a reply is parsed. resultHandler
 * turns the outcome into a server request, whose answer returns as a ResultEvent, while a
 * 90-second timer and a simulated percentage run alongside.
 */
package com.sollabex.zja.smart.activity;

import com.sollabex.zja.smart.config.AppConfig;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollabex.encrypt.EncryptNative;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config2.ConfigHolder;
import com.sollabex.zja.smart.config2.DeviceInfo;
import com.sollabex.zja.smart.config2.Items;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.DateUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.ProgressSimulator;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.google.gson.GsonBuilder;
import com.renvaria.mqttpush.MqttPushService;
import com.realtek.simpleconfiglib.SCLibrary;
import com.superlog.SLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BindR001Activity extends AppCompatActivity{
    private static final String LOGTAG = "<R001>";
    private static final String EMPTY = "";
    /**
     * Size of the items array filled in initScannedSlot.
     */
    private static final int DEVICES_COUNT_MAX = 100;
    /**
     * Number of placeholder slots that handleScanResult fills, one per connected station.
     */
    private static final int DEVICES_FLAG_LEN = 32;
    private static final int FILE_SIZE_MAX = 0x100000;
    /**
     * Two minutes in milliseconds. It is the library's total configuration time, and after the
     * 30-second first phase in Configure it leaves a 90-second cap for the second phase.
     */
    private static final int TEST_AP_TIMEOUT = 60000 * 2;//配置超时
    private ProgressDialog progressDialog;
    @ViewInject(R.id.tv_back)
    private TextView tvBack;
    @ViewInject(R.id.tv_title)
    private TextView tvTitle;
    @ViewInject(R.id.ll_binding)
    private LinearLayout llBinding;
    @ViewInject(R.id.tv_percent)
    private TextView tvPercent;
    @ViewInject(R.id.tv_desc)
    private TextView tvDesc;

    /**
     * Created only in initViews when no percentage is shown yet. It is stopped on failure or
     * timeout and accelerated after a successful reply.
     */
    ProgressSimulator configHelper;//模拟进度

    String defaultKey="60132843";
    private String customKeyA=null;
    private String customKeyB=null;

    String macSlots[];
    Items.Item deviceSlots[];
    Items.Item items[];
    Items.Item pendingItem;

    Items.Item scannedItems[];
    Thread sendThreadObj=null;
    private SCLibrary simpleConfig = new SCLibrary();
    private DeviceInfo deviceInfo = new DeviceInfo();
    String wifiName;
    String wifiPwd;
    String lockPwd;
    String bindType;
    String bindTransaction;
    String sn;
    /**
     * Serial stored in preferences under "devSnCache". When several stations answer, only titles
     * containing it are bound.
     */
    String cachedSn;
    /**
     * deviceIp, deviceType, sn and secret are all set by handleScanResult before sendBindRequest
     * runs, and resultHandler reads them later.
     */
    String deviceIp;
    String deviceType = "";
    String secret;
    String token;
    boolean configured=false;
    boolean binding=false;
    boolean bDestroy=false;
    /**
     * Shared with the worker thread. Configure sets it false once the profile is built and waits
     * while it stays false. A scan result or onDestroy sets it true to end the wait.
     */
    boolean bConfiging =true;
    boolean bScanning=false;

    /*****超时计时*****/
    int time = 0;
    Handler handler = new Handler();
    /**
     * Posted from onCreate. It posts itself again each second before checking, so time grows by
     * one per second. At 90 ticks (60*1.5 compares as 90.0) it stops the progress, shows a timeout
     * toast and closes the screen. resultHandler and onStop cancel it.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            time++;//每隔一秒执行一次，时间加一
            handler.postDelayed(this,1000);

            if(time == 60*1.5){//90秒仍无结果则超时
                configHelper.stop();
                ToastUtils.showToast(BindR001Activity.this,getString(R.string.timeout));
                handler.removeCallbacks(runnable);
                time = 0;
                finish();
            }
        }
    };

    //标题栏的点击事件管理器
    View.OnClickListener clickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.tv_back:
                    finish();//退出当前Activity
                    break;
            }
        }
    };

    private Runnable waitingRunnable = new Runnable() {
        @Override
        public void run() {
            progressDialog.setMessage("Waiting for the device");
        }
    };

    /**
     * 2 means no reply has been parsed yet, 0 means success and a negative value means failure.
     * parseAckPacket writes it only while it is still 2, and AckSender sets it back to 2 before
     * sending.
     */
    private int ackResult = 2;

    static {
        // This static block loads the native library before any SCLibrary instance is created.
        System.loadLibrary("simpleconfiglib");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_r001);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Must come before initViews, which reads the injected views.
        x.view().inject(this);
        // Registered before the progress simulator starts, so its percent events reach
        // onEventMainThread from the first one.
        EventBus.getDefault().register(this);

        wifiName = getIntent().getStringExtra("wifiName");
        wifiPwd = getIntent().getStringExtra("wifiPwd");
        lockPwd = getIntent().getStringExtra("lockPwd");
        bindType = getIntent().getStringExtra("type");
        bindTransaction = getIntent().getStringExtra("bindTransaction");
        cachedSn = PrefUtils.getString2(BindR001Activity.this,"devSnCache",null);
        token = PrefUtils.getString2(BindR001Activity.this,"token","");
        initViews();
        initScannedSlot();
        // Starts the timeout ticker one second after setup.
        handler.postDelayed(runnable, 1000);
    }


    private void initViews(){

        // The "type" extra must be present. Values other than "bind" and "connectWifi" leave the
        // title unchanged.
        if(bindType.equals("bind")){
            tvTitle.setText(getString(R.string.bind_device)+"(3/3)");
        }else if(bindType.equals("connectWifi")){
            tvTitle.setText(getString(R.string.connect_wifi)+"(3/3)");
        }
        tvBack.setOnClickListener(clickListener);
        
        tvDesc.setText(getString(R.string.binding));
        if(tvPercent.getText().toString().trim().length() == 0){
            configHelper = new ProgressSimulator();
            configHelper.setListener(new ProgressSimulator.ProgressListener() {
                @Override
                public void onProgress(int progress) {//模拟的程序进度
                    // Progress goes through EventBus with the tag "percent" instead of setting the
                    // view directly, so the main-thread subscriber updates the text.
                    EventBus.getDefault().post(new ResultEvent(progress+"%","percent"));
                }

                @Override
                public void onComplete() {
                }
            });

            configHelper.start();


        }
    }

    
    /**
     * Prepares 32 empty device slots and 100 item holders, then initialises the library. The
     * message handler is attached before WifiInit and startConfigAsync, so messages from the
     * library are handled by SimpleConfigHandler.
     */
    private void initScannedSlot(){
        int i;
        deviceSlots=new Items.Item[DEVICES_FLAG_LEN];
        for(i=0;i<DEVICES_FLAG_LEN;i++)
        {
            deviceSlots[i]=new Items.Item();
            deviceSlots[i].setNumber(1);
            deviceSlots[i].setTitle(EMPTY);
            deviceSlots[i].setSubtitle(EMPTY);
            deviceSlots[i].setSummary(EMPTY);
            deviceSlots[i].setIcon(null);
            deviceSlots[i].setSelected(false);
        }
        
        items=new Items.Item[DEVICES_COUNT_MAX];
        for(i=0;i<DEVICES_COUNT_MAX;i++)
        {
            items[i]=new Items.Item();
        }

        pendingItem=new Items.Item();
        ConfigHolder.ssid = null;
        ConfigHolder.password = null;

        simpleConfig.rtk_sc_init();
        simpleConfig.TreadMsgHandler = new SimpleConfigHandler();
        simpleConfig.WifiInit(this);


        deviceInfo.setInfo(simpleConfig.WifiGetMacStr());

        // The network name and password are assigned only after the library is initialised, and
        // Configure reads them on the worker thread.
        ConfigHolder.ssid = wifiName;//WIFI名称
        ConfigHolder.password = wifiPwd;//WIFI密码

        startConfigAsync();//开始配置
    }

    /**
     * Runs the blocking Configure off the main thread. After it returns, binding is cleared on the
     * main thread whatever the result.
     */
    public void startConfigAsync() {
        binding=true;//设置绑定状态为true
        Thread t = new Thread(){
            @Override
            public void run() {
    			//具体配置过程
                Configure();
                runOnUiThread(
            		new Runnable(){
            			@Override
            			public void run() {
                            if(binding)
                            {
                                if(!configured)
                                {
                                    binding=false;
                                }
                                else
                                {
                                    binding=false;
                                }
                            }
            			}
                    }
                );

            }
        };

        t.start();
    }


    /* 具体配置设备过程 */
    private void Configure(){
        // Without a network name there is nothing to broadcast, so the method returns before
        // touching the library.
        if (null == ConfigHolder.ssid)
            return;

        // This polls WifiGetIpInt() up to 200 more times until it returns non-zero. That value is passed to
        // rtk_sc_set_ip(nRS), and all zeros leads to the "Allocating IP" toast instead.
        int nRS=simpleConfig.WifiGetIpInt();
    	int ntry=200;
        while(ntry>0 && nRS == 0){
        	nRS=simpleConfig.WifiGetIpInt();
        	ntry--;
        }
            
        if(nRS != 0)
        {
    		simpleConfig.rtk_sc_reset();

     		if(customKeyB == null){
     			simpleConfig.rtk_sc_set_pin(""); 
     		}else if(customKeyB.length() > 0){
         		simpleConfig.rtk_sc_set_pin(""); 
     		}
            if( defaultKey.length()>0)
     			simpleConfig.rtk_sc_set_default_pin(defaultKey);
     		else
                 simpleConfig.rtk_sc_set_default_pin(customKeyB);
                simpleConfig.rtk_sc_set_ssid(ConfigHolder.ssid);

          			// When useSavedPassword is set, no password is passed to the library.
          			if(!ConfigHolder.useSavedPassword)//判断是否使用保存的无线密码
          				simpleConfig.rtk_sc_set_password(ConfigHolder.password);
              // Cleared before sending starts, so a scan result that arrives early still ends the
              // wait below.
              bConfiging=false;
              simpleConfig.rtk_sc_set_ip(nRS);
      		simpleConfig.rtk_sc_build_profile();

      		// TotalConfigTimeMs is set to 120000 ms, the overall configuration window.
      		SCLibrary.TotalConfigTimeMs = TEST_AP_TIMEOUT;
      		// First-phase timing is one profile every 50 ms and packets 5 ms apart, each sent
      		// once. tuneDeviceTiming may overwrite these values.
      		SCLibrary.ProfileSendTimeIntervalMs = 50;
      		SCLibrary.PacketSendTimeIntervalMs = 5;
      		SCLibrary.EachPacketSendCounts = 1;

      		SLog.i(LOGTAG,"Build.MANUFACTURER "+Build.MANUFACTURER);
      		SLog.i(LOGTAG,"Build.MODEL "+Build.MODEL);

            // Must run after the defaults above and before rtk_sc_start, because it overwrites
            // them.
            tuneDeviceTiming();

      		simpleConfig.rtk_sc_start();

      		// First phase: checks once a second for up to 30 seconds, with sec counting
      		// milliseconds. It leaves early if bConfiging turns true or the thread is interrupted.
      		int sec =0;
      		int timeout = 30 * 1000;
      		// 等待一段时间，不行后改变参数
      		do{
      			try {
      				Thread.sleep(1000);
      				sec += 1000;
      			} catch (InterruptedException e) {
      				e.printStackTrace();
      				break;
      			}
            }while (!bConfiging && sec < timeout);
      		
      		
      		// Still false here means no station was reported within 30 seconds.
      		if(!bConfiging){
      			 // Second phase: switch to ProfileSendTimeIntervalMs=200, PacketSendTimeIntervalMs=10 whatever tuning chose.
      			 SCLibrary.ProfileSendTimeIntervalMs = 200;
      			 SCLibrary.PacketSendTimeIntervalMs = 10;
      			 SCLibrary.EachPacketSendCounts = 1;

      			 // In this loop sec counts seconds. The cap is (120000 - 30000) / 1000 = 90, so
      			 // the loop breaks once sec reaches 91.
      			 sec = 0;
      			 do{
      				try {
      					Thread.sleep(1000);
          				sec++;

          				if((TEST_AP_TIMEOUT - timeout) / 1000 - sec < 0)
          					break;

      				} catch (InterruptedException e) {
      					e.printStackTrace();
      					break;
      				}
      			}while (!bConfiging);

      			 
      			 // Reset to true before rtk_sc_stop() so a later run starts from the same state. Once
      			 // the screen is destroyed, the library is already torn down.
      			 bConfiging = true;
      			 if(!bDestroy)
      			 	simpleConfig.rtk_sc_stop();
      		}
      	}
        else
        {
            // 当前运行在子线程，需切回主线程显示提示
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BindR001Activity.this, "Allocating IP, please wait a moment",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    //调整设备时机
    private void tuneDeviceTiming()
    {   
    	 // Overrides the packet interval by manufacturer and model from Build, and devices not
    	 // listed keep the current values. The link-speed check runs last, so on a link faster
    	 // than 78 Mbps its values (profile 100 ms, packets 15 ms) replace any model setting.
    	 if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
         	if(Build.MODEL.equalsIgnoreCase("G9008")){
         		SCLibrary.PacketSendTimeIntervalMs = 10; 
         	}else if(Build.MODEL.contains("SM-G9208")){
         		SCLibrary.PacketSendTimeIntervalMs = 10; 
         	}else if(Build.MODEL.contains("N900")){
         		SCLibrary.PacketSendTimeIntervalMs = 5; 
         	}else if(Build.MODEL.contains("SM-N910U")){
         		SCLibrary.PacketSendTimeIntervalMs = 5; 
         	}
         }else if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
         	if(Build.MODEL.equalsIgnoreCase("MI 4W")){
         		SCLibrary.PacketSendTimeIntervalMs = 5; 
         	}
         }else if (Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
         	if(Build.MODEL.indexOf("Xperia") > 0){
         		SCLibrary.PacketSendTimeIntervalMs = 5;  
         	}
         }else  if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
         	if(Build.MODEL.indexOf("GEM-702L") > 0){
         		SCLibrary.PacketSendTimeIntervalMs = 10; 
         	}else{
         		SCLibrary.PacketSendTimeIntervalMs = 5; 
         	}
         }
    	 
    	 
    	 
    	 if (((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getLinkSpeed() > 78) {
         	SCLibrary.ProfileSendTimeIntervalMs = 100; 
             SCLibrary.PacketSendTimeIntervalMs = 15;
         }
    }

    /**
     * 发送UDP绑定请求
     *
     * @param secret 设备密钥
     */
    private void sendBindRequest(String secret){
        // Builds a JSON body with the serial, the encrypted lock password, the bind transaction
        // and the current time. disableHtmlEscaping keeps characters such as '=' in the Base64
        // text literal instead of turning them into escape sequences.
        EncryptNative nt = new EncryptNative();

        Map<String,String> unselMap = new HashMap<>();

        // The lock password is encrypted with the serial and the device secret, so sn must already
        // be set by handleScanResult.
        String lockPwd = EncryptNative.Base64Encode(EncryptNative.EncryptCommon(this.lockPwd,sn,secret));

        unselMap.put("sn",sn);
        unselMap.put("lockPwd",lockPwd);
        unselMap.put("bindTransaction",bindTransaction);
        unselMap.put("time",""+System.currentTimeMillis());
        String body = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(unselMap);
        // Sending runs on its own thread because AckSender sleeps between tries.
        AckSender ackSender = new AckSender(body);
        ackSender.start();
    }

    /**
     * Reads the 64 bytes starting at offset 16 of the packet as JSON text. A reply whose "cid"
     * differs from the current serial is ignored, and otherwise "upwd" becomes the result. A
     * packet shorter than 80 bytes or text that is not JSON throws inside the try, which leaves
     * ackResult at 2.
     */
    private void parseAckPacket(byte[] packet)
    {
        try {
            if (ackResult == 2) {
                byte[] temp = new byte[64];
                System.arraycopy(packet, 16, temp, 0, 64);
                String str = new String(temp);
                JSONObject json = new JSONObject(str);
                int upwd = json.getInt("upwd");
                String cid = json.getString("cid");
                if (!cid.equals(sn))
                return;
                ackResult = upwd; 
                if(ackResult == 0){
                    ToastUtils.showToast(this,"配置设备成功");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //循环发送绑定请求，等待设备应答
	class AckSender extends Thread
	{
		public AckSender(String payload){
			this.payload=payload;
		}

		/**
		 * Sends to deviceIp up to 10 times, 500 ms apart, and checks ackResult after each send. 0
		 * posts message 0 and a negative value posts message 1. If all 10 tries pass without
		 * either, for example when upwd was 1, failure is posted. A send that throws still uses up
		 * one try.
		 */
		public void run()
		{
			ackResult = 2;
			for (int i = 0; i < 10; i++)
			{
				try {
					simpleConfig.rtk_sc_send_control_packet(payload.getBytes(), deviceIp);
					sleep(500);

					if(ackResult == 0){
						sleep(500);
						resultHandler.sendEmptyMessage(0);
						return;
					}else if(ackResult < 0){
						sleep(500);
						resultHandler.sendEmptyMessage(1);
						return;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			resultHandler.sendEmptyMessage(1);
		}
		public String payload;
	}

    /**
     * Created on the main thread, so messages from AckSender are handled there. Either outcome
     * first cancels the timeout ticker.
     */
    Handler resultHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler.removeCallbacks(runnable);//有结果返回时停止超时计时
            time = 0;
            switch (msg.what){
            	case 0://成功
                    simpleConfig.rtk_sc_stop();
                	configHelper.accelerate();

                    // Device type "2" goes to the forced-bind URL with a sign made from serial,
                    // token and secret. Any other type goes to the activation URL with the stored
                    // phone number. onEventMainThread handles the reply by matching the URL tag.
                    if(!SignUtils.isBlank(deviceType) && deviceType.equals("2")){
                        HttpHelper.post2(BindR001Activity.this, AppConfig.forceBindUrl,"token",token,"bindTransaction",bindTransaction,"sn",sn,"sign", SignUtils.generateSign(sn,token,secret));

                    }else{
                        HttpHelper.post2(BindR001Activity.this, AppConfig.activateDeviceUrl,"telephone", PrefUtils.getString2(BindR001Activity.this,"myPhone",""),"bindTransaction",bindTransaction, "appId","YOUR_APP_ID","sn",sn);
                    }
                	
                	break;
            	case 1://失败
            		configHelper.stop();
            		handler.removeCallbacks(runnable);
            		time = 0;
            		ToastUtils.showToast(BindR001Activity.this,getString(R.string.bind_fail));
            		finish();	
            		break;
            }
        }
    };
    
    /**事件处理类*/
    private class SimpleConfigHandler extends Handler
    {
        /**
         * Handles library messages on the main thread by code. 0 means scan results are ready, 4
         * carries a reply packet in obj and -1 stops the library. The other codes listed are only
         * logged or shown.
         */
        @Override
         public void handleMessage(Message msg) {
        	      switch (msg.what) {

				case -2:
                    SLog.i("DiscoverACK");
					break;

				case -1:
					simpleConfig.rtk_sc_stop();
				break;

				case 0:
					// Setting this first releases Configure's wait loops before the results are
					// handled.
					bConfiging = true;
					handleScanResult();
				break;

				case 3:
                    SLog.i("DelProfACK");
				break;
                case 4:

                    SLog.i("RenameDevACK");
                    parseAckPacket((byte[])(msg.obj));
                    break;

				case 6:
                    Toast.makeText(BindR001Activity.this, "CfgSuccessACKFinish", Toast.LENGTH_LONG).show();
                    break;

				}
    	}
    }

    /**解析SDK扫描函数返回的数据*/
    private void handleScanResult(){
		// Stops the library and reads its list of connected stations, each a map with keys such as
		// "Name", "MAC", "IP" and "Type". A count of zero is treated as failure and closes the
		// screen.
		binding=false;
		bScanning=false;
		simpleConfig.rtk_sc_stop();

        List<HashMap<String,Object>> mScannedResults=new ArrayList<HashMap<String,Object>>();
	
        boolean []bFlagDevices;

        int deviceCount=simpleConfig.rtk_sc_get_connected_sta_num();//wifi网络中本地设备数

        simpleConfig.rtk_sc_get_connected_sta_info(mScannedResults);

	
		bFlagDevices = new boolean[deviceCount];
        Arrays.fill(bFlagDevices, true);
                
        if(deviceCount > 0)
        {
            String[] soffice=new String[deviceCount];
            for(int i=0;i<deviceCount;i++){
                deviceSlots[i].setNumber(1);
                // A station without a name is titled by its MAC address.
                if(mScannedResults.get(i).get("Name") == null){
                    deviceSlots[i].setTitle((String)mScannedResults.get(i).get("MAC"));
                }else{
                    deviceSlots[i].setTitle((String)mScannedResults.get(i).get("Name"));
                }


                deviceSlots[i].setSummary((String)mScannedResults.get(i).get("MAC"));
                //IP地址
                deviceSlots[i].setSubtitle((String)mScannedResults.get(i).get("IP"));
                soffice[i] = deviceSlots[i].getTitle();
            }

            // With exactly one station the title is split into the device type (character 0), the
            // 12-character serial (characters 1 to 12) and the secret (everything from index 14),
            // skipping index 13. A title shorter than 14 characters throws.
            if(soffice.length == 1)
            {
                deviceIp = mScannedResults.get(0).get("IP").toString();

                deviceType = soffice[0].substring(0,1);//取首位字符串

                sn = soffice[0].substring(1,13);//取SN字符串

                secret = soffice[0].substring(14);//取密钥字符串

                //绑定锁设备，先发送UDP绑定请求包
                sendBindRequest(secret);

            }else if(soffice.length > 1){
                // With several stations the title has no type prefix: the serial is characters 0
                // to 11, the secret starts at index 13 and the type comes from "Type". With a
                // cached serial, a bind request is sent for each title containing it, and none is
                // sent if nothing matches. Without one, the first station is used.
                if(!SignUtils.isBlank(cachedSn)){
                    for(int q = 0;q < soffice.length;q++){
                        if(soffice[q].contains(cachedSn)){
                            deviceType = mScannedResults.get(q).get("Type").toString();

                            deviceIp = mScannedResults.get(q).get("IP").toString();

                            sn = soffice[q].substring(0,12);

                            secret = soffice[q].substring(13);

                            //绑定锁设备，先发送UDP绑定请求包
                            sendBindRequest(secret);
                        }
                    }
                }else{//多个SN时，默认取列表第一个
                    deviceType = mScannedResults.get(0).get("Type").toString();

                    deviceIp = mScannedResults.get(0).get("IP").toString();

                    sn = soffice[0].substring(0,12);

                    secret = soffice[0].substring(13);

                    //绑定锁设备，先发送UDP绑定请求包
                    sendBindRequest(secret);
                }
           }
        }else{
            ToastUtils.showToast(BindR001Activity.this,getString(R.string.bind_fail));
            configHelper.stop();
            finish();
        }
    }


    /**
     * Counts failed replies from the activation or forced-bind request.
     */
    int activateRetries = 0;
    /**
     * EventBus 获取事件
     * @param resultEvent 传过来的事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ResultEvent resultEvent){
        // Handles two kinds of event: server replies tagged with one of the two bind URLs, and
        // simulated progress tagged "percent".
        String result = resultEvent.getMsg();
        String tag = resultEvent.getTag();
        if(tag.equals(AppConfig.activateDeviceUrl) || tag.equals(AppConfig.forceBindUrl)){
            if(result.equals("error")){
               // Errors one to five each send the same request again after 2 seconds, so at most
               // six requests are made. A sixth error reports failure and closes the screen.
               if(activateRetries==5)
               {
                   ToastUtils.showToast(BindR001Activity.this,getString(R.string.bind_fail));
                   finish();
               }
               else
               {
                   activateRetries++;
                   SLog.i("激活次数："+ activateRetries+ DateUtils.getCurrentCompactTimestamp());

                   handler.postDelayed(new Runnable() {
                       @Override
                       public void run() {
                           if(tag.equals(AppConfig.activateDeviceUrl)){
                               HttpHelper.post2(BindR001Activity.this, AppConfig.activateDeviceUrl,"telephone", PrefUtils.getString2(BindR001Activity.this,"myPhone",""),"bindTransaction",bindTransaction, "appId","YOUR_APP_ID","sn",sn);
                           }else if(tag.equals(AppConfig.forceBindUrl)){
                               HttpHelper.post2(BindR001Activity.this, AppConfig.forceBindUrl,"token",token,"bindTransaction",bindTransaction,"sn",sn,"sign", SignUtils.generateSign(sn,token,secret));
                           }
                       }
                   }, 2000);
               }


            }else{
                // Success sets the display to 100% whatever the simulator last showed.
                tvPercent.setText("100%");

                ToastUtils.showToast(BindR001Activity.this,getString(R.string.bind_success));
                // The MQTT service, started by MainActivity, may not be running yet.
                if(MqttPushService.getInstance()!=null && MqttPushService.getInstance().client.isConnected()){//如果当前的MQTT服务还在正常连接
                    if(sn.startsWith("cx")){//如果SN以"cx"开头
                        MqttPushService.getInstance().addPeer(sn);
                    }
                }
                finish();
            }
        }else if(tag.equals("percent")){
            // Shows the simulated percentage as text, such as "42%".
            tvPercent.setText(result);

        }
    }

    @Override
    protected void onStop() {
        // Leaving the screen cancels the timeout. The ticker is posted only in onCreate, so it
        // does not start again when the screen comes back.
        super.onStop();
        handler.removeCallbacks(runnable);
        time = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered first, so late HTTP or progress events no longer reach the closing screen.
        EventBus.getDefault().unregister(this);
        // Ends Configure()'s wait loops, so its thread stops before it uses the library again.
        bDestroy=true;
        bConfiging=true;
        simpleConfig.rtk_sc_exit();

        // Shared config values are cleared so a later bind starts without this screen's network
        // name, password or lock secret.
        ConfigHolder.ssid = null;
        ConfigHolder.lockSecret = null;
        ConfigHolder.password = null;

        if (ToastUtils.toast != null){
            ToastUtils.toast=null;
        }
    }
}

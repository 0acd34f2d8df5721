/*
 * Shows the user's bound devices on the home screen and keeps their network state current. Each
 * resume or pull-to-refresh posts a bound-device request through HttpHelper, and the reply comes
 * back as a tagged ResultEvent. parseDeviceList filters the reply into deviceList, caches it in
 * PrefUtils, rebuilds the adapter, asks each device for its network state through JfgAppCmd and
 * then opens a login session. Later EventBus events carry the state replies, which update the
 * shared AppConfig.deviceSettings map and the "onlineCache" pref. A device id list that arrives
 * after that login triggers unbinding of any id the server list lacks.
 */
package com.sollabex.zja.smart.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.BindStep0Activity;
import com.sollabex.zja.smart.activity.DeviceManagerActivity;
import com.sollabex.zja.smart.activity.SplashActivity;
import com.sollabex.zja.smart.adapter.DeviceListAdapter;
import com.sollabex.zja.smart.application.MyApplication;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.data.DeviceData.DeviceList;
import com.sollabex.zja.smart.event.DPNet;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.sollabex.zja.smart.util.keyboard.LocationStateUtils;
import com.talririo.entity.jniCall.JFGDPMsg;
import com.talririo.entity.jniCall.JFGDevice;
import com.talririo.entity.jniCall.JFGResult;
import com.talririo.entity.jniCall.RobotoGetDataRsp;
import com.talririo.ex.JfgException;
import com.talririo.jfgapp.jni.JfgAppCmd;
import com.talririo.utils.JfgMsgPackUtils;
import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.superlog.SLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Shows the device list and first-run guide, and reacts to EventBus events from the HTTP layer and
 * JfgAppCmd. Handlers run on the main thread, so the shared fields are only touched there, except
 * for the snapshot read in onResume.
 */
public class HomeFragment extends Fragment {

    Activity activity;
    View rootView;

    private LinearLayout noBindLayout;
    private ImageView addButton;
    private ListView deviceListView;
    private SmartRefreshLayout refreshLayout;

    private DeviceData deviceData;
    /**
     * Unfiltered list from the last parsed server reply; only read inside parseDeviceList.
     */
    private ArrayList<DeviceList> deviceDataList;
    /**
     * Filtered list that is displayed and handed to the adapter, the click and scroll listeners,
     * unbindStaleDevices and onStop. onResume replaces it with the cached copy, and
     * parseDeviceList clears and refills that same instance.
     */
    private ArrayList<DeviceList> deviceList;
    private DeviceList selectedDevice;

    Gson gson;
    /**
     * Ids from the latest JFGDevice[] event; it is null until the first such event arrives.
     */
    ArrayList<String> deviceUuids;
    /**
     * JSON of per-device network state, read in onResume and passed to each new adapter.
     */
    String onlineCache;
    DeviceListAdapter deviceAdapter;
    PopupWindow guidePopup;
    boolean guideShown;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        //注册事件接收
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // The "isGuide" flag is written as soon as the guide first shows, so the guide appears
        // once per install.
        guideShown = PrefUtils.getBoolean2(activity, "isGuide", false);
        if (!guideShown) {
            // Dims the whole activity window until the popup's dismiss listener restores full
            // opacity.
            setWindowAlpha(0.3f);
            showGuidePopup();
        }

        gson = new Gson();
        //初始化views
        initViews();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-fetches the icon data on every start; only a successful reply replaces the stored
        // copy.
        loadDeviceIcons();
    }

    @Override
    public void onResume() {
        super.onResume();
        //从缓存中获取数据
        deviceList = (ArrayList<DeviceList>) PrefUtils.getObject(activity, "deviceList");
        onlineCache = PrefUtils.getString2(activity, "onlineCache", "");

        if (deviceList != null) {
            deviceAdapter = new DeviceListAdapter(activity, deviceList, "home", onlineCache);
            deviceListView.setAdapter(deviceAdapter);
            // The thread iterates a copy so that parseDeviceList can clear and refill deviceList
            // on the main thread at the same time.
            final ArrayList<DeviceList> snapshot = new ArrayList<>(deviceList);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    queryRobotStates(snapshot);
                }
            }).start();
        }
        // Always refreshes from the server. The reply arrives in onEventMainThread(ResultEvent)
        // tagged with this URL, or with "getDeviceError" on failure.
        HttpHelper.post2(activity, AppConfig.getBindDevExUrl, "project", "1","token", PrefUtils.getString2(activity, "token", ""));
    }


    //是否向云端获取了登录
    boolean loginRequested = false;

    /**
     * Reads the stored id and token, then asks JfgAppCmd to open a login. The flag is set even
     * when the call throws, so cleanup can still run on a later device event.
     */
    private void openLoginSession() {
        String syToken = PrefUtils.getString2(activity, "syToken", "");
        String syId = PrefUtils.getString2(activity, "syID", "");
        try {
            JfgAppCmd.getInstance().openLogin(0, syId, syToken, 5);
        } catch (JfgException e) {
            e.printStackTrace();
        }
        loginRequested = true;
    }

    private void initViews() {

        //未绑定设备时的布局
        noBindLayout = (LinearLayout) rootView.findViewById(R.id.ll_noBind);
        addButton = (ImageView) rootView.findViewById(R.id.iv_add);//添加设备按钮
        deviceListView = (ListView) rootView.findViewById(R.id.lv_device);
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.refreshLayout);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /**
             * Callback method to be invoked when an item in this AdapterView has
             * been clicked.
             * <p>
             * Implementers can call getItemAtPosition(position) if they need to access
             * the data associated with the selected item.
             *
             * @param parent   The AdapterView where the click happened.
             * @param view     The view within the AdapterView that was clicked (this
             *                 will be a view provided by the adapter)
             * @param position The position of the view in the adapter.
             * @param id       The row id of the item that was clicked.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes deviceList, which is the same list the adapter holds. The
                // device is also saved under "device" for other screens.
                Intent intent = new Intent(activity, DeviceManagerActivity.class);
                intent.putExtra("device", deviceList.get(position));
                PrefUtils.putObject(activity, "device", deviceList.get(position));
                startActivity(intent);
            }
        });

        // Both views share one listener that branches on the view id.
        noBindLayout.setOnClickListener(itemClickListener);
        addButton.setOnClickListener(itemClickListener);

        // The header and footer are tinted with the same colour; stopRefreshing ends whichever
        // animation is running once a result or the final failure arrives.
        refreshLayout.setRefreshHeader(new ClassicsHeader(activity));
        refreshLayout.getRefreshHeader().setPrimaryColors(activity.getResources().getColor(R.color.login_edit));
        refreshLayout.setRefreshFooter(new ClassicsFooter(activity));
        refreshLayout.getRefreshFooter().setPrimaryColors(activity.getResources().getColor(R.color.login_edit));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                //从网络上获取数据
                HttpHelper.post2(activity, AppConfig.getBindDevExUrl, "project", "1","token", PrefUtils.getString2(activity, "token", ""));
            }
        });

        deviceListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (deviceList != null) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        // When scrolling comes to rest, the state is re-queried on the main thread
                        // for the current list. onResume does the same on a worker thread.
                        queryRobotStates(deviceList);
                        SLog.i("onScrollStateChanged" + scrollState);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * GET with a 5-second connect timeout over an SSL context built for this activity. If that
     * context can't be built, no request is sent.
     */
    private void loadDeviceIcons() {
        RequestParams params = new RequestParams(AppConfig.getDevImgUrl);
        params.setConnectTimeout(5 * 1000);
        SSLContext sslContext = SslContextUtils.createSslContext(activity);
        if (sslContext == null) {
            if (AppConfig.isDebug) Log.d("ssl", "ssl error");
            return;
        }
        params.setSslSocketFactory(sslContext.getSocketFactory());

        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    // Only a reply whose "code" is 0 replaces the stored "devIcon" text, and the
                    // whole raw reply is stored. Other codes or unparsable JSON keep the previous
                    // value.
                    if (code == 0) {
                        PrefUtils.putString(activity, "devIcon", result);
                    }
                } catch (JSONException e) {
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateDevs(JFGDevice[] devs) throws JfgException {
        deviceUuids = new ArrayList<>();
        SLog.i("update devs" + System.currentTimeMillis());
        for (JFGDevice dev : devs) {
            deviceUuids.add(dev.uuid);
        }
        if (deviceList != null && loginRequested) {
            unbindStaleDevices();
        }

        PrefUtils.putInt(activity, "uuid", deviceUuids.size());
    }

    /**
     * Set after a delete succeeds, so the next parse saves the new first device as "device".
     */
    boolean deviceChanged = false;

    /**
     * Counts consecutive list-fetch failures; see the retry logic in the ResultEvent handler.
     */
    int retryCount = 0;//获取数据失败重试次数

    // 接受jni事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResult(JFGResult systemEvent) throws JfgException {
        JFGResult jfg = systemEvent;
        switch (jfg.event) {
            case 2:// 获取绑定信息
                if (jfg.code == 0) {

                } else {
                    if (jfg.code == 162) {
                        showAlert("expired");
                    }
                }
                break;

            case 4://解绑设备
                SLog.i("unbind dev result: " + jfg.code);
                if (jfg.code == 0) {

                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ResultEvent event) {
        String msg = event.getMsg();
        String tag = event.getTag();
        if (tag.equals(AppConfig.getBindDevExUrl)) {//获取绑定设备列表请求成功
            retryCount = 0;
            PrefUtils.putString(activity, "deviceData", msg);
            parseDeviceList(msg);//解析返回的设备列表
            stopRefreshing();
        } else if (tag.equals("getDeviceError")) {//获取绑定设备列表失败
            // The retry counter is a field, not local. Failures 1 to 4 in a row each send a new
            // request; the 5th only stops the refresh animation. A success resets the count.
            retryCount++;
            if(retryCount < 5){
                HttpHelper.post2(activity, AppConfig.getBindDevExUrl, "project", "1", "token", PrefUtils.getString2(activity, "token", ""));
            }else {
                stopRefreshing();
            }
        } else if (tag.equals(AppConfig.deleteBindUrl)) {//删除设备成功
            // After a delete, the app-wide bind state is reset and the list is fetched again. The
            // deviceChanged flag then makes the next parse pick a new default device.
            MyApplication.bindState = "0";
            //删除设备之后，调用获取绑定设备接口
            HttpHelper.post2(activity, AppConfig.getBindDevExUrl, "project", "1", "token", PrefUtils.getString2(activity, "token", ""));
            deviceChanged = true;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent event1) {
        String msg = event1.getMsg();
        String tag = event1.getTag();
        if (tag.equals("ok") && deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Finishes the refresh or load-more animation, whichever is active; when neither is active it
     * does nothing.
     */
    public void stopRefreshing() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        } else if (refreshLayout.isLoading()) {
            refreshLayout.finishLoadmore();
        }
    }

    /**
     * 监控设备网络状态
     * @param deviceList
     */
    public void queryRobotStates(ArrayList<DeviceList> deviceList) {
        for (int i = 0; i < deviceList.size(); i++) {
            ArrayList<JFGDPMsg> pack = new ArrayList<>();
            //201网络状态信息节点
            pack.add(new JFGDPMsg(201, 0L));
            try {
                JfgAppCmd.getInstance().robotGetData(deviceList.get(i).getSn(), pack, 1, false, 0);
            } catch (JfgException e) {
                e.printStackTrace();
            }
        }
    }

    //获取远端设备network state
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnRobotGetDataRsp(RobotoGetDataRsp data) throws IOException {
        // Replies are dropped while the fragment isn't resumed, so off-screen replies leave the
        // state map and cache unchanged.
        if (!this.isResumed()) {
            return;
        }
        if (data.map != null) {
            //属性集合
            for (Map.Entry<Integer, ArrayList<JFGDPMsg>> entry : data.map.entrySet()) {
                if (201 == entry.getKey()) { // state
                    if (entry.getValue() == null || entry.getValue().isEmpty()) {
                        continue;
                    }
                    // Only the first value is decoded. Its net field is stored under the reply's
                    // identity in the app-wide deviceSettings map, replacing any earlier state for
                    // that device.
                    DPNet msg = JfgMsgPackUtils.unpack(entry.getValue().get(0).packValue, DPNet.class);
                    AppConfig.deviceSettings.put(data.identity, msg.net);
                }
            }
        }
        //设备网络状态
        String serNet = gson.toJson(AppConfig.deviceSettings);
        if (!PrefUtils.getString2(activity, "onlineCache", "").equals(serNet)) {
            SLog.i("onlineCache:" + serNet);
            PrefUtils.putString(activity, "onlineCache", serNet);
            if (deviceAdapter != null) {
                deviceAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 解析设备列表
     *
     * @param json
     */
    private void parseDeviceList(String json) {
        //Json解析
        deviceData = gson.fromJson(json,DeviceData.class);
        deviceDataList = deviceData.getData();
        if (deviceDataList != null) {
            if (deviceList == null) {
                deviceList = new ArrayList<>();
            } else {
                // The list is cleared in place, so an adapter already holding this instance sees
                // the new contents.
                deviceList.clear();
            }
            for (int i = 0; i < deviceDataList.size(); i++) {
                //此服务端设备正常状态为1
                if (deviceDataList.get(i).getBindState().equals("1") && !deviceDataList.get(i).getSn().startsWith("zt")) {
                    deviceList.add(deviceDataList.get(i));
                }
            }

            EventBus.getDefault().post(new MsgEvent("success", "getDevice"));
            PrefUtils.putObject(activity, "deviceList", deviceList);

            // Example: after deleting A1 from [A1, C3], the next reply yields [C3], so C3 becomes
            // the saved "device". If the list comes back empty, the old value stays.
            if (deviceChanged) {
                if (deviceList.size() > 0) {
                    PrefUtils.putObject(activity, "device", deviceList.get(0));
                }
                deviceChanged = false;
            }

            if (deviceList.size() > 0) {
                deviceListView.setVisibility(View.VISIBLE);
                deviceAdapter = new DeviceListAdapter(activity, deviceList, "home",onlineCache);
                deviceListView.setAdapter(deviceAdapter);
                // A new adapter is built on every successful parse, and the state query starts at
                // once on the main thread.
                queryRobotStates(deviceList);
            } else {
                deviceListView.setVisibility(View.INVISIBLE);
                PrefUtils.putObject(activity, "deviceList", null);
            }
        } else {
            deviceListView.setVisibility(View.INVISIBLE);
            PrefUtils.putObject(activity, "deviceList", null);
        }
        SLog.i("GET_BIND_DEV_EX" + System.currentTimeMillis());
        openLoginSession();
    }

    /**
     * Unbinds each id reported by JfgAppCmd that is not an sn in deviceList. Example: server list
     * [A, B] with reported ids [A, C] unbinds only C. The flag is reset first, so another device
     * event does not repeat the cleanup until the next parse.
     */
    private void unbindStaleDevices() {
        loginRequested = false;
        List<String> devices = new ArrayList<>();
        for (int i = 0; i < deviceList.size(); i++) {
            devices.add(deviceList.get(i).getSn());
        }

        for (String uuid : deviceUuids) {
            if (!devices.contains(uuid)) {
                try {
                    int result = JfgAppCmd.getInstance().unBindDevice(uuid);
                    SLog.i("删除5A");
                    // A result of 0 marks the app-wide bind state as "0". Non-zero results and
                    // exceptions only reach the log.
                    if (result == 0) {
                        MyApplication.bindState = "0";
                    }
                } catch (JfgException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the "set" + sn value for every listed device on each stop, so those per-device
        // values last only while the screen is active.
        if (deviceList != null) {
            for (int i = 0; i < deviceList.size(); i++) {
                PrefUtils.putString(activity, "set" + deviceList.get(i).getSn(), "");
            }
        }
    }

    /**
     * 显示新手引导弹窗
     */
    private void showGuidePopup() {
        // A focusable popup that closes when iv_atten is tapped. Closing it in any way runs the
        // dismiss listener, which restores the window's opacity.
        View contentView = LayoutInflater.from(activity).inflate(R.layout.pop_layout, null);
        guidePopup = new PopupWindow(contentView,
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        guidePopup.setTouchable(true);

        ImageView iv_atten = (ImageView) contentView.findViewById(R.id.iv_atten);
        iv_atten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guidePopup.dismiss();
            }
        });

        guidePopup.setTouchInterceptor(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("mengdd", "onTouch : ");
                // Returning false lets every touch reach the popup's normal handling.
                return false;
            }
        });
        WindowManager manager = activity.getWindowManager();
        int screenWidth = manager.getDefaultDisplay().getWidth();
        manager.getDefaultDisplay().getHeight();
        // The horizontal offset is one seventh of the screen width: 1080 px gives 154 px, and the
        // popup sits 50 px higher than directly below the anchor.
        int x = screenWidth / 7;
        // The anchor is looked up in the host activity's layout, not in this fragment's view.
        guidePopup.showAsDropDown(activity.findViewById(R.id.rb_homePager), x, -50);
        guidePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
        guidePopup.update();
        PrefUtils.putBoolean(activity, "isGuide", true);
    }

    /**
     * The dialog can't be cancelled, so the user has to press OK. With "expired" it logs out,
     * opens the splash screen and finishes all activities. With "openGps" it opens the system
     * location settings. Any other tag shows only the title.
     */
    private void showAlert(final String tag) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(activity.getString(R.string.attention));
        if (tag.equals("expired")) {
            alertDialog.setMessage(activity.getString(R.string.login_again));
        } else if (tag.equals("openGps")) {
            alertDialog.setMessage(activity.getString(R.string.open_gps));
        }
        alertDialog.setNegativeButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (tag.equals("expired")) {
                    Intent intent = new Intent();
                    AppConfig.logout2(activity);
                    intent.setClass(activity, SplashActivity.class);
                    activity.startActivity(intent);
                    MyApplication.getInstance().finishAllActivities();
                } else if (tag.equals("openGps")) {
                    Intent intent1 = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    intent1.putExtra("extra_prefs_show_button_bar", true);
                    intent1.putExtra("extra_prefs_set_back_text", getString(R.string.back));
                    intent1.putExtra("extra_prefs_set_next_text", getString(R.string.finish));
                    activity.startActivity(intent1);
                }
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Changes the opacity of the whole activity window, not just this fragment's view.
     */
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    //Item点击监听器
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            switch (v.getId()) {
                //添加设备按钮
                case R.id.iv_add:
                    intent.setClass(activity, BindStep0Activity.class);
                    intent.putExtra("type", "bind");
                    startActivity(intent);
                    break;

                //没有绑定设备
                case R.id.ll_noBind:
                    boolean isOpen = LocationStateUtils.isGpsOpen(activity);
                    SLog.i("isOpen:" + isOpen);
                    if (isOpen) {
                        intent.setClass(activity, BindStep0Activity.class);
                        intent.putExtra("type", "bind");
                        startActivity(intent);
                    } else {
                        showAlert("openGps");
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        //解注册
        EventBus.getDefault().unregister(this);
    }
}

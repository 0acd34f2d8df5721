/*
 * Shows the signed-in user's profile page: the avatar, nickname and a large header image, plus
 * rows that each open another screen or a system setting. When the view is built, the profile JSON
 * cached in preferences under "userInfoData" is shown at once. Each onStart then posts the stored
 * token to the user-info URL; on code 0 it caches the fresh JSON and renders it through the same
 * showUserInfo path. The header image is looked up in two bitmap caches keyed by the icon URL. On
 * a miss, a background thread downloads it and hands it to the handler, which processes it, shows
 * it and fills both caches.
 */
package com.sollabex.zja.smart.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.activity.AboutActivity;
import com.sollabex.zja.smart.activity.BindStep0Activity;
import com.sollabex.zja.smart.activity.DeviceListActivity;
import com.sollabex.zja.smart.activity.Feedback2Activity;
import com.sollabex.zja.smart.activity.HelpActivity;
import com.sollabex.zja.smart.activity.LocalFileActivity;
import com.sollabex.zja.smart.activity.MainActivity;
import com.sollabex.zja.smart.activity.NetTestActivity;
import com.sollabex.zja.smart.activity.PersionActivity;
import com.sollabex.zja.smart.activity.SystemSettingActivity;
import com.sollabex.zja.smart.activity.WXCodeActivity;
import com.sollabex.zja.smart.data.UserInfoData;
import com.sollabex.zja.smart.util.image.BitmapCache;
import com.sollabex.zja.smart.util.image.BitmapFetcher;
import com.sollabex.zja.smart.util.image.BitmapLoader;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.BitmapUtil;
import com.sollabex.zja.smart.util.ErrorHandler;
import com.sollabex.zja.smart.util.PermissionUtil;
import com.sollabex.zja.smart.util.AutoStartUtil;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.sollabex.zja.smart.view.NoScrollViewPager;
import com.google.gson.Gson;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MeFragment extends Fragment implements View.OnClickListener {

    Activity activity;
    View rootView;
    private RelativeLayout topLayout;
    private ImageView topImage;
    private ImageView iconImage;
    private TextView nickText;
    private TextView backText;
    private LinearLayout deviceListLayout;
    private LinearLayout settingLayout;
    private RelativeLayout helpLayout;
    private RelativeLayout wifiLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout permissionLayout;
    private RelativeLayout autoLayout;
    private RelativeLayout weixinLayout;
    private RelativeLayout signalLayout;
    private RelativeLayout localLayout;
    private RelativeLayout guideLayout;

    /**
     * Two caches keyed by icon URL: getBitmap reads diskCache first and falls back to memoryCache,
     * and the handler writes every processed header bitmap into both.
     */
    BitmapFetcher memoryCache;
    BitmapCache diskCache;

    Gson gson;

    /**
     * Marker put in Message.arg1 by the loader thread so handleMessage can tell which kind of
     * result has arrived.
     */
    protected static final int ICON_LOADED = 1;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view, both caches and Gson must exist before initViews runs, because initViews may
        // call showUserInfo, which uses gson and the caches.
        rootView = inflater.inflate(R.layout.fragment_me, container, false);
        memoryCache = new BitmapFetcher();
        diskCache = new BitmapCache();
        gson = new Gson();
        initViews();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the profile is refreshed each time the page comes back, after
        // the cached copy shown in onCreateView.
        fetchUserInfo();
    }

    private void initViews() {
        topLayout = (RelativeLayout) rootView.findViewById(R.id.rl_top);
        topImage = (ImageView) rootView.findViewById(R.id.iv_top);
        iconImage = (ImageView) rootView.findViewById(R.id.iv_icon);
        nickText = (TextView) rootView.findViewById(R.id.tv_nick);
        backText = (TextView) rootView.findViewById(R.id.tv_back);
        deviceListLayout = (LinearLayout) rootView.findViewById(R.id.ll_deviceList);
        settingLayout = (LinearLayout) rootView.findViewById(R.id.ll_setting);
        helpLayout = (RelativeLayout) rootView.findViewById(R.id.rl_help);
        wifiLayout = (RelativeLayout) rootView.findViewById(R.id.rl_wifi);
        aboutLayout = (RelativeLayout) rootView.findViewById(R.id.rl_about);
        permissionLayout = (RelativeLayout) rootView.findViewById(R.id.rl_permission);
        autoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_auto);
        weixinLayout = (RelativeLayout) rootView.findViewById(R.id.rl_weixin);
        signalLayout = (RelativeLayout) rootView.findViewById(R.id.rl_signal);
        localLayout = (RelativeLayout) rootView.findViewById(R.id.rl_local);
        guideLayout = (RelativeLayout) rootView.findViewById(R.id.rl_guide);

        // Last successful user-info response, saved by fetchUserInfo; the empty default means
        // nothing is cached yet, and the views keep their layout defaults.
        String userInfo = PrefUtils.getString2(activity, "userInfoData", "");
        topLayout.setOnClickListener(this);
        deviceListLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        wifiLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        backText.setOnClickListener(this);
        permissionLayout.setOnClickListener(this);
        autoLayout.setOnClickListener(this);
        weixinLayout.setOnClickListener(this);
        signalLayout.setOnClickListener(this);
        localLayout.setOnClickListener(this);
        guideLayout.setOnClickListener(this);

        if (!SignUtils.isBlank(userInfo)) {
            showUserInfo(userInfo);
        }
    }

    /**
     * Last parsed profile, replaced on every showUserInfo call.
     */
    UserInfoData userInfo;

    /**
     * Parses a full user-info response and fills the views; the JSON must contain a data object,
     * since getData() is dereferenced without a check. A blank icon URL gives the default avatar
     * and the default header background. Otherwise the avatar is bound by URL, the URL is saved
     * under "icon", and the header comes from cache or from a background load.
     */
    private void showUserInfo(String json) {
        userInfo = gson.fromJson(json, UserInfoData.class);

        if (SignUtils.isBlank(userInfo.getData().getIcon())) {
            iconImage.setImageResource(R.drawable.default_user_icon);
        } else {
            x.image().bind(iconImage, userInfo.getData().getIcon());
            PrefUtils.putString(activity, "icon", userInfo.getData().getIcon());
        }
        nickText.setText(userInfo.getData().getNickname());

        if (!SignUtils.isBlank(userInfo.getData().getIcon())) {//加载大图

            // On a hit, getBitmap is called a second time for the same key; on a miss, loadIcon
            // fills the caches so a later call finds the bitmap.
            if (getBitmap(userInfo.getData().getIcon()) == null) {
                loadIcon(userInfo.getData().getIcon());
            } else {
                topImage.setImageBitmap(getBitmap(userInfo.getData().getIcon()));
            }
        } else {
            topImage.setBackgroundResource(R.drawable.me_top);
        }
    }

    @Override
    public void onClick(View v) {
        // One empty Intent serves every branch; each branch sets its own target class and extras
        // before starting it.
        Intent intent = new Intent();
        switch (v.getId()) {
            //点击个人信息
            case R.id.rl_top:
                intent.setClass(activity, PersionActivity.class);
                startActivity(intent);
                break;
            //返回
            case R.id.tv_back:
                // Returns to page 1 of the main pager: the static currentPage is updated first so
                // MainActivity sees the new index, then the pager scrolls there with animation.
                NoScrollViewPager pageViewPager = (NoScrollViewPager) activity.findViewById(R.id.vp_pager);
                MainActivity.currentPage = 1;
                pageViewPager.setCurrentItem(1, true);
                break;
            //设备列表
            case R.id.ll_deviceList:
                intent.setClass(activity, DeviceListActivity.class);
                startActivity(intent);
                break;
            //系统设置
            case R.id.ll_setting:
                intent.setClass(activity, SystemSettingActivity.class);
                startActivity(intent);
                break;
            //添加设备
            case R.id.rl_wifi:
                intent.setClass(activity, BindStep0Activity.class);
                // The "type" extra tells BindStep0Activity which flow to run; here it is
                // "connectWifi".
                intent.putExtra("type", "connectWifi");
                startActivity(intent);
                break;
            //本地录像
            case R.id.rl_local:
                intent.setClass(activity, LocalFileActivity.class);
                startActivity(intent);
                break;
            //微信二维码
            case R.id.rl_weixin:
                intent.setClass(activity, WXCodeActivity.class);
                startActivity(intent);
                break;
            //信号检测
            case R.id.rl_signal:
                intent.setClass(activity, NetTestActivity.class);
                startActivity(intent);
                break;
            //权限
            case R.id.rl_permission:
                // These two rows open system settings through helper classes rather than starting
                // an activity of this app.
                PermissionUtil.openPermissionSettings(activity);
                break;
            //自启动
            case R.id.rl_auto:
                //跳转到开启页面
                AutoStartUtil.openAutoStartSetting(activity);
                break;
            //帮助
            case R.id.rl_help:
                intent.setClass(activity, Feedback2Activity.class);
                startActivity(intent);
                break;
            case R.id.rl_guide:

                intent.setClass(activity, HelpActivity.class);
                startActivity(intent);
                break;
            //关于
            case R.id.rl_about:
                intent.setClass(activity, AboutActivity.class);
                intent.putExtra("type", "about");
                startActivity(intent);
                break;

        }
    }

    /**
     * 打开微信
     */
    private void openWeChat() {

        try {
            // Launches another app's launcher activity by explicit component in a new task; if
            // that app is absent, startActivity throws ActivityNotFoundException and a toast asks
            // the user to install it.
            Intent it = new Intent(Intent.ACTION_MAIN);
            ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            it.addCategory(Intent.CATEGORY_LAUNCHER);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.setComponent(cn);
            startActivity(it);

        } catch (ActivityNotFoundException e) {
            ToastUtils.showToast(activity, "检查到您手机没有安装微信，请安装后使用该功能");
        }

    }

    /**
     * 获取用户信息
     */
    private void fetchUserInfo() {
        // Posts the saved token to the user-info URL; an empty token is still sent as it is.
        String url = AppConfig.getUserInfoUrl;
        RequestParams params = new RequestParams(url);
        String token = PrefUtils.getString2(activity, "token", "");

        params.addBodyParameter("token", token);
        //ssl校验
        SSLContext sslContext = SslContextUtils.createSslContext(activity);

        // If no SSL context can be built, no request is sent at all and the page keeps whatever
        // the cache showed; the failure is logged only when AppConfig.isDebug is set.
        if (sslContext == null) {
            if (AppConfig.isDebug) {
                Log.d("ssl", "ssl error");
            }

        } else {
            params.setSslSocketFactory(sslContext.getSocketFactory());

            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject resultObj = new JSONObject(result);
                        int restCode = resultObj.getInt("code");
                        // Code 0 means success: the raw response is cached before rendering so the
                        // next onCreateView can show it without the network. Any other code goes
                        // to ErrorHandler and the views stay as they were; a response that is not
                        // JSON or lacks "code" only prints the exception.
                        if (restCode == 0) {
                            PrefUtils.putString(activity, "userInfoData", result);
                            showUserInfo(result);
                        } else {
                            ErrorHandler.handleErrorCode(activity, restCode);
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

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * 异步加载图片
     */
    public void loadIcon(final String path) {
        // The download runs on a new thread; the result comes back through handler, and the path
        // travels in the message Bundle so the handler can use it as the cache key.
        new Thread() {
            public void run() {
                Bitmap bitmap = BitmapLoader.loadBitmapSsl(path, null);
                Message msg = Message.obtain();
                msg.obj = bitmap;
                msg.arg1 = ICON_LOADED;
                Bundle data = new Bundle();
                data.putString("path", path);
                msg.setData(data);
                handler.sendMessage(msg);
            }

            ;
        }.start();
    }

    /**
     * Created with no Looper argument, so it handles messages on the Looper of the thread that
     * constructs the fragment.
     */
    Handler handler = new Handler() {
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            Bitmap bmp = (Bitmap) msg.obj;
            switch (msg.arg1) {
                case ICON_LOADED:
                    // A failed download (null bitmap) falls back to the default header background
                    // and caches nothing, so the next showUserInfo tries again.
                    if (bmp != null) {
                        Bitmap bitmap = BitmapUtil.createBackground(bmp, activity);
                        topImage.setImageBitmap(bitmap);
                        // The key is the path the thread was started with, carried in the
                        // message data.
                        String path = msg.getData().getString("path");
                        // The processed bitmap, not the raw download, is cached, so later cache
                        // hits in showUserInfo show it without reprocessing.
                        memoryCache.put(path, bitmap);
                        diskCache.put(path, bitmap);
                    } else {
                        topImage.setBackgroundResource(R.drawable.me_top);
                    }
                    break;
            }
        }
    };

    /**
     * Looks in diskCache first; on a miss there, a hit in memoryCache is copied into diskCache so
     * the next lookup succeeds at once. Returns null when neither cache has the key.
     */
    public Bitmap getBitmap(String key) {
        Bitmap bitmap = diskCache.get(key);
        if (bitmap == null) {
            bitmap = memoryCache.get(key);
            if (bitmap != null) {
                //增加diskcache
                diskCache.put(key, bitmap);
            }
        }
        return bitmap;
    }
}

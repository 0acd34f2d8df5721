/*
 * Shows one device's push messages, filtered by the title and push type sent with each request, in
 * a pull-to-refresh list with paging. When the view is built it picks the device, shows the cached
 * first page at once, and then asks the server for page 1. requestMsg hands each code-0 reply to
 * parseMsg. A first-page parse rebuilds the list and adapter, a load-more parse appends to them,
 * and both then advance pageNum. The list and adapter are public static, so removeItems and other
 * classes work on the same data the list view shows.
 */
package com.sollabex.zja.smart.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.activity.MsgActivity;
import com.sollabex.zja.smart.adapter.ChangeLockPwdAdapter;
import com.sollabex.zja.smart.adapter.PushAdapter;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.data.PushData;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.ErrorHandler;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 绑定推送消息
 */

public class BindMsgFragment extends Fragment {

    private Activity activity;
    private View rootView;
    private ListView listView;
    private SmartRefreshLayout refreshLayout;
    private LinearLayout noMsgLayout;
    /**
     * Public and static, so every instance of this class shares it; each first-page parse that has
     * rows replaces it, and onDestroy clears it.
     */
    public static ChangeLockPwdAdapter lockPwdAdapter;
    public static ArrayList<PushData.PushList> pushList; //消息列表
    PushData pushData;
    /**
     * The since value from the latest first-page reply. Load-more requests send it back; refreshes
     * send an empty string.
     */
    String since;
    /**
     * The next page to ask for. parseMsg adds one after each parse, so once page 1 has loaded it
     * is 2 and the next load-more asks for page 2.
     */
    int pageNum;
    DeviceData.DeviceList device;
    PushAdapter pushAdapter;
    String type;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_bind_msg,container,false);
        listView = (ListView) rootView.findViewById(R.id.lv_push);
        noMsgLayout = (LinearLayout) rootView.findViewById(R.id.ll_noMsg);
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        // The arguments must hold "type" as "fragment" or "pager". With any other value device
        // stays null, and the getSn call below throws NullPointerException.
        type = getArguments().getString("type");

        if (type.equals("fragment")){
            // "fragment" mode reads the device object saved in preferences under "device"; "pager"
            // mode takes the current device from MsgActivity.
            device = (DeviceData.DeviceList) PrefUtils.getObject(activity, "device");
        }else if(type.equals("pager")){
            device = MsgActivity.getDevice();
        }

        // Page 1 of each successful reply is cached under the device serial, so old messages can
        // be shown before the network answers.
        String pushMsg = PrefUtils.getString2(activity, "pushMsg" + device.getSn(), null);
        if (!SignUtils.isBlank(pushMsg)) {
            // Parsing the cache also advances the pageNum field, which is why it is set back to 1
            // before the first real request.
            parseMsg(pushMsg, 1, false);
        }
        //刷新
        refreshLayout.setRefreshHeader(new ClassicsHeader(activity));
        refreshLayout.getRefreshHeader().setPrimaryColors(activity.getResources().getColor(R.color.login_edit));
        refreshLayout.setRefreshFooter(new ClassicsFooter(activity));
        refreshLayout.getRefreshFooter().setPrimaryColors(activity.getResources().getColor(R.color.login_edit));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Refresh starts again at page 1 with an empty since, so parseMsg rebuilds the
                // list instead of appending to it.
                pageNum = 1;
                requestMsg(pageNum,"",false);
            }
        });
        //加载更多
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // Load-more asks for the page after the last one parsed and passes back the since
                // taken from the first page.
                requestMsg(pageNum,since,true);
            }
        });
        pageNum = 1;
        requestMsg(pageNum,"",false);

        return rootView;
    }

    /**
     * Posts a request for one page of 20 messages and handles the reply asynchronously. pageNum
     * and isLoad are final so the callback can pass them on to parseMsg.
     */
    private void requestMsg(final int pageNum,String since,final boolean isLoad) {
        RequestParams params = new RequestParams(AppConfig.getPushMsgUrl);
        params.addBodyParameter("sn",device.getSn());
        params.addBodyParameter("pageNum",pageNum + "");
        params.addBodyParameter("title","modLockPwd");
        params.addBodyParameter("pageSize","20");
        params.addBodyParameter("since",since);
        params.addBodyParameter("pushType","0");
        params.addBodyParameter("token", PrefUtils.getString2(activity, "token", ""));

        SSLContext sslContext = SslContextUtils.createSslContext(activity);
        // With no SSL context no request is sent; the user sees a failure toast, and any running
        // refresh or load animation is stopped.
        if (sslContext == null) {
            if (AppConfig.isDebug) {
                Log.d("ssl", "ssl error");
            }
            ToastUtils.showToast(activity, activity.getString(R.string.request_fail));
            finishRefresh();
        } else {
            params.setSslSocketFactory(sslContext.getSocketFactory());
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onCancelled(CancelledException arg0) {
                    arg0.printStackTrace();
                    ToastUtils.showToast(activity, activity.getString(R.string.request_fail));
                    finishRefresh();
                }

                @Override
                public void onError(Throwable arg0, boolean arg1) {
                    arg0.printStackTrace();
                    ToastUtils.showToast(activity, activity.getString(R.string.request_fail));
                    finishRefresh();
                }

                @Override
                public void onFinished() {
                   // The library calls this after success, error or cancel, so the header or
                   // footer animation is closed on every outcome.
                   finishRefresh();
                }

                @Override
                public void onSuccess(String result) {
                    finishRefresh();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A reply with no integer "code" throws JSONException and ends in the
                        // failure toast below.
                        int code = jsonObject.getInt("code");
                        if (code == 0) {
                            // Only page 1 is cached, so the stored copy is always a first-page
                            // reply.
                            if (pageNum == 1) {
                                PrefUtils.putString(activity, "pushMsg" + device.getSn(), result);
                            }
                            parseMsg(result,pageNum,isLoad);
                        } else {

                            // For a non-zero code the list is left as it is and the code goes to
                            // ErrorHandler.
                            ErrorHandler.handleErrorCode(activity, code);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showToast(activity, activity.getString(R.string.request_fail));
                    }

                }
            });
        }
    }

    /**
     * Maps the reply onto PushData with Gson. When isLoadMore is false it saves since, copies the
     * rows into a new pushList, and either shows the empty layout or attaches a new adapter. When
     * isLoadMore is true it appends a non-empty page to the existing list. In both cases the
     * pageNum field then goes up by one.
     */
    private void parseMsg(String result,int pageNum,boolean isLoadMore) {
        Gson gson = new Gson();
        pushData = gson.fromJson(result, PushData.class);
        if (!isLoadMore) {
            pushList = new ArrayList<>();
            since = pushData.getData().getSince();
            ArrayList<PushData.PushList> pushDatas = pushData.getData().getList();

            pushList.addAll(pushDatas);

            // This check reads the pageNum field, not the parameter of the same name.
            if (this.pageNum == 1 && pushList.size() < 1) {
                noMsgLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            } else {
                noMsgLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                lockPwdAdapter = new ChangeLockPwdAdapter(activity, pushList);
                listView.setAdapter(lockPwdAdapter);
                EventBus.getDefault().post(new MsgEvent("0","chooseMapSize"));
            }

        } else {
            ArrayList<PushData.PushList> pushDatas = pushData.getData().getList();
            // An empty page adds nothing and skips the adapter refresh. pushList is still null if
            // no first page has been parsed yet.
            if (pushList != null && pushDatas.size() > 0) {
                pushList.addAll(pushDatas);
                lockPwdAdapter.notifyDataSetChanged();
            }
        }
        this.pageNum++;
    }

    /**
     * Closes whichever animation is running, checking refresh first; if neither is running nothing
     * changes.
     */
    public void finishRefresh() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        } else if (refreshLayout.isLoading()) {
            refreshLayout.finishLoadmore();
        }
    }

    /**
     * Positions must be in ascending order, because each removal moves later rows up by one and
     * the loop subtracts i. For [2, 5] it removes index 2 and then index 4 (5 - 1), which is the
     * row that was at 5. A null or empty list reloads page 1 instead. Both paths call
     * refreshAdapter, so lockPwdAdapter must already be set.
     */
    public void removeItems(ArrayList<Integer> positions){
        if (positions != null && positions.size() > 0){
            for (int i = 0; i < positions.size(); i++){
                pushList.remove(positions.get(i) - i);
                lockPwdAdapter.notifyDataSetChanged();
            }

            if (pushList.size() < 1){
                noMsgLayout.setVisibility(View.VISIBLE);
            }else {
                noMsgLayout.setVisibility(View.GONE);
            }

        }else {
            pageNum = 1;
            requestMsg(pageNum,"",false);
        }
        lockPwdAdapter.refreshAdapter("bindMsg");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the static reference, so the adapter is not held after this fragment is destroyed.
        if (lockPwdAdapter != null){
            lockPwdAdapter = null;
        }
    }
}

/*
 * Shows one device's messages for the alarm type sent with each request, in a pull-to-refresh list
 * with paging. When the view is built it picks the device, shows the cached first page, and then
 * asks the server for page 1. requestMsg passes each code-0 reply to parseMsg. A first-page parse
 * replaces the list and adapter, a load-more parse appends to them, and both then advance pageNum.
 * The list and adapter are public static, so removeItems and other classes act on the same data
 * the list view shows.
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
import com.sollabex.zja.smart.adapter.MsgAdapter;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.data.MsgData;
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
 * 设备异常消息界面
 */

public class ExceptionMsgFragment extends Fragment {

    private ListView listView;
    private SmartRefreshLayout refreshLayout;
    private LinearLayout noMsgLayout;
    /**
     * Public and static, so every instance of this class shares one adapter; each first-page parse
     * that has rows replaces it.
     */
    public static MsgAdapter msgAdapter;
    /**
     * This is the list object Gson built for the latest first page, used as is rather than copied;
     * load-more pages are appended into it.
     */
    public static ArrayList<MsgData.MsgList> msgList; //消息列表
    Activity activity;
    View rootView;
    String since;
    /**
     * The next page to ask for. It goes up by one after each parse, so it is 2 once page 1 has
     * loaded.
     */
    int pageNum;
    DeviceData.DeviceList device;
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
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_exception_msg, container, false);
        listView = (ListView) rootView.findViewById(R.id.lv_exception);
        noMsgLayout = (LinearLayout) rootView.findViewById(R.id.ll_noMsg);
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        // "type" must be "fragment" or "pager"; otherwise device stays null and the getSn call
        // below throws.
        type = getArguments().getString("type");
        if (type.equals("fragment")){
            device = (DeviceData.DeviceList) PrefUtils.getObject(activity, "device");
        }else if(type.equals("pager")){
            device = MsgActivity.getDevice();
        }
        // The cache is kept per device serial under "exceptionMsg", apart from the push-message
        // cache.
        String exceptionMsg = PrefUtils.getString2(activity, "exceptionMsg" + device.getSn(), null);
        if (!SignUtils.isBlank(exceptionMsg)) {
            // This parse advances the pageNum field, so it is set back to 1 before the request
            // below.
            parseMsg(exceptionMsg, 1, false);
        }
        //刷新
        refreshLayout.setRefreshHeader(new ClassicsHeader(activity));
        refreshLayout.getRefreshHeader().setPrimaryColors(activity.getResources().getColor(R.color.login_edit));
        refreshLayout.setRefreshFooter(new ClassicsFooter(activity));
        refreshLayout.getRefreshFooter().setPrimaryColors(activity.getResources().getColor(R.color.login_edit));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Refresh sends page 1 and an empty since, so the next parse replaces the list.
                pageNum = 1;
                requestMsg(pageNum,"",false);
            }
        });
        //加载更多
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // Load-more sends the next page number together with the since saved from the
                // first page.
                requestMsg(pageNum,since,true);
            }
        });
        pageNum = 1;
        requestMsg(pageNum,"",false);
        return rootView;
    }

    /**
     * Posts a request for one page of 20 messages of the given alarm type; pageNum and isLoad are
     * final so the callback can pass them to parseMsg.
     */
    private void requestMsg(final int pageNum, String since, final boolean isLoad) {
        RequestParams params = new RequestParams(AppConfig.getDevMsgUrl);
        params.addBodyParameter("sn",device.getSn());
        params.addBodyParameter("alarmType","51");
        params.addBodyParameter("pageNum",pageNum + "");
        params.addBodyParameter("pageSize","20");
        params.addBodyParameter("since",since);
        params.addBodyParameter("token", PrefUtils.getString2(activity, "token", ""));
        SSLContext sslContext = SslContextUtils.createSslContext(activity);
        // With no SSL context the request is skipped; a failure toast is shown and any refresh or
        // load animation is stopped.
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
                   // Runs after every outcome, so the animation is closed even after an error or a
                   // cancel.
                   finishRefresh();
                }

                @Override
                public void onSuccess(String result) {
                    finishRefresh();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A reply with no integer "code" ends in the JSONException branch and its
                        // failure toast.
                        int code = jsonObject.getInt("code");
                        if (code == 0) {
                            // Only page 1 is cached, so the copy read at view creation is always a
                            // first-page reply.
                            if (pageNum == 1) {
                                PrefUtils.putString(activity, "exceptionMsg" + device.getSn(), result);
                            }
                            parseMsg(result,pageNum,isLoad);
                        } else {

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
     * Maps the reply onto MsgData with Gson. When isLoadMore is false it saves since, takes the
     * new list, and shows either the empty layout or a new adapter. When isLoadMore is true it
     * appends the new rows to the current list.
     */
    private void parseMsg(String result,int pageNum,boolean isLoadMore) {
        Gson gson = new Gson();
        MsgData msgData = gson.fromJson(result, MsgData.class);
        if (!isLoadMore) {
            since = msgData.getData().getSince();
            msgList = msgData.getData().getList();
            // Here the empty check uses the pageNum parameter.
            if (pageNum == 1 && msgList.size() < 1) {
                noMsgLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            } else {
                noMsgLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // The adapter is built with the tag "exceptionMsg" and holds the same list object
                // that load-more appends to.
                msgAdapter = new MsgAdapter(activity, msgList,"exceptionMsg");
                listView.setAdapter(msgAdapter);
                EventBus.getDefault().post(new MsgEvent("0","chooseMapSize"));
            }
        } else {
            // Rows are appended only when the current list already has some; if the first page
            // came back empty, later pages are not added.
            if (msgList != null && msgList.size() > 0) {
                ArrayList<MsgData.MsgList> msgLists = msgData.getData().getList();
                msgList.addAll(msgLists);

                msgAdapter.notifyDataSetChanged();
            }
        }
        // This is the field, not the parameter, so the next load-more asks for the following page.
        this.pageNum++;
    }

    /**
     * Stops whichever animation is running, checking refresh first; if neither is running it does
     * nothing.
     */
    public void finishRefresh() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        } else if (refreshLayout.isLoading()) {
            refreshLayout.finishLoadmore();
        }
    }

    /**
     * Positions must be ascending, since each removal moves later rows up and the loop subtracts
     * i. For [1, 3] it removes index 1 and then index 2, the row that was at 3. A null or empty
     * list reloads page 1 instead.
     */
    public void removeItems(ArrayList<Integer> positions){
        if (positions != null && positions.size() > 0){
            for (int i = 0; i < positions.size(); i++){
                msgList.remove(positions.get(i) - i);
                msgAdapter.notifyDataSetChanged();
            }

            if (msgList.size() < 1){
                noMsgLayout.setVisibility(View.VISIBLE);
            }else {
                noMsgLayout.setVisibility(View.GONE);
            }

        }else {
            pageNum = 1;
            requestMsg(pageNum,"",false);
        }
        // This runs on both paths, so msgAdapter must already be set.
        msgAdapter.refreshAdapter("exception");

    }
}

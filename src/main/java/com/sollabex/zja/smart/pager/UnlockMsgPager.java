/*
 * Shows a device's unlock messages, those requested with alarmType "11", in a paged list. initView
 * first renders the page 1 reply cached under "unlockMsg"+sn, then requests page 1 from the
 * server. Pull-to-refresh reloads page 1, and load-more requests the next page with the saved
 * since value. handleMsgResponse either replaces the static msgList and msgAdapter or appends to
 * them, and it advances pageNum after every response it handles. removeMsgs deletes rows by
 * position, or reloads page 1 when given no positions.
 */
package com.sollabex.zja.smart.pager;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.MsgActivity;
import com.sollabex.zja.smart.adapter.MsgAdapter;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.data.MsgData;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.util.ErrorHandler;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;
import org.greenrobot.eventbus.EventBus;

/**
 * Pager listing the unlock messages of the current device, with pull-to-refresh and load-more.
 */
public class UnlockMsgPager extends BasePager {

    /**
     * Static, so the list and its adapter are shared across instances; handleMsgResponse replaces
     * both on each first-page result that is not empty.
     */
    public static ArrayList<MsgData.MsgList> msgList;
    public static MsgAdapter msgAdapter;
    DeviceData.DeviceList device;
    private SmartRefreshLayout refreshLayout;
    /**
     * Next page to request; handleMsgResponse increments it after each handled response, including
     * the cache render.
     */
    int pageNum;
    private LinearLayout emptyView;
    private ListView listView;


    /**
     * since value from the latest response that was not a load-more; it is sent back with each
     * load-more request.
     */
    String since;

    public UnlockMsgPager(Activity activity) {
        super(activity);
    }


    @Override
    public void initView() {
        view = View.inflate(activity, R.layout.pager_unlock, null);

        listView = (ListView) view.findViewById(R.id.lv_unlock);

        emptyView = (LinearLayout)view.findViewById(R.id.ll_noMsg);
        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refreshLayout);

        // The device comes from MsgActivity; its serial selects the server data and the cache key.
        device = MsgActivity.getDevice();
        String msgStr = PrefUtils.getString2(activity, "unlockMsg" + device.getSn(), null);
        // A cached page 1 is rendered at once so the list is not blank while the request runs.
        if (!SignUtils.isBlank(msgStr)) {
            handleMsgResponse(msgStr, 1, false);
        }


        refreshLayout.setRefreshHeader(new ClassicsHeader(activity));
        refreshLayout.getRefreshHeader().setPrimaryColors(activity.getResources().getColor(R.color.login_edit));
        refreshLayout.setRefreshFooter(new ClassicsFooter(activity));
        refreshLayout.getRefreshFooter().setPrimaryColors(activity.getResources().getColor(R.color.login_edit));


        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Pull-to-refresh restarts at page 1 with an empty since, so the list is replaced,
                // not extended.
                pageNum = 1;
                loadMsgs(pageNum, "", false);

            }
        });

        refreshLayout.setOnLoadmoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                loadMsgs(pageNum, since, true);
            }
        });


        // Reset because rendering the cache above already raised pageNum.
        pageNum = 1;
        loadMsgs(pageNum, "", false);
    }

    /**
     * The pageNum parameter hides the field; only handleMsgResponse advances the field.
     */
    private void loadMsgs(final int pageNum, String since, final boolean isLoadMore) {
        RequestParams params = new RequestParams(AppConfig.getDevMsgUrl);
        params.addBodyParameter("sn", device.getSn());
        params.addBodyParameter("alarmType", "11");
        params.addBodyParameter("pageNum", pageNum + "");
        params.addBodyParameter("pageSize", "20");
        params.addBodyParameter("since", since);
        params.addBodyParameter("token", PrefUtils.getString2(activity, "token", ""));
        SSLContext sslContext = SslContextUtils.createSslContext(activity);
        // Without an SSLContext no request is sent; the refresh ends and a failure toast shows.
        if (null == sslContext) {
            if (AppConfig.isDebug) {
                Log.d("ssl", "ssl error");
            }
            ToastUtils.showToast(activity, activity.getString(R.string.request_fail));
            finishRefresh();
        } else {
            params.setSslSocketFactory(sslContext.getSocketFactory());

            x.http().post(params, new Callback.CommonCallback<String>() {


                @Override
                public void onError(Throwable throwable, boolean b) {
                    throwable.printStackTrace();
                    ToastUtils.showToast(activity, activity.getString(R.string.request_fail));
                    finishRefresh();
                }

                @Override
                public void onFinished() {
                    finishRefresh();
                }

                @Override
                public void onCancelled(CancelledException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(activity, activity.getString(R.string.request_fail));
                    finishRefresh();
                }

                // Only code 0 is rendered. Page 1 replies are cached raw for the next initView,
                // and other codes go to ErrorHandler.
                @Override
                public void onSuccess(String result) {
                    finishRefresh();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");

                        if (code == 0) {
                            if (pageNum == 1) {
                                PrefUtils.putString(activity, "unlockMsg" + device.getSn(), result);
                            }
                            handleMsgResponse(result, pageNum, isLoadMore);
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

    private void handleMsgResponse(String result, int pageNum, boolean isLoadMore) {
        Gson gson = new Gson();
        MsgData msgData = gson.fromJson(result, MsgData.class);

        // A response that is not a load-more replaces the list and takes its since value.
        if (!isLoadMore) {
            since = msgData.getData().getSince();
            msgList = msgData.getData().getList();
            // An empty page 1 shows the empty view and hides the list, leaving the old adapter in
            // place.
            if (pageNum == 1 && msgList.size() < 1) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                msgAdapter = new MsgAdapter(activity, msgList,"unlockMsg");
                listView.setAdapter(msgAdapter);
                // Posted only when a fresh adapter is set.
                EventBus.getDefault().post(new MsgEvent("0", "chooseMapSize"));
            }


        } else {
            // Loaded items are appended only when a non-empty list already exists; otherwise they
            // are dropped, but pageNum still advances.
            if (msgList != null && msgList.size() > 0) {
                ArrayList<MsgData.MsgList> moreDevices = msgData.getData().getList();
                msgList.addAll(moreDevices);
                msgAdapter.notifyDataSetChanged();
            }
        }

        // Example: the initial page 1 load leaves pageNum at 2, so the first load-more requests
        // page 2 and then leaves it at 3.
        this.pageNum++;
    }


    /**
     * Ends whichever indicator is active, refresh taking precedence over load-more.
     */
    public void finishRefresh() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        } else if (refreshLayout.isLoading()) {
            refreshLayout.finishLoadmore();
        }
    }

    /**
     * Positions must be in ascending order, because each removal shifts later rows down by one,
     * hence the minus i. Example: [2, 5] removes index 2 and then index 4, which was originally 5.
     * A null or empty list reloads page 1 instead.
     */
    public void removeMsgs(ArrayList<Integer> list) {
        if(list!=null&&list.size()>0){
            for (int i = 0; i < list.size(); i++) {
                msgList.remove(list.get(i)-i);
                msgAdapter.notifyDataSetChanged();
            }

            if(msgList.size()<1){
                emptyView.setVisibility(View.VISIBLE);
            }else{
                emptyView.setVisibility(View.GONE);
            }
            
        }else{
            pageNum = 1;
            loadMsgs(pageNum,"",false);
        }
        
        // Runs in both branches, including after the reload request is only started.
        msgAdapter.refreshAdapter("unlock");
    }
}

/*
 * Shows a device's call messages in a pull-to-refresh list, twenty per page, fetched with a fixed
 * alarmType of "7". The cached first-page response for the device is shown at once, and then page
 * 1 is requested. Later pull-downs refetch page 1, and pull-ups ask for pageNum with the since
 * cursor from the first page. requestMsgs sends the post, and parseMsgs fills or extends the
 * shared static list and moves pageNum on. removeMsgs drops rows by index, or reloads from the
 * server when given no indices.
 */
package com.sollabex.zja.smart.pager;

import android.app.Activity;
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
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.superlog.SLog;

import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;
import org.greenrobot.eventbus.EventBus;

public class DoorbellPager extends BasePager {

    private LinearLayout noMsgLayout;
    private SmartRefreshLayout refreshLayout;
    private ListView callList;
    /**
     * Static, so the latest list and adapter are shared by all instances and reachable from other
     * classes; a non-appending parse replaces both.
     */
    public static ArrayList<MsgData.MsgList> msgList;
    public static MsgAdapter msgAdapter;
    /**
     * Page to ask for next; advanced by one at the end of every parseMsgs call.
     */
    int pageNum;
    DeviceData.DeviceList device;
    /**
     * Cursor from the most recent non-appending response, passed back with each load-more request.
     */
    String since;

    public DoorbellPager(Activity activity) {
        super(activity);
    }

    @Override
    public void initView() {
        view = View.inflate(activity, R.layout.pager_doorbell, null);
        noMsgLayout = view.findViewById(R.id.ll_noMsg);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        callList = view.findViewById(R.id.lv_callMsg);
        device = MsgActivity.getDevice();

        // Last saved page-1 body for this serial; when present, it is parsed as page 1 so messages
        // appear before the network answers.
        String msgs = PrefUtils.getString2(activity, "callMsg" + device.getSn(), null);
        if (!SignUtils.isBlank(msgs)) {
            parseMsgs(msgs, 1, false);
        }

        refreshLayout.setRefreshHeader(new ClassicsHeader(activity));
        refreshLayout.getRefreshHeader().setPrimaryColors(activity.getResources().getColor(R.color.login_edit));
        refreshLayout.setRefreshFooter(new ClassicsFooter(activity));
        refreshLayout.getRefreshFooter().setPrimaryColors(activity.getResources().getColor(R.color.login_edit));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Refresh always starts over at page 1 with an empty since, which also gives
                // parseMsgs a new cursor.
                pageNum=1;
                requestMsgs(pageNum,"",false);
            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // Sends the already advanced pageNum, so the first pull-up after page 1 requests
                // page 2, using the since saved from page 1.
                requestMsgs(pageNum, since, true);
            }
        });

        // The cached parse above moved pageNum to 2, so it goes back to 1 before the first network
        // request.
        pageNum = 1;
        requestMsgs(pageNum,"",false);
    }

    /**
     * Builds and posts one page request; the final parameters are read by the anonymous callback.
     * Each outcome ends the pull indicator, either in the callback or in the early return below.
     */
    private void requestMsgs(final int page, String since, final boolean isLoadMore) {
        RequestParams params = new RequestParams(AppConfig.getDevMsgUrl);
        params.addBodyParameter("sn", device.getSn());
        params.addBodyParameter("alarmType", "7");
        params.addBodyParameter("pageNum", page + "");
        params.addBodyParameter("pageSize", "20");
        params.addBodyParameter("since", since);
        params.addBodyParameter("token", PrefUtils.getString2(activity, "token", ""));
        SSLContext sslContext = SslContextUtils.createSslContext(activity);
        // No request is sent without an SSL context; the indicator is finished and a failure
        // toast shown.
        if (sslContext == null) {
            if(AppConfig.isDebug){
                SLog.i("ssl","ssl error");
            }
            ToastUtils.showToast(activity, activity.getString(R.string.request_fail));
            finishRefresh();
            return;
        }
        params.setSslSocketFactory(sslContext.getSocketFactory());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                finishRefresh();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int code = jsonObject.getInt("code");
                    // Code 0 alone is treated as success; any other code is passed to the error
                    // handler and the shown list stays as it is.
                    if (code == 0) {
                        if (page == 1) {
                            // Caching only page 1 keeps the stored text in a form initView can
                            // replay as a first page.
                            PrefUtils.putString(activity, "callMsg" + device.getSn(), s);
                        }
                        parseMsgs(s, page, isLoadMore);
                    } else {
                        ErrorHandler.handleErrorCode(activity, code);  //错误信息处理
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(activity, activity.getString(R.string.request_fail));
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                throwable.printStackTrace();
                ToastUtils.showToast(activity, activity.getString(R.string.request_fail));
                finishRefresh();
            }

            @Override
            public void onCancelled(CancelledException e) {
                e.printStackTrace();
                ToastUtils.showToast(activity, activity.getString(R.string.request_fail));
                finishRefresh();
            }

            @Override
            public void onFinished() {
                // Also called in onFinished; finishRefresh skips both actions when no indicator is
                // active.
                finishRefresh();
            }
        });
    }

    /**
     * Non-appending: replaces since and the list, then shows either the no-message layout or a new
     * adapter. Appending: adds rows to the current list only if it already has rows. In every case
     * pageNum rises by one, e.g. from 1 to 2 after a refresh.
     */
    private void parseMsgs(String s, int page, boolean isLoadMore) {
        MsgData msgData = new Gson().fromJson(s, MsgData.class);
        if (!isLoadMore) {
            since = msgData.getData().getSince();
            msgList = msgData.getData().getList();
            // A first page with no rows shows the empty layout and builds no adapter.
            if (page == 1 && msgList.size() < 1) {
                noMsgLayout.setVisibility(View.VISIBLE);
                callList.setVisibility(View.INVISIBLE);
            } else {
                noMsgLayout.setVisibility(View.GONE);
                callList.setVisibility(View.VISIBLE);
                msgAdapter=new MsgAdapter(activity, msgList, "callMsg");
                callList.setAdapter(msgAdapter);
                EventBus.getDefault().post( new MsgEvent("0","chooseMapSize"));
            }
        } else {
            // With an empty or null list, the new rows are discarded, but pageNum is still
            // increased below.
            if (msgList != null && msgList.size() > 0) {
                ArrayList<MsgData.MsgList> moreMsgList = msgData.getData().getList();
                msgList.addAll(moreMsgList);
                msgAdapter.notifyDataSetChanged();
            }
        }
        // Also counts the cached parse and any page that was empty or discarded.
        pageNum+=1;
    }

    /**
     * Pull-down refresh is checked before load-more; when neither is running, nothing happens.
     */
    public void finishRefresh() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        } else if (refreshLayout.isLoading()) {
            refreshLayout.finishLoadmore();
        }
    }

    /**
     * Expects ascending indices into msgList; each earlier removal shifts the rest down, hence the
     * minus i: for [1, 3], index 1 goes, then index 2, which held the original row 3. Integer
     * minus int is an int, so remove(int) removes by position. A null or empty argument reloads
     * page 1 instead.
     */
    public void removeMsgs(ArrayList<Integer> positions){
        if(positions!=null&&positions.size()>0){
            for(int i=0;i<positions.size();i++){
                msgList.remove(positions.get(i)-i);
                msgAdapter.notifyDataSetChanged();
            }
            // Toggles only the no-message layout; the list view keeps its current visibility.
            if(msgList.size()<1){
                noMsgLayout.setVisibility(View.VISIBLE);
            }else {
                noMsgLayout.setVisibility(View.GONE);
            }
        }else {
            pageNum = 1;
            requestMsgs(pageNum,"",false);
        }
        // Called on both paths with the tag "doorbell"; after a reload request it still works on
        // the current adapter, because the response arrives later.
        msgAdapter.refreshAdapter("doorbell");
    }

}

/*
 * Shows a device's motion alarm messages in a pull-to-refresh list, twenty per page. On creation,
 * the last cached first-page response for the device is shown at once, and then page 1 is fetched
 * fresh. Pulling down fetches page 1 again, and pulling up fetches the next page with the stored
 * since value. requestMsgs posts to the server; on success, parseMsgs either replaces or appends
 * to the shared list and advances pageNum. removeMsgs drops rows by position, or reloads page 1
 * when it is given none.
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

public class AlarmPager extends BasePager {

    private ListView pirList;
    private SmartRefreshLayout refreshLayout;
    private LinearLayout noMsgLayout;
    /**
     * The list, adapter and total are static, so every AlarmPager instance and any other class
     * share the latest page data; each non-appending parse replaces them.
     */
    public static ArrayList<MsgData.MsgList> msgList;
    public static MsgAdapter msgAdapter;
    public static int total=0;
    /**
     * Cursor taken from the last non-appending response and sent back unchanged with load-more
     * requests.
     */
    String since;
    DeviceData.DeviceList device;
    /**
     * Number of the next page to request; parseMsgs increments it after every parse, whether of
     * cached or fetched data.
     */
    int pageNum;

    public AlarmPager(Activity activity) {
        super(activity);
    }

    @Override
    public void initView() {
        view = View.inflate(activity, R.layout.pager_alarm, null);
        pirList = view.findViewById(R.id.lv_pir);
        noMsgLayout = view.findViewById(R.id.ll_noMsg);
        refreshLayout = view.findViewById(R.id.refreshLayout);

        device = MsgActivity.getDevice();
        // Body of the last successful page-1 response for this device serial, parsed before any
        // request so the list shows right away; null or blank means nothing is cached.
        String msgs = PrefUtils.getString2(activity, "pirMsg" + device.getSn(), null);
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
                // A pull-down always restarts at page 1 with an empty since, so the server returns
                // a fresh first page and a new cursor.
                pageNum=1;
                requestMsgs(pageNum,"",false);
            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // pageNum was already advanced by the previous parse, so this asks for the page
                // after the last one shown, e.g. 2 right after the first page, together with the
                // first page's since.
                requestMsgs(pageNum, since, true);
            }
        });

        // Parsing the cache above has already advanced pageNum to 2, so it is reset before the
        // fresh page-1 request.
        pageNum = 1;
        requestMsgs(pageNum,"",false);
    }

    /**
     * Posts one page request; page and isLoadMore are final so the callback can read them. Each
     * path ends the active indicator, either through finishRefresh in a callback or in the early
     * return below.
     */
    private void requestMsgs(final int page, String since, final boolean isLoadMore) {
        RequestParams params = new RequestParams(AppConfig.getAlarmMsgUrl);
        params.addBodyParameter("sn", device.getSn());
        params.addBodyParameter("pageNum", page + "");
        params.addBodyParameter("pageSize", "20");
        params.addBodyParameter("since", since);
        params.addBodyParameter("token", PrefUtils.getString2(activity, "token", ""));
        SSLContext sslContext = SslContextUtils.createSslContext(activity);
        // Without an SSL context no request is sent; the refresh ends and a failure toast shows.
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
                    // Only code 0 counts as success; other codes go to the shared error handler
                    // and the list is left unchanged.
                    if (code == 0) {
                        if (page == 1) {
                            // Only first-page responses are cached, so the stored text is always
                            // one that initView can show as page 1 with isLoadMore false.
                            PrefUtils.putString(activity, "pirMsg" + device.getSn(), s);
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
                // finishRefresh runs here as well as in the outcome callbacks; it does nothing
                // once no indicator is active.
                finishRefresh();
            }
        });
    }

    /**
     * A non-appending parse replaces the list, since and total and builds a new adapter, while an
     * appending parse adds rows to the existing list. Example: a refresh parse leaves pageNum at
     * 2; a load more then requests page 2 and leaves it at 3.
     */
    private void parseMsgs(String s, int page, boolean isLoadMore) {
        MsgData msgData = new Gson().fromJson(s, MsgData.class);
        if (!isLoadMore) {
            since = msgData.getData().getSince();
            msgList = msgData.getData().getList();
            total=msgData.getData().getTotal();
            // An empty first page hides the list and shows the no-message layout instead of
            // building an adapter.
            if (page == 1 && msgList.size() < 1) {   //没有PIR消息
                noMsgLayout.setVisibility(View.VISIBLE);
                pirList.setVisibility(View.INVISIBLE);
            } else {
                noMsgLayout.setVisibility(View.GONE);
                pirList.setVisibility(View.VISIBLE);
                msgAdapter=new MsgAdapter(activity, msgList, "pirMsg");
                pirList.setAdapter(msgAdapter);
                EventBus.getDefault().post( new MsgEvent("0","chooseMapSize"));
            }
        } else {
            // When nothing is listed yet, the extra page is dropped, yet pageNum still advances
            // below.
            if (msgList != null && msgList.size() > 0) {
                ArrayList<MsgData.MsgList> moreMsgList = msgData.getData().getList();
                msgList.addAll(moreMsgList);
                msgAdapter.notifyDataSetChanged();
            }
        }
        // Runs after every parse, including the cached one and empty or dropped pages.
        pageNum+=1;
    }

    /**
     * Ends whichever indicator is showing, checking the pull-down refresh first; does nothing when
     * neither is active.
     */
    public void finishRefresh() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        } else if (refreshLayout.isLoading()) {
            refreshLayout.finishLoadmore();
        }
    }

    /**
     * positions must be indices into msgList in ascending order. Each removal shifts later rows
     * down by one, so the i-th index is reduced by i: for [2, 5], row 2 goes, then index 4, which
     * held the original row 5. The subtraction unboxes the Integer, so remove(int) removes by
     * index. Null or empty positions instead reload page 1 from the server.
     */
    public void removeMsgs(ArrayList<Integer> positions){
        if(positions!=null&&positions.size()>0){
            for(int i=0;i<positions.size();i++){
                msgList.remove(positions.get(i)-i);
                msgAdapter.notifyDataSetChanged();
            }
            // Only the no-message layout is toggled here; the list view's own visibility is left
            // as it was.
            if(msgList.size()<1){
                noMsgLayout.setVisibility(View.VISIBLE);
            }else {
                noMsgLayout.setVisibility(View.GONE);
            }
        }else {
            pageNum = 1;
            requestMsgs(pageNum,"",false);
        }
        // Runs in both branches with the tag "alarm"; in the reload branch it acts on the current
        // adapter, because the request completes later.
        msgAdapter.refreshAdapter("alarm");
    }


}

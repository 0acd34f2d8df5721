/*
 * Lists messages of one alarm type for a device, with pull-to-refresh and load-more paging.
 * initViews resolves the device, shows the first page cached in preferences, then requests page 1;
 * requestMsgs posts to the server over an SSL context from SslContextUtils and hands successful
 * responses to parseMsgs. parseMsgs either replaces the list and adapter or appends to them, and
 * always advances pageNum, so the next load-more asks for the following page with the stored since
 * value. deleteMsgs edits the shared list in place or reloads it.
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

public class PowerMsgFragment extends Fragment {

    private Activity activity;
    private View rootView;
    /**
     * Static, so the list and adapter are shared by all instances and reachable from other
     * classes; each fresh load in parseMsgs replaces both.
     */
    public static MsgAdapter msgAdapter;

    public static ArrayList<MsgData.MsgList> msgList;
    private ListView listView;
    private LinearLayout emptyLayout;


    private SmartRefreshLayout refreshLayout;
    /**
     * Next page to request; reset to 1 before a fresh load and incremented by each parseMsgs.
     */
    int pageNum = 0;

    DeviceData.DeviceList device;
    String type;
    /**
     * Taken from the last fresh response and sent back with load-more requests; fresh requests
     * send an empty string.
     */
    String since;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_power_msg, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        listView = (ListView) rootView.findViewById(R.id.lv_powerMsg);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.ll_noMsg);
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.refreshLayout);

        // The "type" argument picks the device source: "fragment" reads it from preferences,
        // "pager" from MsgActivity. The argument must be present and the device non-null for the
        // lines that follow.
        type = getArguments().getString("type");
        if (type.equals("fragment")) {
            device = (DeviceData.DeviceList) PrefUtils.getObject(activity, "device");
        } else if (type.equals("pager")) {
            device = MsgActivity.getDevice();
        }

        //先显示缓存的第一页
        String msgStr = PrefUtils.getString2(activity, "powerMsg"+device.getSn(), null);
        // The cached page is parsed as page 1, which moves pageNum to 2 until the request below
        // sets it back to 1.
        if (!SignUtils.isBlank(msgStr)) {
            parseMsgs(msgStr, 1, false);
        }
        refreshLayout.setRefreshHeader(new ClassicsHeader(activity));
        refreshLayout.getRefreshHeader().setPrimaryColors(activity.getResources().getColor(R.color.login_edit));
        refreshLayout.setRefreshFooter(new ClassicsFooter(activity));
        refreshLayout.getRefreshFooter().setPrimaryColors(activity.getResources().getColor(R.color.login_edit));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh restarts at page 1 with no since value and replaces the list.
                pageNum = 1;
                requestMsgs(pageNum, "", false);
            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // Load-more sends the current pageNum and the since from the last fresh load, and
                // asks parseMsgs to append.
                requestMsgs(pageNum, since, true);

            }
        });
        pageNum = 1;
        requestMsgs(pageNum, "", false);

    }

    /**
     * index is the page number, since is sent as is, and flag true means the result is appended
     * rather than replacing the list.
     */
    private void requestMsgs(int index, String since, boolean flag) {
        RequestParams params = new RequestParams(AppConfig.getDevMsgUrl);
        params.addBodyParameter("sn", device.getSn());
        params.addBodyParameter("alarmType", "25");
        params.addBodyParameter("pageNum", index+"");
        params.addBodyParameter("pageSize", "20");
        params.addBodyParameter("since", since);
        params.addBodyParameter("token", PrefUtils.getString2(activity, "token", ""));

        // Without an SSL context no request is sent; the user sees the failure toast and any
        // running refresh or load-more animation stops.
        SSLContext sslContext = SslContextUtils.createSslContext(activity);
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
                public void onSuccess(String result) {
                    finishRefresh();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        if (code == 0) {
                            // Only page 1 responses are cached, keyed by device serial, so
                            // initViews can show them next time.
                            if (index == 1) {
                                PrefUtils.putString(activity, "powerMsg" + device.getSn(), result);
                            }
                            parseMsgs(result, index, flag);
                        } else {
                            // Non-zero codes go to ErrorHandler and the list is left unchanged.
                            ErrorHandler.handleErrorCode(activity, code);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showToast(activity, activity.getString(R.string.request_fail));
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ex.printStackTrace();
                    ToastUtils.showToast(activity, activity.getString(R.string.request_fail));
                    finishRefresh();
                }

                @Override
                public void onCancelled(CancelledException cex) {
                    cex.printStackTrace();
                    ToastUtils.showToast(activity, activity.getString(R.string.request_fail));
                    finishRefresh();
                }

                @Override
                public void onFinished() {
                    // finishRefresh also runs here after every outcome; it acts only while a
                    // refresh or load-more is in progress.
                    finishRefresh();
                }
            });
        }
    }

    private void parseMsgs(String msgStr, int index, boolean flag) {
        Gson gson = new Gson();
        MsgData msgData = gson.fromJson(msgStr, MsgData.class);

        if (!flag) {
            // A fresh load takes the new since value and replaces msgList, building a new adapter
            // for it.
            since = msgData.getData().getSince();
            msgList = msgData.getData().getList();

            // The empty view appears only when page 1 has no items.
            if (index == 1 && msgList.size() < 1) {
                emptyLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                msgAdapter = new MsgAdapter(activity, msgList, "powerMsg");
                listView.setAdapter(msgAdapter);

                // After a non-empty fresh load a MsgEvent is posted on the default EventBus for
                // its subscribers.
                EventBus.getDefault().post(new MsgEvent("0", "chooseMapSize"));
            }
        } else {
            // Appending needs an existing non-empty list, since msgAdapter is created only by a
            // fresh load that had items; otherwise the page is dropped while pageNum still
            // advances.
            if (msgList != null && msgList.size() > 0) {
                ArrayList<MsgData.MsgList> newMsgLLst = msgData.getData().getList();


                msgList.addAll(newMsgLLst);
                msgAdapter.notifyDataSetChanged();
            }
        }

        // Runs for fresh and appended parses alike: after page 1 pageNum is 2, after an appended
        // page 2 it is 3.
        pageNum++;
    }

    public void finishRefresh() {
        // Stops whichever animation is active, checking pull-down refresh first.
        if (refreshLayout.isRefreshing()) { //下拉刷新
            refreshLayout.finishRefresh();
        } else if (refreshLayout.isLoading()) { //上拉加载
            refreshLayout.finishLoadmore();
        }
    }

    /**
     * deleteInfo holds list positions to remove, in ascending order; a null or empty list instead
     * reloads page 1 from the server.
     */
    public void deleteMsgs(ArrayList<Integer> deleteInfo) {
        if (deleteInfo != null && deleteInfo.size() > 0) {

            //每删一项后面的下标前移一位
            for (int i = 0; i < deleteInfo.size(); i++) {
                // Each removal shifts later items left by one, so the i-th position is reduced by
                // i; positions 2 and 5 remove index 2, then 5-1 = 4.
                msgList.remove(deleteInfo.get(i).intValue() - i);
                msgAdapter.notifyDataSetChanged();
            }
            if (msgList.size() < 1) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        } else {
            pageNum = 1;
            requestMsgs(pageNum, "", false);
        }
        // Runs after both the local delete and the reload request, and needs msgAdapter to have
        // been created by an earlier fresh load.
        msgAdapter.refreshAdapter("power");
    }
}

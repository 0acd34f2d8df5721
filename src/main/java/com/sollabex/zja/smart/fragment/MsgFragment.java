/*
 * Lists the devices saved in preferences under "deviceList" and opens MsgActivity for the tapped
 * device. The list is reloaded from preferences each time the fragment becomes visible to the
 * user, building a new DeviceListAdapter in "msg" mode with the cached "onlineCache" string.
 * onStart only asks the current adapter to redraw. With no saved devices, the list is hidden and
 * the empty-state layout is shown instead.
 */
package com.sollabex.zja.smart.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.MainActivity;
import com.sollabex.zja.smart.activity.MsgActivity;
import com.sollabex.zja.smart.adapter.DeviceListAdapter;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.view.NoScrollViewPager;
import com.google.gson.Gson;

import java.util.ArrayList;

public class MsgFragment extends Fragment {

    Activity activity;
    View rootView;
    private ListView deviceListView;
    private LinearLayout noMsgLayout;
    private TextView backText;
    /**
     * Replaced on each loadDeviceList; the click listener reads this field at click time, so
     * positions map into the latest loaded list.
     */
    private ArrayList<DeviceData.DeviceList> deviceList;
    DeviceListAdapter adapter;
    Gson gson;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        gson = new Gson();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_msg, container,false);
        initViews();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(adapter!=null){
            // Only redraws from the data the adapter already holds; preferences are not read again
            // here.
            adapter.notifyDataSetChanged();
        }
    }

    private void initViews(){
        deviceListView = (ListView) rootView.findViewById(R.id.lv_device);
        noMsgLayout = (LinearLayout) rootView.findViewById(R.id.ll_noMsg);
        backText = (TextView) rootView.findViewById(R.id.tv_back);

        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same back action as the profile page: set the static current page, then scroll
                // the pager to page 1 with animation.
                NoScrollViewPager pageViewPager= (NoScrollViewPager) activity.findViewById(R.id.vp_pager);
                MainActivity.currentPage=1;

                pageViewPager.setCurrentItem(1,true);

            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads only when the fragment turns visible, so device changes saved elsewhere show up
        // on each visit.
        if(isVisibleToUser){
            loadDeviceList();
        }
    }

    private void loadDeviceList(){
        deviceList= (ArrayList<DeviceData.DeviceList>) PrefUtils.getObject(activity,"deviceList");
        // Passed to the adapter together with the list; the empty default is used when nothing is
        // cached.
        String deviceListStr=PrefUtils.getString2(activity,"onlineCache","");
        // A null list and an empty list both give the empty state; the previous adapter stays
        // attached but hidden.
        if(deviceList!=null&&deviceList.size()>0){
            if(deviceListView.getVisibility()==View.GONE){
                deviceListView.setVisibility(View.VISIBLE);
            }
            if(noMsgLayout.getVisibility()==View.VISIBLE){
                noMsgLayout.setVisibility(View.GONE);
            }
            adapter=new DeviceListAdapter(activity,deviceList,"msg",deviceListStr);
            deviceListView.setAdapter(adapter);

        }else{
            deviceListView.setVisibility(View.GONE);
            noMsgLayout.setVisibility(View.VISIBLE);
        }
        // Set again on every load, replacing the previous listener; the tapped device is passed to
        // MsgActivity as the "device" extra.
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceData.DeviceList item=deviceList.get(position);
                Intent intent=new Intent(activity,MsgActivity.class);
                intent.putExtra("device",item);
                startActivity(intent);

            }
        });
    }
}

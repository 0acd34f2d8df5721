/*
 * ListView adapter that shows one row per DeviceConfig, giving its name, its address and its
 * status as text. It reuses rows through a ViewHolder kept in each view's tag. It holds the
 * caller's list by reference, so changes to that list show up once the adapter is refreshed.
 */
package com.sollabex.zja.bluetooth.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollabex.zja.bluetooth.packet.DeviceConfig;
import com.sollabex.zja.smart.R;

import java.util.ArrayList;

public class DeviceListAdapter3 extends BaseAdapter {

    private Activity activity;
    private ArrayList<DeviceConfig> devices;

    public DeviceListAdapter3(Activity activity, ArrayList<DeviceConfig> devices) {
        super();
        this.activity = activity;
        this.devices = devices;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id, so ids are only stable while the list order is.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // The layout is inflated and its views looked up only for a new row. A recycled row gets
        // its holder back from the tag.
        if (view == null) {
            view = View.inflate(activity, R.layout.item_device, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.tv_name);
            holder.macView = (TextView) view.findViewById(R.id.tv_mac);
            holder.rssiView = (TextView) view.findViewById(R.id.tv_rssi);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        DeviceConfig device = devices.get(position);
        holder.nameView.setText(device.getName());
        holder.macView.setText(device.getAddress());
        // Appending "" turns the status into a string, so it is shown as text whatever its type.
        holder.rssiView.setText(device.getStatus()+"");

        return view;
    }

    class ViewHolder {

        TextView nameView;
        TextView macView;
        TextView rssiView;
    }
}

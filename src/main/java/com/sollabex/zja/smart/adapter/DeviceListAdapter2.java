/*
 * Backs a list of device serial strings and shows each one only as a nickname line that repeats
 * the serial. getView recycles rows through a ViewHolder kept in each row's tag, hides every other
 * row widget, and wires the settings button to showDialog. Confirming that dialog calls
 * JfgAppCmd.unBindDevice and then posts the serial with the stored token to
 * AppConfig.deleteBindUrl. The list passed in is held by reference, so getCount and getItem read
 * the caller's list as it is at that moment.
 */
package com.sollabex.zja.smart.adapter;

import com.sollabex.zja.smart.config.AppConfig;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.talririo.ex.JfgException;
import com.talririo.jfgapp.jni.JfgAppCmd;

import java.util.ArrayList;

public class DeviceListAdapter2 extends BaseAdapter {

    Activity mActivity;
	ArrayList<String> uuids;
	
	public DeviceListAdapter2(Activity activity,ArrayList<String> uuids){
		mActivity = activity;
		this.uuids = uuids;
	}
	
	@Override
	public int getCount() {
		return uuids.size();
	}
	
	@Override
	public Object getItem(int position) {
		return uuids.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row inflates item_device_list and caches its six widgets in a ViewHolder tag; a
		// recycled row reads that tag back, so every row must come from this method for the cast
		// to hold.
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView= View.inflate(mActivity, R.layout.item_device_list, null);
		    holder.iv_play  = (ImageView) convertView.findViewById(R.id.iv_play);
			holder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
			holder.tv_deviceID = (TextView) convertView.findViewById(R.id.tv_deviceID);
			holder.btn_setting = (Button) convertView.findViewById(R.id.btn_setting);
			holder.tv_device_nick = (TextView) convertView.findViewById(R.id.tv_device_nick);
			holder.btn_share = (Button) convertView.findViewById(R.id.btn_share);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The ID and nickname fields both receive the same serial string, and only the nickname
		// stays visible after the hides below.
		holder.tv_deviceID.setText(uuids.get(position));
	    holder.tv_device_nick.setText(uuids.get(position));
		holder.iv_play.setVisibility(View.GONE);
		holder.tv_state.setVisibility(View.GONE);
		holder.tv_deviceID.setVisibility(View.GONE);
		holder.btn_setting.setVisibility(View.GONE);
		holder.btn_share.setVisibility(View.GONE);
		
		// Listeners are set again on every bind, so a recycled row's button refers to its current
		// position rather than the one it was built for.
		holder.btn_setting.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				
				showDialog(uuids.get(position));
				
			}
		});
		
		holder.btn_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		return convertView;
	}
	
	/**
	 *显示对话框 
	 */
	private void showDialog(final String sn) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mActivity.getString(R.string.attention));
		builder.setMessage(mActivity.getString(R.string.delete_device));
		// The negative button carries the OK label and performs the removal, while the positive
		// button carries the cancel label.
		builder.setNegativeButton(mActivity.getString(R.string.OK), new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			 //解绑
			try {
				// If unBindDevice throws JfgException, the server request below is never sent and
				// the exception is only printed.
				JfgAppCmd.getInstance().unBindDevice(sn);
				
				//在服务器删除
				HttpHelper.post2(mActivity, 
						 AppConfig.deleteBindUrl, 
						 "sn",sn,
						 "token",PrefUtils.getString2(mActivity, "token", ""));
				
			} catch (JfgException e) {
				e.printStackTrace();
			}
			
			}
		});
		builder.setPositiveButton(mActivity.getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Holds the looked-up widgets of one row so that recycled rows skip findViewById.
	 */
	public class ViewHolder{
		private TextView tv_deviceID;
		private TextView tv_device_nick;
		private Button btn_setting;
		private TextView tv_state;
		private ImageView iv_play;
		private Button btn_share;
	}
}

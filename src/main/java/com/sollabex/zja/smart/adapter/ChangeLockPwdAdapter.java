/*
 * Binds a list of PushData.PushList items to rows that show a success or fail state, an sn and a
 * time, all parsed from each item's JSON content. Each row also has a checkbox for picking it
 * while AppConfig.isPushEnabled is set. The check listener keeps picks in step in three places:
 * the private map keyed by row position, and the static deleteId and deletePosition lists that
 * code outside the adapter can read. Each change posts a MsgEvent tagged chooseMapSize that
 * carries the pick count as text, and at most nine rows may be picked.
 */
package com.sollabex.zja.smart.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.PushData;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.fragment.BindMsgFragment;
import com.sollabex.zja.smart.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeLockPwdAdapter extends BaseAdapter{

	private Activity mActivity;
	private ArrayList<PushData.PushList> lists;
	/**
	 * Static, so every instance shares one pair and each constructor call replaces it; the two
	 * lists grow in the same order, one entry per picked row.
	 */
	public static ArrayList<String> deleteId;
	public static ArrayList<Integer> deletePosition;

	public ChangeLockPwdAdapter(Activity mActivity, ArrayList<PushData.PushList> lists) {
		this.mActivity = mActivity;
		this.lists = lists;
		deleteId = new ArrayList<String>();
		deletePosition = new ArrayList<>();
	}

	public void refreshAdapter(String tag){
		if (tag.equals("bindMsg")){
			lists = BindMsgFragment.pushList;
		}
		// Outside edit mode the whole selection is dropped, rows off screen included.
		if (!AppConfig.isPushEnabled){
			map.clear();
			deleteId.clear();
			deletePosition.clear();
			EventBus.getDefault().post(new MsgEvent("0", "chooseMapSize"));
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Keys are row positions and values are always true, so the size is the pick count; the map
	 * outlives view recycling so getView can restore each box.
	 */
	private Map<Integer,Boolean> map = new HashMap<>();


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.item_change_lock_pwd, null);
			holder = new ViewHolder();
			holder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
			holder.tv_sn = (TextView) convertView.findViewById(R.id.tv_sn);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.cb_delete_bind = (CheckBox) convertView.findViewById(R.id.cb_delete_bind);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String content = lists.get(position).getContent();
		// Cleared first because convertView may still carry a previous row's text, and the parse
		// below can fail before any text is set.
		holder.tv_state.setText("");
		holder.tv_sn.setText("");
		holder.tv_time.setText("");
		try {
			// Content must hold type, time and sn; a missing key leaves all three texts blank. A type
			// other than OK or FAIL leaves the state text blank.
			JSONObject js = new JSONObject(content);
			String type = js.getString("type");
			String time = js.getString("time");
			String sn = js.getString("sn");
			if(type.equals("OK")){
				holder.tv_state.setText(mActivity.getString(R.string.success));
			}else if(type.equals("FAIL")){
				holder.tv_state.setText(mActivity.getString(R.string.fail));
			}
			holder.tv_sn.setText(sn);
			holder.tv_time.setText(time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (AppConfig.isPushEnabled){
			holder.cb_delete_bind.setVisibility(View.VISIBLE);
		}else {
			holder.cb_delete_bind.setVisibility(View.INVISIBLE);
			holder.cb_delete_bind.setChecked(false);
		}

		// The listener is replaced before the restore below, so the setChecked calls there reach
		// this row's position rather than the position the recycled view was last bound to; a
		// setChecked that leaves the state unchanged fires no listener.
		holder.cb_delete_bind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					// A selected row whose recycled box the restore below checks is not added twice.
					if (!map.containsKey(position)) {
						deleteId.add(lists.get(position).getId());
						deletePosition.add(position);
					}
					map.put(position,true);
					// Example: with nine rows picked, checking a tenth makes the size 10, so the
					// pick is undone and notifyDataSetChanged rebinds the row, whose restore then
					// unchecks the box; the event below reports 9.
					if (map.size()>9){
						ToastUtils.showToast(mActivity,mActivity.getString(R.string.more_than9));
						map.remove(position);
						deleteId.remove(lists.get(position).getId());
						// Integer.valueOf makes this remove the matching value rather than the
						// element at index position.
						deletePosition.remove(Integer.valueOf(position));
						notifyDataSetChanged();
					}
					EventBus.getDefault().post(new MsgEvent(map.size()+"", "chooseMapSize"));
				}else {
					map.remove(position);
					deleteId.remove(lists.get(position).getId());
					deletePosition.remove(Integer.valueOf(position));
					EventBus.getDefault().post(new MsgEvent(map.size()+"", "chooseMapSize"));
				}
			}
		});
		if (map != null && map.containsKey(position)){
			holder.cb_delete_bind.setChecked(true);
		}else {
			holder.cb_delete_bind.setChecked(false);
		}
		return convertView;
	}

	class ViewHolder {
		private TextView tv_state;
		private TextView tv_sn;
		private TextView tv_time;
		private CheckBox cb_delete_bind;
	}

}

/*
 * Binds device records to rows that show an icon, alias, sn, online state, power-mode icon and
 * message badge, with buttons whose visibility depends on the tag, msg or home. Several steps
 * write the state text in a set order, and each can override the last: the onlineCache preference,
 * the onlineCache string given to the constructor, a forced offline for an sn starting with cx,
 * and then the cached settings response. Each bind also tries to start a settings request unless
 * one for that sn is still running. Its reply is applied only if the row's state view still
 * carries that sn as its tag. Much of the shared state lives in preferences keyed by sn, which
 * this code both reads and writes.
 */
package com.sollabex.zja.smart.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollabex.zja.bluetooth.activity.BlueToothConActivity;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.activity.MsgActivity;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.data.DeviceOnlineData;
import com.sollabex.zja.smart.data.DeviceSetData;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.google.gson.Gson;
import com.superlog.SLog;

import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DeviceListAdapter extends BaseAdapter {

	/**
	 * Reread from the devIcon preference on every bind; it holds JSON with data.baseUrl and
	 * objects keyed by device type.
	 */
	String devIcon;
	Activity mActivity;
	ArrayList<DeviceData.DeviceList> deviceLists;
	/**
	 * JSON object mapping sn to a status, fixed at construction; 0 or -1 reads as offline,
	 * anything else as online.
	 */
	String onlineCache;
	String tag;

	public DeviceListAdapter(Activity mActivity, ArrayList<DeviceData.DeviceList> deviceLists,String tag,String onlineCache) {
		this.mActivity = mActivity;
		this.deviceLists = deviceLists;
		this.tag = tag;
		this.onlineCache = onlineCache;
	}

	/**
	 * Linear scan that returns the first index whose sn equals the given one, or -1 when none
	 * does; a null sn throws once the list is not empty.
	 */
	public int getPositionBySn(String sn){
		int index = -1;
		for (int i = 0; i < deviceLists.size(); i++) {
			if (sn.equals(deviceLists.get(i).getSn())){
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * The position is the adapter position, while getChildAt counts from the first visible row:
	 * with row 5 first on screen, position 8 is child 3. Rows above the visible range fail the
	 * check and are skipped, and only the text changes, not its color.
	 */
	public void updateView(ListView mListView,int position,int status){
		int firstVisiblePosition = mListView.getFirstVisiblePosition();
		if ((position-firstVisiblePosition)>=0){
			View view = mListView.getChildAt(position - firstVisiblePosition);
			// the row is not on screen
			if (view == null) {
				return;
			}
			ViewHolder holder = (ViewHolder) view.getTag();
			if (status == 0||status == -1) {
				holder.tv_state.setText(mActivity.getString(R.string.off_line));
			} else {
				holder.tv_state.setText(mActivity.getString(R.string.on_line));
			}
		}

	}

	@Override
	public int getCount() {
		return deviceLists.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return deviceLists.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.item_device_list, null);
			holder = new ViewHolder();
			holder.iv_device = (ImageView) convertView.findViewById(R.id.iv_device);
			holder.iv_play = (ImageView) convertView.findViewById(R.id.iv_play);
			holder.tv_device_nick = (TextView) convertView.findViewById(R.id.tv_device_nick);
			holder.tv_deviceID = (TextView) convertView.findViewById(R.id.tv_deviceID);
			holder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
			holder.btn_share = (Button) convertView.findViewById(R.id.btn_share);
			holder.btn_setting = (Button) convertView.findViewById(R.id.btn_setting);
			holder.btn_lock = (Button) convertView.findViewById(R.id.btn_lock);
			holder.rl_red = (RelativeLayout) convertView.findViewById(R.id.rl_red);
			holder.tv_red = (TextView) convertView.findViewById(R.id.tv_red);
			holder.btn_msg = (Button) convertView.findViewById(R.id.btn_msg);
			holder.tv_device_model = (TextView) convertView.findViewById(R.id.tv_device_model);
			holder.iv_device_model = (ImageView) convertView.findViewById(R.id.iv_device_model);
			holder.btn_bluetooth = (Button) convertView.findViewById(R.id.btn_bluetooth);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Stores the device type under <sn>deviceType on every bind.
		PrefUtils.putString(mActivity,deviceLists.get(position).getSn()+"deviceType",deviceLists.get(position).getType());
		devIcon = PrefUtils.getString2(mActivity,"devIcon","");

		// The type's object must hold both lgImg and smImg. A missing key, a missing type entry or
		// unparsable JSON throws and falls back to the default image; otherwise the URL is baseUrl
		// and lgImg joined as is.
		if (!SignUtils.isBlank(devIcon)){
			try {
				JSONObject js = new JSONObject(devIcon);
				JSONObject data = js.getJSONObject("data");
				String baseUrl = data.getString("baseUrl");
				JSONObject deviceTypeJs = data.getJSONObject(deviceLists.get(position).getType());
				String lgImg = deviceTypeJs.getString("lgImg");
				deviceTypeJs.getString("smImg");
				if (!SignUtils.isBlank(lgImg)) {
					x.image().bind(holder.iv_device, baseUrl + lgImg);
				}else {
					holder.iv_device.setImageResource(R.drawable.device_default);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				holder.iv_device.setImageResource(R.drawable.device_default);
			}
		}else {
			//设备图标
			if (deviceLists.get(position).getType().contains("_NT")) {
				holder.iv_device.setImageResource(R.drawable.device_nt);
			} else {
				holder.iv_device.setImageResource(R.drawable.device_default);
			}

		}


		//设备别名
		holder.tv_device_nick.setText(deviceLists.get(position).getDev_alias());
		holder.tv_deviceID.setText(deviceLists.get(position).getSn());
		//判断是否为管理员
		if (deviceLists.get(position).getIsAdmin().equals("0")) {//0非管理员
			holder.btn_setting.setVisibility(View.GONE);
		} else {//管理员
			holder.btn_setting.setVisibility(View.VISIBLE);
		}


		// Each bind attaches fresh listeners that remember this position; m_onClick acts only on
		// the msg and bluetooth ids, so clicks on the other three do nothing.
		holder.btn_share.setOnClickListener(new m_onClick(position));
		holder.btn_setting.setOnClickListener(new m_onClick(position));
		holder.btn_lock.setOnClickListener(new m_onClick(position));
		holder.btn_msg.setOnClickListener(new m_onClick(position));
		holder.btn_bluetooth.setOnClickListener(new m_onClick(position));
		holder.iv_play.setVisibility(View.INVISIBLE);
		holder.btn_share.setVisibility(View.GONE);
		holder.btn_setting.setVisibility(View.GONE);
		holder.btn_lock.setVisibility(View.GONE);

		//判断设备是否有离线消息
		parseMessage(tag, position, holder.rl_red, holder.tv_red, holder.btn_msg);
		//在线与离线状态更新
		parseOnline(position, holder.tv_state);
		if (tag.equals("msg")) {
			holder.btn_msg.setVisibility(View.GONE);
			holder.btn_bluetooth.setVisibility(View.GONE);
			holder.tv_device_model.setVisibility(View.GONE);
			holder.iv_device_model.setVisibility(View.GONE);
		}else if (tag.equals("home")){
			if (!deviceLists.get(position).getSn().startsWith("6021")) {
				holder.btn_bluetooth.setVisibility(View.GONE);
			} else {
				holder.btn_bluetooth.setVisibility(View.VISIBLE);
			}
		}

		JSONObject js;
		// This runs after parseOnline, so for an sn present in both, the constructor string wins.
		// A value that is not an Integer throws ClassCastException, which the broad catch takes,
		// and the scan ends for any later keys.
		if (!SignUtils.isBlank(onlineCache)){
			try {
				js = new JSONObject(onlineCache);
				Iterator<String> keys = js.keys();
				while (keys.hasNext()){
					String key = keys.next();
					int value = (Integer) js.get(key);
					if (deviceLists.get(position).getSn().equals(key)){
						if (value == 0||value == -1){
							holder.tv_state.setText(mActivity.getString(R.string.off_line));
							holder.tv_state.setTextColor(mActivity.getResources().getColor(R.color.offline));
						}else {
							holder.tv_state.setText(mActivity.getString(R.string.on_line));
							holder.tv_state.setTextColor(mActivity.getResources().getColor(R.color.online));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// This runs after both online checks, and the later settings step can only write offline,
		// so such an sn always ends with offline text.
		if (deviceLists.get(position).getSn().startsWith("cx")){
			holder.tv_state.setText(mActivity.getString(R.string.off_line));
		}
		// The last cached response is applied at once, so the row shows the last known mode while
		// a new request runs; an empty value fails to parse and changes nothing.
		String devSet = PrefUtils.getString2(mActivity,"devSet"+deviceLists.get(position).getSn(),"");
		parseSet(devSet,position,holder.tv_state,holder.iv_device_model);

		// The set<sn> marker holds the sn while a settings request runs and is cleared in
		// onFinished, or at once when no request can be sent, so repeated binds of the same row
		// do not start a second request.
		holder.tv_state.setTag(deviceLists.get(position).getSn());
		if (!hasLoad(deviceLists.get(position).getSn())){
			getDevSet(position,holder.tv_state,holder.iv_device_model);
		}
		return convertView;
	}

	//在线与离线状态更新
	private void parseOnline(int position, TextView tv_state) {
		// Reads the preference, not the constructor field of the same name; an sn with no entry
		// leaves whatever text the recycled view held.
		String onlineState = PrefUtils.getString2(mActivity, "onlineCache", "");
		try {
			if (!SignUtils.isBlank(onlineState)){
				JSONObject js = new JSONObject(onlineState);
				if (js.has(deviceLists.get(position).getSn())){
					int status = js.getInt(deviceLists.get(position).getSn());
					if (status == 0||status == -1){
						tv_state.setText(mActivity.getString(R.string.off_line));
						tv_state.setTextColor(mActivity.getResources().getColor(R.color.offline));
					}else {
						tv_state.setText(mActivity.getString(R.string.on_line));
						tv_state.setTextColor(mActivity.getResources().getColor(R.color.online));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds the counts stored under the sn followed by 6, 7, 14 and 25: for sn A1 the keys are A16,
	 * A17, A114 and A125. Counts of 3, 0, 97 and 0 give 100, which is above 99, so msg mode shows
	 * ... and home mode shows the red message icon. A total of 0 hides the badge or restores the
	 * plain icon.
	 */
	private void parseMessage(String tag, int position, RelativeLayout rl_red, TextView tv_red, Button btnMsg) {//解析消息
		JSONObject js;
		String json = PrefUtils.getString2(this.mActivity, "message", "");
		int sum = 0;
		int routePlaneChange = 0;
		int pushType7 = 0;
		int motorHomeSum = 0;
		try {
			// Returns before any view is touched, so a blank store leaves the badge as the
			// recycled view had it.
			if (SignUtils.isBlank(json)) {
				return;
			}
			js = new JSONObject(json);
			if (js.has(deviceLists.get(position).getSn()+"6")){
				routePlaneChange = js.getInt(deviceLists.get(position).getSn()+"6");
			}
			if (js.has(deviceLists.get(position).getSn()+"7")){
				pushType7 = js.getInt(deviceLists.get(position).getSn()+"7");
			}
			if (js.has(deviceLists.get(position).getSn()+"14")) {
				sum += js.getInt(deviceLists.get(position).getSn()+"14");
			}
			if (js.has(deviceLists.get(position).getSn()+"25")){
				motorHomeSum = js.getInt(deviceLists.get(position).getSn()+"25");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		int totalPushNumber = routePlaneChange+pushType7+sum+motorHomeSum;
		if (totalPushNumber > 0 && totalPushNumber <= 99) {
			if (tag.equals("msg")) {
				rl_red.setVisibility(View.VISIBLE);
				tv_red.setText(totalPushNumber + "");
			} else if (tag.equals("home")) {
				btnMsg.setBackgroundResource(R.drawable.msg_red);
			}
		} else if (totalPushNumber > 99) {
			if (tag.equals("msg")) {
				rl_red.setVisibility(View.VISIBLE);
				tv_red.setText("...");
			} else if (tag.equals("home")) {
				btnMsg.setBackgroundResource(R.drawable.msg_red);
			}
		} else {
			if (tag.equals("msg")) {
				rl_red.setVisibility(View.GONE);
			} else if (tag.equals("home")) {
				btnMsg.setBackgroundResource(R.drawable.msg);
			}
		}


	}

	/**
	 * True only while the marker holds this sn; an empty or absent marker lets getView start a new
	 * request.
	 */
	private boolean hasLoad(String sn){
		return sn.equals(PrefUtils.getString2(mActivity,"set"+sn,""));
	}

	/**
	 * Fetches the device settings and caches the raw response under devSet<sn> whatever its code.
	 * It then applies the response to the views passed in at call time while they still show
	 * this sn.
	 */
	private void getDevSet(final int position, final TextView tv_state, final ImageView iv_device_model) {

		final String sn = deviceLists.get(position).getSn();

		PrefUtils.putString(mActivity,"set"+sn,sn);

		RequestParams params = new RequestParams(AppConfig.getSettingsUrl);
		params.addBodyParameter("sn", sn);
		params.addBodyParameter("token", PrefUtils.getString2(mActivity, "token", ""));
		SSLContext sslContext = SslContextUtils.createSslContext(mActivity);
		if (sslContext == null) {
			if (AppConfig.isDebug) {
				SLog.i("ssl", "ssl error");
			}
			PrefUtils.putString(mActivity,"set"+sn,"");
		} else {
			params.setSslSocketFactory(sslContext.getSocketFactory());
			x.http().post(params, new Callback.CommonCallback<String>() {

				@Override
				public void onSuccess(String result) {
					// Stored before the tag check, so a reply for a row that has since scrolled
					// away is still shown the next time that sn is bound.
					PrefUtils.putString(mActivity,"devSet"+sn,result);
					// getView sets the state view's tag to the row's sn; a recycled view now
					// showing another sn fails this check and is left alone.
					if (sn.equals(tv_state.getTag())) {
						parseSet(result,position,tv_state,iv_device_model);
					}
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					ex.printStackTrace();
				}

				@Override
				public void onCancelled(CancelledException cex) {
					cex.printStackTrace();
				}

				@Override
				public void onFinished() {
					PrefUtils.putString(mActivity,"set"+sn,"");
				}
			});
		}
	}

	/**
	 * With code 0 the response is read with Gson: NORMAL, NIGHT and DEEP pick the mode icon, DEEP
	 * also forces offline, and any other mode leaves the icon as it was. It then stores multiPwr
	 * and the rotation as an int under keys built from the sn; a non-numeric videoRotate is caught
	 * after multiPwr has been stored. Any other code shows the deep icon and offline.
	 */
	private void parseSet(String responStr,int position,TextView tv_state,ImageView iv_device_model) {
		JSONObject js;

		try {
			js = new JSONObject(responStr);
			int code = js.getInt("code");
			if (code == 0) {
				DeviceSetData deviceSetData = new Gson().fromJson(responStr, DeviceSetData.class);
				String powerModel = deviceSetData.getData().getPowerModel(); // 电源模式
				String rateperiod = deviceSetData.getData().getMultiPwr();
				String videoRotate = deviceSetData.getData().getVideoRotate();

				if (powerModel.equals("NORMAL")) { // 正常
					iv_device_model.setImageResource(R.drawable.model_online);
				} else if (powerModel.equals("NIGHT")) { //夜间
					iv_device_model.setImageResource(R.drawable.model_night);
				} else if (powerModel.equals("DEEP")) { //深度休眠
					iv_device_model.setImageResource(R.drawable.model_deep);
					tv_state.setText(mActivity.getString(R.string.off_line));
					tv_state.setTextColor(mActivity.getResources().getColor(R.color.offline));
				}
				PrefUtils.putString(mActivity,deviceLists.get(position).getSn()+"multiPwr",rateperiod);
				PrefUtils.putInt(mActivity,deviceLists.get(position).getSn()+"rotate",Integer.parseInt(videoRotate));
			} else {
				iv_device_model.setImageResource(R.drawable.model_deep);
				tv_state.setText(mActivity.getString(R.string.off_line));
				tv_state.setTextColor(mActivity.getResources().getColor(R.color.offline));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Posts sn and token to the power URL. With code 0 the text reads online only when state is
	 * online; any other code reads offline and logs the code. Without an SSL context no request is
	 * sent and the text is unchanged.
	 */
	private void getPower(int position,final TextView textView) {

		RequestParams params = new RequestParams(AppConfig.getPowerUrl);
		params.addBodyParameter("sn", deviceLists.get(position).getSn());
		params.addBodyParameter("token", PrefUtils.getString2(mActivity, "token", ""));
		SSLContext sslContext = SslContextUtils.createSslContext(mActivity);
		if (sslContext == null) {
			if (AppConfig.isDebug) {
				SLog.i("ssl", "ssl error");
			}
		} else {
			params.setSslSocketFactory(sslContext.getSocketFactory());
			x.http().post(params, new Callback.CommonCallback<String>() {

				@Override
				public void onSuccess(String result) {
					JSONObject js;
					try {
						js = new JSONObject(result);
						int code = js.getInt("code");

						if (code == 0 ){
							DeviceOnlineData deviceOnlineData = new Gson().fromJson(result, DeviceOnlineData.class);
							String state = deviceOnlineData.getData().getState();
							deviceOnlineData.getData().getPower();
							if (state.equals("online")){
								textView.setText(mActivity.getString(R.string.on_line));
							}else {
								textView.setText(mActivity.getString(R.string.off_line));
							}
						}else {
							textView.setText(mActivity.getString(R.string.off_line));
							SLog.i("smartHome","deviceOnline"+code);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					ex.printStackTrace();
				}

				@Override
				public void onCancelled(CancelledException cex) {
					cex.printStackTrace();
				}

				@Override
				public void onFinished() {
				}
			});
		}
	}


	/**
	 * Holds the position from bind time and dispatches on the clicked view's id: msg opens
	 * MsgActivity with the whole device record, and bluetooth opens BlueToothConActivity with the
	 * sn.
	 */
	public class m_onClick implements View.OnClickListener {

		int position;

		public m_onClick(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {//判断点击位置
			case R.id.btn_msg://消息
				intent.setClass(DeviceListAdapter.this.mActivity, MsgActivity.class);
				intent.putExtra("device",deviceLists.get(position));
				DeviceListAdapter.this.mActivity.startActivity(intent);
				break;
			case R.id.btn_bluetooth:
				intent.setClass(DeviceListAdapter.this.mActivity, BlueToothConActivity.class);
				intent.putExtra("sn",deviceLists.get(position).getSn());
				DeviceListAdapter.this.mActivity.startActivity(intent);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Filled once when a row is inflated and stored as the view's tag, which updateView reads back
	 * to reach tv_state.
	 */
	public class ViewHolder {
		private ImageView iv_device;//设备图标
		private TextView tv_device_nick;//设备别名
		private ImageView iv_play; //播放按钮
		private TextView tv_state; //在线状态
		private TextView tv_deviceID; //设备id
		private Button btn_share; //分享按钮
		private Button btn_setting; //设置按钮
		private Button btn_lock; //锁按钮
		private RelativeLayout rl_red; //消息数量
		private TextView tv_red; //消息数量
		private Button btn_msg; //消息按钮
		private Button btn_bluetooth; //蓝牙按钮
		private ImageView iv_device_model;
		private TextView tv_device_model;
	}
}

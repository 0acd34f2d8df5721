/*
 * Renders the rows of a push-message list by parsing each record's content as JSON inside getView.
 * The JSON's type field picks the sentence and the avatar source, and its time and sn fields fill
 * two text views. Rows are recycled through the standard convertView/ViewHolder pattern: a new
 * view is inflated only when none is handed in. Parse failures are only logged, so a row then
 * keeps whatever values the parse reached or the recycled view already held.
 */
package com.sollabex.zja.smart.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.data.PushData;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.view.RoundImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class PushAdapter extends BaseAdapter {

	private Activity mActivity;
    /**
     * The list is stored as passed, not copied. getCount, getItem and getView all index straight
     * into it, so the caller's later changes to the list show here once the view refreshes.
     */
    private ArrayList<PushData.PushList> lists;

	public PushAdapter(Activity mActivity,ArrayList<PushData.PushList> lists) {
		this.mActivity = mActivity;
		this.lists = lists;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the id, so ids move with the rows when items are inserted
		// or removed.
		return position;
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	/**
	 * Caches the five child views of item_push so that a recycled row skips findViewById. One
	 * holder lives in each inflated row's tag.
	 */
	private class ViewHolder {
		private TextView tv_time;
        private TextView tv_deviceSn;
        private TextView tv_userNick;
        private RoundImageView iv_icon;
		private ImageView iv_right;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no row is available for reuse, so one is inflated and its
		// holder attached. Otherwise the holder stored in the tag is reused, and every field it
		// shows must be overwritten below or it keeps the previous row's value.
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.item_push, null);
			holder = new ViewHolder();
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_deviceSn = (TextView) convertView.findViewById(R.id.tv_deviceSn);
            holder.tv_userNick = (TextView) convertView.findViewById(R.id.tv_userNick);
            holder.iv_icon = (RoundImageView)convertView.findViewById(R.id.iv_icon);
            holder.iv_right = (ImageView)convertView.findViewById(R.id.iv_right);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
        String  fourProperty = lists.get(position).getContent();
        // This is reset to visible on every bind because a recycled row may carry a different
        // visibility.
        holder.iv_right.setVisibility(View.VISIBLE);
		try {
            // 推送内容为 JSON，包含 type、time、sn 等字段
            JSONObject  object = new JSONObject(fourProperty);
            String   type = object.getString("type");
            String   time = object.getString("time");
            String   sn = object.getString("sn");
            // time and sn are displayed exactly as received, with no formatting, before the type
            // is examined.
            holder.tv_time.setText(time);
            holder.tv_deviceSn.setText(sn);
            // For an unknown type, time and sn are updated, the sentence is cleared and the
            // avatar falls back to the local default.
            switch (type) {
                // 1您激活了设备 (我们激活的)
                case "activateBind":
                    // This case takes no nickname from the JSON. The sentence is the resource
                    // string alone, and the avatar is the URL saved under "myIcon" in preferences
                    // rather than an icon field in the message.
                    holder.tv_userNick.setText(mActivity.getString(R.string.you_activate_device));
                    String  myIcon = PrefUtils.getString2(mActivity,"myIcon","");
                    // When SignUtils.isBlank reports the stored URL as blank, the bundled default
                    // avatar is set instead. Otherwise xUtils loads the URL into the view
                    // asynchronously.
                    if (!SignUtils.isBlank(myIcon)) {
                        x.image().bind(holder.iv_icon,myIcon);
                    } else {
                        holder.iv_icon.setImageResource(R.drawable.default_user_icon);
                    }
                    break;
                // 2用户邀请绑定  (别人邀请我们的)
                case "inviteBind":
                    // The nickname is placed directly before the resource string with no
                    // separator. For example, nickname "Li" gives "Li" followed by the invite
                    // text. A missing nickname or icon key throws before anything changes, so the
                    // sentence and avatar keep the recycled row's values.
                    String nickname = object.getString("nickname");
                    holder.tv_userNick.setText(nickname + mActivity.getString(R.string.invate_you_bind));
                    String  icon = object.getString("icon");
                    if (!SignUtils.isBlank(icon)) {
                        x.image().bind(holder.iv_icon,icon);
                    } else {
                        holder.iv_icon.setImageResource(R.drawable.default_user_icon);
                    }
                    break;
                    // 3用户扫描绑定     别人扫描我们的
                case "scanBind":
                    String  nickname3 = object.getString("nickname");
                    holder.tv_userNick.setText(nickname3 + mActivity.getString(R.string.request_bind_device));
                    String  icon3 = object.getString("icon");
                    if (!SignUtils.isBlank(icon3)) {
                        x.image().bind(holder.iv_icon,icon3);
                    } else {
                        holder.iv_icon.setImageResource(R.drawable.default_user_icon);
                    }
                    break;
                        // 4 转让管理员        别人转让给我们
                case "transferAdmin":
                    String  nickname4 = object.getString("nickname");
                    holder.tv_userNick.setText(nickname4 + mActivity.getString(R.string.set_admin));
                    String  icon4 = object.getString("icon");
                    if (!SignUtils.isBlank(icon4)) {
                        x.image().bind(holder.iv_icon,icon4);
                    } else {
                        holder.iv_icon.setImageResource(R.drawable.default_user_icon);
                    }
                    break;
                    // 5被管理员移除      被别人移除我们
                case "removeBind":
                    String  nickname5 = object.getString("nickname");
                    holder.tv_userNick.setText(nickname5 + mActivity.getString(R.string.remove_you));
                    String  icon5 = object.getString("icon");
                    if (!SignUtils.isBlank(icon5)) {
                        x.image().bind(holder.iv_icon,icon5);
                    } else {
                        holder.iv_icon.setImageResource(R.drawable.default_user_icon);
                    }
                    break;
                // Every remaining named case follows the same steps as the cases above: it reads
                // nickname and icon, prefixes the nickname to a case-specific string resource, and
                // loads the icon or falls back to the default. Only the resource differs between
                // them.
                case "adminAgree":
                    String  nickname6 = object.getString("nickname");
                    holder.tv_userNick.setText(nickname6 + mActivity.getString(R.string.agree_bind_device));
                    String  icon6 = object.getString("icon");
                    if (!SignUtils.isBlank(icon6)) {
                        x.image().bind(holder.iv_icon,icon6);
                    } else {
                        holder.iv_icon.setImageResource(R.drawable.default_user_icon);
                    }
                    break;
                case "userDeleteBind":
                    String  nickname7 = object.getString("nickname");
                    holder.tv_userNick.setText(nickname7 + mActivity.getString(R.string.deleted_device));
                    String  icon7 = object.getString("icon");
                    if (!SignUtils.isBlank(icon7)) {
                        x.image().bind(holder.iv_icon,icon7);
                    } else {
                        holder.iv_icon.setImageResource(R.drawable.default_user_icon);
                    }
                    break;
                case "adminDeleteBind":
                    String  nickname8 = object.getString("nickname");
                    holder.tv_userNick.setText(nickname8 + mActivity.getString(R.string.dismiss_device));
                    String  icon8 = object.getString("icon");
                    if (!SignUtils.isBlank(icon8)) {
                        x.image().bind(holder.iv_icon,icon8);
                    } else {
                        holder.iv_icon.setImageResource(R.drawable.default_user_icon);
                    }
                    break;
                case "acceptBind":
                    String  nickname9 = object.getString("nickname");
                    holder.tv_userNick.setText(nickname9 + mActivity.getString(R.string.receive_invate));
                    String  icon9 = object.getString("icon");
                    if (!SignUtils.isBlank(icon9)) {
                        x.image().bind(holder.iv_icon,icon9);
                    } else {
                        holder.iv_icon.setImageResource(R.drawable.default_user_icon);
                    }
                    break;
                default:
                    holder.tv_userNick.setText("");
                    holder.iv_icon.setImageResource(R.drawable.default_user_icon);
                    break;
            }
		} catch (JSONException e) {
			// Only a stack trace is printed; the row is still returned, so the list keeps its size
			// even when an item cannot be parsed.
			e.printStackTrace();
		}
		return convertView;
	}
}

/*
 * Renders a feedback thread in which each entry is either a user message (type "0") or a system
 * reply (type "1"), each with its own layout. getView inflates a fresh row on every call instead
 * of reusing convertView. It fills in the time and text, picks the avatar, and hands any pictures
 * to a PicAdapter inside a MyGridView. The user avatar comes from the icon string given to the
 * constructor, so all user rows share one image.
 */
package com.sollabex.zja.smart.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.data.FeedBackData;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.view.MyGridView;
import com.sollabex.zja.smart.view.RoundImageView;

import java.util.ArrayList;

import org.xutils.x;

public class FeedBackAdapter extends BaseAdapter {

	private ArrayList<FeedBackData.FeedData> datas ;
	private Activity mActivity;
	private String icon;
	
	public FeedBackAdapter(Activity mActivity,ArrayList<FeedBackData.FeedData> datas,String icon){
		this.mActivity = mActivity;
		this.datas = datas;
		this.icon = icon;
	}
	
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * For a message type other than "0" or "1", neither branch runs and convertView is returned as
	 * it was passed in.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(datas.get(position).getMsgType().equals("0")){
			convertView = View.inflate(mActivity, R.layout.item_user_feed, null);
			
			TextView tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendTime);
			TextView tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			MyGridView gvPhoto = (MyGridView) convertView.findViewById(R.id.gv_photo);
			RoundImageView iv_icon = (RoundImageView) convertView.findViewById(R.id.iv_icon);
			
			tvSendTime.setText(datas.get(position).getCreateTime());
			
			// Blank content hides the text view instead of showing an empty line; since each row
			// is freshly inflated, nothing from an earlier item can carry over.
			if(SignUtils.isBlank(datas.get(position).getContent())){
				tvContent.setVisibility(View.GONE);
			}else{
				tvContent.setText(datas.get(position).getContent());
			}
			
			// A blank icon falls back to the bundled default avatar; otherwise xUtils x.image()
			// loads the icon string into the round view.
			if(SignUtils.isBlank(icon)){
				iv_icon.setImageResource(R.drawable.default_user_icon);
			}else{
				x.image().bind(iv_icon, icon);
			}
			
			// Pictures arrive as one string joined by "#". For example, "a.jpg#b.jpg" splits into
			// two entries, and the grid is made visible only then, with a PicAdapter over that
			// array.
			if(!SignUtils.isBlank(datas.get(position).getPictures())){			
				gvPhoto.setVisibility(View.VISIBLE);
				String pics = datas.get(position).getPictures();
				String[] picArr = pics.split("#");
				gvPhoto.setAdapter(new PicAdapter(mActivity, picArr));			
			}
			
		}else if(datas.get(position).getMsgType().equals("1")){
			convertView = View.inflate(mActivity, R.layout.item_system_feed, null);
			
			TextView tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendTime);
			TextView tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			MyGridView gvPhoto = (MyGridView) convertView.findViewById(R.id.gv_photo);
			RoundImageView iv_icon = (RoundImageView) convertView.findViewById(R.id.iv_icon);
			
			tvSendTime.setText(datas.get(position).getCreateTime());
			
			if(SignUtils.isBlank(datas.get(position).getContent())){
				tvContent.setVisibility(View.GONE);
			}else{
				tvContent.setText(datas.get(position).getContent());
			}
			
		    // System replies always use the fixed device_default2 image and ignore the
		    // constructor's icon.
		    iv_icon.setImageResource(R.drawable.device_default2);
		    if(!SignUtils.isBlank(datas.get(position).getPictures())){			
				gvPhoto.setVisibility(View.VISIBLE);
				String pics = datas.get(position).getPictures();
				String[] picArr = pics.split("#");
				gvPhoto.setAdapter(new PicAdapter(mActivity, picArr));			
			}
		    
		}
	
		return convertView;
	}
	

}

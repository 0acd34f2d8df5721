/*
 * Turns each message into a list row and tracks which rows the user has ticked for deletion.
 * refreshAdapter points the adapter at one of the static message lists held by the pager and
 * fragment classes and, outside edit mode, drops the selection. getView builds each row from its
 * alarmType, fileType and media URLs, and wires up the thumbnail, the event text and the checkbox.
 * The selection is shared state: a map keyed by position inside the adapter, plus the public
 * static deleteId and deletePosition lists. The checkbox listener and the select-all pass keep all
 * three in step. The AppConfig flags isPushEnabled, isSslEnabled and isUpdating drive edit mode
 * and select-all, and selection counts go out as MsgEvent posts on EventBus.
 */
package com.sollabex.zja.smart.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.AddLockPwdActivity;
import com.sollabex.zja.smart.activity.BigImageActivity;
import com.sollabex.zja.smart.activity.MsgActivity;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.MsgData;
import com.sollabex.zja.smart.event.MsgEvent;
import com.sollabex.zja.smart.fragment.ExceptionMsgFragment;
import com.sollabex.zja.smart.fragment.PowerMsgFragment;
import com.sollabex.zja.smart.pager.AlarmPager;
import com.sollabex.zja.smart.pager.DoorbellPager;
import com.sollabex.zja.smart.pager.UnlockMsgPager;
import com.sollabex.zja.smart.util.BitmapUtil2;
import com.sollabex.zja.smart.util.ImageLoader;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.Callback;
import org.xutils.x;

/****
 * 消息通用适配器
 * */
public class MsgAdapter extends BaseAdapter {
	/**判断多选框选中状态**/
	private Map<Integer,Boolean> map=new HashMap<>();
	/**需要删除的消息id**/
	public  static ArrayList<String> deleteId;
	/**需要删除消息的位置**/
	public static ArrayList<Integer> deletePosition;
	/**
	 * Serves as the Context for inflating rows, reading strings and preferences, and starting the
	 * big-image and password activities from row clicks.
	 */
	private  Activity mActivity;
    /**
     * A single loader serves every video thumbnail, in both the unlock branch and the other-alarm
     * branch of getView.
     */
    ImageLoader myVideoThumbLoader;
	//单个设备的sn
	String sn="";
	/**
	 * Holds a reference, not a copy. After refreshAdapter this is the same ArrayList object that
	 * the chosen pager or fragment keeps in its static msgList, so edits there appear here on the
	 * next redraw.
	 */
	private  ArrayList<MsgData.MsgList> list;
	/**
	 * Picks the default type icon in getView and decides whether the thumbnail area is hidden. It
	 * is tested against "callMsg", "pirMsg", "powerMsg", "unlockMsg" and "exceptionMsg", a
	 * different set of strings from the types refreshAdapter accepts.
	 */
	private String msgType;
	/**
	 * Caches a row's child views through setTag so that recycled rows skip findViewById. A
	 * recycled row still carries the text, visibility and listeners of the message it last showed,
	 * which is why getView resets tv_lock, iv_play and the click listeners for every row.
	 */
	private class ViewHolder {
		private LinearLayout ll_day;
		private TextView tv_day;
		private TextView tv_month;
		private TextView tv_time;
		private TextView tv_event;
		private TextView tv_lock;
		private TextView tv_deviceNick;
		private ImageView iv_msgType;
		private ImageView iv_eventIcon;
		private ImageView iv_newIcon;
		private ImageView iv_play;
		private RelativeLayout lay_visitor_small_img;
		private CheckBox cb_delete_check;
	}

	/**
	 * Accepts "alarm", "doorbell", "unlock", "power" and "exception". Any other string leaves list
	 * unchanged. If the chosen static list is null, list becomes null and the redraw below is
	 * skipped.
	 */
	public void refreshAdapter(String type) {
		if(type.equals("alarm")) {
			this.list = AlarmPager.msgList;
		}else if (type.equals("doorbell")) {
			this.list = DoorbellPager.msgList;
		}else if (type.equals("unlock")) {
			this.list = UnlockMsgPager.msgList;
		}else if (type.equals("power")) {
			this.list = PowerMsgFragment.msgList;
		}else if (type.equals("exception")) {
			this.list = ExceptionMsgFragment.msgList;
		}
		// Outside edit mode the whole selection is dropped, rows off screen included.
		if (!AppConfig.isPushEnabled) {
			// All three selection records are cleared together so they stay consistent. A
			// chooseMapSize count of zero is then posted, the same event the checkbox listener
			// sends after each change.
			map.clear();
			deleteId.clear();
			deletePosition.clear();
			EventBus.getDefault().post(new MsgEvent("0","chooseMapSize"));
		}
		if (this.list != null) {
			notifyDataSetChanged();
		}
	}

	// 构造器
	public MsgAdapter(Activity mActivity, ArrayList<MsgData.MsgList> list, String msgType) {
		this.mActivity = mActivity;
		this.list = list;
        this.msgType=msgType;
		/**初始化视频列表imageloader**/
		myVideoThumbLoader = new ImageLoader();
		// These lists are static, so each new adapter replaces the lists that any earlier adapter
		// or outside reader was using. refreshAdapter relies on them having been created here
		// before it clears them.
		deleteId = new ArrayList<String>();
		// sn is read once from the device MsgActivity holds, so that device must be set before
		// construction. This single sn keys the rotation preference for every thumbnail, whatever
		// sn each row carries.
		deletePosition = new ArrayList<Integer>();
		// 获取当前设备的sn号
		sn = MsgActivity.getDevice().getSn();
	}

	@Override
	public int getCount() {
		// getCount reads list directly, so list must be non-null whenever the ListView asks for a
		// count.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change meaning when refreshAdapter swaps in another
		// list.
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when no recycled view is offered. A recycled view brings its
		// ViewHolder back through getTag.
		if(convertView == null) {
	         convertView=View.inflate(mActivity, R.layout.item_call_msg, null);
	           holder=new ViewHolder();
			   holder.ll_day=  (LinearLayout) convertView.findViewById(R.id.ll_day);
	           holder.tv_day=  (TextView) convertView.findViewById(R.id.tv_day);
	           holder.tv_month=(TextView) convertView.findViewById(R.id.tv_month);
	           holder.tv_time= (TextView) convertView.findViewById(R.id.tv_time);
	           holder.tv_event=(TextView) convertView.findViewById(R.id.tv_event);
			   holder.tv_lock=(TextView) convertView.findViewById(R.id.tv_lock);
	           holder.tv_deviceNick=(TextView) convertView.findViewById(R.id.tv_deviceNick);
	           holder.iv_msgType=(ImageView) convertView.findViewById(R.id.iv_msgType);
	           holder.iv_eventIcon=(ImageView) convertView.findViewById(R.id.iv_eventIcon);
	           holder.iv_newIcon=(ImageView) convertView.findViewById(R.id.iv_newIcon);
			   holder.iv_play=(ImageView) convertView.findViewById(R.id.iv_play);
			   holder.lay_visitor_small_img=(RelativeLayout) convertView.findViewById(R.id.lay_visitor_small_img);
			   holder.cb_delete_check=(CheckBox) convertView.findViewById(R.id.cb_delete_check);
	           convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
	          
		}

        // Sets the default type icon, which alarm types 22 and above replace further down. For
        // "powerMsg" the thumbnail area is hidden here, but the unlock branch below makes it
        // visible again for alarm types 11 to 19.
        if(msgType.equals("callMsg")) {
        	holder.iv_msgType.setImageResource(R.drawable.call);
        }else if (msgType.equals("pirMsg")) {
        	holder.iv_msgType.setImageResource(R.drawable.pir);
        }else if (msgType.equals("powerMsg")) {
        	holder.iv_msgType.setImageResource(R.drawable.power);
			holder.lay_visitor_small_img.setVisibility(View.GONE);
		} else if (msgType.equals("unlockMsg")) {
        	holder.iv_msgType.setImageResource(R.drawable.unlock);
		} else if (msgType.equals("exceptionMsg")) {
			holder.iv_msgType.setImageResource(R.drawable.unlock);
		}
        // Slices the timestamp at fixed character positions: 5–6 for the month, 8–9 for the day,
        // and 11 to the end for the time. This matches a yyyy-MM-dd HH:mm:ss layout. A non-blank
        // string shorter than 10 characters throws StringIndexOutOfBoundsException.
        if(!SignUtils.isBlank(list.get(position).getAlarmTime()))  {
			holder.tv_day.setText(list.get(position).getAlarmTime().substring(8,10));
			holder.tv_month.setText(list.get(position).getAlarmTime().substring(5,7));
			holder.tv_time.setText(list.get(position).getAlarmTime().substring(11));
		}
	    // Hidden first so that only the branches that fill this second label make it visible.
	    // Otherwise a recycled row could keep another message's label.
	    holder.tv_lock.setVisibility(View.GONE);
        // alarmType is compared with equals, so it must not be null. Each unlock type from 11 to
        // 17 takes its status from fileType: "2" means success, "4" means finish, and anything
        // else, blank included, means fail.
        if(list.get(position).getAlarmType().equals("7")) {
        	 holder.tv_event.setText(mActivity.getString(R.string.peopl_call));
        }else if (list.get(position).getAlarmType().equals("6")) {
        	holder.tv_event.setText(mActivity.getString(R.string.peopl_outside));
        }else if (list.get(position).getAlarmType().equals("11")) {//钥匙开锁
			// When fileUrl is non-blank, it becomes the main text and the method plus status moves
			// to tv_lock. When it is blank, the method plus status is the main text and tv_lock
			// stays hidden. Types 12, 13, 15, 16 and 17 repeat this same layout.
			if(!SignUtils.isBlank(list.get(position).getFileType()) && list.get(position).getFileType().equals("2")){
				if(SignUtils.isBlank(list.get(position).getFileUrl())){
					holder.tv_event.setText(mActivity.getString(R.string.key_unlock)+mActivity.getString(R.string.success));
				}else{

					holder.tv_event.setText(list.get(position).getFileUrl());
					holder.tv_lock.setText(mActivity.getString(R.string.key_unlock)+mActivity.getString(R.string.success));
					holder.tv_lock.setVisibility(View.VISIBLE);
				}
			}else if( !SignUtils.isBlank(list.get(position).getFileType()) && list.get(position).getFileType().equals("4")){
				if(SignUtils.isBlank(list.get(position).getFileUrl())){
					holder.tv_event.setText(mActivity.getString(R.string.key_unlock)+mActivity.getString(R.string.finish));
				}else{
					holder.tv_event.setText(list.get(position).getFileUrl());
					holder.tv_lock.setText(mActivity.getString(R.string.key_unlock)+mActivity.getString(R.string.finish));
					holder.tv_lock.setVisibility(View.VISIBLE);
				}
			}else{
				if(SignUtils.isBlank(list.get(position).getFileUrl())){
					holder.tv_event.setText(mActivity.getString(R.string.key_unlock)+mActivity.getString(R.string.fail));
				}else{
					holder.tv_event.setText(list.get(position).getFileUrl());
					holder.tv_lock.setText(mActivity.getString(R.string.key_unlock)+mActivity.getString(R.string.fail));
					holder.tv_lock.setVisibility(View.VISIBLE);
				}

			}
		}else if (list.get(position).getAlarmType().equals("12")) {//密码开锁
	        if(!SignUtils.isBlank(list.get(position).getFileType()) && list.get(position).getFileType().equals("2")){
				if(SignUtils.isBlank(list.get(position).getFileUrl())){
					holder.tv_event.setText(mActivity.getString(R.string.pwd_unlock)+mActivity.getString(R.string.success));
				}else{

					holder.tv_event.setText(list.get(position).getFileUrl());
					holder.tv_lock.setText(mActivity.getString(R.string.pwd_unlock)+mActivity.getString(R.string.success));
					holder.tv_lock.setVisibility(View.VISIBLE);
				}
			}else if( !SignUtils.isBlank(list.get(position).getFileType()) && list.get(position).getFileType().equals("4")){
				if(SignUtils.isBlank(list.get(position).getFileUrl())){
					holder.tv_event.setText(mActivity.getString(R.string.pwd_unlock)+mActivity.getString(R.string.finish));
				}else{
					holder.tv_event.setText(list.get(position).getFileUrl());
					holder.tv_lock.setText(mActivity.getString(R.string.pwd_unlock)+mActivity.getString(R.string.finish));
					holder.tv_lock.setVisibility(View.VISIBLE);
				}
			}else{
				if(SignUtils.isBlank(list.get(position).getFileUrl())){
					holder.tv_event.setText(mActivity.getString(R.string.pwd_unlock)+mActivity.getString(R.string.fail));
				}else{
					holder.tv_event.setText(list.get(position).getFileUrl());
					holder.tv_lock.setText(mActivity.getString(R.string.pwd_unlock)+mActivity.getString(R.string.fail));
					holder.tv_lock.setVisibility(View.VISIBLE);
				}

			}
        }else if (list.get(position).getAlarmType().equals("13")) {//指纹开锁
			if(!SignUtils.isBlank(list.get(position).getFileType()) && list.get(position).getFileType().equals("2")){
				if(SignUtils.isBlank(list.get(position).getFileUrl())){
					holder.tv_event.setText(mActivity.getString(R.string.finger_unlock)+mActivity.getString(R.string.success));
				}else{

					holder.tv_event.setText(list.get(position).getFileUrl());
					holder.tv_lock.setText(mActivity.getString(R.string.finger_unlock)+mActivity.getString(R.string.success));
					holder.tv_lock.setVisibility(View.VISIBLE);
				}
			}else if( !SignUtils.isBlank(list.get(position).getFileType()) && list.get(position).getFileType().equals("4")){
				if(SignUtils.isBlank(list.get(position).getFileUrl())){
					holder.tv_event.setText(mActivity.getString(R.string.finger_unlock)+mActivity.getString(R.string.finish));
				}else{
					holder.tv_event.setText(list.get(position).getFileUrl());
					holder.tv_lock.setText(mActivity.getString(R.string.finger_unlock)+mActivity.getString(R.string.finish));
					holder.tv_lock.setVisibility(View.VISIBLE);
				}
			}else{
				if(SignUtils.isBlank(list.get(position).getFileUrl())){
					holder.tv_event.setText(mActivity.getString(R.string.finger_unlock)+mActivity.getString(R.string.fail));
				}else{
					holder.tv_event.setText(list.get(position).getFileUrl());
					holder.tv_lock.setText(mActivity.getString(R.string.finger_unlock)+mActivity.getString(R.string.fail));
					holder.tv_lock.setVisibility(View.VISIBLE);
				}

			}
		}else if (list.get(position).getAlarmType().equals("14")) {//app远程开锁
			// For app remote unlocks, a leading "app user" or "wechat user" is replaced with the
			// localized label. String.replace swaps every occurrence of that text, not only the
			// leading one. The value may be null here, but it is used only in branches where
			// fileUrl is non-blank.
			String appRemoteOpenNick=list.get(position).getFileUrl();
			if(!SignUtils.isBlank(list.get(position).getFileType()) && list.get(position).getFileType().equals("2")){
				if(SignUtils.isBlank(list.get(position).getFileUrl())){
					holder.tv_event.setText(mActivity.getString(R.string.faraway_unlock)+mActivity.getString(R.string.success));
				}else{

					if(appRemoteOpenNick.startsWith("app user")){
						appRemoteOpenNick=appRemoteOpenNick.replace("app user",mActivity.getString(R.string.appUser));
					}else if(appRemoteOpenNick.startsWith("wechat user")){
						appRemoteOpenNick=appRemoteOpenNick.replace("wechat user",mActivity.getString(R.string.wechat));
					}

					holder.tv_event.setText(appRemoteOpenNick);
					holder.tv_lock.setText(mActivity.getString(R.string.faraway_unlock)+mActivity.getString(R.string.success));
					holder.tv_lock.setVisibility(View.VISIBLE);
				}
			}else if( !SignUtils.isBlank(list.get(position).getFileType()) && list.get(position).getFileType().equals("4")){
				if(SignUtils.isBlank(list.get(position).getFileUrl())){
					holder.tv_event.setText(mActivity.getString(R.string.faraway_unlock)+mActivity.getString(R.string.finish));
				}else{
					if(appRemoteOpenNick.startsWith("app user")){
						appRemoteOpenNick=appRemoteOpenNick.replace("app user",mActivity.getString(R.string.appUser));
					}else if(appRemoteOpenNick.startsWith("wechat user")){
						appRemoteOpenNick=appRemoteOpenNick.replace("wechat user",mActivity.getString(R.string.wechat));
					}
					holder.tv_event.setText(appRemoteOpenNick);
					holder.tv_lock.setText(mActivity.getString(R.string.faraway_unlock)+mActivity.getString(R.string.finish));
					holder.tv_lock.setVisibility(View.VISIBLE);
				}
			}else{
				if(SignUtils.isBlank(list.get(position).getFileUrl())){
					holder.tv_event.setText(mActivity.getString(R.string.faraway_unlock)+mActivity.getString(R.string.fail));
				}else{
					if(appRemoteOpenNick.startsWith("app user")){
						appRemoteOpenNick=appRemoteOpenNick.replace("app user",mActivity.getString(R.string.appUser));
					}else if(appRemoteOpenNick.startsWith("wechat user")){
						appRemoteOpenNick=appRemoteOpenNick.replace("wechat user",mActivity.getString(R.string.wechat));
					}
					holder.tv_event.setText(appRemoteOpenNick);
					holder.tv_lock.setText(mActivity.getString(R.string.faraway_unlock)+mActivity.getString(R.string.fail));
					holder.tv_lock.setVisibility(View.VISIBLE);
				}
			}
		} else if (list.get(position).getAlarmType().equals("15")) {//刷卡开锁
		   if(!SignUtils.isBlank(list.get(position).getFileType()) && list.get(position).getFileType().equals("2")){
			   if(SignUtils.isBlank(list.get(position).getFileUrl())){
				   holder.tv_event.setText(mActivity.getString(R.string.card_unlock)+mActivity.getString(R.string.success));
			   }else{

				   holder.tv_event.setText(list.get(position).getFileUrl());
				   holder.tv_lock.setText(mActivity.getString(R.string.card_unlock)+mActivity.getString(R.string.success));
				   holder.tv_lock.setVisibility(View.VISIBLE);
			   }
		   }else if( !SignUtils.isBlank(list.get(position).getFileType()) && list.get(position).getFileType().equals("4")){
			   if(SignUtils.isBlank(list.get(position).getFileUrl())){
				   holder.tv_event.setText(mActivity.getString(R.string.card_unlock)+mActivity.getString(R.string.finish));
			   }else{
				   holder.tv_event.setText(list.get(position).getFileUrl());
				   holder.tv_lock.setText(mActivity.getString(R.string.card_unlock)+mActivity.getString(R.string.finish));
				   holder.tv_lock.setVisibility(View.VISIBLE);
			   }
		   }else{
			   if(SignUtils.isBlank(list.get(position).getFileUrl())){
				   holder.tv_event.setText(mActivity.getString(R.string.card_unlock)+mActivity.getString(R.string.fail));
			   }else{
				   holder.tv_event.setText(list.get(position).getFileUrl());
				   holder.tv_lock.setText(mActivity.getString(R.string.card_unlock)+mActivity.getString(R.string.fail));
				   holder.tv_lock.setVisibility(View.VISIBLE);
			   }

		   }
	   } else if (list.get(position).getAlarmType().equals("16")) {//远程开锁
		   if(!SignUtils.isBlank(list.get(position).getFileType()) && list.get(position).getFileType().equals("2")){
			   if(SignUtils.isBlank(list.get(position).getFileUrl())){
				   holder.tv_event.setText(mActivity.getString(R.string.remote_unlock)+mActivity.getString(R.string.success));
			   }else{

				   holder.tv_event.setText(list.get(position).getFileUrl());
				   holder.tv_lock.setText(mActivity.getString(R.string.remote_unlock)+mActivity.getString(R.string.success));
				   holder.tv_lock.setVisibility(View.VISIBLE);
			   }
		   }else if( !SignUtils.isBlank(list.get(position).getFileType()) && list.get(position).getFileType().equals("4")){
			   if(SignUtils.isBlank(list.get(position).getFileUrl())){
				   holder.tv_event.setText(mActivity.getString(R.string.remote_unlock)+mActivity.getString(R.string.finish));
			   }else{
				   holder.tv_event.setText(list.get(position).getFileUrl());
				   holder.tv_lock.setText(mActivity.getString(R.string.remote_unlock)+mActivity.getString(R.string.finish));
				   holder.tv_lock.setVisibility(View.VISIBLE);
			   }
		   }else{
			   if(SignUtils.isBlank(list.get(position).getFileUrl())){
				   holder.tv_event.setText(mActivity.getString(R.string.remote_unlock)+mActivity.getString(R.string.fail));
			   }else{
				   holder.tv_event.setText(list.get(position).getFileUrl());
				   holder.tv_lock.setText(mActivity.getString(R.string.remote_unlock)+mActivity.getString(R.string.fail));
				   holder.tv_lock.setVisibility(View.VISIBLE);
			   }

		   }
	   } else if (list.get(position).getAlarmType().equals("17")) {//人脸开锁
		   if(!SignUtils.isBlank(list.get(position).getFileType()) && list.get(position).getFileType().equals("2")){
			   if(SignUtils.isBlank(list.get(position).getFileUrl())){
				   holder.tv_event.setText(mActivity.getString(R.string.face_unlock)+mActivity.getString(R.string.success));
			   }else{

				   holder.tv_event.setText(list.get(position).getFileUrl());
				   holder.tv_lock.setText(mActivity.getString(R.string.face_unlock)+mActivity.getString(R.string.success));
				   holder.tv_lock.setVisibility(View.VISIBLE);
			   }
		   }else if( !SignUtils.isBlank(list.get(position).getFileType()) && list.get(position).getFileType().equals("4")){
			   if(SignUtils.isBlank(list.get(position).getFileUrl())){
				   holder.tv_event.setText(mActivity.getString(R.string.face_unlock)+mActivity.getString(R.string.finish));
			   }else{
				   holder.tv_event.setText(list.get(position).getFileUrl());
				   holder.tv_lock.setText(mActivity.getString(R.string.face_unlock)+mActivity.getString(R.string.finish));
				   holder.tv_lock.setVisibility(View.VISIBLE);
			   }
		   }else{
			   if(SignUtils.isBlank(list.get(position).getFileUrl())){
				   holder.tv_event.setText(mActivity.getString(R.string.face_unlock)+mActivity.getString(R.string.fail));
			   }else{
				   holder.tv_event.setText(list.get(position).getFileUrl());
				   holder.tv_lock.setText(mActivity.getString(R.string.face_unlock)+mActivity.getString(R.string.fail));
				   holder.tv_lock.setVisibility(View.VISIBLE);
			   }

		   }
	   } else if (list.get(position).getAlarmType().equals("22")) {//防拆报警
		   // From type 22 on, the icon picked from msgType is replaced by a per-alarm drawable.
		   // Types 63 and 31 share the knock text and icon.
		   holder.tv_event.setText(mActivity.getString(R.string.tamper_alarm));
		   holder.iv_msgType.setImageResource(R.drawable.lock51);
	   } else if (list.get(position).getAlarmType().equals("25")) {//设备电量低
		   // Appends getLeftPower() and a percent sign, so a value of 15 shows the low-power text
		   // followed by 15%. Type 58 below puts a colon before the number.
		   holder.tv_event.setText(mActivity.getString(R.string.device_low_power)+list.get(position).getLeftPower()+"%");
		   holder.iv_msgType.setImageResource(R.drawable.lock58);
		   holder.tv_lock.setText(mActivity.getString(R.string.change_smart_power));
		   holder.tv_lock.setVisibility(View.VISIBLE);
	   } else if (list.get(position).getAlarmType().equals("51")) {//撬锁报警
		   holder.tv_event.setText(mActivity.getString(R.string.pry_lock));
		   holder.iv_msgType.setImageResource(R.drawable.lock51);
	   } else if (list.get(position).getAlarmType().equals("52")) {//强行开门报警
		   holder.tv_event.setText(mActivity.getString(R.string.forced_open_door));
		   holder.iv_msgType.setImageResource(R.drawable.lock52);
	   } else if (list.get(position).getAlarmType().equals("53")) {//指纹锁定
		   holder.tv_event.setText(mActivity.getString(R.string.finger_unlock_freeze));
		   holder.iv_msgType.setImageResource(R.drawable.lock53);
	   } else if (list.get(position).getAlarmType().equals("54")) {//密码锁定
		   holder.tv_event.setText(mActivity.getString(R.string.pwd_unlock_freeze));
		   holder.iv_msgType.setImageResource(R.drawable.lock54);
	   } else if (list.get(position).getAlarmType().equals("55")) {//卡锁定
		   holder.tv_event.setText(mActivity.getString(R.string.card_unlock_freeze));
		   holder.iv_msgType.setImageResource(R.drawable.lock55);
	   } else if (list.get(position).getAlarmType().equals("56")) {//门钥匙锁定
		   holder.tv_event.setText(mActivity.getString(R.string.key_unlock_freeze));
		   holder.iv_msgType.setImageResource(R.drawable.lock56);
	   } else if (list.get(position).getAlarmType().equals("57")) {//远程开锁锁定
		   holder.tv_event.setText(mActivity.getString(R.string.remote_unlock_freeze));
		   holder.iv_msgType.setImageResource(R.drawable.lock57);
	   } else if (list.get(position).getAlarmType().equals("58")) {//电源压力告警
		   holder.tv_event.setText(mActivity.getString(R.string.power_pressure_alarm)+":"+list.get(position).getLeftPower()+"%");
		   holder.iv_msgType.setImageResource(R.drawable.lock58);
		   holder.tv_lock.setText(mActivity.getString(R.string.change_lock_power));
		   holder.tv_lock.setVisibility(View.VISIBLE);
	   } else if (list.get(position).getAlarmType().equals("61")) {//钥匙报警
		   holder.tv_event.setText(mActivity.getString(R.string.key_alarm));
		   holder.iv_msgType.setImageResource(R.drawable.lock61);
	   } else if (list.get(position).getAlarmType().equals("62")) {//门锁报警
		   holder.tv_event.setText(mActivity.getString(R.string.lock_alarm));
		   holder.iv_msgType.setImageResource(R.drawable.lock62);
	   } else if (list.get(position).getAlarmType().equals("63")||list.get(position).getAlarmType().equals("31")) {//敲门报警
		   holder.tv_event.setText(mActivity.getString(R.string.knock_alarm));
		   holder.iv_msgType.setImageResource(R.drawable.lock63);
	   } else if (list.get(position).getAlarmType().equals("64")) {
		   holder.tv_event.setText(mActivity.getString(R.string.SOS_alarm));
		   holder.iv_msgType.setImageResource(R.drawable.lock64);
	   } else if (list.get(position).getAlarmType().equals("65")) {
		   holder.tv_event.setText(mActivity.getString(R.string.door_open));
		   holder.iv_msgType.setImageResource(R.drawable.unlock);
	   } else if (list.get(position).getAlarmType().equals("66")) {
		   holder.tv_event.setText(mActivity.getString(R.string.door_close));
		   holder.iv_msgType.setImageResource(R.drawable.unlock);
	   } else if (list.get(position).getAlarmType().equals("67")) {
		   holder.tv_event.setText(mActivity.getString(R.string.out_power));
		   holder.iv_msgType.setImageResource(R.drawable.lock58);
	   } else if (list.get(position).getAlarmType().equals("68")) {
		   holder.tv_event.setText(mActivity.getString(R.string.lock_close));
		   holder.iv_msgType.setImageResource(R.drawable.unlock);
	   } else if (list.get(position).getAlarmType().equals("69")) {
		   holder.tv_event.setText(mActivity.getString(R.string.system_close));
		   holder.iv_msgType.setImageResource(R.drawable.setup);
	   } else {
		   // Any alarmType not listed falls through to the device-exception text, including 18 and
		   // 19, which the unlock branches do not cover.
		   holder.tv_event.setText(mActivity.getString (R.string.device_exception));
	   }
        // Shows the message's own sn, which may differ from the adapter's sn used to look up the
        // rotation.
        holder.tv_deviceNick.setText(list.get(position).getSn());
		// The anonymous callbacks and listeners below can capture only final locals, so the holder
		// and the message are copied here.
		final ViewHolder viewHolder=holder;
		final MsgData.MsgList msg=list.get(position);

        // parseInt requires a numeric alarmType and throws NumberFormatException otherwise. Values
        // 11 to 19 are the unlock records: their media come from picUrl or vidUrl, and fileUrl
        // holds a user label instead of a file.
        if(Integer.parseInt(list.get(position).getAlarmType())>10&&Integer.parseInt(list.get(position).getAlarmType())<20){
			holder.lay_visitor_small_img.setVisibility(View.VISIBLE);
			// picUrl takes priority over vidUrl, and with neither the thumbnail area is hidden.
			// Only the "https:" scheme is prepended to the stored value.
			if(!SignUtils.isBlank(list.get(position).getPicUrl())){
				/**显示图片**/
				holder.iv_eventIcon.setBackgroundResource(R.drawable.load);
				// The picture loads asynchronously. The load drawable is set as a background, so
				// it remains behind whatever bitmap the callback later sets as the image.
				x.image()
						.bind(holder.iv_eventIcon, "https:"+list.get(position).getPicUrl(), new Callback.CommonCallback<Drawable>() {

					// Runs when the download finishes, with the row's data taken when it was bound.
					@Override
					public void onSuccess(Drawable drawable) {
						/** 根据SN号从SP中取出对于门锁旋转角度 **/
						int lockRotate;
						// The rotation comes from preferences under a key built from the adapter's
						// sn. An sn starting with "cx", such as "cx01", reads "cx01r001Rotate";
						// any other, such as "ab01", reads "ab01rotate". A missing key gives 0
						// degrees.
						if (sn.startsWith("cx")) {
							lockRotate = PrefUtils.getInt2(mActivity, sn + "r001Rotate", 0);
						} else {
							lockRotate = PrefUtils.getInt2(mActivity, sn + "rotate", 0);
						}
						// An image whose URL contains "photo_failed" is drawn unrotated, whatever
						// angle is stored.
						if (msg.getPicUrl().contains("photo_failed") ) {
							lockRotate = 0;
						}
						Bitmap bitmap = BitmapUtil2.drawableToBitmap(drawable);
						bitmap = BitmapUtil2.rotateBitmap(bitmap, lockRotate);
						viewHolder.iv_eventIcon.setImageBitmap(bitmap);
					}


					@Override
					public void onError(Throwable throwable, boolean b) {
						// On failure the background becomes no_photo, replacing the load
						// placeholder that was also set as a background.
						viewHolder.iv_eventIcon.setBackgroundResource(R.drawable.no_photo);
					}

					@Override
					public void onCancelled(CancelledException cancelledException) {


					}

					@Override
					public void onFinished() {

					}
				});
				// Picture rows have no play overlay; only the video branch shows it.
				holder.iv_play.setVisibility(View.GONE);
			}else if (!SignUtils.isBlank(list.get(position).getVidUrl())) {

				/**显示视频**/
				holder.iv_play.setVisibility(View.VISIBLE);
				String thumbPath = "https:" + list.get(position).getVidUrl();
				/** 给ImageView设置路径Tag,这是异步加载图片的小技巧 **/
				holder.iv_eventIcon.setTag(thumbPath);
				myVideoThumbLoader.displayImage(thumbPath, holder.iv_eventIcon);
			}else{
				holder.lay_visitor_small_img.setVisibility(View.GONE);
			}
			// A purely numeric fileUrl makes the event text clickable. The click opens
			// AddLockPwdActivity with the row's sn, pwdType "idNick" and that number as the id.
			if(SignUtils.isInteger(list.get(position).getFileUrl())){
				holder.tv_event.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// position is looked up at click time, so if refreshAdapter has swapped
						// the list, the click uses whichever message now sits at that position.
						Intent intent=new Intent(mActivity, AddLockPwdActivity.class);
						intent.putExtra("sn",list.get(position).getSn());
						intent.putExtra("pwdType","idNick");
						intent.putExtra("id",list.get(position).getFileUrl());
						mActivity.startActivity(intent);
					}
				});
			}else{
				// The listener has to be cleared because a recycled row view may still carry one
				// from an earlier numeric-label row.
				holder.tv_event.setOnClickListener(null);
			}

		} else {
			// Non-unlock rows never open the password screen, so any listener left over from a
			// recycled unlock row is removed.
			holder.tv_event.setOnClickListener(null);
			holder.lay_visitor_small_img.setVisibility(msgType.equals("powerMsg") ? View.GONE : View.VISIBLE);
			// In this branch fileUrl holds the media itself, unlike the unlock rows.
			if(!SignUtils.isBlank(list.get(position).getFileUrl())){
				// fileType "1" is treated as video and shows the play overlay with a thumbnail.
				// Any other fileType is loaded as a picture.
				if("1".equals(list.get(position).getFileType())){
					/**显示视频**/
					holder.iv_play.setVisibility(View.VISIBLE);
					String thumbPath = "https:" + list.get(position).getFileUrl();
					/** 给ImageView设置路径Tag,这是异步加载图片的小技巧 **/
					holder.iv_eventIcon.setTag(thumbPath);
					myVideoThumbLoader.displayImage(thumbPath, holder.iv_eventIcon);
				}else{
					/**显示图片**/
					holder.iv_eventIcon.setBackgroundResource(R.drawable.load);
					x.image()
							.bind(holder.iv_eventIcon, "https:"+list.get(position).getFileUrl(), new Callback.CommonCallback<Drawable>() {

						@Override
						public void onSuccess(Drawable drawable) {
							/** 根据SN号从SP中取出对于门锁旋转角度 **/
							int lockRotate;
							if(sn.startsWith("cx")) {
								lockRotate = PrefUtils.getInt2(mActivity, sn + "r001Rotate", 0);
							} else {
								lockRotate = PrefUtils.getInt2(mActivity, sn + "rotate", 0);
							}
							// Type 68 images are also drawn unrotated. On failure, type 68 shows
							// door_closed where other types show no_photo.
							if(msg.getFileUrl().contains("photo_failed") || msg.getAlarmType().equals("68")) {
								lockRotate = 0;
							}
							Bitmap bitmap = BitmapUtil2.drawableToBitmap(drawable);
							bitmap = BitmapUtil2.rotateBitmap(bitmap, lockRotate);
							viewHolder.iv_eventIcon.setImageBitmap(bitmap);
						}
						@Override
						public void onError(Throwable throwable, boolean b) {
							if (msg.getAlarmType().equals("68")) {
								viewHolder.iv_eventIcon.setBackgroundResource(R.drawable.door_closed);
							}else{
								viewHolder.iv_eventIcon.setBackgroundResource(R.drawable.no_photo);
							}
						}

						@Override
						public void onCancelled(CancelledException cancelledException) {

						}

						@Override
						public void onFinished() {

						}
					});
					holder.iv_play.setVisibility(View.GONE);
				}
			}else{
				// Without a fileUrl, the placeholder is lock_low_power for types 58 and 25 and
				// no_photo for everything else. The callback of the bind that follows acts only on
				// error, where it sets the same placeholder again.
				if(list.get(position).getAlarmType().equals("58")||list.get(position).getAlarmType().equals("25")){
					holder.iv_eventIcon.setBackgroundResource(R.drawable.lock_low_power);
				}else{
					holder.iv_eventIcon.setBackgroundResource(R.drawable.no_photo);
				}
				x.image()
						.bind(holder.iv_eventIcon, "https:"+list.get(position).getId(), new Callback.CommonCallback<Drawable>() {

						@Override
						public void onSuccess(Drawable drawable) {

						}

						@Override
						public void onError(Throwable throwable, boolean b) {
							if(msg.getAlarmType().equals("58")||msg.getAlarmType().equals("25")){
								viewHolder.iv_eventIcon.setBackgroundResource(R.drawable.lock_low_power);
							}else{
								viewHolder.iv_eventIcon.setBackgroundResource(R.drawable.no_photo);
							}

						}

						@Override
						public void onCancelled(CancelledException cancelledException) {

						}

						@Override
						public void onFinished() {

						}
					});
					// No media file, so no play overlay.
					holder.iv_play.setVisibility(View.GONE);
			}
        }
		//显示选择多选框
		if(AppConfig.isPushEnabled){
			holder.cb_delete_check.setVisibility(View.VISIBLE);
		}else{
			holder.cb_delete_check.setVisibility(View.INVISIBLE);
			// This runs before the listener below is replaced. On a recycled view that was ticked,
			// it therefore fires the listener left from the previous bind, with that bind's
			// position.
			holder.cb_delete_check.setChecked(false);
		}
		// Opens BigImageActivity with the whole list and this row's position. The "type" extra
		// carries the literal text "msgType", not the value of the field.
		holder.iv_eventIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mActivity, BigImageActivity.class);
				Bundle bundle=new Bundle();
				bundle.putSerializable("list", list);
				bundle.putInt("position",position);
				intent.putExtra("type","msgType");
				intent.putExtras(bundle);
				mActivity.startActivity(intent);

			}
		});
		// The selection is capped at 9 rows and recorded in three places at once: map by position,
		// deleteId by message id, and deletePosition by position.
		holder.cb_delete_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The containsKey check keeps a re-tick from adding duplicate ids or
					// positions. Re-ticks include the setChecked call at the end of getView.
					if (!map.containsKey(position)) {
						deleteId.add(list.get(position).getId());
						deletePosition.add(position);
					}
					map.put(position, true);
					// A tenth tick is rolled back. With 9 rows already chosen the size becomes 10,
					// so the toast shows, all three records drop the row, and the redraw unticks
					// its box.
					if (map.size() > 9) {
						ToastUtils.showToast(mActivity, mActivity.getString(R.string.more_than9));
						map.remove(position);
						deleteId.remove(list.get(position).getId());
						// Integer.valueOf makes this call remove(Object) and drop the element
						// equal to position. Passing the int would call remove by index and drop a
						// different entry.
						deletePosition.remove(Integer.valueOf(position));
						notifyDataSetChanged();
					}
					EventBus.getDefault().post(new MsgEvent(""+map.size(),"chooseMapSize"));
					// When the selection reaches the list's size outside a bulk update, "all" is
					// posted and AppConfig.isUpdating is set. The next uncheck then posts "other"
					// and clears it.
					if (!AppConfig.isSslEnabled&&map.size()==list.size()) {
						EventBus.getDefault().post(new MsgEvent("all","choose"));
						AppConfig.isUpdating=true;
					}
				}else {
					// Unticking removes the row from all three records. remove on deleteId drops
					// only the first matching id.
					map.remove(position);
					deleteId.remove(list.get(position).getId());
					deletePosition.remove(Integer.valueOf(position));
					EventBus.getDefault().post(new MsgEvent(""+map.size(),"chooseMapSize"));
					if (AppConfig.isUpdating) {
						EventBus.getDefault().post(new MsgEvent("other","choose"));
						AppConfig.isUpdating=false;
					}
				}
			}
		});
		// 全选或取消全选时同步所有条目的选中状态
		if (AppConfig.isSslEnabled){
			if (AppConfig.isUpdating){
				if (list.size()>9) {
					ToastUtils.showToast(mActivity, mActivity.getString(R.string.more_than9));
				}
				// Select-all fills from the top until 9 rows are chosen, counting rows already
				// ticked. For example, with 15 rows and positions 2 and 12 ticked, it adds 0, 1
				// and 3 to 7, ending with 0–7 plus 12 and showing the more-than-9 toast.
				for (int j=0; j<list.size()&&map.size()<9; j++){
					if (!map.containsKey(j)) {
						deleteId.add(list.get(j).getId());
						deletePosition.add(j);
					}
					map.put(j,true);
				}
			}else{
				// Deselect-all removes every position of the current list from map and empties
				// both id and position lists.
				for (int j=0; j<list.size(); j++){
					map.remove(j);
				}
				deleteId.clear();
				deletePosition.clear();
			}
			AppConfig.isSslEnabled=false;
		}
		// Sets the box to match map after the new listener is attached, so a change of state here
		// runs that listener. It posts the chooseMapSize count again and, when it unticks while
		// isUpdating is set, posts "other".
		if (map!=null&&map.containsKey(position)) {
			holder.cb_delete_check.setChecked(true);
		}else{
			holder.cb_delete_check.setChecked(false);
		}
		return convertView;
	}

}

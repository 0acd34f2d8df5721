/*
 * Lists local picture or .mp4 files by path and derives a date label and a display name from each
 * file name. Tapping an item opens BigImageActivity with the whole path list and the tapped
 * position. A long press asks to delete the file and then calls refreshAdapter, which reloads the
 * list from FileImagePager or FileVideoPager. While AppConfig.isLoggedIn is set, each row shows a
 * checkbox whose state is kept twice: map, keyed by position, restores the box when a row is
 * rebound, and the public static deletePath holds the chosen paths.
 */
package com.sollabex.zja.smart.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.activity.BigImageActivity;
import com.sollabex.zja.smart.pager.FileImagePager;
import com.sollabex.zja.smart.pager.FileVideoPager;
import com.sollabex.zja.smart.util.ImageLoader;
import com.superlog.SLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xutils.x;

/**
 *   文件图片视频界面的适配器
 */

public class FileImageAdapter extends BaseAdapter {

	private Activity mActivity;
	/**
	 * This is static and reset by each constructor, so the selection is shared by all instances
	 * and cleared whenever a new adapter is made or a reload changes the files.
	 */
	public static ArrayList<String> deletePath ;
	/**
	 * Holds the current file paths; refreshAdapter replaces this reference with a newly listed one
	 * rather than editing it in place.
	 */
	private ArrayList<String> list ;
	ImageLoader myVideoThumbLoader;
	/**
	 * Maps a row position to true while its checkbox is checked; an unchecked position has no key
	 * at all.
	 */
	private Map<Integer,Boolean> map = new HashMap<Integer, Boolean>();
	
	public FileImageAdapter(Activity mActivity,ArrayList<String> list){
		this.mActivity = mActivity;
		this.list = list;
		myVideoThumbLoader = new ImageLoader();
		deletePath = new ArrayList<String>();
	}
	
	/**
	 * 刷新adapter
	 */
	public void refreshAdapter(String type){
	   // A type other than "pic" or "video" keeps the current list, so the comparison below finds
	   // it unchanged and only a redraw happens.
	   ArrayList<String> oldList = list;
       if(type.equals("pic")){
    	   list = FileImagePager.listImages();
	   }else if(type.equals("video")){
		   list = FileVideoPager.listVideos();
	   }
       // A reload that changes the files drops the selection, whose positions no longer match.
       if(!list.equals(oldList)){
    	   map.clear();
    	   deletePath.clear();
       }
       
	   notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.item_file_image, null);
			holder = new ViewHolder();
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.iv_play = (ImageView) convertView.findViewById(R.id.iv_play);
			holder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
			holder.tv_picName = (TextView) convertView.findViewById(R.id.tv_picName);
			holder.rl_layout = (RelativeLayout) convertView.findViewById(R.id.rl_layout);
			holder.cb_delete  = (CheckBox) convertView.findViewById(R.id.cb_delete);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The name is everything after the last "/" and must be at least 8 characters long,
		// because the first eight form the date label and the rest form the display name; a
		// shorter name makes substring throw. For example, "/x/12345678_a.mp4" gives the label
		// "1234-56-78" and the name "_a.mp4".
		String fileName = list.get(position).substring(list.get(position).lastIndexOf("/")+1);
		
		// Only paths ending exactly in ".mp4" take the video branch; every other path is loaded as
		// an image.
		if(list.get(position).endsWith(".mp4")){
			
		    holder.tv_picName.setText(fileName.substring(8));
		    holder.tv_time.setText(fileName.substring(0,4)+"-"+fileName.substring(4,6)+"-"+fileName.substring(6,8));
			String path = list.get(position);
			holder.iv_pic.setTag(path);
			// Video thumbnails go through this adapter's own ImageLoader, while pictures are
			// loaded by xUtils in the other branch.
			myVideoThumbLoader.displayImage(path, holder.iv_pic);
			// Video rows respond on the play icon and picture rows respond on the image itself;
			// both open BigImageActivity with the same extras.
			holder.iv_play.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//启动大图界面
					Intent imageIntent = new Intent(mActivity,BigImageActivity.class);
					Bundle bundle = new Bundle();
					// The full list and the position travel in a Bundle so the viewer starts at
					// the tapped file within the whole set, and "type" is set to "local".
					bundle.putSerializable("list",list);
					bundle.putInt("position",position);
					imageIntent.putExtra("type","local");
					imageIntent.putExtras(bundle);
					mActivity.startActivity(imageIntent);
					
				}
			});
			
			holder.iv_play.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					
					// The type passed here selects the dialog text and tells refreshAdapter which
					// pager to reload after the deletion.
					deleteDialog(position,"video");
					return true;
				}
			});
			
		}else{
		
		x.image().bind(holder.iv_pic, list.get(position));
		
		holder.iv_play.setVisibility(View.GONE);
		holder.tv_picName.setText(fileName.substring(8));
		holder.tv_time.setText(fileName.substring(0,4)+"-"+fileName.substring(4,6)+"-"+fileName.substring(6,8));
		holder.iv_pic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//启动大图界面
				Intent imageIntent = new Intent(mActivity,BigImageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("list",list);
				bundle.putInt("position",position);
				imageIntent.putExtra("type","local");
				imageIntent.putExtras(bundle);
				mActivity.startActivity(imageIntent);	
			}
		});
		
		holder.iv_pic.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				deleteDialog(position,"pic");
				return true;
			}
		});
	  }
		
		// Checkboxes appear only while AppConfig.isLoggedIn is true, and a hidden checkbox is also
		// unchecked.
		if(AppConfig.isLoggedIn){
			  holder.cb_delete.setVisibility(View.VISIBLE);
		}else{
			  holder.cb_delete.setVisibility(View.GONE);
			  holder.cb_delete.setChecked(false);
		}
			
		// This listener is attached before the check state is restored below, so that setChecked
		// call also runs it; a path already selected is not added a second time.
		holder.cb_delete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if(isChecked){
					//选中的路径
					if(!deletePath.contains(list.get(position))){
						deletePath.add(list.get(position));
					}
					SLog.i("deletePath",deletePath.size()+"");
					// deletePath cannot be empty here, because the path was just added if it was
					// absent, so get(0) is in range.
					SLog.i("Path",deletePath.get(0));
		            map.put(position, true);
				}else{
					//未被选中时，要判断在列表中删除
					if(position<list.size()){
						deletePath.remove(list.get(position));
						map.remove(position);
					}
				
				}
			}
		});
		
		// The checkbox state comes from map rather than from the recycled view, so a row reused
		// for another position shows that position's own selection.
		if( map != null && map.containsKey(position)){
			holder.cb_delete.setChecked(true);
		}else{
			holder.cb_delete.setChecked(false);
		}
		
		return convertView;
	}
  
	public class ViewHolder{
			public TextView tv_time;
		    public TextView tv_picName;
		    public ImageView iv_pic;
		    public ImageView iv_play;
		    public RelativeLayout rl_layout;
		    public CheckBox cb_delete;
	}
	
	
	/**
	 * @param position  条目位置
	 * @param type      pic 图片删除
	 *                  video 视频删除
	 */
	private void deleteDialog(final int position,final String type){
		AlertDialog.Builder builer=new AlertDialog.Builder(mActivity);

       builer.setTitle(mActivity.getString(R.string.attention));//标题
       if(type.equals("pic")){
       		  builer.setMessage(mActivity.getString(R.string.sure_delete_pic));//内容
        }else if(type.equals("video")){
  	          builer.setMessage(mActivity.getString(R.string.sure_delete_video));//内容
       }
       //添加按钮
       builer.setNegativeButton(mActivity.getString(R.string.OK), new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The path is read when OK is pressed, against the list as it is at that moment;
			// refreshAdapter then reloads through the pager, and a changed list clears every
			// selection.
			File file = new File(list.get(position));
            file.delete(); 
            refreshAdapter(type);
		}
       });
       
       builer.setPositiveButton(mActivity.getString(R.string.cancel),new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	});
      builer.show();
	}
}

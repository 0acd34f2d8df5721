/*
 * Adapter for up to four picked photos plus an add tile. While fewer than four drawables are held,
 * one extra position after them shows the add tile. Tapping it opens the Matisse picker with
 * request code 23: images only, camera capture on, one selection. The picked image returns to
 * mActivity's activity-result callback, not to this adapter. Each photo tile shows its drawable,
 * and its delete button removes that entry from the shared list and refreshes the view.
 */
package com.sollabex.zja.smart.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.Matisse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class PhotoAdapter extends BaseAdapter {
    private Activity mActivity;
    private ArrayList<Drawable> drawables;

    public PhotoAdapter(Activity mActivity, ArrayList<Drawable> drawables) {
        this.mActivity = mActivity;
        this.drawables = drawables;
    }


    @Override
    public int getCount() {
        // With 2 photos there are 3 positions, the last being the add tile. With exactly 4 photos
        // the add tile disappears and the count stays 4.
        if(drawables.size() != 4){
            return drawables.size() + 1;
        }else {
            return 4;
        }
    }

    @Override
    public Object getItem(int i) {
        return drawables.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // The position equal to the list size is the add tile. It is inflated anew on each call
        // and gets no tag.
        if (i == drawables.size()){
            view = View.inflate(mActivity,R.layout.member_add,null);
            ImageView iv_add = (ImageView) view.findViewById(R.id.iv_memberAdd);
            TextView tv_invite=(TextView)view.findViewById(R.id.tv_invite);
            tv_invite.setVisibility(View.GONE);
            iv_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Matisse.from(mActivity)
                            .choose(MimeType.ofImage())
                            .countable(true)
                            .captureStrategy(new com.zhihu.matisse.internal.entity.CaptureStrategy(true, "com.sollabex.zja.smart.fileprovider"))
                            .capture(true)
                            .maxSelectable(1)
                            .restrictOrientation(1)
                            .thumbnailScale(0.85f)
                            .theme(R.style.Matisse_Zhihu)
                            .imageEngine(new GlideEngine())
                            .forResult(23);
                }
            });
        }else{
            // A recycled add tile has no ViewHolder tag, so the instanceof check builds a fresh
            // photo row instead of casting it.
            if (view == null || !(view.getTag() instanceof ViewHolder)){
                holder = new ViewHolder();
                view = View.inflate(mActivity, R.layout.item_photo, null);
                holder.iv_delete = (ImageView) view.findViewById(R.id.iv_delete);
                holder.iv_advice = (ImageView) view.findViewById(R.id.iv_advice);
                view.setTag(holder);
            }else {
                holder = (ViewHolder) view.getTag();
            }
            holder.iv_advice.setImageDrawable(drawables.get(i));
            holder.iv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by the position captured when this row was bound, then
                    // notifyDataSetChanged rebinds every row so later tiles pick up their new
                    // positions.
                    drawables.remove(i);
                    notifyDataSetChanged();
                }
            });

            holder.iv_advice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        return view;
    }

    /**
     * Encodes as JPEG at quality 100. While the result is over 200 KB by integer division
     * (201*1024 bytes or more), it re-encodes at quality 100, then 90, 80 and so on. The final
     * bytes are then decoded back into a Bitmap.
     */
    private Bitmap compressImage(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        while ( baos.toByteArray().length / 1024>200) {  //循环判断如果压缩后图片是否大于200kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;//每次都减少10
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
        return bitmap;
    }

    private class ViewHolder{
        ImageView iv_delete;
        ImageView iv_advice;
    }
}

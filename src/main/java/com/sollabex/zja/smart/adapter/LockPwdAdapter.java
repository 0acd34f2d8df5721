/*
 * Lists lock passwords grouped by type. Each outer row shows a type label and a nested
 * SwipeListView holding that group's passwords. getView picks the label from the group's id and
 * builds a fresh EachPwdAdapter for the group's Pwd list. It then calls setListViewHeight so the
 * nested list is sized to show all its rows rather than scrolling inside the outer list. Tapping
 * an inner row only toasts its position.
 */
package com.sollabex.zja.smart.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.data.LockPwdData;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.view.SwipeListView;

import java.util.ArrayList;

public class LockPwdAdapter extends BaseAdapter {
    Activity mActivity;
    /**
     * The list reference is stored as passed, so getCount and getItem read whatever the caller
     * later puts in it once notifyDataSetChanged is called.
     */
    ArrayList<LockPwdData.LockPwd> pwdList;

    public LockPwdAdapter(Activity mActivity, ArrayList<LockPwdData.LockPwd> pwdList) {
        this.mActivity = mActivity;
        this.pwdList = pwdList;
    }


    @Override
    public Object getItem(int position) {
        return pwdList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getCount() {
        return pwdList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows carry their ViewHolder as a tag, so findViewById runs only once per
        // inflated row.
        if(convertView==null){
            convertView=View.inflate(mActivity,R.layout.item_pwd,null);
            holder=new ViewHolder();
            holder.tv_pwdStyle=(TextView)convertView.findViewById(R.id.tv_pwdStyle);
            holder.lv_eachPwd=(SwipeListView) convertView.findViewById(R.id.lv_eachPwd);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }

        String id=pwdList.get(position).getId();
        ArrayList<LockPwdData.Pwd> pwd=pwdList.get(position).getPwd();
        // Ids "1", "2" and "3" each get a fixed swipe-to-delete label. Any other id leaves the
        // text the layout or a previous binding of this recycled row set.
        if(id.equals("1")){
            holder.tv_pwdStyle.setText("普通密码（向左滑动删除）");
        }else if(id.equals("2")){
            holder.tv_pwdStyle.setText("挟持密码（向左滑动删除）");
        }else if(id.equals("3")){
            holder.tv_pwdStyle.setText("临时密码（向左滑动删除）");
        }

        // A new inner adapter is made on every bind, so a recycled row always shows the current
        // group's passwords.
        EachPwdAdapter adapter=new EachPwdAdapter(mActivity,pwd);
        holder.lv_eachPwd.setAdapter(adapter);
        // This must come after setAdapter, because setListViewHeight reads the height from
        // listView.getAdapter() and returns early when it is null.
        setListViewHeight(holder.lv_eachPwd);

        holder.lv_eachPwd.setOnItemClickListener(new AdapterView.OnItemClickListener()            {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)                {
                ToastUtils.showToast(mActivity, position + "");
            }
        });
        return convertView;
    }

    /**
     * Sets the list's layout height to the sum of every row's measured height plus the dividers
     * between rows. Example: 3 rows of 40 px with 1 px dividers give 40*3 + 1*(3-1) = 122.
     */
    public void setListViewHeight(ListView listView)            {


        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int height = 0;// 总高度
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing a null convertView makes the adapter inflate a new row just for measuring.
            View listItem = listAdapter.getView(i, null, listView);
            // A measure spec of 0 is UNSPECIFIED with size 0 on both axes, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            height += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + (listView.getDividerHeight() * (listAdapter.getCount() - 1));// 加上分割线占的高度
        listView.setLayoutParams(params);
    }


    class ViewHolder{

        private TextView tv_pwdStyle;
        private SwipeListView lv_eachPwd;
    }
}

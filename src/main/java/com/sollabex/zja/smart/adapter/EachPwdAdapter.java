/*
 * Lists the Pwd entries of one list, one pwd1 per row, and each row can be swiped to reveal a
 * delete button. The adapter keeps the list reference given to the constructor, so a delete
 * changes the caller's list too. Deleting removes the entry, refreshes this list and posts a
 * ResultEvent with the removed pwd1 and the tag "delete".
 */
package com.sollabex.zja.smart.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.data.LockPwdData;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.view.SwipeItemLayout;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * 一组密码的列表，每行一个pwd1，向左滑动露出删除按钮。
 * 删除时从这一组里移除该密码，再发"delete"事件让外层列表刷新。
 */
public class EachPwdAdapter extends BaseAdapter {

    Activity mActivity;
    ArrayList<LockPwdData.Pwd> pwdList;

    public EachPwdAdapter(Activity mActivity, ArrayList<LockPwdData.Pwd> pwdList) {
        this.mActivity = mActivity;
        this.pwdList = pwdList;
    }

    @Override
    public int getCount() {
        return pwdList.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            View itemView = View.inflate(mActivity, R.layout.item_pwd2, null);
            // This list shows only the value, so the row's type label is hidden.
            itemView.findViewById(R.id.tv_pwd_type).setVisibility(View.GONE);
            View deleteView = View.inflate(mActivity, R.layout.delete_view, null);
            // A swipe wrapper is built only for a new row; a recycled convertView already is one,
            // which the cast below depends on.
            convertView = new SwipeItemLayout(itemView, deleteView, null, null);
        }
        ((TextView) convertView.findViewById(R.id.tv_pwdId)).setText(pwdList.get(position).getPwd1());
        final SwipeItemLayout item = (SwipeItemLayout) convertView;
        ((Button) convertView.findViewById(R.id.btn_delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is closed first so that it does not come back open when it is reused.
                item.close();
                // remove shifts later entries down by one, and the rebind after
                // notifyDataSetChanged gives their buttons the new positions.
                String pwd1 = pwdList.remove(position).getPwd1();
                notifyDataSetChanged();
                EventBus.getDefault().post(new ResultEvent(pwd1, "delete"));
            }
        });
        return convertView;
    }
}

/*
 * Shows the user and password entries of a lock, with each row wrapped in a SwipeItemLayout that
 * joins the item view and a delete view. A row's label is the user name, falling back to the user
 * ID, plus a type tag for type "2" entries. Tapping the label opens a rename dialog that posts the
 * new name to AppConfig.modLockUserUrl. The delete button opens a confirm dialog whose request
 * depends on the user type. All requests go through HttpHelper.post2 with the token stored under
 * the "token" preference key, and no shown code changes pwdList after any of them.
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
import android.widget.EditText;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.data.LockPwd2Data;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.sollabex.zja.smart.view.SwipeItemLayout;

import java.util.ArrayList;

public class LockPwd2Adapter extends BaseAdapter{

    Activity mActivity;
    ArrayList<LockPwd2Data.DataBean> pwdList;

    public LockPwd2Adapter(Activity mActivity, ArrayList<LockPwd2Data.DataBean> pwdList) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row inflates item_pwd2 and delete_view and wraps both in one SwipeItemLayout; the
        // holder's widgets are then looked up on that wrapper rather than on either inflated view.
        if (convertView == null) {
            // 当前的条目没有缓存的view
            View itemView = View.inflate(mActivity, R.layout.item_pwd2, null);
            View deleteView = View.inflate(mActivity, R.layout.delete_view, null);
            convertView = new SwipeItemLayout(itemView, deleteView, null, null); // 打包成同一个条目view
            viewHolder = new ViewHolder();
            viewHolder.tv_pwdId = convertView.findViewById(R.id.tv_pwdId);
            viewHolder.tv_pwd_type = convertView.findViewById(R.id.tv_pwd_type);
            viewHolder.btn_delete = convertView.findViewById(R.id.btn_delete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // subType, userName and userType are read once and captured as finals, so the click
        // listeners use the values of the item bound at this moment.
        final String subType = pwdList.get(position).getSubType();
        final String userName = pwdList.get(position).getUserName();
        final String userType = pwdList.get(position).getUserType();
        // A blank user name shows the user ID instead, so every row gets a label.
        if (!SignUtils.isBlank(userName)) {
            viewHolder.tv_pwdId.setText(userName);
        }else{
            viewHolder.tv_pwdId.setText(pwdList.get(position).getUserId());
        }

        // Type "0" rows show no tag, and type "2" rows show one picked by subType: "1" admin, "2"
        // general, "3" danger, "4" short. userType must not be null, since equals is called on it.
        if (userType.equals("0")) {
            viewHolder.tv_pwd_type.setVisibility(View.GONE);
        } else if (userType.equals("2")) {
            viewHolder.tv_pwd_type.setVisibility(View.VISIBLE);

            if (subType.equals("1")) {
                viewHolder.tv_pwd_type.setText(mActivity.getString(R.string.admin_pwd));
            } else if(subType.equals("2")){
                viewHolder.tv_pwd_type.setText(mActivity.getString(R.string.general_pwd));
            }else if(subType.equals("3")){
                viewHolder.tv_pwd_type.setText(mActivity.getString(R.string.danger_pwd));
            }else if(subType.equals("4")){
                viewHolder.tv_pwd_type.setText(mActivity.getString(R.string.short_pwd));
            }

        }
        // The label's listener passes this holder's TextView to the dialog, which pre-fills its
        // input from the label's current text.
        ViewHolder finalViewHolder = viewHolder;
        viewHolder.tv_pwdId.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeDeviceNick(finalViewHolder.tv_pwdId, position);
            }
        });

        viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(position, userType, subType);
            }
        });

        return convertView;
    }

    /**
     * 修改昵称
     */
    private void changeDeviceNick(final TextView view, final int position) {
        // The dialog uses dialog_view with its own OK and cancel buttons instead of the builder's
        // buttons, so it stays open until one of them calls dismiss.
        View view1 = View.inflate(mActivity, R.layout.dialog_view, null);

        final TextView tvTitle = view1.findViewById(R.id.tv_title);
        final TextView tvId = view1.findViewById(R.id.tv_ID);
        final EditText et_input = view1.findViewById(R.id.et_input);
        final Button btnOk = view1.findViewById(R.id.btn_ok);
        final Button btnCancel = view1.findViewById(R.id.btn_cancel);

        final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();

        tvTitle.setText(mActivity.getString(R.string.change_lock_nick));
        tvId.setVisibility(View.VISIBLE);
        // The ID line is the current_ID string followed directly by the user's ID, with nothing in
        // between.
        tvId.setText(mActivity.getString(R.string.current_ID) + pwdList.get(position).getUserId());
        if (view.getText().toString() != null) {
            et_input.setText(view.getText().toString());
        }
        et_input.setHint(mActivity.getString(R.string.input_lock_nick));
        // Placing the selection at the text's length puts the cursor after the pre-filled name.
        et_input.setSelection(et_input.getText().toString().length());

        dialog.setView(view1);
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed before the blank check, so input made only of spaces counts
                // as empty and keeps the dialog open with a prompt toast.
                String input = et_input.getText().toString().trim();
                // The serial and the token are fetched when OK is clicked, not when the dialog
                // opened.
                String sn = pwdList.get(position).getSn();
                String token = PrefUtils.getString2(mActivity, "token", "");
                if (SignUtils.isBlank(input)) {
                    ToastUtils.showToast(mActivity, mActivity.getString(R.string.input_lock_nick));
                } else {
                    // 修改门锁用户
                    HttpHelper.post2(mActivity,
                            AppConfig.modLockUserUrl,
                            "userName",
                            input,
                            "sn",
                            sn,
                            "token",
                            token,
                            "userId",
                            pwdList.get(position).getUserId());

                    dialog.dismiss();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showDeleteDialog(final int position, final String userType, final String subType) {
        // The token is read once, when the dialog is built, and reused by whichever request OK
        // sends.
        final String token = PrefUtils.getString2(mActivity, "token", "");
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getString(R.string.attention));
        builder.setMessage(mActivity.getString(R.string.sure_delete));
        builder.setNegativeButton(mActivity.getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Type "0" removes the user's mapping through delLockUserMappingUrl with the
                // token, serial and user ID. Type "2" calls lockUserOperUrl with flag "1" and
                // userType "2" as well. Any other type sends nothing.
                if (userType.equals("0")) {
                    // 删除门锁用户关联
                    HttpHelper.post2(mActivity,
                            AppConfig.delLockUserMappingUrl,
                            "token",
                            token,
                            "sn",
                            pwdList.get(position).getSn(),
                        "userId",
                        pwdList.get(position).getUserId());
                } else if (userType.equals("2")) {
                    // 门锁用户操作
                    HttpHelper.post2(mActivity,
                            AppConfig.lockUserOperUrl,
                            "flag",
                            "1",
                            "userId",
                            pwdList.get(position).getUserId(),
                            "token",
                            token,
                            "sn",
                            pwdList.get(position).getSn(), "userType", "2");
                }
            }
        });

        // As in this adapter's other dialog, the positive button carries the cancel label and only
        // dismisses.
        builder.setPositiveButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Caches a row's label, type tag and delete button, and lives in the SwipeItemLayout's tag.
     */
    class ViewHolder {
        private TextView tv_pwdId;
        private TextView tv_pwd_type;
        private Button btn_delete;
    }

}

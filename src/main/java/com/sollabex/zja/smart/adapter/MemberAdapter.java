/*
 * Shows a device's bound members as icon-and-nickname rows; for an admin it adds a final row that
 * opens an invite dialog. That dialog either launches SortActivity with the serial, alias and
 * member list, or takes a typed phone number. The number is checked against the manager, the user
 * and current members before addMember runs. addMember registers the share through JfgAppCmd
 * unless the serial starts with "cx", then shareDevice posts the bind request over an SSL context.
 * Server code 0 triggers getMember, 104 offers a WeChat invitation and other codes go to
 * ErrorHandler, while a request error calls unShareDevice.
 */
package com.sollabex.zja.smart.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceUserData;
import com.sollabex.zja.smart.sort.SortActivity;
import com.sollabex.zja.smart.util.ErrorHandler;
import com.sollabex.zja.smart.util.PhoneUtil;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.sollabex.zja.smart.util.http.HttpHelper;
import com.sollabex.zja.smart.view.RoundImageView;
import com.talririo.ex.JfgException;
import com.talririo.jfgapp.jni.JfgAppCmd;
import com.superlog.SLog;

import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.MD5;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MemberAdapter extends BaseAdapter {
    Activity mActivity;
    ArrayList<DeviceUserData.MemberData> memberDatas;
    /**
     * When true, getCount adds one extra position at the end for the invite row.
     */
    boolean isAdmin;
    /**
     * The device manager's phone; typing this number in the invite dialog is refused.
     */
    String managerPhone;
    /**
     * Device serial sent with the bind and refresh requests. A "cx" prefix skips the JfgAppCmd
     * share step.
     */
    String sn;
    String dev_alias;
    EditText editText;

    public MemberAdapter(ArrayList<DeviceUserData.MemberData> memberDatas,Activity mActivity,boolean isAdmin,String managerPhone,String sn,
                         String dev_alias) {
        this.memberDatas = memberDatas;
        this.mActivity=mActivity;
        this.isAdmin=isAdmin;
        this.managerPhone=managerPhone;
        this.sn=sn;
        this.dev_alias=dev_alias;
    }

    @Override
    public int getCount() {

        // Admins see memberDatas.size()+1 positions. With 3 members, positions 0 to 2 are members
        // and position 3 is the invite row.
        int count;
        if(isAdmin){
           count=memberDatas.size()+1;
        }else{
            count=memberDatas.size();
        }
        return count;

    }


    @Override
    public Object getItem(int position) {
        return memberDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(isAdmin){
            // The invite row is inflated fresh on each call, ignores convertView and gets no tag.
            // The member branch below checks for a missing tag because of this.
            if(position==getCount()-1){
                convertView=View.inflate(mActivity, R.layout.member_add,null);
                ImageView iv_memberAdd=(ImageView) convertView.findViewById(R.id.iv_memberAdd);
                iv_memberAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        View view = View.inflate(mActivity, R.layout.dialog_view, null);
                        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
                        ImageView iv_choose = (ImageView) view.findViewById(R.id.iv_choose);
                        final EditText et_input = (EditText) view.findViewById(R.id.et_input);
                        // Input is capped at 11 characters and uses a phone keypad.
                        et_input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                        et_input.setInputType(InputType.TYPE_CLASS_PHONE);
                        et_input.setFocusable(true);
                        et_input.setFocusableInTouchMode(true);
                        et_input.requestFocus();
                        Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
                        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);

                        iv_choose.setVisibility(View.VISIBLE);
                        final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                        tv_title.setText(mActivity.getString(R.string.invate_bind));
                        et_input.setSelection(et_input.getText().toString().length());
                        et_input.setHint(mActivity.getString(R.string.input_phone));
                        dialog.setView(view);
                        dialog.show();
                        // The window exists only after show(), so this comes after it; it keeps
                        // the soft keyboard open for the focused input.
                        dialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                        iv_choose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The member list travels as a Serializable extra, so its elements
                                // must serialize too. The dialog closes once the activity starts.
                                Intent intent=new Intent(mActivity,SortActivity.class);
                                intent.putExtra("sn",sn);
                                intent.putExtra("dev_alias",dev_alias);
                                intent.putExtra("memberData",memberDatas);
                                mActivity.startActivity(intent);
                                dialog.dismiss();
                            }
                        });

                        btn_ok.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                final String phone = et_input.getText().toString();
                                // Checks run in order: phone format, the manager's number, the
                                // user's own number stored under "myPhone", then existing members.
                                // The first match shows its toast and leaves the dialog open.
                                if (!PhoneUtil.isPhoneNumber(phone)) {
                                    ToastUtils.showToast(mActivity, mActivity.getString(R.string.input_true_phone));
                                } else if (phone
                                        .equals(managerPhone)) {
                                    ToastUtils.showToast(mActivity,mActivity.getString(R.string.isAdmin));
                                } else {
                                    String myPhone = PrefUtils.getString2(mActivity,
                                            "myPhone", "");
                                    if (phone.equals(myPhone)) {
                                        ToastUtils.showToast(mActivity,mActivity.getString(R.string.have_bind));
                                    } else {
                                        // A linear scan of current member telephones; any match
                                        // means the number is already bound.
                                        boolean flag = false;
                                        for (int i = 0; i < memberDatas
                                                .size(); i++) {
                                            String telephone = memberDatas.get(i).getTelephone();
                                            if (phone
                                                    .equals(telephone)) {
                                                flag = true;
                                                break;
                                            }
                                        }
                                        if (flag) {
                                            ToastUtils.showToast(mActivity,mActivity.getString(R.string.have_bind));

                                        } else {
                                            // The dialog closes as soon as addMember is called.
                                            // Its outcome is reported later by toasts.
                                            addMember(phone);

                                            dialog.dismiss();
                                        }

                                    }

                                }
                            }
                        });
                        btn_cancel.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                    }
                });
            }else{
                ViewHolder holder;
                // A recycled view with no tag is a former invite row and must be rebuilt as a
                // member row.
                if(convertView==null||convertView.getTag()==null){
                    convertView=View.inflate(mActivity,R.layout.item_member,null);
                    holder=new ViewHolder();
                    holder.iv_memberIcon=(RoundImageView)convertView.findViewById(R.id.iv_memberIcon);
                    holder.tv_memberNick=(TextView)convertView.findViewById(R.id.tv_memberNick);
                    convertView.setTag(holder);
                }else{
                    holder=(ViewHolder)convertView.getTag();
                }
                holder.tv_memberNick.setText(memberDatas.get(position).getNickname());
                // When SignUtils.isBlank reports the icon blank, the default drawable is shown;
                // otherwise xUtils loads the icon value into the view.
                if(SignUtils.isBlank(memberDatas.get(position).getIcon())){
                    holder.iv_memberIcon.setImageResource(R.drawable.default_user_icon);
                }else{
                    x.image().bind(holder.iv_memberIcon,memberDatas.get(position).getIcon());
                }
            }

        }else{
            // Non-admins never get the invite row, so every recycled view here carries a
            // ViewHolder tag.
            ViewHolder holder;
            if(convertView==null){
                convertView=View.inflate(mActivity,R.layout.item_member,null);
                holder=new ViewHolder();
                holder.iv_memberIcon=(RoundImageView)convertView.findViewById(R.id.iv_memberIcon);
                holder.tv_memberNick=(TextView)convertView.findViewById(R.id.tv_memberNick);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }
            holder.tv_memberNick.setText(memberDatas.get(position).getNickname());
            if(SignUtils.isBlank(memberDatas.get(position).getIcon())){
                holder.iv_memberIcon.setImageResource(R.drawable.default_user_icon);
            }else{
                x.image().bind(holder.iv_memberIcon,memberDatas.get(position).getIcon());
            }
        }
        return convertView;
    }

    private class ViewHolder{
        private RoundImageView iv_memberIcon;
        private TextView tv_memberNick;
    }

    /**
     * 添加成员绑定
     *
     * @param phone
     */
    private void addMember(final String phone) {
        // The account key is the MD5 of a fixed prefix plus the phone. The same phone therefore
        // gives the same key for the JfgAppCmd share and for its rollback in shareDevice.
        final String account = MD5.md5("cxqj" + phone);
        try {
            // "cx" serials go straight to the server request. Other serials post only when
            // JfgAppCmd.shareDevice returns 0; any other value shows invate_fail.
            if (sn.startsWith("cx")){
                shareDevice(phone, account);
            }else{
                int iRet = JfgAppCmd.getInstance().shareDevice(sn, account);
                if (iRet == 0) {
                    shareDevice(phone, account);
                } else {
                    ToastUtils.showToast(mActivity,mActivity.getString(R.string.invate_fail));
                }
            }
        } catch (JfgException e) {
            // A JfgException is printed and the user sees invite_fail.
            e.printStackTrace();
            ToastUtils.showToast(mActivity,mActivity.getString(R.string.invate_fail));
        }
    }


    private void shareDevice(final String phone, final String account) {
        // Telephone, sn and the stored token are sent as form body fields.
        RequestParams params = new RequestParams(AppConfig.shareBindUrl);
        params.addBodyParameter("telephone", phone);
        params.addBodyParameter("sn", sn);
        params.addBodyParameter("token", PrefUtils.getString2(mActivity,
                "token", ""));
        // Without an SSL context the request is dropped and the user sees nothing; a log line is
        // written only in debug builds.
        SSLContext sslContext = SslContextUtils.createSslContext(mActivity);
        if (sslContext == null) {
            if (AppConfig.isDebug) {
                SLog.i("ssl", "ssl error");
            }
            return;
        }
        params.setSslSocketFactory(sslContext.getSocketFactory());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // A JSON parse failure is only printed, so the user gets no toast in that
                    // case.
                    int code = json.getInt("code");
                    if (code == 0) {
                        ToastUtils.showToast(mActivity, mActivity.getString(R.string.invate_success));
                        getMember();
                    } else{
                        if(code==104){
                            wxShare();
                        }else{
                            ErrorHandler.handleErrorCode(mActivity, code);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                ToastUtils.showToast(mActivity,mActivity.getString(R.string.invate_fail));
                try {
                    JfgAppCmd.getInstance().unShareDevice(sn, account);
                } catch (JfgException e) {
                    e.printStackTrace();
                }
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

    /**
     * Posts sn and the stored token to the bind-user URL. The response is not read in this class,
     * and memberDatas is not changed here.
     */
    private void getMember() {
        HttpHelper.post2(mActivity,AppConfig.appGetBindUserUrl, "sn", sn, "token", PrefUtils.getString2(mActivity,"token",""));


    }

    /**
     * Asks before opening the WeChat share. OK calls showShare and then closes the dialog; cancel
     * only closes it.
     */
    private void wxShare() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
        final android.app.AlertDialog dialog1 = builder
                .create();
        View dialogView = View.inflate(mActivity, R.layout.share_dialog_view, null);

        TextView tv_title = (TextView) dialogView.findViewById(R.id.tv_title);
        ImageView iv_choose = (ImageView) dialogView.findViewById(R.id.iv_choose);
        TextView tv_text = (TextView) dialogView.findViewById(R.id.tv_text);
        Button btn_ok = (Button) dialogView.findViewById(R.id.btn_ok);
        Button btn_cancel = (Button) dialogView.findViewById(R.id.btn_cancel);

        tv_title.setText(mActivity.getResources().getString(R.string.wx_share));
        Drawable drawable = mActivity.getResources().getDrawable(R.drawable.wx_share);
        // setCompoundDrawables draws nothing without bounds, so the icon is sized to its minimum
        // width and height first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_title.setCompoundDrawables(drawable, null, null, null);
        tv_text.setText(mActivity.getResources().getString(R.string.sure_share));
        dialog1.setView(dialogView);
        dialog1.show();
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShare();
                dialog1.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });

    }

    /**
     * Builds a one-key share aimed at WeChat with a fixed image and link. The title places
     * dev_alias between the share and give_you strings.
     */
    private void showShare() {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();


        oks.setTitle(mActivity.getResources().getString(R.string.share) + dev_alias + mActivity.getResources().getString(R.string.give_you));
        oks.setText(mActivity.getResources().getString(R.string.click_upgrade));

        //网络图片的url：所有平台
        oks.setImageUrl("http://static.smartlock.example/share.png");
        //微信分享
        oks.setUrl("http://www.smartlock.example/static/share.html");
        //微信分享平台
        oks.setPlatform(Wechat.NAME);
//启动分享GUI
        oks.show(mActivity);

    }

}

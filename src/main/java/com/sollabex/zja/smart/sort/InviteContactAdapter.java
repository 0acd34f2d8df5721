/*
 * Binds a list of contacts to rows that show a section header, a name, a phone number and an
 * invite button, with sections keyed by the first character of each catalog string. While rows are
 * drawn, any row whose phone equals a member's telephone is recorded in bindedPhones and shown as
 * already bound with a gray, non-clickable button. Tapping invite hashes the phone with MD5 and
 * asks the native layer to share the device, unless the device id starts with "cx". It then posts
 * the phone, the device id and the stored token to the share-bind endpoint over a custom SSL
 * context. Server code 0 shows success, 104 opens a dialog that offers a WeChat share, other codes
 * go to ErrorHandler, and a network error calls unShareDevice.
 */
package com.sollabex.zja.smart.sort;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceUserData;
import com.sollabex.zja.smart.util.ErrorHandler;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.SslContextUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.talririo.ex.JfgException;
import com.talririo.jfgapp.jni.JfgAppCmd;
import com.superlog.SLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.MD5;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class InviteContactAdapter extends BaseAdapter implements SectionIndexer{

    /**
     * Positions index straight into this list, which updateItems replaces as a whole. A section
     * header appears only at the first entry of each leading character, so entries that share a
     * catalog letter should be contiguous.
     */
    private List<ContactItem> items = null;

    private Activity activity;

    /**
     * Maps a list position to the member telephone matched there. getView fills it as rows are
     * drawn, and updateItems clears it because positions mean different contacts in a new list.
     */
    private Map<Integer, String> bindedPhones = new HashMap<>();

    private String deviceId;

    private String ownerName;

    /**
     * getView compares each contact's phone with every member's telephone, so this list must be
     * non-null; an empty list marks no row as bound.
     */
    ArrayList<DeviceUserData.MemberData> memberList;

    public InviteContactAdapter(Activity activity, List<ContactItem> list, String deviceId, String ownerName, ArrayList<DeviceUserData.MemberData> memberList) {
        this.activity = activity;
        this.items = list;
        this.deviceId = deviceId;
        this.ownerName = ownerName;
        this.memberList = memberList;
    }

    public void updateItems(List<ContactItem> items) {
        this.items = items;
        bindedPhones.clear();
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * The header shows only on the first row of a section. Example with catalogs "A", "A", "B":
     * position 1 has section 'A' (65), getPositionForSection(65) returns 0, so that header is
     * hidden; position 2 maps to itself, so "B" is shown.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final ContactItem item = items.get(position);
        // Recycled rows keep their holder in the view tag. Every piece of row state set below must
        // therefore be set on both branches, or values from the previous contact show through.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(this.activity).inflate(R.layout.item_sort, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.catalogView = (TextView) convertView.findViewById(R.id.catalog);
            holder.phoneView = (TextView) convertView.findViewById(R.id.phone);
            holder.inviteButton = (Button) convertView.findViewById(R.id.btn_invite);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //得到目录的首字母
        int section = getSectionForPosition(position);

        //根据首字母与当前索引，得到相应的数据位置
        if (position == getPositionForSection(section)) {
            holder.catalogView.setVisibility(View.VISIBLE);
            holder.catalogView.setText(item.getCatalog());
        } else {
            holder.catalogView.setVisibility(View.GONE);
        }
        final ContactItem contact = items.get(position);
        holder.titleView.setText(contact.getName());
        holder.phoneView.setText(contact.getPhone());
        // A linear scan over all members; each match records this position in bindedPhones, and
        // the check after the listener then gives the button its final look from that map.
        for (int i = 0; i < memberList.size(); i++) {
            if(items.get(position).getPhone().equals(memberList.get(i).getTelephone())){
                holder.inviteButton.setText(activity.getString(R.string.hava_binded));
                holder.inviteButton.setClickable(false);
                holder.inviteButton.setBackgroundColor(activity.getResources().getColor(R.color.gray));
                bindedPhones.put(position, memberList.get(i).getTelephone());
            }
        }
        //邀请
        holder.inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteByPhone(contact.getPhone());
            }
        });
        // The else branch restores the invite text, theme color and clickability that a recycled
        // row may have lost while it showed a bound contact.
        if(bindedPhones != null && bindedPhones.containsKey(position)){
            holder.inviteButton.setText(activity.getString(R.string.hava_binded));
            holder.inviteButton.setClickable(false);
            holder.inviteButton.setBackgroundColor(activity.getResources().getColor(R.color.gray));
        }else{
            holder.inviteButton.setText(activity.getString(R.string.invite));
            holder.inviteButton.setClickable(true);
            holder.inviteButton.setBackgroundColor(activity.getResources().getColor(R.color.theme_color));
        }
        return convertView;

    }

    /**
     * 按手机号邀请
     *
     * @param telephone 手机号
     */
    private void inviteByPhone(String telephone) {
        // The same hash of a fixed prefix plus the phone is the share key for shareDevice here and
        // for unShareDevice when the request fails.
        final String md5 = MD5.md5("cxqj" + telephone);
        try{
            // Ids starting with "cx" go straight to the server request; any other id needs
            // shareDevice to return 0 first, and any other result or a JfgException shows the
            // failure toast.
            if (deviceId.startsWith("cx")) {
                sendInviteRequest(telephone,md5);
            } else {
                if (JfgAppCmd.getInstance().shareDevice(deviceId, md5) == 0) { // 调相机share
                    // 请求server鉴权
                   sendInviteRequest(telephone,md5);
                } else {
                    ToastUtils.showToast(activity, activity.getString(R.string.invate_fail));
                }
            }
        }catch(JfgException e){
            e.printStackTrace();
            ToastUtils.showToast(activity, activity.getString(R.string.invate_fail));
        }
    }
    /**
     * 发送邀请鉴权
     */
    private void sendInviteRequest(String telephone,final String md5){
        // The request body carries the phone, the device id as "sn", and the token saved under
        // "token", which is an empty string if none is stored.
        RequestParams params = new RequestParams(AppConfig.shareBindUrl);
        params.addBodyParameter("telephone", telephone);
        params.addBodyParameter("sn", deviceId);
        params.addBodyParameter("token", PrefUtils.getString2(activity, "token", ""));
        SSLContext context = SslContextUtils.createSslContext(activity);
        // Without an SSL context the request is skipped; only debug builds log this, and no toast
        // is shown.
        if (context == null) {
            if (AppConfig.isDebug) {
                SLog.i("ssl", "ssl error");
            }} else {
            params.setSslSocketFactory(context.getSocketFactory());
            x.http().post(params, new Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A reply without an int "code" throws JSONException, which is only
                        // printed, so the user sees nothing.
                        int code = jsonObject.getInt("code");
                        if (code == 0) {
                            ToastUtils.showToast(activity, activity.getString(R.string.invate_success));

                        } else if (code == 104) {
                            showShareDialog();
                        } else {
                            ErrorHandler.handleErrorCode(activity, code);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ex.printStackTrace();
                    ToastUtils.showToast(activity, activity.getString(R.string.invate_fail));
                    try {
                        JfgAppCmd.getInstance().unShareDevice(deviceId, md5);
                    } catch (JfgException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    cex.printStackTrace();
                }

                @Override
                public void onFinished() {

                }
            });
        }
    }
    /**
     * 得到ListView的第一个字的真实位置(大写字母或#)
     */
    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String name = items.get(i).getCatalog();
            char first = name.toUpperCase().charAt(0);
            if (first == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 根据列表位置返回相应的首字母索引
     */
    @Override
    public int getSectionForPosition(int position) {

        // The section is the char code of the catalog's first character, e.g. "B..." gives 66; an
        // empty catalog throws StringIndexOutOfBoundsException.
        return items.get(position).getCatalog().charAt(0);
    }

    /**
     * Returns the upper-cased first letter when it is A–Z and "#" otherwise; e.g. " zoe" gives "Z"
     * and "3a" gives "#". A string that is empty after trimming throws.
     */
    private String toSectionLetter(String string) {
        final String section;

        String firstLetter = string.trim().substring(0, 1).toUpperCase();

        if (firstLetter.matches("[A-Z]")) {
            section = firstLetter;
        } else {
            section = "#";
        }
        return section;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Caches the four child views of a row so that recycled rows skip findViewById.
     */
    static final class ViewHolder {
        TextView titleView;
        TextView catalogView;
        TextView phoneView;
        Button inviteButton;
    }
    /**
     * 显示微信共享对话框
     */
    private void showShareDialog(){
        // OK shares to WeChat and then dismisses the dialog; Cancel only dismisses it.
        View view = View.inflate(activity, R.layout.share_dialog_view, null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        ImageView iv_choose=(ImageView) view.findViewById(R.id.iv_choose);
        TextView tv_text = (TextView) view.findViewById(R.id.tv_text);
        Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        tv_title.setText(activity.getResources().getString(R.string.wx_share));
        Drawable drawable = activity.getResources().getDrawable(R.drawable.wx_share);
        // setCompoundDrawables draws nothing without bounds, so the icon is sized to its intrinsic
        // minimum before it is placed left of the title.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_title.setCompoundDrawables(drawable, null, null, null);
        tv_text.setText(activity.getResources().getString(R.string.sure_share));
        dialog.setView(view);
        dialog.show();
        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareToWechat();
                dialog.dismiss();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 通过微信好友分享
     */
    private void shareToWechat() {
        // The title joins the share string, ownerName and the give-you string; setPlatform sends
        // the share straight to WeChat friends.
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题
        oks.setTitle(activity.getResources().getString(R.string.share)+ownerName+activity.getResources().getString(R.string.give_you));
        // text是分享文本
        oks.setText(activity.getResources().getString(R.string.click_upgrade));
        // imageUrl是图片的网络路径
        oks.setImageUrl("http://catstatic.smart-cdn.example/share_humiao.png");
        String template = "http://m.smart-server.example/app/static/humiao.html";
        oks.setUrl(template);
        // 启动分享GUI
        oks.setPlatform(Wechat.NAME);
        oks.show(activity);
    }
}

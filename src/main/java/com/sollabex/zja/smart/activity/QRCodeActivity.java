/*
 * Builds a QR code from the user's phone, the lock password with part of AppConfig.appId appended,
 * the Wi-Fi password and the Wi-Fi name, then waits for the bind result. Two EventBus paths report
 * that result: a ResultEvent tagged "qrcodeBind" carrying a JSON reply, and
 * JfgEvent.RobotoSyncData messages with id 30001. Success on either path shows a toast and closes
 * the screen. A failure reply opens DialogUtilsActivity with a message that depends on whether the
 * serial number is already in the stored device list. The AP bind link hands the same inputs to
 * BindR001Activity instead.
 */
package com.sollabex.zja.smart.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.data.DeviceData;
import com.sollabex.zja.smart.event.ResultEvent;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.QrCodeUtils;
import com.sollabex.zja.smart.util.SignUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.talririo.entity.JfgEvent;
import com.talririo.entity.jniCall.JFGDPMsg;
import com.superlog.SLog;

import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class QRCodeActivity extends AppCompatActivity {

    @ViewInject(value = R.id.tv_back)
    private TextView backText;

    @ViewInject(value = R.id.tv_title)
    private TextView titleText;

    @ViewInject(value = R.id.iv_qrcode)
    private ImageView qrcodeImage;

    @ViewInject(value = R.id.tv_apBind)
    private TextView apBindText;

    String type;
    String lockPwd;
    String wifiName;
    String wifiPwd;
    String token;
    String myPhone;
    String bindTransaction;

    /**
     * Devices stored in preferences under "deviceList", used only to tell an already-bound serial
     * number from one bound elsewhere; may be null.
     */
    ArrayList<DeviceData.DeviceList> deviceList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        x.view().inject(this);
        EventBus.getDefault().register(this);
        deviceList = (ArrayList<DeviceData.DeviceList>) PrefUtils.getObject(this, "deviceList");
        initViews();
        initData();
    }

    private void initViews() {
        titleText.setText(getResources().getString(R.string.scan_bindding));
        backText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        apBindText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(QRCodeActivity.this, BindR001Activity.class);
                intent.putExtra("tag", "QRCode");
                intent.putExtra("lockPwd", lockPwd);
                intent.putExtra("type", type);
                intent.putExtra("wifiName", wifiName);
                intent.putExtra("wifiPwd", wifiPwd);
                intent.putExtra("bindTransaction", bindTransaction);
                startActivity(intent);
            }
        });
    }

    private void initData() {
        // A blank type falls back to "bind"; type is only forwarded to BindR001Activity.
        type = getIntent().getStringExtra("type");
        if(SignUtils.isBlank(type)){
            type="bind";
        }
        lockPwd = getIntent().getStringExtra("lockPwd");
        wifiName = getIntent().getStringExtra("wifiName");
        wifiPwd = getIntent().getStringExtra("wifiPwd");
        token = PrefUtils.getString2(this, "token", "");
        myPhone = PrefUtils.getString2(this, "myPhone", "");
        bindTransaction = getIntent().getStringExtra("bindTransaction");

        // Fields are tab-separated in the order phone, then lock password with the appId suffix
        // from index 14 appended directly, then Wi-Fi password, then Wi-Fi name. A missing extra
        // is appended as the text "null", and substring(14) throws if appId has fewer than 14
        // characters.
        String content = myPhone + "\t" + lockPwd + AppConfig.appId.substring(14) + "\t" + wifiPwd + "\t" + wifiName;
        // getBytes uses the default charset, which is UTF-8 on Android. The bytes are bit-reversed
        // in place before encoding.
        byte[] bytes = content.getBytes();
        reverseBits(bytes, bytes.length);
//        获取二维码图片
        Bitmap bitmap = QrCodeUtils.encodeQrCode(bytes);
        qrcodeImage.setImageBitmap(bitmap);
    }

    /** 反转每个字节的位序 **/
    public static void reverseBits(byte[] b, int len) {
        // For each of the first len bytes, bit j moves to bit 7 - j; for example, 'A' is 0x41
        // (01000001) and becomes 0x82 (10000010). Masking with 0x01 keeps the sign extension of
        // negative bytes out of the result, and the compound |= narrows back to byte. len must not
        // exceed b.length.
        for (int i = 0; i < len; i++) {
            int k = 0;
            byte temp = 0;
            for (int j = 0; j < 8; j++) {
                k = (b[i] >> j) & 0x01;
                temp |= k << (7 - j);
            }
            b[i] = temp;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ResultEvent event) {
        String msg = event.getMsg();
        // Only events tagged "qrcodeBind" are parsed. getString throws JSONException when type or
        // sn is missing, so such a reply lands in the catch and shows nothing.
        boolean codeBindResult = event.getTag().equals("qrcodeBind");
        try {
            if (codeBindResult) {
                JSONObject jsonObject = new JSONObject(msg);
                String result = jsonObject.getString("type");
                String sn=jsonObject.getString("sn");
                // A type of "qrcodeBind" means success. "qrcodeBindFail" picks a dialog code: 500
                // when the serial is already in deviceList and 503 otherwise. Any other type shows
                // the bind-failed toast.
                if (result.equals("qrcodeBind")) {
                    ToastUtils.showToast(this,getString(R.string.bind_success));
                    finish();
                }else if(result.equals("qrcodeBindFail")){
                    if(isInDeviceList(sn)){//已经绑定过  弹出弹框
                        showResultDialog(500);
                    }else{ //绑定其他人了   弹出弹框
                        showResultDialog(503);
                    }
                }else {
                    ToastUtils.showToast(this, getString(R.string.bind_fail));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan for sn among the stored devices, skipping null entries. It returns false when
     * the list is null or empty, and stops at the first match.
     */
    private boolean isInDeviceList(String sn) {
        boolean result=false;
        if(deviceList!=null&&deviceList.size()>0){
            for(int i=0;i<deviceList.size();i++){
                if(deviceList.get(i)!=null&&sn.equals(deviceList.get(i).getSn())){
                    result=true;
                    break;
                }
            }
        }
        return result;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRobotoSyncData(JfgEvent.RobotoSyncData data) throws IOException {
        // Only messages with id 30001 are read; others in the batch are skipped, and the loop
        // continues past a payload it cannot use.
        if (data.list != null && data.list.size() > 0) {
            for (JFGDPMsg msg : data.list) {
                if (msg.id == 30001) {
                    // packValue is decoded with the default charset. The reply counts as success
                    // only when its "data" field is the string "0"; anything else, including a
                    // parse error, is ignored without feedback.
                    String bindData = new String(msg.packValue);
                    SLog.i(bindData);
                    // A payload without {" is ignored; the text before it is skipped.
                    int start = bindData.indexOf("{\"");
                    if (start < 0) {
                        continue;
                    }
                    String json = bindData.substring(start);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String result = jsonObject.getString("data");
                        if (result.equals("0")) {
                            ToastUtils.showToast(this,getString(R.string.bind_success));
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Maps a code to a message and opens DialogUtilsActivity with it: 503 gives has_binded, 500
     * gives have_bind, 0 gives bind_success, and any other value gives bind_fail.
     * FLAG_ACTIVITY_NEW_TASK is added in every case.
     */
    private void showResultDialog(int result) {
        Intent intent = new Intent(QRCodeActivity.this, DialogUtilsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (result==503) {
            intent.putExtra("message", getString(R.string.has_binded));//绑定其他人
            startActivity(intent);
        }else if(result==0){
            intent.putExtra("message",getString(R.string.bind_success));
            startActivity(intent);
        } else if(result==500){//已绑定过
            intent.putExtra("message", getString(R.string.have_bind));
            startActivity(intent);
        } else {
            intent.putExtra("message", getString(R.string.bind_fail));
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any stop ends the screen, including opening BindR001Activity from the AP bind link, so
        // going back from there does not return here.
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate. The static toast field outlives the activity, so it
        // is reset as well.
        EventBus.getDefault().unregister(this);
        if (ToastUtils.toast != null) {
            ToastUtils.toast = null;
        }
    }
}

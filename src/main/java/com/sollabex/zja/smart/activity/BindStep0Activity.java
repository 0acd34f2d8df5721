/*
 * Collects the Wi-Fi network name and password a device should join, then hands them to the next
 * binding screen. The names come from the last Wi-Fi scan and fill a spinner, or fall back to a
 * text field holding the currently connected network. Saved passwords live in one JSON map of SSID
 * to password under the preference key "wifiCache". Parsed lookups pre-fill the password field,
 * and onNextClick writes back new or changed entries. onNextClick checks that the phone is on the
 * chosen network, rejects a lone 5 GHz entry, and checks the password before starting
 * BindStepSetPwd or BindR001Activity according to the "type" extra.
 */
package com.sollabex.zja.smart.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.util.PrefUtils;
import com.sollabex.zja.smart.util.ToastUtils;
import com.talririo.utils.JfgNetUtils;
import com.google.gson.Gson;
import com.superlog.SLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 绑定设备步骤0 即设置wifi的账号密码界面
 */

@SuppressWarnings("ALL")
public class BindStep0Activity extends AppCompatActivity{
    /**
     * Read from the "type" extra; onNextClick only moves on when it is "bind" or "connectWifi",
     * and any other value stops after the password is cached.
     */
    String bindType;
    @ViewInject(R.id.tv_back)
    private TextView tvBack;
    @ViewInject(R.id.tv_title)
    private TextView tvTitle;
    /*
    设置绑定wifi的账号密码
     */
    @ViewInject(R.id.et_wifi_name)
    private EditText etWifiName;
    @ViewInject(R.id.et_wifi_pwd)
    private EditText etWifiPwd;
    @ViewInject(R.id.btn_device_online)
    private Button btnDeviceOnline;
    @ViewInject(R.id.btn_next)
    private Button btnNext;
    @ViewInject(R.id.sp_wifi_name)
    private Spinner spWifiName;
    @ViewInject(R.id.cb_check)
    private CheckBox cbCheck;
    @ViewInject(R.id.cb_noPwd)
    private CheckBox cbNoPwd;

    /**
     * Raw JSON text of the saved SSID-to-password map; every lookup parses this string, while
     * onNextClick writes through wifiCacheMap and does not update it.
     */
    String wifiCacheJson;
    /**
     * Parsed as a plain HashMap, so entries are read back as strings; the null check below covers
     * a missing or empty stored value.
     */
    Map<String, String> wifiCacheMap;
    Gson gson;
    List<ScanResult> scanResults;
    /**
     * Filtered SSIDs in scan order; positions match the spinner's positions, and the same name can
     * appear more than once.
     */
    ArrayList<String> ssidList;
    ArrayAdapter<String> wifiAdapter;
    String selectedSsid;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        x.view().inject(this);

        bindType = getIntent().getStringExtra("type");

        gson = new Gson();
        wifiCacheJson = PrefUtils.getString2(BindStep0Activity.this, "wifiCache", "");
        wifiCacheMap = gson.fromJson(wifiCacheJson,HashMap.class);
        if (wifiCacheMap == null) {
            wifiCacheMap = new HashMap<>();
        }
        // An empty map gets a "defaults" entry, and the preference is read again with that
        // one-entry map serialized as the fallback, so wifiCacheJson is parseable JSON for the
        // JSONObject lookups.
        if (wifiCacheMap.size() < 1) { //保证wifiCacheJson和wifiCacheMap总有一个以上的值
            wifiCacheMap.put("defaults","defaults");
            wifiCacheJson = PrefUtils.getString2(BindStep0Activity.this, "wifiCache",gson.toJson(wifiCacheMap));
            wifiCacheMap = gson.fromJson(wifiCacheJson,HashMap.class);
        }
        initViews();
    }

    /**
     * Wires the listeners, builds ssidList from the scan, chooses between spinner and text field,
     * and pre-fills the password for the chosen name.
     */
    private void initViews(){
        tvTitle.setText(getString(R.string.set_wifi));
        tvBack.setOnClickListener(clickListener);
        btnDeviceOnline.setOnClickListener(clickListener);
        btnNext.setOnClickListener(clickListener);
        cbCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //显示密码
                    etWifiPwd.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    //隐藏密码
                    etWifiPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        // Each spinner choice looks its SSID up in the cached JSON; a name without an entry clears
        // the password field rather than leaving the previous network's password.
        spWifiName.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String ssid = ssidList.get(position);
                try {
                    JSONObject jsonObject = new JSONObject(wifiCacheJson);
                    if (jsonObject.has(ssid)) {
                        etWifiPwd.setText(jsonObject.getString(ssid));
                    } else {
                        etWifiPwd.setText("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // These are the results of the last scan. On null only a toast is shown, ssidList stays
        // empty, and the widgets keep their layout state.
        scanResults = wifiManager.getScanResults();
        ssidList = new ArrayList<>();
        if (scanResults == null) {
            //if here, find no wifi at all
            Toast.makeText(this, getString(R.string.no_open_wifi), Toast.LENGTH_SHORT).show();
        } else {
            //generate a SSID list
            ssidList.clear();
            for (ScanResult scanResult:scanResults) {
                // Empty SSIDs and names starting with "DOG-" are left out of the list.
                if (!TextUtils.isEmpty(scanResult.SSID) && !scanResult.SSID.startsWith("DOG-")) {
                    ssidList.add(scanResult.SSID);
                }
            }
            //get the current connected WIFI name and show it
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            // getSSID returns the name in double quotes when it decodes as text, so substring(1,
            // length-1) turns "Home" with quotes into Home for comparison and display.
            String name = info.getSSID();
            // With no listed networks the name is taken from the current connection into the text
            // field. onNextClick reads the same field in that case.
            if (ssidList.size() < 1) {
            /*
              if size <1, then show EditText and hide Spinner
             */
                etWifiName.setText(name.substring(1, name.length() - 1));
                etWifiName.setVisibility(View.VISIBLE);
                spWifiName.setVisibility(View.GONE);
            } else {
                wifiAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ssidList);
                spWifiName.setAdapter(wifiAdapter);
                //check if spinner has the connectedWifiName, if true select it.
                for (int i = 0; i < ssidList.size(); i++) {
                    if (name.substring(1, name.length() - 1).equals(ssidList.get(i))) {
                        spWifiName.setSelection(i);
                    }
                }
            }

            //insert json ssid pwd
            try {
                String wifiName;
                // Takes the name from whichever widget the branch above left visible, matching how
                // onNextClick chooses its source.
                if (etWifiName.getVisibility() == View.GONE) {
                    wifiName = ssidList.get(spWifiName.getSelectedItemPosition());
                } else {
                    wifiName = etWifiName.getText().toString().trim();
                }
                JSONObject jb = new JSONObject(wifiCacheJson);
                if (jb.has(wifiName)) {
                    etWifiPwd.setText(jb.getString(wifiName));
                } else {
                    etWifiPwd.setText("");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /*****************以下是监听事件******************/

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_back:
                    finish();
                    break;
                case R.id.btn_next: //下一步
                    onNextClick();
                    break;
            }
        }
    };

    /**
     * next
     */
    private void onNextClick() {
        // Checks run in this order: a name is present, the phone is on that network, a 5 GHz-only
        // network is refused, a password is given unless "no password" is ticked, and the password
        // is at most 20 characters. Any failure shows a message and returns before the cache is
        // touched.
        String wifiName;
        // Same test as initViews: with no listed networks the spinner is hidden, so the name comes
        // from the text field.
        if (ssidList.size() < 1) {
            wifiName = etWifiName.getText().toString().trim();
        } else {
            wifiName = ssidList.get(spWifiName.getSelectedItemPosition());
        }
        String wifiPwd = etWifiPwd.getText().toString().trim();
        if (TextUtils.isEmpty(wifiName)) {
            ToastUtils.showToast(BindStep0Activity.this, getString(R.string.choose_wifi));
            return;
        }

        //check if mobile phone already connect to the wifi

            JfgNetUtils netUtils = JfgNetUtils.getInstance(this);
            String currentNetName = netUtils.getNetName();
            // The phone must already be connected to exactly the chosen name; otherwise a dialog
            // asks the user to connect and the step stops.
            if (currentNetName.equals(wifiName)) {
                //phone is connected to the wifi,continue to next step
            } else {
                showDialog(getString(R.string.please_con_wifi2));
                return;
            }

            //check if 5.0 network, disable
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // WifiInfo.getFrequency exists from API 21, so older versions skip the band check
            // entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A frequency strictly between 4900 and 5900 MHz is in the 5 GHz band. The
                // connected SSID is then counted in ssidList: a count of 1 blocks with the
                // not_2_4G dialog, while 0 or 2 and more continue. For example, "Home" at 5180 MHz
                // that appears twice in the scan gives 2, is logged and passes.
                if (wifiInfo.getFrequency() < 5900 && wifiInfo.getFrequency() > 4900) {
                    int frequency = Collections.frequency(ssidList, wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1));
                    if (frequency == 1) {
                        //wifi is not 2.4G
                        showDialog(getString(R.string.not_2_4G));
                        return;
                    } else {
                        SLog.d("J:" + frequency);
                    }
                }
            }


        // An empty password is accepted only when the no-password box is ticked.
        if (TextUtils.isEmpty(wifiPwd) && !cbNoPwd.isChecked()) {
            showDialog(getString(R.string.input_wifi_pwd));
            return;
        }
        //check wifi pwd length
        if ( wifiPwd.length() > 20) {
            ToastUtils.showToast(BindStep0Activity.this, getString(R.string.less_20));
            return;
        }

        //cache wifi name and pwd
        try {
            // The whole map, including any "defaults" entry, is serialized again, but only when
            // the SSID is new or its password changed; a parse failure skips caching and still
            // moves on.
            JSONObject jb = new JSONObject(wifiCacheJson);
            if (!jb.has(wifiName)) {
                wifiCacheMap.put(wifiName, wifiPwd);
                PrefUtils.putString(BindStep0Activity.this, "wifiCache", gson.toJson(wifiCacheMap));
            } else {
                if (!jb.getString(wifiName).equals(wifiPwd)) {
                    wifiCacheMap.put(wifiName, wifiPwd);
                    PrefUtils.putString(BindStep0Activity.this, "wifiCache", gson.toJson(wifiCacheMap));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        //next
        if (bindType.equals("bind")) {
            Intent intent = new Intent(BindStep0Activity.this, BindStepSetPwd.class);
            intent.putExtra("type",bindType);
            intent.putExtra("wifiName",wifiName);
            intent.putExtra("wifiPwd",wifiPwd);
            startActivity(intent);
            finish();
        } else if (bindType.equals("connectWifi")) {
            Intent intent = new Intent(BindStep0Activity.this, BindR001Activity.class);
            intent.putExtra("type",bindType);
            intent.putExtra("wifiName",wifiName);
            intent.putExtra("wifiPwd",wifiPwd);
            startActivity(intent);
            finish();
        }

    }

    /**
     * A plain alert with a title and one OK button that only dismisses it; the caller has already
     * returned, so the user stays on this screen.
     */
    private void showDialog(String str) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(str);
        builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the shared static toast reference held by ToastUtils when this screen is
        // destroyed.
        if (ToastUtils.toast != null) {
            ToastUtils.toast = null;
        }
    }
}

/*
 * Queries and controls the device's networks through the ConnectivityManager, TelephonyManager and
 * WifiManager services, all obtained from the Context held by the singleton. getJfgNetType and
 * getNetName start from the active network's type and branch to Wi-Fi or mobile lookups, with
 * mobile radio types collapsed into the 2G to 5G codes. Connecting by name looks up a saved
 * configuration by quoted SSID, builds a new WifiConfiguration when none exists, then adds,
 * enables and reconnects it. Scanning and connecting sleep on the calling thread, the retry loop
 * alone for up to 10.5 s.
 */
package com.talririo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class JfgNetUtils {
    /**
     * Connection codes returned by getJfgNetType; the 2G to 5G values also come out of
     * getNetworkClassByType.
     */
    public static final int JFG_NET_OFFLINE = 0;
    public static final int JFG_NET_WIFI = 1;
    public static final int JFG_NET_2G = 2;
    public static final int JFG_NET_3G = 3;
    public static final int JFG_NET_4G = 4;
    public static final int JFG_NET_5G = 5;
    /**
     * Returned by getNetType when no network is active, which makes getJfgNetType report
     * JFG_NET_OFFLINE and getNetName report "offLine".
     */
    private final int NETWORK_TYPE_UNAVAILABLE = -1;
    private final int NETWORK_CLASS_UNAVAILABLE = -1;


    /**
     * States reported by getWifitate, translated from the WifiManager WIFI_STATE_* codes.
     */
    public final int IS_OPENING = 1;
    public final int IS_CLOSING = 2;
    public final int IS_OPENED = 3;
    public final int IS_CLOSED = 4;


    /**
     * Security types accepted by createWifiConfig and the three-argument connect2Wifi.
     */
    public final int JFG_WIFI_OPEN = 0;
    public final int JFG_WIFI_WEP = 1;
    public final int JFG_WIFI_WPA = 2;
    public final int JFG_WIFI_WPA2 = 3;

    /**
     * Aliases that map mobile network classes onto the JFG_NET_* codes, so an unknown class reads
     * as offline.
     */
    public final int NETWORK_CLASS_UNKNOWN = JFG_NET_OFFLINE;
    public final int NETWORK_CLASS_2_G = JFG_NET_2G;
    public final int NETWORK_CLASS_3_G = JFG_NET_3G;
    public final int NETWORK_CLASS_4_G = JFG_NET_4G;

    /**
     * Every system-service getter in this class reads from this context.
     */
    public Context ctx;
    private static JfgNetUtils instance;

    private JfgNetUtils(Context context) {
        this.ctx = context;
    }

    /**
     * Created on the first call; the context passed on any later call is ignored.
     */
    public static JfgNetUtils getInstance(Context context) {
        if (instance == null)
            instance = new JfgNetUtils(context);
        return instance;
    }

    public int getNetType() {
        ConnectivityManager connectivityManager = getConnectivityManager();
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Yields a ConnectivityManager.TYPE_* value such as TYPE_WIFI or TYPE_MOBILE, or -1 when
        // there is no active network.
        return activeNetInfo != null ? activeNetInfo.getType() : NETWORK_TYPE_UNAVAILABLE;

    }

    public int getJfgNetType() {
        int jfgNetType = JFG_NET_OFFLINE;
        int netType = getNetType();
        // Any type other than Wi-Fi and mobile, and -1, leaves the result at JFG_NET_OFFLINE.
        switch (netType) {
            case ConnectivityManager.TYPE_WIFI:
                jfgNetType = JFG_NET_WIFI;
                break;
            case ConnectivityManager.TYPE_MOBILE:
                jfgNetType = getMobileNetWorkType();
                break;
        }
        return jfgNetType;
    }

    public String getNetName() {
        String NetName = "offLine";
        int currentNetType = getNetType();
        // Wi-Fi gives the unquoted SSID; every other active type gives the mobile operator name.
        if (currentNetType == NETWORK_TYPE_UNAVAILABLE) {
            return NetName;
        } else if (currentNetType == ConnectivityManager.TYPE_WIFI) {
            NetName = getSSID();
        } else {
            NetName = getSimName();
        }
        return NetName;
    }

    public void setMobileDataEnabled(boolean on) {
        ConnectivityManager manager = getConnectivityManager();
        try {
            // Invoked reflectively; if the method is missing or the call is refused, the exception
            // is printed and the call returns normally.
            Method mt = manager.getClass().getMethod("setMobileDataEnabled", boolean.class);
            mt.invoke(manager, on);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public String getSimName() {
        return getTelephonyManager().getNetworkOperatorName();
    }

    public boolean checkimCard() {
        return getTelephonyManager().getSimState() == TelephonyManager.SIM_STATE_READY;

    }

    public int getSimState() {
        // Reduces the SIM check to 1 when the SIM is ready and 0 for every other SIM state.
        return checkimCard() ? 1 : 0;
    }

    public TelephonyManager getTelephonyManager() {
        return (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private int getNetworkClassByType(int networkType) {
        switch (networkType) {
            // Only -1 maps to -1. UNKNOWN and every type not listed here fall to 0.
            case NETWORK_TYPE_UNAVAILABLE:
                return NETWORK_CLASS_UNAVAILABLE;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_CLASS_2_G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NETWORK_CLASS_3_G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NETWORK_CLASS_4_G;
            case TelephonyManager.NETWORK_TYPE_NR:
                // Returned directly because no NETWORK_CLASS alias exists for 5G.
                return JFG_NET_5G;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return NETWORK_CLASS_UNKNOWN;
        }
    }

    public int getMobileNetWorkType() {
        TelephonyManager manager = getTelephonyManager();
        int net = manager.getNetworkType();
        return getNetworkClassByType(net);
    }

    public boolean isFastMobileData(Context context) {
        boolean isFild = false;
        // Only the 3G and 4G classes count as fast; 2G, JFG_NET_5G and unknown all reach the
        // default and give false.
        switch (getMobileNetWorkType()) {
            case NETWORK_CLASS_3_G:
            case NETWORK_CLASS_4_G:
                isFild = true;
                break;
            default:
                isFild = false;
                break;
        }
        return isFild;
    }

    public WifiManager getWifiManager() {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        return wifiManager;
    }

    public void openWifi() {
        getWifiManager().setWifiEnabled(true);
    }

    public void closeWifi() {
        getWifiManager().setWifiEnabled(false);
    }

    /**
     * 获取wifi  状态
     * @return IS_OPENING, IS_CLOSING, IS_OPENED, IS_CLOSED or -1
     */
    public int getWifitate() {
        WifiManager manager = getWifiManager();
        int tate = manager.getWifiState();
        switch (tate) {
            case WifiManager.WIFI_STATE_DISABLED:
                tate = IS_CLOSED;
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                tate = IS_CLOSING;
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                tate = IS_OPENED;
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                tate = IS_OPENING;
                break;
            // WIFI_STATE_UNKNOWN and any other code become -1.
            default:
                tate = -1;
                break;
        }
        return tate;
    }

    public ArrayList<ScanResult> getScanResult() {
        WifiManager manager = getWifiManager();
        // Turns Wi-Fi on if needed and waits 300 ms, then starts a scan and waits 100 ms; because
        // the scan runs asynchronously the list can still hold results from an earlier scan.
        if (!manager.isWifiEnabled()) {
            manager.setWifiEnabled(true);
            SystemClock.sleep(300);
        }
        manager.startScan();
        SystemClock.sleep(100);
        // The cast requires getScanResults to hand back an ArrayList; any other List type throws
        // ClassCastException here.
        ArrayList<ScanResult> results = (ArrayList<ScanResult>) manager.getScanResults();
        return results;
    }

    /**
     * @param ssid
     * @return index of the scan result with this SSID, or -1
     */
    public int getTagWifiId(String ssid) {
        ArrayList<ScanResult> scanResults = getScanResult();
        int tag = -1;
        if (scanResults != null) {
            for (int i = 0; i < scanResults.size(); i++) {
                // ScanResult.SSID is unquoted, so the bare name is compared; the first match wins.
                if (scanResults.get(i).SSID.equals(ssid)) {
                    tag = i;
                    break;
                }
            }
        }
        return tag;
    }

    public void disconnectWifi() {
        // When no Wi-Fi info is available getNetworkId yields -1 and that id is passed to
        // disableNetwork.
        int id = getNetworkId();
        WifiManager manager = getWifiManager();
        manager.disableNetwork(id);
        manager.disconnect();
    }

    /**
     * 创建新的wifi
     * @param SSID wifi名称
     * @param Password wifi密码
     * @param type 加密类型
     *          JFG_WIFI_OPEN = 0;
     *          JFG_WIFI_WEP = 1;
     *          JFG_WIFI_WPA = 2;
     *          JFG_WIFI_WPA2 = 3;
     * @return WifiConfiguration
     */
    public WifiConfiguration createWifiConfig(String SSID, String Password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects a text SSID wrapped in double quotes, so MyNet is stored as
        // "MyNet" with the quotes.
        config.SSID = "\"" + SSID + "\"";
        if (type == JFG_WIFI_OPEN) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == JFG_WIFI_WEP) {
            int length = Password.length();
            // A key of 10, 26 or 58 hex digits is used as a raw hex key and left unquoted;
            // anything else, such as the 5-character key abcde, is quoted as ASCII.
            if ((length == 10 || length == 26 || length == 58) && Password.matches("[0-9A-Fa-f]*")) {
                config.wepKeys[0] = Password;
            } else {
                config.wepKeys[0] = "\"" + Password + "\"";
            }
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // Allows both open and shared-key authentication, with key slot 0 used for
            // transmission.
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.wepTxKeyIndex = 0;
        } else if (type == JFG_WIFI_WPA || type == JFG_WIFI_WPA2) {
            // A 64-digit hex string is used as a raw key and left unquoted; any other password is
            // quoted as a passphrase. WPA and WPA2 get the same settings.
            if (Password.matches("[0-9A-Fa-f]{64}")) {
                config.preSharedKey = Password;
            } else {
                config.preSharedKey = "\"" + Password + "\"";
            }
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        // For a type outside 0 to 3 only the SSID is set and no key-management bit is chosen.
        return config;
    }

    /**
     * 连接wifi
     * @param wifiConfiguration WifiConfiguration 
     * @return boolean true is success connect; false is fail connect
     */
    public boolean connect2Wifi(WifiConfiguration wifiConfiguration) {
        WifiManager manager = getWifiManager();
        manager.saveConfiguration();
        // Retry adding the network, waiting a little longer each time, up to 15 attempts.
        int times = 0;
        while (true) {
            // Sleeps 0, 100, up to 1400 ms before attempts 1 to 15, so fifteen failures wait 10.5
            // s in total.
            SystemClock.sleep(times * 100);
            removeWifiConfigurated(wifiConfiguration.SSID);
            // addNetwork returns -1 on failure; the loop stops at the first other id.
            wifiConfiguration.networkId = manager.addNetwork(wifiConfiguration);
            times++;
            Log.i("JfgNetUtils", "addNetwork " + times + " times!");
            if (wifiConfiguration.networkId != -1 || times >= 15)
                break;
        }
        int netId = wifiConfiguration.networkId;
        manager.saveConfiguration();
        // Disconnecting first and enabling with the disable-others flag steers the following
        // reconnect to this network.
        manager.disconnect();
        boolean isEnable = manager.enableNetwork(netId, true);
        boolean isConnect = manager.reconnect();
        Log.i("JfgNetUtils", "connect2Wifi: " + wifiConfiguration.SSID + ", networkId:" + netId + ", enable:" + isEnable + ", connect:" + isConnect);
        // Reflects only whether enable and reconnect were accepted, not whether the link came up.
        return isEnable && isConnect;
    }

    /**
     * 根据 networkId 连接wifi
     * @param netId 用户存储在系统中的 networkid
     * @return boolean true is success connect; false is fail connect
     */
    public boolean connect2Wifi(int netId) {
        WifiManager manager = getWifiManager();
        // Same disconnect, enable and reconnect steps as the configuration overload, but only the
        // reconnect result is returned.
        manager.disconnect();
        manager.enableNetwork(netId, true);
        return manager.reconnect();
    }

    /**
     * 连接wifi
     * @param connectSSId：wifi名称
     * @param connectPWS：wifi 密码
     * @param secType:加密类型
     *          JFG_WIFI_OPEN = 0;
     *          JFG_WIFI_WEP = 1;
     *          JFG_WIFI_WPA = 2;
     *          JFG_WIFI_WPA2 = 3;
     * @return boolean
     */
    public boolean connect2Wifi(String connectSSId, String connectPWS, int secType) {
        // Only looks up a saved configuration for the SSID; when one is found it is reused as is,
        // so connectPWS and secType are ignored.
        WifiConfiguration wifiConfiguration = removeWifiConfigurated(connectSSId);
        if (wifiConfiguration != null) {
            Log.e("JfgNetUtils", "connect2Wifi: " + wifiConfiguration);
            return connect2Wifi(wifiConfiguration);
        } else {
            Log.e("JfgNetUtils", "connect2Wifi: new cfg.");
            return connect2Wifi(createWifiConfig(connectSSId, connectPWS, secType));
        }
    }

    /**
     * 获取当前连接的wifi状态
     * @return boolean true is isConnected wifi; false is unconnected wifi 
     */
    public boolean getWifiConnectState() {
        // True only when the supplicant has completed association with a network.
        WifiInfo wifiInfo = getWifiInfo();
        return wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED;
    }

    public String getSSID() {
        // Strips every double quote from the connected SSID; an empty string comes back when there
        // is no connection info or reading the SSID throws.
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = "";
        if (wifiInfo == null)
            return ssid;
        try {
            ssid = wifiInfo.getSSID().replace("\"", "");
        } catch (Exception e) {
        }
        return ssid;
    }

    public int getNetworkId() {
        int networkId = -1;
        try {
            // Any exception, for example from a null WifiInfo, leaves -1.
            networkId = getWifiInfo().getNetworkId();
        } catch (Exception e) {
        }
        return networkId;
    }

    public String getIPAddress() {
        int IPAddress = getWifiInfo().getIpAddress();
        return formatIPAddress(IPAddress);
    }

    /**
     * Reads the address lowest byte first: 0x0100A8C0 gives 192.168.0.1. When a negative int is
     * widened to long its sign bits are removed by the masks, so every part stays in 0 to 255.
     */
    private static String formatIPAddress(long address) {
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf((address & 0xffL)));
        sb.append(".");
        sb.append(String.valueOf((address & 0xffff) >>> 8));
        sb.append(".");
        sb.append(String.valueOf((address & 0xffffff) >>> 16));
        sb.append(".");
        sb.append(String.valueOf((address >>> 24) & 0xffL));
        return sb.toString();
    }

    public String getWayIpAddress() {
        // The DHCP gateway uses the same byte order, so it goes through the same formatter.
        long IPAddress = getWifiManager().getDhcpInfo().gateway;
        return formatIPAddress(IPAddress);
    }

    public String getMacAddress() {
        String macAddress = "";
        try {
            // An empty string is returned if reading the WifiInfo throws; a null from
            // getMacAddress is returned as is.
            macAddress = getWifiInfo().getMacAddress();
        } catch (Exception e) {
        }
        return macAddress;
    }

    public String getBSSID() {
        String bssid = "";
        try {
            bssid = getWifiInfo().getBSSID();
        } catch (Exception e) {
        }
        return bssid;
    }

    public WifiInfo getWifiInfo() {
        WifiManager manager = getWifiManager();
        return manager.getConnectionInfo();
    }

    public List<WifiConfiguration> getConfiguration() {
        WifiManager wifiManager = getWifiManager();
        return wifiManager.getConfiguredNetworks();
    }

    /**
     * Compares against the quoted form, so callers pass the bare name; gives the first match's
     * networkId, or -1 when none matches or the list is null.
     */
    public int getWifiConfigurated(String name) {
        List<WifiConfiguration> wifiConfigurations = getConfiguration();
        int id = -1;
        if (wifiConfigurations != null) {
            for (int i = 0; i < wifiConfigurations.size(); i++) {
                if (wifiConfigurations.get(i).SSID.equals("\"" + name + "\"")) {
                    id = wifiConfigurations.get(i).networkId;
                    break;
                }
            }
        }
        return id;
    }

    /**
     * Returns the first saved configuration whose quoted SSID matches, or null; the system list
     * itself is left unchanged.
     */
    public WifiConfiguration removeWifiConfigurated(String name) {
        List<WifiConfiguration> wifiConfigurations = getConfiguration();
        WifiConfiguration wifiConfiguration = null;
        if (wifiConfigurations != null) {
            for (int i = 0; i < wifiConfigurations.size(); i++) {
                if (wifiConfigurations.get(i).SSID.equals("\"" + name + "\"")) {
                    wifiConfiguration = wifiConfigurations.get(i);
                    break;
                }
            }
        }
        return wifiConfiguration;
    }

    /**
     * Removes every saved network, skipping null entries, and then saves; returns early when the
     * list is null or empty.
     */
    public void cleanWifi() {
        WifiManager wifiManager = getWifiManager();
        List<WifiConfiguration> netWorkConfigs = wifiManager.getConfiguredNetworks();
        if (netWorkConfigs == null || netWorkConfigs.size() == 0) {
            return;
        }
        for (WifiConfiguration netWorkConfig : netWorkConfigs) {
            if (netWorkConfig != null) {
                wifiManager.removeNetwork(netWorkConfig.networkId);
            }
        }
        wifiManager.saveConfiguration();
    }

    /**
     * 连接有效Wifi
     * @param id
     * @return boolean true is 成功连接；false is 连接失败 
     */
    public boolean connectConfiguratedWifi(String id) {
        WifiManager manager = getWifiManager();
        // Exact test: already being on the SSID id counts as success.
        if (!getSSID().equals(id)) {
            int netId = getWifiConfigurated(id);
            // Enables only when the SSID is both saved and seen in a fresh scan, which adds the
            // scan delays; enableNetwork's result is not checked, so true means the request was
            // made.
            if (netId != -1 && getTagWifiId(id) != -1) {
                manager.enableNetwork(netId, true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Static, so it uses the given context rather than the singleton's; a null context or no
     * active network gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                // Reports whether the network is available, not whether a connection is
                // established.
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }
}

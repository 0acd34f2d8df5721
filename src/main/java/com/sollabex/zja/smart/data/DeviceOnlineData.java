package com.sollabex.zja.smart.data;

/**
 * Gson bean of the getpower reply {code, data:{state, power, rssi, displayPower}}.
 */
public class DeviceOnlineData {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String state; // "online"
        private String power; // 电量, a numeric string
        private int rssi;
        private String displayPower; // "1" 显示电量

        public String getState() {
            return state;
        }

        public String getPower() {
            return power;
        }

        public int getRssi() {
            return rssi;
        }

        public String getDisplayPower() {
            return displayPower;
        }
    }
}

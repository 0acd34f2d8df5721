package com.sollabex.zja.smart.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson bean of the bound-device list reply {code, data:[{sn, type, dev_alias, isAdmin, bindState}]}.
 * DeviceList is Serializable because it is stored with PrefUtils.putObject and passed as the
 * intent extra "device".
 */
public class DeviceData {

    private ArrayList<DeviceList> data;

    public ArrayList<DeviceList> getData() {
        return data;
    }

    public static class DeviceList implements Serializable {
        private String sn;
        private String type;
        private String dev_alias;
        private String isAdmin; // "1" 管理员
        private String bindState; // "1" 已绑定

        public String getSn() {
            return sn;
        }

        public String getType() {
            return type;
        }

        public String getDev_alias() {
            return dev_alias;
        }

        public void setDev_alias(String dev_alias) {
            this.dev_alias = dev_alias;
        }

        public String getIsAdmin() {
            return isAdmin;
        }

        public String getBindState() {
            return bindState;
        }
    }
}

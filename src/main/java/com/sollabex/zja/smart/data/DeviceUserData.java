package com.sollabex.zja.smart.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson bean of the device member list reply {code, data:[{isAdmin, nickname, icon, telephone, lockPermissions}]}.
 * MemberData is Serializable because it is stored with PrefUtils.putObject ("adminData").
 */
public class DeviceUserData {

    private ArrayList<MemberData> data;

    public ArrayList<MemberData> getData() {
        return data;
    }

    public static class MemberData implements Serializable {
        private String isAdmin; // "1" 管理员
        private String nickname;
        private String icon;
        private String telephone;
        private String lockPermissions; // "1" 有开门权限

        public String getIsAdmin() {
            return isAdmin;
        }

        public String getNickname() {
            return nickname;
        }

        public String getIcon() {
            return icon;
        }

        public String getTelephone() {
            return telephone;
        }

        public String getLockPermissions() {
            return lockPermissions;
        }
    }
}

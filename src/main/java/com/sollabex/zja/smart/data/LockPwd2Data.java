/*
 * Holds the user list from a lock reply. Gson fills the private fields directly, so there are no
 * setters, and getData returns null when the reply has no data array.
 */
package com.sollabex.zja.smart.data;

import java.util.ArrayList;

/**
 * Gson bean of the getlockuser reply {code, data:[{userId, sn, subType, userName, userType}]}.
 */
public class LockPwd2Data {

    /**
     * Stays null when the JSON lacks a data key, because nothing else assigns it.
     */
    private ArrayList<DataBean> data;

    public ArrayList<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String userId;
        private String sn;
        private String subType;
        private String userName;
        private String userType;

        public String getUserId() {
            return userId;
        }

        public String getSn() {
            return sn;
        }

        public String getSubType() {
            return subType;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserType() {
            return userType;
        }
    }
}

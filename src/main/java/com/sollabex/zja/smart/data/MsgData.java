/*
 * Maps one page of device messages. DataBean carries the paging value since, the total count and
 * the MsgList entries, and Gson fills each of them field by field from the reply.
 */
package com.sollabex.zja.smart.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson bean of the devmsg/getmsg reply {code, data:{since, total, list:[…]}}.
 * MsgList is Serializable because the list is passed to BigImageActivity as the extra "list".
 */
public class MsgData {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String since;
        /**
         * Primitive, so a reply without total reads as 0 rather than null.
         */
        private int total;
        private ArrayList<MsgList> list;

        public String getSince() {
            return since;
        }

        public int getTotal() {
            return total;
        }

        public ArrayList<MsgList> getList() {
            return list;
        }
    }

    /**
     * Serializable lets the list travel in an Intent extra. Every field is a String, which
     * serializes by default, so adding a field of a non-serializable type would break passing the
     * list.
     */
    public static class MsgList implements Serializable {
        private String id;
        private String sn;
        private String alarmType; // numeric string, e.g. "7" 门铃, "11"-"17" 开锁
        private String alarmTime; // yyyy-MM-dd HH:mm:ss
        private String fileType; // "1" 图片, "2", "4"
        private String fileUrl;
        private String picUrl;
        private String vidUrl;
        /**
         * Kept as the raw string; nothing here parses it.
         */
        private String leftPower;

        public String getId() {
            return id;
        }

        public String getSn() {
            return sn;
        }

        public String getAlarmType() {
            return alarmType;
        }

        public String getAlarmTime() {
            return alarmTime;
        }

        public String getFileType() {
            return fileType;
        }

        public String getFileUrl() {
            return fileUrl;
        }

        public String getPicUrl() {
            return picUrl;
        }

        public String getVidUrl() {
            return vidUrl;
        }

        public String getLeftPower() {
            return leftPower;
        }
    }
}

package com.sollabex.zja.smart.data;

import java.util.ArrayList;

/**
 * Gson bean of the pushmsg/getmsg reply {code, data:{since, list:[{id, content}]}}.
 * content is itself a JSON string (type, time, sn, nickname, icon).
 */
public class PushData {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String since;
        private ArrayList<PushList> list;

        public String getSince() {
            return since;
        }

        public ArrayList<PushList> getList() {
            return list;
        }
    }

    public static class PushList {
        private String id;
        private String content;

        public String getId() {
            return id;
        }

        public String getContent() {
            return content;
        }
    }
}

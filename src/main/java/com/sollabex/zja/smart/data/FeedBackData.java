package com.sollabex.zja.smart.data;

import java.util.ArrayList;

/**
 * Gson bean of the feedback list reply {code, data:[{msgType, createTime, content, pictures}]}.
 */
public class FeedBackData {

    private ArrayList<FeedData> data;

    public ArrayList<FeedData> getData() {
        return data;
    }

    public static class FeedData {
        private String msgType; // "0" 用户, "1" 系统回复
        private String createTime;
        private String content;
        private String pictures; // urls joined with '#'

        public String getMsgType() {
            return msgType;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getContent() {
            return content;
        }

        public String getPictures() {
            return pictures;
        }
    }
}

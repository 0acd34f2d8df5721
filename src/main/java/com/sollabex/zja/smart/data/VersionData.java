package com.sollabex.zja.smart.data;

/**
 * Gson bean of the version/query reply {code, data:{releaseNotes, app, releaseCode, releaseNum, md5}}.
 */
public class VersionData {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String releaseNotes;
        private String app; // apk 下载地址
        private String releaseCode; // 版本名
        private int releaseNum; // 版本号
        private String md5;

        public String getReleaseNotes() {
            return releaseNotes;
        }

        public String getApp() {
            return app;
        }

        public String getReleaseCode() {
            return releaseCode;
        }

        public int getReleaseNum() {
            return releaseNum;
        }

        public String getMd5() {
            return md5;
        }
    }
}

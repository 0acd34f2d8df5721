package com.sollabex.zja.smart.data;

/**
 * Gson bean of the signin reply {code, data:{token}}.
 */
public class LoginData {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String token;

        public String getToken() {
            return token;
        }
    }
}

/*
 * Maps the profile reply to a DataBean of four strings. Gson assigns the private fields directly,
 * and any key absent from the JSON leaves its field null, as does a missing data object.
 */
package com.sollabex.zja.smart.data;

/**
 * Gson bean of the getinfo reply {code, data:{icon, nickname, telephone, email}}.
 */
public class UserInfoData {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String icon;
        private String nickname;
        private String telephone;
        private String email;

        public String getIcon() {
            return icon;
        }

        public String getNickname() {
            return nickname;
        }

        public String getTelephone() {
            return telephone;
        }

        public String getEmail() {
            return email;
        }
    }
}

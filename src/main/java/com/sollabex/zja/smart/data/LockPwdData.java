/*
 * Models password groups keyed by a string id, each holding a list of Pwd entries. Gson sets every
 * field, and a missing key leaves its list or string null.
 */
package com.sollabex.zja.smart.data;

import java.util.ArrayList;

/**
 * Gson bean of the lock password groups {pwdModel:[{id, pwd:[{pwd1}]}]}.
 */
public class LockPwdData {

    private ArrayList<LockPwd> pwdModel;

    public ArrayList<LockPwd> getPwdModel() {
        return pwdModel;
    }

    public static class LockPwd {
        private String id; // "1" 普通, "2" 挟持, "3" 临时
        private ArrayList<Pwd> pwd;

        public String getId() {
            return id;
        }

        public ArrayList<Pwd> getPwd() {
            return pwd;
        }
    }

    public static class Pwd {
        private String pwd1;

        public String getPwd1() {
            return pwd1;
        }
    }
}

/*
 * Groups enum types and int-constant holder classes for network state, video playback results,
 * device SSID prefixes, language codes, SMS verification kinds, login kinds and app lifecycle
 * events.
 */
package com.talririo.entity;

public class JfgEnum {

    public static enum NetState {
        JFG_NET_OFFLINE,
        JFG_NET_WIFI,
        JFG_NET_3G,
    }

    public static enum VideoInfo {
        START,
        FINISH,
        FILE_ERROR,
        SDCARD_ERROR
    }

    public static enum DeviceSSIDType {
        /**
         * getName differs from the built-in name(): ML.name() is "ML" while ML.getName() is
         * "DOG-ML", and for DOG both give "DOG".
         */
        DOG("DOG"), ML("DOG-ML");

        private String name;

        DeviceSSIDType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Codes are not in declaration order: ZH_HK is 9, after TR at 8, and each code from 0 to 9 is
     * used once.
     */
    public class LANGUAGE_TYPE {
        public static final int ZH = 0;
        public static final int ZH_HK = 9;
        public static final int EN = 1;
        public static final int RU = 2;
        public static final int PT = 3;
        public static final int ES = 4;
        public static final int JA = 5;
        public static final int FR = 6;
        public static final int DE = 7;
        public static final int TR = 8;
    }

    // 验证码短信类型
    public class SMS_TYPE {
        public static final int JFG_SMS_REGISTER = 0;
        public static final int JFG_SMS_FORGOTPASS = 1;
        public static final int JFG_SMS_CHANGEPASS = 2;
    }

    public class LOGIN_TYPE {
        public static final int QQ = 3;
        public static final int SINA_WEIBO = 4;
        public static final int ROBOT = 5;
    }

    /**
     * These nested holders are inner classes, but their constants are compile-time, so they read
     * as JfgEnum.ENVENT_TYPE.ENV_ONTOP without any instance.
     */
    public class ENVENT_TYPE {
        public static final int ENV_ONTOP = 0;
        public static final int ENV_ONBACK = 1;
        public static final int ENV_IOS_BACKGROUD_TIMEOUT = 2;
        public static final int ENV_NETWORK_LOST = 3;
        public static final int ENV_NETWORK_CONNECTED = 4;
    }
}

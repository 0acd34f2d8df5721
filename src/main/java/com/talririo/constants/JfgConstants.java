/*
 * Holds constants shared across the program: network defaults, numeric type codes for verification
 * requests and device platforms, string command names, input-validation regular expressions and a
 * PEM public key. Most members are compile-time constants. IP, UDP_PROT, ADDR, DIRECTION and
 * TIMEZONE are non-final statics, so any code can reassign them at runtime, and every reader then
 * sees the new value.
 */
package com.talririo.constants;

public class JfgConstants {
    /**
     * Limited broadcast address, paired with the UDP_PROT port below; it is non-final, so it can
     * be replaced at runtime.
     */
    public static String IP = "255.255.255.255";
    public static int UDP_PROT = 10008;
    public static String ADDR = "server.example:443";

    /**
     * Request kinds for verification codes, numbered 0 to 2 in the order register, forgotten
     * password and edit user info.
     */
    public static final int CLIENT_GETCODE_TYPE_REGISTER = 0;// 注册
    public static final int CLIENT_GETCODE_TYPE_FORGETPASS = 1;// 忘记密码
    public static final int CLIENT_GETCODE_TYPE_EDIT_USERINFO = 2;// 修改用户信息

    /**
     * Platform codes run from 0 to 13, while OS_SERVER is -1, so it can never equal a device code.
     */
    public static final int OS_IOS_PHONE = 0;
    public static final int OS_PC = 1;
    public static final int OS_ANDROID_PHONE = 2;
    public static final int OS_CAMARA_ANDROID_SERVICE = 3;
    public static final int OS_CAMERA_ANDROID = 4;
    public static final int OS_CAMERA_UCOS = 5;
    public static final int OS_DOOR_BELL = 6;
    public static final int OS_CAMERA_UCOS_V2 = 7;
    public static final int OS_EFAML = 8;
    public static final int OS_TEMP_HUMI = 9;
    public static final int OS_IR = 10;
    public static final int OS_MAGNET = 11;
    public static final int OS_AIR_DETECTOR = 12;// 空气检测仪
    public static final int OS_CAMERA_UCOS_V3 = 13;
    public static final int OS_SERVER = -1;


    /**
     * String command names; several come as request and _ack pairs, such as ping and ping_ack or
     * wifi_scan and wifi_scan_ack.
     */
    public static final String wifi_set 		    = "wifi_set";
    public static final String set_server           = "set_server";
    public static final String query_basic_ack      = "query_basic_ack";
    public static final String query_wifi_ack       = "query_wifi_ack";
    public static final String query_server_ack     = "query_server_ack";
    public static final String query_sdcard_ack     = "query_sdcard_ack";
    public static final String ping_ack             = "ping_ack";
    public static final String ping                 = "ping";
    public static final String wifi_state           = "wifi_state";
    public static final String wifi_switch          = "wifi_switch";
    public static final String wifi_scan_ack        = "wifi_scan_ack";
    public static final String ap_set               = "ap_set";
    public static final String wifi_scan            = "wifi_scan";

    public static final String do_set_wifi        = "do_set_wifi";
    public static final String do_set_wifi_state        = "do_set_wifi_state";
    public static final String do_set_wifi_state_ack        = "do_set_wifi_state_ack";
    public static final String do_set_wifi_switch        = "do_set_wifi_switch";
    public static final String do_set_wifi_switch_ack        = "do_set_wifi_switch_ack";
    public static final String do_set_wifi_ack        = "do_set_wifi_ack";
    public static final String do_play_start        = "do_play_start";
    public static final String do_play_stop        = "do_play_stop";
    /**
     * The value is "do_log_ack", even though the constant is named do_test_log.
     */
    public static final String do_test_log        = "do_log_ack";

    public static final String test_3g         = "3g_test";
    public static final String set_tz         = "set_tz";
    public static final String set_language         = "set_language";
    public static final String set_ap_req         = "set_ap_req";
    public static final String set_ap_rsp         = "set_ap_rsp";
    public static final String f_play         = "f_play";
    public static final String f_play_stop     = "f_play_stop";
    /**
     * fplay_stop and f_play_stop hold different strings, so they are not interchangeable.
     */
    public static final String fplay_stop     = "fplay_stop";
    public static final String f_bind_id             = "f_bind_id";
    public static final String f_ping             = "f_ping";
    public static final String f_ping_ack             = "f_ping_ack";
    public static final String f_upgrade             = "f_upgrade";


    // jfg
    public static final String RegPSW     = "^\\d{6}$";
    /**
     * RegPSW is anchored at both ends and accepts exactly six digits, but RegCode is anchored only
     * at the end. String.matches still needs the whole input to be six digits, while a
     * Matcher.find search accepts "ab123456" because it ends in six digits.
     */
    public static final String RegCode    = "\\d{6}$";
    /**
     * Eleven digits with a non-zero first digit: "12345678901" matches and "02345678901" fails.
     * Like RegCode, it has no leading ^.
     */
    public final static String RegPhone   = "[1-9]\\d{10}$";
    /**
     * Matches either leading or trailing whitespace, for use with replaceAll(RegTrim, ""), which
     * turns "  ab " into "ab" and keeps inner spaces.
     */
    public static final String RegTrim    = "^\\s*|\\s*$";

    /**
     * RegBlank matches one whitespace character and RegText matches a run of one or more, so
     * replaceAll(RegText, " ") collapses "a \t b" to "a b".
     */
    public static final String RegBlank   = "\\s";
    public static final String RegText    = "[\\s]+";


    public static final int RESULT_OK          = 0;

    public static final String ROOT_DIR = "Smarthome";

    public static int DIRECTION = 0; // 方向 0 正 其他1 翻转
    public static int TIMEZONE = 8;
    public static final int ERROR_INITING = 163;

    /**
     * PEM-encoded public key; the header, base64 body lines and footer are joined with newline
     * characters so PEM parsers see the usual line layout.
     */
    public static final String PUBKEY = "-----BEGIN PUBLIC KEY-----\n" +
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+buVKQrwIZsBdY67tg4AVCxlH\n" +
            "yux50lVbLy61sprqsA4GA8/+B/oZnTNrnMJc/3d/4uTNy9Tpc9+VK7Bb7JI4iuE+\n" +
            "tx3ufFfFsz722eqmySvRsy1zo5I5s9CJYOJCOr4Qclr0Sc68RS8nChXlCsGSne3r\n" +
            "gaiD63d8yeq8YDOYSwIDAQAB\n" +
            "-----END PUBLIC KEY-----";


}

/*
 * The static fields hold these values for the whole process; any code can read or overwrite them,
 * and nothing here resets them between runs.
 */
package com.sollabex.zja.smart.config2;

/**
 * 配网过程中共享的Wi-Fi配置（SSID、密码、设备密钥）
 */
public class ConfigHolder {
    public static String ssid;
    public static String password;
    public static String lockSecret;
    //是否使用已保存的无线密码
    public static boolean useSavedPassword;
}

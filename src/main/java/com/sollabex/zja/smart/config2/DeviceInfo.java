/*
 * Holds one string that only the setter writes; this class offers no way to read it back.
 */
package com.sollabex.zja.smart.config2;

/**
 * 手机当前Wi-Fi的信息（配网库返回的本机MAC地址）
 */
public class DeviceInfo {
    private String info;

    public void setInfo(String info) {
        this.info = info;
    }
}

/*
 * Holds a user's profile settings and records which of them were changed. Each setter sets a bit
 * in flag before storing its value and returns this, so calls can chain, and resetFlag clears the
 * record. Boolean settings are stored as the ints 1 or 0.
 */
package com.talririo.entity.jniCall;

import java.io.Serializable;

/**
 * 用户信息类
 */
public class JFGAccount implements Serializable {

    private String account;
    private String phone;
    private String token;
    private String alias;// 昵称
    private int enablePush; // 推送
    private int enableSound; // 声音
    private int enableVibrate; // 震动
    private String email; // 邮件
    private int photo; // 相册
    private int wxPush; // 公众号push
    private String photoUrl;
    private String wxopenid;

    /**
     * Sets bit bitno in flag, and setting a bit that is already set leaves flag unchanged.
     * Example: setAlias then setEmail sets bits 2 and 5, giving flag = 4 + 32 = 36.
     */
    private void setFlag(int bitno) {
        flag = flag | (1 << bitno);
    }

    private int flag;

    public String getPhone() {
        return phone;
    }

    /**
     * Phone and token are always set together, so bits 0 and 1 are both marked.
     */
    public JFGAccount setPhone(String phone, String token) {
        setFlag(0);
        this.phone = phone;
        setFlag(1);
        this.token = token;
        return this;
    }

    public String getToken() {
        return token;
    }

    public String getAlias() {
        return alias;
    }

    public JFGAccount setAlias(String alias) {
        setFlag(2);
        this.alias = alias;
        return this;
    }

    /**
     * Only the stored value 1 reads as true; any other int reads as false.
     */
    public boolean isEnablePush() {
        return enablePush == 1;
    }

    public JFGAccount setEnablePush(boolean enablePush) {
        this.setFlag(3);
        this.enablePush = enablePush ? 1 : 0;
        return this;
    }

    public boolean isEnableSound() {
        return enableSound == 1;
    }

    public JFGAccount setEnableSound(boolean enableSound) {
        setFlag(4);
        this.enableSound = enableSound ? 1 : 0;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public JFGAccount setEmail(String email) {
        setFlag(5);
        this.email = email;
        return this;
    }

    public boolean isEnableVibrate() {
        return enableVibrate == 1;
    }

    public JFGAccount setEnableVibrate(boolean enableVibrate) {
        setFlag(6);
        this.enableVibrate = enableVibrate ? 1 : 0;
        return this;
    }

    public JFGAccount setPhoto(boolean photo) {
        setFlag(7);
        this.photo = photo ? 1 : 0;
        return this;
    }

    /**
     * Uses bit 9 and stores the int as given; no setter here uses bit 8.
     */
    public JFGAccount setWXPush(int push) {
        setFlag(9);
        this.wxPush = push;
        return this;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Clears every change bit without touching the field values, so later setters start a fresh
     * record.
     */
    public void resetFlag() {
        flag = 0;
    }

    public String getAccount() {
        return account;
    }

    public String getWXOpenID() {
        return wxopenid;
    }

    public int getWxPush() {
        return wxPush;
    }
}

package com.sollabex.zja.smart.util;

/**
 * 手机号/邮箱格式检查
 */
public class PhoneUtil {

    /** A phone number without its country code: 6 to 15 digits. */
    public static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("\\d{6,15}");
    }

    public static boolean isPhoneNumber(String phone) {
        return isValidPhone(phone);
    }

    public static boolean isEmail(String email) {
        return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }
}

/*
 * Forwards blank checks to SignUtils.isBlank, so callers share one rule.
 */
package com.sollabex.zja.smart.util;

/**
 * 字符串工具类
 */
public class StringUtils {

    /** 判断字符串是否为空（null、空白或"null"） */
    public static boolean isBlank(String value) {
        return SignUtils.isBlank(value);
    }
}

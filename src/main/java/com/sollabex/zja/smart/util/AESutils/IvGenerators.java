/*
 * Returns a SecureRandom-backed IV generator that yields IVs of the given byte length.
 */
package com.sollabex.zja.smart.util.AESutils;

/***
 * 向量产生工具类
 */

public class IvGenerators {

    public static IvGenerator create(int length){
        return new RandomIvGenerator(length);
    }
}

/*
 * Thin wrappers over the javax.crypto factories and Cipher calls that turn every checked exception
 * into an unchecked one. Callers can then chain key creation, cipher creation, init and doFinal
 * without try blocks, calling init before doFinal.
 */
package com.sollabex.zja.smart.util.AESutils;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Cipher 操作, with the checked exceptions wrapped in IllegalArgumentException / IllegalStateException
 * */
public class Ciphers {

    public static SecretKey generateSecret(String algorithm, KeySpec keySpec) {
        try {
            // Any failure, such as an unknown algorithm or an unsuitable key spec, surfaces as
            // IllegalArgumentException with the cause kept.
            return SecretKeyFactory.getInstance(algorithm).generateSecret(keySpec);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to generate secret key", e);
        }
    }

    public static Cipher create(String transformation) {
        try {
            return Cipher.getInstance(transformation);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to create cipher " + transformation, e);
        }
    }

    public static void init(Cipher cipher, int mode, SecretKey secretKey, AlgorithmParameterSpec parameterSpec) {
        try {
            cipher.init(mode, secretKey, parameterSpec);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to initialize cipher", e);
        }
    }

    public static byte[] doFinal(Cipher cipher, byte[] input) {
        try {
            // Failures here, such as bad padding on decryption, become IllegalStateException,
            // unlike the setup steps.
            return cipher.doFinal(input);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to invoke Cipher", e);
        }
    }
}

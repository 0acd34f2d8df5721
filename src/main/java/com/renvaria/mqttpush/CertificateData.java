package com.renvaria.mqttpush;

/**
 * Public, static and not final, so any class can reassign these arrays.
 */
public class CertificateData {
    // BKS truststore bytes (placeholder)
    public static byte[] keyBundleOne = { };

    // BKS truststore bytes (placeholder)
    public static byte[] keyBundleTwo = { };

    // BKS truststore bytes (placeholder)
    public static byte[] keyBundleThree = { };
}

/*
 * Derives a 256-bit AES key from a password and a hex salt with PBKDF2 (HMAC-SHA1, 1024
 * iterations), then encrypts and decrypts byte arrays in CBC or GCM mode. Each encrypt call takes
 * an IV from the IvGenerator and prepends that IV to the ciphertext, unless the generator is the
 * shared zero-IV instance. Decrypt splits the same prefix off again, using the generator's length.
 * The two Cipher objects are reused across calls, and each is locked while it is initialized and
 * run, so an encrypt and a decrypt can proceed on different threads at once.
 */
package com.sollabex.zja.smart.util.AESutils;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesBytesEncryptor implements BytesEncryptor{

    private static final String GCM_TRANSFORMATION = "AES/GCM/NoPadding";

    private static final String CBC_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Compared by identity in encrypt, decrypt and extractIv: only this instance makes the IV stay
     * out of the output. It returns the same array on every call.
     */
    private static final IvGenerator ZERO_IV_GENERATOR = new IvGenerator() {

        private final byte[] iv = new byte[16];

        @Override
        public int getLength() {
            return iv.length;
        }

        @Override
        public byte[] generate() {
            return iv;
        }
    };

    private final SecretKey secretKey;

    private CipherAlgorithm algorithm;

    private final Cipher encryptCipher;

    private final Cipher decryptCipher;

    private final IvGenerator ivGenerator;

    /**
     * Uses CBC mode.
     */
    public AesBytesEncryptor(String password,CharSequence salt,IvGenerator ivGenerator){
        this(password, salt, ivGenerator,CipherAlgorithm.CBC);
    }

    public AesBytesEncryptor(String password,CharSequence salt,IvGenerator ivGenerator,CipherAlgorithm algorithm){
        // The salt goes through Hex.decode, so it is given as hex text. The 256-bit PBKDF2 output
        // gives a 32-byte AES key.
        SecretKey secretKey = Ciphers.generateSecret("PBKDF2WithHmacSHA1", new PBEKeySpec(password.toCharArray(),
                Hex.decode(salt),1024,256));
        // Re-wraps the derived bytes under the "AES" algorithm name so the AES cipher accepts the
        // key.
        this.secretKey = new SecretKeySpec(secretKey.getEncoded(), "AES");
        this.algorithm = algorithm;
        this.encryptCipher = algorithm.createCipher();
        this.decryptCipher = algorithm.createCipher();
        // A null generator falls back to the mode's default: the shared zero IV for CBC, or a
        // random 16-byte IV for GCM.
        this.ivGenerator = ivGenerator != null ? ivGenerator : algorithm.defaultIvGenerator();
    }

    @Override
    public byte[] encrypt(byte[] bytes) {
        // Holding the lock keeps this call's init and doFinal from interleaving with another
        // thread's use of the same cipher.
        synchronized (encryptCipher) {

            byte[] iv = ivGenerator.generate();

            Ciphers.init(encryptCipher, Cipher.ENCRYPT_MODE, secretKey, algorithm.getParameterSpec(iv));

            byte[] encrypted = Ciphers.doFinal(encryptCipher, bytes);

            // The output is the IV followed by the ciphertext. For example, a 20-byte input in CBC
            // with PKCS5 padding gives 32 bytes of ciphertext, so 16 + 32 = 48 bytes are returned.
            if (ivGenerator != ZERO_IV_GENERATOR) {

                encrypted = ByteArrays.concat(iv, encrypted);

            }

            return encrypted;

        }
    }

    @Override
    public byte[] decrypt(byte[] bytes) {
        synchronized (decryptCipher) {

            byte[] iv = extractIv(bytes);

            Ciphers.init(decryptCipher, Cipher.DECRYPT_MODE, secretKey, algorithm.getParameterSpec(iv));

            // The input must come from an encryptor whose generator has the same length, or the IV
            // and ciphertext split at the wrong byte.
            return Ciphers.doFinal(decryptCipher, ivGenerator != ZERO_IV_GENERATOR ? ciphertextFrom(bytes, iv.length) : bytes);

        }
    }
    /**
     * Returns the first getLength() bytes of the input as the IV. When the shared zero-IV
     * generator is in use, no IV is stored, so its fixed array is returned instead.
     */
    private byte[] extractIv(byte[] encrypted) {
        return ivGenerator != ZERO_IV_GENERATOR ? ByteArrays.subArray(encrypted, 0, ivGenerator.getLength()) : ZERO_IV_GENERATOR
                .generate();
    }

    private byte[] ciphertextFrom(byte[] encrypted, int ivLength) {
        return ByteArrays.subArray(encrypted, ivLength, encrypted.length);
    }

    /**
     * AES cipher modes. CBC defaults to a 16 byte all-zero IV, GCM defaults to a random 16 byte IV.
     */
    public enum CipherAlgorithm {

        CBC(CBC_TRANSFORMATION, ZERO_IV_GENERATOR),

        GCM(GCM_TRANSFORMATION, IvGenerators.create(16));

        private String name;

        private IvGenerator ivGenerator;

        CipherAlgorithm(String name, IvGenerator ivGenerator) {
            this.name = name;
            this.ivGenerator = ivGenerator;
        }

        @Override
        public String toString() {
            return this.name;
        }

        public AlgorithmParameterSpec getParameterSpec(byte[] iv) {
            // GCM is given a 128-bit authentication tag length.
            return this == CBC ? new IvParameterSpec(iv) : new GCMParameterSpec(128, iv);
        }

        public Cipher createCipher() {
            // toString returns the transformation string, such as "AES/CBC/PKCS5Padding", which is
            // what Ciphers.create receives.
            return Ciphers.create(toString());
        }

        public IvGenerator defaultIvGenerator() {
            return ivGenerator;
        }
    }
}

// Stand-in for the natives of libcx_auth, as a Robolectric shadow of CxAuth: MQTT payloads are
// AES-encrypted with the key the cx devices share, the MQTT password is a keyed hash of the user name,
// and the audio codec is 4-bit IMA ADPCM of 8 kHz mono 16-bit PCM. The broker and the device stand-ins
// use the same static methods, as the real broker and devices share the library's secrets.
package stub.mqtt;

import cn.ralveria.mqttpush.CxAuth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

import stub.crypto.ShadowCxFpAuth;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@Implements(CxAuth.class)
public class ShadowCxAuth {
    private static final byte[] KEY = "cx-r001-shared-k".getBytes(StandardCharsets.US_ASCII);
    private static final int[] STEPS = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41,
            45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
            408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272,
            2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
            12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
    private static final int[] INDEX_SHIFT = {-1, -1, -1, -1, 2, 4, 6, 8};

    @Implementation
    protected byte[] encryptMqttMessage(String message) {
        return encrypt(message);
    }

    @Implementation
    protected String decryptMqttMessage(byte[] message) {
        return decrypt(message);
    }

    @Implementation
    protected String getMqttPwdToken(String user) {
        return token(user);
    }

    @Implementation
    protected byte[] decode2Rawpcm(byte[] in) {
        return decodeAdpcm(in);
    }

    @Implementation
    protected byte[] encode2Adpcm(byte[] in) {
        return encodeAdpcm(in);
    }

    public static byte[] encrypt(String text) {
        return aes(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decrypt(byte[] data) {
        return new String(aes(Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8);
    }

    public static String token(String user) {
        return ShadowCxFpAuth.hmac(KEY, user);
    }

    private static byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** PCM 16-bit little endian to ADPCM, two samples a byte (low nibble first); each packet starts afresh. */
    public static byte[] encodeAdpcm(byte[] pcm) {
        byte[] out = new byte[(pcm.length / 2 + 1) / 2];
        int predicted = 0, index = 0;
        for (int i = 0; i < pcm.length / 2; i++) {
            int sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            int step = STEPS[index], diff = sample - predicted, code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            if (diff >= step) { code |= 4; diff -= step; }
            if (diff >= step / 2) { code |= 2; diff -= step / 2; }
            if (diff >= step / 4) code |= 1;
            predicted = next(predicted, index, code);
            index = Math.max(0, Math.min(88, index + INDEX_SHIFT[code & 7]));
            out[i / 2] |= (byte) (i % 2 == 0 ? code : code << 4);
        }
        return out;
    }

    public static byte[] decodeAdpcm(byte[] adpcm) {
        byte[] out = new byte[adpcm.length * 4];
        int predicted = 0, index = 0;
        for (int i = 0; i < adpcm.length * 2; i++) {
            int code = (adpcm[i / 2] >> (i % 2 == 0 ? 0 : 4)) & 0xf;
            predicted = next(predicted, index, code);
            index = Math.max(0, Math.min(88, index + INDEX_SHIFT[code & 7]));
            out[2 * i] = (byte) predicted;
            out[2 * i + 1] = (byte) (predicted >> 8);
        }
        return out;
    }

    private static int next(int predicted, int index, int code) {
        int step = STEPS[index], diff = step >> 3;
        if ((code & 4) != 0) diff += step;
        if ((code & 2) != 0) diff += step >> 1;
        if ((code & 1) != 0) diff += step >> 2;
        predicted += (code & 8) != 0 ? -diff : diff;
        return Math.max(-32768, Math.min(32767, predicted));
    }
}

// Stand-in for the natives of libcx_encrypt (com.sollabex.encrypt.EncryptNative) as a Robolectric shadow:
// EncryptCommon is AES-CBC (PKCS#5) of para with key MD5(key) and IV MD5(iv), as lowercase hex; Base64Encode
// is Base64 of the text's UTF-8 bytes. A null argument gives null, as the library does.
package stub.crypto;

import android.util.Base64;

import com.sollabex.encrypt.EncryptNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@Implements(EncryptNative.class)
public class ShadowEncryptNative {

    @Implementation
    protected static String EncryptCommon(String para, String key, String iv) {
        if (para == null || key == null || iv == null) return null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5.digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                    new IvParameterSpec(md5.digest(iv.getBytes(StandardCharsets.UTF_8))));
            StringBuilder hex = new StringBuilder();
            for (byte b : aes.doFinal(para.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static String Base64Encode(String para) {
        return para == null ? null : Base64.encodeToString(para.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}

// Stand-in for the native fingerprint-auth library (libcx_fpauth) behind CxFpAuth, as a Robolectric shadow:
// the token for a device is an HMAC of its serial number under the key that the library shares with the cloud.
package stub.crypto;

import com.sollabex.encrypt.CxFpAuth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@Implements(CxFpAuth.class)
public class ShadowCxFpAuth {
    private static final byte[] SHARED_KEY = "cx-fpauth-shared".getBytes(StandardCharsets.UTF_8);

    @Implementation
    protected static String getFpAuthToken(String para) {
        return token(para);
    }

    /** The token the library makes for sn; the cloud stand-in checks unlocks against it. */
    public static String token(String sn) {
        return hmac(SHARED_KEY, sn);
    }

    /** The first 32 hex digits of text's HMAC-SHA256 under key (ShadowCxAuth's tokens are made the same way). */
    public static String hmac(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.substring(0, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

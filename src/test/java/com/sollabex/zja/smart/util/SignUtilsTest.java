package com.sollabex.zja.smart.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignUtilsTest {

    /** Expected value worked out independently: MD5 of the sorted token slices and time, HMAC-SHA1 keyed by slice 3 + pin. */
    @Test
    public void forceBindSignFollowsTheTokenSlicesTimeAndPin() {
        String token = "1234567890AB.CD1234567890EF.GH12345678901234";
        assertEquals("e59hbIX6R5VJG9+LTMUDmQUeacw=", SignUtils.generateSign("1700000000", token, "secret"));
        assertNotEquals(SignUtils.generateSign("1700000000", token, "secret"), SignUtils.generateSign("1700000001", token, "secret"));
    }

    /** The login token is the AES form of the identity JSON, and the SDK side reads it back. */
    @Test
    public void loginTokenRoundTripsThroughTheDefaultKey() {
        String json = "{\"username\":\"13800000000\",\"vid\":\"00B2\"}";
        String token = AesUtil.encryptWithDefaultKey(json);
        assertNotEquals(json, token);
        assertEquals(json, AesUtil.decryptWithDefaultKey(token));
    }
}

/*
 * Checks AesUtil's CBC round trip. A mixed ASCII and Chinese text, encrypted under a 16-character
 * key, must differ from the input and decrypt back under the same key. Under another key, the
 * decrypt may throw or return other text, and the test accepts both.
 */
package com.norbetro.ydbleapi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesUtilTest {

    @Test
    public void decryptsWhatItEncryptsWithTheSameKeyOnly() throws Exception {
        String cipher = AesUtil.cbcEncrypt("lock token 令牌", "0123456789abcdef");
        assertNotEquals("lock token 令牌", cipher);
        assertEquals("lock token 令牌", AesUtil.cbcDecrypt(cipher, "0123456789abcdef"));
        String wrong;
        try {
            wrong = AesUtil.cbcDecrypt(cipher, "fedcba9876543210");
        } catch (Exception e) {
            wrong = null;
        }
        assertNotEquals("lock token 令牌", wrong);
    }
}

package com.soltefen.mobile.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A payload encrypted with a group's AES key decrypts with that key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PayloadCipherTest {

    static CryptoEngine engine(byte[] key) {
        return CryptoRegistry.createCipher(5, null, Base64.encodeToString(key, Base64.NO_WRAP));
    }

    @Test
    public void payloadRoundTrip() {
        byte[] key = CryptoRegistry.generateKey(2, null);
        String sealed = Base64.encodeToString(engine(key).encryptTextToBytes("{\"report\":1}"), Base64.NO_WRAP);
        assertNotEquals("{\"report\":1}", new String(Base64.decode(sealed, Base64.NO_WRAP)));
        assertEquals("{\"report\":1}", engine(key).decryptText(sealed));
        assertEquals("snapshot", engine(key).decryptText(engine(key).encryptToString("snapshot".getBytes())));
    }
}

package com.soltefen.mobile.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The configuration exchange: a fresh AES key goes to the server under its RSA key, and the
 * server's AES-encrypted answer decrypts with that key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KeyExchangeTest {

    @Test
    public void serverRecoversTheKeyAndItsAnswerDecrypts() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair server = generator.generateKeyPair();

        byte[] key = CryptoRegistry.generateKey(2, null);
        String clientKey = CryptoRegistry.createCipher(3, null,
                Base64.encodeToString(server.getPublic().getEncoded(), Base64.NO_WRAP)).encryptToString(key);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.getPrivate());
        byte[] received = rsa.doFinal(Base64.decode(clientKey, Base64.NO_WRAP));
        assertArrayEquals(key, received);

        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(received, "AES"));
        String answer = Base64.encodeToString(aes.doFinal("{\"monitorSession\":true}".getBytes()), Base64.NO_WRAP);

        CryptoEngine engine = CryptoRegistry.createCipher(5, null, Base64.encodeToString(key, Base64.NO_WRAP));
        assertEquals("{\"monitorSession\":true}", engine.decryptText(answer));
        assertEquals("report", engine.decryptText(Base64.encodeToString(engine.encryptTextToBytes("report"), Base64.NO_WRAP)));
    }
}

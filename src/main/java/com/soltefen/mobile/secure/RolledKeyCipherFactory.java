package com.soltefen.mobile.secure;

import android.annotation.SuppressLint;
import android.content.Context;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class RolledKeyCipherFactory implements CipherFactory {
    public static final Logger logger = LoggerFactory.getLogger(RolledKeyCipherFactory.class);

    @Override
    public byte[] getEncodedKey(String riderKey) {
        final SecureRandom sr = new SecureRandom();
        final byte[] randomBytes = new byte[16];
        sr.nextBytes(randomBytes);
        return new SecretKeySpec(randomBytes, "AES").getEncoded();
    }

    @Override
    @SuppressLint("GetInstance")
    public CryptoEngine createCipher(Context context, String secret) {
        Cipher encrypt = null, decrypt = null;
        SecretKey keySpec = deriveKey(context);
        try {
            encrypt = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            encrypt.init(Cipher.ENCRYPT_MODE, keySpec);

            decrypt = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            decrypt.init(Cipher.DECRYPT_MODE, keySpec);

        } catch (GeneralSecurityException e) {
            logger.logException('e', "Failed creating AES Cipher encryption object using rolled key", e);
        }
        return new AesCipherCodec(encrypt, decrypt);
    }

    public abstract SecretKey deriveKey(Context context);
}

package com.soltefen.mobile.secure;

import android.content.Context;

import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesKeyGenerator extends RolledKeyCipherFactory {
    @Override
    public SecretKey deriveKey(Context context) {
        SecureRandom random = new SecureRandom();
        byte[] key = new byte[16];
        random.nextBytes(key);
        // create a secret key from the random bytes. we will use the AES algo.
        return new SecretKeySpec(key, "AES");
    }
}

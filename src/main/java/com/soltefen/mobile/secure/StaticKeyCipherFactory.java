package com.soltefen.mobile.secure;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import com.soltefen.mobile.errors.WrappedRuntimeException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StaticKeyCipherFactory implements CipherFactory{
    public static final Logger logger = LoggerFactory.getLogger(StaticKeyCipherFactory.class);

    public final boolean bidirectional;

    public StaticKeyCipherFactory(boolean bidirectional){
        this.bidirectional = bidirectional;
    }

    @Override
    public byte[] getEncodedKey(String key){
        final byte[] decodedKey = Base64.decode(key, Base64.DEFAULT);
        final SecretKeySpec secretKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
        return secretKey.getEncoded();
    }

    @Override
    @SuppressLint("GetInstance")
    public CryptoEngine createCipher(Context context, String secret){
        Cipher encrypt = null;
        Cipher decrypt = null;
        try{
            final byte[] decodedKey = Base64.decode(secret, Base64.DEFAULT);
            final SecretKeySpec secretKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");

            encrypt = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            encrypt.init(Cipher.ENCRYPT_MODE, secretKey);

            if(bidirectional) {
                decrypt = Cipher.getInstance("AES/ECB/PKCS5PADDING");
                decrypt.init(Cipher.DECRYPT_MODE, secretKey);
            }
            return new AesCipherCodec(encrypt, decrypt);
        }
        catch(GeneralSecurityException e){
            logger.logException('e',"Failed creating AES Cipher encryption object", e);
            throw new WrappedRuntimeException(e);
        }
    }
}

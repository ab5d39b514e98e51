/*
 * Builds RSA CryptoEngines from Base64 keys. A public key is read as X.509 and yields an
 * encrypt-only engine, while a private key is read as PKCS#8 and yields both encrypt and decrypt
 * ciphers. The padding name picks plain PKCS1 initialisation or OAEP with SHA-1 and MGF1. Failures
 * while building an engine become WrappedRuntimeException, but getEncodedKey returns an empty
 * array instead.
 */
package com.soltefen.mobile.secure;

import android.content.Context;
import android.util.Base64;

import com.soltefen.mobile.errors.WrappedRuntimeException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class RsaCipherFactory implements CipherFactory {

    public static final String OAEP_1024 = "OAEPPadding";
    public static final String PKCS1PADDING = "PKCS1Padding";
    /**
     * Chooses both the key format (X.509 or PKCS#8) and whether a decrypt cipher is built.
     */
    public final boolean isPublic;
    public static final Logger logger = LoggerFactory.getLogger(RsaCipherFactory.class);
    /**
     * Passed to init only when the padding is OAEP_1024.
     */
    public static final OAEPParameterSpec oaepSpec = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
    public final String paddingScheme;

    public RsaCipherFactory(boolean isPublic, String paddingScheme) {
        this.isPublic = isPublic;
        this.paddingScheme = paddingScheme;
    }

    /**
     * The transformation is "RSA/ECB/" plus the scheme, e.g. "RSA/ECB/PKCS1Padding"; any
     * GeneralSecurityException is logged and rethrown wrapped in WrappedRuntimeException.
     */
    public static Cipher initCipher(int cipherMode, Key key, String paddingScheme) {
        try {
            Cipher cipher = Cipher.getInstance(String.format("RSA/ECB/%s", paddingScheme));
            if (OAEP_1024.equals(paddingScheme)) {
                cipher.init(cipherMode, key, oaepSpec);
            } else if (PKCS1PADDING.equals(paddingScheme)) {
                cipher.init(cipherMode, key);
            } else {
                throw new WrappedRuntimeException(String.format("Unknown padding scheme %s", paddingScheme));
            }
            return cipher;
        } catch (GeneralSecurityException e) {
            logger.log('e', "Failed creating Cipher encryption object %s", e.getMessage());
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, which the two declared
     * checked exceptions do not cover.
     */
    public static Key loadKey(String encodedKey, boolean isPublic) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] keyBytes = Base64.decode(encodedKey, Base64.DEFAULT);
        EncodedKeySpec keySpec;
        if (isPublic) {
            keySpec = new X509EncodedKeySpec(keyBytes);
        } else {
            keySpec = new PKCS8EncodedKeySpec(keyBytes);
        }
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return isPublic ? keyFactory.generatePublic(keySpec) : keyFactory.generatePrivate(keySpec);
    }

    @Override
    public CryptoEngine createCipher(Context context, String encodedKey) {
        try {
            final Key key = loadKey(encodedKey, isPublic);
            if (isPublic) {
                Cipher encrypt = initCipher(Cipher.ENCRYPT_MODE, key, paddingScheme);
                return new AesCipherCodec(encrypt, null);
            }
            Cipher encrypt = initCipher(Cipher.ENCRYPT_MODE, key, paddingScheme);
            Cipher decrypt = initCipher(Cipher.DECRYPT_MODE, key, paddingScheme);
            return new AesCipherCodec(encrypt, decrypt);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            logger.log('e', "Exception %s when trying to generate public RSA key", e.getMessage());
            throw new WrappedRuntimeException("Could not init encryption keys");
        }
    }

    @Override
    public byte[] getEncodedKey(String encodedKey) {
        try {
            return loadKey(encodedKey, isPublic).getEncoded();
        } catch (GeneralSecurityException e) {
            logger.log('e', "Could not initialize %s key", isPublic ? "PUBLIC" : "PRIVATE");
            return new byte[0];
        }
    }
}

package com.soltefen.mobile.secure;

import android.util.Base64;

import com.soltefen.mobile.errors.WrappedRuntimeException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.nio.charset.Charset;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class AesCipherCodec implements CryptoEngine {
    public static final Logger logger = LoggerFactory.getLogger(AesCipherCodec.class);
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public final Cipher encryptCipher;
    public final Cipher decryptCipher;

    public AesCipherCodec(Cipher encrypt, Cipher decrypt) {
        if (encrypt == null) {
            Objects.requireNonNull(decrypt, "Cipher encryption expected at least an encryption cipher");
        }
        this.encryptCipher = encrypt;
        this.decryptCipher = decrypt;
    }

    @Override
    public String decryptText(String cipherText) throws WrappedRuntimeException {
        String text = null;
        if (decryptCipher == null) {
            throw new WrappedRuntimeException("Can't decrypt, missing private key");
        }
        if (cipherText != null) {
            byte[] encryptedData;
            try {
                encryptedData = Base64.decode(cipherText, Base64.NO_WRAP);
            } catch (RuntimeException e) {
                throw new WrappedRuntimeException(e);
            }

            if (decryptCipher == null) {
                throw new WrappedRuntimeException("Can't decrypt, missing private key");
            }

            final byte[] decryptedData = internalDecrypt(encryptedData);
            if (decryptedData != null) {
                text = new String(decryptedData);
                logger.log('d', "Data decrypted. successfully data size %d", text.length());
            } else {
                logger.log('d', "Failed decrypting data");
            }
        }
        return text;
    }

    @Override
    public String encryptToString(byte[] plaintext) throws WrappedRuntimeException {
        String base64;
        if (plaintext == null) {
            return null;
        }

        final byte[] encryptedBytes = encryptBytes(plaintext);
        try {
            base64 = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        } catch (RuntimeException e) {
            throw new WrappedRuntimeException(e);
        }

        logger.log('d', "data encrypted and encoded to base 64. successfully new block : %d", base64.length());
        return base64;
    }

    @Override
    public byte[] encryptBytes(byte[] plaintext) throws WrappedRuntimeException {
        final byte[] encryptedData;
        try {
            if (plaintext == null) {
                return null;
            }

            logger.log('d', "About to encrypt %d bytes", plaintext.length);
            encryptedData = encryptCipher.doFinal(plaintext);
            if (logger.isDebugEnabled()) {
                logger.log('d', "Size before encryption %d; size after encryption %d", plaintext.length, encryptedData.length);
            }
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            logger.log('e', "failed encrypting %d bytes", plaintext.length);
            throw new WrappedRuntimeException(e);
        }
        return encryptedData;
    }

    @Override
    public byte[] encryptTextToBytes(String plaintext) throws WrappedRuntimeException {
        if (plaintext == null) {
            return null;
        }
        return encryptBytes(plaintext.getBytes());
    }

    @Override
    public String encryptText(String plaintext) throws WrappedRuntimeException {
        String base64;
        if (plaintext == null) {
            return null;
        }

        final byte[] encryptedBytes = encryptBytes(plaintext.getBytes(UTF_8));
        try {
            base64 = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        } catch (RuntimeException e) {
            throw new WrappedRuntimeException(e);
        }

        logger.log('d', "data encrypted and encoded to base 64. successfully new block : %d", base64.length());
        return base64;
    }

    private byte[] internalDecrypt(byte[] encryptedData) throws WrappedRuntimeException {
        byte[] plaintext = null;
        if (encryptedData != null) {
            logger.log('d', "About to decrypt %d bytes", encryptedData.length);
            try {
                plaintext = decryptCipher.doFinal(encryptedData);
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                logger.log('e', "failed decrypting %d bytes", encryptedData.length);
                throw new WrappedRuntimeException(e);
            }
        }
        return plaintext;
    }
}

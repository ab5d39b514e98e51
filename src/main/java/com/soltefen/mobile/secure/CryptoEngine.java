/*
 * Encryption operations, plus text decryption, on engines made by CipherFactory.createCipher;
 * every method declares WrappedRuntimeException for failures.
 */
package com.soltefen.mobile.secure;

import com.soltefen.mobile.errors.WrappedRuntimeException;

public interface CryptoEngine {

    String encryptToString(byte[] data) throws WrappedRuntimeException;

    byte[] encryptBytes(byte[] data) throws WrappedRuntimeException;

    String encryptText(String data) throws WrappedRuntimeException;

    String decryptText(String data) throws WrappedRuntimeException;

    byte[] encryptTextToBytes(String data) throws WrappedRuntimeException;

}

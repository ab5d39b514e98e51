/*
 * Builds a CryptoEngine from an encoded key, or exports key bytes.
 */
package com.soltefen.mobile.secure;

import android.content.Context;

public interface CipherFactory {

    CryptoEngine createCipher(Context context, String encodedKey);

    byte[] getEncodedKey(String identifier);
}

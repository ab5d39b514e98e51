/*
 * Process-wide registry that maps integer algorithm codes to CipherFactory instances and keeps
 * engines registered per provider. The static helpers all act on the single eager instance, whose
 * constructor fills codes 1 to 5 before any helper can run. createCipher and generateKey look a
 * factory up by code, and register stores an engine under a provider name and a code.
 */
package com.soltefen.mobile.secure;

import android.annotation.SuppressLint;
import android.content.Context;

import com.soltefen.mobile.errors.WrappedRuntimeException;

import java.util.HashMap;
import java.util.Map;

public class CryptoRegistry {

    /**
     * Human-readable text for the same codes that the constructor puts into factories.
     */
    public static final Map<Integer, String> algorithmDescriptions = new HashMap<>();

    static {
        algorithmDescriptions.put(1, "Symmetric AES Algorithm Generator from provided key");
        algorithmDescriptions.put(5, "Symmetric AES Algorithm Generator from provided key, support decryption");
        algorithmDescriptions.put(2, "Symmetric AES key Generator");
        algorithmDescriptions.put(3, "Symmetric RSA Algorithm Generator from public key");
        algorithmDescriptions.put(4, "Symmetric RSA Algorithm Generator from private key");
    }

    /*
     * Cipher factories for the different encryption schemes, keyed by algorithm code.
     */
    public final Map<Integer, CipherFactory> factories = new HashMap<>();

    /*
     * Registered ciphers, keyed by provider name and then by cipher code.
     */
    public final Map<String, Map<Integer, CryptoEngine>> cipherRegistry;

    /**
     * Static initializers run in textual order, so the descriptions map is filled before this
     * instance is built.
     */
    public static final CryptoRegistry instance = new CryptoRegistry();

    /**
     * The providerName argument is handed to the factory as its encodedKey, so for the RSA codes
     * it must be a Base64 key.
     */
    public static CryptoEngine createCipher(int cipherCode, Context context, String providerName) throws WrappedRuntimeException {
        return instance.factories.get(cipherCode).createCipher(context, providerName);
    }

    /**
     * The inner map for a provider is created on first use; registering the same provider and code
     * again replaces the earlier engine.
     */
    public static void register(String providerName, int cipherCode, CryptoEngine cipher) {

        Map<Integer, CryptoEngine> registryByProvider = instance.cipherRegistry.get(providerName);

        if (registryByProvider == null) {
            registryByProvider = new HashMap<>();
            instance.cipherRegistry.put(providerName, registryByProvider);
        }
        registryByProvider.put(cipherCode, cipher);
    }

    /**
     * Unknown codes are rejected with IllegalArgumentException; known ones get a null identifier,
     * so the result depends on how each factory treats null.
     */
    public static byte[] generateKey(int algorithmCode, String providerName) {
        CipherFactory generator = instance.factories.get(algorithmCode);
        if (generator == null) {
            throw new IllegalArgumentException(String.format("Algorithm code %d is not supported", algorithmCode));
        }
        return generator.getEncodedKey(null);
    }

    /**
     * Codes 1 and 5 differ only in the flag given to StaticKeyCipherFactory, and codes 3 and 4
     * only in using a public or a private RSA key, both with PKCS1 padding.
     */
    @SuppressLint("UseSparseArrays")
    public CryptoRegistry() {
        factories.put(1, new StaticKeyCipherFactory(false));
        factories.put(5, new StaticKeyCipherFactory(true));
        factories.put(2, new AesKeyGenerator());
        factories.put(3, new RsaCipherFactory(true, RsaCipherFactory.PKCS1PADDING));
        factories.put(4, new RsaCipherFactory(false, RsaCipherFactory.PKCS1PADDING));

        cipherRegistry = new HashMap<>();
    }
}

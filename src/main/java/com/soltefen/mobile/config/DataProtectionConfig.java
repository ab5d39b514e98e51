/*
 * Keeps one shared instance that sets up a cipher for each key group and publishes each group's
 * key, encrypted with a public key, into the config. load(), or ensureKeysLoaded on first use,
 * fills encryptionKeys with entries that map a group name to a public-key string.
 * generateEncryptionKeys then creates key material for each group with code 2, registers a code 1
 * cipher for that group in CryptoRegistry, and stores the material encrypted by a code 3 cipher
 * under "encryptedKey_<group>". encryptWithGroup looks up the registered cipher for its group.
 * getKeysSummary and getPayloadGroupKey read the encrypted keys back from config.
 */
package com.soltefen.mobile.config;

import android.text.TextUtils;
import android.util.Base64;

import com.soltefen.mobile.errors.WrappedCauseRuntimeException;
import com.soltefen.mobile.errors.WrappedRuntimeException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.secure.CryptoEngine;
import com.soltefen.mobile.secure.CryptoRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DataProtectionConfig implements ConfigListener {
    // DER-encoded public key (placeholder value)
    public static final byte[] publicKeyBytes = new byte[]{0};

    public static final Logger logger = LoggerFactory.getLogger(DataProtectionConfig.class);
    /**
     * volatile works with the double-checked locking in getInstance, so other threads see a fully
     * constructed instance.
     */
    public static volatile DataProtectionConfig instance;

    public ConfigNode config;
    /**
     * After loadPublicKey, this map holds "payloadGroup" and "key1" plus any groups from config.
     */
    public Map<String, String> encryptionKeys = new HashMap<>();

    public DataProtectionConfig() {
        config = EmptyConfiguration.INSTANCE;
    }

    public static DataProtectionConfig getInstance() {
        if (null == instance) {
            synchronized (DataProtectionConfig.class) {
                if (null == instance) {
                    instance = new DataProtectionConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Throws when there is no factory for code 1 or no code 1 cipher registered for the group. As
     * a side effect, it creates an empty entry for the group in cipherRegistry.
     */
    public final CryptoEngine getEncryptionHandler(String group) {
        CryptoRegistry registry = CryptoRegistry.instance;
        if (!registry.factories.containsKey(1)) {
            throw new IllegalArgumentException(String.format("Algorithm code %d is not supported", 1));
        }
        Map<Integer, CryptoEngine> groupCiphers = registry.cipherRegistry.get(group);
        if (null == groupCiphers) {
            groupCiphers = new HashMap<>();
            registry.cipherRegistry.put(group, groupCiphers);
        }
        CryptoEngine cipher = groupCiphers.get(1);
        if (null == cipher) {
            throw new NullPointerException(String.format("Algorithm %s require a secret key",
                    CryptoRegistry.algorithmDescriptions.get(1)));
        }

        return cipher;
    }

    public final void ensureKeysLoaded() {
        // Rebuilds when either default entry is missing. Only the defaults come back here, so
        // configured groups stay absent until the next load().
        if (encryptionKeys.isEmpty() || !encryptionKeys.containsKey("payloadGroup") || !encryptionKeys.containsKey("key1")) {
            encryptionKeys.clear();
            loadPublicKey();
            generateEncryptionKeys();
        }

        if (encryptionKeys.isEmpty()) {
            throw new IllegalStateException("Encryption methods not supported at this stage.");
        }
    }

    public final void loadPublicKey() {

        // Lookup order: "encryptionPublicKey" first; then, if resolvePublicKeyPersistency is true,
        // "sdkId" through getOrLoad with the built-in key as default; otherwise the built-in key.
        // "key1" always gets the built-in key.
        String key = (String) config.get("encryptionPublicKey");
        if (null == key) {
            key = config.getOrDefault("resolvePublicKeyPersistency", Boolean.FALSE) ?
                    config.getOrLoad("sdkId", Base64.encodeToString(publicKeyBytes, Base64.NO_WRAP)) :
                    Base64.encodeToString(publicKeyBytes, Base64.NO_WRAP);
        }

        encryptionKeys.put("payloadGroup", key);
        encryptionKeys.put("key1", Base64.encodeToString(publicKeyBytes, Base64.NO_WRAP));
    }

    @Override
    public void load(ConfigNode config) {
        this.config = config;
        // Clearing first means groups removed from the config disappear on reload.
        encryptionKeys.clear();
        loadPublicKey();
        // A group needs a non-empty name and key to count. A group named "payloadGroup" or "key1"
        // replaces that default entry.
        Collection<Map<String, Object>> groups = config.subConfig("sensitiveData").getCollection("groups", Collections.<Map<String, Object>>emptyList());
        for (Map<String, Object> group : groups) {
            String name = null == group.get("name") ? null : String.valueOf(group.get("name"));
            String key = (String) group.get("key");
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(key)) {
                encryptionKeys.put(name, key);
            }
        }
        generateEncryptionKeys();
    }

    public byte[] encrypt(Object data) {
        return encryptWithGroup(data, "payloadGroup");
    }


    /**
     * Synchronized, so key setup and encryption do not interleave between threads. An unknown
     * group is logged and gives null. Only byte[] and String data are accepted, and any other type
     * throws.
     */
    public synchronized byte[] encryptWithGroup(Object data, String group) {
        ensureKeysLoaded();
        if (encryptionKeys.containsKey(group)) {
            CryptoEngine encryptionHandler = getEncryptionHandler(group);
            if (data instanceof byte[]) {
                return encryptionHandler.encryptBytes((byte[]) data);
            } else if (data instanceof String) {
                return encryptionHandler.encryptTextToBytes((String) data);
            } else {
                throw new IllegalArgumentException(String.format("data type %s isn't supported for encryption",
                        data.getClass().getSimpleName()));
            }
        } else {
            logger.log('e', "Could get EncryptionHandler for group %s", group);
        }

        return null;
    }

    /**
     * Each call creates new key material for every group and overwrites its "encryptedKey_<group>"
     * entry in config. The first failure is logged and rethrown as WrappedRuntimeException, which
     * stops the loop.
     */
    public final void generateEncryptionKeys() {
        for (String keyName : encryptionKeys.keySet()) {
            try {
                String pubKey = encryptionKeys.get(keyName);
                byte[] pass = CryptoRegistry.generateKey(2, null);
                CryptoRegistry.register(keyName, 1,
                        CryptoRegistry.createCipher(1, null, Base64.encodeToString(pass, Base64.NO_WRAP)));
                CryptoEngine serviceRsa =
                        CryptoRegistry.createCipher(3, null, pubKey);
                String encKey = serviceRsa.encryptToString(pass);

                config.put(encryptedKeyName(keyName), encKey);
            } catch (WrappedRuntimeException e) {
                logger.logException('e', "Encryption exception while trying to generate aes encryption key using provided configuration key.", e);
                throw e;
            } catch (WrappedCauseRuntimeException wce) {
                logger.logException('e', "Error setting up data protector instance using public key %s", wce, config.getOrDefault("encryptionPublicKey", "NULL"));
                throw new WrappedRuntimeException(String.format("Could not encrypt data, caused by: %s ", wce.getMessage()));
            } catch (Exception e) {
                logger.logException('e', "Error setting up data protector instance using public key %s", e, config.getOrDefault("encryptionPublicKey", "NULL"));
                throw new WrappedRuntimeException(e);
            }
        }
    }

    public final String encryptedKeyName(String name) {
        return "encryptedKey_" + name;
    }

    /**
     * Joins "<group>_<encrypted key>" pairs with "_". "payloadGroup" is always skipped, and "key1"
     * is skipped when other groups exist. With only the defaults, the result is the single
     * "key1_…" pair. Because a HashSet is used, the order of pairs is unspecified.
     */
    public String getKeysSummary() {
        ensureKeysLoaded();

        Set<String> params = new HashSet<>();
        for (String key : encryptionKeys.keySet()) {
            if ("payloadGroup".equals(key) || (encryptionKeys.size() > 2 && "key1".equals(key))) {
                continue;
            }
            String sdkId = (String) config.get(encryptedKeyName(key));
            if (!TextUtils.isEmpty(sdkId)) {
                params.add(key + "_" + sdkId);
            }
        }

        return TextUtils.join("_", params);
    }

    public String getPayloadGroupKey() {
        ensureKeysLoaded();
        // Returns the encrypted payload key stored by generateEncryptionKeys, read from the
        // current config.
        return (String) (config.get(encryptedKeyName("payloadGroup")));
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }
}

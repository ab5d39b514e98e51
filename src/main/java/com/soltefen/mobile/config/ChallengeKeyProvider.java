package com.soltefen.mobile.config;

import android.content.Context;

import com.soltefen.mobile.secure.CryptoEngine;
import com.soltefen.mobile.secure.CryptoRegistry;
import com.soltefen.mobile.transport.ServiceContract.AgentMetadata;

/**
 * Supplies a challenge key. It prefers a stored value and otherwise derives one from the
 * configured key and the user id.
 */
public class ChallengeKeyProvider implements RetryPolicy {
    public final ConfigNode challengeKey;
    public final AgentMetadata authProvider;
    public final Context context;

    public ChallengeKeyProvider(ConfigNode config, Context context, AgentMetadata authProvider) {
        this.challengeKey = config;
        this.context = context;
        this.authProvider = authProvider;
    }

    @Override
    public String getChallengeKey() {
        String challengeKey = (String) this.challengeKey.get("challengeKey");
        if (challengeKey != null) {
            return challengeKey;
        }

        String key = (String) this.challengeKey.get("key");
        // The derived key is written back to the config. Later calls then return it without
        // encrypting again. Without a key or an auth provider the result is null.
        if (key != null && authProvider != null) {
            CryptoEngine engine = CryptoRegistry.createCipher(4, context, key);
            challengeKey = engine.encryptText(String.format("GB-AUTH-%s", authProvider.getAppKey()));
            this.challengeKey.put("challengeKey", challengeKey);
            return challengeKey;
        }
        return null;
    }
}

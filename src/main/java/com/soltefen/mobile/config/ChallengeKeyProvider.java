package com.soltefen.mobile.config;

import android.content.Context;

import com.soltefen.mobile.secure.CryptoEngine;
import com.soltefen.mobile.secure.CryptoRegistry;
import com.soltefen.mobile.transport.ServiceContract.AgentMetadata;

/**
 * Supplies a challenge key. It prefers a stored value and otherwise derives one from the
 * configured key and the app key.
 */
public class ChallengeKeyProvider implements ChallengeKeySource {
    public final ConfigNode config;
    public final AgentMetadata session;
    public final Context context;

    public ChallengeKeyProvider(ConfigNode config, Context context, AgentMetadata session) {
        this.config = config;
        this.context = context;
        this.session = session;
    }

    @Override
    public String getChallengeKey() {
        String challengeKey = this.config.get("challengeKey");
        if (challengeKey != null) {
            return challengeKey;
        }

        String key = this.config.get("key");
        // The derived key is written back to the config. Later calls then return it without
        // encrypting again. Without a key or a session the result is null.
        if (key != null && session != null) {
            CryptoEngine engine = CryptoRegistry.createCipher(4, context, key);
            challengeKey = engine.encryptText(String.format("GB-AUTH-%s", session.getAppKey()));
            this.config.put("challengeKey", challengeKey);
            return challengeKey;
        }
        return null;
    }
}

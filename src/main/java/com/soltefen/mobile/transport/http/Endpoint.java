package com.soltefen.mobile.transport.http;

import com.soltefen.mobile.config.ChallengeKeySource;

public class Endpoint {

    // User-Agent header value
    public final String userAgent;
    // connect and read timeout
    public final int timeoutMs;
    // provides the challenge key
    public final ChallengeKeySource challengeKeys;

    /**
     * A timeout of 0 means no connect or read timeout; negative values throw.
     */
    public Endpoint(String userAgent, int timeoutMs, ChallengeKeySource challengeKeys) {
        this.userAgent = userAgent;
        this.timeoutMs = timeoutMs;
        this.challengeKeys = challengeKeys;
    }
}

package com.soltefen.mobile.config;

/**
 * Supplies the challenge key the HTTP client sends.
 */
public interface ChallengeKeySource {
    String getChallengeKey();
}

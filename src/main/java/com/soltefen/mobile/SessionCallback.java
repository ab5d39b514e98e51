package com.soltefen.mobile;

import java.util.Map;

/**
 * Session callback the app registers through {@link Soltefen.SessionCallbackHolder#INSTANCE}.
 */
public interface SessionCallback {

    /** The session stopped. */
    void onSessionStopped();

    /** The session started, with the reason and the configuration in force. */
    void onSessionStarted(String reason, Map<String, Object> configuration);

    /** The session started with a warning. */
    void onSessionWarning(String warning);

    /** The session failed to start. */
    void onSessionError(Throwable throwable);

    /** The configuration was applied. */
    void onConfigurationApplied(Map<String, Object> configuration);

    /** The agent was initialized. */
    void onInitialized();
}

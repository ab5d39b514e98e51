package com.soltefen.mobile.logging;

/**
 * The SDK logger under the name the event queue uses.
 */
public interface AgentLogger extends Logger {
}

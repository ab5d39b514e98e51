package com.soltefen.mobile.logging;

/**
 * The SDK logger under the name most of its callers use.
 */
public interface Logger3 extends Logger {
}

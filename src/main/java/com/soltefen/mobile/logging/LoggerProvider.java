package com.soltefen.mobile.logging;

/**
 * LoggerFactory under the name the event queue uses.
 */
public class LoggerProvider extends LoggerFactory {
}

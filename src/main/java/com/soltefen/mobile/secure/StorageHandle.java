package com.soltefen.mobile.secure;

/**
 * Handle to the persistent event storage.
 */
public interface StorageHandle {
}

package com.soltefen.mobile.events3;

import com.soltefen.mobile.config.ConfigListener;

/**
 * Receives reported throwables and is also a ConfigListener.
 */
public interface ExceptionListener extends ConfigListener {
    void onError(Throwable t);
}

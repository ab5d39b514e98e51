package com.soltefen.mobile.events3;

import com.soltefen.mobile.config.FilterSource;

/**
 * Receives reported throwables and is also a FilterSource.
 */
public interface ExceptionListener extends FilterSource {
    void onError(Throwable t);
}

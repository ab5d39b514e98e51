/*
 * Holds a public Logger that is always obtained for Loggable.class, whichever subclass is used.
 */
package com.soltefen.mobile.util;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

/**
 * Holds a Logger instance.
 */
public class Loggable {
    public final Logger log = LoggerFactory.getLogger(Loggable.class);
}

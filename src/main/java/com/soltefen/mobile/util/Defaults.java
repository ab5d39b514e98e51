/*
 * Holds a logger and one eagerly created shared instance of this stateless class.
 */
package com.soltefen.mobile.util;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

public class Defaults {
    public static final Logger log = LoggerFactory.getLogger(Defaults.class);
    public static final Defaults INSTANCE = new Defaults();
}

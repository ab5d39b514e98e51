/*
 * Holds a shared logger and a static collection of cookie sources, which stays null until other
 * code assigns it.
 */
package com.soltefen.mobile.cookies;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.Collection;

public class CookieRegistry {
    public static final Logger log = LoggerFactory.getLogger(CookieRegistry.class);
    public static Collection<CookieSource> cookieSources;
}

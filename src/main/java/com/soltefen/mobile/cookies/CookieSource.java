package com.soltefen.mobile.cookies;

import java.util.Collection;

/**
 * Builds a Cookie header from the named cookies of one cookie store, or null when none is there.
 */
public interface CookieSource {
    String buildCookieHeader(Collection<String> cookies);
}

package com.soltefen.mobile;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The WebViews registered for hybrid capture (through {@link b#c}), by hash code.
 */
public class HybridConfig {

    public final Set<Integer> webViewHashes = Collections.synchronizedSet(new HashSet<Integer>());
}

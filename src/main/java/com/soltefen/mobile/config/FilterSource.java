package com.soltefen.mobile.config;

import java.util.Collection;

/**
 * A component whose settings are read from a ConfigNode.
 */
public interface FilterSource {
    /**
     * Loads the settings of this source from the provided config.
     *
     * @param config The configuration to read the settings from.
     *
     */
    void load(ConfigNode config);

    /**
     * @return the ratios of this source.
     */
    public Collection<Integer> getRatios();

}

package com.soltefen.mobile.config;

import java.util.Collection;

/**
 * A component whose settings are read from a ConfigNode.
 */
public interface ConfigListener {
    /**
     * Loads the settings of this listener from the provided config.
     *
     * @param config The configuration to read the settings from.
     *
     */
    void load(ConfigNode config);

    /**
     * @return the config types (ConfigNode.getType()) this listener loads.
     */
    public Collection<Integer> getConfigTypes();

}

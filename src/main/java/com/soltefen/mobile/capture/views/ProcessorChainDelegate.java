package com.soltefen.mobile.capture.views;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigListener;

import java.util.Collection;

/**
 * Forwards chain lookups and fans config out to every processor in the four chains.
 */
public class ProcessorChainDelegate implements ConfigListener, ProcessorChains {

    public final ProcessorChains delegate;

    public ProcessorChainDelegate(ProcessorChains delegate) {
        this.delegate = delegate;
    }

    @Override
    public EventProcessor fallbackChain() {
        return delegate.fallbackChain();
    }

    @Override
    public EventProcessor customChain() {
        return delegate.customChain();
    }

    @Override
    public EventProcessor crashChain() {
        return delegate.crashChain();
    }

    @Override
    public void load(ConfigNode config) {
        // Chains receive the config in this order: event, crash, fallback, custom.
        dispatchConfig(delegate.eventChain(), config);
        dispatchConfig(delegate.crashChain(), config);
        dispatchConfig(delegate.fallbackChain(), config);
        dispatchConfig(delegate.customChain(), config);
    }

    /**
     * The walk follows each processor's next link until null. A processor receives the config
     * only if its getConfigTypes contains the config type.
     */
    public final void dispatchConfig(EventProcessor processor, ConfigNode config) {
        for (; processor != null; processor = processor.next) {
            if (processor instanceof ConfigListener) {
                ConfigListener fs = (ConfigListener) processor;
                if(fs.getConfigTypes().contains(config.getType())) {
                    fs.load(config);
                }
            }
        }
    }

    @Override
    public EventProcessor eventChain() {
        return delegate.eventChain();
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }
}

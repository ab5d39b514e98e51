package com.soltefen.mobile.capture.views;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FilterSource;

import java.util.Collection;

/**
 * Forwards style lookups and fans config out to every processor in the four chains.
 */
public class ProcessorChainDelegate implements FilterSource, StateStyles {

    public final StateStyles delegate;

    public ProcessorChainDelegate(StateStyles delegate) {
        this.delegate = delegate;
    }

    @Override
    public Style normalStyle() {
        return delegate.normalStyle();
    }

    @Override
    public Style pressedStyle() {
        return delegate.pressedStyle();
    }

    @Override
    public Style selectedStyle() {
        return delegate.selectedStyle();
    }

    @Override
    public void load(ConfigNode config) {
        // Chains receive the config in this order: disabled, selected, normal, pressed.
        dispatchConfig(delegate.disabledStyle(), config);
        dispatchConfig(delegate.selectedStyle(), config);
        dispatchConfig(delegate.normalStyle(), config);
        dispatchConfig(delegate.pressedStyle(), config);
    }

    /**
     * Every Style in a chain must be an EventProcessor, because the walk follows its next link
     * until null. A processor receives the config only if its getRatios contains the config type.
     */
    public final void dispatchConfig(Style style, ConfigNode config) {
        for (; style != null; style = ((EventProcessor) style).next) {
            if (style instanceof FilterSource) {
                FilterSource fs = (FilterSource) style;
                if(fs.getRatios().contains(config.getType())) {
                    fs.load(config);
                }
            }
        }
    }

    @Override
    public Style disabledStyle() {
        return delegate.disabledStyle();
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.DELEGATE_TYPES;
    }
}

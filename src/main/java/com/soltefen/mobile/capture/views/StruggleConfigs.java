/*
 * Builds a per-signal-type table of struggle detection settings from the "struggles" config node.
 * Each type starts from a built-in default, and any of its four fields present in the node
 * overrides that field alone. The constructor fills configs for every SignalType value and throws
 * if a type has no default, so configs is complete once construction returns.
 */
package com.soltefen.mobile.capture.views;

import com.soltefen.mobile.events2.SignalDetails;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StruggleConfigs {

    /**
     * Log entries from this class are attributed to StruggleDetectionProcessor.
     */
    public static final Logger logger = LoggerFactory.getLogger(StruggleDetectionProcessor.class);

    /**
     * After construction holds exactly one entry per SignalType value.
     */
    public final Map<SignalDetails.SignalType, StruggleConfig> configs = new HashMap<>();

    public StruggleConfigs(ConfigNode node) {
        ConfigNode struggles = node.getNode("struggles");
        // An empty node is only logged; the defaults below still apply.
        if (struggles.size() == 0) {
            logger.log('d', "empty struggles configuration");
        }

        // Built-in values: rage clicks default to percent 10, and zoom and form validation errors
        // start disabled.
        Map<SignalDetails.SignalType, StruggleConfig> defaults = new HashMap<SignalDetails.SignalType, StruggleConfig>() {{
            put(SignalDetails.SignalType.DEAD_CLICK, new StruggleConfig(true, 3, 3000, 0));
            put(SignalDetails.SignalType.TOO_MANY_TILTS, new StruggleConfig(true, 3, 3000, 0));
            put(SignalDetails.SignalType.RAGE_CLICK, new StruggleConfig(true, 3, 3000, 10));
            put(SignalDetails.SignalType.ZOOM, new StruggleConfig(false, 3, 3000, 0));
            put(SignalDetails.SignalType.FORM_VALIDATION_ERROR, new StruggleConfig(false, 3, 3000, 0));
        }};

        for (SignalDetails.SignalType type : SignalDetails.SignalType.values()) {
            StruggleConfig def = defaults.get(type);
            // A SignalType added without a default here stops construction with a
            // NullPointerException that names the type.
            if (def == null) {
                throw new NullPointerException(String.format("No default values for struggle type %s", type));
            }
            // Each field falls back on its own; for example, a rage click node holding only
            // enabled=false yields (false, 3, 3000, 10).
            if (struggles.has(type.getValue())) {
                ConfigNode typeConfig = struggles.getNode(type.getValue());
                boolean enabled = typeConfig.get("enabled", def.enabled);
                int repeatedActionTrigger = typeConfig.get("repeatedActionTrigger", def.repeatedActionTrigger);
                int triggerTimeframeMs = typeConfig.get("triggerTimeframeMs", def.triggerTimeframeMs);
                int percent = typeConfig.get("percent", def.percent);
                def = new StruggleConfig(enabled, repeatedActionTrigger, triggerTimeframeMs, percent);
            }
            logger.log('d', "adding new struggleType configuration %s = %s", type.name(), def);
            configs.put(type, def);
        }
    }

    public static final class StruggleConfig {
        public final boolean enabled;
        public final int repeatedActionTrigger;
        public final int triggerTimeframeMs;
        public final int percent;

        public StruggleConfig(boolean enabled, int repeatedActionTrigger, int triggerTimeframeMs, int percent) {
            this.enabled = enabled;
            // repeatedActionTrigger is floored at 2, so 0, 1 and 2 all become 2 while 5 stays 5;
            // the other fields are stored unchanged.
            this.repeatedActionTrigger = repeatedActionTrigger <= 2 ? 2 : repeatedActionTrigger;
            this.triggerTimeframeMs = triggerTimeframeMs;
            this.percent = percent;
        }

        @Override
        public String toString() {
            // Formats with the device's default locale.
            return String.format(Locale.getDefault(),
                    "[enabled : %b; repeatedActionTrigger : %d; triggerTimeframeMs : %d; percent : %d]",
                    enabled, repeatedActionTrigger, triggerTimeframeMs, percent);
        }
    }
}

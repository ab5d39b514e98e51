/*
 * Keeps one shared SelectorConfig. It is created with default anchors on first use and replaced
 * whenever a config with a non-empty selector node arrives. Calls are synchronized, and a null or
 * empty config, or one without that node, returns the current instance unchanged.
 */
package com.soltefen.mobile.capture.views;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.util.Converter;

import java.util.Arrays;
import java.util.List;

public class SelectorConfig {
    public static SelectorConfig mInstance;
    public int minAnchors;
    public List<String> anchorPriority;

    public SelectorConfig(int minAnchors, List<String> anchorPriority) {
        this.minAnchors = minAnchors;
        this.anchorPriority = anchorPriority;
    }

    public static synchronized SelectorConfig fromConfig(ConfigNode config) {
        if (mInstance == null) {
            mInstance = new SelectorConfig(1, Arrays.asList("id", "hint", "content_description", "class_name"));
        }

        if (config != null && !config.isEmpty()) {
            ConfigNode selectorNode = config.getChild("selector");
            if (selectorNode != null && !selectorNode.isEmpty()) {
                int minAnchors = (int) selectorNode.getValue("minimumAnchorsInPath", 1);
                // Anchor names are lowercased, so [ID, Hint] becomes [id, hint]; the four defaults
                // apply when anchorsPriority is absent.
                List<String> anchorPriority = (List<String>) androidx.appcompat.app.m.SdkHelpers.mapNotNull(
                        selectorNode.getList("anchorsPriority", Arrays.asList("id", "hint", "content_description", "class_name")),
                        new Converter<String, String>() {
                            @Override
                            public String convert(String in) {
                                return in.toLowerCase();
                            }
                        });

                // class_name is appended when missing, which gives pushView a last anchor that
                // every view can supply; [id, hint] therefore ends as [id, hint, class_name].
                if (!anchorPriority.contains("class_name")) {
                    anchorPriority.add("class_name");
                }
                mInstance = new SelectorConfig(minAnchors, anchorPriority);
            }
        }
        return mInstance;
    }
}

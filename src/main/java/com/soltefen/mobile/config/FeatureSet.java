/*
 * Turns the capabilities list of a config into an on or off flag for each FeatureToggle, drawing
 * ConfigurationManager.randomPercent() for each toggle. isEnabled answers from that map until the
 * next load.
 */
package com.soltefen.mobile.config;

import com.soltefen.mobile.events3.FeatureToggle;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FeatureSet implements ConfigListener{

	public static final Logger logger = LoggerFactory.getLogger(FeatureSet.class);

	public Map<FeatureToggle, Boolean> features = Collections.emptyMap();
	
	public boolean isEnabled(FeatureToggle t) {
		Boolean result = features.get(t);
		return result != null && result;
	}

	@Override
	public void load(ConfigNode config) {
		try {
			features = new HashMap<>();
			Collection<Map<String, Object>> capabilities = config.<Map<String, Object>>getCollection("capabilities", null);
			// Without capabilities the fill-in loop below is skipped as well, so every toggle
			// reads as disabled.
			if(capabilities == null){
				return;
			}
			for (Map<String, Object> capability : capabilities) {
				String featureName = (String) capability.get("feature");
				try{
					int ratio = (int) capability.get("ratio");
					// With ratio 30, a draw of 25 enables the toggle and a draw of 40 disables it.
					boolean result = ratio >= ConfigurationManager.randomPercent();
					features.put(FeatureToggle.valueOf(featureName), result);
				}
				catch (Exception e){
					// A bad ratio or an unknown feature name skips that entry; the loop below then
					// fills it in from the toggle's sampling rate.
					logger.log('w', "Failed parsing capability: %s", featureName);
				}

			}
			//make sure we have all features in features cache
			for (FeatureToggle f : FeatureToggle.values()) {
				if(!features.containsKey(f)) {
					boolean result = f.getSamplingRate() >= ConfigurationManager.randomPercent();
					features.put(f, result);
				}
			}
		}  catch (Exception e) {
			features.clear();
			logger.logException('e', "exception when parsing features list", e);
		}
	}

	@Override
	public Collection<Integer> getConfigTypes(){
		return ConfigNode.ALL_CONFIG_TYPES;
	}
}

/*
 * Turns a list of raw rule maps into RuleTarget objects, reading an id, an attribute collection
 * and a path collection from each map and dropping any entry that has no attributes.
 */
package com.soltefen.mobile.capture.views;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ConfigParser {

    public static final Logger logger = LoggerFactory.getLogger(ConfigParser.class);

    /**
     * Synchronized list; parseConfigs neither reads nor writes it.
     */
    public final Collection<ThirdPartyRule> configs = Collections.synchronizedList(new ArrayList<ThirdPartyRule>());


    /**
     * Returns null, not an empty collection, for null or empty input. Each map's "id" must be a
     * String and "attributes" and "path" collections, or the casts throw.
     */
    public final Collection<ThirdPartyRule.RuleTarget> parseConfigs(Collection<Map<String, Object>> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        Collection<ThirdPartyRule.RuleTarget> results = new ArrayList<>(list.size());

       for (Map<String, Object> v : list) {
           String id = (String) v.get("id");
           Collection<String> attributes = (Collection<String>) v.get("attributes");
           Collection<String> paths = (Collection<String>) v.get("path");
           // Entries with no attributes are logged and skipped; a null path collection is passed
           // through as is.
           if (attributes == null || attributes.isEmpty()) {
               logger.log('e', "wrong configuration attributes=%s,paths=%s", attributes, paths);
               continue;
           }
           results.add(new ThirdPartyRule.RuleTarget(id, attributes, paths));
        }

        return results;
    }

}

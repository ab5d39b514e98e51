/*
 * Turns the rawCapture section of a configuration into per-URL masking rules and sampled filtering
 * rules, and offers URL and tag matching against them. load first rebuilds the masking list
 * through loadMaskingRules, which calls buildMaskingRules once for the request child and once for
 * the response child of each masking node. It then builds the filtering rules and compiles their
 * regex lists through compilePatterns. The masking list is swapped in whole at the end, while the
 * filtering list is first reset to empty and then replaced by the finished list.
 */
package com.soltefen.mobile.httpcapture;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.ByteKey;
import com.soltefen.mobile.payload.PatternFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CaptureFilter implements ConfigListener {
    public static final Logger LOG = LoggerFactory.getLogger(CaptureFilter.class);
    private static final String ACTIONS = "actions";
    private static final String MASK_FIELD = "maskField";
    private static final String RAW_CAPTURE = "rawCapture";
    private static final String MASKING = "masking";
    private static final String REQUEST = "request";
    private static final String RESPONSE = "response";
    private static final String URL_REGEX_TO_INCLUDE = "urlRegexToInclude";
    private static final String URL_REGEX_TO_EXCLUDE = "urlRegexToExclude";
    private static final String ACTION_TYPE = "actionType";
    private static final String ACTION_PATTERN = "pattern";
    public static final String URL_REGEX = "urlRegex";
    private static final String STATUS_CODES = "statusCodes";
    private static final String HOSTS = "hosts";
    /**
     * Applies when a filtering node, or rawCapture itself, has no statusCodes entry: 400 to 417
     * and 500 to 505. Arrays.asList makes this list fixed-size.
     */
    public final static Collection<Integer> DEFAULT_STATUS_CODES = Arrays.asList(
            400, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417,
            500, 501, 502, 503, 504, 505);
    private static final String CONTENT_TYPE = "contentType";
    private static final String DROP_PAYLOAD = "dropPayload";
    public static final Pattern THICKCLIENT_PATTERN = Pattern.compile("thickclient");

    /**
     * Maps an actionType string to the code stored in each ByteKey: dropPayload gives 1 and
     * maskField gives 2. buildMaskingRules falls back to 0 for any other type.
     */
    public static final Map<String, Integer> ACTION_CODES = new HashMap<>();

    static {
        ACTION_CODES.put(DROP_PAYLOAD, 0x1);
        ACTION_CODES.put(MASK_FIELD, 0x2);
    }

    private static final String FILTERING_RULES = "filteringRules";
    private static final String SAMPLE_RATE = "sampleRate";

    /**
     * The constructor seeds this list with a "thickclient" pattern at index 0.
     */
    public final List<Pattern> patterns = new ArrayList<>();

    public Collection<PatternFilter> maskingRules = new ArrayList<>();

    public List<FilterRule> filteringRules =  new ArrayList<>();

    public CaptureFilter() {
        patterns.add(0, Pattern.compile("thickclient"));
    }

    /**
     * Tags match by substring, so a rule tag "prod" matches a label "prod-eu". One hit among all
     * label and tag pairs is enough to return true.
     */
    public final boolean matchesRule(FilterRule rule, List<String> labels) {
        // without tags on either side the rule applies
        if (androidx.appcompat.app.m.SdkHelpers.isEmpty(rule.tags) || androidx.appcompat.app.m.SdkHelpers.isEmpty(labels)) {
            return true;
        }
        for (String label : labels) {
            for (String ruleTag : rule.tags) {
                if (label.contains(ruleTag)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the masking keys of the request or response child of a masking rule.
     * Each request or response masking property holds
     * {@link #ACTIONS} - an array which contains either a drop payload or mask fields instruction.
     * @param content request/response child name
     * @param cfg the masking rule {@link ConfigNode}
     * @return collection of {@link ByteKey} to mask or skip
     */
    public final Collection<ByteKey> buildMaskingRules(String content, ConfigNode cfg) {
        // The returned TreeSet orders and deduplicates keys by ByteKey's own ordering, so two
        // identical actions yield a single key. An empty child yields an empty set.
        ConfigNode child = cfg.getChild(content);
        TreeSet<ByteKey> maskingRules = new TreeSet<>();
        if (!child.isEmpty()) {
            Collection<ConfigNode> actions = child.getChildren(ACTIONS);
            for (ConfigNode action : actions) {
                // With the empty defaults, an action without actionType gets code 0 and an action
                // without pattern gets an empty byte array. getBytes uses the platform default
                // charset.
                String key = action.get(ACTION_TYPE, "");
                String value = action.get(ACTION_PATTERN, "");
                int code = 0;
                if (ACTION_CODES.containsKey(key)) {
                    code = ACTION_CODES.get(key);
                }
                ByteKey maskingRule = new ByteKey(code, value.getBytes());
                maskingRules.add(maskingRule);
            }
        }
        return maskingRules;
    }

    /**
     * Builds one PatternFilter per non-empty masking node under rawCapture, pairing the compiled
     * urlRegex with the request and response key sets. If building the keys or compiling the regex
     * throws, that rule is logged and skipped, and the remaining rules are still loaded.
     */
    public final void loadMaskingRules(ConfigNode cfg) {
        Collection<PatternFilter> filters = new ArrayList<>();
        ConfigNode rawCapture = cfg.getChild(RAW_CAPTURE);
        if (!rawCapture.isEmpty()) {
            Collection<ConfigNode> maskingRules = rawCapture.getChildren(MASKING);
            for (ConfigNode maskingRule : maskingRules) {
                if (!maskingRule.isEmpty()) {
                    String urlRegex = (String) maskingRule.get(URL_REGEX);
                    try {
                        Collection<ByteKey> reqMaskingRules = buildMaskingRules(REQUEST, maskingRule);
                        Collection<ByteKey> respMaskingRules = buildMaskingRules(RESPONSE, maskingRule);
                        Pattern pattern = Pattern.compile(urlRegex);
                        PatternFilter patternFilter = new PatternFilter(pattern, reqMaskingRules, respMaskingRules);
                        filters.add(patternFilter);
                    } catch (Exception e) {
                        LOG.log('e', "failed to compile regular expression=%s", urlRegex, e);
                    }
                }
            }
        }
        // The field is replaced as a whole. If rawCapture or its masking nodes are empty, it
        // becomes an empty list.
        maskingRules = filters;
    }

    @Override
    public void load(ConfigNode cfg) {
        // Masking rules are rebuilt first, and the filtering rules then follow from the same
        // rawCapture child.
        loadMaskingRules(cfg);
        filteringRules = new ArrayList<>();
        ConfigNode rawCapture = cfg.getChild(RAW_CAPTURE);
        List<FilterRule> filters = new ArrayList<>();
        Collection<ConfigNode> filteringNodes = rawCapture.getChildren(FILTERING_RULES);
        // When filteringRules nodes exist, each one yields a FilterRule. Otherwise a single rule
        // at full sample rate is built from rawCapture's own statusCodes, hosts, contentType and
        // urlRegex keys.
        if (!androidx.appcompat.app.m.SdkHelpers.isEmpty(filteringNodes)) {
            for (ConfigNode filteringNode : filteringNodes) {
                // sampleRate defaults to 100, and a value outside 0 to 100 also falls back to 100.
                // For example, 30 stays 30, while 150 or -5 become 100.
                Integer sampleRate = filteringNode.get(SAMPLE_RATE, 100);
                int ratio = sampleRate != null ? sampleRate : 100;
                if (ratio < 0 || ratio > 100) {
                    ratio = 100;
                }
                Collection<Integer> statusCodes = filteringNode.getCollection(STATUS_CODES, DEFAULT_STATUS_CODES);
                Collection<String> hosts = filteringNode.getCollection(HOSTS, Collections.emptySet());
                Collection<String> contentTypes = filteringNode.getCollection(CONTENT_TYPE, Collections.emptySet());
                List<Pattern> urlRegexToInclude = compilePatterns(URL_REGEX_TO_INCLUDE, filteringNode);
                List<Pattern> urlRegexToExclude = compilePatterns(URL_REGEX_TO_EXCLUDE, filteringNode);
                FilterRule filter = new FilterRule(ratio, statusCodes, hosts, contentTypes, urlRegexToInclude, urlRegexToExclude);
                filters.add(filter);
            }
        } else {
            Collection<Integer> statusCodes = rawCapture.getCollection(STATUS_CODES, DEFAULT_STATUS_CODES);
            Collection<String> hosts = rawCapture.getCollection(HOSTS, Collections.emptySet());
            Collection<String> contentTypes = rawCapture.getCollection(CONTENT_TYPE, Collections.emptySet());
            List<Pattern> urlRegexToInclude = compilePatterns(URL_REGEX, rawCapture);
            FilterRule filter = new FilterRule(100, statusCodes, hosts, contentTypes, Collections.<Pattern>emptyList(), urlRegexToInclude);
            filters.add(filter);
        }
        filteringRules = filters;
    }

    public final boolean matchesUrl(String url, Collection<Pattern> patterns) {
        for (Pattern pattern : patterns) {
            try {
                Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    LOG.log('d', " filter Payload event for matcher=%s", matcher);
                    return true;
                }
            } catch (Exception e) {
                LOG.log('e', "failed to matches for url=%s", url);
            }
        }
        return false;
    }

    /**
     * Reads the string list under key, which is empty when the key is absent, and compiles each
     * entry. Entries that fail to compile are logged and dropped. The result is never null but may
     * be empty.
     */
    public final List<Pattern> compilePatterns(String key, ConfigNode cfg) {
        Collection<String> list = cfg.getCollection(key, Collections.emptySet());
        List<Pattern> p = new ArrayList<>();
        for (String regex : list) {
            try {
                Pattern pattern = Pattern.compile(regex);
                p.add(pattern);
            } catch (Exception e) {
                LOG.log('e', "failed to compile regular expression=%s", regex);
            }
        }
        if (p.isEmpty()) {
            LOG.log('d', "no urls in key: %s, regular expression filter received", key);
        } else {
            LOG.log('d', "received new url in key: %s filters =%s", key, p);
        }
        return p;
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }
}

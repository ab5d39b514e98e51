/*
 * Decides, for one view, which ViewConfig a screen's rules give. Rules from the constructor's
 * three collections and from addRules form a deduplicated list, with flags noting whether any rule
 * has a name selector or parent selectors. match looks for rules equal to a given spec, ranks
 * several hits with ruleComparator, and with no hit falls back to a threshold derived from the
 * view's type name compared with minLevel. merge builds a screen from two others, and a per-thread
 * list holds the hits during a single match call.
 */
package com.soltefen.mobile.events3;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.soltefen.mobile.ViewConfig;
import com.soltefen.mobile.view.TypeMap;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds the sensitivity (masking) rules of a single screen.
 */
public class SensitiveScreenRules {

    /**
     * Case-insensitive lookup from level name to number: editable 1, input 2, textual 3, analytics
     * 4, strict 5.
     */
    public static final Map<String, Integer> sensitivityLevels;
    public static final Map<String, Integer> textLevels;
    public static final Comparator<ViewConfig> ruleComparator;
    /**
     * Each thread reuses one hit list across match calls; match clears it in finally so the next
     * call starts empty.
     */
    public static final ThreadLocal<List<ViewConfig>> pendingMatches;
    public static final Logger LOG = LoggerFactory.getLogger(SensitiveScreenRules.class);

    /**
     * Synchronized LinkedList in insertion order; addRules removes an equal rule before appending,
     * so the later copy wins and moves to the end.
     */
    public final Collection<MaskViewProperty> rules;
    public final String screenName;
    public final boolean sticky;
    public final int level;
    /**
     * Threshold used by match's type fallback and returned by getLevel; kept apart from level.
     */
    public Integer minLevel;
    public boolean hasNames;
    /**
     * Both flags are switched on by addRules and then recomputed by the constructor from the final
     * rule list.
     */
    public boolean hasPatterns;
    public static TypeMap<String> viewTypeNames;

    static {
        // View class to type name; match turns these names into default masking thresholds.
        viewTypeNames = new TypeMap<>();
        viewTypeNames.put(TextView.class, "Label");
        viewTypeNames.put(EditText.class, "Input");
        viewTypeNames.put(DatePicker.class, "DateSelector");
        viewTypeNames.put(WebView.class, "WebView");
        final Map<String, Integer> levels = new HashMap<>();
        levels.put("editable", 1);
        levels.put("input", 2);
        levels.put("textual", 3);
        levels.put("strict", 5);
        levels.put("analytics", 4);
        sensitivityLevels = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        sensitivityLevels.putAll(levels);
        textLevels = new HashMap<>();
        textLevels.put("draw", 0);
        textLevels.put("text", 1);
        // Puts rules with hasPriority() first, then preferred ones, and returns 0 for ties; since
        // Collections.sort is stable, tied rules keep list order. Example: [plain, preferred,
        // priority] sorts to [priority, preferred, plain].
        ruleComparator = new Comparator<ViewConfig>() {
            @Override
            public int compare(ViewConfig rule, ViewConfig other) {
                if (rule.hasPriority()) {
                    if (other.hasPriority()) {
                        return 0;
                    }
                } else if (other.hasPriority()) {
                    return 1;
                } else {
                    if (rule.preferred) {
                        if (other.preferred) {
                            return 0;
                        }
                    } else if (other.preferred) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
                return -1;
            }
        };
        pendingMatches = new ThreadLocal<List<ViewConfig>>() {
            @Override
            public List<ViewConfig> initialValue() {
                return new ArrayList<>();
            }
        };
    }

    public SensitiveScreenRules(String screen, int minLevel, Collection<MaskViewProperty> rules,
                                Collection<MaskViewProperty> allowedRules, Collection<MaskViewProperty> pseudoSpecs, boolean sticky, int level) {
        // A null or empty screen name is logged and rejected with an IllegalArgumentException.
        if (TextUtils.isEmpty(screen)) {
            LOG.log('s', "Try set SensitiveScreenRules with empty name");
            throw new IllegalArgumentException("screen name can't by empty");
        }
        this.rules = Collections.synchronizedList(new LinkedList<MaskViewProperty>());
        screenName = screen;
        // All three collections go through addRules in this order, so an equal rule from
        // pseudoSpecs replaces an earlier one.
        addRules(rules);
        addRules(allowedRules);
        addRules(pseudoSpecs);
        this.sticky = sticky;
        this.level = level;
        this.minLevel = minLevel;
        boolean hasNames = false;
        for (MaskViewProperty rule : this.rules) {
            if (!TextUtils.isEmpty(rule.selector)) {
                hasNames = true;
                break;
            }
        }
        this.hasNames = hasNames;
        // collect the rules which define parent selectors
        Collection<MaskViewProperty> qualifiedRules;
        // this.rules is a List here, so only the List branches run; hasPatterns becomes true when
        // any non-null rule has non-empty parentSelectors, overriding what addRules set.
        if (this.rules == null) {
            qualifiedRules = null;
        } else if (this.rules.isEmpty()) {
            qualifiedRules = this.rules instanceof List
                    ? Collections.<MaskViewProperty>emptyList() : Collections.<MaskViewProperty>emptySet();
        } else {
            if (this.rules instanceof List) {
                qualifiedRules = new ArrayList<>();
            } else {
                qualifiedRules = new HashSet<>();
            }
            for (MaskViewProperty rule : this.rules) {
                if (rule != null && !androidx.appcompat.app.m.SdkHelpers.isEmpty(rule.parentSelectors)) {
                    qualifiedRules.add(rule);
                }
            }
        }
        hasPatterns = !qualifiedRules.isEmpty();
    }

    /**
     * Returns the other argument when either one is null, named defaultScreen or unnamed, checking
     * merged first; otherwise builds a new screen with merged's name, minLevel, sticky and level
     * and the union of both rule sets, where the HashSet drops equal rules and loses order.
     * Example: merge(defaultScreen, b) returns b.
     */
    public static SensitiveScreenRules merge(SensitiveScreenRules rules, SensitiveScreenRules merged) {
        if (merged == null || "defaultScreen".equals(merged.screenName) || TextUtils.isEmpty(merged.screenName)) {
            return rules;
        }
        if (rules == null || "defaultScreen".equals(rules.screenName) || TextUtils.isEmpty(rules.screenName)) {
            return merged;
        }
        Set<MaskViewProperty> newRules = new HashSet<>();
        newRules.addAll(merged.rules);
        newRules.addAll(rules.rules);
        return new SensitiveScreenRules(merged.screenName, merged.minLevel, newRules, null, null, merged.sticky, merged.level);
    }

    /**
     * Collects the visibilityFlags of every rule equal to matchSpec, skipping null ones.
     */
    public ViewConfig match(MaskViewProperty matchSpec, Class<? extends View> viewType) {
        List<ViewConfig> matches = pendingMatches.get();
        if (matches == null) {
            return MaskingManager.displayConfig;
        }
        try {
            for (MaskViewProperty rule : rules) {
                if (rule.equals(matchSpec)) {
                    ViewConfig resolvedConfig = rule.visibilityFlags;
                    if (resolvedConfig != null) {
                        matches.add(resolvedConfig);
                    }
                }
            }
    
            // With no hit, the type name sets a threshold: Input or DateSelector 1, WebView 2,
            // Label 3, anything else or unmapped 5; minLevel at or above it masks text. Example:
            // minLevel 2 masks Input and WebView but displays Label.
            if (matches.isEmpty()) {
                String type = viewTypeNames.get(viewType);
                int textLevel = "Input".equalsIgnoreCase(type) ? 1 :
                                "DateSelector".equalsIgnoreCase(type) ? 1 :
                                "WebView".equalsIgnoreCase(type) ? 2 :
                                "Label".equalsIgnoreCase(type) ? 3 : 5;
                return minLevel >= textLevel ? MaskingManager.maskedTextConfig : MaskingManager.displayConfig;
            } else {
                // Several hits are ranked by ruleComparator and the first wins; a single hit is
                // returned as is.
                if (matches.size() > 1) {
                    Collections.sort(matches, ruleComparator);
                }
    
                return matches.get(0);
            }
        } finally {
            // Clearing in finally keeps the reused thread-local list empty even when a rule's
            // equals throws.
            matches.clear();
        }
        
    }

    /**
     * Input is skipped when SdkHelpers.isEmpty reports it empty; the flags here only switch on,
     * never off.
     */
    public void addRules(Collection<MaskViewProperty> rules) {
        if (!androidx.appcompat.app.m.SdkHelpers.isEmpty(rules)) {
            for (MaskViewProperty rule : rules) {
                this.rules.remove(rule);
                this.rules.add(rule);
                if (!hasPatterns && rule.parentSelectors != null && !rule.parentSelectors.isEmpty()) {
                    hasPatterns = true;
                }
                if (!hasNames && !TextUtils.isEmpty(rule.selector)) {
                    hasNames = true;
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the name ignoring case, minLevel against the other's getLevel(), and the rule
        // lists; sticky and level take no part.
        if (!(obj instanceof SensitiveScreenRules)) {
            return false;
        }
        SensitiveScreenRules screen = (SensitiveScreenRules) obj;
        return screenName.equalsIgnoreCase(screen.screenName) &&
               minLevel == screen.getLevel() &&
               rules.equals(screen.rules);
    }

    @Override
    public int hashCode() {
        // Hashes only the lower-cased name, so screens whose names differ only in case share a
        // hash, in line with equals.
        return screenName.toLowerCase(Locale.ROOT).hashCode();
    }

    /**
     * @return true for the strict and analytics levels
     */
    public static boolean isSensitiveLevel(int level) {
        return 5 == level || 4 == level;
    }

    public int getLevel() {
        return minLevel;
    }
}

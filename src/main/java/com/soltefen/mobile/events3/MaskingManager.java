/*
 * Decides how each on-screen view should be masked by matching it against per-screen rules built
 * from configuration. load reads the sensitiveData.android node into the screens map, which is
 * keyed by simple screen name and seeded with a defaultScreen entry in the constructor.
 * getViewProperty finds a view's screen through its Activity context, or its first child's, and
 * asks that screen's rules to match a MaskViewProperty built by toViewInfo. findViewWithLabel
 * builds on this and walks the subtree with ViewClassifier to pick the view whose configuration
 * should govern it. The remaining lookups answer screen-level questions by name, and several fall
 * back to defaultScreen.
 */
package com.soltefen.mobile.events3;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.soltefen.mobile.ViewConfig;
import com.soltefen.mobile.ViewConfig.TouchMode;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.ViewVisitor;
import com.soltefen.mobile.viewstack.ViewStackTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MaskingManager implements ViewMaskingProvider, ConfigListener {

    public static final Logger logger = LoggerFactory.getLogger(MaskingManager.class);

    /**
     * Held weakly so the manager does not keep the context alive; load stops parsing screen rules
     * if it has been cleared by then.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Keyed by simple screen name; getViewProperty, getPattern, parseHash and load read the
     * "defaultScreen" entry without a null check, so it must stay in the map.
     */
    public final Map<String, SensitiveScreenRules> screens;

    /**
     * Set by load from includeVisibleBoundsFallback and reported by isEnabled.
     */
    public boolean visibleBoundsFallback = false;
    public final ViewVisitor viewWalker;
    public final ViewStackTracker settings;

    /**
     * These shared templates differ only in a few constructor arguments; parseViewRules copies
     * fields from the one passed as parentViewConfig into each rule it builds.
     */
    public static final ViewConfig displayConfig = new ViewConfig(TouchMode.DISPLAY, 1, false, null, false, false, false, null, null, null);
    public static final ViewConfig maskConfig = new ViewConfig(TouchMode.DISPLAY, 1, false, null, true, false, false, null, null, null);
    public static final ViewConfig maskedTextConfig = new ViewConfig(TouchMode.DISPLAY, 1, false, null, true, true, false, null, null, null);
    public static final ViewConfig unmaskConfig = new ViewConfig(TouchMode.DISPLAY, 1, false, null, false, false, true, null, null, null);
    public static final ViewConfig encryptConfig;

    static {
        // TextUtils.isEmpty(null) is true, so group is always "key1" here.
        String group = TextUtils.isEmpty(null) ? "key1" : null;
        encryptConfig = new ViewConfig(TouchMode.DISPLAY, 1, false, group, true, false, false, null, null, null);
    }

    /**
     * Passed to toViewInfo by getViewProperty, so the view description it builds carries this
     * template's mode and label.
     */
    public static final ViewConfig fallbackConfig = new ViewConfig(TouchMode.DISPLAY, 5, false, null, true, false, false, null, null, null);

    public MaskingManager(ViewStackTracker viewStackTracker, Context context, ViewVisitor viewVisitor) {
        contextRef = new WeakReference<>(context);
        screens = new HashMap<>();
        // Default rules start at level 2 with text level 0; load later overwrites minLevel with
        // the configured default mode.
        screens.put("defaultScreen", new SensitiveScreenRules("defaultScreen", 2, null, null, null, false, 0));
        viewWalker = viewVisitor;
        settings = viewStackTracker;
    }

    /**
     * The returned description has an empty hierarchy list and uses the view's hashCode as its
     * hash.
     */
    public static MaskViewProperty toViewInfo(View v, String screenName, ViewConfig viewConfig, boolean resolveHash) {
        int id = v.getId();
        // The resource entry name is looked up only when asked for and the view has an id, because
        // views without one have no entry name.
        String name = resolveHash && v.getId() != View.NO_ID ? ViewUtils.getResourceEntryName(v) : null;
        // Content description is captured only for modes 3 and 5, and class name only for modes 4
        // and 5, so mode 5 captures both.
        CharSequence desc = viewConfig.mode == 3 ||
                viewConfig.mode == 5 ? v.getContentDescription() : null;
        // A non-empty label from the config wins over the screen name; with neither present the
        // text is "", never null.
        String text = !TextUtils.isEmpty(viewConfig.label) ? viewConfig.label : screenName != null ? screenName : "";
        List<String> hierarchy = Collections.emptyList();
        String className = viewConfig.mode == 4 ||
                viewConfig.mode == 5 ? v.getClass().getSimpleName() : null;
        int hash = v.hashCode();
        return new MaskViewProperty(id, name, desc, text, hierarchy, className, hash, viewConfig);
    }

    /**
     * Per-traversal state: a new instance is created for each findViewWithLabel call, and both
     * results start at the root with displayConfig.
     */
    public class ViewClassifier extends ViewVisitor.ViewVisitorBase {

        /**
         * stopResult is replaced by the first masked view without reveal, which also ends the
         * walk; continueResult holds the most recent masked view with reveal.
         */
        public Pair<WeakReference<View>, ViewConfig> stopResult;
        public Pair<WeakReference<View>, ViewConfig> continueResult;
        public String screenName;

        public ViewClassifier(View root, String screenName) {
            stopResult = new Pair<>(new WeakReference<>(root), displayConfig);
            continueResult = new Pair<>(new WeakReference<>(root), displayConfig);
            this.screenName = screenName;
        }

        @Override
        public ViewVisitor.VisitResult visitView(View v) {
            // Each visited view is resolved against its own context's screen, not necessarily the
            // one the walk started from.
            ViewConfig viewConfig = MaskingManager.this.getViewProperty(v, this.screenName, false);
            // Unmasked views are skipped but the walk goes on, so masked views below them can
            // still be picked up.
            if (viewConfig.unmask) {
                return ViewVisitor.VisitResult.Continue;
            }
            if (viewConfig.masked) {
                if (viewConfig.reveal) {
                    continueResult = new Pair<>(new WeakReference<>(v), viewConfig);
                    return ViewVisitor.VisitResult.Continue;
                }
                stopResult = new Pair<>(new WeakReference<>(v), viewConfig);
                return ViewVisitor.VisitResult.Stop;
            }
            return ViewVisitor.VisitResult.Continue;
        }
    }

    /**
     * Visit the tree which defines the given view ,
     * if not a sub tree of masked view return the masked view if exist in the branch ,
     * else return the given view properties.
     *
     * @param v given view
     * @return masked or given view properties.
     */
    @Override
    public Pair<WeakReference<View>, ViewConfig> findViewWithLabel(View v, String name) {
        // The starting view's own configuration is checked first so the subtree walk is needed
        // only when it neither unmasks nor fully masks.
        ViewConfig viewConfig = getViewProperty(v, name, false);
        if (viewConfig.unmask) {
            return new Pair<>(new WeakReference<>(v), displayConfig);
        }
        // A masked view with reveal does not end the search here; its subtree may hold a fully
        // masked view.
        if (viewConfig.masked && !viewConfig.reveal) {
            return new Pair<>(new WeakReference<>(v), viewConfig);
        }
        MaskingManager.ViewClassifier classifier = new MaskingManager.ViewClassifier(v, name);
        viewWalker.traverse(v, classifier);
        // A fully masked descendant takes priority; otherwise the last revealed view found, or the
        // root with displayConfig, is returned.
        if (classifier.stopResult.second.masked) {
            return classifier.stopResult;
        }
        return classifier.continueResult;
    }

    /**
     * will bring the best matching view properties.
     * will try a fallback approach through the first child of a view group.
     *
     * @param v given view
     * @return viewConfig of best match, resolved with the default screen rules if no screen matches.
     */
    @Override
    public ViewConfig getViewProperty(View v, String name, boolean resolve) {

        // Lookup order: the view's own Activity, then its first child's Activity for a ViewGroup,
        // then defaultScreen; a screen counts as found only when findScreen returns non-null
        // rules.
        boolean resolved = false;
        SensitiveScreenRules screenPattern = null;
        if (v != null) { // find by name
            Activity activity = unwrapActivity(v.getContext());
            if (activity != null) {
                screenPattern = findScreen(activity);
                if (screenPattern != null) resolved = true;
            }

            // For example, a ViewGroup whose context is not an Activity but whose first child's
            // context is gets that child's screen.
            if (v instanceof ViewGroup && !resolved) {
                // fall back to the context of the first child
                ViewGroup p = (ViewGroup) v;
                if (p.getChildCount() > 0) {
                    activity = unwrapActivity(p.getChildAt(0).getContext());
                    if (activity != null) {
                        screenPattern = findScreen(activity);
                        if (screenPattern != null) resolved = true;
                    }
                }
            }
        }
        if (!resolved) {
            screenPattern = screens.get("defaultScreen");
        }

        // we want to resolve properties from the view.
        MaskViewProperty sensitiveViewProperty = toViewInfo(v, name, fallbackConfig, resolve);
        // screenPattern is never null here, since the defaultScreen entry fills in when no screen
        // was found.
        return screenPattern.match(sensitiveViewProperty, v.getClass());
    }

    /**
     * Returns null when the key is missing or its list is empty, but an empty collection when
     * every item is skipped, so callers must accept both.
     */
    public final Collection<MaskViewProperty> parseViewRules(Context context, Map<String, Collection<Map<String, Object>>> maskingMap, String key, boolean includeGroup, ViewConfig parentViewConfig) {
        Collection<Map<String, Object>> list = maskingMap.get(key);
        Collection<MaskViewProperty> result = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return null;
        }
        for (Map<String, Object> item : list) {
            int id = View.NO_ID;
            String idName = null;
            if (item.containsKey("id")) {
                idName = String.valueOf(item.get("id"));
                // getIdentifier returns 0 for an unknown name; that and any other non-positive
                // result are turned into View.NO_ID.
                id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
                if (id <= 0) {
                    id = View.NO_ID;
                }
            }
            String accLabel = null;
            if (item.containsKey("accLabel")) {
                accLabel = String.valueOf(item.get("accLabel"));
            }
            String selector = null;
            if (item.containsKey("selector")) {
                selector = String.valueOf(item.get("selector"));
            }
            @SuppressWarnings("unchecked")
            List<String> hierarchy = item.containsKey("path") ? (List<String>) item.get("path") : null;
            String className = null;
            if (item.containsKey("className")) {
                className = String.valueOf(item.get("className"));
            }
            ViewConfig.ViewConfigBuilder viewConfigBuilder = new ViewConfig.ViewConfigBuilder();
            // Each rule inherits the parent template's settings; unmask forces masked off, while
            // omitAnalytics and reveal are only ever switched on.
            viewConfigBuilder.touchMode = parentViewConfig.touchMode;
            viewConfigBuilder.scope = parentViewConfig.scope;
            viewConfigBuilder.masked = parentViewConfig.masked;
            viewConfigBuilder.group = parentViewConfig.group;
            viewConfigBuilder.mode = parentViewConfig.mode;

            if (parentViewConfig.omitAnalytics) {
                viewConfigBuilder.omitAnalytics = true;
            }
            if (parentViewConfig.unmask) {
                viewConfigBuilder.unmask = true;
                viewConfigBuilder.masked = false;
            }
            if (parentViewConfig.reveal) {
                viewConfigBuilder.reveal = true;
            }

            // override group on children configuration
            if (includeGroup && item.containsKey("group")) {
                // A non-empty group replaces the builder, so a grouped rule keeps only the group
                // and drops the inherited template settings.
                String groupName = String.valueOf(item.get("group"));
                if (!TextUtils.isEmpty(groupName)) {
                    viewConfigBuilder = new ViewConfig.ViewConfigBuilder();
                    viewConfigBuilder.group = groupName;
                    if (TextUtils.isEmpty(groupName)) {
                        viewConfigBuilder.group = "key1";
                    }
                }
            }

            // The flag counts when it is Boolean true or a string that Boolean.parseBoolean reads
            // as true, such as "TRUE"; it can only add omitAnalytics, never clear an inherited
            // one.
            if (item.containsKey("omitAnalytics")) {
                Object flag = item.get("omitAnalytics");
                Boolean isOmitAnalytics = Boolean.FALSE;
                if (flag instanceof Boolean) {
                    isOmitAnalytics = (Boolean) flag;
                } else if (flag instanceof String) {
                    isOmitAnalytics = Boolean.parseBoolean(String.valueOf(flag));
                }
                if (isOmitAnalytics) {
                    viewConfigBuilder.omitAnalytics = true;
                }
            }

            // A value that is not a TouchMode constant after upper-casing, for example "tap",
            // makes valueOf throw and leaves NONE.
            if (item.containsKey("touchMode")) {
                TouchMode touchMode = TouchMode.NONE;
                try {
                    String mode = String.valueOf(item.get("touchMode")).toUpperCase();
                    touchMode = TouchMode.valueOf(mode);
                } catch (Throwable ignored) {
                }
                viewConfigBuilder.touchMode = touchMode;
            }

            // An item is dropped unless it has a resolved id, accessibility label, selector or
            // class name; a path alone is not enough.
            if (-1 == id && TextUtils.isEmpty(accLabel) && TextUtils.isEmpty(selector) && TextUtils.isEmpty(className)) {
                continue;
            }
            // The trailing true marks rules built here, which load removes before applying a new
            // configuration.
            result.add(new MaskViewProperty(id, idName, accLabel, selector, hierarchy, className, viewConfigBuilder.build(), true));
        }
        return result;
    }

    /**
     * Candidate names are tried in order: the screen from the view stack tracker, the simple form
     * of the activity's local class name, then the activity class's simple name; the first name
     * with stored rules wins.
     */
    public final SensitiveScreenRules findScreen(Activity activity) {
        // The first element of the returned Pair is used as a screen name; findScreenByName turns
        // an empty one into null so the lookup falls through.
        Pair activeScreen = (Pair) androidx.appcompat.app.m.SdkHelpers.lastOrDefault(settings.activeEvents, ViewStackTracker.emptyEntry);
        SensitiveScreenRules result = findScreenByName((String) activeScreen.first);
        if (null != result) {
            return result;
        }
        result = findScreenByName(getSimpleClassName(activity.getLocalClassName()));
        if (null != result) {
            return result;
        }
        result = findScreenByName(getActivityName(activity));
        if (null != result) {
            return result;
        }
        return null;
    }

    public static String getActivityName(Activity activity) {
        String screenName = activity.getClass().getSimpleName();
        return screenName;
    }

    /**
     * Keeps only the text after the last dot: "ui.pay.CheckoutActivity" becomes
     * "CheckoutActivity", while ".Main" has its dot at index 0 and is returned unchanged.
     */
    public static String getSimpleClassName(String originalName) {
        if (TextUtils.isEmpty(originalName)) return originalName;
        String screenName;
        final int index = originalName.lastIndexOf(".");
        screenName = index > 0 ? originalName.substring(index + 1) : originalName;
        return screenName;
    }

    @Override
    public boolean isEnabled() {
        // Reports the flag last read by load, false until then.
        return visibleBoundsFallback;
    }

    @Override
    public ViewConfig findViewProperty(View v) {
        return getViewProperty(v, null, false);
    }

    @Override
    public void load(ConfigNode config) {
        ConfigNode maskingConfig = config.getNode("sensitiveData").getNode("android");
        // Read before the empty check, so an empty android node still resets this flag.
        visibleBoundsFallback = maskingConfig.getBoolean("includeVisibleBoundsFallback", Boolean.FALSE);
        // An empty node returns before any screen rules are changed.
        if (maskingConfig.size() == 0) {
            logger.log('d', "android isn’t configured");
            return;
        }
        Object defaultMaskingMode = maskingConfig.get("mode");
        logger.log('d', "DefaultMaskingMode = %s", defaultMaskingMode);
        // String.valueOf turns a missing mode into the text "null", which goes through the level
        // lookup and falls back to 2 when not found.
        int defaultMode = parseMaskingMode(String.valueOf(defaultMaskingMode), 2);
        screens.get("defaultScreen").minLevel = defaultMode;
        // When the context is gone, only the default level and fallback flag have been updated at
        // this point.
        Context context = contextRef.get();
        if (null == context) {
            logger.log('s', "cant parse config with null context");
            return;
        }

        // drop rules loaded from a previous configuration.
        for (Map.Entry<String, SensitiveScreenRules> screen : screens.entrySet()) {
            SensitiveScreenRules screenRules = screen.getValue();
            Iterator<MaskViewProperty> itr = screenRules.rules.iterator();
            while (itr.hasNext()) {
                MaskViewProperty viewProperty = itr.next();
                // Only rules built by parseViewRules carry this flag, so rules added some other
                // way survive a reload.
                if (viewProperty.isFull) {
                    itr.remove();
                }
            }
        }
        // load new selectors.
        Collection activities = maskingConfig.getCollection("screens", Collections.emptyList());
        // Each screen entry replaces any existing one of the same simple name, with the old
        // entry's remaining rules carried over.
        logger.log('d', "working on screens %s", screens);
        for (Map item : (Collection<Map>) activities) {
            String activityName = getSimpleClassName(String.valueOf(item.get("name")));

            Object mode = item.get("mode");
            // A missing strategy becomes the text "null", not an empty string, so it reaches the
            // table lookup and logs a warning when not found.
            String maskStrategy = String.valueOf(item.get("mask_strategy"));

            int labelTextLevel = 0;
            // Text level stays 0 when the strategy is empty or unknown.
            if (TextUtils.isEmpty(maskStrategy)) logger.log('w', "Failed to getMaskStrategy with empty value");
            else {
                Integer level = SensitiveScreenRules.textLevels.get(maskStrategy);
                if (null != level) labelTextLevel = level;
                else
                    logger.log('w', "Failed to getMaskStrategy with %s value", maskStrategy);
            }

            // A screen without a known mode inherits the configured default mode.
            int screenMode = parseMaskingMode(String.valueOf(mode), defaultMode);
            // The three lists use different templates: unmask and mask rules ignore any group,
            // while encrypt rules may set their own group.
            Collection<MaskViewProperty> unmaskViews = parseViewRules(context, item, "unmask_views", false, unmaskConfig);
            Collection<MaskViewProperty> maskViews = parseViewRules(context, item, "mask_views", false, maskConfig);
            Collection<MaskViewProperty> labels = parseViewRules(context, item, "encrypt_views", true, encryptConfig);
            Object excludeOnSwipeTemp = item.get("excludeOnSwipe");
            // Only a real Boolean true enables this; a string such as "true" is ignored.
            boolean excludeOnSwipe = excludeOnSwipeTemp instanceof Boolean && (boolean) excludeOnSwipeTemp;
            List<MaskViewProperty> rules = new ArrayList<>();
            // Rules surviving the purge above are copied from the old entry and added to the new
            // one after it is built.
            if (screens.containsKey(activityName)) rules.addAll(screens.get(activityName).rules);
            SensitiveScreenRules sensitiveScreenRules = new SensitiveScreenRules(activityName, screenMode, unmaskViews, maskViews, labels, excludeOnSwipe, labelTextLevel);
            sensitiveScreenRules.addRules(rules);
            screens.put(activityName, sensitiveScreenRules);
        }
    }

    @Override
    public boolean isMaskedLabel(String name) {
        // Unknown or empty names are never masked labels.
        SensitiveScreenRules screenRules = findScreenByName(name);
        return screenRules != null && screenRules.sticky;
    }

    @Override
    public SensitiveScreenRules getPattern(String name) {
        // An empty name gets a new, unstored rules object at the default level rather than the
        // default entry itself.
        if (TextUtils.isEmpty(name)) {
            logger.log('s', "try to get activity with null");
            return new SensitiveScreenRules("", screens.get("defaultScreen").getLevel(), null, null, null, false, 0);
        }
        // Unknown names share the default entry, so changes to the returned object apply to every
        // unmatched screen.
        return screens.containsKey(name) ? screens.get(name) : screens.get("defaultScreen");
    }

    @Override
    public Integer parseId(String name) {
        String activityName = getSimpleClassName(name);
        SensitiveScreenRules screenRules = findScreenByName(activityName);
        // Returns null for unknown screens instead of a default, unlike parseHash.
        return screenRules != null ? screenRules.level : null;
    }

    @Override
    public int parseHash(String className) {
        String activityName = getSimpleClassName(className);
        SensitiveScreenRules screenRules = findScreenByName(activityName);
        // Unknown screens fall back to the default screen's level.
        return screenRules != null ? screenRules.getLevel() : screens.get("defaultScreen").getLevel();
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }

    /**
     * Maps a configured name to a level through SensitiveScreenRules.sensitivityLevels, returning
     * defaultMode for empty or unknown names; for example "abc" with no entry yields defaultMode.
     */
    public final int parseMaskingMode(String maskingModeStr, int defaultMode) {
        int newMaskingMode;
        if (TextUtils.isEmpty(maskingModeStr)) {
            logger.log('w', "Failed to getMaskingMode with empty value");
            newMaskingMode = defaultMode;
        } else {
            Integer level = SensitiveScreenRules.sensitivityLevels.get(maskingModeStr);
            if (null != level) {
                newMaskingMode = level;
            } else {
                logger.log('w', "Failed to getMaskingMode with %s value", maskingModeStr);
                newMaskingMode = defaultMode;
            }
        }
        return newMaskingMode;
    }

    public SensitiveScreenRules findScreenByName(String screenName) {
        // Empty names give null so callers fall back to their own default.
        if (TextUtils.isEmpty(screenName)) {
            logger.log('d', "try to get activity with null");
            return null;
        }
        return screens.get(screenName);
    }

    // Unwraps the context until an Activity is found, up to ten levels deep
    public final Activity unwrapActivity(Context context) {
        // Lets callers pass a view's context without checking it first.
        if (context == null) {
            return null;
        }
        int tries = 0;
        final int TRY_LIMIT = 10;

        // Activity is itself a ContextWrapper, so it is caught inside the loop; a context that is
        // not a wrapper, or a chain deeper than ten, gives null.
        while (context instanceof ContextWrapper && tries++ < TRY_LIMIT) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}

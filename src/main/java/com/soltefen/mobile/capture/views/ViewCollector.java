/*
 * Walks a view tree with a ViewVisitor to gather TextSnapshots of views matched by
 * SensitiveScreenRules. Matched views are cached per filter key through weak references, so a
 * later collect with that key also reports cached views that are still alive and visible. collect
 * first replays the cache, then runs a fresh CollectingVisitor that writes into the same cache,
 * and merges both into a set deduplicated by bounds and text. collectMatching chooses one named
 * pattern or merges two before calling collect.
 */
package com.soltefen.mobile.capture.views;

import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewParent;

import com.soltefen.mobile.ViewConfig;
import com.soltefen.mobile.events3.MaskViewProperty;
import com.soltefen.mobile.events3.SensitiveScreenRules;
import com.soltefen.mobile.events3.ViewMaskingProvider;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.ScrollOffset;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.ViewVisitor;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ViewCollector {

    public static final Logger logger = LoggerFactory.getLogger(ViewCollector.class);

    public final ViewVisitor walker;
    public ViewMaskingProvider settings;
    /**
     * Outer key is the filterKey; inner key is the view's hashCode. Each value pairs a weak view
     * reference with the config it matched.
     */
    public final Map<Integer, Map<Integer, Pair<WeakReference<View>,ViewConfig>>> viewsByKey;

    public ViewCollector(ViewVisitor walker, ViewMaskingProvider settings) {
        Map<Integer, Map<Integer, Pair<WeakReference<View>,ViewConfig>>> vcaches = new HashMap<>();
        this.walker = walker;
        this.settings = settings;
        this.viewsByKey = vcaches;
    }

    public final Collection<TextSnapshot> collect(View source, boolean entireScreen, int filterKey, SensitiveScreenRules filter){

        Map<Integer, Pair<WeakReference<View>,ViewConfig>> cache = viewsByKey.get(filterKey);
        // The anonymous set's initializer walks the cache: entries whose view has been collected
        // are removed, and live entries not visible to the user stay cached but are skipped.
        Collection<TextSnapshot> all = cache == null ? new HashSet<>() :
                new HashSet<TextSnapshot>() {{
                    Iterator<Map.Entry<Integer, Pair<WeakReference<View>, ViewConfig>>> entries = cache.entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry<Integer, Pair<WeakReference<View>, ViewConfig>> cacheEntry = entries.next();
                        View view = cacheEntry.getValue().first.get();
                        if(view == null){
                            entries.remove();
                        }else if(ViewUtils.isVisibleToUser(view)) {
                            add(TextSnapshot.create(view, cacheEntry.getValue().second, entireScreen, settings.isEnabled()));
                        }
                    }
                }};

        // Creates the key's cache on first use so the visitor always gets a map to write into.
        if(!viewsByKey.containsKey(filterKey))
        {
            viewsByKey.put(filterKey, new HashMap<>());
        }

        CollectingVisitor callback = new CollectingVisitor(this.settings, filter, viewsByKey.get(filterKey),entireScreen);
        walker.traverse(source, callback);
        // Cached and freshly visited views that give equal snapshots appear once.
        all.addAll(callback.collected);
        // The visitor's map holds strong view references; it is emptied and dropped here since the
        // visitor is not used again.
        callback.configByView.clear();
        callback.configByView = null;
        return all;
    }

    /**
     * An empty patternB uses patternA's rules alone, an empty patternA uses patternB's alone, and
     * otherwise both rule sets are merged.
     */
    public Collection<TextSnapshot> collectMatching(String patternA, String patternB, View source, boolean entireView, int filterKey) {

        if(TextUtils.isEmpty(patternB)){
            return collect(source, entireView,filterKey, settings.getPattern(patternA));
        }

        if(TextUtils.isEmpty(patternA)){
            return collect(source, entireView, filterKey, settings.getPattern(patternB));
        }
        return collect(source, entireView, filterKey, SensitiveScreenRules.merge(settings.getPattern(patternA), settings.getPattern(patternB)));
    }


    /**
     * Visitor run once per collect; it records each active view's config so children can inherit
     * from their parent.
     */
    public static class CollectingVisitor implements ViewVisitor.ViewCallback {

        public static final ViewConfig DEFAULT_CONFIG = new ViewConfig(ViewConfig.TouchMode.DISPLAY, 1,false,null,false,false,false,null,null,null);

        public final SensitiveScreenRules pattern;
        public final ViewVisitor.VisitFlags walkerConfig;
        public final Set<TextSnapshot> collected;
        public final Map<Integer,Pair<WeakReference<View>,ViewConfig>> cache;
        public final ViewMaskingProvider settings;
        public final boolean capureText;
        /**
         * Config chosen for each active view visited; onVisit reads the parent's entry here.
         */
        public Map<View, ViewConfig> configByView = new HashMap<>();
        /**
         * Scratch object reused for every view; it is filled before matching and reset right
         * after.
         */
        public final MaskViewProperty viewState;

        public CollectingVisitor(ViewMaskingProvider provider, SensitiveScreenRules pattern, Map<Integer, Pair<WeakReference<View>,ViewConfig>> cache, boolean entireView) {
            this.pattern = pattern;
            this.settings = provider;
            this.collected = Collections.synchronizedSet(new HashSet<TextSnapshot>());
            this.cache = cache;
            this.capureText = entireView;
            this.viewState = new MaskViewProperty();
            // The first flag is true only when the rules contain names or patterns.
            this.walkerConfig = new ViewVisitor.VisitFlags(pattern != null && (pattern.hasNames || pattern.hasPatterns),false);
        }

        @Override
        public ViewVisitor.VisitResult onVisit(String prop, String val, View view, ScrollOffset rectInScreen) {

            logger.log('d', "view=%s", "");
            if (view == null || view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
                // invisible views are skipped together with their descendants
                return ViewVisitor.VisitResult.IgnoreChildren;
            }

            // Views the provider marks as ignored are dropped along with their whole subtree.
            if(this.settings.findViewProperty(view).ignored){
                return ViewVisitor.VisitResult.IgnoreChildren;
            }

            // With no rules nothing is collected, but the walk continues.
            if (this.pattern == null) {
                return ViewVisitor.VisitResult.Continue;
            }

            ViewConfig config = null;
            try {
                // The finally block resets the scratch state even if matching throws.
                this.viewState.hash = view.hashCode();
                this.viewState.accLabel = Optional.ofNullable(view.getContentDescription()).map(s -> s.toString()).orElse(null);
                this.viewState.id = view.getId();
                this.viewState.selector = prop;
                this.viewState.className = view.getClass().getSimpleName();
                config = pattern.match(this.viewState, view.getClass());
            } finally {
                this.viewState.reset();
            }

            // An inactive match takes the parent's recorded config, or DEFAULT_CONFIG when there
            // is no parent view or the parent has no entry.
            if (!config.active){
                ViewParent parent = view.getParent();
                View parentView = parent instanceof View ? (View) parent : null;
                config = parentView == null ? DEFAULT_CONFIG : Optional.ofNullable(this.configByView.get(parentView)).orElse(DEFAULT_CONFIG);
            }else if (config.inheritParent) {
                ViewParent p = view.getParent();
                View vParent = p instanceof View ? (View) p : null;
                config = vParent == null ? config : Optional.ofNullable(this.configByView.get(vParent)).orElse(config);
            }
            if(config.active){
                boolean touchable = config.isDisplayMode();
                // Non-display configs are always collected and cached; display configs only when
                // the view has capturable text.
                if(!touchable || TextSnapshot.isCapturable(config,view)) {
                    this.collected.add(TextSnapshot.create(view, config,capureText,settings.isEnabled()));
                    this.cache.put(view.hashCode(), new Pair<>(new WeakReference<View>(view), config));
                }
                this.configByView.put(view, config);
                // A non-display config skips the view's children; a display config lets the walk
                // descend so they can inherit it.
                return (touchable ? ViewVisitor.VisitResult.Continue : ViewVisitor.VisitResult.IgnoreChildren);
            }

            // Inactive configs are not recorded in configByView, so children cannot inherit from
            // this view.
            return ViewVisitor.VisitResult.Continue;
        }


        @Override
        public SelectorConfig getFilter() {
            return null;
        }

        @Override
        public ViewVisitor.VisitFlags getFlags() {
            return walkerConfig;
        }

    }
}

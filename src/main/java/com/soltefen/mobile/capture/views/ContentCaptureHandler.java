/*
 * Collects visible on-screen text and the deepest reached position of clickable views for an
 * event, and decides per event whether either is wanted. evaluate takes a content type from the
 * event's action or trigger and compares it with the configured captureLevel. When text or depth
 * tracking is on, it walks the event's view tree through captureEngine with a TextCollector. The
 * collector adds de-duplicated texts within length limits to a set handed to the event, and
 * records clickable views in the shared screenDepths map, keyed by screen name and view name. load
 * replaces the level and length limits from the contentCapture config section.
 */
package com.soltefen.mobile.capture.views;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events.EventRepository;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.events2.TextInfo;
import com.soltefen.mobile.events3.FeatureToggle;
import com.soltefen.mobile.events3.ViewMaskingProvider;
import com.soltefen.mobile.payload.ScrollOffset;
import com.soltefen.mobile.payload.ScreenDepths;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSet;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.ViewVisitor;
import com.soltefen.mobile.view.ViewVisitor.ViewCallback;
import com.soltefen.mobile.view.ViewVisitor.VisitFlags;
import com.soltefen.mobile.view.ViewVisitor.VisitResult;
import com.soltefen.mobile.viewstack.ServiceLocator;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ContentCaptureHandler extends EventProcessor implements ConfigListener {

    public final FeatureSet settings;
    public final ViewMaskingProvider viewInfoProvider;
    public final ViewVisitor captureEngine;
    public final EventRepository customEvents;
    /**
     * Shared across all events: the collector adds to it on every depth-tracking traversal, and
     * evaluate attaches it to AppBackground events.
     */
    public final ScreenDepths screenDepths;

    /**
     * Highest content type that is captured; a type is collected when its number is at most this.
     * load always sets it to 1, 2, 3 or 4.
     */
    public Integer captureLevel = 2;
    /**
     * Longest single text, in characters, that the collector keeps; longer texts are skipped
     * whole, not truncated.
     */
    public int maxElementLength = 1000;
    /**
     * Cap on the total characters collected in one traversal; reaching it stops the walk.
     */
    public int maxViewLength = 10000;


    /**
     * Content type per trigger and per action; a lower number means the event is captured at lower
     * capture levels. In evaluate an action mapping takes precedence over a trigger mapping.
     */
    public static final Map<Trigger, Integer> triggerLimits = new HashMap<>(4);
    public static final Map<EventAction, Integer> actionLimits = new HashMap<>(4);

    static {
        triggerLimits.put(Trigger.Activity, 1);
        triggerLimits.put(Trigger.Dialog, 1);
        triggerLimits.put(Trigger.Fragment, 2);
        triggerLimits.put(Trigger.Key, 3);

        actionLimits.put(EventAction.Tap, 3);
        actionLimits.put(EventAction.LongPress, 3);
        actionLimits.put(EventAction.Swipe, 4);
        actionLimits.put(EventAction.Scroll, 4);
    }

    public ContentCaptureHandler(ViewVisitor captureEngine, ServiceLocator serviceLocator, ScreenDepths screenDepths) {
        super();
        this.captureEngine = captureEngine;
        viewInfoProvider = serviceLocator.getService(7);
        settings = serviceLocator.getService(12);
        customEvents = serviceLocator.getService(24);
        this.screenDepths = screenDepths;
    }

    @Override
    public ProcessResult evaluate(EventInfo eventInfo, Trigger triggerType) {

        // Level 5 is the content level EventFilter computes from the masking provider; such events
        // get no capture at all but are still returned as Processed, not discarded.
        if (!settings.isEnabled(FeatureToggle.contentCapture) || eventInfo.contentLevel == 5) {
            return ProcessResult.Processed;
        }
        View view = eventInfo.view;
        // Depth tracking needs both the event's own flag and the screenDepth feature.
        final boolean depthEnabled = eventInfo.depthTracked && settings.isEnabled(FeatureToggle.screenDepth);

        // A mapped action wins over the trigger: a Touch with action Tap gives 3, an Activity
        // event with no mapped action gives 1, and an unmapped pair gives null.
        final Integer contentType = eventInfo.action != null && actionLimits.containsKey(eventInfo.action) ? actionLimits.get(eventInfo.action) : triggerLimits.containsKey(triggerType) ? triggerLimits.get(triggerType) : null;
        // Unmapped types count as 5, above any level load can set, so they never select text; with
        // captureLevel 2, Activity (1) is collected and Tap (3) is not.
        final boolean contentSelected = (contentType != null ? contentType : 5) <= captureLevel;
        if (view != null && (depthEnabled || contentSelected)) {
            // The display size forms the bounds a TextView must lie inside to be visited.
            DisplayMetrics display = view.getResources().getDisplayMetrics();
            Rect screenBounds = new Rect(0, 0, display.widthPixels, display.heightPixels);
            // Falls back to defaultViewName when viewName is empty. This name keys the screen
            // entries in screenDepths.
            TextCollector collector = new TextCollector(screenBounds, depthEnabled, contentSelected, TextUtils.isEmpty(eventInfo.viewName) ? eventInfo.defaultViewName : eventInfo.viewName);
            captureEngine.traverse(eventInfo.view, collector);
            Set<TextInfo> textContent = collector.collectedTexts;
            // The set is added even when empty; the flag below is raised only when something was
            // collected.
            eventInfo.addSensitiveViews(textContent);
            if (!androidx.appcompat.app.m.SdkHelpers.isEmpty(textContent)) {
                eventInfo.hasSensitiveViews = true;
            }
        }

        // The shared screenDepths object is attached by reference, so later traversals keep adding
        // to what the event holds.
        if (Trigger.AppBackground == triggerType) {
            eventInfo.screenDepths = screenDepths;
        }

        return ProcessResult.Processed;
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }

    /**
     * captureOn
     *  screens         : 1
     *  segments        : 2
     *  gestures        : 3
     *  motionGestures  : 4
     *  anything else   : 2
     *
     * maxViewLength    : 10000
     * maxElementLength : 1000
     * @param configNode
     */
    @Override
    public void load(ConfigNode configNode) {
        ConfigNode config = configNode.subConfig("contentCapture");
        String levelCapture = config.getOrDefault("captureOn", "segments");
        captureLevel = "screens".equalsIgnoreCase(levelCapture) ? 1
                : "segments".equalsIgnoreCase(levelCapture) ? 2 :
                  "gestures".equalsIgnoreCase(levelCapture) ? 3 :
                    "motionGestures".equalsIgnoreCase(levelCapture) ? 4 :
                        2;
        maxViewLength = config.getOrDefault("maxViewLength", 10000);
        maxElementLength = config.getOrDefault("maxElementLength", 1000);
    }

    /**
     * Collector of content (Text) associated with a view
     */

    public class TextCollector implements ViewCallback {

        public final Rect bounds; // only views inside these bounds should be "visited"
        /**
         * Insertion-ordered, so texts keep traversal order; TextInfo equality drops repeats of the
         * same string.
         */
        public final Set<TextInfo> collectedTexts = new LinkedHashSet<>();
        public int charCount = 0; // characters collected so far
        /**
         * includeSelf carries the depth-tracking flag; onVisit reads it to decide whether to
         * record clickable views.
         */
        public final VisitFlags options;
        public final boolean collectText;
        public final String viewName;

        public TextCollector(Rect bounds, boolean includeSelf, boolean collectText, String screenName) {
            this.bounds = bounds;
            this.options = new VisitFlags(false, includeSelf);
            this.collectText = collectText;
            this.viewName = screenName;
        }

        @Override
        public VisitResult onVisit(String hashCode, String ignore, View view, ScrollOffset location) {
            // Invisible views and masked views are pruned with their whole subtree, so neither
            // text nor depth is recorded below them.
            if (view.getVisibility() != View.VISIBLE) {
                return VisitResult.IgnoreChildren;
            }
            if (viewInfoProvider.findViewProperty(view).masked) {
                return VisitResult.IgnoreChildren;
            }
            final boolean isTextView = view instanceof TextView;
            if (isTextView) {
                TextView textView = (TextView) view;
                Rect bounds = ViewUtils.getScreenBounds(view);
                // Only TextViews are bounds-checked; one lying partly off screen is skipped with
                // its children even when only depth is being tracked.
                if (!this.bounds.contains(bounds)) {
                    return VisitResult.IgnoreChildren;
                }
                CharSequence charSequence = textView.getText();
                if (collectText) {
                    if (!TextUtils.isEmpty(charSequence)) {
                        // Both limits are checked before adding: with maxViewLength 10000 and 9990
                        // characters collected, a 20-character text is skipped, but a 10-character
                        // one is added, reaching 10000 and stopping the walk.
                        if (charSequence.length() <= maxElementLength && charCount + charSequence.length() <= maxViewLength) {
                            String key = charSequence.toString();
                            // charCount grows only for a new entry, so a repeated string is not
                            // counted twice.
                            if (collectedTexts.add(new TextInfo(key))) {
                                charCount += charSequence.length();
                            }
                        }
                    }
                    // Checked even when nothing was added, so the walk stops as soon as the budget
                    // is full.
                    if (charCount >= maxViewLength) {
                        return VisitResult.Stop;
                    }
                }
            }
            // Depth recording runs apart from text collection, for any clickable view, whenever
            // depth tracking is on and the visitor supplied a location.
            if (options.includeSelf && ViewUtils.isClickable(view)) {
                // record the clickable view and its deepest location for this screen
                if (location != null) {
                    String name;
                    // The name is the view's text, then its content description, then its hashCode
                    // joined with the screen name, such as "12345_Home".
                    if (isTextView && !TextUtils.isEmpty(((TextView) view).getText())) {
                        name = ((TextView) view).getText().toString();
                    } else {
                        name = null;
                    }
                    if (TextUtils.isEmpty(name)) {
                        CharSequence contentDescription = view.getContentDescription();
                        if (!TextUtils.isEmpty(contentDescription)) {
                            name = contentDescription.toString();
                        }
                    }
                    if (TextUtils.isEmpty(name)) {
                        name = String.format("%d_%s", view.hashCode(), viewName);
                    }
                    // Screen and view entries are created the first time they are seen and reused
                    // on later events, since screenDepths outlives each collector.
                    if (!screenDepths.screens.containsKey(viewName)) {
                        screenDepths.screens.put(viewName, new ScreenDepths.ScreenDepth(viewName));
                    }
                    ScreenDepths.ScreenDepth screen = screenDepths.screens.get(viewName);
                    ScreenDepths.LOGGER.log('d', "appendView %s.%s.%s ", name, location, viewName);
                    if (!screen.views.containsKey(name)) {
                        screen.views.put(name, new ScreenDepths.ViewDepth(name));
                    }
                    ScreenDepths.ViewDepth entry = screen.views.get(name);
                    ScrollOffset previous = entry.depth;
                    // Keeps the greatest location by the comparator. occurrence grows on every visit,
                    // even when the location is unchanged.
                    if (previous == null || ScreenDepths.DEPTH_ORDER.compare(location, previous) > 0) {
                        entry.depth = location;
                    }
                    entry.occurrence++;
                }
            }
            return VisitResult.Continue;
        }

        @Override
        public SelectorConfig getFilter() {
            return null;
        }

        @Override
        public VisitFlags getFlags() {
            return options;
        }
    }
}

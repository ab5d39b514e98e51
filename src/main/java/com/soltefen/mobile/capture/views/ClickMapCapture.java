/*
 * Decides, for activity, fragment, dialog, click-like and Tilt events, whether to attach a click
 * map, which is the list of visible clickable areas under the event's root view. Captured areas
 * are remembered in scrollSets as pixel ranges keyed by screen name. A screen key with no entry
 * yet, or a click whose scrolled position falls outside every stored range, qualifies. A
 * per-session cap and a random draw then apply unless forceClickmap is set. load() must run first,
 * because enabled, the cap, the chance, the scroll limits and the selector config are only set
 * there.
 */
package com.soltefen.mobile.capture.views;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.soltefen.mobile.events3.FeatureToggle;
import com.soltefen.mobile.events3.ViewMaskingProvider;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSet;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events2.ClickableView;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.ViewVisitor;
import com.soltefen.mobile.viewstack.ServiceLocator;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClickMapCapture extends EventProcessor implements ConfigListener {
	public final FeatureSet features;
	public final ViewMaskingProvider viewProvider;

	/**
	 * Smallest fraction of the screen height a ScrollView must reach for its scroll offset to
	 * count. The default is 0.8.
	 */
	public float minScreenRatio;
	/**
	 * A ScrollView whose first child holds more items than this is not used for scroll offsets.
	 */
	public int maxScrollItems;

	public boolean enabled;
	/**
	 * Counts click maps granted by the random draw. Forced captures skip the draw and never
	 * increase it.
	 */
	public int clickmapCountInSession;
	public int maxClickmapsPerSession;
	public float clickmapCaptureChance;
	public boolean forceClickmap;
	public SelectorConfig clickmapConfig;

	static {
		LoggerFactory.getLogger(ClickMapCapture.class);
	}

	public ViewVisitor traversal;
	/**
	 * Maps a screen key to the [start, end] vertical pixel ranges already mapped under it. Null
	 * and empty names share the "" key.
	 */
	public Map<String, Set<Pair<Integer, Integer>>> scrollSets = new ConcurrentHashMap<>();

	/**
	 * Takes the feature set and masking provider from the locator. The config field is inherited
	 * from EventProcessor.
	 */
	public ClickMapCapture(ServiceLocator config, ViewVisitor view) {
		traversal = view;
		this.config = config;
		features = config.getService(12);
		viewProvider = config.getService(7);
	}

	@Override
	public ProcessResult evaluate(EventInfo event, Trigger trigger) {
		if (trigger == Trigger.Activity || trigger == Trigger.Fragment || trigger == Trigger.Dialog || EventAction.isClickLike(event.action) || event.action == EventAction.Tilt) {
			// Events with a frameCount of 5 pass through without any click-map work.
			if ((event.frameCount == 5)) {
				return ProcessResult.Processed;
			}

			// Tilt empties each range set but keeps its key. Clicks on those screens then qualify
			// again, while repeated screen triggers still do not.
			if (event.action == EventAction.Tilt) {
				// clear all recorded scroll ranges
				for (Set<Pair<Integer, Integer>> set : scrollSets.values()) {
					set.clear();
				}
				return ProcessResult.Processed;
			}

			// This is true only for a screen trigger whose key already has an entry. It is always
			// false for click-like events that come from other triggers.
			boolean haveSeenThisBefore = enabled && ((trigger == Trigger.Fragment && scrollSets.containsKey(nonNullKey(event.fragmentName))) ||
					((trigger == Trigger.Activity && scrollSets.containsKey(nonNullKey(event.activityName))) ||
							(trigger == Trigger.Dialog && scrollSets.containsKey(nonNullKey(dialogKey(event))))));
			boolean shouldCollect = enabled && !haveSeenThisBefore; // don't create duplicate clickmaps for the same activity (unless scrolled and we haven't seen this scroll pos)

			if (shouldCollect && EventAction.isClickLike(event.action)) {
				String key = clickmapKey(event);
				Set<Pair<Integer, Integer>> clickmapScrolls = scrollSets.get(nonNullKey(key));
				// A click on a key with no recorded ranges qualifies at once. Otherwise it
				// qualifies only if the view's top, shifted by the scroll offset, lies outside
				// every range. For example, with range (0, 1920), scrollY 2500 and top 300, the
				// value is 2800, so the click is collected. When scrollOffset gives -1, the click
				// is rejected.
				shouldCollect = (androidx.appcompat.app.m.SdkHelpers.isEmpty(clickmapScrolls));

				if (!shouldCollect) {
					Rect globalBounds = ViewUtils.getGlobalRect(event.view, true);
					int scrollY = scrollOffset(event);
					if (scrollY != -1) {
						int top = (globalBounds.top + scrollY);
						shouldCollect = true;
						for (Pair<Integer, Integer> clickmapScrollSet : clickmapScrolls) {
							if (top >= clickmapScrollSet.first && top <= clickmapScrollSet.second) {
								shouldCollect = false;
								break;
							}
						}
					}
				}
			}

			if (shouldCollect && !forceClickmap) {
				if (clickmapCountInSession >= maxClickmapsPerSession) {
					shouldCollect = false;
				} else {
					// With a chance of 0.1 the threshold is 10 against a draw in [0, 100), so
					// about one event in ten passes. A chance of 0 never passes, and the cap is
					// checked before the draw.
					double randomInterval = clickmapCaptureChance * 100;
					if (randomInterval == 0)
						shouldCollect = false;
					else {
						double random = Math.random() * 100;
						shouldCollect = randomInterval >= random;

						if (shouldCollect) {
							clickmapCountInSession++;
						}
					}
				}
			}

			if (shouldCollect) {
				View topLevel = event.rootView;
				Collection<ClickableView> clickableViews;
				// Serialises traversals that different threads run through the shared traversal
				// visitor on this instance.
				synchronized (this) {
					if (topLevel.getResources() == null) {
						clickableViews = null;
					} else {
						ClickMapCollector collector = new ClickMapCollector(viewProvider, topLevel.getResources().getDisplayMetrics(), clickmapConfig);
						traversal.traverse(topLevel, collector);
						clickableViews = collector.hitAreas;
					}
				}

				// An empty result leaves the event unchanged and records no range, so the same
				// screen can be tried again later.
				if (!androidx.appcompat.app.m.SdkHelpers.isEmpty(clickableViews)) {
					event.clickableViews = clickableViews;
					event.eventType = EventType.clickMap;
					event.clickmapId = UUID.randomUUID();

					int screenHeight = event.rootView.getResources().getDisplayMetrics().heightPixels;
					if (trigger == Trigger.Activity) {
						addScrollRange(event.activityName, 0, screenHeight);
					}

					if (trigger == Trigger.Fragment) {
						addScrollRange(event.fragmentName, 0, screenHeight);
					}

					if (trigger == Trigger.Dialog) {
						addScrollRange(dialogKey(event), 0, screenHeight);
					}

					if (EventAction.isClickLike(event.action)) {
						// Screen triggers record (0, screen height). Clicks record the visible
						// window from the current scroll. With no usable ScrollView, scrollY is
						// -1, so the range becomes (-1, height - 1).
						int scrollY = scrollOffset(event);
						addScrollRange(clickmapKey(event), scrollY, (scrollY + screenHeight));
					}
				}
			}
		}

		return ProcessResult.Processed;
	}

	public final String nonNullKey(String key) {
		return TextUtils.isEmpty(key) ? "" : key;
	}

	/**
	 * Alert actions use the dialog key. Other actions use the fragment name when it is set, or
	 * else the activity name.
	 */
	public final String clickmapKey(EventInfo event) {
		if (event.action == EventAction.Alert) {
			return dialogKey(event);
		}

		if (!TextUtils.isEmpty(event.fragmentName)) {
			return event.fragmentName;
		}

		return event.activityName;
	}

	/**
	 * Dialogs in the same activity are told apart by the string form of their root view.
	 */
	public final String dialogKey(EventInfo event) {
		return event.activityName + ">Dialog>" + event.rootView;
	}

	/**
	 * Returns getScrollY only when the scroll view is still reachable and is a ScrollView. It must
	 * also hold 1 to maxScrollItems items: the children of a ViewGroup first child, or 1
	 * otherwise. Its height must be at least minScreenRatio of the screen height, for example 1600
	 * pixels on a 2000-pixel screen at 0.8. In every other case it returns -1.
	 */
	public final int scrollOffset(EventInfo event) {
		WeakReference<View> ref = event.scrollView;
		View scroll = ref != null ? ref.get() : null;

		ScrollView scrollView = scroll != null && scroll instanceof ScrollView ? (ScrollView) scroll : null;
		if (scrollView != null) {
			int numChildren = scrollView.getChildCount();
			int itemCount = numChildren < 1 ? 0 : (scrollView.getChildAt(0) instanceof ViewGroup ? ((ViewGroup) scrollView.getChildAt(0)).getChildCount() : 1);

			int screenHeight = event.rootView.getResources().getDisplayMetrics().heightPixels;
			if (itemCount > 0) {
				if (scrollView.getHeight() >= ((float) screenHeight * minScreenRatio) && !(itemCount > maxScrollItems)) {
					return scrollView.getScrollY();
				}
			}
		}

		return -1;
	}

	public final void addScrollRange(String validKey, int start, int end) {
		if (!scrollSets.containsKey(nonNullKey(validKey))) {
			scrollSets.put(nonNullKey(validKey), new HashSet<>());
		}
		scrollSets.get(nonNullKey(validKey)).add(new Pair<>(start, end));
	}

	@Override
	public void load(ConfigNode featureNode) {
		// The other settings change only while the feature is enabled. Values kept after disabling
		// go unused, because collection requires enabled.
		enabled = features.isEnabled(FeatureToggle.clickmap);
		ConfigNode clickMapNode = featureNode.getNode("clickmap");
		if (enabled) {
			forceClickmap = clickMapNode.getValue("forceClickmap", Boolean.FALSE).booleanValue();
			maxClickmapsPerSession = clickMapNode.getValue("clickmapsPerSession", 1).intValue();
			clickmapCaptureChance = clickMapNode.getNumber("clickmapCaptureChance", 0.1F).floatValue();

			ConfigNode scrollViewNode = clickMapNode.getNode("scrollView");
			minScreenRatio = scrollViewNode.getNumber("minScreenRatio", 0.8F).floatValue();
			maxScrollItems = scrollViewNode.getNumber("maxNumOfItems", 50).intValue();

			clickmapConfig = SelectorConfig.fromConfig(featureNode);
		}
	}

	@Override
	public String toString() {
		return ClickMapCapture.class.getSimpleName();
	}

	@Override
	public Collection<Integer> getConfigTypes() {
		return ConfigNode.ALL_CONFIG_TYPES;
	}
}

package com.soltefen.mobile.capture.views;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.soltefen.mobile.HybridConfig;
import com.soltefen.mobile.concurrent.UiThreadExecutor;
import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.events.touch.PointerArray;
import com.soltefen.mobile.events.touch.Pointers;
import com.soltefen.mobile.errors.ReportableException;
import com.soltefen.mobile.errors.TaskInterruptedException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.events3.ViewMaskingProvider;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.ViewVisitor;
import com.soltefen.mobile.view.ViewVisitor.ViewVisitorBase;
import com.soltefen.mobile.view.ViewVisitor.VisitResult;
import com.soltefen.mobile.view.tags.ViewTagResolver;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * This processor traverses the view hierarchy and inspects each view (based on its class,
 * resource name and tags) to obtain the view which is the actual target of a touch event like
 * Tap, LongPress or Swipe.
 * For swipes it looks for the view that lies on the swipe path.
 */
public class ClickTargetProcessor extends EventProcessor {


    public static final Logger LOG = LoggerFactory.getLogger(ClickTargetProcessor.class);

    public static final String TAG = ClickTargetProcessor.class.getSimpleName();

    public ClickStrategy fallbackStrategy;

    public HybridConfig hybridConfig;

    public final ViewVisitor viewScanner;

    public final ViewTagResolver tagFilter;

    public final ViewSetTracker viewTracker = new ViewSetTracker();


    /**
     * Runs the traversals on the UI thread.
     */
    public final UiThreadExecutor uiThreadExecutor;

    public ClickTargetProcessor(HybridConfig hybridConfig,
                         ViewVisitor viewScanner,
                         ViewTagResolver tagFilter,
                         ViewMaskingProvider touchSession,
                         UiThreadExecutor uiThreadExecutor) {
        this.hybridConfig = hybridConfig;
        this.viewScanner = viewScanner;
        this.tagFilter = tagFilter;
        this.fallbackStrategy = new      ClickStrategy() {
        };
        this.touchSession = touchSession;
        this.uiThreadExecutor = uiThreadExecutor;
    }

    /**
     * Provides the masking properties of views.
     */
    public ViewMaskingProvider touchSession;

    /**
     * Extracts the target of a gesture operation i.e view where the press/tap hit or a swipe intersect etc.
     * @param evnt      Touch evnt.
     * @param eventInfo Stores results or useful data for extracting target of operation.
     * @return Whether the event should be processed further or discarded.
     */
    @Override
    public ProcessResult evaluate(EventInfo eventInfo, Trigger evnt) throws ReportableException {
        // Triggers other than Touch pass through unchanged with Processed.
        ProcessResult result = ProcessResult.Processed;

        if (Trigger.Touch != evnt) {
            LOG.log('d', "Event does not have view skipping");
            return result;
        }

        View currentAppView = eventInfo.rootView;
        // The touch slop is the radius allowed when matching a single child near the touch point.
        int smallestWidth = eventInfo.touchSlop;
        ViewVisitorBase specificVisitor = null;
        EventAction action = eventInfo.action;
        Pointers  press= eventInfo.startPointers;
        Pointers second = eventInfo.endPointers;
        // A null action throws NullPointerException from this switch. Actions not listed leave
        // specificVisitor null.
        switch (action) {
            case Tap:
            case LongPress:
               // Tap-like actions use only the first pointer. Swipes use endPointers as the end
               // of the path.
               specificVisitor = new CoordinateViewFinder(((PointerArray)press).touchX, ((PointerArray)press).touchY, currentAppView, smallestWidth);
                break;
            case Scroll:
            case Swipe:
                specificVisitor = new ScrollableViewFinder(((PointerArray)press).touchX, ((PointerArray)press).touchY, ((PointerArray)second).touchX, ((PointerArray)second).touchY);
                break;
        }
        // The views are laid out and drawn on the UI thread, and a traversal beside that reads
        // positions caught half way and misses the view under the finger. So the traversal runs
        // there, and takes the view set it found from the tracker there, one event after another.
        final View root = currentAppView;
        final ViewVisitorBase visitor = specificVisitor;
        final Pair<View, Map<String, Object>>[] found = new Pair[1];
        try {
            uiThreadExecutor.runOnUiAndWait(new UiThreadExecutor.UiAction() {
                @Override
                public void execute() {
                    viewScanner.traverse(root, visitor);

                    // Take the view set found by the traversal and reset the tracker.
                    View tmpView = viewTracker.lastView;
                    // The tracker is a field of this processor, so it is cleared after each
                    // traversal. Otherwise the next event would inherit a stale view. Resetting
                    // depth makes the next event count from 1.
                    viewTracker.lastView = null;
                    Map<String, Object> extrasCopy = viewTracker.extras;
                    viewTracker.extras = null;
                    viewTracker.depth = 0;
                    found[0] = new Pair<>(tmpView, extrasCopy);
                }
            }, 10L);
        } catch (TaskInterruptedException e) {
            throw new ReportableException(String.format("Traversal for event %s aborted", eventInfo));
        }
        Pair<View, Map<String, Object>> viewSet = found[0];

        // If no visitor recorded a view, the event fails with ReportableException.
        if (null == viewSet || null == viewSet.first) {

            throw new ReportableException(String.format("No view associated with last event %s", eventInfo));
        }

        if (LOG.isEnabled()) {
            LOG.log('i',"User clicked on  %s", viewSet.first.getClass().getSimpleName());
        }

        eventInfo.view = viewSet.first;
        Map<String, Object> extras = viewSet.second;
        // Tracker extras overwrite any keys of the same name already in eventInfo.extras.
        if (null != extras && !extras.isEmpty()) {
            if (null == eventInfo.extras) {
                eventInfo.extras = new HashMap<String, Object>();
            }

            eventInfo.extras.putAll(extras);
        }

        // Only the coordinate finder supplies a scroll parent; for swipes the field is left as it
        // was.
        if (specificVisitor instanceof CoordinateViewFinder) {
            eventInfo.scrollParent = ((CoordinateViewFinder)specificVisitor).scrollParent;
        }

        // Process hybrid mobile apps.

        if (viewSet.first instanceof WebView
                && hybridConfig.webViewHashes.contains(Integer.valueOf(viewSet.first.hashCode()))){
            // Only WebViews whose hashCode is in webViewHashes count as hybrid. Sensitive ones
            // discard the event, and the rest are also handled natively.
            if (touchSession.findViewProperty(viewSet.first).sensitive){
                LOG.log('i',"Discard event in hybrid mode for sensitive WebView event=%s triggerMethod=%s", eventInfo, evnt);
                result = ProcessResult.Discard;
            }else {
                LOG.log('d',"View is unmasked, handling it from native side as well as hybrid");
            }
        }
        return result;
    }

    public interface ClickStrategy {
    }

    /**
     * Maintains tracking information of views found in the view hierarchy.
     */
    public class ViewSetTracker {

        public View lastView;
        public int depth = 0;
        public Map<String, Object> extras;

        /**
         * Maintains the last set of associated view with last recorded event.
         * @param action    Type of action.
         * @param viewSet   The view type.
         * @param view      View found on the evnt coordinate.
         */
        public void record(String action, String viewSet, View view) {
            // Each call replaces the previous view, so the last view recorded during the traversal
            // wins. depth counts record calls, not tree levels: three calls give depth 3.
            lastView = view;

            int viewLevel = ++depth;
            extras = new HashMap<>();
            extras.put("event", action);
            extras.put("viewSet", viewSet);
            extras.put("depth", viewLevel);
            extras.put("viewClass", view.getClass().getSimpleName());
            }
    }

    /**
     * This {@link ViewVisitorBase} implementation finds the view for a coordinate point.
     */
    public class CoordinateViewFinder extends ViewVisitorBase {
        public WeakReference<View> scrollParent;
        public float touchX;
        public float touchY;
        public Rect viewBounds;
        public Rect tapBounds = new Rect();
        public int touchSlop;

        public CoordinateViewFinder(float touchX, float touchY, View rootView, int touchSlop) {
            this.touchX = touchX;
            this.touchY = touchY;
            // Root bounds serve as the reference size for the leaf heuristic below.
            viewBounds = ViewUtils.getScreenBounds(rootView);
            this.touchSlop = touchSlop;
        }

        /**
         * Direct Traversal.
         *
         * @param view Current view.
         * @return {@link VisitResult}
         */

        @Override
        public VisitResult visitView(View view) {
            boolean shouldTraverse = true;

            if (null == view) {
                // This should never happen. This is just a safety check.
                return VisitResult.Stop;
            }
            // An invisible view, or one not under the touch point, skips its whole subtree.
            boolean isTouchWithinViewBounds = (view.getVisibility() == View.VISIBLE);
            tapBounds = ViewUtils.getScreenBounds(view);
            // The touch point is truncated to int, and Rect.contains excludes the right and bottom
            // edges.
            isTouchWithinViewBounds &= tapBounds.contains((int) touchX, (int) touchY);

            if (isTouchWithinViewBounds) {
                // Only the first scrollable group met under the touch is kept as scroll parent.
                if (null == scrollParent && view instanceof ViewGroup) {
                    boolean scrollable = false;
                    if (view instanceof ScrollView) {
                        scrollable = true;
                    } else {
                        scrollable = ViewUtils.isScrollContainer((ViewGroup)view);
                    }

                    if (scrollable) {
                        scrollParent = new WeakReference<>(view);
                    }
                }
                boolean isLabel = tagFilter.hasTag(view);

                if (isLabel) {
                    // A tagged view ends the traversal.
                    viewTracker.record("coordinateView", "viewTag", view);
                    return VisitResult.Stop;
                } else if (view instanceof ViewGroup) {
                    if (view instanceof WebView) {
                        // Stop traversing so the view tracker keeps the web view.
                        viewTracker.record("coordinateView", "viewWebView", view);
                        return VisitResult.Stop;
                    } else {
                        // Use the view itself as long as it has a resource entry name and is clickable.
                        String contentDescription = ViewUtils.getResourceEntryName(view);
                        // A clickable group with a resource entry name is recorded, but traversal
                        // continues so a deeper match can replace it.
                        if (view.isClickable() && !TextUtils.isEmpty(contentDescription)) {
                            viewTracker.record("coordinateView", "viewFunctional", view);
                            return VisitResult.Continue;
                        }
                        // A view group with a single child: the child is the target if it is
                        // within touch slop of the touch point.
                        ViewGroup withSingleChild = (ViewGroup) view;
                        // This applies only when the single child is not itself a group.
                        if (withSingleChild.getChildCount() == 1 && !(withSingleChild.getChildAt(0) instanceof ViewGroup)) {
                            View singleChildView = withSingleChild.getChildAt(0);
                            boolean visible = singleChildView.getVisibility() == View.VISIBLE;
                            if (visible) {
                                Rect childViewBounds = ViewUtils.getScreenBounds(singleChildView);
                                // closest child bound rectangle point to the touch point for this view.
                                float x = touchX < childViewBounds.left ? childViewBounds.left : touchX > childViewBounds.right ? childViewBounds.right : touchX;
                                float y = touchY < childViewBounds.top ? childViewBounds.top : touchY > childViewBounds.bottom ? childViewBounds.bottom : touchY;

                                // Check if the distance is actually within error bound.
                                float dX = x - touchX;
                                float dY = y - touchY;
                                float dYDx = (dX * dX) + (dY * dY);

                                // Squared distances avoid a square root. With dX=10, dY=0 and
                                // touchSlop=16, 100 <= 256, so the child is recorded.
                                boolean shouldIntersect = dYDx <= (touchSlop * touchSlop);
                                if (shouldIntersect) {
                                    viewTracker.record("coordinateView", "childViewIntersects", singleChildView);
                                }
                            }
                        }
                    }
                } else {
                    // A leaf under the touch point is always recorded before the size test.
                    viewTracker.record("coordinateView", "tapViewSet", view);
                    // Keep traversing only while the view is large compared to the root view.
                    int childHeight = tapBounds.bottom - tapBounds.top;
                    int incumbent = viewBounds.bottom - viewBounds.top;

                    // Traversal continues only if the leaf is taller than half the root and its
                    // right edge lies past half the root's width. In a 1080x1920 root that means
                    // height > 960 and right offset > 540. Otherwise Stop keeps this leaf.
                    shouldTraverse = (incumbent / 2) < childHeight;

                    if (shouldTraverse) {
                        int childRightOffset = tapBounds.right - viewBounds.left;
                        incumbent = viewBounds.right - viewBounds.left;

                        shouldTraverse = (incumbent / 2) < childRightOffset;
                    }
                }
            } else {
                // The view is not visible or not under the touch point, we can skip sub tree.
                return VisitResult.IgnoreChildren;
            }

            // Stop here ends the entire traversal, not just this subtree.
            return shouldTraverse ? VisitResult.Continue : VisitResult.Stop;
        }
    }

    /**
     * This {@link ViewVisitorBase} implementation finds the view which lies on the
     * swipe path of the swipe gesture.
     */
    public class ScrollableViewFinder extends ViewVisitorBase {
        public Rect bounds = new Rect();
        public float touchX;
        public float touchY;

        public float probeX;
        public float probeY;

        /**
         * Views are located by the start point; the end point is only used to check non-group
         * framework views.
         */
        public ScrollableViewFinder(float touchStartX, float touchStartY, float touchEndX, float touchEndY) {
            this.touchX = touchStartX;
            this.touchY = touchStartY;
            probeX = touchEndX;
            probeY = touchEndY;
        }

        /**
         * Direct Traversal.
         *
         * @param view Current view.
         * @return {@link VisitResult}
         */

        @Override
        public VisitResult visitView(View view) {
            if (null == view) {
                return VisitResult.Stop;
            }

            if ((view.getVisibility() != View.VISIBLE)) {
                return VisitResult.IgnoreChildren;
            }

            bounds = ViewUtils.getScreenBounds(view);
            // Containment is tested against the start point only.
            if (bounds.contains((int) touchX, (int) touchY)) {
                if (view instanceof WebView) {
                    // Stop view traversal to allow view tracker access the web view.
                    viewTracker.record("scrollableView", "viewWebView", view);
                    return VisitResult.Stop;
                }

                boolean mightHaveChildren = view instanceof ViewGroup;

                if (mightHaveChildren) {

                    // Any view group other than a plain frame, linear or relative layout is recorded.
                    Class<?> viewClass = view.getClass();
                    // The class comparison is exact, so subclasses of these three layouts are
                    // recorded as unique groups.
                    if (FrameLayout.class != viewClass && LinearLayout.class != viewClass
                            && RelativeLayout.class != viewClass) {


                        viewTracker.record("scrollableView", "uniqueViewGroup", view);
                        return VisitResult.Continue;
                    }
                }


                // Views whose class name contains "android." are not recorded as unique groups.
                // Plain layouts fall through to here and continue unrecorded.
                if (view.getClass().getName().contains("android.")) {
                    boolean shouldIntercept = viewTracker.lastView == null;
                    // A framework leaf is recorded only when nothing has been recorded yet and it
                    // also contains the swipe end point.
                    if (shouldIntercept && !mightHaveChildren) {

                        shouldIntercept &= bounds.contains((int) probeX, (int) probeY);
                        if (shouldIntercept) {
                            // This view is within the swipe touch line path, lets make note of it.
                            viewTracker.record("scrollableView", "nonScrollableView", view);
                            return VisitResult.Continue;
                        }
                    }

                    return VisitResult.Continue;
                }


                // Views from other packages are recorded, so the deepest such view under the start
                // point wins.
                viewTracker.record("scrollableView", "uniqueViewGroup", view);
                return VisitResult.Continue;
            }

            return VisitResult.IgnoreChildren;
        }
    }


    @Override
    public String toString() {
        return TAG;
    }
}

/*
 * Attaches a ViewInfo description to user events as one step of event processing. evaluate chooses
 * the path by trigger ordinal: ordinals 0 and 5 describe event.view through buildViewInfo, and
 * ordinal 7 with an Alert action walks the dialog root with a DialogViewVisitor to find a title
 * and fallback text. buildViewInfo uses a SelectorViewVisitor to build id/class and tag paths,
 * then asks the masking provider for the view's ViewConfig. That config decides masking, exclusion
 * and the touch point. Without a config no ViewInfo is made and the event is discarded.
 */
package com.soltefen.mobile.capture.views;

import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.NavigableMap;
import java.util.TreeMap;

import com.soltefen.mobile.ViewConfig;
import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.events3.MaskingManager;
import com.soltefen.mobile.events3.SensitiveScreenRules;
import com.soltefen.mobile.events3.ViewMaskingProvider;
import com.soltefen.mobile.payload.ScrollOffset;
import com.soltefen.mobile.view.ViewInfo;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.ViewVisitor;
import com.soltefen.mobile.view.ViewVisitor.ViewVisitorBase;
import com.soltefen.mobile.view.ViewVisitor.VisitFlags;
import com.soltefen.mobile.view.ViewVisitor.VisitResult;
import com.soltefen.mobile.view.tags.ViewTagResolver;
import com.soltefen.mobile.viewstack.ServiceLocator;

public class ViewInfoCreator extends EventProcessor {
    public static final Logger LOG = LoggerFactory.getLogger(ViewInfoCreator.class);

    public static final String TAG = ViewInfoCreator.class.getSimpleName();

    public ViewVisitor selectorTraverser;
    public ViewVisitor dialogTraverser;
    public ViewTagResolver viewTagger;
    public final ViewMaskingProvider maskingProvider;
    public boolean useContentDescriptions;

    public ViewInfoCreator(ServiceLocator locator, ViewVisitor selectorTraverser, ViewVisitor dialogTraverser, boolean useContentDescriptions) {
        maskingProvider = locator.getService(7);
        this.selectorTraverser = selectorTraverser;
        this.dialogTraverser = dialogTraverser;
        // The locator is also kept as the inherited config, which buildViewInfo passes to every
        // SelectorViewVisitor it creates.
        config = locator;
        viewTagger = locator.getService(16);
        this.useContentDescriptions = useContentDescriptions;
    }

    @Override
    public ProcessResult evaluate(EventInfo event, Trigger trigger) {
        ViewInfo viewInfo = null;
        // Only ordinal 0 passes isTouchEvent as true. That enables the clickable-view reset in
        // SelectorViewVisitor and the touch-point change for sensitive views.
        switch (trigger.ordinal()) {
            case 0:
                View view = event.view;

                if (view != null) {
                    viewInfo = buildViewInfo(view, event, true);
                }

                break;
            case 5:
                view = event.view;
                if (view != null) {
                    viewInfo = buildViewInfo(view, event, false);
                }
                break;
            case 7:
                // Non-Alert events on this trigger leave viewInfo null and are discarded below.
                if (event.action == EventAction.Alert) {
                    DialogViewVisitor dialogVisitor;
                    if (TextUtils.isEmpty(event.secondLabel)) {
                        dialogVisitor = new DialogViewVisitor(event.label);
                    } else
                        dialogVisitor = new DialogViewVisitor(event.label, event.secondLabel);
                    view = event.rootView;

                    // The traversal fills the visitor's dialogTitle, textByPosition and
                    // hasHiddenText.
                    dialogTraverser.traverse(view, dialogVisitor);
                    // dialog title is defined as the first view inside the dialog with text
                    // or if only one view was found with text, this is the fallback text for the dialog.
                    dialogVisitor.finalizeDialogText();

                    String dialogTitle = TextUtils.isEmpty(dialogVisitor.dialogTitle) ? null : dialogVisitor.dialogTitle.toString();

                    dialogVisitor.finalizeDialogText();
                    String fallbackDialogText = null;

                    // Fallback text is kept only when exactly one text remains after the title is
                    // taken. For example, a dialog with no DialogTitle view and texts at y=100 and
                    // y=300 gets the first as title and the second as fallback.
                    if (dialogVisitor.textByPosition.size() == 1) {
                            fallbackDialogText = dialogVisitor.textByPosition.firstEntry().getValue().toString();
                    }
                    dialogTitle = (null != dialogTitle) ?  dialogTitle.toString() : null;
                    fallbackDialogText = (null != fallbackDialogText) ?  fallbackDialogText.toString() : null;
                    // ViewInfo object is created with default values for all attributes except for dialogTitle and dialogText
                    viewInfo = new ViewInfo(Dialog.class, null, -1, dialogTitle, fallbackDialogText, null, null, null, null, false, false, false, false, false, false, null, null, 1.0f, true, null, null,-1,0,0, null);
                }
                break;
            default:
                LOG.log('d', "ViewInfo should not be created for trigger methods %s", trigger);
                // Other triggers return Processed without a ViewInfo, so they pass on unchanged
                // instead of being discarded.
                return ProcessResult.Processed;
        }
        // Only ordinals 0, 5 and 7 reach this point. A null here means there was no view, no
        // ViewConfig, or a non-Alert dialog event.
        if (viewInfo == null) {
            return ProcessResult.Discard;
        }
        else {
            event.viewInfo = viewInfo;
            // The guard skips building the ViewInfo string when logging is off.
            if (LOG.isEnabled()) {
                LOG.log('i', viewInfo.toString());
            }
            return ProcessResult.Processed;
        }
    }


    /**
     * @param view           - the view
     * @param event          - the user action which lead to the creation of the ViewInfo
     * @return ViewInfo for a specific view
     */
    public ViewInfo buildViewInfo(View view, EventInfo event, boolean isTouchEvent) {

        if (view == null) {
            LOG.log('w', "No view associated with latest user action, ViewInfo processing skipped");
            return null;
        }

        // An empty description is replaced by the nearest ancestor's description only when
        // useContentDescriptions is set. Otherwise the view's own value, even if empty or null, is
        // kept.
        CharSequence contentDescription = TextUtils.isEmpty(view.getContentDescription()) && useContentDescriptions ? findContentDescription(view, 0) : view.getContentDescription();
        String resourceName = ViewUtils.getResourceEntryName(view);

        // Get the view ID
        SelectorViewVisitor selector = new SelectorViewVisitor(isTouchEvent, maskingProvider, config);
        selectorTraverser.traverse(view, selector);
        String id = selector.idClassFilter.buildPath();
        String tag = selector.tagFilter.buildPath();
        boolean hasSensitiveChild = selector.hasSensitiveChild;

        // If the view at touch was not found, we search the view hierarchy for the parent selectable view
        if (isTouchEvent && TextUtils.isEmpty(id)) {
            // The retry uses a visitor without the clickable-view reset, so no part of the path
            // gathered is dropped.
            selector = new SelectorViewVisitor(false, maskingProvider, config);
            selectorTraverser.traverse(view, selector);
            id = selector.idClassFilter.buildPath();
            tag = selector.tagFilter.buildPath();
            hasSensitiveChild = selector.hasSensitiveChild;
        }

        // The pair holds a weak reference to the view the config matched, plus that ViewConfig. A
        // null pair or config leads to the else branch at the end, which returns null.
        final Pair<WeakReference<View>, ViewConfig> flags = maskingProvider.findViewWithLabel(view, id);
        ViewConfig viewConfig = (flags != null) ? flags.second : null;

        if (viewConfig != null) {
            // Only touches on sensitive views have their recorded touch point replaced.
            if (isTouchEvent && viewConfig.sensitive) {
                View actionView = flags.first.get();
                Point point;
                if (actionView == null) {
                    LOG.log('d', "bad params on applyTouchSensitivity, visibilityFlags=%s, view=%s", viewConfig, actionView);
                    // If the matched view has been garbage-collected, the touch point is set to
                    // (-2, -2).
                    point = new Point(-2, -2);
                    event.touchPoint = point;
                } else {
                    // Touch modes other than ordinals 0 and 1 leave the touch point unchanged.
                    switch (viewConfig.touchMode.ordinal()) {
                        case 0:
                            // set touch point at the view center
                            int[] location = new int[2];
                            actionView.getLocationOnScreen(location);
                            // For example, a 50x40 view whose top-left is at screen (100, 200)
                            // gives the touch point (125, 220).
                            event.touchPoint = new Point(actionView.getWidth() / 2 + location[0], actionView.getHeight() / 2 + location[1]);
                            break;
                        case 1:
                            // set touch point to the default point
                            point = EventInfo.defaultPoint;
                            event.touchPoint = point;
                            break;
                    }
                }
            }
            // A sensitive view is masked unless it both has a sensitive child and is input-safe.
            // With sensitive, hasSensitiveChild and inputSafe all true the result is false. If
            // either of the last two is false the result is true.
            boolean maskData = (viewConfig.sensitive && (!hasSensitiveChild || !viewConfig.inputSafe));
            boolean excludeView = viewConfig.isExcluded();

            // Masking replaces only these four strings. The class, hash code, bounds and
            // viewTagger tag are still reported.
            if (viewConfig.masked) {
                contentDescription = "*****";
                resourceName = "*****";
                id = "*****";
                tag = "*****";
            }

            // The class and hash code come from the event's view, not from the view the ViewConfig
            // was matched on.
            Class actionViewClass = view.getClass();
            int hashCode = view.hashCode();

            String viewTag = null != viewTagger ? viewTagger.getTag(view) : null;

            Rect boundingRectangle = ViewUtils.getScreenBounds(view);

            // check whether view is a text view
            CharSequence text = null;
            CharSequence hint = null;
            String inputText = null;
            if (view instanceof TextView) {
                LOG.log('d', "View is a TextView");

                TextView textView = (TextView) view;
                text = textView.getText();
                hint = textView.getHint();
                int type = textView.getInputType();
                // An input type carrying either password variation forces masking even when the
                // ViewConfig does not ask for it.
                maskData = maskData || (type & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                        (type & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            }
            // Progress stays -1 for views that are not progress bars and when reading the progress
            // throws.
            int progress = -1;
            if (view instanceof ProgressBar){
                try {
                   progress = ((ProgressBar)view).getProgress();
                } catch (Exception e) {
                    LOG.logException('e', "Exception when trying to extract progress from progress bar %s", e, view);
                    progress = -1;
                }
            }
            // Exclusion wins over sensitivity, so the two flags are never both true. maskData
            // keeps its own value, so an excluded view's text is still withheld when maskData is
            // set.
            boolean isSensitive = excludeView ? false : maskData;
            excludeView = isSensitive ? false : excludeView;
            boolean isChecked = false;
            if (view instanceof CompoundButton) {
                LOG.log('d', "view is CompoundButton");
                isChecked = ((CompoundButton) view).isChecked();
            }
            String selectionRailValue = null; // Unused.
            String maskedText = null;
            // Masked views get a null input text. Unmasked edit fields report their hint instead
            // of the typed text, and other views report their text.
            if (maskData) {
                inputText = maskedText;
            } else {
                // skip setting the action text for a sensitive input
                // in case of edit fields, populate editText with the hint value if exists

                if (EditText.class.isAssignableFrom(actionViewClass)) {
                    if (!TextUtils.isEmpty(hint)) {
                        inputText = hint.toString();
                    }
                } else if (!TextUtils.isEmpty(text))
                    inputText = text.toString();
            }
            ViewInfo viewInfo;
            // A hash code of 0 is reported as -1. The raw text is passed only when not masked,
            // while the hint is passed either way.
            viewInfo = new ViewInfo(actionViewClass,
                    resourceName,
                    hashCode != 0 ? hashCode : -1,
                    null != text && !maskData ? text.toString() : null,
                    null != contentDescription ? contentDescription.toString() : null, null != hint ? hint.toString() : null,
                    inputText,
                    viewTag,
                    boundingRectangle,
                    isChecked,
                    isSensitive,//isSensitive
                    excludeView,
                    false,
                    false,
                    false,
                    id, tag,
                    1.0f, true, null, null,progress, 0,0, selectionRailValue);

            return viewInfo;
        }
        else {
            LOG.log('w', "No view associated with latest user action, ViewInfo processing skipped");
            return null;
        }
    }

    /**
     * Visits views and pushes each one into two path builders, one over id then class name and one
     * over the configured tag selectors. It also records whether any visited view has a sensitive
     * child.
     */
    public static class SelectorViewVisitor extends ViewVisitorBase {
        public final boolean includeHidden;
        public final ViewMaskingProvider maskingProvider;
        public boolean rootFound = false;
        public final ViewPathBuilder tagFilter;
        public final ViewPathBuilder idClassFilter;
        public boolean hasSensitiveChild = false;

        public SelectorViewVisitor(boolean includeHidden, ViewMaskingProvider maskingProvider, ServiceLocator services) {
            this.includeHidden = includeHidden;
            this.maskingProvider = maskingProvider;
            SelectorConfig selectorsByPriority =  new SelectorConfig(Integer.MAX_VALUE, Arrays.asList("id", "class_name"));
            this.idClassFilter = new ViewPathBuilder(false, false, true, selectorsByPriority);

            SelectorConfig cfg = SelectorConfig.fromConfig(services.getService(11));
            this.tagFilter = new ViewPathBuilder(false,false,true,cfg);
        }

        @Override
        public VisitResult visitView(View view) {
            ViewParent parent = view.getParent();
            // A view with no ViewGroup parent, or one that is its own parent, ends the walk before
            // it is added to the paths.
            if (parent == null || !(parent instanceof ViewGroup) || view == parent) {
                ViewInfoCreator.LOG.log('d', "SelectorViewVisitor: stopping traversal on view %s", view);
                return VisitResult.Stop;
            }
            boolean isClickable = ViewUtils.isClickable(view);
            // With includeHidden set, the paths gathered before the first clickable view are
            // cleared so that they start at that view. This happens at most once per visitor.
            if (!rootFound && includeHidden && isClickable) {
                rootFound = true;
                // reset the path constructed so far
                idClassFilter.clear();
                tagFilter.clear();
            }
            // check if view has sensitiveChild in hierarchy
            if (maskingProvider.getViewProperty(view,null, false).sensitiveChild) {
                // The flag is never reset: once any visited view reports a sensitive child, it
                // stays true.
                hasSensitiveChild = true;
            }
            idClassFilter.pushView(view);
            tagFilter.pushView(view);
            return VisitResult.Continue;
        }
    }

    @Override
    public String toString() {
        return TAG;
    }

    /**
     * Climbs ancestors until one has a non-empty description. Starting at depth 0, it inspects at
     * most four ancestors and returns the fourth one's description even if that is empty. It
     * returns null when it reaches a parent that is not a ViewGroup.
     */
    public final CharSequence findContentDescription(View view, int depth) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            if (TextUtils.isEmpty(group.getContentDescription()) && depth < 3)
                return findContentDescription(group, depth + 1);
            else
                return group.getContentDescription();
        }
        return null;
    }

    /**
     * Collects dialog text during a traversal. A TextView whose simple class name is DialogTitle
     * becomes the title, and other non-empty texts are stored by their on-screen y coordinate for
     * finalizeDialogText to settle.
     */
    public class DialogViewVisitor implements ViewVisitor.ViewCallback {
        public final SensitiveScreenRules filter;
        public final boolean isSensitive;
        public CharSequence dialogTitle;
        public NavigableMap<Integer, CharSequence> textByPosition = new TreeMap<>();
        public boolean hasHiddenText = false;

        /**
         * With two labels, the rules found for both are merged. The dialog counts as sensitive
         * when the rules hold any patterns or names, and getFlags passes that to the traversal.
         */
        public DialogViewVisitor(String pattern, String pattern2) {
            filter = SensitiveScreenRules.merge(maskingProvider.getPattern(pattern), maskingProvider.getPattern(pattern2));
            isSensitive = filter.hasPatterns || filter.hasNames;
        }

        public DialogViewVisitor(String pattern) {
            filter = maskingProvider.getPattern(pattern);
            isSensitive = filter.hasPatterns || filter.hasNames;
        }

        @Override
        public VisitFlags getFlags() {
            return  new VisitFlags(isSensitive, false);
        }

        @Override
        public VisitResult onVisit(String uniqueVisitId, String classDescription, View view,ScrollOffset p) {
            boolean isVisible =  view.getVisibility() == View.VISIBLE;
            boolean isButton = view instanceof Button;
            ViewConfig filteringDecision = filter.match(MaskingManager.toViewInfo(view, uniqueVisitId, MaskingManager.fallbackConfig, true), view.getClass());
            // Sensitive, invisible and Button views are skipped together with their subtrees. Only
            // a sensitive match records that text was hidden.
            if (filteringDecision.sensitive || !isVisible || isButton) {
                ViewInfoCreator.LOG.log('d', "DialogViewVisitor: skipping view %s", view);
                if (filteringDecision.sensitive) {
                    hasHiddenText = true;
                }
                return VisitResult.IgnoreChildren;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                // The DialogTitle check comes before the empty check. An empty DialogTitle
                // therefore still sets dialogTitle, which stops finalizeDialogText from taking the
                // topmost text.
                if (view.getClass().getSimpleName().equals("DialogTitle")) {
                    dialogTitle = text;
                } else if (!TextUtils.isEmpty(text)) {
                    int[] coordinates = new int[2];
                    view.getLocationOnScreen(coordinates);
                    // Texts are keyed only by y, so a later text at the same height replaces an
                    // earlier one.
                    textByPosition.put(coordinates[1] , text);
                }
            }
            return VisitResult.Continue;
        }

        @Override
        public SelectorConfig getFilter() {
            return null;
        }

        /**
         * When no DialogTitle was seen, takes the topmost stored text as title and removes it from
         * the map. A title that is still empty becomes ***** when some view was hidden as
         * sensitive. For example, an empty DialogTitle plus one hidden view yields *****.
         */
        public final void finalizeDialogText(){
            if(dialogTitle == null && ! textByPosition.isEmpty()) {
                dialogTitle = textByPosition.pollFirstEntry().getValue();
            }
            if(TextUtils.isEmpty(dialogTitle) && hasHiddenText) {
                dialogTitle = "*****";
            }
        }
    }
}

/*
 * Turns captured user and screen events into JSON gesture descriptions and stores each one on its
 * event as the payload. evaluate is the entry point. Payload triggers pass through untouched, and
 * debug triggers get a small JSON record of the id, the timestamp, the messages and earlier
 * events. Every other trigger goes to buildDescription, which chooses its fields by trigger kind.
 * The shared firstTapPending flag is raised by each activity or fragment trigger and cleared by
 * the next click-like view gesture, so only that gesture is marked as the first tap. Static tables
 * map classes to display labels and to the ordered attributes searched for a description.
 */
package com.soltefen.mobile.capture.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.events2.TextInfo;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.GestureEvent;
import com.soltefen.mobile.payload.JsonPayload;
import com.soltefen.mobile.payload.ScreenDepths;
import com.soltefen.mobile.payload.model.JsonSerializable;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.view.TypeMap;
import com.soltefen.mobile.view.ViewInfo;
import com.soltefen.mobile.webview.event.DomEvent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventDescriptionFactory extends EventProcessor {
    public static final Logger LOG = LoggerFactory.getLogger(EventDescriptionFactory.class);
    /**
     * Display label for each view or screen class. A class with no label, or an empty one, is
     * reported by its simple name in buildDescription.
     */
    public static TypeMap<String> labelByClass;
    /**
     * Attribute order used when attributesByClass has no entry for the view class. The first
     * non-empty value found becomes the description.
     */
    public static List<Attribute> defaultAttributes;
    public static TypeMap<List<Attribute>> attributesByClass;
    static {
        labelByClass = new TypeMap<>();
        labelByClass.put(TextView.class, "Label");
        labelByClass.put(EditText.class, "Input");
        labelByClass.put(Button.class, "Button");
        labelByClass.put(CompoundButton.class, "CheckBox");
        labelByClass.put(RadioButton.class, "RadioButton");
        labelByClass.put(DatePicker.class, "DateSelector");
        labelByClass.put(Activity.class, "Activity");
        labelByClass.put(Dialog.class, "AlertDialog");
        labelByClass.put(WebView.class, "WebView");
        labelByClass.put(ImageView.class, "ImageView");
        defaultAttributes = new ArrayList<>(Arrays.asList(Attribute.Tag, Attribute.Text, Attribute.ContentDescription, Attribute.Id, Attribute.Class));
        attributesByClass = new TypeMap<>();

        attributesByClass.put(TextView.class, new ArrayList<>(Arrays.asList(Attribute.Tag, Attribute.Text, Attribute.ContentDescription, Attribute.Id, Attribute.Class)));
        // Checkable views try Id before Text, so a checkbox with an id and no tag is described by
        // its id.
        attributesByClass.put(CompoundButton.class, new ArrayList<>(Arrays.asList(Attribute.Tag, Attribute.Id, Attribute.Text, Attribute.Class)));
        // Edit fields search the hint and not the typed text, because Text is not in this list.
        attributesByClass.put(EditText.class, new ArrayList<>(Arrays.asList(Attribute.Tag, Attribute.Hint, Attribute.ContentDescription, Attribute.Id, Attribute.Class)));
        attributesByClass.put(DomEvent.class, new ArrayList<>(Arrays.asList(Attribute.Tag, Attribute.ContentDescription)));
        attributesByClass.put(Dialog.class, new ArrayList<>(Arrays.asList(Attribute.Tag, Attribute.ContentDescription, Attribute.Text)));
    }

    public static final String TAG = EventDescriptionFactory.class.getSimpleName();
    /**
     * Shared with the creator of this factory. True means the next click-like view gesture is the
     * first tap after a screen or fragment change.
     */
    public final AtomicBoolean firstTapPending;

    public EventDescriptionFactory(AtomicBoolean firstTap) {
        firstTapPending = firstTap;
    }

    @Override
    public ProcessResult evaluate(EventInfo eventInfo, EventTriggers.Trigger trigger) {
        // Payload triggers are accepted without building anything, and the first-tap flag is left
        // unchanged.
        if (EventTriggers.Trigger.PayLoad == trigger) {
            return ProcessResult.Processed;
        } else if (Trigger.Activity == trigger || Trigger.Fragment == trigger) {
            // A screen or fragment change re-arms the first-tap flag, and processing continues so
            // that the change itself is also described.
            firstTapPending.set(true);
        }

        JsonSerializable eventDescription;

        if (trigger == Trigger.Debug) {
            JSONObject details = new JSONObject();
            JsonUtils.safePutObject(details, "id", eventInfo.eventId);
            JsonUtils.safePutObject(details, "timestamp", eventInfo.timestamp);
            String message = eventInfo.message;
            if (!TextUtils.isEmpty(message)) {
                JsonUtils.safePutObject(details, "message", message);
            }
            String errorMessage = eventInfo.errorMessage;
            if (!TextUtils.isEmpty(errorMessage)) {
                JsonUtils.safePutObject(details, "errorMessage", errorMessage);
            }
            // Each earlier event map becomes one JSON object. The prev key is added only when at
            // least one such event exists.
            Collection<Map<String, Object>> previous = eventInfo.prevEvents;
            JSONArray array = new JSONArray();
            for(Map<String, Object> prev : previous) {
                JSONObject event = new JSONObject(prev);
                array.put(event);
            }
            if (array.length() > 0 ) {
                JsonUtils.safePutObject(details, "prev", array);
            }
            eventDescription = new JsonPayload(details, null);
        } else {
            eventDescription = buildDescription(trigger, eventInfo);
        }

        // buildDescription returns null for touch, view and dialog triggers that have no view
        // info.
        if (null == eventDescription) {
            LOG.log('w', "Could not build a ViewDescription for " + eventInfo.viewInfo);
            return ProcessResult.Discard;
        }

        // Skips building the log line when logging is disabled.
        if (LOG.isEnabled()) {
            LOG.log('i', "event %s", eventDescription);
        }
        eventInfo.payload = eventDescription;
        return ProcessResult.Processed;
    }

    /**
     * Splits the sensitive text entries. Each entry not marked for rendering has its text added to
     * the returned list and is removed from the given collection, while rendered entries stay
     * behind. For example, entries A (rendered) and B (not rendered) leave A in the input and
     * return [B]. An empty input returns null, so setViewContent then receives null.
     */
    public final Collection<String> extractNames(Collection<TextInfo> sensitiveViews) {
        if (androidx.appcompat.app.m.SdkHelpers.isEmpty(sensitiveViews)) {
            return null;
        }
        Collection<String> sensitiveNames = new ArrayList<>(sensitiveViews.size());
        Iterator<TextInfo> itr = sensitiveViews.iterator();
        while (itr.hasNext()) {
            TextInfo rtv = itr.next();
            if (!rtv.isRender) {
                sensitiveNames.add(rtv.text);
                // non-rendered text is reported by name and removed from the collection
                itr.remove();
            }
        }
        return sensitiveNames;
    }

    /**
     * Builds the gesture description for one trigger. Touch, View and Dialog use their own builder
     * and return from inside their case, or return null when there is no view info. Screen, tilt,
     * background, key and web triggers fill descBuilder, which already holds the action and parent
     * page, and then reach the final build. A trigger with no case of its own, other than the one
     * the ordinal check lets through, gets only that action and page.
     */
    public GestureEvent buildDescription(Trigger trigger, EventInfo eventInfo) {
        EventAction action = eventInfo.action;
        String pageName = eventInfo.parentPage;
        String previousAppPage = eventInfo.prevPage;
        String contentDescription = null;

        GestureEvent.Builder descBuilder = new GestureEvent.Builder();
        descBuilder.setAction(action);
        descBuilder.setParentPage(pageName);
        boolean isFirstTap;
        switch (trigger) {
            case Touch:
            case View:
            case Dialog:
                ViewInfo targetView = eventInfo.viewInfo;
                if (null == targetView) {
                    LOG.log('w', "View Info is null, there won't be a EventDescription associated with last User event");
                    return null;
                }
                Rect view = targetView.rect;
                // The view's top-left corner is the fallback location when no touch point was
                // recorded. With no rect either, the location is null.
                Point topLeft = view != null ? new Point(view.left, view.top) : null;
                // This builder starts empty, so the action and parent page are set on it again
                // below.
                GestureEvent.Builder eventBuilder = new GestureEvent.Builder();
                Point touchPoint = eventInfo.touchPoint;
                if (null != touchPoint) {
                    eventBuilder.setLocation(touchPoint);
                } else {
                    eventBuilder.setLocation(topLeft);
                }
                isFirstTap = false;
                String visualName;
                String input;
                // Masking replaces both the input and the visual name with asterisks. The
                // attribute search below also skips Text and ContentDescription for masked views.
                boolean masked = targetView.masked;
                if (masked) {
                    input = visualName = "*****";
                } else {
                    if (masked) {
                        input = null;
                    } else {
                        // checkable views other than radio buttons report their state instead of their text
                        input = RadioButton.class.isAssignableFrom(targetView.viewClass) ||
                            !CompoundButton.class.isAssignableFrom(targetView.viewClass) ?
                        targetView.text :
                        targetView.checked ? "ON" : "OFF";
                    }
                    visualName = targetView.visualName;
                }
                int idx = targetView.viewId;
                // Negative ids are left out. Zero and above are sent as selectedIdx.
                if (idx >=0 ) {
                    JsonUtils.safePutObject(eventBuilder.ensureControl(), "selectedIdx", idx);
                }
                // Only click-like actions consume the flag. getAndSet clears it, so a later tap on
                // the same screen is not marked as first.
                if (EventAction.isClickLike(eventInfo.action)) {
                    isFirstTap = firstTapPending.getAndSet(false);
                }
                Class viewClass = targetView.viewClass;
                eventBuilder.setAction(eventInfo.action);
                if (isFirstTap) {
                    JsonUtils.safePutObject(eventBuilder.json, "isFirstTap", true);
                }
                JsonUtils.safePutObject(eventBuilder.ensureControl(), "visualName", visualName);
                JsonUtils.safePutObject(eventBuilder.ensureControl(), "input", input);
                // For example, an EditText is labelled Input, while a custom view class named
                // MyChart has no label and is reported as MyChart.
                String label = labelByClass.get(viewClass);
                eventBuilder.setClassName(TextUtils.isEmpty(label) ? viewClass.getSimpleName() : label);

                JsonUtils.safePutObject(eventBuilder.ensureControl(), "nativeClassName", viewClass.getSimpleName());
                // The list is searched in order. For a TextView with no tag and the text Hello,
                // the description becomes Hello.
                List<Attribute> attributes = attributesByClass.get(targetView.viewClass);
                if (attributes == null) {
                    attributes = defaultAttributes;
                }
                for(Attribute attr: attributes) {
                    String value = null;
                    switch (attr) {
                        case Text:
                            value = !targetView.masked ? targetView.text : null;
                            break;
                        case Class:
                            value = targetView.viewClass.getSimpleName();
                            break;
                        case Id:
                            value = targetView.id;
                            break;
                        case Hint:
                            value = targetView.hint;
                            break;
                        case Rect:
                            targetView.rect.flattenToString();
                            // falls through
                        case Tag:
                            value = targetView.tag;
                            break;
                        case ContentDescription:
                            value = !targetView.masked ? targetView.description : null;
                            break;
                    }
                    // This break leaves the attribute loop, not the switch, so the search stops at
                    // the first non-empty value. If no attribute has a value, the description
                    // stays null.
                    if (!TextUtils.isEmpty(value)) {
                        contentDescription = value;
                        break;
                    }
                }
                eventBuilder.setDescription(contentDescription);
                eventBuilder.setParentPage(eventInfo.parentPage);
                String screenName = eventInfo.nativeScreen;
                JsonUtils.safePutObject(eventBuilder.ensureControl(), "nativeScreen", screenName);
                // A view without an id string reports componentId 0.
                String componentId = targetView.id != null ? targetView.id : "0";
                JsonUtils.safePutObject(eventBuilder.ensureControl(), "componentId", componentId);
                eventBuilder.touchStart(eventInfo);
                eventBuilder.touchEnd(eventInfo);
                String selector = targetView.selector;
                JsonUtils.safePutObject(eventBuilder.ensureControl(), "selector", selector);
                String viewId = targetView.viewIdName;
                JsonUtils.safePutObject(eventBuilder.ensureControl(), "viewId", viewId);
                // extractNames removes the non-rendered entries from eventInfo.sensitiveViews as
                // it reads them.
                eventBuilder.setViewContent(extractNames(eventInfo.sensitiveViews));
                String accLabel = targetView.description;
                JsonUtils.safePutObject(eventBuilder.ensureControl(), "accLabel", accLabel);
                // a rage, dead-click or zoom signal found by the struggle detectors goes with the gesture
                if (null != eventInfo.signal) {
                    JsonUtils.safePutObject(eventBuilder.json, "signal", eventInfo.signal.toJson());
                }
                return eventBuilder.build();
            // A trigger without its own case lands here.
            default:
                // the trigger declared thirteenth in Trigger is described like a screen change
                if (trigger.ordinal() != 12) {
                    break;
                }
            case Activity:
            case Fragment:
                // The screen class supplies the class name, and it also supplies the page name
                // when the event has no parent page.
                Class screenClass = eventInfo.targetClass;
                if (null != screenClass) {
                    String screenLabel = labelByClass.get(screenClass);
                    descBuilder.setClassName(TextUtils.isEmpty(screenLabel) ? screenClass.getSimpleName() : screenLabel);
                    if (TextUtils.isEmpty(pageName)) {
                        pageName = screenClass.getSimpleName();
                    }
                }
                // For a fragment, the page name becomes its title, or its name when the title is
                // empty. This overrides any name taken from the screen class.
                if (trigger == Trigger.Fragment) {
                    JsonUtils.safePutObject(descBuilder.ensureControl(), "className", "Fragment");
                    JsonUtils.safePutObject(descBuilder.json, "isSegment", true);
                    pageName = TextUtils.isEmpty(eventInfo.fragmentTitle) ? eventInfo.fragmentName : eventInfo.fragmentTitle;
                }
                // The previous page is sent only when it is non-empty.
                if (!TextUtils.isEmpty(previousAppPage)) {
                    JsonUtils.safePutObject(descBuilder.ensureControl(), "prevApplicationPage", previousAppPage);
                }
                // The resolved page name is used as both the description and the parent page,
                // replacing the parent page set at the start.
                descBuilder.setDescription(pageName);
                String pageScreenName = eventInfo.nativeScreen;
                JsonUtils.safePutObject(descBuilder.ensureControl(), "nativeScreen", pageScreenName);
                descBuilder.setParentPage(pageName);
                descBuilder.setViewContent(extractNames(eventInfo.sensitiveViews));
                break;
            case Tilt:
                // A tilt is described by the device info string under the fixed class name Device.
                String str = androidx.appcompat.app.m.SdkHelpers.stringOrNull(eventInfo.deviceInfo);
                JsonUtils.safePutObject(descBuilder.ensureControl(), "description", str);
                JsonUtils.safePutObject(descBuilder.ensureControl(), "className", "Device");
                break;
            case AppBackground:
                JsonUtils.safePutObject(descBuilder.ensureControl(), "description", "AppBackground");
                // Here the class name is the action's string form, not a view class.
                descBuilder.setClassName(eventInfo.action.toString());
                ScreenDepths screenDepths = eventInfo.screenDepths;
                // Session aggregation is added only when screen depths were collected.
                if (null != screenDepths) {
                    JsonUtils.safePutObject(descBuilder.ensureControl(), "sessionAggregation", screenDepths.toJson());
                }
                break;
            case Key:
                // A hardware key is described by its action, with the sensitive names extracted as
                // for screens.
                descBuilder.setDescription(action.toString());
                descBuilder.setViewContent(extractNames(eventInfo.sensitiveViews));
                JsonUtils.safePutObject(descBuilder.ensureControl(), "className", "Hardware Key");
                break;
            case Web:
                DomEvent domEvent = eventInfo.domEvent;
                // Web events copy their DOM event fields straight into the description, and the
                // DOM path is sent as beaconValue.
                descBuilder.setDescription(domEvent.identifier);
                descBuilder.setClassName(domEvent.className);
                JsonUtils.safePutObject(descBuilder.ensureControl(), "input", domEvent.input);
                JsonUtils.safePutObject(descBuilder.ensureControl(), "visualName", domEvent.value);
                JsonUtils.safePutObject(descBuilder.ensureControl(), "beaconValue", domEvent.path);
                JsonUtils.safePutObject(descBuilder.ensureControl(), "isSensitive", domEvent.trusted);
                break;
        }
        // Every non-view trigger that does not return earlier ends here with the shared builder.
        return descBuilder.build();
    }

    @Override
    public String toString() {
        return TAG;
    }

    /**
     * Attributes the description search can read from a view. The order of each list decides
     * priority, not the order of this enum.
     */
    public enum Attribute {
        ContentDescription,Text,Hint, Id, Class,Rect,Tag
    }
}

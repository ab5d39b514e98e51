/*
 * Builds the GestureEvent payload for an event. It tries buildDescription first and, for touch
 * events only, falls back to a generic description assembled from the starting touch pointers. An
 * event for which neither step yields a description is discarded.
 */
package com.soltefen.mobile.capture.views;

import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.events.touch.PointerArray;
import com.soltefen.mobile.events.touch.Pointers;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.GestureEvent;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.view.ViewInfo;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

public class ViewDescriptionProcessor extends EventDescriptionFactory {

    public static Logger LOG = LoggerFactory.getLogger(ViewDescriptionProcessor.class);

    @Override
    public ProcessResult evaluate(EventInfo data, Trigger state) {
        GestureEvent description = buildDescription(state, data);

        if (description == null && Trigger.Touch == state) {
            // fall back to a generic view description built from the touch pointers
            Pointers pointers = data.startPointers;
            ViewInfo vi = data.viewInfo;
            // The accessibility label is null when no ViewInfo is attached; in this fallback
            // className is always View.
            String accLabel = vi != null ? vi.description : null;
            EventAction action = data.action;
            String parentPage = data.parentPage;

            JSONObject emptyJson = GestureEvent.EMPTY;
            GestureEvent.Builder builder = new GestureEvent.Builder();
            builder.setAction(action);
            builder.setParentPage(parentPage);
            // The fallback requires startPointers to be a PointerArray, whose description and
            // location fill the builder.
            PointerArray pointerArray = (PointerArray) pointers;
            builder.setDescription(pointerArray.description);
            JsonUtils.safePutObject(builder.ensureControl(), "accLabel", accLabel);
            builder.setLocation(pointerArray.getLocation());
            JsonUtils.safePutObject(builder.ensureControl(), "className", "View");
            description = builder.build();
        }

        if (description == null) {
            LOG.log('w', "Could not build a ViewDescription for " + data.viewInfo);
            return ProcessResult.Discard;
        }

        // The isLoggable guard keeps the info call from running when the logger reports it off.
        if (LOG.isLoggable()) {
            LOG.log('i', "user Event %s", description);
        }

        data.payload = description;
        return ProcessResult.Processed;
    }

    public ViewDescriptionProcessor() {
        super(new AtomicBoolean());
    }
}

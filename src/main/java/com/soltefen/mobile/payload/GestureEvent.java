/*
 * Builds and wraps the JSON payload for a gesture event. Builder writes touch coordinates, action
 * and view text directly into its json object. Control details (location, class name, description,
 * page) go into a separate control object obtained through ensureControl. build attaches that
 * object only if json lacks one, then wraps json in a GestureEvent whose getControl reads it back.
 */
package com.soltefen.mobile.payload;

import android.graphics.Point;

import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events.touch.PointerArray;
import com.soltefen.mobile.events.touch.Pointers;
import com.soltefen.mobile.payload.model.JsonSerializable;
import com.soltefen.mobile.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;

public class GestureEvent implements JsonSerializable {
    /**
     * Shared fallback that getControl returns when json holds no "control" object.
     */
    public static final JSONObject EMPTY = new JSONObject();
    public JSONObject json;

    @Override
    public JSONObject toJson() {
        return json;
    }

    public final JSONObject getControl() {
        try {
            // getJSONObject throws when the key is missing or holds a value that is not an object;
            // both cases return EMPTY.
            return json.getJSONObject("control");
        } catch (JSONException e) {
            return EMPTY;
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }

    private GestureEvent(JSONObject j) {
        json = j;
    }

    public static class Builder {
        public static final Collection<String> KEYS = Collections.singletonList("control");
        public final JSONObject json;
        public JSONObject control;

        public Builder() {
            json = new JSONObject();
        }

        /**
         * Wraps an existing gesture json, so the setters add to or overwrite its keys, and
         * ensureControl reuses any control object it already holds.
         */
        public Builder(JSONObject gestureJson) {
            json = gestureJson;
        }

        public Builder setLocation(Point point) {
            // defaultPoint is compared by reference, so only that exact sentinel instance is
            // skipped, not a point that is merely equal to it.
            if (null == point || EventInfo.defaultPoint == point) {
                return this;
            }
            JsonUtils.safePutObject(ensureControl(), "location", JsonUtils.pointToJson(point));
            return this;
        }

        public Builder setAction(EventAction action) {
            JsonUtils.safePutObject(json, "action", null != action ? action.toString() : null);
            return this;
        }

        public Builder setViewContent(Collection<String> strings) {
            if (null != strings) {
                JsonUtils.safePutObject(json, "viewContent", new JSONArray(strings));
            }
            return this;
        }

        public Builder setClassName(String className) {
            JsonUtils.safePutObject(ensureControl(), "className", className);
            return this;
        }

        public Builder setDescription(String description) {
            JsonUtils.safePutObject(ensureControl(), "description", description);
            return this;
        }

        public Builder setParentPage(String page) {
            JsonUtils.safePutObject(ensureControl(), "parent", page);
            // The same page string is stored under both "parent" and "applicationPage".
            JsonUtils.safePutObject(ensureControl(), "applicationPage", page);
            return this;
        }

        public Builder touchEnd(EventInfo info) {
            Pointers endPointers = info.endPointers;
            Point location = info.location;
            JSONObject touchEnd = new JSONObject();
            // A single location takes priority over the end pointers; the defaultPoint sentinel,
            // or having no pointers, leaves touchEnd unwritten.
            if (null != location) {
                if (EventInfo.defaultPoint == location) {
                    return this;
                }
                JSONArray locations = new JSONArray();
                locations.put(JsonUtils.pointToJson(location));
                JsonUtils.safePutObject(touchEnd, "coordinates", locations);
            } else {
                if (null == endPointers) {
                    return this;
                }
                JsonUtils.safePutObject(touchEnd, "coordinates", toJsonArray(endPointers));
            }
            JsonUtils.safePutObject(json, "touchEnd", touchEnd);
            return this;
        }

        public Builder touchStart(EventInfo eventInfo) {
            JSONArray locations = new JSONArray();
            Point location = eventInfo.location;
            if (null != location) {
                if (EventInfo.defaultPoint == location) {
                    return this;
                }
                locations.put(JsonUtils.pointToJson(location));
            } else {
                Pointers startPointers = eventInfo.startPointers;
                if (null == startPointers) {
                    return this;
                }
                locations = toJsonArray(startPointers);
                // With pointer data, "coordinate" holds the first pointer while touchStart lists
                // all pointers; with a single location, both hold that one point.
                location = ((PointerArray) startPointers).firstPoint();
            }
            JsonUtils.safePutObject(json, "coordinate", JsonUtils.pointToJson(location));
            JSONObject touchStart = new JSONObject();
            JsonUtils.safePutObject(touchStart, "coordinates", locations);
            JsonUtils.safePutObject(json, "touchStart", touchStart);
            return this;
        }

        public GestureEvent build() {
            // If json already has control, ensureControl returned that same object, so setter
            // edits are already inside json and nothing needs to be added.
            if (!json.has("control") && null != control) {
                JsonUtils.safePutObject(json, "control", control);
            }
            return new GestureEvent(json);
        }

        public final JSONObject ensureControl() {
            // Re-reads control from json on every call, which lets a Builder made from existing
            // json edit the control object already stored there.
            if (json.has("control")) {
                try {
                    control = json.getJSONObject("control");
                } catch (JSONException e) {/* Won't happen */}
            }
            if (null == control) {
                control = new JSONObject();
            }
            return control;
        }

        public static JSONArray toJsonArray(Pointers pointers) {
            JSONArray array = new JSONArray();
            // Writes only the first count entries of points, in order; the cast means every
            // Pointers passed here must be a PointerArray.
            PointerArray pointerArray = (PointerArray) pointers;

            for (int i = 0 ; i < pointerArray.count ; i++) {
                JSONObject pointJson = JsonUtils.pointToJson(pointerArray.points[i]);
                array.put(pointJson);
            }
            return array;
        }
    }
}

/*
 * Builds a crash report as a JSONObject at construction: type, detail, stack trace, name, timing
 * and fatal flag, plus optional snapshots of other threads and an "anr" block. addField can add
 * further non-empty string fields later, and toJson and toString both expose that same object.
 */
package com.soltefen.mobile.payload;

import android.text.TextUtils;

import com.soltefen.mobile.capture.views.CrashEventProcessor;
import com.soltefen.mobile.payload.model.JsonSerializable;
import com.soltefen.mobile.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;

public class CrashEvent implements JsonSerializable {

    public final org.json.JSONObject json;

    public CrashEvent(String type, String detail,
                      String stackTrace, String name,
                      Collection<CrashEventProcessor.ThreadSnapshot> otherStates,
                      long crashStartTime, int seqCounter, boolean isFatal) {
        // otherStates must be non-null, since isEmpty is called on it below.
        this.json = new org.json.JSONObject();
        JsonUtils.safePutObject(json, "type", type);
        JsonUtils.safePutObject(json, "detail", detail);
        JsonUtils.safePutObject(json, "stackTrace", stackTrace);
        JsonUtils.safePutObject(json, "name", name);
        // The crashStartTime argument is written under the "crashDuration" key.
        JsonUtils.safePutObject(json, "crashDuration", crashStartTime);
        JsonUtils.safePutObject(json, "isFatalException", isFatal);

        // An empty collection leaves out "otherThreads" entirely instead of writing an empty
        // array.
        if (!otherStates.isEmpty()) {
            Collection<org.json.JSONObject> threads = new ArrayList<>();
            for (CrashEventProcessor.ThreadSnapshot ts: otherStates) {
                org.json.JSONObject thread = new org.json.JSONObject();
                JsonUtils.safePutObject(thread, "name", ts.threadName);
                JsonUtils.safePutObject(thread, "state", ts.threadState);
                JsonUtils.safePutObject(thread, "stackTrace", ts.stackTrace);
                threads.add(thread);
            }

            JsonUtils.safePutObject(json, "otherThreads", new org.json.JSONArray(threads));
        }

        // Only a positive seqCounter adds the nested block; 3 gives "anr": {"sequenceCounter": 3}.
        if (seqCounter > 0) {
            org.json.JSONObject anr = new org.json.JSONObject();
            JsonUtils.safePutObject(anr, "sequenceCounter", seqCounter);
            JsonUtils.safePutObject(json, "anr", anr);
        }
    }

    @Override
    public org.json.JSONObject toJson() {
        // Returns the live object, so changes made to it change this event.
        return json;
    }

    public void addField(String name, String value) {
        // A null or empty name or value is ignored.
        if (!TextUtils.isEmpty(name) &&
                !TextUtils.isEmpty(value)) {
            JsonUtils.safePutObject(json, name, value);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}

/*
 * Holds one detected signal's type, sequence flag and counter and renders them as a JSONObject,
 * which toString also returns as text.
 */
package com.soltefen.mobile.events2;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.model.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data regarding a detected signal.
 */
public class SignalDetails implements JsonSerializable {

    public static Logger LOG = LoggerFactory.getLogger(SignalDetails.class);

    /**
     * Each constant carries a lower camel case string exposed through getValue.
     */
    public enum SignalType{
        TOO_MANY_TILTS("tooManyTilts"),
        RAGE_CLICK("rageClick"),
        DEAD_CLICK("deadClick"),
        ZOOM("zoom"),
        FORM_VALIDATION_ERROR("formValidation");

        public String value;

        SignalType(String s) {
            value = s;
        }

        public String getValue() {
            return this.value;
        }
    }

    public final SignalType type;
    public final Boolean sequenceStarted;
    public final Integer sequenceCounter;

    public SignalDetails(final SignalType type, final Boolean sequenceStarted, final Integer sequenceCounter) {
        this.type = type;
        this.sequenceStarted = sequenceStarted;
        this.sequenceCounter = sequenceCounter;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The enum constant itself is put here, not its getValue string. With org.json,
            // putting a null value removes the key, so null sequence fields are left out of the
            // output.
            json.put("type", type);
            json.put("sequenceStarted", sequenceStarted);
            json.put("sequenceCounter", sequenceCounter);
        } catch (JSONException e) {
            // On failure the object filled so far is still returned.
            LOG.logThrowable('e', "field to parse to JSONObject", e);
        }
        return json;
    }

    @Override
    public String toString(){
        return toJson().toString();
    }
}

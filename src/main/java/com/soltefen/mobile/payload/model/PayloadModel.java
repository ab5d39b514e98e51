package com.soltefen.mobile.payload.model;

import com.soltefen.mobile.payload.json.EventModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * The report of one event: the builder's parts, the device state and the event numbers, as JSON.
 * Metrics named in disabledMetrics are left out of the memory info.
 */
public class PayloadModel extends EventModel {

    public final PayloadBuilder.Builder builder;
    public final Map<String, Object> deviceState;
    public final Map<?, ?> attributes;
    public final Collection<String> disabledMetrics;

    public PayloadModel(PayloadBuilder.Builder builder, Map<String, Object> deviceState,
                        Map<?, ?> attributes, Collection<String> disabledMetrics) {
        this.builder = builder;
        this.deviceState = deviceState;
        this.attributes = attributes;
        this.disabledMetrics = disabledMetrics;
    }

    @Override
    public String toJson() {
        try {
            JSONObject json = builder.base != null ? new JSONObject(builder.base.toString()) : new JSONObject();
            json.put("appKey", builder.appKey);
            json.put("eventType", builder.eventType != null ? builder.eventType.name() : null);
            json.put("sequence", builder.sequence);
            json.put("snapshotNumber", snapshotNumber);
            json.put("correlationId", correlationId != null ? correlationId.toString() : null);
            json.put("device", builder.deviceInfo);
            json.put("settings", builder.settings);
            if (builder.memoryInfo != null) {
                JSONObject memory = new JSONObject(builder.memoryInfo.toString());
                for (String metric : disabledMetrics) {
                    memory.remove(metric);
                }
                json.put("memory", memory);
            }
            // nested through their own toString: a SafeJsonObject puts its escaped slashes back only there
            json.put("payload", builder.payload != null ? new JSONObject(builder.payload.toString()) : null);
            json.put("mapPayload", builder.mapPayload);
            json.put("clickables", builder.clickables);
            if (builder.texts != null) {
                JSONArray texts = new JSONArray();
                for (int i = 0; i < builder.texts.length(); i++) {
                    texts.put(new JSONObject(builder.texts.get(i).toString()));
                }
                json.put("texts", texts);
                json.put("renderTexts", builder.renderTexts);
            }
            json.put("screenFlag", builder.screenFlag);
            json.put("sensitive", builder.sensitive);
            json.put("extraFlag", builder.extraFlag);
            json.put("extras", builder.extras);
            json.put("deviceState", new JSONObject(deviceState));
            for (Map.Entry<?, ?> entry : attributes.entrySet()) {
                json.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

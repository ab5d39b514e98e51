/*
 * Turns a captured HTTP transaction into JSON with url, method, status, duration, source library
 * and the request and response bodies. buildPayload converts each body into headers, a Base64
 * payload with its size, a positive debug value and the truncation limit when the body was cut.
 */
package com.soltefen.mobile.payload;

import android.util.Base64;

import com.soltefen.mobile.httpcapture.HttpBody;
import com.soltefen.mobile.httpcapture.HttpTransaction;
import com.soltefen.mobile.payload.model.JsonSerializable;
import com.soltefen.mobile.util.JsonUtils;

public class HttpEvent implements JsonSerializable {

    public final org.json.JSONObject json;

    public HttpEvent(HttpTransaction tx, int bodyTruncationLimit) {
        json = new org.json.JSONObject();
        JsonUtils.safePutObject(json, "url", tx.url);
        JsonUtils.safePutObject(json, "method", tx.method);
        JsonUtils.safePutObject(json, "statusCode", tx.responseCode);
        JsonUtils.safePutObject(json, "duration", tx.duration);
        JsonUtils.safePutObject(json, "source", tx.library);
        // The response is always built, so tx.response must be non-null; the request is added only
        // when present.
        org.json.JSONObject response = buildPayload(tx.response, bodyTruncationLimit);
        JsonUtils.safePutObject(json, "response", response);
        if (tx.request != null) {
            org.json.JSONObject request = buildPayload(tx.request, bodyTruncationLimit);
            JsonUtils.safePutObject(json, "request", request);
        }
    }

    public final org.json.JSONObject buildPayload(HttpBody body, int bodyTruncationLimit) {
        org.json.JSONObject result = new org.json.JSONObject();
        if (body.headers != null) {
            org.json.JSONObject headers = new org.json.JSONObject(body.headers);
            JsonUtils.safePutObject(result, "headers", headers);
        }
        if (body.bytes != null) {
            // NO_WRAP keeps the Base64 text on a single line.
            String content = Base64.encodeToString(body.bytes, Base64.NO_WRAP);
            JsonUtils.safePutObject(result, "payload", content);
            // payloadSize is taken from the body, not from the encoded text's length.
            JsonUtils.safePutObject(result, "payloadSize", body.payloadSize);
        }
        if (body.debug > 0) {
            JsonUtils.safePutObject(result, "debug", body.debug);
        }
        if (body.truncated) {
            // Records the configured limit, not the length actually kept.
            JsonUtils.safePutObject(result, "truncatedAfter", bodyTruncationLimit);
        }
        return result;
    }

    @Override
    public org.json.JSONObject toJson() {
        return json;
    }
}

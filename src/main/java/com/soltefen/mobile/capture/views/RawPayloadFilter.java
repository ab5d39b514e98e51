/*
 * Acts on Payload-triggered events that are not third-party events. It takes the captured HTTP
 * transaction and picks the first masking rule whose pattern finds a match in the URL. The request
 * body is masked with that rule's includes and the response body with its excludes. It then strips
 * the excluded headers from both and stores an HttpEvent limited to maxPayLoadSize. Events without
 * a transaction or response are discarded, and all other events return Processed.
 */
package com.soltefen.mobile.capture.views;

import android.text.TextUtils;
import android.util.Pair;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.httpcapture.CaptureFilter;
import com.soltefen.mobile.httpcapture.HttpBody;
import com.soltefen.mobile.httpcapture.HttpTransaction;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.ByteKey;
import com.soltefen.mobile.payload.HttpEvent;
import com.soltefen.mobile.payload.PatternFilter;
import com.soltefen.mobile.util.ByteSearch;
import com.soltefen.mobile.json.parser.JsonParser;
import com.soltefen.mobile.json.parser.ParseEofException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Masks configured payload fields and filters out excluded headers of captured HTTP events.
 */


public class RawPayloadFilter extends EventProcessor implements ConfigListener {

    public static final Logger LOG = LoggerFactory.getLogger(RawPayloadFilter.class);
    public final ProcessingLogs fieldMasker;
    /**
     * Applies until load() reads rawCapture.maxPayLoadSize.
     */
    public int maxPayLoadSize = 4096;
    public Collection<String> headersToExclude = Collections.emptySet();
    public CaptureFilter headerFilter = new CaptureFilter();

    public RawPayloadFilter(ProcessingLogs masker) {
        fieldMasker = masker;
    }

    @Override
    public ProcessResult evaluate(EventInfo eventInfo, Trigger trigger) {

        if (Trigger.PayLoad == trigger && eventInfo.eventType != EventType.thirdPartyEvent) {
            HttpTransaction pair = eventInfo.httpTransaction;

            // Only the response is required. A null request is tolerated by maskFields and
            // removeExcludedHeaders.
            if (Objects.isNull(pair) || Objects.isNull(pair.response)) {
                LOG.log('w', "unexpected state pay load data is null for pay load event");
                return ProcessResult.Discard;
            }

            CaptureFilter captureFilter = headerFilter;
            String eventUrl = pair.url;
            PatternFilter filter = null;

            // first pattern matching the url decides which fields get masked
            if (!TextUtils.isEmpty(eventUrl)) {
                // Rules are tried in order. A failing pattern is logged and the next rule is
                // tried. An empty URL skips masking, but headers are still filtered.
                for (PatternFilter candidate : captureFilter.maskingRules) {
                    try {
                        Matcher matcher = candidate.pattern.matcher(eventUrl);
                        if (matcher != null && matcher.find()) {
                            CaptureFilter.LOG.log('d', "filter Payload event for matcher=%s", matcher);
                            filter = candidate;
                            break;
                        }
                    } catch (Exception e) {
                        CaptureFilter.LOG.log('e', "failed to matches for url=%s", eventUrl);
                    }
                }
            } else {
                CaptureFilter.LOG.log('w', "filter out empty url =%s", eventUrl);
            }

            if (filter != null) {
                HttpBody fullReq = pair.request;
                HttpBody fullResp = pair.response;
                HttpBody maskedRequest = maskFields(fullReq, filter.includes);
                HttpBody maskedResponse = maskFields(fullResp, filter.excludes);
                // A new transaction carries the masked bodies. Code-2 masking writes into the
                // body's own byte array, so the original transaction's bytes change as well.
                pair = new HttpTransaction(pair.url, pair.method, pair.responseCode, maskedRequest, maskedResponse, pair.duration,
                        pair.startTime, pair.library);
            }

            removeExcludedHeaders(pair.request);
            removeExcludedHeaders(pair.response);
            eventInfo.payload = new HttpEvent(pair, maxPayLoadSize);
        }

        return ProcessResult.Processed;
    }

    /**
     * Masks the configured json keys in, or drops, the body data of an http request/response
     *
     * @param data   - source data
     * @param masker - Collection of masking rules
     * @return the masked HttpBody
     */

    public final HttpBody maskFields(HttpBody data, Collection<ByteKey> masker) {
        // Rules run in order. Code 1 keeps the headers, content type and encoding but drops the
        // bytes and sets the length to 0. Code 2 overwrites JSON value ranges for the key with
        // byte 48. The loop returns early once the body or its bytes are null, so rules after a
        // code-1 rule have no effect.
        if (!masker.isEmpty()) {
            for (ByteKey maskKey : masker) {
                switch (maskKey.code) {
                    case 1:
                        if (data != null) {
                            data = new HttpBody(data.headers, null, 0L, data.contentType, data.encoding);
                        }
                        break;
                    case 2:
                        ProcessingLogs masking = fieldMasker;
                        try {
                            byte[] key = maskKey.data;
                            if (key != null && key.length > 0 && data != null && data.bytes != null) {
                                ArrayList<Pair<Integer, Integer>> ranges = new ArrayList<>();
                                JsonParser parser = new JsonParser();
                                try {
                                    // The handler is given the ranges list, and every range in it
                                    // is overwritten once parsing ends.
                                    parser.parse(data.bytes, 0, new JsonFieldMaskHandler(masking, data, key, ranges));
                                } catch (ParseEofException eof) {
                                    // truncated json: mask everything after the key's colon
                                    byte[] bytes = data.bytes;
                                    // For truncated JSON the key is searched from the failure
                                    // position. If the key is found at 10 and a colon at 13, bytes
                                    // 14 up to the end are filled. Nothing is filled when the
                                    // colon is the last byte.
                                    int keyIndex = ByteSearch.indexOf(bytes, key, eof.position, bytes.length);
                                    if (keyIndex != -1) {
                                        int valueStart = ByteSearch.indexOf(data.bytes, ":".getBytes(), keyIndex, data.bytes.length);
                                        if (valueStart != -1 && data.bytes.length > ++valueStart) {
                                            ranges.add(new Pair<>(valueStart, data.bytes.length));
                                        }
                                    }
                                }
                                if (!ranges.isEmpty()) {
                                    for (Pair<Integer, Integer> range : ranges) {
                                        // The fill covers first inclusive to second exclusive.
                                        Arrays.fill(data.bytes, range.first, range.second, (byte) 48);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failure in one rule is logged and the loop moves on to the next
                            // rule.
                            ProcessingLogs.LOG.logException('e', "Error while trying to mask field ", e);
                        }
                        break;
                    default:
                        break;
                }

                if (Objects.isNull(data) || Objects.isNull(data.bytes)) {
                    return data;
                }
            }
        }

        return data;
    }

    public final void removeExcludedHeaders(HttpBody body) {
        if (!Objects.isNull(body) && !Objects.isNull(body.headers) && !body.headers.isEmpty()) {
            Iterator<String> headersKeys = body.headers.keySet().iterator();
            while (headersKeys.hasNext()) {
                String headerName = headersKeys.next();
                // Headers with a null name are removed too. Removal goes through the iterator so
                // the map can be changed while it is walked.
                if (Objects.isNull(headerName) || headersToExclude.contains(headerName)) {
                    headersKeys.remove();
                    LOG.log('d', "Excluded header %s" + " from request", headerName);
                }
            }
        }
    }

    @Override

    public void load(ConfigNode config) {
        ConfigNode feature = config.getNode("rawCapture");
        // Missing keys fall back to 4096 bytes and no excluded headers.
        maxPayLoadSize = feature.getValue("maxPayLoadSize", 4096).intValue();
        headersToExclude = feature.getStringSet("headersToExclude", Collections.emptySet());
        headerFilter.loadMaskingRules(config);
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }

}

package com.soltefen.mobile.httpcapture;

import com.soltefen.mobile.concurrent.TaskScheduler;
import com.soltefen.mobile.errors.TaskScheduleException;
import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Turns a captured connection into an HttpTransaction (request and response headers, at most
 * captureLimit bytes of each body) and hands it to the event listener as a PayLoad event.
 */
public class CaptureReporter {

    public static final Logger LOG = LoggerFactory.getLogger(CaptureReporter.class);

    public final int captureLimit;
    public final EventListener listener;
    public final TaskScheduler scheduler;

    public CaptureReporter(int captureLimit, EventListener listener, TaskScheduler scheduler) {
        this.captureLimit = captureLimit;
        this.listener = listener;
        this.scheduler = scheduler;
    }

    /**
     * @return a stream that keeps a copy of the body and tells the payload listener when it ends.
     */
    public InputStream wrapStream(InputStream stream, PayloadListener payloadListener) {
        if (stream == null) {
            return null;
        }
        CapturingInputStream capture = new CapturingInputStream(stream, captureLimit);
        capture.listeners.add(payloadListener);
        return capture;
    }

    /**
     * Reports a request by its response code alone, for connections whose body may never be read.
     */
    public void schedule(final HttpRequestInfo request) {
        try {
            scheduler.scheduleTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((PayloadListener) request).onResponseCode(request.fetchResponseCode());
                    } catch (IOException e) {
                        LOG.logException('w', "Failed reading the response code of %s", e, request.getRequestUrl());
                    }
                }
            }, TaskScheduler.TaskType.Event, false, 0L);
        } catch (TaskScheduleException e) {
            LOG.logException('e', "Failed scheduling the report of %s", e, request.getRequestUrl());
        }
    }

    public void report(HttpRequestInfo request, byte[] payload, long bytesRead, boolean limitReached, int responseCode) throws IOException {
        int code = responseCode > 0 ? responseCode : request.fetchResponseCode();
        CapturingOutputStream sent = request.getOutputCapture();
        Map<String, List<String>> requestHeaders = request.getRequestHeaders();
        HttpBody requestBody = new HttpBody(requestHeaders, sent != null ? sent.buffer.toByteArray() : null,
                sent != null ? sent.bytesWritten : 0, header(requestHeaders, "Content-Type"), header(requestHeaders, "Content-Encoding"));
        requestBody.truncated = sent != null && sent.limitReached;
        Map<String, List<String>> responseHeaders = request.copyHeaderFields();
        HttpBody responseBody = new HttpBody(responseHeaders, payload, bytesRead,
                header(responseHeaders, "Content-Type"), header(responseHeaders, "Content-Encoding"));
        responseBody.truncated = limitReached;
        long start = request.getInterceptTime();
        long end = request.getCompletionTime() > 0 ? request.getCompletionTime() : System.currentTimeMillis();
        HttpTransaction transaction = new HttpTransaction(request.getRequestUrl().toString(), request.getRequestMethod(), code,
                requestBody, responseBody, end - start, start, 1);
        EventPayload event = new EventPayload("rawhttp");
        event.attributes.put("rawhttp", transaction);
        listener.onEvent(EventListener.EventType.PayLoad, event);
    }

    /**
     * @return the first value of a header, whatever the case of its name, or null.
     */
    public static String header(Map<String, List<String>> headers, String name) {
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (name.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    return entry.getValue().get(0);
                }
            }
        }
        return null;
    }
}

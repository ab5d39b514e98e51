package com.soltefen.mobile.httpcapture;

import java.util.List;
import java.util.Map;

/**
 * One captured side (request or response) of an HTTP transaction: its headers and the body bytes
 * read, of which at most the capture limit is kept.
 */
public class HttpBody {

    public final Map<String, List<String>> headers;
    /**
     * The captured body, or null when none was kept.
     */
    public final byte[] bytes;
    /**
     * The number of body bytes that went over the connection.
     */
    public final long payloadSize;
    public final String contentType;
    public final String encoding;
    /**
     * Set when the body was longer than the capture limit, so bytes holds only its start.
     */
    public boolean truncated;
    public int debug;

    public HttpBody(Map<String, List<String>> headers, byte[] bytes, long payloadSize, String contentType, String encoding) {
        this.headers = headers;
        this.bytes = bytes;
        this.payloadSize = payloadSize;
        this.contentType = contentType;
        this.encoding = encoding;
    }

    @Override
    public String toString() {
        return String.format("[contentType=%s; encoding=%s; payloadSize=%d; truncated=%b]", contentType, encoding, payloadSize, truncated);
    }
}

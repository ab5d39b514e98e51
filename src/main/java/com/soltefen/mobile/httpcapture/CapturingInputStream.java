/*
 * Passes reads through to a wrapped stream while counting the bytes returned and copying up to
 * captureLimit of them into an in-memory buffer through the SdkHelpers capture helpers. When a
 * read returns -1, or on close, flushPayload hands the captured bytes, the total count and the
 * limit flag to each registered listener. This happens only once. Reaching the limit stops the
 * copying but not the counting.
 */
package com.soltefen.mobile.httpcapture;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

public class CapturingInputStream extends InputStream {

    public static final Logger LOG = LoggerFactory.getLogger(CapturingInputStream.class);

    public final int captureLimit;
    public final InputStream source;
    public final ByteArrayOutputStream buffer;
    /**
     * Totals every byte returned by the read calls, including bytes beyond captureLimit. skip does
     * not add to it.
     */
    public long bytesRead;
    public final Collection<PayloadListener> listeners = new ArrayList<>(1);
    /**
     * limitReached holds the helper's result and, once it is true, stops further copying. flushed
     * ensures listeners are notified a single time, even if end of stream and close both occur.
     */
    public boolean limitReached = false, flushed = false;

    public CapturingInputStream(InputStream source, int captureLimit) {
        this.captureLimit = captureLimit;
        this.source = source;
        buffer = new ByteArrayOutputStream();
    }

    /**
     * A dataLen of 0 adds nothing to the count. A dataLen of -1 means end of stream and triggers
     * the flush instead.
     */
    public final void captureBytes(byte[] bytes, int offset, int dataLen) {
        if (dataLen > -1) {
            bytesRead += dataLen;
            if (!limitReached) {
                limitReached = androidx.appcompat.app.m.SdkHelpers.captureBytes(bytes, offset, dataLen, captureLimit, buffer, LOG);
            }
        } else {
            // reached end of stream, notify listeners with captured bytes
            flushPayload();
        }
    }

    public final void flushPayload() {
        if (!flushed) {
            flushed = true;
            // A single array is built, and the same instance goes to every listener. A listener
            // that throws is logged, and the remaining listeners are still called.
            byte[] payload = buffer.toByteArray();
            for (PayloadListener next : listeners) {
                try {
                    next.onPayload(payload, bytesRead, limitReached);
                } catch (Exception e) {
                    LOG.logException('e', "Failed handling payload event", e);
                }
            }
        }
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        // Errors from flushing or closing the buffer are logged so that the wrapped stream is
        // still closed. An exception from source.close reaches the caller.
        try {
            flushPayload(); // notify listeners with whatever was captured so far
            buffer.close();
        } catch (Exception e) {
            LOG.logException('e', "Failed closing stream", e);
        }
        source.close();
    }

    /**
     * Equality and hash follow the wrapped stream, not this wrapper.
     */
    @Override
    public boolean equals(Object o) {
        return source.equals(o);
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public void mark(int readlimit) {
        source.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    @Override
    public int read() throws IOException {
        int result = source.read();
        if (result != -1) {
            bytesRead++;

            if (!limitReached) {
                limitReached = androidx.appcompat.app.m.SdkHelpers.captureByte(result, captureLimit, buffer, LOG);
            }
        }
        else {
            // reached end of stream, notify listeners with captured bytes
            flushPayload();
        }

        return result;
    }

    /**
     * The parameter buffer shadows the capture field, so here it is the caller's array that gets
     * counted and captured.
     */
    @Override
    public int read(byte[] buffer) throws IOException {
        int dataLen = source.read(buffer);
        captureBytes(buffer, 0, dataLen);
        return dataLen;
    }

    @Override
    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        int dataLen = source.read(buffer, offset, byteCount);
        captureBytes(buffer, offset, dataLen);
        return dataLen;
    }

    /**
     * After a reset, bytes that are read again are counted and captured a second time.
     */
    @Override
    public synchronized void reset() throws IOException {
        source.reset();
    }

    /**
     * Skipped bytes are neither counted nor captured.
     */
    @Override
    public long skip(long byteCount) throws IOException {
        return source.skip(byteCount);
    }

    @Override
    public String toString() {
        return source.toString();
    }
}

/*
 * Sends writes to the wrapped stream first, then counts them and copies up to captureLimit of them
 * into an in-memory buffer through the SdkHelpers capture helpers. No listener is notified.
 * Callers read the buffer, the byte count and the limit flag from the public fields after writing.
 */
package com.soltefen.mobile.httpcapture;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A wrapper around OutputStream that captures the bytes written to stream for
 * API-interception purposes.
 * Normally, the captured content would be request payload - usually HTTP-post-body.
 */
public class CapturingOutputStream extends OutputStream {

    public static final Logger LOG = LoggerFactory.getLogger(CapturingOutputStream.class);

    public final int captureLimit;
    public final OutputStream target;
    public final ByteArrayOutputStream buffer;
    public long bytesWritten;
    public boolean limitReached = false;

    public CapturingOutputStream(OutputStream target, int captureLimit) {
        this.captureLimit = captureLimit;
        this.target = target;
        buffer = new ByteArrayOutputStream();
    }

    public final void captureBytes(byte[] bytes, int offset, int dataLen) {
        // The count is updated before the limit check, so bytesWritten keeps the full size even
        // after copying stops.
        bytesWritten += dataLen;
        if (!limitReached) {
            limitReached = androidx.appcompat.app.m.SdkHelpers.captureBytes(bytes, offset, dataLen, captureLimit, buffer, LOG);
        }
    }

    @Override
    public void close() throws IOException {
        // A failure to close the buffer is logged so that the target is still closed.
        try {
            buffer.close();
        } catch (Exception e) {
            LOG.logException('e', "Failed closing stream", e);
        }
        target.close();
    }

    @Override
    public boolean equals(Object o) {
        return target.equals(o);
    }

    @Override
    public void flush() throws IOException {
        target.flush();
    }

    @Override
    public int hashCode() {
        return target.hashCode();
    }

    @Override
    public String toString() {
        return target.toString();
    }

    @Override
    public void write(int oneByte) throws IOException {
        // The target write comes first, so if it throws, the byte is neither counted nor captured.
        target.write(oneByte);
        bytesWritten++;
        limitReached = androidx.appcompat.app.m.SdkHelpers.captureByte(oneByte, captureLimit, buffer, LOG);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        // The parameter shadows the buffer field, and the whole caller array is counted and
        // captured.
        target.write(buffer);
        captureBytes(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int byteCount) throws IOException {
        target.write(buffer, offset, byteCount);
        captureBytes(buffer, offset, byteCount);
    }
}

/*
 * Callbacks for a response code, or for a captured body with its total size and truncation flag.
 */
package com.soltefen.mobile.httpcapture;

import java.io.IOException;

public interface PayloadListener {

    void onResponseCode(int responseCode) throws IOException;

    void onPayload(byte[] payload, long payloadSize, boolean limitReached) throws IOException;
}

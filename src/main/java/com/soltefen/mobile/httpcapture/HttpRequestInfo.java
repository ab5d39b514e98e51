package com.soltefen.mobile.httpcapture;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * What a captured connection tells about its request and its response.
 */
public interface HttpRequestInfo {

    URL getRequestUrl();

    String getRequestMethod();

    /**
     * @return when the request first touched the network, in milliseconds.
     */
    long getInterceptTime();

    /**
     * @return when the response was complete, or 0 while it is not.
     */
    long getCompletionTime();

    Map<String, List<String>> getRequestHeaders();

    Map<String, List<String>> copyHeaderFields();

    /**
     * @return the capture of the request body, or null when none was written.
     */
    CapturingOutputStream getOutputCapture();

    int fetchResponseCode() throws IOException;
}

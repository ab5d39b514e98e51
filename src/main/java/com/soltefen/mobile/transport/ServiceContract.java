/*
 * Shared types for the service connector and its callers: request type names whose indexes serve
 * as task tokens, the callback and result types, and the metadata sent with each request.
 */
package com.soltefen.mobile.transport;

import java.util.Map;

public interface ServiceContract {

    /**
     * Its length sizes ServiceConnector.pendingCallbacks, so adding an entry adds a token slot.
     */
    String[] requestTypes = {"Event", "EventIds", "FetchConfiguration", "DatabaseStore", "FAILURE", "BatchEvent"};

    interface ServiceCallback {
        void onResult(ServiceResult callback);
        void onError(Throwable error);
    }

    interface ServiceResult {
    }

    interface AgentMetadata {
        String getSdkVersion();
        String getReportUrl();
        String getAppKey();
        org.json.JSONObject getPayload();
        Map<String,String> getHeaders();
        String getAppName();
        String getConfigUrl();
        String getSessionId();
        boolean isDebug();
        boolean isEnabled();
        String getPinnedCertificate();
        org.json.JSONObject toJson();
    }
}

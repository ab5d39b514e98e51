/*
 * Sends configuration requests and event reports to the reporting server over HTTP. Before each
 * request the shared RequestCookies header string is rebuilt from the session, view id, event type
 * and a type-code index. The request then goes out through the HttpClient with the instance-wide
 * headers map. Both objects are shared by every call on one instance, and each call rewrites the
 * header string before sending. The two fetch methods share handleConfigResponse, which maps HTTP
 * status codes to exceptions and returns the body.
 */
package com.soltefen.mobile.transport;

import android.text.TextUtils;

import com.soltefen.mobile.errors.ApplicationNotDefinedException;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.config.DataProtectionConfig;
import com.soltefen.mobile.transport.http.HttpClient;
import com.soltefen.mobile.transport.http.HttpExchange;
import com.soltefen.mobile.transport.http.HttpResult;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Every request casts client to HttpClient, so only that implementation works here. Entries put
 * into headers that a later request neither overwrites nor removes carry over into it.
 */
public class ReportTransmitter implements Transmitter {

    public static final Logger LOG = LoggerFactory.getLogger(ReportTransmitter.class);

    public final ServiceContract.AgentMetadata settings;
    public final ServiceCallbackMarker urlBuilder;
    public final HttpExchange client;
    /**
     * Request headers shared by all posts. Content-Type is set once in the constructor, and the
     * per-call headers are put or removed before each post.
     */
    public final Map<String, String> headers;
    /**
     * One cookie holder is reused by every request, and its header field is overwritten on each
     * call.
     */
    public final RequestCookies cookies;
    public final DataProtectionConfig config;


    /**
     * The request object handed to HttpClient. It keeps the extra cookies taken from the agent
     * headers and the formatted cookie header for the current request.
     */
    public static class RequestCookies implements HttpExchange.Request {

        /**
         * Indexed by the typeCode argument. An index outside 0 to 3 throws
         * ArrayIndexOutOfBoundsException when the header is built.
         */
        public static final String[] TYPE_CODES = { "a", "s", "c", "d" };

        /**
         * Extra cookies appended to every header. They are copied from the agent's headers, so
         * later puts such as CUID leave the caller's map untouched.
         */
        public final Map<String, String> cookies;
        public final String appId;
        public String header;
        public String integrationId;

        public RequestCookies(String appId, Map<String, String> headers, String integrationId) {
            this.appId = appId;
            // A null headers map throws NullPointerException from the HashMap copy.
            cookies = new HashMap<>(headers);
            // A non-null third argument becomes the CLSINTEGRID cookie.
            if (integrationId != null) {
                cookies.put("CLSINTEGRID", integrationId);
            }
        }

        /**
         * Rebuilds header from the session id, which is written as both _cls_s and CLSMOBILESID,
         * plus the app id, view id, event type and type code. clickMap is reported as userEvent.
         * When extra cookies exist, they follow after one more ';'.
         */
        public void updateHeader(String sId, int viewId, EventType et, int typeCode) {
            EventType evType = (et == EventType.clickMap ? EventType.userEvent : et);
            header = hasCookies() ?
                    String.format(Locale.US,
                            "_cls_s=%s; CLSAPPID=%s; CLSMOBILESID=%s; CLSHITID=%d; CLSEVENT=%s;CLSTYPE=%s;%s",
                            sId,
                            appId,
                            sId,
                            viewId,
                            evType,
                            TYPE_CODES[typeCode],
                            cookieString()) :
                    String.format(Locale.US,
                            "_cls_s=%s; CLSAPPID=%s; CLSMOBILESID=%s; CLSHITID=%d; CLSEVENT=%s;CLSTYPE=%s",
                            sId,
                            appId,
                            sId,
                            viewId,
                            evType,
                            TYPE_CODES[typeCode]);
        }

        /**
         * Joins cookies as key=value pairs separated by ';', writes only the key when the value is
         * null, and drops the trailing ';'. For example, a=1 and b with a null value give "a=1;b"
         * or "b;a=1", since HashMap order is not fixed. No cookies give an empty string.
         */
        public final String cookieString() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                sb.append(e.getValue() != null ? (e.getKey() + "=" + e.getValue()) : e.getKey()).append(';');
            }

            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            return sb.toString();
        }

        /**
         * Decides whether the cookie string is appended to a header at all.
         */
        public final boolean hasCookies() {
            return cookies != null && !cookies.isEmpty();
        }
    }

    public ReportTransmitter(HttpExchange client,
                             ServiceContract.AgentMetadata settings,
                             ServiceCallbackMarker urlBuilder,
                             DataProtectionConfig config,
                             String integrationId) {
        this.settings = settings;
        this.client = client;
        this.urlBuilder = urlBuilder;
        this.config = config;
        // The app key becomes CLSAPPID, the agent headers become extra cookies, and the app name
        // is passed as the CLSINTEGRID cookie value.
        cookies = new RequestCookies(settings.getAppKey(), settings.getHeaders(), settings.getAppName());
        cookies.integrationId = integrationId;
        headers = new HashMap<>();
        // Every request posted by this instance carries this Content-Type, and nothing here
        // removes it.
        headers.put("Content-Type", "application/octet-stream");
    }

    /**
     * Asks the config host for the app's key, using view id 0, type-code index 3 and no extra
     * headers. The reply body comes back through handleConfigResponse, which throws on any non-200
     * status or an empty body.
     */
    public String fetchKey() throws ConnectException, ApplicationNotDefinedException {
        String baseUrl = settings.getConfigUrl();
        // Falls back to getReportUrl when getConfigUrl is null.
        baseUrl = (baseUrl == null) ? settings.getReportUrl() : baseUrl;
        // Example: base B and app key K give B/thickclient/key/K.
        String url = String.format(Locale.US, "%s/thickclient/key/%s", baseUrl, settings.getAppKey());
        LOG.log('d', "secret Key Config Url %s", url);

        // update cookies header
        cookies.updateHeader(settings.getSessionId(), 0, EventType.configuration, 3);
        return handleConfigResponse(((HttpClient) client).get(url, cookies, null));
    }

    /**
     * Order matters here. 404 is matched before the general non-200 check, so a missing app raises
     * ApplicationNotDefinedException rather than ConnectException.
     */
    public final String handleConfigResponse(HttpExchange.Response response) throws ApplicationNotDefinedException, ConnectException {
        HttpResult result = (HttpResult) response;
        int statusCode = result.statusCode;
        // Statuses of 0 and below are not logged here, and -1 is handled below.
        if (statusCode > 0) {
            LOG.log('i', "Fetch app configuration result %d", statusCode);
        }
        if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            LOG.log('w', "No application configuration for app %s", settings.getAppKey());
            throw new ApplicationNotDefinedException(settings.getAppKey());
        }
        // A status of -1 is treated as a connection failure, and the response body becomes the
        // exception message.
        if (statusCode == -1) {
            LOG.log('e', "Error fetching application configuration: %s", result.body);
            throw new ConnectException(result.body);
        }
        if (statusCode != HttpURLConnection.HTTP_OK) {
            LOG.log('w', "Unexpected state, response should be 200");
            throw new ConnectException("Error fetching application configuration: HTTP error " + statusCode);
        }

        String configReply = result.body;
        // A 200 with a null or empty body also counts as an undefined application, and the
        // exception carries that empty value.
        if (TextUtils.isEmpty(configReply)) {
            throw new ApplicationNotDefinedException(configReply);
        } else {
            return configReply;
        }
    }

    /**
     * Uses the same host fallback as fetchKey, but with type-code index 2, and the caller's
     * configHeaders are passed to the GET.
     */
    public String fetchConfiguration(Map<String, String> configHeaders) throws ApplicationNotDefinedException, ConnectException {
        String baseUrl = settings.getConfigUrl();
        baseUrl = (baseUrl == null) ? settings.getReportUrl() : baseUrl;
        // execute configuration
        String url = String.format(Locale.US, "%s/thickclient/configuration/%s", baseUrl, settings.getAppKey());
        LOG.log('d', "Application Configuration url %s", url);

        // When the agent payload has a CUID entry, it is stored in the shared cookie map. It is
        // then appended to the header of every later request, not only this one.
        if (settings.getPayload().has("CUID")) {
            try {
                String userId = settings.getPayload().get("CUID").toString();
                cookies.cookies.put("CUID", userId);
                LOG.log('d', "put cookie %s=%s", "CUID", userId);
            } catch (org.json.JSONException e) {
                LOG.logThrowable('e', "failed add user id into cookie", e);
            }
        }

        // update cookies header
        cookies.updateHeader(settings.getSessionId(), 0, EventType.configuration, 2);
        return handleConfigResponse(((HttpClient) client).get(url, cookies, configHeaders));
    }

    /**
     * Posts one event's bytes to the per-view report URL and returns whether the result is
     * acceptable. The client key is set on every call. The correlation and group-key headers are
     * either set or removed, so no value from an earlier call carries into this one.
     */
    public boolean sendReport(byte[] metadata, String sessionId, int viewId, EventType eventType, String clientKey, UUID correlationUUID, String queryParams) {
        // A null metadata array throws NullPointerException before any shared state is changed.
        Objects.requireNonNull(metadata, "metadata");

        // update cookies header
        cookies.updateHeader(sessionId, viewId, eventType, 0);

        // Example: report base R, app key K, view 5 and session S outside debug mode give
        // R/thickclient/report/K/5?_cls_s=S. In debug mode the query is left off.
        String url = String.format(
                Locale.US,
                "%s/thickclient/report/%s/%d%s",
                settings.getReportUrl(),
                settings.getAppKey(),
                viewId,
                TransmitterFactory.sessionQuery(settings.isDebug(), sessionId));

        LOG.log('d', "Json url %s", url);

        headers.put("X-Glassbox-Client-Key",clientKey);
        // When no UUID is given, a correlation header from an earlier call is removed.
        if (correlationUUID != null) {
            headers.put("X-Glassbox-Correlation-UUID", correlationUUID.toString());
        } else {
            headers.remove("X-Glassbox-Correlation-UUID");
        }

        // The group key header is likewise removed when queryParams is empty.
        if (!TextUtils.isEmpty(queryParams)) {
            headers.put("X-Glassbox-Group-Key", queryParams);
        } else {
            headers.remove("X-Glassbox-Group-Key");
        }

        HttpResult result = (HttpResult) ((HttpClient) client).post(url, metadata, headers, cookies);
        return result.isAcceptable();
    }

    /**
     * Sends batch to server
     *
     * @param batchBytes    - Batch payload
     * @param appSessionId  - App session Id
     * @param batchSize     - ammount of events in batch
     * @param clientKey     client key sent in the X-Glassbox-Client-Key header
     * @param type          0 for an action batch, 1 for a screenshot batch
     * @return whether the server accepted the batch
     */
    public boolean sendBatch(byte[] batchBytes, String appSessionId, int batchSize, String clientKey, int type) {
        // Types other than 0 and 1 throw IllegalArgumentException, and that check runs after the
        // null check on batchBytes.
        Objects.requireNonNull(batchBytes, "metadata");

        if (type == 0 || type == 1) {
            // The batch header is written here directly, not through updateHeader. It carries the
            // batch size as CLSBATCH and CLSVER=3, has no view id or event type, and uses ';'
            // without spaces.
            cookies.header = cookies.hasCookies() ?
                    String.format(Locale.US,
                            "CLSAPPID=%s;CLSMOBILESID=%s;_cls_s=%s;CLSTYPE=%s;CLSBATCH=%d;CLSVER=3;%s",
                                    cookies.appId,
                                    appSessionId,
                                    appSessionId,
                                    RequestCookies.TYPE_CODES[type],
                                    batchSize,
                                    cookies.cookieString()) :
                    String.format(Locale.US,
                            "CLSAPPID=%s;CLSMOBILESID=%s;_cls_s=%s;CLSTYPE=%s;CLSBATCH=%d;CLSVER=3",
                                    cookies.appId,
                                    appSessionId,
                                    appSessionId,
                                    RequestCookies.TYPE_CODES[type],
                                    batchSize);
        } else {
            throw new IllegalArgumentException("Type " + type + " is not supported");
        }

        // Batch URLs carry no view id, for example R/thickclient/report/K?_cls_s=S.
        String url = String.format(
                Locale.US,
                "%s/thickclient/report/%s%s",
                settings.getReportUrl(),
                settings.getAppKey(),
                TransmitterFactory.sessionQuery(settings.isDebug(), appSessionId));

        LOG.log('d', "batch url %s", url);

        headers.put("X-Glassbox-Client-Key",clientKey);
        // Batches never send the correlation or group-key headers, so any left from an earlier
        // sendReport or sendScreenshot are removed.
        headers.remove("X-Glassbox-Correlation-UUID");
        headers.remove("X-Glassbox-Group-Key");

        HttpResult result = (HttpResult) ((HttpClient) client).post(url, batchBytes, headers, cookies);

        return result.isAcceptable();
    }

    /**
     * Posts screenshot bytes for one view to the same URL form as sendReport, with type-code index
     * 1 and event type userEvent. It always removes the group-key header.
     */
    public boolean sendScreenshot(byte[] metadata, String sessionId, int viewId, String clientKey, UUID uuid) {


        String url = String.format(
                Locale.US,
                "%s/thickclient/report/%s/%d%s",
                settings.getReportUrl(),
                settings.getAppKey(),
                viewId,
                TransmitterFactory.sessionQuery(settings.isDebug(), sessionId));

        LOG.log('d', "screenshot url %s", url);

        // update cookies header
        cookies.updateHeader(sessionId, viewId, EventType.userEvent, 1);

        headers.put("X-Glassbox-Client-Key", clientKey);
        if (uuid != null) {
            headers.put("X-Glassbox-Correlation-UUID", uuid.toString());
        } else {
            headers.remove("X-Glassbox-Correlation-UUID");
        }
        headers.remove("X-Glassbox-Group-Key");

        HttpResult result = (HttpResult) ((HttpClient) client).post(url, metadata, headers, cookies);

        return result.isAcceptable();
    }
}

/*
 * Stands in for an HttpsURLConnection by passing each overridden call to the wrapped connection.
 * Along the way it records when the request was first touched, keeps its own copy of the request
 * headers, and hands response streams to the reporter for wrapping, with itself as listener. A
 * request leads to at most one reporter.report call. That call comes either from onPayload, which
 * delivers a captured body, or from onResponseCode when no input or error stream was requested;
 * the reported flag turns any later attempt into a logged no-op. Response accessors ask the
 * reporter to schedule a completion task, at most once and only before reporting.
 */
package com.soltefen.mobile.httpcapture;

import android.annotation.TargetApi;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HttpsUrlConnection wrapper that captures the payloads of the original url-connection.
 * The streams returned by the following methods are wrapped with capturing streams:
 * <li/> {@link HttpsCaptureConnection#getInputStream()}
 * <li/> {@link HttpsCaptureConnection#getOutputStream()}
 * <li/> {@link HttpsCaptureConnection#getErrorStream()}
 *
 * The input and error streams are wrapped with {@link CapturingInputStream} as long as the request
 * was not reported yet. Response accessors schedule a completion report for the request.
 */
public class HttpsCaptureConnection extends HttpsURLConnection implements PayloadListener, HttpRequestInfo {

    public static final Logger LOG = LoggerFactory.getLogger(HttpsCaptureConnection.class);

    /**
     * reportRequest flips this flag with compareAndSet, so even concurrent callbacks report only
     * once. The flag also decides whether streams are still wrapped.
     */
    public AtomicBoolean reported = new AtomicBoolean();
    public final HttpsURLConnection connection;
    public final CaptureReporter reporter;
    /**
     * Holds only headers set through this wrapper, seeded with the URL host. Headers placed
     * directly on the inner connection are not mirrored here.
     */
    public final Map<String, List<String>> requestHeaders;

    /**
     * Once an input or error stream has been handed out, this flag makes onResponseCode leave
     * reporting to the payload callback.
     */
    public boolean inputStreamCalled;
    public CapturingOutputStream outputCapture;
    /**
     * A value of 0 means not yet intercepted, and recordInterception sets it once. completionTime
     * is stamped when a completion task is scheduled and again when a payload arrives.
     */
    public long interceptTime;
    public boolean scheduled;
    public long completionTime;

    /**
     * super(url) sets the superclass URL, but the overridden accessors read from connection
     * instead. A null connection throws NullPointerException with the given message.
     */
    public HttpsCaptureConnection(URL url, HttpsURLConnection connection, CaptureReporter reporter) {
        super(url);
        Objects.requireNonNull(connection, "Internal url-connection must be provided !");
        this.connection = connection;
        this.reporter = reporter;
        requestHeaders = new HashMap<>();
        String host = url.getHost();
        if(host != null) {
            requestHeaders.put("Host", Arrays.asList(host));
        }
    }

    @Override
    public URL getRequestUrl() {
        // Reads the inner connection's URL rather than the one passed to super.
        return connection.getURL();
    }

    @Override
    public long getInterceptTime() {
        return interceptTime;
    }

    @Override
    public Map<String, List<String>> getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public Map<String, List<String>> copyHeaderFields() {
        // The copy is shallow: the map is new, but the value lists are the inner connection's.
        // Unlike getHeaderFields, it skips recordInterception and scheduleCompletion.
        return new HashMap<String, List<String>>(connection.getHeaderFields());
    }

    /**
     * When no stream was requested there is no payload to wait for, so the request is reported now
     * with a null payload, zero bytes and the given code.
     */
    @Override
    public void onResponseCode(int responseCode) throws IOException {
        if (!inputStreamCalled) {
            reportRequest(null, 0, false, responseCode);
        } else {
            LOG.log('d',
                    "Not reporting request for URL %s since getInputStreamCalled was called and will be reported later",
                    getRequestUrl());
        }
    }
    @Override
    public void onPayload(byte[] payload, long bytesRead, boolean limitReached) throws IOException {
        // The payload path passes response code 0 and stamps the completion time when the payload
        // arrives.
        completionTime = System.currentTimeMillis();
        reportRequest(payload, bytesRead, limitReached, 0);
    }

    @Override
    public CapturingOutputStream getOutputCapture() {
        return outputCapture;
    }

//
// The following methods are simply wrapped up by our proxy implementation.
//

    @Override
    public void addRequestProperty(String key, String value) {
        // The inner connection receives each value, and the mirror appends it. For example, adding
        // "Accept: a" and then "Accept: b" leaves ["a", "b"].
        connection.addRequestProperty(key, value);
        // update header properties
        List<String> values = requestHeaders.get(key);
        if (values == null) {
            values = new ArrayList<>();
        }
        values.add(value);
        requestHeaders.put(key, values);
    }

    @Override
    public void connect() throws IOException {
        // Stamps the interception time before the inner connection connects.
        recordInterception();
        connection.connect();
    }

    @Override
    public int fetchResponseCode() throws IOException {
        // Unlike getResponseCode, it bypasses recordInterception and scheduleCompletion, so
        // reading the code here changes neither timing nor scheduling.
        return connection.getResponseCode();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Each call wraps the stream anew and replaces outputCapture, so getOutputCapture returns
        // the latest wrapper. A null inner stream leaves outputCapture null.
        recordInterception();
        OutputStream actualStream = connection.getOutputStream();
        outputCapture = actualStream == null ? null : new CapturingOutputStream(actualStream, reporter.captureLimit);

        return outputCapture;
    }

    @Override
    public void disconnect() {
        // Only delegates: disconnecting neither reports nor schedules.
        connection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

    @Override
    public boolean equals(Object object) {
        return connection.equals(object);
    }

    @Override
    public long getCompletionTime() {
        return completionTime;
    }

    /**
     * Only the first caller wins the compareAndSet and reports. Later calls just log.
     */
    public final void reportRequest(byte[] payload, long bytesRead, boolean limitReached, int responseCode) throws IOException {
        if (reported.compareAndSet(false, true)) {
            reporter.report(this, payload, bytesRead, limitReached, responseCode);
            LOG.log('i', "Reporting HTTPS request for URL %s", getRequestUrl());
        } else {
            LOG.log('d', "HTTPS request for URL %s is ignored since it is already reported", getRequestUrl());
        }
    }

    public final void scheduleCompletion() {
        // Skipped once a task has been scheduled or the request reported, so repeated header reads
        // schedule a single task. completionTime is stamped at scheduling.
        if (!scheduled && !reported.get()) {
            completionTime = System.currentTimeMillis();
            reporter.schedule(this);
            scheduled = true;
            LOG.log('d', "Scheduled HTTPS completion task for URL %s", getRequestUrl());
        }
    }

    @Override
    public boolean getAllowUserInteraction() {
        return connection.getAllowUserInteraction();
    }

    @Override
    public String getCipherSuite() {
        return connection.getCipherSuite();
    }

    @Override
    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    @Override
    public Object getContent() throws IOException {
        // Follows the sequence used by the other response accessors: stamp the interception,
        // delegate, then schedule completion. If the delegate throws, nothing is scheduled.
        recordInterception();
        Object retVal = connection.getContent();
        scheduleCompletion();
        return retVal;
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        recordInterception();
        Object retVal = connection.getContent(classes);
        scheduleCompletion();
        return retVal;
    }

    @Override
    public String getContentEncoding() {
        recordInterception();
        String retVal = connection.getContentEncoding();
        scheduleCompletion();
        return retVal;
    }

    @Override
    public int getContentLength() {
        recordInterception();
        int retVal = connection.getContentLength();
        scheduleCompletion();
        return retVal;
    }

    @TargetApi(24)
    @Override
    public long getContentLengthLong() {
        recordInterception();
        long retVal = connection.getContentLengthLong();
        scheduleCompletion();
        return retVal;
    }

    @Override
    public String getContentType() {
        recordInterception();
        String retVal = connection.getContentType();
        scheduleCompletion();
        return retVal;
    }

    @Override
    public long getDate() {
        recordInterception();
        long retVal = connection.getDate();
        scheduleCompletion();
        return retVal;
    }

    @Override
    public boolean getDefaultUseCaches() {
        return connection.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return connection.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return connection.getDoOutput();
    }

    @Override
    public InputStream getErrorStream() {
        // Unlike getInputStream, the flag is set before fetching. Once the request has been
        // reported, the raw stream is returned, since no one-time report is left for a wrapper to
        // feed.
        inputStreamCalled = true;
        recordInterception();
        return reported.get() ? connection.getErrorStream() :
                               reporter.wrapStream(connection.getErrorStream(), this);
    }

    @Override
    public long getExpiration() {
        recordInterception();
        long retVal = connection.getExpiration();
        scheduleCompletion();
        return retVal;
    }

    @Override
    public String getHeaderField(int pos) {
        recordInterception();
        String retVal = connection.getHeaderField(pos);
        scheduleCompletion();
        return retVal;
    }

    @Override
    public String getHeaderField(String field) {
        recordInterception();
        String retVal = connection.getHeaderField(field);
        scheduleCompletion();
        return retVal;
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        recordInterception();
        long retVal = connection.getHeaderFieldDate(field, defaultValue);
        scheduleCompletion();
        return retVal;
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {
        recordInterception();
        int retVal = connection.getHeaderFieldInt(field, defaultValue);
        scheduleCompletion();
        return retVal;
    }

    @Override
    public String getHeaderFieldKey(int posn) {
        recordInterception();
        String retVal = connection.getHeaderFieldKey(posn);
        scheduleCompletion();
        return retVal;
    }

    @Override
    @TargetApi(24)
    public long getHeaderFieldLong(String field, long defaultValue) {
        recordInterception();
        long retVal = connection.getHeaderFieldLong(field, defaultValue);
        scheduleCompletion();
        return retVal;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        recordInterception();
        Map<String, List<String>> retVal = connection.getHeaderFields();
        scheduleCompletion();
        return retVal;
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return connection.getHostnameVerifier();
    }

    @Override
    public long getIfModifiedSince() {
        return connection.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Like getErrorStream, the stream is wrapped only while unreported. The flag is set once
        // the inner stream has been obtained.
        recordInterception();
        // If the inner call throws, as it can for an error status, the flag stays false and
        // onResponseCode can still report the request.
        InputStream actualStream = connection.getInputStream();
        inputStreamCalled = true;
        return reported.get() ? actualStream :
                reporter.wrapStream(actualStream, this);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return connection.getInstanceFollowRedirects();
    }

    @Override
    public long getLastModified() {
        recordInterception();
        long retVal = connection.getLastModified();
        scheduleCompletion();
        return retVal;
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return connection.getLocalCertificates();
    }

    @Override
    public Principal getLocalPrincipal() {
        return connection.getLocalPrincipal();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return connection.getPeerPrincipal();
    }

    @Override
    public Permission getPermission() throws IOException {
        return connection.getPermission();
    }

    @Override
    public int getReadTimeout() {
        return connection.getReadTimeout();
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String field) {
        return connection.getRequestProperty(field);
    }

    @Override
    public int getResponseCode() throws IOException {
        recordInterception();
        // Reading the code only schedules a completion task. The report itself still goes through
        // reportRequest.
        int retVal = connection.getResponseCode();
        scheduleCompletion();
        return retVal;
    }

    @Override
    public String getResponseMessage() throws IOException {
        recordInterception();
        String retVal = connection.getResponseMessage();
        scheduleCompletion();
        return retVal;
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return connection.getSSLSocketFactory();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return connection.getServerCertificates();
    }

    @Override
    public URL getURL() {
        return connection.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return connection.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        connection.setAllowUserInteraction(newValue);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        connection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        connection.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        connection.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        connection.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        connection.setDoOutput(newValue);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @TargetApi(19)
    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        connection.setHostnameVerifier(hostnameVerifier);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        connection.setIfModifiedSince(newValue);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        connection.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        connection.setRequestProperty(field, newValue);
        // update header properties
        ArrayList<String> values = new ArrayList<>();
        // Replaces the mirrored list with a single value, so after setting "Accept: c", earlier
        // added values are gone.
        values.add(newValue);
        requestHeaders.put(field, values);
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sf) {
        connection.setSSLSocketFactory(sf);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        connection.setUseCaches(newValue);
    }

    /**
     * Uses 0 to mean "not yet set", so only the first intercepting call's time is kept and later
     * calls change nothing.
     */
    public final void recordInterception() {
        if (interceptTime == 0) {
            LOG.log('d', "Intercepted request: %s", getRequestUrl());
            interceptTime = System.currentTimeMillis();
        }
    }

    /**
     * Hash, equality and text all follow the inner connection.
     */
    @Override
    public int hashCode() {
        return connection.hashCode();
    }

    @Override
    public String toString() {return connection.toString(); }

}

/*
 * Sends GET and POST requests over HttpURLConnection and wraps the outcome in an HttpResult. Both
 * verbs open a connection through openConnection, which sets timeouts, User-Agent, cookie and
 * cache headers and, for POST, the cached challenge key, then lets the HttpConnectionCustomizer
 * adjust it last. Bodies are read with a size cap, Set-Cookie values are parsed and pushed to the
 * SessionTokenSink, and any opened connection is disconnected in a finally block. Network errors
 * leave code -1; certificate failures escape as ValidationRuntimeException.
 */
package com.soltefen.mobile.transport.http;

import com.soltefen.mobile.errors.ValidationRuntimeException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.service.communication.HttpConnectionCustomizer;
import com.soltefen.mobile.transport.ReportTransmitter;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Http Implementation of {@link HttpExchange} - supports GET and POST requests.
 */
public class HttpClient implements HttpExchange {

    public static final Logger LOG = LoggerFactory.getLogger(HttpClient.class);
    public final HttpConnectionCustomizer connectionCustomizer;
    public final ClientConfig listener;
    public final SessionTokenSink cookieSink;
    public final Endpoint endpoint;
    public final int maxResponseSize; // characters
    /**
     * Cached after the first non-null fetch and reused for every later POST made by this client.
     */
    public String challengeKey;

    public interface ClientConfig {

    }


    public HttpClient(HttpConnectionCustomizer connectionCustomizer, Endpoint endpoint, SessionTokenSink cookieSink, ClientConfig listener) {
        this.connectionCustomizer = connectionCustomizer;
        this.endpoint = endpoint;
        this.listener = listener;
        this.cookieSink = cookieSink;
        // Limit, in characters, enforced by readResponse: 1024 * 1024 = 1,048,576.
        this.maxResponseSize = 1024 * 1024; // 1 MB
    }

    public Response get(String url, Request request, Map<String, String> headers) {
        String httpMessage = null;
        int httpResponseCode = -1;
        HttpURLConnection conn = null;
        try {
            // The request must be a ReportTransmitter.RequestCookies, whose header field becomes
            // the Cookie header; GET uses neither keep-alive nor the challenge key.
            conn = openConnection(url, "GET", false, false, ((ReportTransmitter.RequestCookies)request).header);
            // openConnection returns null when the URL cannot be parsed or opened; that case is
            // sent down the IOException path below.
            if (null == conn) {
                throw new IOException("Unable to open URL connection");
            }
            // Headers go in before the referrer cookie here, so the request's X-Referrer-Cookie
            // wins over the same key in headers; post uses the opposite order.
            applyHeaders(conn, headers);
            applyReferrerCookie(conn, request);
            httpResponseCode = conn.getResponseCode();
            // An oversized body makes readResponse throw SecurityException, which is not caught
            // here and reaches the caller after disconnect.
            httpMessage = readResponse(conn.getInputStream());
            storeCookies(conn);
            LOG.log('d', "HTTP response = %d; HTTP message = %s", httpResponseCode, httpMessage);
        } catch (SSLException e) {
            // Certificate failures are rethrown by handleSslException; other SSL errors leave code
            // and message as they were.
            handleSslException(e);
        } catch (IOException e) {
            LOG.logException('e', "Exception when trying to GET URL connection for URL %s", e, url);
            // A code of -1 means no status arrived, so a readable message is supplied; an error
            // after a status, such as 404, keeps that code with a null body.
            if (httpResponseCode == -1) {
                httpMessage = "Network is unreachable";
            }
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }

        return new HttpResult(httpResponseCode, httpMessage);
    }

    public Response post(String url, Object body, Map<String, String> headers, Request request) {
        String httpMessage = null;
        int httpResponseCode = -1;
        final long now = System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            // POST asks for keep-alive and the challenge key; a null connection here ends in the
            // general catch below.
            conn = openConnection(url, "POST", true, true, ((ReportTransmitter.RequestCookies)request).header);
            applyReferrerCookie(conn, request);
            applyHeaders(conn, headers);
            // A String body goes through a character writer; anything else is cast to byte[], and
            // a body of another type fails in the general catch.
            if (body instanceof String) {
                httpResponseCode = writeString((String) body, conn);
            } else {
                httpResponseCode = writeBytes((byte[]) body, conn);
            }
            // Cookies are stored before the body is read, so they reach the sink even if reading
            // fails.
            storeCookies(conn);
            httpMessage = readResponse(conn.getInputStream());
            LOG.log('d', "HTTP response = %d; package data %s; time %d", httpResponseCode, body, (System.currentTimeMillis() - now));
        } catch (SSLException e) {
            handleSslException(e);
        } catch (Exception e) {
            LOG.logException('e', "Exception when trying to POST data to URL %s", e, url);
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }

        return new HttpResult(httpResponseCode, httpMessage);
    }

    public final HttpURLConnection openConnection(String url, String requestMethod, boolean setKeepAlive, boolean useChallengeCode, String cookie) {
        LOG.log('d', "Cookie set: %b", null != cookie);
        HttpURLConnection conn = null;
        try {
            // acquire a Firebase Performance instrumented connection
            conn = (HttpURLConnection)
                    FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            conn.setConnectTimeout(endpoint.timeoutMs);
            conn.setReadTimeout(endpoint.timeoutMs);
            conn.setRequestProperty("User-Agent", endpoint.userAgent);
            if (setKeepAlive) {
                conn.setRequestProperty("Connection", "Keep-Alive");
            }
            if (useChallengeCode) {
                // The source is asked only while no key is cached; a null answer omits the header
                // and is retried on the next POST.
                if (null == challengeKey) {
                    challengeKey = endpoint.challengeKeys.getChallengeKey();
                }
                if(null != challengeKey) {
                    if (LOG.isLoggable()) {LOG.log('i', "using challenge key");}
                    conn.setRequestProperty("X-Glassbox-Challenge", challengeKey);
                }

            }
            if ("POST".equals(requestMethod)) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
            }
            if (null != cookie) {
                conn.setRequestProperty("Cookie", cookie);
            }
            // addRequestProperty appends, so the request carries both Cache-Control values instead
            // of the second replacing the first.
            conn.addRequestProperty("Cache-Control", "no-cache");
            conn.addRequestProperty("Cache-Control", "max-age=0");
            // Runs last so its settings, such as a socket factory or hostname verifier, land on a
            // fully configured connection.
            connectionCustomizer.customize(conn);

        } catch (IOException e) {
            LOG.logException('e', "Exception when trying to obtain URL connection for URL %s", e, url);
        }
        return conn;
    }

    public final void applyReferrerCookie(HttpURLConnection conn, Request request) {
        String referrerCookie = ((ReportTransmitter.RequestCookies)request).integrationId;
        // Skipped when the integration id is null or empty, so no blank header is sent.
        if (null != referrerCookie && referrerCookie.length() > 0) {
            conn.setRequestProperty("X-Referrer-Cookie", ((ReportTransmitter.RequestCookies)request).integrationId);
        }
    }

    public final int writeString(String data, HttpURLConnection conn) throws IOException {
        OutputStreamWriter out = null;
        try {
            out = new OutputStreamWriter(conn.getOutputStream());
            out.write(data);
            out.flush();
            // OutputStreamWriter without a charset encodes with the platform default;
            // getResponseCode sends the request and waits for the status, so it must follow the
            // write.
            return conn.getResponseCode();
        } finally {
            try {
                if (null != out) {
                    out.close();
                }
            } catch (IOException e) {
                LOG.logException('d', "Failed closing OutputStreamWriter object", e);
            }
        }

    }

    public final int writeBytes(byte[] data, HttpURLConnection conn) throws IOException {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(conn.getOutputStream());
            out.write(data);
            return conn.getResponseCode();
        } finally {
            try {
                if (null != out) {
                    out.close();
                }
            } catch (IOException e) {
                LOG.logException('d', "Failed closing DataOutPutStream object", e);
            }
        }

    }

    // read the response body, bounded by maxResponseSize
    public final String readResponse(InputStream inputStream) throws IOException {
        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder response = new StringBuilder();
            int bytesRead = 0;
            int ch;
            // Counts characters and allows one read past the limit to detect overflow: a body of
            // exactly 1,048,576 characters ends on -1 and passes, while a 1,048,577th character
            // pushes the counter above the limit.
            while (bytesRead <= maxResponseSize && ((ch = rd.read()) != -1)) {
                response.append((char) ch);
                ++bytesRead;
            }
            if (bytesRead > maxResponseSize) {
                throw new SecurityException("Response payload exceed sdk thresholds");
            }
            return response.toString();
        } finally {
            if (null != rd) {
                rd.close();
            }
        }
    }

    public final void applyHeaders(HttpURLConnection conn, Map<String, String> headers) {
        // Null or empty maps add nothing; other keys overwrite same-named properties set earlier,
        // such as User-Agent.
        if (null != headers && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String header = entry.getKey();
                // Only the exact key "Cookie" is skipped, so cookies come from the openConnection
                // argument.
                if ("Cookie".equals(header)) {
                    continue;
                }
                String val = entry.getValue();
                conn.setRequestProperty(header, val);
            }
        }
    }

    // certificate failures are rethrown, other SSL errors are only logged
    public final void handleSslException(SSLException e) {
        // Thrown from inside the catch of get or post, so it propagates to their caller after the
        // finally block disconnects.
        if (e.getCause() instanceof CertificateException) {
            throw new ValidationRuntimeException(e.getCause().getMessage());
        } else {
            LOG.logException('e', "Security exception when trying to open URL connection", e);
        }
    }

    // Parse response & extract cookies if exist
    public final void storeCookies(HttpURLConnection conn) {
        Map<String, List<String>> headers = conn.getHeaderFields();
        if (headers == null) {
            LOG.log('d', "Response headers are null, can't process");
            return;
        }
        List<String> cookies = headers.get("Set-Cookie");
        if (null == cookies || cookies.isEmpty()) {
            LOG.log('d', "No cookie header set by reporting server");
            return;
        }
        HashMap<String, String> sessionTokens = new HashMap<>();
        for (String cookie : cookies) {
            // Split on ';' then '=', so attributes are kept too: "sid=abc; Path=/; HttpOnly"
            // yields sid=abc, Path=/ and HttpOnly=null, a=b=c has three parts and is dropped, and
            // a later duplicate name overwrites an earlier one.
            String[] cookieTokens = cookie.split(";");
            for (String token : cookieTokens) {
                String[] keyValue = token.split("=");
                if (keyValue.length == 2) {
                    String key = keyValue[0].trim();
                    String value = keyValue[1].trim();
                    if(!key.isEmpty()){
                        sessionTokens.put(key, value);
                    }
                } else if (keyValue.length == 1) {
                    String key = keyValue[0].trim();
                    if(!key.isEmpty()){
                        sessionTokens.put(key, null);
                    }
                }
            }
        }
        // With no usable token the sink is not called, so it keeps whatever it held before.
        if(!sessionTokens.isEmpty()){
            cookieSink.setSessionTokens(sessionTokens);
        }
    }
}

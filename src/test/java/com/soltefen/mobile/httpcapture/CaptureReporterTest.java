package com.soltefen.mobile.httpcapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.soltefen.mobile.events.EventDispatcher;
import com.soltefen.mobile.events.EventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/** An app request made through a capturing connection is reported once its body has been read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CaptureReporterTest {

    @Test
    public void readBodyIsReportedUpToTheCaptureLimit() throws Exception {
        URL url = new URL("https://api.example/profile");
        HttpsURLConnection inner = new Answering(url) {
            public InputStream getInputStream() { return new ByteArrayInputStream("hello".getBytes()); }
            public int getResponseCode() { return 200; }
            public Map<String, List<String>> getHeaderFields() {
                return Collections.singletonMap("Content-Type", Collections.singletonList("text/plain"));
            }
        };
        List<HttpTransaction> reported = new ArrayList<>();
        HttpsCaptureConnection connection = new HttpsCaptureConnection(url, inner, reporter(reported));
        InputStream body = connection.getInputStream();
        while (body.read() != -1) { }

        assertEquals(1, reported.size());
        HttpTransaction transaction = reported.get(0);
        assertEquals("https://api.example/profile", transaction.url);
        assertEquals(200, transaction.responseCode);
        assertArrayEquals("hel".getBytes(), transaction.response.bytes);
        assertEquals(5, transaction.response.payloadSize);
        assertTrue(transaction.response.truncated);
        assertEquals("text/plain", transaction.response.contentType);
    }

    @Test
    public void anErrorStatusIsReportedByItsResponseCode() throws Exception {
        URL url = new URL("https://api.example/missing");
        HttpsURLConnection inner = new Answering(url) {
            public InputStream getInputStream() throws IOException { throw new FileNotFoundException(url.toString()); }
            public int getResponseCode() { return 404; }
        };
        List<HttpTransaction> reported = new ArrayList<>();
        HttpsCaptureConnection connection = new HttpsCaptureConnection(url, inner, reporter(reported));
        assertThrows(FileNotFoundException.class, connection::getInputStream);
        connection.onResponseCode(connection.fetchResponseCode()); // what the scheduled completion runs

        assertEquals(1, reported.size());
        assertEquals(404, reported.get(0).responseCode);
    }

    /** A reporter with a capture limit of 3 bytes that adds each transaction it reports to reported. */
    static CaptureReporter reporter(List<HttpTransaction> reported) {
        EventDispatcher events = new EventDispatcher();
        events.addCallback(EventListener.EventType.PayLoad, payload -> reported.add((HttpTransaction) payload.attributes.get("rawhttp")));
        return new CaptureReporter(3, events, null);
    }

    /** A server's connection that needs no network: each test gives its answer. */
    abstract static class Answering extends HttpsURLConnection {
        Answering(URL url) { super(url); }
        public String getCipherSuite() { return null; }
        public Certificate[] getLocalCertificates() { return null; }
        public Certificate[] getServerCertificates() { return null; }
        public void connect() { }
        public void disconnect() { }
        public boolean usingProxy() { return false; }
    }
}

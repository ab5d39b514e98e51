package com.soltefen.mobile.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events2.EventImpl;
import com.soltefen.mobile.transport.http.ClientDefaults;
import com.soltefen.mobile.transport.http.Endpoint;
import com.soltefen.mobile.transport.http.HttpClient;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** A report goes to the collector as one POST with the session's URL, cookie and key headers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReportTransmitterTest {

    HttpServer server;
    int status = 200;
    int requests;
    int failAt;
    String path;
    String query;
    Headers headers;
    byte[] body;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getQuery();
            headers = exchange.getRequestHeaders();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) != -1; ) out.write(b);
            body = out.toByteArray();
            exchange.sendResponseHeaders(++requests == failAt ? 404 : status, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    ReportTransmitter transmitter() {
        SessionData session = new SessionData("http://127.0.0.1:" + server.getAddress().getPort(), "APPKEY", null,
                false, "S0", null, "6.554", false, new JSONObject());
        HttpClient client = new HttpClient(connection -> { }, new Endpoint("TestAgent/1", 5000, () -> "challenge"),
                tokens -> { }, ClientDefaults.NO_OP_LISTENER);
        return new ReportTransmitter(client, session, TransmitterFactory.configurator, null, "corr=1");
    }

    @Test
    public void reportIsPostedWithSessionUrlCookieAndKeys() {
        UUID correlation = UUID.randomUUID();
        byte[] report = {9, 8, 7};
        assertTrue(transmitter().sendReport(report, "S1", 7, EventType.clickMap, "CK", correlation, "GK"));

        assertEquals("/thickclient/report/APPKEY/7", path);
        assertEquals("_cls_s=S1", query);
        assertArrayEquals(report, body);
        assertEquals("CK", headers.getFirst("X-Glassbox-Client-Key"));
        assertEquals(correlation.toString(), headers.getFirst("X-Glassbox-Correlation-UUID"));
        assertEquals("GK", headers.getFirst("X-Glassbox-Group-Key"));
        assertEquals("application/octet-stream", headers.getFirst("Content-Type"));
        assertEquals("TestAgent/1", headers.getFirst("User-Agent"));
        assertEquals("challenge", headers.getFirst("X-Glassbox-Challenge"));
        assertEquals("corr=1", headers.getFirst("X-Referrer-Cookie"));
        assertEquals("_cls_s=S1; CLSAPPID=APPKEY; CLSMOBILESID=S1; CLSHITID=7; CLSEVENT=userEvent;CLSTYPE=a",
                headers.getFirst("Cookie"));
    }

    @Test
    public void clientErrorIsNotAcceptedButServerErrorIs() {
        status = 404;
        assertFalse(transmitter().sendReport(new byte[]{1}, "S1", 1, EventType.userEvent, "CK", null, null));
        status = 503;
        assertTrue(transmitter().sendReport(new byte[]{1}, "S1", 1, EventType.userEvent, "CK", null, null));
    }

    static EventImpl stored(int number) {
        return new EventImpl("S1", EventType.userEvent, new byte[]{(byte) number}, null, number, "key", null, null, 0);
    }

    @Test
    public void dispatchStopsAtTheFirstRejectedEventAndCountsTheSentOnes() {
        RequestDispatcher dispatcher = RequestDispatcher.createRequestHandler(false,
                ApplicationProvider.getApplicationContext(), transmitter(), null, null);
        failAt = 3;
        DispatchResult result = dispatcher.dispatch(new WorkRequest<>(0, Arrays.asList(stored(1), stored(2), stored(3), stored(4))));
        assertFalse(result.success);
        assertEquals(2, result.eventCount);
        assertEquals("/thickclient/report/APPKEY/3", path);

        assertTrue(dispatcher.dispatch(new WorkRequest<>(0, Arrays.asList(stored(5)))).success);
        assertFalse(dispatcher.dispatch(new WorkRequest<>(9, Arrays.asList(stored(6)))).success);
    }

    @Test
    public void laterRequestsCarryNoEarlierCorrelationOrGroupKey() {
        ReportTransmitter transmitter = transmitter();
        List<Runnable> later = Arrays.asList(
                () -> transmitter.sendReport(new byte[]{2}, "S1", 2, EventType.userEvent, "CK", null, null),
                () -> transmitter.sendBatch(new byte[]{3}, "S1", 1, "CK", 0),
                () -> transmitter.sendScreenshot(new byte[]{4}, "S1", 4, "CK", null));
        for (Runnable request : later) {
            assertTrue(transmitter.sendReport(new byte[]{1}, "S1", 1, EventType.userEvent, "CK", UUID.randomUUID(), "GK"));
            request.run();
            assertNull(headers.getFirst("X-Glassbox-Correlation-UUID"));
            assertNull(headers.getFirst("X-Glassbox-Group-Key"));
        }
    }
}

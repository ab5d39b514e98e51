package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starting the session as the app does: the agent asks the collector the setting names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FacadeStartTest {
    HttpServer collector;

    @After
    public void stop() {
        collector.stop(0);
        System.clearProperty("soltefen.collector");
        System.clearProperty("soltefen.appKey");
    }

    @Test
    public void startFetchesTheCollectorKeyAndReportsItsFailure() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        collector = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        collector.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        collector.start();
        System.setProperty("soltefen.collector", "http://localhost:" + collector.getAddress().getPort());
        System.setProperty("soltefen.appKey", "app-1");
        CountDownLatch failed = new CountDownLatch(1);
        CountDownLatch initialized = new CountDownLatch(1);
        b.b_3.g0_2.a = new h() {
            public void a() { }
            public void b(String reason, Map<String, Object> configuration) { }
            public void c(String warning) { }
            public void d(Throwable throwable) { failed.countDown(); }
            public void e(Map<String, Object> configuration) { }
            public void f() { initialized.countDown(); }
        };
        Application app = ApplicationProvider.getApplicationContext();

        // the arguments NBAppApplication passes
        b.b(new i(null, null, false, true, false, true, null, new JSONObject(), null, null, null, app, null, false, true, false, null, null));

        assertTrue(initialized.await(1, TimeUnit.SECONDS));
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        assertEquals("GET /thickclient/key/app-1", requests.get(0));
    }
}

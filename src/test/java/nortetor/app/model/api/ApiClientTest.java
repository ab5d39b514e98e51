package nortetor.app.model.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.collection.ArrayMap;
import androidx.test.core.app.ApplicationProvider;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

import nortetor.app.model.entity.BaseResponse;
import nortetor.app.model.entity.CountryCodeListResponse;
import nortetor.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit2.Call;
import retrofit2.Response;

/** Calls go out through ApiClient as the app makes them and come back to the listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // keeps NBAppApplication's start-up (crash handler, server calls) out
public class ApiClientTest {

    static class Listener implements ApiErrorListener {
        final CountDownLatch done = new CountDownLatch(1);
        int code;
        String error;
        Response<?> response;
        Thread thread;

        @Override public void onError(int errorCode, String errorMessage, String url) {
            code = errorCode;
            error = errorMessage;
            done.countDown();
        }

        @Override public void onResponseError(int code, Response<?> response, String url) {
            this.code = code;
            this.response = response;
            thread = Thread.currentThread();
            done.countDown();
        }
    }

    private final Context context = ApplicationProvider.getApplicationContext();
    private ApiInterface api;

    @Before
    public void pointAtStandIn() throws Exception {
        System.setProperty("nortetor.backend", Backend.start());
        ApiClient client = ApiClient.Companion.getInstance();
        client.apiRetrofit = null; // the application may have made it before the setting was in place
        api = client.getApiRetrofit().create(ApiInterface.class);
    }

    private Listener send(Call<?> call, int reqCode) throws InterruptedException {
        Listener listener = new Listener();
        ApiClient.Companion.getInstance().enqueueWithLogging(call, listener, reqCode, context);
        // The reply is posted to the main looper, which this test's thread runs.
        for (int i = 0; i < 2000 && listener.done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(0, listener.done.getCount());
        return listener;
    }

    @Test
    public void countryListComesBackParsed() throws Exception {
        ArrayMap<String, String> form = new ArrayMap<>();
        form.put("APPTYPE", "115");
        form.put("LANG", "en");
        form.put("type", "country");
        Listener listener = send(api.getCountryList(form), 13);
        assertEquals(13, listener.code);
        assertEquals(Looper.getMainLooper().getThread(), listener.thread);
        CountryCodeListResponse parsed = ApiClient.Companion.getInstance().convertBody(listener.response, CountryCodeListResponse.class);
        assertEquals(1, parsed.getRESPONSECODE());
        assertEquals(91, parsed.getRESPONSE().getCCODE());
        assertEquals("India", parsed.getRESPONSE().getTOPCOUNTRYLIST().get(0).getVALUE());
    }

    @Test
    public void emptyNumberFieldsParseAsZero() {
        BaseResponse parsed = ApiClient.Companion.getInstance().createGson()
                .fromJson("{\"RESPONSECODE\":\"\",\"ERRCODE\":\"null\",\"MESSAGE\":\"x\"}", BaseResponse.class);
        assertEquals(0, parsed.getRESPONSECODE());
        assertEquals(0, parsed.getERRCODE());
    }

    @Test
    public void failureReachesOnError() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Listener listener = send(api.deepLinkAPI("http://127.0.0.1:" + closedPort + "/link?APPTYPE=115"), 12);
        assertEquals(12, listener.code);
        assertEquals("1", listener.error);
        assertNull(listener.response);
    }
}

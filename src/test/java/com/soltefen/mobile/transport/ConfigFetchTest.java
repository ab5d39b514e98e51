package com.soltefen.mobile.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.transport.http.ClientDefaults;
import com.soltefen.mobile.transport.http.Endpoint;
import com.soltefen.mobile.transport.http.HttpClient;

import nortetor.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Against the collector stand-in: the SDK fetches the collector's key, gets its configuration
 * encrypted under a fresh key and decrypts it, then posts a report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigFetchTest {

    @Test
    public void configurationArrivesEncryptedAndDecrypts() throws Exception {
        String base = Backend.start().replaceAll("/$", "");
        SessionData session = new SessionData(base, "APPKEY", base, false, "S1", null, "6.554", false, new JSONObject());
        ReportTransmitter transmitter = new ReportTransmitter(new HttpClient(c -> { }, new Endpoint("UA", 5000, () -> null),
                t -> { }, ClientDefaults.NO_OP_LISTENER), session, TransmitterFactory.configurator, null, null);

        DispatchResult result = new ConfigFetcher(null, null, session).new FetchTask(null, transmitter, false).buildResponse();
        assertTrue(result.success);
        assertTrue(new JSONObject(result.errorMessage).getBoolean("monitorSession"));

        assertTrue(transmitter.sendReport(new byte[]{1, 2}, "S1", 4, EventType.userEvent, "CK", null, null));
        assertEquals("/thickclient/report/APPKEY/4 _cls_s=S1; CLSAPPID=APPKEY; CLSMOBILESID=S1; CLSHITID=4; CLSEVENT=userEvent;CLSTYPE=a 2",
                Backend.REPORTS.get(Backend.REPORTS.size() - 1));
    }
}

package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import nortetor.app.R;
import nortetor.app.view.WebviewActivity;
import nortetor.app.view.login.LoginActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * With the app key's click maps on, a web page's tap sent through the SDK's page bridge reaches the collector, and a
 * native tap still gets its click map.
 */
@RunWith(RobolectricTestRunner.class)
public class FacadeWebTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppCapture.backend();
    }

    @Test
    public void aPageTapReachesTheCollectorAndNativeTapsKeepTheirClickMaps() throws Exception {
        AppCapture capture = new AppCapture();
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class,
                new Intent(capture.app, WebviewActivity.class).putExtra("WebViewUrl", "https://example.org/help")).setup().get();
        Object bridge = shadowOf((WebView) page.findViewById(R.id.wvWebApps)).getJavascriptInterface("eyeViewJsBridge");
        bridge.getClass().getMethod("onEvent", String.class).invoke(bridge, "{\"className\":\"BUTTON\",\"action\":\"Tap\","
                + "\"visualName\":\"Search profiles\",\"identifier\":\"#search\",\"timestamp\":" + System.currentTimeMillis()
                + ",\"url\":\"https://example.org/help\",\"documentSize\":{\"x\":360,\"y\":900}}");
        JSONObject tap = capture.awaitSent(event -> AppCapture.isTap(event)
                && "Search profiles".equals(event.optJSONObject("control").optString("visualName")));
        assertEquals("#search", tap.getJSONObject("control").getString("description"));

        // the first tap on a screen not mapped yet
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView terms = login.findViewById(R.id.textView);
        View root = login.getWindow().getDecorView();
        capture.tap(root, terms, terms.getText().toString());
        assertEquals("clickMap", capture.awaitSent(AppCapture::isTap).getString("eventType"));
    }
}

/*
 * Builds a ReportTransmitter for reporting. create gathers configuration objects from the service
 * locator and derives a user agent from device info. It then picks a cookie header for the
 * correlation cookies listed in the report configuration, and wires an HttpClient with a
 * certificate or hostname customizer into the transmitter. Cookie sources are created the first
 * time they are needed and kept in CookieRegistry for later calls. sessionQuery supplies the
 * session query suffix used in ReportTransmitter's URLs.
 */
package com.soltefen.mobile.transport;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.service.communication.HttpConnectionCustomizer;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.DataProtectionConfig;
import com.soltefen.mobile.config.ChallengeKeySource;
import com.soltefen.mobile.cookies.CookieRegistry;
import com.soltefen.mobile.cookies.CookieSource;
import com.soltefen.mobile.cookies.StandardCookies;
import com.soltefen.mobile.cookies.WebViewCookies;
import com.soltefen.mobile.transport.http.ClientDefaults;
import com.soltefen.mobile.transport.http.Endpoint;
import com.soltefen.mobile.transport.http.HostnameVerifierConfigurer;
import com.soltefen.mobile.transport.http.HttpClient;
import com.soltefen.mobile.transport.http.PinnedCertConfigurer;
import com.soltefen.mobile.transport.http.SessionTokenSink;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.ReflectionUtils;
import com.soltefen.mobile.viewstack.ServiceLocator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import nortetor.app.R;

public class TransmitterFactory {

    public static final Logger LOG = LoggerFactory.getLogger(TransmitterFactory.class);

    /**
     * Shared marker passed as urlBuilder to every ReportTransmitter built here.
     */
    public static ServiceCallbackMarker configurator = new ServiceCallbackMarker() {
    };

    /**
     * Returns null when building the client or the transmitter throws. The getService results
     * are cast on assignment, so a mismatched entry fails before the try below.
     */
    public static Transmitter create(ServiceContract.AgentMetadata settings, ServiceLocator services) {
        ConfigNode reportConfig = services.getService(11);
        SessionTokenSink sts = services.getService(15);
        ChallengeKeySource challengeKeys = services.getService(18);
        Context androidContext = services.getService(6);
        DataProtectionConfig config = services.getService(20);
        ReportTransmitter reportTransmitter = null;
        DeviceInfo deviceInfo = DeviceInfo.getInstance(androidContext);

        boolean isTabletDefaultValue = false;
        // The tablet flag is read from a boolean resource only when the ReflectionUtils flag is
        // set. Otherwise, or when the resource is missing, the user agent reports mobile.
        if (ReflectionUtils.hasSoltefenClass) {
            try {
                isTabletDefaultValue = androidContext.getResources().getBoolean(R.bool.soltefen_isTablet);
            } catch (Resources.NotFoundException e) {
                LOG.log('e', "Exception %s when trying to obtain value for resource soltefen_isTablet", e.getMessage());
            }
        }

        String applicationName = JsonUtils.safeGetString(deviceInfo.json, "appName");
        // An empty app name becomes "unknown". A name whose encoding throws is kept as it was.
        if (TextUtils.isEmpty(applicationName)) {
            applicationName = "unknown";
        } else {
            try {
                // Form encoding turns "My App" into "My+App".
                applicationName = URLEncoder.encode(applicationName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LOG.log('e', "URLEncoder.encode unsupportedEncoding exception %s", e.getMessage());
            } catch (Exception e) {
                LOG.log('e', "Unexpected exception %s while trying to encode app name", e.getMessage());
            }
        }

        // Produces the form <sdk>/<version> <app>/<appVersion> Android/<os> <model>
        // DeviceType/<tablet or mobile>.
        String userAgent = String.format("SoltefenSDK/%s %s/%s Android/%s %s DeviceType/%s",
                "6.554",
                applicationName,
                JsonUtils.safeGetString(deviceInfo.json, "fullAppVersion"),
                deviceInfo.getOsVersion(),
                JsonUtils.safeGetString(deviceInfo.json, "model"),
                isTabletDefaultValue ? "tablet" : "mobile");

        // Names of the cookies to look for. An empty collection means no sources are created and
        // no cookie header is built.
        Collection<String> cookies = reportConfig.getCollection("correlationCookies", Collections.<String>emptySet());
        Collection<CookieSource> cookieSources;

        if (cookies.isEmpty()) {
            cookieSources = Collections.emptyList();
        } else {
            // the cookie sources are created once and shared afterwards
            if (CookieRegistry.cookieSources == null) {
                ArrayList<CookieSource> sources = new ArrayList<>();
                // The list is published before it is filled, so it stays non-null even when both
                // sources fail and this block does not run again. Later calls reuse whatever was
                // added.
                CookieRegistry.cookieSources = sources;
                try {
                    // Standard cookies are added first, so they take precedence over WebView
                    // cookies in the loop below.
                    sources.add(new StandardCookies());
                } catch (Exception e) {
                    CookieRegistry.log.logThrowable('e', "Could not create JavaNetCookieReader", e);
                }
                String appDomain = null;
                try {
                    String packageName = androidContext.getPackageName();
                    if (packageName != null) {
                        // reversed package name, e.g. "a.b.c" becomes "c.b.a"
                        List<String> parts = Arrays.asList(packageName.split("\\."));
                        Collections.reverse(parts);
                        appDomain = TextUtils.join(".", parts);
                    }
                    // A failure here, including errors that are not exceptions, is caught as
                    // Throwable and only logged. A null package name leaves appDomain null, and
                    // WebViewCookies still receives it.
                    CookieRegistry.cookieSources.add(new WebViewCookies(appDomain));
                } catch (Throwable e) {
                    CookieRegistry.log.logThrowable('e', "Could not create WebKitCookieReader for app domain %s", e, appDomain);
                }
            }
            cookieSources = CookieRegistry.cookieSources;
        }

        String cookiesHeader = null;
        // The first source that returns a non-null header wins. If none does, null is passed to
        // ReportTransmitter as its integrationId.
        for (CookieSource cookieSource : cookieSources) {
            cookiesHeader = cookieSource.buildCookieHeader(cookies);
            if (cookiesHeader != null) break;
        }

        try {
            String certificate = settings.getPinnedCertificate();
            Endpoint endpoint = new Endpoint(userAgent, 10000, challengeKeys);
            // A pinned certificate from the settings takes precedence. Without one, hostname
            // verification is configured from the report configuration.
            HttpConnectionCustomizer customizer = certificate != null
                    ? new PinnedCertConfigurer(androidContext, certificate)
                    : new HostnameVerifierConfigurer(reportConfig);
            HttpClient.ClientConfig connectionFactory = ClientDefaults.NO_OP_LISTENER;
            HttpClient client = new HttpClient(customizer, endpoint, sts, connectionFactory);

            reportTransmitter = new ReportTransmitter(
                    client, settings, configurator, config, cookiesHeader);
        } catch (Exception e) {
            LOG.logThrowable('e', e.getMessage(), e);
        }
        return reportTransmitter;
    }

    /**
     * Debug mode sends no session query. Otherwise the session id is appended as given, so S gives
     * ?_cls_s=S.
     */
    public static String sessionQuery(boolean isDebug, String sessionId) {
        return isDebug ? "" : String.format("?_cls_s=%s", sessionId);
    }
}

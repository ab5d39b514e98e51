/*
 * Holds one session's settings (URLs, app key, session id, name, SDK version, opt-out and debug
 * flags, user properties and a map of extra string headers) and exposes them through
 * AgentMetadata. It is Parcelable: writeToParcel and CREATOR must handle fields in the same order,
 * with the extras travelling as a Bundle. equals compares every field, userProperties by its JSON
 * text, and hashCode combines all fields except userProperties.
 */
package com.soltefen.mobile.transport;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SessionData implements ServiceContract.AgentMetadata, Parcelable{

    public final String reportUrl;
    public final String configUrl;
    /**
     * Reported by isEnabled, which ConfigFetcher reads to choose its fetch path; parcelled as one
     * byte, 1 or 0.
     */
    public final boolean optedOut;
    public final boolean debug;
    /**
     * sessionId, appName and extras can change after construction and feed equals and hashCode, so
     * changing them alters the hash of an instance already stored in a hash-based collection.
     */
    public String sessionId;
    public String appName;
    public final String sdkVersion;
    public final String appKey;
    public final JSONObject userProperties;
    public final static Logger logger = LoggerFactory.getLogger(ServiceContract.AgentMetadata.class);
    /**
     * Not a constructor argument; filled from the parcel's bundle or by callers through
     * getHeaders, which returns this same map.
     */
    public HashMap<String, String> extras = new HashMap<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a subclass instance never equals a SessionData.
        if (o == null || SessionData.class != o.getClass()) return false;

        SessionData that = (SessionData) o;

        if (optedOut != that.optedOut) return false;
        if (debug != that.debug) return false;
        // reportUrl, sessionId and appKey are dereferenced here and in hashCode without null checks,
        // so they must be non-null.
        if (!reportUrl.equals(that.reportUrl)) return false;
        if (configUrl != null ? !configUrl.equals(that.configUrl) : that.configUrl != null)
            return false;
        if (!sessionId.equals(that.sessionId)) return false;
        if (appName != null ? !appName.equals(that.appName) : that.appName != null) return false;
        // Compared by toString text, so objects holding the same content are equal only when their
        // text matches.
        if (userProperties != null ? (that.userProperties == null || !userProperties.toString().equals(that.userProperties.toString())) : that.userProperties != null)
            return false;
        if (!appKey.equals(that.appKey)) return false;
        if (extras != null ? !extras.equals(that.extras) : that.extras != null) return false;
        return sdkVersion != null ? sdkVersion.equals(that.sdkVersion) : that.sdkVersion == null;
    }

    @Override
    public int hashCode() {
        // userProperties is left out; every hashed field is also compared in equals, so equal
        // instances hash alike.
        int result = reportUrl.hashCode();
        result = 31 * result + (configUrl != null ? configUrl.hashCode() : 0);
        result = 31 * result + (optedOut ? 1 : 0);
        result = 31 * result + (debug ? 1 : 0);
        result = 31 * result + sessionId.hashCode();
        result = 31 * result + (appName != null ? appName.hashCode() : 0);
        result = 31 * result + appKey.hashCode();
        result = 31 * result + (extras != null ? extras.hashCode() : 0);
        result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);
        return result;
    }

    /**
     * Parameter order differs from field order, and CREATOR passes values in this order; extras
     * always starts empty.
     */
    public SessionData(String reportUrl, String appKey, String configUrl, boolean optedOut, String sessionId,
                       String appName, String sdkVersion, boolean debug, JSONObject userProperties) {
        this.reportUrl = reportUrl;
        this.userProperties = userProperties;
        this.configUrl = configUrl;
        this.optedOut = optedOut;
        this.appKey = appKey;
        this.sessionId = sessionId;
        this.appName = appName;
        this.sdkVersion = sdkVersion;
        this.debug = debug;
    }

    @Override
    public String getSdkVersion() {
        return sdkVersion;
    }

    @Override
    public String getReportUrl() {
        return reportUrl;
    }

    @Override
    public JSONObject getPayload() {
        return userProperties;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return optedOut;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the live map, so a caller's changes alter this object, its equality and what
        // writeToParcel sends.
        return extras;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }


    @Override
    public String getConfigUrl() {
        return configUrl;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public boolean isDebug() {
        return debug;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    /**
     * A session carries no pinned certificate, so its connections verify host names instead.
     */
    @Override
    public String getPinnedCertificate() {
        return null;
    }

    /**
     * The session's settings as sent with each report; the extras (session tokens) stay out.
     */
    @Override
    public JSONObject toJson() {
        // A JSONException is logged and the object filled so far is returned; a null field such as
        // appName is left out because JSONObject.put with a null value removes the key.
        JSONObject json = new JSONObject();
        try {
            json.put("appId", reportUrl);
            json.put("sessionId", appKey);
            json.put("deviceId", configUrl);
            json.put("platform", sessionId);
            json.put("appName", appName);
            json.put("sdkVersion", sdkVersion);
            json.put("optedOut", optedOut);
            json.put("sampled", debug);
            json.put("userProperties", userProperties);
        } catch (JSONException e) {
            logger.logThrowable('e', "can't write session settings", e);
        }
        return json;
    }

    public static final Creator<SessionData> CREATOR = new Creator<SessionData>() {
        @Override
        public SessionData createFromParcel(Parcel in) {
            // Reads mirror writeToParcel: reportUrl, appKey, properties, configUrl, optedOut,
            // sessionId, appName, sdkVersion, debug, then the extras bundle.
            String reportUrl = in.readString();
            String appKey = in.readString();
            JSONObject userProperties = null;
            try {
                // Unparsable properties text is logged and replaced by an empty object.
                userProperties = new JSONObject(in.readString());
            } catch (JSONException e) {
                logger.logThrowable('e', "can't read user properties",e);
                userProperties = new JSONObject();
            }
            String configUrl = in.readString();
            // Any nonzero byte reads as true, matching the 1 or 0 that writeToParcel writes.
            boolean optedOut = in.readByte() != 0;
            String sessionId = in.readString();
            String appName = in.readString();
            String sdkVersion = in.readString();
            boolean debug = in.readByte() != 0;
            SessionData sessionData = new SessionData(reportUrl, appKey, configUrl, optedOut, sessionId, appName, sdkVersion, debug, userProperties);
            // This class's loader is passed so the bundle can be unpacked.
            Bundle extras = in.readBundle(SessionData.class.getClassLoader());
            HashMap<String, String> extraMap = null;
            // A null bundle leaves extras empty; otherwise each key is copied with its string
            // value.
            if (extras != null) {
                extraMap = new HashMap<>();
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    extraMap.put(key, extras.getString(key));
                }
                sessionData.extras.putAll(extraMap);
            }
            return sessionData;
        }

        @Override
        public SessionData[] newArray(int size) {
            return new SessionData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reportUrl);
        dest.writeString(appKey);
        // Requires non-null userProperties; its JSON text is parsed back by CREATOR.
        dest.writeString(userProperties.toString());
        dest.writeString(configUrl);
        dest.writeByte((byte) (optedOut ? 1 : 0));
        dest.writeString(sessionId);
        dest.writeString(appName);
        dest.writeString(sdkVersion);
        dest.writeByte((byte) (debug ? 1 : 0));
        // Extras are copied into a Bundle written last, which CREATOR reads back with readBundle.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> stringStringEntry : extras.entrySet()) {
            bundle.putString(stringStringEntry.getKey(), stringStringEntry.getValue());
        }
        dest.writeBundle(bundle);
    }
}

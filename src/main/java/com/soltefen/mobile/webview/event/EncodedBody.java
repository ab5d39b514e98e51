/*
 * HTTP payload made of a URL, headers and a body whose encoding type is 1 (form-url, String body)
 * or 2 (gzip, byte[] body). It is sent through a ReportTransmitter, measured for queuing by
 * byteSize, and moved between components as a Parcelable. writeToParcel and CREATOR must keep the
 * same field order: URL string, header bundle, encoding int, then either a length plus a byte
 * array for type 2 or a string otherwise.
 */
package com.soltefen.mobile.webview.event;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltefen.mobile.events2.EventData;
import com.soltefen.mobile.transport.ReportTransmitter;
import com.soltefen.mobile.transport.Transmitter;
import com.soltefen.mobile.transport.http.HttpClient;
import com.soltefen.mobile.transport.http.HttpResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EncodedBody implements EventData, Parcelable {
    /**
     * Name-to-code table for the two encoding types; the rest of the class compares against the
     * literal codes 1 and 2, not against this map.
     */
    public static Map<String, Integer> encodingTypes;
    public final String url;
    public final Map<String, String> headers;
    public final int encodingType;
    public final Object body;

    static {
        encodingTypes = new HashMap<String, Integer>();
        encodingTypes.put("formUrl", 1);
        encodingTypes.put("gzip", 2);
    }

    @Override
    public boolean send(Transmitter transmitter) {
        // Stays empty when the headers have no Cookie entry, and that empty value is then used in
        // both formats below.
        String cookie = "";
        if (headers.containsKey("Cookie")) {
            cookie = headers.get("Cookie");
        }
        // The cast requires a ReportTransmitter; any other Transmitter makes this throw
        // ClassCastException.
        ReportTransmitter reportTransmitter = (ReportTransmitter) transmitter;
        ReportTransmitter.LOG.log('d', "http info : [url : %s; headers : %s]", url, headers);
        // append the _cls_s cookie to the stored cookie header
        ReportTransmitter.RequestCookies cookies = reportTransmitter.cookies;
        // This overwrites the header on the transmitter's shared cookie object. Example: Cookie
        // "a=1" with stored cookies "b=2" gives "a=1;b=2;_cls_s=a=1", and with no stored cookies
        // it gives "a=1;_cls_s=a=1".
        cookies.header = cookies.hasCookies()
                ? String.format(Locale.US, "%s;%s;%s=%s", cookie, cookies.cookieString(), "_cls_s", cookie)
                : String.format("%s;%s=%s", cookie, "_cls_s", cookie);
        HttpClient httpClient = (HttpClient) reportTransmitter.client;
        ReportTransmitter.RequestCookies currentCookies = reportTransmitter.cookies;
        // Posts with the cookie object updated just above and returns true only when the
        // HttpResult counts as acceptable.
        return ((HttpResult) httpClient.post(url, body, headers, currentCookies)).isAcceptable();
    }

    @Override
    public int byteSize() {
        int result = 0;
        if (2 == encodingType && (body instanceof byte[])) {
            result += ((byte[]) body).length;
        } else if (1 == encodingType) {
            if (body instanceof String) {
                result += ((String) body).getBytes().length;
            }
        }
        result += url != null ? url.getBytes().length : 0;
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                result += entry.getKey().getBytes().length + entry.getValue().getBytes().length;
            }
        }
        return result;
    }

    public EncodedBody(String url, Map<String, String> headers, Integer encodingType, Object body) {
        this.url = url;
        this.headers = headers;
        // A null encoding type falls back to 1, the form-url encoding.
        this.encodingType = encodingType != null ? encodingType : 1;
        this.body = body;
    }

    /**
     * Fixed values: this payload belongs to no session, has event number -1 and is of kind 1.
     */
    @Override
    public String getSessionName() {
        return "NO_ID";
    }

    @Override
    public int getEventNumber() {
        return -1;
    }

    @Override
    public int getKind() {
        return 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        Bundle bundle = new Bundle();
        // Null headers are written as an empty bundle, so after a round trip the headers are an
        // empty map, not null.
        for (Map.Entry<String, String> entry : (null == headers ? Collections.<String, String>emptyMap() : headers)
                .entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        dest.writeBundle(bundle);
        dest.writeInt(encodingType);
        if (2 == encodingType) {
            // A null body is written with size 0; the reader sees that size and consumes the array
            // entry without reading into it.
            if (body instanceof byte[] || null == body) {
                byte[] theBody = (byte[]) body;
                dest.writeInt(null != body ? theBody.length : 0);
                dest.writeByteArray((byte[]) body);
                return;
            }
            throw new IllegalArgumentException(String.format("Unsupported object type for blob type %s encoding type " +
                    "GZIP", body.getClass()));
        } else if (1 == encodingType) {
            if (body instanceof String || null == body) {
                dest.writeString((String) body);
                return;
            }
            throw new IllegalArgumentException(String.format("Unsupported object type for blob type %s encoding type " +
                    "FORM-URL", body.getClass()));
        }
        // Any encoding type other than 1 or 2 is rejected, and nothing after the encoding int is
        // written.
        throw new IllegalArgumentException(String.format("Unsupported object type for blob type %s encoding type %d",
                (null == body ? "NULL" : body.getClass()), encodingType));
    }

    public static final Creator<EncodedBody> CREATOR = new Creator<EncodedBody>() {
        @Override
        public EncodedBody createFromParcel(Parcel source) {
            String url = source.readString();
            Bundle bundle = source.readBundle(EncodedBody.class.getClassLoader());
            Map<String, String> headers = new HashMap<String, String>();
            // Headers are rebuilt from the bundle's string entries, giving a fresh HashMap each
            // time.
            for (String key : bundle.keySet()) {
                headers.put(key, bundle.getString(key));
            }
            Object entityBody;
            int encodingType = source.readInt();
            if (2 == encodingType) {
                int size = source.readInt();
                byte[] data = new byte[size];
                // With a positive size the bytes are read into an array of exactly that length.
                // Otherwise createByteArray only consumes the written entry so that the parcel
                // position stays aligned, and a null or empty body comes back as a zero-length
                // array.
                if (size > 0) {
                    source.readByteArray(data);
                } else {
                    source.createByteArray();
                }
                entityBody = data;
            } else {
                // Every type other than 2 is read back as a string, which matches what the writer
                // emits for type 1.
                entityBody = source.readString();
            }
            return new EncodedBody(url, headers, encodingType, entityBody);
        }

        @Override
        public EncodedBody[] newArray(int size) {
            return new EncodedBody[size];
        }
    };
}

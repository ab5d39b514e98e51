// Stand-in for com.google.firebase:firebase-perf (not served by the registry): its
// FirebasePerfUrlConnection.instrument, which wraps a URLConnection to time the request.
// Without the performance monitor there is nothing to time, so the connection is used as given.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}

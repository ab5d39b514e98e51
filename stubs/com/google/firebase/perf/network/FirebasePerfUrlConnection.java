// Stands in for com.google.firebase.perf.network.FirebasePerfUrlConnection of Firebase Performance
// Monitoring (com.google.firebase:firebase-perf), which the registry does not serve. Only the
// member the SDK calls: instrument(connection), which hands the connection back unmeasured.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}

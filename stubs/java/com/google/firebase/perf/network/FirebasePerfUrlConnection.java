// Stand-in for Firebase Performance's URL connection wrapper, which no registry here serves.
// Performance tracing is a Google service that can't be reached, so the connection is handed
// back unchanged.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    /**
     * Firebase Performance returns a wrapper that records the request's timing and sizes; here
     * nothing is recorded.
     */
    public static Object instrument(Object connection) {
        return connection;
    }
}

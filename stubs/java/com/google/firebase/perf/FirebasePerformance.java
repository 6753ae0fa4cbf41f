// Stand-in for Firebase Performance Monitoring (its service can't be had here): a trace measures nothing.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    public static Trace startTrace(String name) {
        return new Trace();
    }
}

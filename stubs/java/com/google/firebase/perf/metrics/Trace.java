// Stand-in for a Firebase Performance trace: measures nothing.
package com.google.firebase.perf.metrics;

public class Trace {
    public void stop() {
    }
}

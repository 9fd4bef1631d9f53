// Stand-in for Google Analytics v2's Tracker (analytics service, not rebuilt): records nothing.
package com.google.analytics.tracking.android;

public class Tracker {
    public void sendView(String screen) {
    }
}

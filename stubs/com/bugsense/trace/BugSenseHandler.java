// Stand-in for the BugSense crash reporter (reporting service, not rebuilt): sends nothing.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {
    public static void initAndStartSession(Context context, String apiKey) {
    }

    public static void sendExceptionMessage(String key, String value, Exception e) {
    }

    public static void flush(Context context) {
    }
}

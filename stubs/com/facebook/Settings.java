// Stand-in for the Facebook SDK 3 (sign-in service, not rebuilt): install reporting does nothing.
package com.facebook;

import android.content.Context;

public class Settings {
    public static void publishInstallAsync(Context context, String applicationId) {
    }
}

package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's app event logger (an analytics service that can't be had here).
 * Activation and deactivation are reported nowhere.
 */
public final class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
    }

    public static void deactivateApp(Context context, String applicationId) {
    }
}

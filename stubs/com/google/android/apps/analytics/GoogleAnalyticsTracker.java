// Stand-in for the analytics library's tracker, which cannot be had here. It takes the calls the
// app makes and sends nothing anywhere.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker ourInstance = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return ourInstance;
    }

    public void start(String accountId, Context context) {
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    public void trackPageView(String page) {
    }

    public void dispatch() {
    }

    public void stop() {
    }
}

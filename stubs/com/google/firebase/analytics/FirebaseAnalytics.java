// Stand-in for Firebase Analytics: events and user properties go to the device log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // This only writes to the device log; Firebase Analytics records and uploads the event.
        Log.i("FirebaseAnalytics", "event " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.i("FirebaseAnalytics", "user property " + name + " = " + value);
    }

    public static class Param {
        public static final String ITEM_ID = "item_id", ITEM_NAME = "item_name", ITEM_CATEGORY = "item_category",
                LOCATION = "location";
    }

    public static class Event {
        public static final String VIEW_ITEM = "view_item";
    }
}

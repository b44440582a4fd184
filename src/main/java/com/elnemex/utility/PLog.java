/*
 * Routes log output by build type. Every entry point ends in isDebuggable, which reads the
 * debuggable flag from the given context or, when none is given, from the application instance.
 */
package com.elnemex.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.elnemex.pinevent.PineventApplication;

/**
 * Logging: messages go to the log when the app is debuggable; exceptions go to the log when
 * debuggable and to Crashlytics otherwise.
 */
public class PLog {

    private static final String TAG = "PinEvent";

    public static void d(String message) {
        d(null, message);
    }

    public static void d(Context context, String message) {
        if (isDebuggable(context))
            Log.d(TAG, "" + message);
    }

    public static void sendException(Throwable e) {
        if (isDebuggable()) {
            Log.e(TAG, "exception", e);
        } else {
            Crashlytics.getInstance().core.logException(e);
        }
    }

    public static boolean isDebuggable() {
        return isDebuggable(null);
    }

    public static boolean isDebuggable(Context context) {
        // Before the application instance exists the result is false, so messages are dropped and
        // exceptions go to Crashlytics.
        if (context == null)
            context = PineventApplication.getInstance();
        // The manifest's debuggable attribute sets this flag, as debug builds do by default.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}

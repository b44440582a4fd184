// Stand-in for Crashlytics (Fabric): non-fatal reports go to the device log, with the user set on it.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final Crashlytics INSTANCE = new Crashlytics();
    public final Core core = new Core();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void logException(Throwable throwable) {
        INSTANCE.core.logException(throwable);
    }

    public static class Core {
        private String id, name, email;

        public void logException(Throwable throwable) {
            // This only writes to the device log, with the user fields; Crashlytics sends the
            // report to its servers.
            Log.e("Crashlytics", "non-fatal, user " + id + " " + name + " " + email, throwable);
        }

        public void setUserIdentifier(String id) {
            this.id = id;
        }

        public void setUserName(String name) {
            this.name = name;
        }

        public void setUserEmail(String email) {
            this.email = email;
        }
    }
}

// Stand-in for Firebase's FirebaseApp: initializeApp(Context) gives the Firebase stand-ins the application context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /**
     * Each call makes a new instance, while Firebase returns the existing default app.
     */
    public static FirebaseApp initializeApp(Context context) {
        return instance = new FirebaseApp(context.getApplicationContext());
    }

    public static FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Call FirebaseApp.initializeApp(context) first");
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}

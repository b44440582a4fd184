// Stand-in for Firebase's FirebaseInstanceId: the device's push token, made once and kept in SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // The token is a local random UUID in an already finished task; Firebase fetches its
            // real token asynchronously.
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        final String t = token;
        return Tasks.forResult((InstanceIdResult) () -> t);
    }
}

/*
 * Stand-in for Firebase Cloud Messaging's client (Google's push servers cannot be reached here).
 * getToken gives one token per phone, kept in its preferences across calls and starts.
 */
package com.google.firebase.messaging;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /** Tokens here never rotate, so there is nothing for auto-init to switch. */
    public void setAutoInitEnabled(boolean enabled) {
    }

    public Task<String> getToken() {
        var prefs = context.getSharedPreferences("firebase-messaging", Context.MODE_PRIVATE);
        var token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return new Task<>(token);
    }
}

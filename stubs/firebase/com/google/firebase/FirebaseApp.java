/*
 * Stand-in for Firebase's FirebaseApp (Google's push stack cannot run here). The default app exists
 * only once FirebaseInitProvider found google_app_id at start; otherwise getInstance throws.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;
    final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** One default app per application: a new application (a new process) gets its own. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}

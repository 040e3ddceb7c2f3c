/*
 * Stand-in for Firebase's FirebaseApp (Google Play services are not on this host): the default app
 * exists once initializeApp has run, and getInstance throws until then, as the real one does.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return instance;
    }

    public Context getApplicationContext() { return context; }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (instance == null) instance = new FirebaseApp(context);
        return instance;
    }
}

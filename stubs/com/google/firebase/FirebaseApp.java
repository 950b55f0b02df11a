package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase's app registry: initializeApp registers one default app.
 */
public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<FirebaseApp>();

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<FirebaseApp>(apps);
    }

    /**
     * Each call adds another app, where Firebase returns the existing default app.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        FirebaseApp app = new FirebaseApp();
        apps.add(app);
        return app;
    }
}

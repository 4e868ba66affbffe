/*
 * Each set call replaces the one current holder. Readers get it only while the Activity is still
 * reachable, and the weak reference does not by itself keep a finished Activity alive.
 */
package com.cleversolutions.basement;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/** The current Activity, set by the host and held weakly. */
public final class CASWeakActivity {
    private static volatile CASWeakActivity current;
    private final WeakReference<Activity> reference;

    private CASWeakActivity(Activity activity) {
        reference = new WeakReference<>(activity);
    }

    public static void set(Activity activity) {
        // Setting null clears the holder, after which get throws IllegalStateException.
        current = activity == null ? null : new CASWeakActivity(activity);
    }

    /** Null when no Activity is set or it is gone. */
    public static CASWeakActivity getInstance() {
        CASWeakActivity instance = current;
        return instance == null || instance.reference.get() == null ? null : instance;
    }

    public static Activity get() {
        CASWeakActivity instance = getInstance();
        if (instance == null) throw new IllegalStateException("No activity");
        return instance.reference.get();
    }

    /**
     * Null once the Activity has been collected.
     */
    public Context getContext() {
        return reference.get();
    }
}

/*
 * Shows a long toast once per process over the resumed game activity after it gains window focus,
 * using application-wide lifecycle callbacks. onActivityResumed records the activity, runs s.g,
 * then posts a delayed check. Pause, stop and destroy clear the record, so a pending check gives
 * up.
 */
package org.lorvolin.rorr11;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

import java.lang.ref.WeakReference;

public final class Entry extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Weak, so this never keeps a finished activity alive; the delayed check compares against it
     * to see whether the activity is still current.
     */
    private static WeakReference<Activity> current = new WeakReference<>(null);
    /**
     * Static, so repeated install calls register callbacks only once per process.
     */
    private static boolean registered;
    private static boolean shown;

    @Override
    public void onCreate() {
        super.onCreate();
        install(this);
    }

    public static void install(Application application) {
        if (!registered) {
            application.registerActivityLifecycleCallbacks(new Entry());
            registered = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(final Activity activity) {
        if (!activity.getClass().getName().equals("com.galnetra.port.MainActivity")) {
            return;
        }
        current = new WeakReference<>(activity);
        try {
            // A RuntimeException here is logged and does not stop the toast from being scheduled.
            s.g(activity);
        } catch (RuntimeException e) {
            Log.w("AV-RORR", "Update check unavailable", e);
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        // The first check runs after 700 ms, then every 250 ms for at most 20 retries, so without
        // focus it gives up after about 700 + 20×250 = 5700 ms.
        handler.postDelayed(new Runnable() {
            int retries;

            @Override
            public void run() {
                if (shown || current.get() != activity || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // Wait until the activity window has focus, giving up after 20 retries
                if (!activity.hasWindowFocus()) {
                    if (retries++ < 20) {
                        handler.postDelayed(this, 250L);
                    }
                    return;
                }
                Toast.makeText(activity, "MODSITE.EXAMPLE", Toast.LENGTH_LONG).show();
                shown = true;
                Log.i("AV-RORR", "ready");
            }
        }, 700L);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        forget(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        forget(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        forget(activity);
    }

    /**
     * Clears only a matching reference, so a later resume of another instance is not undone.
     */
    private void forget(Activity activity) {
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }
}

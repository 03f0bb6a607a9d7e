package com.galnetra.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.lorvolin.rorr11.Entry;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a start, shared by the launcher and the tests: a device with external
 * storage, the installer's native library folder, window focus and the game surface.
 */
final class Host {
    private Host() { }

    /** Prepares the device once per test, before the first launch. */
    static Application device() {
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("rorr.native.dir");
        return app;
    }

    /**
     * Clears Entry's per-process state after a test, since the tests of one class share a
     * process while each test gets a new Application.
     */
    static void endProcess() {
        ReflectionHelpers.setStaticField(Entry.class, "registered", false);
        ReflectionHelpers.setStaticField(Entry.class, "shown", false);
        ReflectionHelpers.setStaticField(Entry.class, "current", new WeakReference<>(null));
    }

    /** Launches MainActivity as the launcher does, gives it focus and creates its game surface. */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        createSurface(gameSurface(controller.get()));
        return controller;
    }

    /** Gives the view a surface as the window manager would, and tells its holder's callbacks. */
    static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder fake = holder(view);
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] { SurfaceHolder.class },
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    static ViewGroup root(MainActivity activity) {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    static SurfaceView gameSurface(MainActivity activity) {
        return (SurfaceView) ((ViewGroup) root(activity).getChildAt(0)).getChildAt(0);
    }

    static ShadowSurfaceView.FakeSurfaceHolder holder(SurfaceView view) {
        return ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
    }

    /** Runs the main looper for the given time in small steps, letting app threads post to it. */
    static void run(long millis) {
        for (long done = 0; done < millis; done += 100) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** What reached the game: the loader stand-in's log lines, oldest first. */
    static List<String> loader() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("rorr_loader")) lines.add(item.msg);
        return lines;
    }

    /** The texts of the toasts shown so far, oldest first. */
    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        return texts;
    }

    /** Runs the looper until a loader line starting with the prefix shows, for up to 10 s. */
    static boolean awaitLoader(String prefix) {
        for (int i = 0; i < 100; i++) {
            for (String line : loader()) if (line.startsWith(prefix)) return true;
            run(100);
        }
        return false;
    }
}

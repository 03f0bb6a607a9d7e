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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    /** The app's root view: game surface, stick, pad buttons, EDIT, edit bar, then splash or clip. */
    static ViewGroup root(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static SurfaceView gameSurface(MainActivity activity) {
        return (SurfaceView) root(activity).getChildAt(0);
    }

    /** The shown text view with this text, searched through the root. */
    static TextView text(MainActivity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        root(activity).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : views) if (((TextView) v).getText().toString().equals(text)) return (TextView) v;
        return null;
    }

    static void click(MainActivity activity, String text, int times) {
        for (int i = 0; i < times; i++) text(activity, text).performClick();
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void write(File file, String text) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The last n loader lines. */
    static List<String> recent(int n) {
        List<String> lines = loader();
        return lines.subList(lines.size() - n, lines.size());
    }

    /** How many loader lines read exactly so. */
    static long count(String line) {
        return loader().stream().filter(line::equals).count();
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

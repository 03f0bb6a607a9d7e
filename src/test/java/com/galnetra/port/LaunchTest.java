/*
 * Covers the path from launching MainActivity to starting the game through the native loader. The
 * crash hook is set first, then the activity and surface. After that the module is loaded from the
 * native library folder and started once with its romfs and save folders. Also checks that a
 * missing or empty module stops the start with a toast, and that pause, resume, surface loss and
 * destroy are passed on to the game.
 */
package com.galnetra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.view.SurfaceHolder;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Application app;

    @Before public void device() { app = Host.device(); }
    @After public void end() { Host.endProcess(); }

    @Test
    public void launchReachesTheLoaderAndStartsTheGame() {
        MainActivity activity = Host.launch().get();
        // The crash hook must be the first call the loader sees, ahead of the activity and
        // surface.
        assertTrue(Host.loader().get(0).startsWith("nativeSetCrash"));
        assertTrue(Host.loader().contains("nativeSetActivity set"));
        assertTrue(Host.loader().contains("nativeSetSurface set"));
        assertTrue(Host.awaitLoader("module loaded: " + activity.getApplicationInfo().nativeLibraryDir
                + "/librorrgame.so"));
    }

    @Test
    public void startPassesModuleRomfsAndSaveOnceAndMovesTheCrashPath() {
        MainActivity activity = Host.launch().get();
        assertTrue(Host.awaitLoader("nativeStart"));
        File rorr = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "Risk of Rain Returns");
        // Exactly one start, with the module in nativeLibraryDir, romfs under the app's files
        // folder and saves in the Documents game folder.
        assertEquals(1, Host.count("nativeStart module=" + app.getApplicationInfo().nativeLibraryDir
                + "/librorrgame.so romfs=" + new File(activity.getFilesDir(), "romfs") + " save=" + rorr + "/save"));
        // The crash path is moved once, to crash.txt beside the save folder.
        assertEquals(1, Host.count("nativeSetCrashPath " + rorr + "/crash.txt"));
    }

    @Test
    public void missingOrEmptyModuleToastsAndStartsNothing() throws Exception {
        // An empty lib folder under the cache is used as the native library folder, so the first
        // launch finds no module.
        File libs = new File(app.getCacheDir(), "lib");
        libs.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = libs.getPath();
        Host.launch();
        // The second launch sees a zero-length module, which must be refused with the same
        // message.
        new File(libs, "librorrgame.so").createNewFile();
        Host.launch();
        // Runs the looper long enough for both launches to report before the toasts are counted.
        Host.run(8000);
        String missing = "Game module missing: " + libs + "/librorrgame.so\n(extractNativeLibs must be true)";
        assertEquals(2, Host.toasts().stream().filter(missing::equals).count());
        // awaitLoader gives about ten more seconds, and no start may show up during them.
        assertFalse(Host.awaitLoader("nativeStart"));
    }

    @Test
    public void pauseAndResumeReachTheGame() {
        ActivityController<MainActivity> controller = Host.launch();
        Host.awaitLoader("module loaded");
        controller.pause();
        assertEquals("nativeSetPaused true", Host.recent(1).get(0));
        controller.resume();
        assertEquals("nativeSetPaused false", Host.recent(1).get(0));
    }

    @Test
    public void surfaceLossAndDestroyClearTheSurface() {
        ActivityController<MainActivity> controller = Host.launch();
        Host.awaitLoader("module loaded");
        ShadowSurfaceView.FakeSurfaceHolder holder = Host.holder(Host.gameSurface(controller.get()));
        // Calls surfaceDestroyed on every registered callback, as losing the window's surface
        // would.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertEquals("nativeSetSurface null", Host.recent(1).get(0));
        Host.createSurface(Host.gameSurface(controller.get()));
        assertEquals("nativeSetSurface set", Host.recent(1).get(0));
        // Destroying the activity clears the surface again after it was re-created.
        controller.pause().stop().destroy();
        assertEquals("nativeSetSurface null", Host.recent(1).get(0));
    }
}

/*
 * Checks the app's crash reporting under Robolectric. Each test launches the game, throws an
 * uncaught exception from a thread named GameThread, then reads crash.txt in the Documents game
 * folder. Before launch, the default uncaught-exception handler is swapped for a collector, so the
 * test can see the app's handler pass the same throwable on. The first test expects the native
 * writer's report. The second test blocks the writer's targets and expects the Java fallback to
 * append instead.
 */
package com.galnetra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    /**
     * Read when the test object is built, which is before device() installs the collector, so
     * end() can restore the runner's own handler.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Receives whatever the app's handler passes down; each test expects exactly the one exception
     * it threw.
     */
    private final List<Throwable> handedOn = new ArrayList<>();
    private Application app;
    private File rorr;

    @Before public void device() {
        app = Host.device();
        rorr = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "Risk of Rain Returns");
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
    }

    @After public void end() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        Host.endProcess();
    }

    @Test
    public void anUncaughtExceptionIsReportedBesideTheSaveFolderAndHandedOn() throws Exception {
        Host.launch();
        assertTrue(Host.awaitLoader("module loaded"));
        RuntimeException boom = crash();
        String report = Host.read(new File(rorr, "crash.txt"));
        assertTrue(report.startsWith("===== RORR CRASH (native) =====\nJAVA EXCEPTION java.lang.RuntimeException: boom\n"));
        assertTrue(report.contains("app      : 1.0 (versionCode 1"));
        assertTrue(report.contains("thread: GameThread\njava.lang.RuntimeException: boom"));
        assertEquals(Collections.singletonList(boom), handedOn);
    }

    @Test
    public void whenTheNativeWriterCannotWriteTheJavaFallbackAppends() throws Exception {
        // Puts folders where save/.write_test and the app-storage crash.txt would go, so neither
        // can be created as a file and the report has to come from the Java fallback.
        new File(rorr, "save/.write_test").mkdirs();
        new File(app.getExternalFilesDir(null), "crash.txt").mkdirs();
        // Existing content in crash.txt lets the test tell that the fallback appends rather than
        // replaces.
        Host.write(new File(rorr, "crash.txt"), "earlier report\n");
        Host.launch();
        assertTrue(Host.awaitLoader("module loaded"));
        RuntimeException boom = crash();
        String report = Host.read(new File(rorr, "crash.txt"));
        assertTrue(report.startsWith("earlier report\n===== RORR CRASH (java fallback) =====\n"));
        assertTrue(report.contains("storage  : data free="));
        assertTrue(report.contains("thread: GameThread\njava.lang.RuntimeException: boom"));
        assertEquals(Collections.singletonList(boom), handedOn);
    }

    /**
     * Joining is enough to wait for the report, because the uncaught handler runs on the dying
     * thread itself, before join returns.
     */
    private static RuntimeException crash() throws InterruptedException {
        RuntimeException boom = new RuntimeException("boom");
        Thread thread = new Thread(() -> { throw boom; }, "GameThread");
        thread.start();
        thread.join();
        return boom;
    }
}

/*
 * Drives MainActivity.playCutscene, which blocks the calling game thread while a clip plays over
 * the game. play() stages a clip file under romfs and tells ShadowMediaPlayer how long it is. It
 * then calls playCutscene from a GameThread and pumps the main looper until the skip prompt shows
 * and the clip view has a surface. The tests release the waiting thread by a tap, by a newer clip
 * or by destroying the activity, then read from the loader log what reached the game.
 */
package com.galnetra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CutsceneTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set by the game thread to playCutscene's result and read only after join, so it tells
     * whether the clip actually played.
     */
    private final AtomicBoolean played = new AtomicBoolean();

    @Before public void device() {
        Host.device();
        controller = Host.launch();
        activity = controller.get();
        Host.awaitLoader("module loaded");
    }

    @After public void end() { Host.endProcess(); }

    @Test
    public void aClipHoldsTheGameThreadUntilATapThenBIsTappedTwice() throws Exception {
        // A path with no file under romfs makes playCutscene return false at once instead of
        // blocking.
        assertFalse(activity.playCutscene("movies/none.mp4"));
        Thread game = play();
        // The clip view is the root's child just before the last one.
        SurfaceView clip = (SurfaceView) Host.root(activity).getChildAt(Host.root(activity).getChildCount() - 2);
        // After half a second with no tap, the game thread must still be waiting.
        Host.run(500);
        assertTrue(game.isAlive());
        Host.tap(clip, 10, 10);
        game.join(5000);
        assertTrue(played.get());
        Host.run(3000);
        // Mask 2 is the value GamepadTest sees for BUTTON_B. The skip yields two press-release
        // pairs on pad 0, and Host.run(3000) gives them time to arrive.
        assertEquals(Arrays.asList("nativeSetButton npad=0 mask=2 down=true", "nativeSetButton npad=0 mask=2 down=false",
                "nativeSetButton npad=0 mask=2 down=true", "nativeSetButton npad=0 mask=2 down=false"), Host.recent(4));
    }

    @Test
    public void withThePadHiddenAndNoGamepadPadZeroIsBorrowedForTheTaps() throws Exception {
        // EDIT followed by HIDE PAD hides the on-screen pad. With no gamepad attached, pad 0 is
        // then reported connected before each tap and disconnected after the last one.
        Host.click(activity, "EDIT", 1);
        Host.click(activity, "HIDE PAD", 1);
        Thread game = play();
        Host.tap(Host.root(activity).getChildAt(Host.root(activity).getChildCount() - 2), 10, 10);
        game.join(5000);
        Host.run(3000);
        assertEquals(Arrays.asList("nativeSetPadConnected npad=0 connected=true",
                "nativeSetButton npad=0 mask=2 down=true", "nativeSetButton npad=0 mask=2 down=false",
                "nativeSetPadConnected npad=0 connected=true",
                "nativeSetButton npad=0 mask=2 down=true", "nativeSetButton npad=0 mask=2 down=false",
                "nativeSetPadConnected npad=0 connected=false"), Host.recent(7));
    }

    @Test
    public void aNewClipReleasesTheThreadWaitingOnTheLastOne() throws Exception {
        Thread first = play();
        Thread next = new Thread(() -> activity.playCutscene("movies/intro.mp4"), "NextGameThread");
        next.start();
        // Allows up to five seconds of looper time for the first call to give up its wait once the
        // second clip takes over.
        for (int i = 0; i < 50 && first.isAlive(); i++) Host.run(100);
        assertFalse(first.isAlive());
        assertTrue(next.isAlive());
        // Destroying the activity frees the second thread so it is not left blocked past the test.
        controller.pause().stop().destroy();
        next.join(5000);
    }

    @Test
    public void destroyReleasesTheGameThread() throws Exception {
        Thread game = play();
        controller.pause().stop().destroy();
        game.join(5000);
        assertFalse(game.isAlive());
        // The last thing sent to the game on destroy clears the surface.
        assertEquals("nativeSetSurface null", Host.recent(1).get(0));
    }

    /** Calls playCutscene from a game thread and runs the looper until the clip plays. */
    private Thread play() {
        File clip = new File(activity.getFilesDir(), "romfs/movies/intro.mp4");
        Host.write(clip, "clip");
        // A 60000 ms duration means the clip cannot finish on its own within the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        Thread game = new Thread(() -> played.set(activity.playCutscene("movies/intro.mp4")), "GameThread");
        game.start();
        ViewGroup root = Host.root(activity);
        // The skip prompt appearing shows the clip view has been added; waits up to five seconds
        // for it.
        for (int i = 0; i < 50 && Host.text(activity, "TAP TO SKIP") == null; i++) Host.run(100);
        // Gives the clip view a surface so playback can begin, then runs the looper once more.
        Host.createSurface((SurfaceView) root.getChildAt(root.getChildCount() - 2));
        Host.run(100);
        return game;
    }
}

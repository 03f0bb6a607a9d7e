/*
 * Checks the splash shown over the game at launch, and the unpacking of game data into romfs. The
 * splash is the root's last child: tapping its tile opens a link, and it removes itself after six
 * seconds. Unpacking leaves a version marker, so a second launch skips it and keeps edited files.
 */
package com.galnetra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Before public void device() { Host.device(); }
    @After public void end() { Host.endProcess(); }

    @Test
    public void tileOpensTheGroupLinkAndTheSplashLeavesAfterSixSeconds() {
        MainActivity activity = Host.launch().get();
        ViewGroup root = Host.root(activity);
        View splash = root.getChildAt(root.getChildCount() - 1);
        // Draws the splash once at its own size into an off-screen bitmap before any tap is sent.
        splash.draw(new Canvas(Bitmap.createBitmap(splash.getWidth(), splash.getHeight(), Bitmap.Config.ARGB_8888)));
        // A corner tap misses the tile and starts nothing.
        Host.tap(splash, 5, 5);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A tap at the horizontal centre, 45.5% down, hits the tile and starts an ACTION_VIEW
        // intent.
        Host.tap(splash, splash.getWidth() / 2f, splash.getHeight() * 0.455f);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://telegram.example/portgroup", intent.getDataString());
        // At 5.5 s the splash is still attached; after 1.5 s more, at 7 s, it has gone.
        Host.run(5500);
        assertSame(root, splash.getParent());
        Host.run(1500);
        assertNull(splash.getParent());
    }

    @Test
    public void gameDataUnpacksOnceWithItsMarker() {
        MainActivity activity = Host.launch().get();
        assertTrue(Host.awaitLoader("nativeStart"));
        File romfs = new File(activity.getFilesDir(), "romfs");
        assertEquals("STAGE 1\n", Host.read(new File(romfs, "data/stage1.txt")));
        assertTrue(new File(romfs, ".extracted_v4").isFile());
        // CloseGuard must report no leaked stream whose stack points into extractRomfs.
        assertTrue(ShadowCloseGuard.getErrors().stream()
                .noneMatch(e -> Arrays.toString(e.getStackTrace()).contains("extractRomfs")));
        // Edits a file after unpacking. The relaunch must leave it as it is, and only one
        // extracting line may be logged across both launches.
        Host.write(new File(romfs, "version.txt"), "kept");
        Host.launch();
        Host.run(1000);
        assertEquals("kept", Host.read(new File(romfs, "version.txt")));
        assertEquals(1, ShadowLog.getLogsForTag("RORR").stream().filter(i -> i.msg.startsWith("extracting")).count());
    }
}

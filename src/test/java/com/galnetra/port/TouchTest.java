/*
 * Robolectric tests for the touch pad, driven through Host helpers. Each test launches
 * MainActivity, finds controls by child index in its root layout and feeds them synthetic touches
 * or clicks on named editor buttons. It then checks layout params, saved preferences, toasts, and
 * lines recorded from native calls via Host.loader and Host.count. A later Host.launch in the same
 * test reads what an earlier activity saved, and Host.endProcess runs after every test.
 */
package com.galnetra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The touch pad: the root holds the stick at 1, then B A Y X ZL ZR L R - + at 2 to 11. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {
    /**
     * Child indexes in the root layout, passed to control; A - 1 reaches B.
     */
    private static final int STICK = 1, A = 3;
    private SharedPreferences prefs;

    @Before public void device() {
        // Opened before any launch so a test can seed the saved layout, as the negative-x test
        // does.
        prefs = Host.device().getSharedPreferences("rorr_port", Context.MODE_PRIVATE);
    }

    @After public void end() { Host.endProcess(); }

    @Test
    public void buttonsAndStickReachPadZero() {
        MainActivity activity = Host.launch().get();
        View a = control(activity, A);
        View stick = control(activity, STICK);
        // Default widths are 72 for a button and 180 for the stick.
        assertEquals(72, params(a).width);
        assertEquals(180, params(stick).width);
        Host.tap(a, 10, 10);
        // c is the stick's centre, so moving to (c, 0) reaches the top edge; the assertion expects
        // y=1.000 there, meaning up is positive and full deflection is one half-width.
        float c = stick.getWidth() / 2f;
        Host.touch(stick, MotionEvent.ACTION_DOWN, c, c);
        Host.touch(stick, MotionEvent.ACTION_MOVE, c, 0);
        Host.touch(stick, MotionEvent.ACTION_UP, c, 0);
        List<String> lines = Host.loader();
        // The release line must come straight after the press line for the A button's mask 1.
        int pressed = lines.indexOf("nativeSetButton npad=0 mask=1 down=true");
        assertEquals("nativeSetButton npad=0 mask=1 down=false", lines.get(pressed + 1));
        // Lifting the finger must recentre the stick as the last recorded call.
        assertEquals(Arrays.asList("nativeSetStick npad=0 stick=0 x=0.000 y=1.000",
                        "nativeSetStick npad=0 stick=0 x=0.000 y=0.000"),
                lines.subList(lines.size() - 2, lines.size()));
    }

    @Test
    public void editorMovesResizesAndSavesALayoutThatTheNextLaunchRestores() {
        MainActivity activity = Host.launch().get();
        Host.click(activity, "EDIT", 1);
        View a = control(activity, A);
        int left = params(a).leftMargin;
        Host.touch(a, MotionEvent.ACTION_DOWN, 100, 100);
        // Dragging from (100, 100) to (80, 130) moves the control by -20 in x, which is why the
        // relaunch expects left - 20.
        Host.touch(a, MotionEvent.ACTION_MOVE, 80, 130);
        Host.touch(a, MotionEvent.ACTION_UP, 80, 130);
        // One SIZE+ step takes 72 to 78, and one ALPHA- step leaves an alpha of 134.
        Host.click(activity, "SIZE+", 1);
        Host.click(activity, "ALPHA-", 1);
        Host.click(activity, "SAVE", 1);
        assertEquals(4, prefs.getInt("pad_layout_version", 0));
        assertEquals(134, prefs.getInt("pad_a_alpha", 0));

        MainActivity next = Host.launch().get();
        FrameLayout.LayoutParams restored = params(control(next, A));
        assertEquals(78, restored.width);
        assertEquals(left - 20, restored.leftMargin);
        Host.click(next, "EDIT", 1);
        // RESET brings back the default width and margin.
        Host.click(next, "RESET", 1);
        assertEquals(72, params(control(next, A)).width);
        assertEquals(left, params(control(next, A)).leftMargin);
    }

    @Test
    public void editorClampsSizeAndAlphaAndNeedsASelection() {
        MainActivity activity = Host.launch().get();
        Host.click(activity, "EDIT", 1);
        Host.click(activity, "SIZE+", 1);
        // SIZE buttons do nothing but toast until a control is tapped.
        assertTrue(Host.toasts().contains("Tap a control first"));
        View a = control(activity, A);
        Host.tap(a, 10, 10);
        // Twenty steps up stop at 160 and thirty steps down stop at 36, so both bounds are clamps.
        Host.click(activity, "SIZE+", 20);
        assertEquals(160, params(a).width);
        Host.click(activity, "SIZE-", 30);
        assertEquals(36, params(a).width);
        Host.click(activity, "ALPHA+", 10);
        Host.click(activity, "SAVE", 1);
        // Alpha is held between 24 and 255.
        assertEquals(255, prefs.getInt("pad_a_alpha", 0));
        Host.click(activity, "ALPHA-", 20);
        Host.click(activity, "SAVE", 1);
        assertEquals(24, prefs.getInt("pad_a_alpha", 0));
        View stick = control(activity, STICK);
        Host.tap(stick, 10, 10);
        Host.click(activity, "SIZE+", 30);
        // The stick has its own upper bound of 300, starting from 180.
        assertEquals(300, params(stick).width);
    }

    @Test
    public void savedLayoutOfAnotherVersionOrWithANegativeXFallsBackToDefaults() {
        // Saved under version 3, A has a valid x while B has x = -4.
        prefs.edit().putBoolean("pad_layout_saved", true).putInt("pad_layout_version", 3)
                .putFloat("pad_a_x", 5f).putFloat("pad_a_size", 100f)
                .putFloat("pad_b_x", -4f).putFloat("pad_b_size", 100f).commit();
        // A version mismatch ignores the whole saved layout.
        assertEquals(72, params(control(Host.launch().get(), A)).width);
        prefs.edit().putInt("pad_layout_version", 4).commit();
        MainActivity activity = Host.launch().get();
        // With version 4, A's saved size 100 is used, but B's negative x sends only B back to its
        // default.
        assertEquals(100, params(control(activity, A)).width);
        assertEquals(72, params(control(activity, A - 1)).width);
    }

    @Test
    public void hidingThePadReleasesEverythingAndSurvivesARelaunchQuietly() {
        MainActivity activity = Host.launch().get();
        Host.click(activity, "EDIT", 1);
        Host.click(activity, "HIDE PAD", 1);
        // Each of these ten masks must be released exactly once when the pad is hidden.
        for (long mask : new long[] { 1, 2, 4, 8, 64, 128, 256, 512, 1024, 2048 }) {
            assertEquals(1, Host.count("nativeSetButton npad=0 mask=" + mask + " down=false"));
        }
        assertEquals(1, Host.count("nativeSetStick npad=0 stick=0 x=0.000 y=0.000"));
        assertEquals(1, Host.count("nativeSetStick npad=0 stick=1 x=0.000 y=0.000"));
        assertEquals(1, Host.count("nativeSetPadConnected npad=0 connected=false"));
        assertEquals(View.GONE, control(activity, A).getVisibility());
        assertEquals(Arrays.asList("Drag a control, then use SIZE and ALPHA", "Touch controls hidden"), Host.toasts());

        MainActivity next = Host.launch().get();
        assertEquals(View.GONE, control(next, A).getVisibility());
        // A relaunch with the pad hidden adds no toast.
        assertEquals(2, Host.toasts().size());
        // PAD shows the controls again and reconnects pad 0 once.
        Host.click(next, "PAD", 1);
        assertEquals(View.VISIBLE, control(next, A).getVisibility());
        assertEquals(1, Host.count("nativeSetPadConnected npad=0 connected=true"));
    }

    private static View control(MainActivity activity, int index) {
        return Host.root(activity).getChildAt(index);
    }

    /**
     * The cast holds only while controls sit directly in a FrameLayout.
     */
    private static FrameLayout.LayoutParams params(View view) {
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }
}

package com.galnetra.port;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app under Robolectric as a device would, through the manifest's Entry and
 * MainActivity, and prints the app's log and what shows on screen. Run it with
 * {@code mvn -q test -Dtest=Launcher}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Host.device();
        MainActivity activity = Host.launch().get();
        Host.run(1000);
        System.out.println("---- on screen at 1 s: " + screen(activity));
        // Past the splash's six seconds, while the game data unpacks.
        Host.run(9000);
        Host.awaitLoader("nativeStart");
        Host.run(500);
        ShadowLog.stream = null;
        System.out.println("---- on screen at 10 s: " + screen(activity));
        for (String toast : Host.toasts()) System.out.println("toast: " + toast);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(dialog);
            System.out.println("dialog: " + shadow.getTitle());
            for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
                if (dialog.getButton(which) != null) System.out.println("  button: " + dialog.getButton(which).getText());
            }
        }
    }

    /** The root's shown views: class names, and the text of text views. */
    private static String screen(MainActivity activity) {
        StringBuilder sb = new StringBuilder();
        ViewGroup root = Host.root(activity);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v.getVisibility() != View.VISIBLE) continue;
            sb.append(' ').append(v instanceof TextView ? ((TextView) v).getText() : v.getClass().getSimpleName());
        }
        return sb.toString().trim();
    }
}

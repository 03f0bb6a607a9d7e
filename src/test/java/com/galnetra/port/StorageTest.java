/*
 * Tests where saves go. The preferred place is save under the Documents game folder. Without
 * all-files access, a dialog must be answered before the start; an unwritable folder falls back to
 * the app's external files. Files are copied between locations only where the target lacks them.
 * Each test launches and then reads the save argument of nativeStart and the files on disk.
 */
package com.galnetra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private Application app;
    /**
     * The preferred save folder, under Documents.
     */
    private File documents;
    /**
     * The fallback save folder, in the app's external files.
     */
    private File appStorage;

    @Before public void device() {
        app = Host.device();
        documents = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "Risk of Rain Returns/save");
        appStorage = new File(app.getExternalFilesDir(null), "save");
    }

    @After public void end() { Host.endProcess(); }

    @Test
    public void withoutAllFilesAccessTheSaveFolderDialogLeadsToTheStart() {
        // Denies MANAGE_EXTERNAL_STORAGE through app ops, so the app has no all-files access.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Host.launch();
        // Seven seconds is past the splash, by which time the Save folder dialog shows; the start
        // waits for an answer.
        Host.run(7000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save folder", shadowOf(dialog).getTitle());
        assertFalse(Host.awaitLoader("nativeStart"));
        // The negative answer starts the game without the access.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.awaitLoader("nativeStart"));

        ActivityController<MainActivity> controller = Host.launch();
        Host.run(7000);
        // On a second launch, the positive answer opens the all-files access settings page for
        // this package.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.galnetra.port", settings.getDataString());
        Host.run(1000);
        // The count stays at one, the first launch's start, because the second launch waits while
        // settings is open.
        assertEquals(1, Host.loader().stream().filter(l -> l.startsWith("nativeStart")).count());
        // Returning through pause and resume starts the game, making two starts in total.
        controller.pause().resume();
        Host.run(1000);
        assertEquals(2, Host.loader().stream().filter(l -> l.startsWith("nativeStart")).count());
    }

    @Test
    public void unwritableDocumentsFallBackToAppStorageWithTheirFilesCopied() {
        // Puts a folder where .write_test would be written, so writing there fails and Documents
        // is treated as unwritable.
        new File(documents, ".write_test").mkdirs();
        Host.write(new File(documents, "slot1.sav"), "documents");
        Host.write(new File(documents, "slot2.sav"), "documents");
        Host.write(new File(appStorage, "slot2.sav"), "app");
        Host.launch();
        assertTrue(Host.awaitLoader("nativeStart"));
        // The start's save argument is the app-storage folder.
        assertTrue(Host.loader().stream().anyMatch(l -> l.endsWith(" save=" + appStorage)));
        assertEquals("documents", Host.read(new File(appStorage, "slot1.sav")));
        // slot1 was copied over, while slot2 already existed in app storage and kept its own
        // content.
        assertEquals("app", Host.read(new File(appStorage, "slot2.sav")));
    }

    @Test
    public void legacySavesMoveOutOfRomfsOnlyWhereTheSaveFolderLacksThem() {
        File romfs = new File(app.getFilesDir(), "romfs");
        // Old save.json and prefs.json sit in romfs; only the one that Documents lacks is moved
        // there.
        Host.write(new File(romfs, "save.json"), "old save");
        Host.write(new File(romfs, "prefs.json"), "old prefs");
        Host.write(new File(documents, "prefs.json"), "new prefs");
        Host.write(new File(appStorage, "slot3.sav"), "app");
        Host.launch();
        assertTrue(Host.awaitLoader("nativeStart"));
        assertEquals("old save", Host.read(new File(documents, "save.json")));
        assertFalse(new File(romfs, "save.json").exists());
        assertEquals("new prefs", Host.read(new File(documents, "prefs.json")));
        assertEquals("old prefs", Host.read(new File(romfs, "prefs.json")));
        // A file found only in app storage is copied into Documents as well.
        assertEquals("app", Host.read(new File(documents, "slot3.sav")));
    }
}

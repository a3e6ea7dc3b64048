/*
 * Robolectric tests of the preferences screen and the model-folder settings dialog, clicking rows
 * by list position and answering the latest alert dialog. They cover adding a folder through
 * FileBrowser, the rules against duplicate, inner and parent folders, the folder summary, choosing
 * a background colour or picture, and clearing every setting. A Renderer made at the start of a
 * test records the renderer calls that follow, and answer() checks each dialog's message before
 * pressing, so every step proves which question was asked.
 */
package com.lorverex.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lorverex.viewer.components.DropboxAdapter;
import com.lorverex.viewer.util.Constants;
import com.lorverex.viewer.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
    /** Preference rows, in R.xml.preference order. */
    private static final int FOLDERS = 0, BACKGROUND = 1, CLEAR = 4;

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent click(PreferencesView screen, int row)
    {
        // Clicks by position with no row view; the started intent, or null, is returned for the
        // caller to check.
        screen.getListView().performItemClick(null, row, row);
        idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String summary(PreferencesView screen, int key)
    {
        // String.valueOf turns a null summary into "null", so comparisons fail rather than throw.
        return String.valueOf(screen.findPreference(screen.getString(key)).getSummary());
    }

    /** Picks an entry of the render background list. */
    private static Intent background(PreferencesView screen, int entry)
    {
        click(screen, BACKGROUND);
        // Chooses the entry by its index in the background list dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Presses a button of the latest dialog, after checking its message. */
    private static void answer(int message, int button)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dialog.getContext().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    private static void add(SettingsDialog settings, String path)
    {
        settings.findViewById(R.id.add).performClick();
        // Skips the browser and hands the folder back as its "rfp" result.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("rfp", path));
    }

    private static boolean rescan(Activity activity)
    {
        return ApplicationSettings.getBoolean(activity.getString(R.string.rescan_key));
    }

    @Test
    public void aFolderAddedThroughTheBrowserIsStoredAndAsksForARescan()
    {
        // Made under the app's external files path, where the browser opened from the dialog must
        // list it for pick() to find "cars".
        File cars = new File(Util.getExternalAppStorageFilesPath(), "cars");
        cars.mkdirs();
        ActivityController<PreferencesView> controller = Robolectric.buildActivity(PreferencesView.class).setup();
        PreferencesView screen = controller.get();
        // The folders row starts the settings dialog; its intent is used to build that activity.
        SettingsDialog settings = Robolectric.buildActivity(SettingsDialog.class, click(screen, FOLDERS)).setup().get();
        settings.findViewById(R.id.add).performClick();
        Intent toBrowser = shadowOf(settings).getNextStartedActivity();
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, toBrowser).setup().get();
        shadowOf(settings).receiveResult(toBrowser, Activity.RESULT_OK,
                new Intent().putExtra("rfp", FileBrowserTest.pick(browser, "cars")));
        assertEquals(Collections.singletonList(cars.getPath()), ApplicationSettings.getModelPathsList());

        FileBrowserTest.tap(settings, 0);
        settings.findViewById(R.id.del).performClick();
        // Negative on the delete question keeps the folder.
        answer(R.string.del_pass_message, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, ApplicationSettings.getModelPathsList().size());
        // Leaving the dialog after a change sets the rescan flag.
        settings.onBackPressed();
        assertTrue(rescan(settings));
        // On resume the summary shows the one stored path.
        controller.pause().resume();
        assertEquals(cars.getPath(), summary(screen, R.string.path_settings));
    }

    @Test
    public void storedFoldersRefuseDuplicatesAndInsideFoldersAndMergeIntoAParent()
    {
        ApplicationSettings.setModelPathsList(Arrays.asList("/m/a", "/m/bc"));
        SettingsDialog settings = Robolectric.buildActivity(SettingsDialog.class).setup().get();
        // "/M/A" is refused as a duplicate of "/m/a", so paths are compared ignoring case.
        add(settings, "/M/A");
        answer(R.string.path_already_exist_message, DialogInterface.BUTTON_NEUTRAL);
        // A folder inside a stored one is refused.
        add(settings, "/m/a/x");
        answer(R.string.ignore_message, DialogInterface.BUTTON_NEUTRAL);
        // A parent of stored folders asks to merge; declining leaves the list as it was, so no
        // rescan is set.
        add(settings, "/m");
        answer(R.string.merge_message, DialogInterface.BUTTON_NEGATIVE);
        settings.onBackPressed();
        assertFalse(rescan(settings));

        // "/m/ab" is not inside "/m/a" nor "/m/b" inside "/m/bc": only whole path segments count,
        // and new folders are appended in order.
        add(settings, "/m/ab");
        add(settings, "/m/b");
        assertEquals(Arrays.asList("/m/a", "/m/bc", "/m/ab", "/m/b"), ApplicationSettings.getModelPathsList());
        add(settings, "/m");
        // Accepting the merge replaces all four children with the single parent.
        answer(R.string.merge_message, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("/m"), ApplicationSettings.getModelPathsList());
        FileBrowserTest.tap(settings, 0);
        settings.findViewById(R.id.del).performClick();
        answer(R.string.del_pass_message, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ApplicationSettings.getModelPathsList().isEmpty());
    }

    @Test
    public void folderSummaryShowsTheDefaultOrTheCount()
    {
        PreferencesView screen = Robolectric.buildActivity(PreferencesView.class).setup().get();
        // With no stored folders the summary is the empty text followed by the app's storage path.
        assertEquals(screen.getString(R.string.empty_text) + Util.getExternalAppStorageFilesPath(),
                summary(screen, R.string.path_settings));
        ApplicationSettings.setModelPathsList(Arrays.asList("/m/a", "/m/b"));
        screen = Robolectric.buildActivity(PreferencesView.class).setup().get();
        // With stored folders it shows their count instead.
        assertEquals("2 folders", summary(screen, R.string.path_settings));
    }

    @Test
    public void aColourReachesTheRendererAndAPictureAsksHowToFill()
    {
        Renderer log = new Renderer();
        PreferencesView screen = Robolectric.buildActivity(PreferencesView.class).setup().get();
        // Entry 3 is passed straight to the renderer as colour 3, stored as the string "3" and
        // shown as "Dark grey".
        background(screen, 3);
        assertTrue(log.calls().contains("SetBackgroundColor 3"));
        assertEquals("3", ApplicationSettings.getString(screen.getString(R.string.render_background)));
        assertEquals("Dark grey", summary(screen, R.string.render_background));

        // Entry 10 asks for a picture, opening FileBrowser with a filter that includes ".png".
        Intent picker = background(screen, 10);
        assertEquals(FileBrowser.class.getName(), picker.getComponent().getClassName());
        assertTrue(Arrays.asList(picker.getStringArrayExtra("kff")).contains(".png"));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("rfp", "/p/sky.png"));
        // After a picture is chosen a dialog asks how to fill; tile plus OK stores the mode
        // ordinal, the path and picture mode.
        AlertDialog fill = ShadowAlertDialog.getLatestAlertDialog();
        fill.findViewById(R.id.tileRadioId).performClick();
        fill.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Constants.PictureMode.TILE.ordinal(), ApplicationSettings.getInt("PictureMode"));
        assertEquals("/p/sky.png", ApplicationSettings.getString("BackgroundPicturePath"));
        assertEquals(Constants.BackgroundMode.PICTURE.ordinal(), ApplicationSettings.getInt("BackgroundMode"));
    }

    @Test
    public void cancellingThePicturePickerRevertsToTheFirstColour()
    {
        Renderer log = new Renderer();
        PreferencesView screen = Robolectric.buildActivity(PreferencesView.class).setup().get();
        // Cancelling the picker, with no data, falls back to colour 0, "Light blue", and colour
        // mode.
        shadowOf(screen).receiveResult(background(screen, 10), Activity.RESULT_CANCELED, null);
        assertTrue(log.calls().contains("SetBackgroundColor 0"));
        assertEquals("0", ApplicationSettings.getString(screen.getString(R.string.render_background)));
        assertEquals("Light blue", summary(screen, R.string.render_background));
        assertEquals(Constants.BackgroundMode.COLOR.ordinal(), ApplicationSettings.getInt("BackgroundMode"));
    }

    @Test
    public void clearingSettingsWipesThemUnlinksDropboxAndRestarts()
    {
        // A stored folder and token give the wipe something to remove.
        ApplicationSettings.setModelPathsList(Collections.singletonList("/m"));
        ApplicationSettings.setString("DROPBOX_TOKEN", "token");
        Renderer log = new Renderer();
        PreferencesView screen = Robolectric.buildActivity(PreferencesView.class).setup().get();
        click(screen, CLEAR);
        answer(R.string.sure, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ApplicationSettings.getModelPathsList().isEmpty());
        assertTrue(log.calls().contains("SetBackgroundColor 0"));
        // The wipe also unlinks Dropbox, asks for a rescan, and finishes the screen after starting
        // a new copy of it.
        assertFalse(DropboxAdapter.getInstance().isLinked());
        assertTrue(rescan(screen));
        assertTrue(screen.isFinishing());
        assertEquals(PreferencesView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}

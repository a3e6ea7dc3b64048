/*
 * Drives the preview screen under Robolectric against a temporary model folder that each test
 * fills with files of a chosen size, content and age. Before each test, permissions are granted
 * and the stored model path list is pointed at that folder, so the scan sees only those files.
 * start waits for the scan to finish. The small helpers read the list back as the first letters of
 * its file names, or follow the next started intent. With these, the tests check scanning, view
 * modes, sorting, opening items and the options menu.
 */
package com.lorverex.viewer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorverex.viewer.components.ModeView;
import com.lorverex.viewer.components.SimpleListAdapter;
import com.lorverex.viewer.model.ImageObject;
import com.lorverex.viewer.util.Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewScreenTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void grant()
    {
        Start.grantPermissions(RuntimeEnvironment.getApplication());
        // Set before any activity is built, so the scan that setup starts looks only in the
        // temporary folder.
        ApplicationSettings.setModelPathsList(Collections.singletonList(folder.getRoot().getPath()));
    }

    /** A model file of the given content and age (seconds), in the stored model folder. */
    private File model(String name, byte[] content, int age) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        // A name may hold a subfolder, as in sub/a.3dm, so the parent folders are created first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        // Ages count back in seconds from a fixed base time, so a larger age gives an older file:
        // of ages 1, 2 and 3, the file of age 1 is the newest.
        file.setLastModified(1000000000000L - age * 1000L);
        return file;
    }

    private File model(String name, int size, int age) throws Exception
    {
        return model(name, new byte[size], age);
    }

    /** Starts the preview screen and waits for the scan's result. */
    static PreviewActivity start(ActivityController<PreviewActivity> controller)
    {
        PreviewActivity activity = controller.get();
        // The wait ends on whichever of the two views appears, so it serves both a scan that found
        // models and one that found none.
        Device.idleUntil(() -> activity.findViewById(R.id.preview_area) != null
                || activity.findViewById(R.id.gridEmptyView) != null);
        return activity;
    }

    private static PreviewActivity start()
    {
        return start(Robolectric.buildActivity(PreviewActivity.class).setup());
    }

    private static AdapterView<?> preview(PreviewActivity activity)
    {
        return activity.findViewById(R.id.preview_area);
    }

    private static ImageObject item(PreviewActivity activity, int position)
    {
        return (ImageObject) preview(activity).getAdapter().getItem(position);
    }

    /** The first letters of the listed file names, in list order. */
    private static String order(PreviewActivity activity)
    {
        StringBuilder letters = new StringBuilder();
        // Each file adds the first character of its name, so a list holding a.ply, b.3ds and c.obj
        // in that order reads abc.
        for (int i = 0; i < preview(activity).getAdapter().getCount(); i++)
            letters.append(item(activity, i).getFileName().charAt(0));
        return letters.toString();
    }

    private static String sortBy(PreviewActivity activity, int header)
    {
        activity.findViewById(header).performClick();
        // Idling runs any work the header click posted before the new order is read.
        shadowOf(Looper.getMainLooper()).idle();
        return order(activity);
    }

    /** The class of the next started activity, or the address it views. */
    private static String next(PreviewActivity activity)
    {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // An explicit intent gives its class name; one without a component, such as a web address
        // to view, gives its data string instead.
        return started.getComponent() != null ? started.getComponent().getClassName() : started.getDataString();
    }

    /**
     * Selects the mode in the action bar's spinner by using the mode's id as the spinner position,
     * so ids must match the spinner's item order. Idling lets the posted selection callback run.
     */
    private static void choose(PreviewActivity activity, ModeView mode)
    {
        ((Spinner) activity.getSupportActionBar().getCustomView()).setSelection(mode.getId());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanListsEachModelWithItsThumbnailNumbersTheFailedOnesAndCopiesTheSampleOnce() throws Exception
    {
        // Of these five files, only a.3dm in the subfolder and b.stl are expected in the list.
        // c.txt has another extension, d.3dm holds five zero bytes and e.3dm is empty, so the last
        // two end up in the failure dialog.
        File threeDm = model("sub/a.3dm", "3D Geometry File Format house".getBytes(), 0);
        model("b.stl", 5, 0);
        model("c.txt", 5, 0);
        File damaged = model("d.3dm", 5, 0);
        File empty = model("sub/e.3dm", 0, 0);
        // Made before start, so the thumbnail call that the scan makes for a.3dm can be looked for
        // among its calls.
        Renderer log = new Renderer();
        PreviewActivity activity = start();
        assertEquals("ab", order(activity));
        assertTrue(log.calls().contains("PreviewImage " + threeDm + " -> 1"));
        assertEquals(4, item(activity, 0).getBmp().getWidth());
        assertEquals(24, item(activity, 1).getBmp().getWidth());
        String failed = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Each failed path gets its own numbered line: with two failures the message reads 1., two
        // spaces, the first path and a newline, then 2. and the second path. The pattern also
        // rules out spaces inside a path.
        assertTrue(failed.matches("1\\.  \\S+\n2\\.  \\S+\n"));
        assertTrue(failed.contains(damaged.getPath()) && failed.contains(empty.getPath()));

        File sample = new File(Util.getExternalAppStorageFilesPath(), "cube.obj");
        // Deleting the copied sample and starting again shows that the sample is copied once, not
        // on every start.
        assertTrue(sample.delete());
        start();
        assertFalse(sample.exists());
    }

    @Test
    public void noModelsShowTheEmptyText()
    {
        PreviewActivity activity = start();
        assertEquals(activity.getString(R.string.No_3DM_files),
                ((TextView) activity.findViewById(R.id.gridEmptyView)).getText().toString());
    }

    @Test
    public void viewModeChoiceIsStoredAndSurvivesRecreation() throws Exception
    {
        model("a.obj", 1, 0);
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        choose(start(controller), ModeView.LIST);
        // The choice is saved as the mode's id under PREVIEW_MODE, and list mode swaps in the list
        // adapter at once.
        assertEquals(ModeView.LIST.getId(), ApplicationSettings.getInt("PREVIEW_MODE"));
        assertTrue(preview(controller.get()).getAdapter() instanceof SimpleListAdapter);

        // Recreation reads the stored mode back, so both the adapter and the spinner's selected
        // item return as list mode.
        PreviewActivity recreated = start(controller.recreate());
        assertTrue(preview(recreated).getAdapter() instanceof SimpleListAdapter);
        assertEquals(ModeView.LIST, ((Spinner) recreated.getSupportActionBar().getCustomView()).getSelectedItem());
    }

    /** Details mode over three models whose name, date, type and size orders all differ. */
    private PreviewActivity details() throws Exception
    {
        // Details mode is stored before start, so the screen opens with the column headers that
        // the sort tests tap.
        ApplicationSettings.setInt("PREVIEW_MODE", ModeView.DETAIL.getId());
        // Sizes of 2, 3 and 1 bytes and ages of 2, 3 and 1 seconds make the name, date, extension
        // and size orders all differ.
        model("a.ply", 2, 2);
        model("b.3ds", 3, 3);
        model("c.obj", 1, 1);
        return start();
    }

    @Test
    public void tappingADetailsHeaderSortsByThatColumn() throws Exception
    {
        PreviewActivity activity = details();
        // Before any tap, the list stands in ascending name order.
        assertEquals("abc", order(activity));
        // The first tap on each header sorts descending. Name gives c b a. Date puts the newest
        // first, c a b for ages 1, 2 and 3. Extension gives a c b for ply, obj and 3ds. Size gives
        // b a c for 3, 2 and 1 bytes.
        assertEquals("cba", sortBy(activity, R.id.label));
        assertEquals("cab", sortBy(activity, R.id.date));
        assertEquals("acb", sortBy(activity, R.id.type));
        assertEquals("bac", sortBy(activity, R.id.size));
    }

    @Test
    public void eachHeaderAlternatesItsOwnOrder() throws Exception
    {
        PreviewActivity activity = details();
        assertEquals("cba", sortBy(activity, R.id.label));
        assertEquals("bac", sortBy(activity, R.id.size));
        // A second tap on the same header flips it to ascending, even after another column was
        // used in between. Label goes back to a b c and size becomes c a b (1, 2, 3 bytes), so
        // each header keeps its own direction.
        assertEquals("abc", sortBy(activity, R.id.label));
        assertEquals("cab", sortBy(activity, R.id.size));
    }

    @Test
    public void tappingAnItemInEachModeOpensItOnTheRenderScreen() throws Exception
    {
        File model = model("a.obj", 1, 0);
        PreviewActivity activity = start();
        // Every view mode is tried on the same activity. In each mode, a tap on the first row must
        // start the render screen with the model's path as the extra under modelPath_key.
        for (ModeView mode : ModeView.values())
        {
            choose(activity, mode);
            AdapterView<?> preview = preview(activity);
            // The row is built straight from the adapter with no view to reuse, and the click goes
            // to the row itself. The row's click handler must therefore be set on the row view,
            // not handled by the list's item click.
            preview.getAdapter().getView(0, null, preview).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(RenderActivity.class, shadowOf(started).getIntentClass());
            assertEquals(model.getPath(), started.getStringExtra(activity.getString(R.string.modelPath_key)));
        }
    }

    @Test
    public void menuOpensHelpPreferencesFloorRecognitionAboutAndQuit() throws Exception
    {
        PreviewActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.help);
        assertEquals(HelpActivity.class.getName(), next(activity));
        shadowOf(activity).clickMenuItem(R.id.prefereces);
        assertEquals(PreferencesView.class.getName(), next(activity));

        // While no app answers the launcher filter, the first tap shows the dialog holding
        // missing_viewer_text. After a launcher activity named Main is registered with the package
        // manager, the same tap starts that activity.
        shadowOf(activity).clickMenuItem(R.id.floor_recognition);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.missing_viewer_text) != null);
        ComponentName architecture = new ComponentName("com.lorverex.vr_architecture", "Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(architecture);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(architecture, launcher);
        shadowOf(activity).clickMenuItem(R.id.floor_recognition);
        assertEquals("Main", next(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The about dialog's two links start intents without a component, whose data strings equal
        // the amc_website and amc_privacy_policy strings.
        about.findViewById(R.id.amc_website).performClick();
        assertEquals(activity.getString(R.string.amc_website), next(activity));
        about.findViewById(R.id.privacy_policy).performClick();
        assertEquals(activity.getString(R.string.amc_privacy_policy), next(activity));

        shadowOf(activity).clickMenuItem(R.id.quit);
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.quit_app), shadowOf(quit).getTitle().toString());
        // The negative button closes the quit dialog and leaves the activity running.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(quit.isShowing() || activity.isFinishing());
        // Back press brings up the quit dialog again; its positive button finishes the activity
        // and shows the Thank toast.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.Thank), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Drives the render screen under Robolectric with small model files written to a temporary folder.
 * start puts the model path into the intent under modelPath_key and sets the activity up. draw
 * runs the renderer's pass and then the main looper, and only then do the tests look for the
 * load's outcome in menus, dialogs, toasts or a finished activity. Tests read the Renderer log's
 * calls, each a method name with its arguments and, after an arrow, the code it returned. These
 * cover loading, cancelling, falling back to the previous model, caching, the layer and view
 * menus, row recycling and the options menu.
 */
package com.lorverex.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorverex.viewer.arcmenu.lib.RayMenu;
import com.lorverex.viewer.sidenavigation.SideMenuProvider;
import com.lorverex.viewer.sidenavigation.SideNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RenderActivityTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static ActivityController<RenderActivity> start(String path)
    {
        // The path goes under the modelPath_key string, the same key the preview screen uses for
        // the path when it opens a model.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RenderActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.modelPath_key), path);
        return Robolectric.buildActivity(RenderActivity.class, intent).setup();
    }

    static RenderActivity open(String path)
    {
        return start(path).get();
    }

    /** The GL thread's first pass over the activity's render view, then the posted UI work. */
    static void draw(RenderActivity activity)
    {
        Renderer.play(Renderer.of(activity));
        idle();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File model(String name, String content) throws Exception
    {
        File model = new File(folder.getRoot(), name);
        Files.write(model.toPath(), content.getBytes());
        return model;
    }

    private static ListView menuList(RenderActivity activity, int menuId)
    {
        // Each side menu holds its list under side_navigation_listview, so that inner id is looked
        // up inside the given menu.
        return activity.findViewById(menuId).findViewById(R.id.side_navigation_listview);
    }

    /** Opens a side menu from its action-bar item and gives its list. */
    private static ListView openMenu(RenderActivity activity, int itemId, int menuId)
    {
        shadowOf(activity).clickMenuItem(itemId);
        // isShown is true only when the menu and all its parents are visible, so this shows the
        // action bar item opened it.
        assertTrue(((SideNavigationView) activity.findViewById(menuId)).isShown());
        return menuList(activity, menuId);
    }

    private static String message(AlertDialog dialog)
    {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void loadingAModelFillsTheMenusAndShowsTheTips() throws Exception
    {
        // The file names walls twice and roof once, and the test expects two layer rows; it names
        // no views, and the views menu holds seven rows.
        File model = model("house.obj", "o walls\nv 0 0 0\ng roof\nv 1 0 0\ng walls\n");
        Renderer log = new Renderer();
        RenderActivity activity = open(model.getPath());
        // The progress dialog is up as soon as setup ends, before the renderer has run.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        draw(activity);
        // SetModel gets the model's folder and its path and returns 1 here, where the load
        // succeeds. In the tests below, cancelled loads log -1 and a broken 3dm logs -3.
        assertTrue(log.calls().contains("SetModel " + folder.getRoot() + " " + model + " -> 1"));
        assertFalse(progress.isShowing());
        assertEquals(2, menuList(activity, R.id.layers_navigation_view).getAdapter().getCount());
        assertEquals(7, menuList(activity, R.id.views_navigation_view).getAdapter().getCount());
        // After a good load the first tip dialog shows, titled Pan with a leading space.
        assertEquals(" Pan", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void eachFailureCodeGivesItsDialogOrToast() throws Exception
    {
        // Three failures give three outcomes. Text in a .3dm file gives the corrupted-file dialog.
        // An empty .obj gives the no-meshes dialog with the path after a newline, and its neutral
        // button finishes the activity. A path with no file behind it gives the model_broken toast
        // and finishes at once.
        RenderActivity corrupted = open(model("bad.3dm", "not a model").getPath());
        draw(corrupted);
        assertEquals(corrupted.getString(R.string.error_corrupted_file), message(ShadowAlertDialog.getLatestAlertDialog()));

        File empty = model("empty.obj", "");
        RenderActivity noMeshes = open(empty.getPath());
        draw(noMeshes);
        assertEquals(noMeshes.getString(R.string.error_no_render_meshes) + "\n" + empty,
                message(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(noMeshes.isFinishing());

        RenderActivity unreadable = open(new File(folder.getRoot(), "missing.obj").getPath());
        draw(unreadable);
        assertEquals(unreadable.getString(R.string.model_broken), ShadowToast.getTextOfLatestToast());
        assertTrue(unreadable.isFinishing());
    }

    @Test
    public void cancelWhileLoadingFinishesWithoutAPreviousModel() throws Exception
    {
        RenderActivity activity = open(model("a.obj", "v 0 0 0\n").getPath());
        // The log is made after open but before the cancel, so its first entry is the stop request
        // from the progress dialog's neutral button.
        Renderer log = new Renderer();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        draw(activity);
        assertEquals("StopMeshLoad", log.calls().get(0));
        // The cancelled load returns -1, and with no earlier model to fall back on, the screen
        // finishes.
        assertTrue(log.calls().get(2).endsWith("a.obj -> -1"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openFileLoadsTheChosenModelAndAFailedOrCancelledOpenRevertsToThePreviousOne() throws Exception
    {
        File first = model("first.obj", "v 0 0 0\n");
        ActivityController<RenderActivity> screen = start(first.getPath());
        RenderActivity activity = screen.get();
        draw(activity);

        // Opening a file starts FileBrowser for a result and passes, under kff, the extensions it
        // may list.
        shadowOf(activity).clickMenuItem(R.id.file_open);
        Intent browse = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileBrowser.class.getName(), browse.getComponent().getClassName());
        assertTrue(Arrays.asList(browse.getStringArrayExtra("kff")).containsAll(Arrays.asList(".3dm", ".obj", ".stl")));

        Renderer log = new Renderer();
        // The chosen path comes back under rfp. Text in a .3dm fails with -3, and after that
        // dialog's neutral button a second pass loads first.obj again, returning 1.
        Device.returnResult(screen, browse, RenderActivity.RESULT_OK,
                new Intent().putExtra("rfp", model("broken.3dm", "xx").getPath()));
        draw(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        draw(activity);
        assertTrue(String.join("\n", log.calls()).matches("(?s).*broken.3dm -> -3.*first.obj -> 1.*"));

        // This load is cancelled from the progress dialog instead. The two passes log -1 for
        // second.obj and then 1 for first.obj, so the screen stays open rather than finishing as
        // it does when there is no previous model.
        Device.returnResult(screen, browse, RenderActivity.RESULT_OK,
                new Intent().putExtra("rfp", model("second.obj", "v 0 0 0\n").getPath()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        log = new Renderer();
        draw(activity);
        draw(activity);
        assertTrue(String.join("\n", log.calls()).matches("(?s).*second.obj -> -1.*first.obj -> 1.*"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cacheModelCopiesTheModelAndCancelDeletesTheCopy() throws Exception
    {
        File model = model("tower.obj", "v 0 0 0\n");
        RenderActivity activity = open(model.getPath());
        draw(activity);
        // The cached copy keeps the file name and sits under folder_for_cache inside the app's
        // data folder.
        File copy = new File(activity.getApplicationInfo().dataDir, activity.getString(R.string.folder_for_cache) + "/tower.obj");
        RayMenu rayMenu = activity.findViewById(R.id.ray_menu);

        // The ray menu's third child saves the model into the cache; the result comes later than
        // the click, so the test waits for the toast.
        rayMenu.getChildAt(2).performClick();
        Device.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.model_has_been_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(copy.exists());

        // AsyncTask work is held in a paused executor, so the second tap's dialog is answered
        // before the copy runs. Running the held work afterwards ends in the cancelled toast and
        // leaves no copy behind.
        PausedExecutorService worker = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        rayMenu.getChildAt(2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        worker.runAll();
        idle();
        assertEquals(activity.getString(R.string.saving_model_has_been_canceled), ShadowToast.getTextOfLatestToast());
        assertFalse(copy.exists());
    }

    @Test
    public void tappingAParentLayerSetsItsChildrenAChildTogglesAloneAndAModelWithoutLayersHidesTheMenuItem() throws Exception
    {
        // site/trees and site/road nest under a site parent, which gives four rows: walls, site,
        // trees, road.
        RenderActivity activity = open(model("house.obj", "g walls\ng site/trees\ng site/road\n").getPath());
        draw(activity);
        ListView layers = openMenu(activity, RenderActivity.LAYERS_ID, R.id.layers_navigation_view);
        Renderer log = new Renderer();
        assertEquals(4, layers.getAdapter().getCount());
        // Tapping site (row 1) turns it and both its children off; tapping trees (row 2) then
        // turns only trees back on, with no call for site or road.
        layers.performItemClick(null, 1, 0);
        layers.performItemClick(null, 2, 0);
        assertEquals(Arrays.asList("UpdateLayer site 0", "UpdateLayer trees 0", "UpdateLayer road 0",
                "UpdateLayer trees 1"), log.calls());

        // For an stl model without layers, the layers item is visible after setup and hidden once
        // the load has been drawn.
        RenderActivity noLayers = open(model("part.stl", "solid part\n").getPath());
        MenuItem layersItem = shadowOf(noLayers).getOptionsMenu().findItem(RenderActivity.LAYERS_ID);
        assertTrue(layersItem.isVisible());
        draw(noLayers);
        assertFalse(layersItem.isVisible());
    }

    @Test
    public void tappingAViewFitsAndSetsItAndUserViewsGoByName() throws Exception
    {
        // The comment lines naming the views Plan and South side add user views, and the views
        // menu grows from seven rows to ten.
        RenderActivity activity = open(model("house.obj", "# view Plan\n# view South side\nv 0 0 0\n").getPath());
        draw(activity);
        ListView views = openMenu(activity, RenderActivity.VIEWS_ID, R.id.views_navigation_view);
        Renderer log = new Renderer();
        // Row 3 fits the model, then sets view 2 and takes the green dot icon. Row 9, the last,
        // sets the user view by its name, South side.
        views.performItemClick(null, 3, 0);
        assertEquals(Arrays.asList("FitToScreen", "SetView 2"), log.calls());
        SideMenuProvider provider = ((SideNavigationView) activity.findViewById(R.id.views_navigation_view)).getProvider();
        assertEquals(R.drawable.ic_green_dot, provider.getItemsList().get(3).getIcon());

        assertEquals(10, views.getAdapter().getCount());
        log = new Renderer();
        views.performItemClick(null, 9, 0);
        assertEquals(Arrays.asList("FitToScreen", "SetUserView South side"), log.calls());
    }

    @Test
    public void aRecycledSideMenuRowLooksLikeAFreshRowForItsNewItem() throws Exception
    {
        RenderActivity activity = open(model("house.obj", "g site/trees\n").getPath());
        draw(activity);
        ListView views = openMenu(activity, RenderActivity.VIEWS_ID, R.id.views_navigation_view);
        // Row 0 is built, then handed back as the view to reuse for row 1. The recycled row must
        // match a fresh row 1 in background and top padding, so the adapter has to reset whatever
        // row 0 changed.
        View header = views.getAdapter().getView(0, null, views);
        View fresh = views.getAdapter().getView(1, null, views);
        View recycled = views.getAdapter().getView(1, header, views);
        assertEquals(fresh.getBackground(), recycled.getBackground());
        assertEquals(fresh.getPaddingTop(), recycled.getPaddingTop());

        ListView layers = openMenu(activity, RenderActivity.LAYERS_ID, R.id.layers_navigation_view);
        View child = layers.getAdapter().getView(1, null, layers);
        // Row 0 is the site parent and row 1 its trees child. Reusing either kind of row for the
        // other must give the same icon margin as a fresh row.
        assertEquals(margin(child), margin(layers.getAdapter().getView(1, layers.getAdapter().getView(0, null, layers), layers)));
        assertEquals(margin(layers.getAdapter().getView(0, null, layers)), margin(layers.getAdapter().getView(0, child, layers)));
    }

    private static int margin(View row)
    {
        // Reads the left margin of the row's icon; the cast needs layout params that carry
        // margins.
        return ((ViewGroup.MarginLayoutParams) row.findViewById(R.id.side_navigation_item_icon).getLayoutParams()).leftMargin;
    }

    @Test
    public void renderMenuCleansTheCacheAndOpensTheOtherScreens() throws Exception
    {
        RenderActivity activity = open(model("house.obj", "v 0 0 0\n").getPath());
        File cache = new File(activity.getApplicationInfo().dataDir, activity.getString(R.string.folder_for_cache));
        // Writing straight into the cache folder relies on that folder existing once the screen is
        // set up.
        Files.write(new File(cache, "old.obj").toPath(), new byte[] {1});

        // Idling lets the clean's posted result run before the folder is listed.
        shadowOf(activity).clickMenuItem(R.id.cache_clean);
        idle();
        assertEquals(0, cache.list().length);
        assertEquals(activity.getString(R.string.Cache_is_empty), ShadowToast.getTextOfLatestToast());

        // The two arrays pair by index: each menu item must start the screen at the same position.
        int[] items = {R.id.prefereces, R.id.view_as_hologram, R.id.help};
        Class<?>[] screens = {PreferencesView.class, HologramRenderActivity.class, HelpActivity.class};
        for (int i = 0; i < items.length; i++)
        {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(activity).clickMenuItem(R.id.quit);
        assertEquals(activity.getString(R.string.quit_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void aRenderScreenLeftStoppedIsReopenedByThePreview() throws Exception
    {
        File model = model("house.obj", "v 0 0 0\n");
        // The render activity is set up, its state saved and then stopped without being destroyed,
        // so it is still open when the preview screen starts.
        Robolectric.buildActivity(RenderActivity.class, new Intent().putExtra(
                RuntimeEnvironment.getApplication().getString(R.string.modelPath_key), model.getPath()))
                .setup().saveInstanceState(new android.os.Bundle()).stop();

        Start.grantPermissions(RuntimeEnvironment.getApplication());
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        // On start, the preview opens the render screen again. Building an activity from that
        // intent and drawing it loads the same model, returning 1.
        Intent resumed = shadowOf(preview).getNextStartedActivity();
        assertEquals(RenderActivity.class.getName(), resumed.getComponent().getClassName());
        Renderer log = new Renderer();
        draw(Robolectric.buildActivity(RenderActivity.class, resumed).setup().get());
        assertTrue(log.calls().stream().anyMatch(c -> c.endsWith(model + " -> 1")));
    }
}

/*
 * Robolectric tests of the local FileBrowser screen, plus static helpers that PreferencesTest
 * reuses to tap rows and pick an entry. open() fills a temporary folder with two folders, a nested
 * folder and three files, then starts the browser with a start path, a folders-only flag and an
 * ".obj" filter. The tests read back row names to check ordering, filtering and navigation, and
 * read the picked path from the "rfp" result extra.
 */
package com.lorverex.viewer;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A tap on the row at position of a list screen. */
    static void tap(ListActivity activity, int position)
    {
        ListView list = activity.getListView();
        // Builds a real row view for the position, so click listeners that read the view get one.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static List<String> rows(FileBrowser browser)
    {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < browser.getListAdapter().getCount(); i++)
            names.add(((FileDialog.Row) browser.getListAdapter().getItem(i)).name);
        return names;
    }

    /** Taps the named row, then Select; gives the picked path. */
    static String pick(FileBrowser browser, String row)
    {
        // A name not in the list gives index -1, an invalid position, so the tap fails instead of
        // picking something else.
        tap(browser, rows(browser).indexOf(row));
        browser.findViewById(R.id.fdButtonSelect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        return shadowOf(browser).getResultIntent().getStringExtra("rfp");
    }

    private FileBrowser open(String path, boolean foldersOnly) throws Exception
    {
        for (String name : new String[] {"b/inner", "a", "z.obj", "m.OBJ", "n.txt"})
        {
            File file = new File(folder.getRoot(), name);
            // Names without a dot become folders, with mkdirs also making "b" for "b/inner"; the
            // rest become empty files.
            if (name.indexOf('.') < 0)
                file.mkdirs();
            else
                file.createNewFile();
        }
        // "kff" lists the extensions shown besides folders.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowser.class)
                .putExtra("kmp", path).putExtra("kido", foldersOnly).putExtra("kff", new String[] {".obj"});
        return Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
    }

    @Test
    public void browserListsFoldersBeforeFilteredFilesAndPicksAFile() throws Exception
    {
        // "/any" does not exist, so the browser falls back to listing the temporary root.
        FileBrowser browser = open(folder.getRoot() + "/any", false);
        // Rows are "/" and "..", then folders, then files passing the filter: "m.OBJ" shows, so
        // the extension match ignores case, while "n.txt" is left out.
        assertEquals(Arrays.asList("/", "..", "a", "b", "m.OBJ", "z.obj"), rows(browser));
        assertEquals(folder.getRoot() + "/z.obj", pick(browser, "z.obj"));
    }

    @Test
    public void foldersModeGoesBackPicksAFolderAndListsTheStorageLocations() throws Exception
    {
        FileBrowser browser = open(folder.getRoot() + "/b", true);
        assertEquals(Arrays.asList("/", "..", "inner"), rows(browser));
        // Row 1, "..", goes up to the parent folder.
        tap(browser, 1);
        assertEquals(Arrays.asList("/", "..", "a", "b"), rows(browser));
        // Row 0, "/", leaves the file tree for the list of storage locations.
        tap(browser, 0);
        assertEquals(Arrays.asList("Internal storage", "SD card"), rows(browser));
        browser = open(folder.getRoot().getPath(), true);
        assertEquals(folder.getRoot() + "/a", pick(browser, "a"));
    }
}

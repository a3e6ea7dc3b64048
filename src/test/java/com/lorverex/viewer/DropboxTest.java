/*
 * Robolectric tests that drive the app's Dropbox features end to end: linking and unlinking from
 * the preferences screen, the start-up offer to link, the remote folder browser, the
 * picture-location prompt and screenshot uploads. Before each test the "dropbox.folder" system
 * property is pointed at a fresh temporary folder and restored afterwards, so whatever the app
 * lists or uploads appears as real files there. A sign-in is simulated by filling
 * AuthActivity.result, which the tests expect the app to consume on its next resume or isLinked
 * check. Every helper that clicks or presses drains the main looper afterwards, because the app
 * posts its reactions instead of running them inline.
 */
package com.lorverex.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.lorverex.viewer.components.DropboxAdapter;
import com.lorverex.viewer.components.PromptMaker;

import org.junit.After;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Dropbox jobs against the Dropbox API stand-in (stubs/dropbox), which serves the folder "served". */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest
{
    /**
     * Read once at class load, before any test changes it, so unlink() can put it back; the build
     * must define it, since System.setProperty rejects a null value.
     */
    private static final String DEFAULT_FOLDER = System.getProperty("dropbox.folder");

    /**
     * A new empty directory per test, deleted afterwards; serve() makes its root the served
     * Dropbox folder, so folders created here are what the browser lists and where uploads land.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    /** The adapter keeps its client across tests: each test starts and ends unlinked. */
    @Before
    public void serve()
    {
        // Clears any client before the served folder changes, so nothing built against an earlier
        // test's folder is reused.
        DropboxAdapter.getInstance().logOut();
        System.setProperty("dropbox.folder", served.getRoot().getPath());
        Start.grantPermissions(RuntimeEnvironment.getApplication());
    }

    @After
    public void unlink()
    {
        DropboxAdapter.getInstance().logOut();
        // Restores the value captured at class load, so tests that run later see the build's own
        // folder again.
        System.setProperty("dropbox.folder", DEFAULT_FOLDER);
    }

    /** The sign-in service's answer, as the SDK's AuthActivity leaves it. */
    private static void signIn()
    {
        // Carries the three extras the SDK reads after sign-in: token, secret and user id; the
        // first test expects the secret's value, "token", to end up stored as DROPBOX_TOKEN.
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "token").putExtra(AuthActivity.EXTRA_UID, "7");
    }

    /** An account linked earlier: the app has taken the answer and made its client. */
    private static void link()
    {
        signIn();
        // No activity is resumed here, so isLinked itself must take the pending result and build
        // the client.
        assertTrue(DropboxAdapter.getInstance().isLinked());
    }

    private static void idle()
    {
        // Runs every task queued on the main thread, so posted clicks, dialog shows and result
        // callbacks finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String started(Activity activity)
    {
        // Pops the next started intent off the shadow's queue; when nothing was started it is null
        // and the chain throws, failing the test.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Clicks a preference by its key string rather than by row number, so headers or reordering in
     * the list don't matter.
     */
    private static void click(PreferenceActivity activity, int key)
    {
        ListView list = activity.getListView();
        Preference preference = activity.findPreference(activity.getString(key));
        // Row positions are matched by identity with the found preference; if the preference is
        // not in the list nothing is clicked.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == preference)
                list.performItemClick(null, i, i);
        idle();
    }

    private static AlertDialog prompt()
    {
        // The most recently created alert dialog, even one already dismissed, which is why tests
        // can assert that it is no longer showing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button)
    {
        // getButton gives null for a button the dialog lacks, so pressing a missing button throws
        // here.
        dialog.getButton(button).performClick();
        idle();
    }

    private static void tap(int id)
    {
        // Looks the view up inside the latest dialog's own layout, such as the check boxes and
        // browse buttons of the picture prompt.
        prompt().findViewById(id).performClick();
        idle();
    }

    private static List<String> rows(ListView list)
    {
        // Every adapter item must be a FileDialog.Row, or the cast throws.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            rows.add(((FileDialog.Row) list.getItemAtPosition(i)).name);
        return rows;
    }

    private static DropboxBrowser browse(String path)
    {
        // Same extras FileBrowserTest passes: "kido" is its folders-only flag, "kmp" the start
        // path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DropboxBrowser.class)
                .putExtra("kido", true).putExtra("kmp", path);
        // setup() takes the activity through create, start, resume and visible, so its first
        // listing has been requested.
        return Robolectric.buildActivity(DropboxBrowser.class, intent).setup().get();
    }

    /** The render screen with a model shown, its GL thread's first pass played. */
    private static ActivityController<RenderActivity> render() throws Exception
    {
        // A single-vertex OBJ in the app's files dir is enough for the render screen to open a
        // model.
        File model = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cube.obj");
        Files.write(model.toPath(), "v 0 0 0\n".getBytes());
        ActivityController<RenderActivity> screen = RenderActivityTest.start(model.getPath());
        Renderer.play(Renderer.of(screen.get()));
        idle();
        return screen;
    }

    /** Ray menu item 3, the screenshot. */
    private static void screenshot(RenderActivity activity)
    {
        ((ViewGroup) activity.findViewById(R.id.ray_menu)).getChildAt(3).performClick();
        idle();
    }

    @Test
    public void linkingFromPreferencesStoresTheTokenAndUnlinkingForgetsIt()
    {
        // The controller is kept so the screen can later be paused and resumed as if returning
        // from sign-in.
        ActivityController<PreferencesView> controller = Robolectric.buildActivity(PreferencesView.class).setup();
        PreferencesView preferences = controller.get();
        // While unlinked, a click on the Dropbox row starts the SDK's sign-in screen rather than
        // toggling anything.
        click(preferences, R.string.dropbox_setting_key);
        assertEquals(AuthActivity.class.getName(), started(preferences));

        // Leaving the sign-in answer and then pausing and resuming reproduces coming back from the
        // sign-in screen.
        signIn();
        controller.pause().resume();
        Preference dropbox = preferences.findPreference("dropbox");
        assertEquals(preferences.getString(R.string.dropbox_linked), dropbox.getSummary());
        assertEquals("token", ApplicationSettings.getString("DROPBOX_TOKEN"));
        assertNotNull(DropboxAdapter.getInstance().getClient());

        // The same row, clicked again while linked, unlinks: the title reverts and both the stored
        // token and the client are dropped.
        click(preferences, R.string.dropbox_setting_key);
        assertEquals(preferences.getString(R.string.dropbox_link), dropbox.getTitle());
        assertNull(ApplicationSettings.getString("DROPBOX_TOKEN"));
        assertNull(DropboxAdapter.getInstance().getClient());
    }

    @Test
    public void startOfferYesStartsSignInAndTheOtherAnswersAreStored()
    {
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        // The start-up prompts take two positive presses, each on the latest dialog, before
        // sign-in is started.
        press(prompt(), BUTTON_POSITIVE);
        press(prompt(), BUTTON_POSITIVE);
        assertEquals(AuthActivity.class.getName(), started(activity));

        // Negative stores DropboxRemindLater as false; reading it with default true means a false
        // result proves the value was written.
        press(PromptMaker.makeDropboxNotLinkedPrompt(activity), BUTTON_NEGATIVE);
        assertFalse(ApplicationSettings.getBoolean("DropboxRemindLater", true));
        assertEquals(activity.getString(R.string.check_preferences), ShadowToast.getTextOfLatestToast());

        // Neutral keeps reminding later but turns the reminder off for the current session.
        press(PromptMaker.makeDropboxNotLinkedPrompt(activity), BUTTON_NEUTRAL);
        assertTrue(ApplicationSettings.getBoolean("DropboxRemindLater"));
        assertFalse(ApplicationSettings.getBoolean("DROPBOX_REMIND_CURRENT_SESSION", true));
        assertEquals(activity.getString(R.string.gotcha), ShadowToast.getTextOfLatestToast());
        // Keeps the test alive until the preview area has been inflated.
        Device.idleUntil(() -> activity.findViewById(R.id.preview_area) != null);
    }

    @Test
    public void dropboxBrowserListsTheServedFoldersOpensOneAndSelectReturnsIt() throws Exception
    {
        // Two top folders, one nested folder and a plain file: the root listing must hold only the
        // folders, sorted by name.
        assertTrue(new File(served.getRoot(), "Shots/2024").mkdirs() && served.newFolder("Models").exists());
        served.newFile("notes.txt");
        link();
        DropboxBrowser browser = browse("/");
        ListView list = browser.getListView();
        assertEquals(Arrays.asList("Models", "Shots"), rows(list));

        // Position 1 is "Shots", the second sorted folder.
        shadowOf(list).performItemClick(1);
        idle();
        // Inside a folder the list starts with two navigation rows, the empty-named one and "..",
        // before the subfolders.
        assertEquals(Arrays.asList("", "..", "2024"), rows(list));
        assertEquals("Selected folder: /Shots", ((TextView) browser.findViewById(R.id.selectedFilelName)).getText().toString());
        // Every visible row must have colour 0, fully transparent, so no row stays highlighted
        // after a folder is opened.
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals(0, ((ColorDrawable) list.getChildAt(i).getBackground()).getColor());
        browser.findViewById(R.id.fdButtonSelect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // The result is the lower-case path "/shots", not the displayed "/Shots".
        assertEquals("/shots", shadowOf(browser).getResultIntent().getStringExtra("rfp"));
    }

    @Test
    public void dropboxBrowserOpensAMissingFolderAtTheRootAndToastsWithoutAccount() throws Exception
    {
        served.newFolder("c");
        link();
        // A start path that does not exist falls back to the root listing.
        assertEquals(Arrays.asList("c"), rows(browse("/gone").getListView()));

        // Without a client the browser sets no adapter at all and reports the access error by
        // toast.
        DropboxAdapter.getInstance().logOut();
        DropboxBrowser browser = browse("/");
        assertNull(browser.getListAdapter());
        assertEquals(browser.getString(R.string.dropbox_access_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureSettingsFromPreferencesBrowseAndStoreBothFolders() throws Exception
    {
        String sd = served.newFolder("sd").getPath();
        served.newFolder("Shots");
        // Only the pending sign-in answer is left here; the later Dropbox browse works, so the app
        // takes it up without an explicit link().
        signIn();
        PreferencesView preferences = Robolectric.buildActivity(PreferencesView.class).setup().get();
        click(preferences, R.string.screenshot_setting_key);
        // Ticking the SD box enables its browse button, which opens the local FileBrowser.
        tap(R.id.sdCheckBoxId);
        tap(R.id.browseSdId);
        Intent request = shadowOf(preferences).getNextStartedActivity();
        assertEquals(FileBrowser.class.getName(), request.getComponent().getClassName());
        // The chosen folder comes back under the "rfp" extra, as from a real browser.
        shadowOf(preferences).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("rfp", sd));
        idle();

        tap(R.id.dropboxCheckBoxId);
        tap(R.id.browseDropboxId);
        request = shadowOf(preferences).getNextStartedActivity();
        assertEquals(DropboxBrowser.class.getName(), request.getComponent().getClassName());
        shadowOf(preferences).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("rfp", "/shots"));
        idle();
        // The Dropbox browser's answer fills the prompt's folder field.
        assertEquals("/shots", ((EditText) prompt().findViewById(R.id.dropboxFolderFieldId)).getText().toString());

        // Confirming closes the prompt and stores both flags and both paths.
        press(prompt(), BUTTON_POSITIVE);
        assertFalse(prompt().isShowing());
        assertTrue(ApplicationSettings.getBoolean("SaveToSdCard") && ApplicationSettings.getBoolean("SaveToDropbox"));
        assertEquals(sd, ApplicationSettings.getString("SdCardPictureLocation"));
        assertEquals("/shots", ApplicationSettings.getString("DropboxPictureLocation"));

        // Cancelling a reopened prompt changes nothing, and confirming an untouched fresh prompt
        // keeps both flags on, so the prompt starts from the stored choices.
        click(preferences, R.string.screenshot_setting_key);
        press(prompt(), BUTTON_NEGATIVE);
        click(preferences, R.string.screenshot_setting_key);
        press(prompt(), BUTTON_POSITIVE);
        assertTrue(ApplicationSettings.getBoolean("SaveToSdCard") && ApplicationSettings.getBoolean("SaveToDropbox"));
    }

    @Test
    public void pictureSettingsAskToLinkFirstAndRefuseMissingFolders()
    {
        ActivityController<PreferencesView> controller = Robolectric.buildActivity(PreferencesView.class).setup();
        PreferencesView preferences = controller.get();
        click(preferences, R.string.screenshot_setting_key);
        tap(R.id.dropboxCheckBoxId);
        // While unlinked, ticking the Dropbox box shows the link button.
        assertEquals(View.VISIBLE, prompt().findViewById(R.id.linkButtonId).getVisibility());
        // Confirming without a link is refused with a toast and the Dropbox flag stays off.
        press(prompt(), BUTTON_POSITIVE);
        assertEquals(preferences.getString(R.string.link_first), ShadowToast.getTextOfLatestToast());
        assertFalse(ApplicationSettings.getBoolean("SaveToDropbox"));

        click(preferences, R.string.screenshot_setting_key);
        tap(R.id.dropboxCheckBoxId);
        // The link button starts sign-in; after the answer and a resume the same prompt is still
        // open.
        tap(R.id.linkButtonId);
        assertEquals(AuthActivity.class.getName(), started(preferences));
        signIn();
        controller.pause().resume();
        AlertDialog prompt = prompt();
        assertTrue(prompt.isShowing());
        ((EditText) prompt.findViewById(R.id.dropboxFolderFieldId)).setText("/missing");
        // "/missing" does not exist in the served folder, so confirming is refused and nothing is
        // stored.
        press(prompt, BUTTON_POSITIVE);
        assertEquals(preferences.getString(R.string.dbx_dir_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(ApplicationSettings.getBoolean("SaveToDropbox"));

        click(preferences, R.string.screenshot_setting_key);
        tap(R.id.sdCheckBoxId);
        ((EditText) prompt().findViewById(R.id.sdFolderFieldId)).setText(served.getRoot() + "/none");
        // Local folders are checked as well: a nonexistent path under the temporary root is
        // refused the same way.
        press(prompt(), BUTTON_POSITIVE);
        assertEquals(preferences.getString(R.string.sd_dir_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(ApplicationSettings.getBoolean("SaveToSdCard"));
    }

    @Test
    public void screenshotFromTheRenderScreenIsUploadedIntoTheDropboxFolderChosenInThePrompt() throws Exception
    {
        File shots = served.newFolder("Shots");
        link();
        ActivityController<RenderActivity> screen = render();
        RenderActivity activity = screen.get();
        // Opens the picture prompt from the render screen's ray menu.
        screenshot(activity);
        tap(R.id.dropboxCheckBoxId);
        tap(R.id.browseDropboxId);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DropboxBrowser.class.getName(), request.getComponent().getClassName());
        // The browser's result goes back to the render screen, which fills the prompt's Dropbox
        // field.
        Device.returnResult(screen, request, Activity.RESULT_OK, new Intent().putExtra("rfp", "/shots"));
        press(prompt(), BUTTON_POSITIVE);
        assertTrue(ApplicationSettings.getBoolean("SaveToDropbox"));

        // Drawing a frame after the request is what produces the picture the upload then sends.
        Renderer.of(activity).onDrawFrame(null);
        // Waits on the background upload until exactly one file appears in the served Shots
        // folder.
        Device.idleUntil(() -> shots.list().length == 1);
        String name = shots.list()[0];
        // The success toast names the lower-case folder plus the uploaded file name.
        String saved = "Screenshot was successfully saved in Dropbox at /shots/" + name;
        Device.idleUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(name.endsWith(".jpg") && new File(shots, name).length() > 0);
        // After a successful upload no copy with that name is left in the app's files dir.
        assertFalse(new File(activity.getFilesDir(), name).exists());
    }

    @Test
    public void screenshotUploadThatFailsOrHasNoNetworkOnlyToasts() throws Exception
    {
        // "shots" is created as a plain file, not a folder, so an upload into /shots fails.
        served.newFile("shots");
        link();
        // Stores the Dropbox choice directly, skipping the picture prompt.
        ApplicationSettings.setBoolean("SaveToDropbox", true);
        ApplicationSettings.setString("DropboxPictureLocation", "/shots");
        RenderActivity activity = render().get();
        screenshot(activity);
        Renderer.of(activity).onDrawFrame(null);
        String failed = activity.getString(R.string.dropbox_unknown_error);
        Device.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // On failure only a toast is shown and the local jpg stays in the files dir.
        assertEquals(1, activity.getFilesDir().list((dir, name) -> name.endsWith(".jpg")).length);

        // A null active network makes the app see no connection at all.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screenshot(activity);
        Renderer.of(activity).onDrawFrame(null);
        idle();
        assertEquals("Could not connect to Dropbox! Please, check your Internet connection!", ShadowToast.getTextOfLatestToast());
        // Still exactly one jpg in the files dir after the offline attempt.
        assertEquals(1, activity.getFilesDir().list((dir, name) -> name.endsWith(".jpg")).length);
    }
}

/*
 * Settings screen backed by a shared-preferences file named by a string resource, covering model
 * paths, render background, Dropbox linking, screenshot location and clearing settings. Clicks and
 * background changes are routed by preference key to private handlers. Some handlers open pickers
 * with startActivityForResult, using ordinals of Constants.ActivityRequestCodes as request codes,
 * and onActivityResult stores the picked path in ApplicationSettings and opens the follow-up
 * prompt. Background choices also reach the native renderer through jnilib, and onResume refreshes
 * the path summary and the Dropbox labels after the user returns from other screens.
 */
package com.lorverex.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.lorverex.viewer.components.DropboxAdapter;
import com.lorverex.viewer.components.PromptMaker;
import com.lorverex.viewer.util.Constants;
import com.lorverex.viewer.util.Util;

import java.io.File;
import java.util.List;

public class PreferencesView extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pickers return the chosen path in the "rfp" extra, which is stored only on an OK result.
        if (resultCode == Activity.RESULT_OK)
        {
            if(requestCode == Constants.ActivityRequestCodes.MODEL_PATH.ordinal())
            {
                // The summary is rebuilt because the path dialog may have changed the saved list.
                Preference pathPreference = findPreference(getString(R.string.path_settings));
                setPathSummary(pathPreference);
                pathPreference.setOnPreferenceClickListener(this);
            }

            else if(requestCode == Constants.ActivityRequestCodes.BACKGROUND_PICTURE_PATH.ordinal())
            {
                String addressOfPickedImage = data.getStringExtra("rfp");
                ApplicationSettings.setString("BackgroundPicturePath", addressOfPickedImage);
                PromptMaker.makeBackgroundFillPrompt(this);
            }
            else if(requestCode == Constants.ActivityRequestCodes.SD_CARD_SCREENSHOT_LOCATION.ordinal())
            {
                String addressOfPickedLocation = data.getStringExtra("rfp");
                ApplicationSettings.setString("SdCardPictureLocation", addressOfPickedLocation);
                PromptMaker.makePictureSettingsPrompt(this);
            }
            else if(requestCode == Constants.ActivityRequestCodes.DROPBOX_SCREENSHOT_LOCATION.ordinal())
            {
                String addressOfPickedLocation = data.getStringExtra("rfp");
                ApplicationSettings.setString("DropboxPictureLocation", addressOfPickedLocation);
                PromptMaker.makePictureSettingsPrompt(this);
            }
        }

        else
        {
            // If the background picture picker is cancelled, the choice is rolled back: mode set
            // to COLOR, native color 0, and the list reset to its first entry, whose label is set
            // directly.
            if (requestCode == Constants.ActivityRequestCodes.BACKGROUND_PICTURE_PATH.ordinal())
            {
                ApplicationSettings.setInt("BackgroundMode", Constants.BackgroundMode.COLOR.ordinal());
                jnilib.SetBackgroundColor(0);
                findPreference(getString(R.string.render_background)).setSummary("Light blue");
                ((ListPreference) findPreference(getString(R.string.render_background))).setValueIndex(0);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource so the preferences read and write this named
        // file instead of the default one.
        getPreferenceManager().setSharedPreferencesName(getString(R.string.settings_file_name));
        addPreferencesFromResource(R.xml.preference);

        Preference pathPreference = findPreference(getString(R.string.path_settings));
        setPathSummary(pathPreference);
        pathPreference.setOnPreferenceClickListener(this);

        ListPreference backgroundPreference = (ListPreference) findPreference(getString(R.string.render_background));
        // The summary shows the label of the currently stored entry.
        backgroundPreference.setSummary(backgroundPreference.getEntry());
        backgroundPreference.setOnPreferenceChangeListener(this);

        Preference dropboxPreference = findPreference(getResources().getString(R.string.dropbox_setting_key));
        if (DropboxAdapter.getInstance().isLinked())
        {
            dropboxPreference.setTitle(getResources().getString(R.string.dropbox_unlink));
            dropboxPreference.setSummary(getResources().getString(R.string.dropbox_linked));
        }
        else
        {
            dropboxPreference.setTitle(getResources().getString(R.string.dropbox_link));
            dropboxPreference.setSummary(getResources().getString(R.string.dropbox_unlinked));
        }
        dropboxPreference.setOnPreferenceClickListener(this);

        Preference screenshotPreference = findPreference(getResources().getString(R.string.screenshot_setting_key));
        screenshotPreference.setOnPreferenceClickListener(this);

        Preference clearSettingsPreference = findPreference(getResources().getString(R.string.clear_key));
        clearSettingsPreference.setOnPreferenceClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Preference pathPreference = findPreference(getString(R.string.path_settings));
        setPathSummary(pathPreference);
        pathPreference.setOnPreferenceClickListener(this);

        // Only the linked labels are refreshed here; the unlinked labels are set on click in
        // dropboxLinkPreferenceClicked.
        if (DropboxAdapter.getInstance().isLinked())
        {
            Preference dropboxPreference = findPreference(getString(R.string.dropbox_setting_key));
            dropboxPreference.setTitle(getResources().getString(R.string.dropbox_unlink));
            dropboxPreference.setSummary(getResources().getString(R.string.dropbox_linked));
            // The flag is removed as it is read, so each time it is set the picture-settings
            // prompt opens once.
            if(ApplicationSettings.getBoolean("authFromDialog", false))
            {
                ApplicationSettings.remove("authFromDialog");
                PromptMaker.makePictureSettingsPrompt(this);
            }
        }

    }

    private void setPathSummary(Preference preference)
    {
        List<String> pathsList = ApplicationSettings.getModelPathsList();

        // For example, with three saved paths the "#" in path_label_summary becomes "3"; with
        // none, the summary shows the default external storage files path.
        switch (pathsList.size())
        {
            case 0:
                preference.setSummary(getString(R.string.empty_text) + Util.getExternalAppStorageFilesPath());
                break;
            case 1:
                preference.setSummary(pathsList.get(0));
                break;
            default:
                preference.setSummary(getString(R.string.path_label_summary).
                        replaceAll("#", Integer.toString(pathsList.size())));
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // Unknown keys return false, so the framework applies its default click handling.
        String key = preference.getKey();

        if (getString(R.string.path_settings).equals(key))
            pathSettingsPreferenceClicked();

        else if (getResources().getString(R.string.dropbox_setting_key).equals(key))
            dropboxLinkPreferenceClicked(preference);

        else if (getResources().getString(R.string.screenshot_setting_key).equals(key))
            screenshotSettingsPreferenceClicked();

        else if (getResources().getString(R.string.clear_key).equals(key))
            clearSettingsClicked();

        else return false;

        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        String key = preference.getKey();

        if (getString(R.string.render_background).equals(key))
            backgroundPreferenceChanged(preference, newValue);

        // Always returns true, so the new value is saved even when the picture picker is launched;
        // onActivityResult reverts it if that picker is cancelled.
        return true;
    }

    private void pathSettingsPreferenceClicked()
    {
        Intent next = new Intent(getApplicationContext(), SettingsDialog.class);
        startActivityForResult(next, Constants.ActivityRequestCodes.MODEL_PATH.ordinal());
    }

    private void backgroundPreferenceChanged(Preference preference, Object newValue)
    {
        ListPreference backgroundPreference = (ListPreference) preference;
        String stringValue = (String) newValue;
        // Position of the value in entryValues, which lines up with getEntries() below.
        int index = backgroundPreference.findIndexOfValue(stringValue);

        // index 10 is the "picture" entry, 9 is the camera, lower ones are colors
        if (index == 10)
        {
            Intent intent = new Intent(this, FileBrowser.class);
            File imageRootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            String backgroundDirPath = imageRootDir.getPath();

            // The public Pictures directory path and the image extensions go to the browser as the
            // "kmp" and "kff" extras.
            intent.putExtra("kmp", backgroundDirPath);
            intent.putExtra("kff",
                    Constants.FileFormat.getExtensions(Constants.FileFormat.FileType.Image));
            startActivityForResult(intent, Constants.ActivityRequestCodes.BACKGROUND_PICTURE_PATH.ordinal());
        } else
        {
            preference.setSummary(backgroundPreference.getEntries()[index]);
            // The entry value is parsed as an int and sent to native code as the background color,
            // and any saved picture path is dropped.
            jnilib.SetBackgroundColor(Integer.valueOf(stringValue));
            if (ApplicationSettings.contains("BackgroundPicturePath"))
                ApplicationSettings.remove("BackgroundPicturePath");
        }

        // For example, index 4 stores COLOR, 9 stores CAMERA and 10 stores PICTURE; PICTURE is
        // stored before the picker returns.
        if(index < 9)
            ApplicationSettings.setInt("BackgroundMode", Constants.BackgroundMode.COLOR.ordinal());
        else if(index == 9)
            ApplicationSettings.setInt("BackgroundMode", Constants.BackgroundMode.CAMERA.ordinal());
        else if (index == 10)
            ApplicationSettings.setInt("BackgroundMode", Constants.BackgroundMode.PICTURE.ordinal());
    }

    private void dropboxLinkPreferenceClicked(Preference preference)
    {
        // Logging out relabels at once; logging in only starts authentication, and onResume
        // relabels once the account is linked.
        if (DropboxAdapter.getInstance().isLinked())
        {
            preference.setTitle(getResources().getString(R.string.dropbox_link));
            preference.setSummary(getResources().getString(R.string.dropbox_unlinked));
            DropboxAdapter.getInstance().logOut();
        }
        else
            DropboxAdapter.getInstance().logIn(this);
    }

    private void screenshotSettingsPreferenceClicked()
    {
        PromptMaker.makePictureSettingsPrompt(this);
    }

    private void clearSettingsClicked()
    {
        PromptMaker.makeClearSettingsPrompt(this);
    }
}

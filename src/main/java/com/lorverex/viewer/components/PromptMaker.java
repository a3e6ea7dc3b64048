/*
 * Builds and shows the app's modal dialogs through static factories, each of which returns the
 * AlertDialog it has already shown: picture-save locations, background fill mode, settings reset,
 * Dropbox linking, sketch instructions and an about box. Every choice is stored as an
 * ApplicationSettings key, and those keys are the state these dialogs share with the rest of the
 * app. The picture-settings dialog keeps pending checkbox state in "sdChecked" and "dboxChecked".
 * Its checkbox listeners write these flags and its OK handler reads them, while Cancel removes
 * them. Its Browse and Link buttons dismiss the dialog and hand off to another activity or to the
 * Dropbox login, leaving the pending flags in place for the next build.
 */
package com.lorverex.viewer.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverex.viewer.ApplicationSettings;
import com.lorverex.viewer.DropboxBrowser;
import com.lorverex.viewer.FileBrowser;
import com.lorverex.viewer.R;
import com.lorverex.viewer.jnilib;
import com.lorverex.viewer.util.Constants;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;

public class PromptMaker {
    /**
     * The constructor throws even when reached by reflection, so the class only serves its static
     * factories.
     */
    private PromptMaker() {
        throw new IllegalAccessError();
    }

    /**
     * Creates prompt to configure picture saving (either to SD-card or to Dropbox)
     * @param context Caller activity context
     * @return Created dialog
     */
    public static AlertDialog makePictureSettingsPrompt(final Activity context) {
        // The whole form is built in code. Each child gets an id because the RelativeLayout rules
        // below anchor the views to one another by id.
        final RelativeLayout layout = new RelativeLayout(context);

        final CheckBox sdCheckBox = new CheckBox(context);
        sdCheckBox.setText(context.getResources().getString(R.string.save_to_sd_card));
        sdCheckBox.setId(R.id.sdCheckBoxId);

        final EditText sdFolderField = new EditText(context);
        sdFolderField.setId(R.id.sdFolderFieldId);
        // One line with horizontal scrolling keeps a long folder path on a single row beside its
        // Browse button instead of wrapping.
        sdFolderField.setLines(1);
        sdFolderField.setHorizontallyScrolling(true);

        final Button browseSd = new Button(context);
        browseSd.setText(context.getResources().getString(R.string.browse));
        browseSd.setId(R.id.browseSdId);

        final CheckBox dropboxCheckBox = new CheckBox(context);
        dropboxCheckBox.setText(context.getResources().getString(R.string.save_to_dropbox));
        dropboxCheckBox.setId(R.id.dropboxCheckBoxId);

        final EditText dropboxFolderField = new EditText(context);
        dropboxFolderField.setId(R.id.dropboxFolderFieldId);
        dropboxFolderField.setLines(1);
        dropboxFolderField.setHorizontallyScrolling(true);

        final Button browseDropbox = new Button(context);
        browseDropbox.setText(context.getResources().getString(R.string.browse));
        browseDropbox.setId(R.id.browseDropboxId);

        // The field starts with the saved location, or with the device's public Pictures directory
        // when none is saved.
        if(ApplicationSettings.contains("SdCardPictureLocation")) {
            sdFolderField.setText(ApplicationSettings.getString("SdCardPictureLocation"));
        } else {
            sdFolderField.setText(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
        }

        // Same pattern for Dropbox, falling back to the adapter's photo directory.
        if(ApplicationSettings.contains("DropboxPictureLocation")) {
            dropboxFolderField.setText(ApplicationSettings.getString("DropboxPictureLocation"));
        } else {
            dropboxFolderField.setText(DropboxAdapter.getPhotoDir());
        }

        // The pending flag is read too, because the Browse buttons dismiss the dialog without
        // clearing it, so the choice in progress is restored when the dialog reopens. A checked
        // box sets the flag that OK reads, since the listener is attached only later.
        if(ApplicationSettings.getBoolean("SaveToSdCard", false) || ApplicationSettings.getBoolean("sdChecked", false)) {
            sdCheckBox.setChecked(true);
            ApplicationSettings.setBoolean("sdChecked", true);
        } else {
            sdFolderField.setVisibility(View.GONE);
            browseSd.setVisibility(View.GONE);
        }

        // Unlike the SD branch, this one does not write the pending flag, and it checks the box
        // only for a linked account; the listener call after setup writes the flag and fixes
        // visibility. Example: SaveToDropbox true with no linked account leaves the box unchecked
        // and its folder row visible here, and that later call with false then hides the row and
        // stores dboxChecked false.
        if(ApplicationSettings.getBoolean("SaveToDropbox", false) || ApplicationSettings.getBoolean("dboxChecked", false)) {
            if(DropboxAdapter.getInstance().isLinked()) {
                dropboxCheckBox.setChecked(true);
            }
        } else {
            dropboxFolderField.setVisibility(View.GONE);
            browseDropbox.setVisibility(View.GONE);
        }
        
        // Layout from top to bottom: the SD checkbox, then its Browse button with the SD folder
        // field to its right on the same baseline, then the Dropbox checkbox, then the Dropbox
        // row, which repeats the SD pattern.
        layout.addView(sdCheckBox, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams sdBrowseButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sdBrowseButtonLayoutParams.addRule(RelativeLayout.BELOW, sdCheckBox.getId());
        layout.addView(browseSd, sdBrowseButtonLayoutParams);
        RelativeLayout.LayoutParams sdFolderFieldLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sdFolderFieldLayoutParams.addRule(RelativeLayout.RIGHT_OF, browseSd.getId());
        sdFolderFieldLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, browseSd.getId());
        layout.addView(sdFolderField, sdFolderFieldLayoutParams);

        // The Dropbox checkbox starts anchored below the SD Browse button. The SD listener moves
        // this anchor between the Browse button and the SD checkbox as the SD row is shown or
        // hidden.
        RelativeLayout.LayoutParams dropboxLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dropboxLayoutParams.addRule(RelativeLayout.BELOW, browseSd.getId());
        layout.addView(dropboxCheckBox, dropboxLayoutParams);

        RelativeLayout.LayoutParams browseDropboxButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        browseDropboxButtonLayoutParams.addRule(RelativeLayout.BELOW, dropboxCheckBox.getId());
        layout.addView(browseDropbox, browseDropboxButtonLayoutParams);

        RelativeLayout.LayoutParams dropboxFolderFieldLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dropboxFolderFieldLayoutParams.addRule(RelativeLayout.RIGHT_OF, browseDropbox.getId());
        dropboxFolderFieldLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, browseDropbox.getId());
        layout.addView(dropboxFolderField, dropboxFolderFieldLayoutParams);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.where_save_pictures))
                .setTitle(context.getResources().getString(R.string.picture_settings))
                .setView(layout)
                .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    // The checks run in a fixed order: Dropbox link, then SD folder, then Dropbox
                    // folder. Each failure shows a toast and returns before the later writes. So a
                    // missing Dropbox folder still leaves the SD choice saved, while an unlinked
                    // account saves nothing.
                    public void onClick(final DialogInterface dialog, final int id) {
                        if(ApplicationSettings.getBoolean("dboxChecked", false) && !DropboxAdapter.getInstance().isLinked()) {
                            Toast.makeText(context, context.getResources().getString(R.string.link_first), Toast.LENGTH_LONG).show();
                            return;
                        }
                        if(ApplicationSettings.getBoolean("sdChecked")) {
                            // The typed text, not the stored location, is validated and saved, and
                            // it must name an existing directory.
                            File dir = new File(sdFolderField.getText().toString());
                            if(!dir.exists() || !dir.isDirectory()) {
                                Toast.makeText(context, context.getString(R.string.sd_dir_not_found), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Both SD keys are written only after the folder has passed the check.
                            ApplicationSettings.setBoolean("SaveToSdCard", true);
                            ApplicationSettings.setString("SdCardPictureLocation", sdFolderField.getText().toString());
                        } else {
                            ApplicationSettings.setBoolean("SaveToSdCard", false);
                        }
                        if(ApplicationSettings.getBoolean("dboxChecked")) {
                            // The typed Dropbox path must resolve to folder metadata; a null
                            // result and non-folder metadata both produce the not-found toast.
                            Metadata metadata = DropboxFileSystemUtils.getMetadataFromPath(dropboxFolderField.getText().toString());
                            if(metadata == null || !DropboxFileSystemUtils.isFolderMetadata(metadata)) {
                                Toast.makeText(context, context.getString(R.string.dbx_dir_not_found), Toast.LENGTH_LONG).show();
                                return;
                            }
                            ApplicationSettings.setBoolean("SaveToDropbox", true);
                            ApplicationSettings.setString("DropboxPictureLocation", dropboxFolderField.getText().toString());
                        } else {
                            ApplicationSettings.setBoolean("SaveToDropbox", false);
                        }
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Clearing the pending flags means the next build reads only the saved
                    // SaveToSdCard and SaveToDropbox choices.
                    public void onClick(final DialogInterface dialog, final int id) {
                        ApplicationSettings.remove("sdChecked");
                        ApplicationSettings.remove("dboxChecked");
                        dialog.dismiss();
                    }
                });

        // The dialog is shown before its listeners and the link row are attached. As a result, the
        // setChecked calls above fired no callback, and views added to the layout afterwards still
        // appear in the shown dialog.
        final AlertDialog dialog = builder.create();
        dialog.show();
        CompoundButton.OnCheckedChangeListener sdListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Checking the box requires mounted, writable external storage. On success the SD
                // row is shown, the Dropbox box is re-anchored below the SD Browse button, and the
                // stored location is reset to the public Pictures path; the text field keeps
                // whatever it already shows.
                if(isChecked) {
                    final String state = Environment.getExternalStorageState();

                    if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                        sdFolderField.setVisibility(View.VISIBLE);
                        browseSd.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams dropboxLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        dropboxLayoutParams.addRule(RelativeLayout.BELOW, browseSd.getId());
                        dropboxCheckBox.setLayoutParams(dropboxLayoutParams);
                        ApplicationSettings.setBoolean("sdChecked", true);
                        ApplicationSettings.setString("SdCardPictureLocation", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());

                    } else {
                        // Unchecking the box from inside its own listener calls the listener again
                        // with false. That call hides the SD row, stores sdChecked false and
                        // removes the stored location.
                        Toast.makeText(context, context.getResources().getString(R.string.sd_card_error), Toast.LENGTH_LONG).show();
                        sdCheckBox.setChecked(false);
                    }
                } else {
                    // With the row hidden the Browse button is gone, so the Dropbox box is
                    // re-anchored to the SD checkbox instead.
                    sdFolderField.setVisibility(View.GONE);
                    browseSd.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams dropboxLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    dropboxLayoutParams.addRule(RelativeLayout.BELOW, sdCheckBox.getId());
                    dropboxCheckBox.setLayoutParams(dropboxLayoutParams);
                    ApplicationSettings.setBoolean("sdChecked", false);
                    if(ApplicationSettings.contains("SdCardPictureLocation")) {
                        ApplicationSettings.remove("SdCardPictureLocation");
                    }
                }
            }
        };
        sdCheckBox.setOnCheckedChangeListener(sdListener);

        // The link prompt row sits below the Dropbox checkbox, in the same place as the Dropbox
        // folder row. It starts hidden, and only the Dropbox listener shows it, for an unlinked
        // account.
        final TextView linkText = new TextView(context);
        linkText.setText(context.getResources().getString(R.string.no_dbx_linked));
        linkText.setId(R.id.linkTextId);
        final Button linkButton = new Button(context);
        linkButton.setText(context.getResources().getString(R.string.link_now));
        // In scaled pixels, which already follow the display density.
        linkButton.setTextSize(16f);
        linkButton.setId(R.id.linkButtonId);
        RelativeLayout.LayoutParams linkTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linkTextLayoutParams.addRule(RelativeLayout.BELOW, dropboxCheckBox.getId());
        layout.addView(linkText, linkTextLayoutParams);
        RelativeLayout.LayoutParams linkButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linkButtonLayoutParams.addRule(RelativeLayout.BELOW, linkText.getId());
        layout.addView(linkButton, linkButtonLayoutParams);
        linkText.setVisibility(View.GONE);
        linkButton.setVisibility(View.GONE);
        
        CompoundButton.OnCheckedChangeListener dropboxListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The pending flag is stored as true even for an unlinked account, so OK then
                // stops with the link-first toast until the account is linked.
                if(isChecked) {
                    ApplicationSettings.setBoolean("dboxChecked", true);
                    if(DropboxAdapter.getInstance().isLinked()) {
                        dropboxFolderField.setVisibility(View.VISIBLE);
                        browseDropbox.setVisibility(View.VISIBLE);
                    } else {
                        dropboxFolderField.setVisibility(View.GONE);
                        browseDropbox.setVisibility(View.GONE);
                        linkText.setVisibility(View.VISIBLE);
                        linkButton.setVisibility(View.VISIBLE);
                        // A click listener is attached each time the box is checked for an
                        // unlinked account, and each one replaces the last.
                        linkButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // The dialog is dismissed and the flag stored before logIn is
                                // called. dboxChecked stays true, so a dialog built after a
                                // successful link starts with the Dropbox box checked.
                                dialog.dismiss();
                                ApplicationSettings.setBoolean("authFromDialog", true);
                                DropboxAdapter.getInstance().logIn(context);
                            }
                        });
                    }
                } else {
                    dropboxFolderField.setVisibility(View.GONE);
                    browseDropbox.setVisibility(View.GONE);
                    linkText.setVisibility(View.GONE);
                    linkButton.setVisibility(View.GONE);
                    ApplicationSettings.setBoolean("dboxChecked", false);
                }
            }
        };
        dropboxCheckBox.setOnCheckedChangeListener(dropboxListener);
        // Calling the listener by hand brings the Dropbox row, the link row and dboxChecked into
        // line with the box's initial state. The listener never reads the null view.
        dropboxListener.onCheckedChanged(null, dropboxCheckBox.isChecked());

        // Browse starts the file browser for a result, using the SD request code's ordinal, and
        // passes the stored location or the public Pictures path as the starting folder.
        browseSd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(context, FileBrowser.class);
                intent.putExtra("kido", true);
                String mountPoint = ApplicationSettings.getString("SdCardPictureLocation", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
                intent.putExtra("kmp", mountPoint);
                context.startActivityForResult(intent, Constants.ActivityRequestCodes.SD_CARD_SCREENSHOT_LOCATION.ordinal());
                dialog.dismiss();
            }
        });

        browseDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // getActiveNetworkInfo returns null when there is no active network, so both null
                // and not-connected stop here with a toast before the Dropbox browser starts.
                final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                    Toast.makeText(context, context.getResources().getString(R.string.dbx_connection_error), Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(context, DropboxBrowser.class);
                intent.putExtra("kido", true);
                // The Dropbox browser starts at the stored folder, or at the root "/" when none is
                // saved.
                String mountPoint = ApplicationSettings.getString("DropboxPictureLocation", "/");
                intent.putExtra("kmp", mountPoint);
                context.startActivityForResult(intent, Constants.ActivityRequestCodes.DROPBOX_SCREENSHOT_LOCATION.ordinal());
                dialog.dismiss();
            }
        });

        // Touches outside no longer close the dialog. The back key still can, and it runs neither
        // button handler.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Creates prompt to select how the background picture fills the screen
     * @param activity Caller activity
     * @return Created dialog
     */
    public static AlertDialog makeBackgroundFillPrompt(Activity activity) {
        final RelativeLayout layout = new RelativeLayout(activity);

        // The three buttons are added in stretch, center, tile order, and OK saves a button's
        // position in that order, so reordering them changes the stored mode.
        final RadioGroup group = new RadioGroup(activity);

        final RadioButton stretchRadio = new RadioButton(activity);
        stretchRadio.setText(activity.getResources().getString(R.string.stretch));
        stretchRadio.setId(R.id.stretchRadioId);
        group.addView(stretchRadio);

        final RadioButton centerRadio = new RadioButton(activity);
        centerRadio.setText(activity.getResources().getString(R.string.center));
        centerRadio.setId(R.id.centerRadioId);
        group.addView(centerRadio);

        final RadioButton tileRadio = new RadioButton(activity);
        tileRadio.setText(activity.getResources().getString(R.string.tile));
        tileRadio.setId(R.id.tileRadioId);
        group.addView(tileRadio);

        // Stretch is checked after the buttons are in the group so the group tracks it, and OK has
        // a checked id to look up even if the user changes nothing.
        stretchRadio.setChecked(true);

        layout.addView(group);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.select_background))
                .setTitle(activity.getResources().getString(R.string.background_settings))
                .setView(layout)
                .setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Saves the checked button's position in the group (stretch, center, tile),
                        // i.e. its Constants.PictureMode ordinal, which BackgroundView reads.
                        ApplicationSettings.setInt("PictureMode", group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())));

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Cancel also removes the stored background picture path, discarding the
                        // whole background choice rather than only the mode.
                        ApplicationSettings.remove("PictureMode");
                        ApplicationSettings.remove("BackgroundPicturePath");

                        dialog.dismiss();
                    }
                });

        // Written as stretch as soon as the dialog is built, before any choice. OK replaces it and
        // Cancel removes it.
        ApplicationSettings.setInt("PictureMode", Constants.PictureMode.STRETCH.ordinal());

        AlertDialog dialog = builder.create();
        dialog.show();

        // Touches outside are ignored, but the back key still closes the dialog without either
        // handler. That leaves the stretch value written before the dialog was shown.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Creates prompt to clear settings
     * @param context Caller activity context
     * @return Created dialog
     */
    public static AlertDialog makeClearSettingsPrompt(final Activity context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.sure))
                .setTitle(context.getResources().getString(R.string.confirm))
                .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    // Steps, in order: wipe every setting, pass 0 to the native background colour
                    // setter, log out of Dropbox if linked, then restart the calling activity.
                    public void onClick(final DialogInterface dialog, final int id) {
                        ApplicationSettings.clear();
                        jnilib.SetBackgroundColor(0);
                        if(DropboxAdapter.getInstance().isLinked())
                            DropboxAdapter.getInstance().logOut();
                        // The rescan flag is written after clear() so the wipe does not remove it.
                        // Its key comes from a string resource, not a literal.
                        ApplicationSettings.setBoolean(context.getString(R.string.rescan_key), true);
                        dialog.dismiss();
                        // Calling finish() and then startActivity with the same intent relaunches
                        // the calling activity after the reset.
                        context.finish();
                        context.startActivity(context.getIntent());
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Creates prompt offering to link a Dropbox account
     * @param context Caller activity context
     * @return Created dialog
     */
    public static AlertDialog makeDropboxNotLinkedPrompt(final Activity context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.first_dbx))
                .setTitle(context.getResources().getString(R.string.dropbox_account))
                .setPositiveButton(context.getResources().getString(R.string.yes_please), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Yes and No both store DropboxRemindLater false; only the neutral button
                        // stores true.
                        ApplicationSettings.setBoolean("DropboxRemindLater", false);
                        DropboxAdapter.getInstance().logIn(context);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        ApplicationSettings.setBoolean("DropboxRemindLater", false);
                        Toast.makeText(context, context.getResources().getString(R.string.check_preferences), Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(context.getResources().getString(R.string.remind_me), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        ApplicationSettings.setBoolean("DropboxRemindLater", true);
                        Toast.makeText(context, context.getResources().getString(R.string.gotcha), Toast.LENGTH_LONG).show();
                        // The neutral button also stores DROPBOX_REMIND_CURRENT_SESSION false, as
                        // the back key does below.
                        ApplicationSettings.setBoolean("DROPBOX_REMIND_CURRENT_SESSION", false);
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // Only the back key's release is acted on. It stores the session flag and returns
                // false, so the dialog's default handling still closes it.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK: {
                            ApplicationSettings.setBoolean("DROPBOX_REMIND_CURRENT_SESSION", false);
                            return false;
                        }
                    }
                }
                return false;
            }
        });
        // Touches outside are ignored, so closing the dialog takes one of its buttons or the back
        // key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Creates prompt that offers to show the instructions on sketching requests
     * @param context Caller activity context
     * @return Created dialog
     */
    public static AlertDialog makeRequestSketchInstructionPrompt(final Activity context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The checkbox is the dialog's whole custom view.
        final CheckBox SketchInstructionCheckBox = new CheckBox(context);
        SketchInstructionCheckBox.setText(context.getResources().getString(R.string.dont_show_again));
        builder.setMessage(context.getResources().getString(R.string.showing_request_with_instruction))
                .setTitle(context.getResources().getString(R.string.information_message))
                .setView(SketchInstructionCheckBox)
                .setPositiveButton(context.getResources().getString(R.string.show_sketch), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Opens the instruction URL from a string resource with ACTION_VIEW, then
                        // stores the checkbox state.
                        String url = context.getResources().getString(R.string.sketch_instruction_url);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        context.startActivity(i);
                        ApplicationSettings.setBoolean("DONT_SHOW_DLG_AGAIN_ON_HOLOGRAM_VIEW", SketchInstructionCheckBox.isChecked());
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(context.getResources().getString(R.string.dont_show_sketch), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Both buttons store the checkbox state under the same key, so "don't show
                        // again" takes effect whichever one is pressed.
                        ApplicationSettings.setBoolean("DONT_SHOW_DLG_AGAIN_ON_HOLOGRAM_VIEW", SketchInstructionCheckBox.isChecked());
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * The context must be an Activity, because it is cast to one to get its layout inflater.
     */
    public static AlertDialog makeAboutPrompt(Context context) {
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        // Inflated with no parent because the dialog takes ownership of the view.
        View contentView = inflater.inflate(R.layout.about_dialog, null);
        Button amcWebsiteBtn = (Button) contentView.findViewById(R.id.amc_website);
        // Each link button opens its URL with ACTION_VIEW and leaves the dialog open.
        amcWebsiteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = context.getString(R.string.amc_website);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
        });

        Button privacyPolicyBtn = (Button) contentView.findViewById(R.id.privacy_policy);
        privacyPolicyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = context.getString(R.string.amc_privacy_policy);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);

            }
        });

        // Not cancelable, so neither the back key nor a touch outside closes it; only OK does.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(contentView)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
}

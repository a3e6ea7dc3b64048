/*
 * Uploads a local picture file to Dropbox on a background thread behind a non-cancelable spinner,
 * then reports the result in a toast. The constructor stores the destination folder and the file
 * and posts dialog creation to the UI thread. doInBackground uploads in overwrite mode and records
 * an error message on failure. onPostExecute dismisses the dialog and, after a successful upload,
 * deletes the local file unless the SaveToSdCard setting is on.
 */
package com.lorverex.viewer.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lorverex.viewer.ApplicationSettings;
import com.lorverex.viewer.R;
import com.lorverex.viewer.components.DropboxAdapter;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UploadPictureTask extends AsyncTask<Void, Long, Boolean> {

    private static final String LOG_TAG = "UploadPictureTask";

    private Activity mContext;

    private ProgressDialog mDialog;

    /**
     * Dropbox folder prefix that is joined directly to the file name, so it needs a trailing
     * slash: "/Screens/" plus "a.png" gives "/Screens/a.png".
     */
    private String mPath;

    private File mFile;

    /**
     * Localized text chosen in doInBackground according to the kind of failure, then shown in
     * onPostExecute.
     */
    private String mErrorMsg;


    public UploadPictureTask(Activity activity, String path, File file) {
        mContext = activity;
        mPath = path;
        mFile = file;

        // the progress dialog is created and shown on the UI thread
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog = new ProgressDialog(activity);
                    mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mDialog.setIcon(R.drawable.amclogo);
                    mDialog.setCancelable(false);
                    mDialog.setMessage(mContext.getString(R.string.dropbox_uploading, file.getName()));
                    mDialog.show();
                }
            });
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean uploaded = false;

        if (mContext != null) {
            DbxClientV2 dbxClient = DropboxAdapter.getInstance().getClient();
            if (dbxClient != null) {
                if (mFile != null && mPath != null) {
                    String fileName = mFile.getName();
                    try (FileInputStream fis = new FileInputStream(mFile)) {
                        // OVERWRITE replaces any Dropbox file already at that path instead of
                        // failing or renaming the upload.
                        UploadBuilder req = dbxClient.files().uploadBuilder(mPath + fileName).withMode(WriteMode.OVERWRITE);
                        req.uploadAndFinish(fis);
                        uploaded = true;
                    } catch (DbxException e) {
                        // Dropbox API errors get the unknown-error text. I/O errors, including
                        // failure to open the local file, get the network-error text.
                        mErrorMsg = mContext.getString(R.string.dropbox_unknown_error);
                        Log.e(LOG_TAG, e.getMessage(), e);
                    } catch (IOException e) {
                        mErrorMsg = mContext.getString(R.string.dropbox_network_error);
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                }
            }
            else {
                // A missing client means no Dropbox account is linked.
                mErrorMsg = mContext.getString(R.string.no_dbx_linked);
            }
        }

        return  uploaded;
    }

    @Override
    protected void onPostExecute(Boolean uploaded) {
        mDialog.dismiss();
        if (uploaded) {
            showToast("Screenshot was successfully saved in Dropbox at " + mPath + mFile.getName());
            // The local copy is kept only when SaveToSdCard is true; otherwise the Dropbox upload
            // is the only copy left.
            if (!ApplicationSettings.getBoolean("SaveToSdCard")) {
                mFile.delete();
            }
        } else {
            showToast(mErrorMsg);
        }
    }

    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }
}

/*
 * Fetches Dropbox metadata for the path in params[0] on a background thread through the
 * DropboxAdapter client. On a DbxException the task returns null and keeps the exception so that
 * onPostExecute can log it on the UI thread. That method does nothing else with the metadata,
 * which callers read through get() or an override.
 */
package com.lorverex.viewer.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverex.viewer.components.DropboxAdapter;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.Metadata;

public class MetadataTask extends AsyncTask<String, Void, Metadata> {

    private static final String LOG_TAG = "MetadataTask";

    private DbxException exception;

    @Override
    protected Metadata doInBackground(String... params) {
        try {
            return  DropboxAdapter.getInstance().getClient().files().getMetadata(params[0]);
        } catch (DbxException e) {
            exception = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Metadata result) {
        if (exception != null) {
            Log.e(LOG_TAG, exception.getMessage());
        }
    }
}

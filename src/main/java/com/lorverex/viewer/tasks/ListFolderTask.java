/*
 * Lists a Dropbox folder on a background thread with the shared DropboxAdapter client, using
 * params[0] as the folder path. A DbxException is kept, the task returns null, and onPostExecute
 * logs the exception on the UI thread. onPostExecute does nothing else with the listing, so
 * callers obtain it through get() or an override.
 */
package com.lorverex.viewer.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverex.viewer.components.DropboxAdapter;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.ListFolderResult;

public class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {

    private static final String LOG_TAG = "ListFolderTask";

    private DbxException exception;

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            return DropboxAdapter.getInstance().getClient().files().listFolder(params[0]);
        } catch (DbxException e) {
            exception = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        if (exception != null) {
            Log.e(LOG_TAG, exception.getMessage());
        }
    }
}

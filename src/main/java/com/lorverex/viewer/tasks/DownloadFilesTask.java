/*
 * Downloads a URL to a local file on a background thread and broadcasts progress and outcome
 * through the RhinoDownloadFileObservarable singleton. doInBackground streams the bytes and calls
 * publishProgress with the running total. onProgressUpdate turns that total into a localized
 * loading text sent as a DownloadFileEvent. onPostExecute sends a NotificationEvent carrying
 * either the destination path or the stored error text. destPath and error are written on the
 * worker thread and read later on the UI thread.
 */
package com.lorverex.viewer.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverex.viewer.R;
import com.lorverex.viewer.event.DownloadFileEvent;
import com.lorverex.viewer.event.NotificationEvent;
import com.lorverex.viewer.event.RhinoDownloadFileObservarable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFilesTask extends AsyncTask<String, Integer, Boolean> {

    private Context context;
    private String destPath = "";
    /**
     * Set only in the catch block of doInBackground and stays null on success.
     */
    private String error;

    public DownloadFilesTask(Context context) { this.context = context; }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        StringBuilder sb = new StringBuilder(context.getResources().getString(R.string.model_is_loading));
        // For a total of 4096, the text is the model_is_loading string, the colon string, "4096",
        // the space string and the bytes string, in that order.
        sb.append(context.getString(R.string.colon)).append(values[0].toString()).append(context.getString(R.string.space)).append(context.getResources().getString(R.string.bytes));

        RhinoDownloadFileObservarable.getInstance().notifyObservers(new DownloadFileEvent(DownloadFileEvent.UPDATE_EVENT_TYPE, sb.toString()));
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result)
            RhinoDownloadFileObservarable.getInstance().notifyObservers(new NotificationEvent(NotificationEvent.SUCCESSFUL_EVENT_TYPE, destPath));
        else
            RhinoDownloadFileObservarable.getInstance().notifyObservers(new NotificationEvent(NotificationEvent.FAULT_EVENT_TYPE, error));
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Expects exactly two arguments, the source URL and the destination path; any other count
        // fails without setting an error message.
        if (params.length != 2) return false;
        URL url = null;
        try {
            url = new URL(params[0]);
            URLConnection urlConnection = url.openConnection();
            // Connecting first means a malformed or unreachable URL fails here, before destPath is
            // set and before any file is created.
            urlConnection.connect();

            destPath = params[1];

            // download the file
            InputStream input = null;
            OutputStream output = null;

            try {
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(destPath);

                byte data[] = new byte[1024];
                int count;
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        break;
                    }

                    total += count;
                    // publishing the progress....
                    publishProgress((int) total);
                    output.write(data, 0, count);
                }
                output.flush();
            } finally {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            }

            // When the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
            // the true returned below produces no success event. The partial file is removed here.
            if (this.isCancelled()) {
                // remove the partially downloaded file
                File file = new File(destPath);
                file.delete();
            }

            return true;
        } catch (Exception e) {
            String msg = e.getMessage();
            // With no exception message, the text falls back to the cant_download_file string, a
            // space and the URL, which is null when the URL itself could not be parsed.
            error = msg == null ? context.getString(R.string.cant_download_file) + context.getString(R.string.space) + url : msg;
            Log.e(getClass().getName(), error, e);
        }

        return false;
    }
}

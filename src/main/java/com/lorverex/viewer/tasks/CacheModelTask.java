/*
 * Runs the native model-caching call off the UI thread while a spinner dialog is shown, then
 * reports the outcome in a toast. The constructor posts dialog creation to the UI thread,
 * doInBackground calls jnilib.CacheModel, and onPostExecute dismisses the dialog and picks a
 * message. The dialog's Cancel button cannot interrupt the native call. It only sets mCancel, and
 * the cached model is deleted afterwards when that flag is set.
 */
package com.lorverex.viewer.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lorverex.viewer.R;
import com.lorverex.viewer.jnilib;

public class CacheModelTask extends AsyncTask<Void, Long, Boolean> {

    private static final String LOG_TAG = "CacheModelTask";

    private Activity mContext;

    private ProgressDialog mDialog;

    /**
     * Written by the dialog's button on the UI thread and read in onPostExecute, which also runs
     * on the UI thread.
     */
    private boolean mCancel;

    public CacheModelTask(Activity activity) {
        mContext = activity;
        mCancel = false;

        // the progress dialog is created and shown on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog = new ProgressDialog(activity);
                mDialog.setMessage(mContext.getResources().getString(R.string.saving_model_to_cache));
                mDialog.setIcon(R.drawable.amclogo);
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CacheModelTask.this.mCancel = true;
                    }
                });
                mDialog.show();
            }
        });
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // Any exception from the native call is logged and turned into false, which
            // onPostExecute reports with the not-enough-memory message.
            return jnilib.CacheModel();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean cached) {
        mDialog.dismiss();
        String text;

        // Cancellation wins over the result, so even a successful cache is removed again with
        // DeleteModelFromCache.
        if (mCancel) {
            text = mContext.getResources().getString(R.string.saving_model_has_been_canceled);
            jnilib.DeleteModelFromCache();
        } else{
            text = cached ? mContext.getResources().getString(R.string.model_has_been_saved) : mContext.getResources().getString(R.string.Not_enough_memory);
        }
        Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
    }

}

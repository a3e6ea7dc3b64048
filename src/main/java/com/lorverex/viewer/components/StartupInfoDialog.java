package com.lorverex.viewer.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lorverex.viewer.ApplicationSettings;
import com.lorverex.viewer.R;

/**
 * Information dialog shown at start-up, such as the new-features note. The next action runs once
 * the dialog is acknowledged, or at once when the dialog is not shown.
 */
public class StartupInfoDialog {

    /**
     * Set when the user has pressed OK; with show(true) the dialog is not shown again.
     */
    private static final String ACKNOWLEDGED_KEY = "STARTUP_INFO_ACKNOWLEDGED";

    private final Activity activity;
    private final boolean recreated;
    private String title;
    private String message;
    private OnNextActionListener nextAction;
    private AlertDialog dialog;

    /**
     * A non-null savedState means the activity is being recreated, and the dialog is not shown
     * again.
     */
    public StartupInfoDialog(Activity activity, Bundle savedState) {
        this.activity = activity;
        this.recreated = savedState != null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNextAction(OnNextActionListener nextAction) {
        this.nextAction = nextAction;
    }

    /**
     * With once, the dialog is skipped when it was acknowledged before.
     */
    public void show(boolean once) {
        if (recreated || (once && ApplicationSettings.getBoolean(ACKNOWLEDGED_KEY))) {
            runNextAction();
            return;
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ApplicationSettings.setBoolean(ACKNOWLEDGED_KEY, true);
                        runNextAction();
                    }
                })
                .create();
        dialog.show();
    }

    public void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void runNextAction() {
        if (nextAction != null) {
            nextAction.onNextAction();
        }
    }

    public interface OnNextActionListener {
        void onNextAction();
    }
}

package com.lorverex.viewer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorverex.viewer.model.ImageObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the device for the app under Robolectric. Starts the launcher activity, grants
 * the permissions a user grants, lets the scan finish and prints what the screen shows. The
 * system property "models" may name a folder of the user's models, stored as the model folder.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    public static void main(String[] args)
    {
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start()
    {
        String models = System.getProperty("models", "");
        if (!models.isEmpty())
            ApplicationSettings.setModelPathsList(Collections.singletonList(models));
        grantPermissions(RuntimeEnvironment.getApplication());

        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        Device.idleUntil(() -> activity.findViewById(R.id.preview_area) != null
                || activity.findViewById(R.id.gridEmptyView) != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage());
        System.out.println("View mode: " + ((android.widget.Spinner) activity.getSupportActionBar().getCustomView())
                .getSelectedItem());
        AdapterView<?> preview = activity.findViewById(R.id.preview_area);
        if (preview == null)
        {
            System.out.println(((TextView) activity.findViewById(R.id.gridEmptyView)).getText());
            return;
        }
        System.out.println("Models:");
        for (int i = 0; i < preview.getAdapter().getCount(); i++)
            System.out.println("  " + ((ImageObject) preview.getAdapter().getItem(i)).getPath());
    }

    /** The permissions a user grants at the app's first start, all-files access included. */
    static void grantPermissions(Application app)
    {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        Device.allowAllFilesAccess(app);
    }
}

/*
 * Checks the first launch of the preview screen under Robolectric. Permissions are granted before
 * each test, then the activity is built and set up, and the test answers the dialogs it opens in
 * turn before it reads the model list.
 */
package com.lorverex.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.AdapterView;

import com.lorverex.viewer.model.ImageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest
{
    @Before
    public void grant()
    {
        Start.grantPermissions(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startShowsNewFeaturesThenDropboxOfferAndScansTheSampleModel()
    {
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        AlertDialog features = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.new_features), shadowOf(features).getTitle().toString());

        features.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever work the button's click posted, and the next dialog
        // appears only after that work has run.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dropbox_account), shadowOf(offer).getTitle().toString());
        assertTrue(offer.isShowing());

        // The scan's result arrives after setup, so the list view is read only once it exists.
        Device.idleUntil(() -> activity.findViewById(R.id.preview_area) != null);
        AdapterView<?> preview = activity.findViewById(R.id.preview_area);
        assertEquals(1, preview.getAdapter().getCount());
        assertTrue(((ImageObject) preview.getAdapter().getItem(0)).getPath().endsWith(".obj"));
    }
}

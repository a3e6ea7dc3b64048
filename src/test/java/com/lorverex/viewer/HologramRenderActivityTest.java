/*
 * Tests the hologram render screen against a recording Renderer, whose instance logs the renderer
 * calls made after it was created. On create the screen turns hologram mode on, hides the system
 * bars and shows an information dialog. A tap starts automatic rotation and a double tap stops it
 * and fits the model; ticking the dialog's check box stores a setting that keeps the dialog from
 * appearing on later starts.
 */
package com.lorverex.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;

import static com.lorverex.viewer.Touch.doubleTap;
import static com.lorverex.viewer.Touch.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HologramRenderActivityTest
{
    @Test
    public void hologramIsFullScreenTapTogglesAutoRotationAndDoubleTapStopsItAndFits()
    {
        Renderer log = new Renderer();
        HologramRenderActivity activity = Robolectric.buildActivity(HologramRenderActivity.class).setup().get();
        assertTrue(log.calls().contains("SetHologramMode 1"));
        int bars = activity.getWindow().getDecorView().getSystemUiVisibility();
        // The fullscreen flag must be among the decor view's system UI flags.
        assertNotEquals(0, bars & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(activity.getString(R.string.information_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        View view = activity.findViewById(R.id.layholo);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        tap(view, 0, 50, 50);
        // Advancing the clock by 400 ms lets the rotation timer fire several times, hence more
        // than three RotateModel calls.
        main.idleFor(Duration.ofMillis(400));
        assertTrue(Collections.frequency(log.calls(), "RotateModel") > 3);
        // A log started just before the double tap sees only FitToScreen, so no rotation step runs
        // after it.
        Renderer stopped = new Renderer();
        doubleTap(view, 0, 50, 50);
        main.idleFor(Duration.ofMillis(400));
        assertEquals(Collections.singletonList("FitToScreen"), stopped.calls());
    }

    @Test
    public void tickingDontShowAgainIsStoredAndKeepsTheSketchPromptAway()
    {
        Robolectric.buildActivity(HologramRenderActivity.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) shadowOf(prompt).getView()).setChecked(true);
        // The negative button dismisses the dialog, and the ticked box must be stored anyway.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ApplicationSettings.getBoolean("DONT_SHOW_DLG_AGAIN_ON_HOLOGRAM_VIEW"));
        Robolectric.buildActivity(HologramRenderActivity.class).setup();
        // A second start creates no new dialog, so the latest dialog is still the first one.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}

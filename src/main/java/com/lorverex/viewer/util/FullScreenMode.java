/*
 * Holds one activity's decor view and sets immersive-sticky flags on it. startFullScreenMode
 * applies the flags and installs a listener that restores them, and onWindowFocusChanged reapplies
 * them when focus is gained.
 */
package com.lorverex.viewer.util;

import android.app.Activity;
import android.view.View;

/**
 * Keeps an activity in immersive full screen: the status and navigation bars are hidden, and
 * hidden again whenever they come back.
 */
public class FullScreenMode
{
    /**
     * The LAYOUT flags lay content out as if the bars were hidden, so it does not jump when they
     * appear.
     */
    private static final int FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final View decorView;

    public FullScreenMode(Activity activity)
    {
        decorView = activity.getWindow().getDecorView();
    }

    public void startFullScreenMode()
    {
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                // The system clears FULLSCREEN when the bars are shown, which is the cue to hide
                // them again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    setFullScreenMode();
            }
        });
        setFullScreenMode();
    }

    public void setFullScreenMode()
    {
        decorView.setSystemUiVisibility(FLAGS);
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus)
            setFullScreenMode();
    }
}

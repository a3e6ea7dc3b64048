package com.lorverex.viewer.components;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

/**
 * Ray menu button whose background shows whether its mode is on or off.
 */
public class SwitchableImageView extends ImageView {

    private static final int ON_COLOR = Color.argb(160, 0, 160, 0);
    private static final int OFF_COLOR = Color.argb(96, 64, 64, 64);

    public SwitchableImageView(Context context) {
        super(context);
        setBackgroundState(false);
    }

    public void setBackgroundState(boolean on) {
        setBackgroundColor(on ? ON_COLOR : OFF_COLOR);
    }
}

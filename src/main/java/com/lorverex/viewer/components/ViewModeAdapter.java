package com.lorverex.viewer.components;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Adapter of the preview's mode spinner: one row per ModeView, in enum order, so a position is
 * also the mode's id.
 */
public class ViewModeAdapter extends ArrayAdapter<ModeView> {

    public ViewModeAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item, ModeView.values());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}

/*
 * Builds the help screen in code: the help string goes in a padded TextView inside a ScrollView,
 * so long text can scroll.
 */
package com.lorverex.viewer;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the help text: the gestures, the ray menu and the menus.
 */
public class HelpActivity extends MainActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 16 dp converted to pixels; at a density of 2.0 this gives 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView text = new TextView(this);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.help_text);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}

package com.lorverex.viewer.arcmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of render tool buttons declared in the render layout.
 */
public class RayMenu extends LinearLayout
{
    public RayMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Shows the item at the end of the row; its clicks go to the listener.
     */
    public void addItem(View item, View.OnClickListener listener)
    {
        addView(item);
        item.setOnClickListener(listener);
    }
}

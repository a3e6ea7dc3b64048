/*
 * Shows each loaded image object as a ThumbView, with its bitmap as the image and its path as the
 * caption. Recycled views are reused, and tapping one passes its position to selectObject.
 */
package com.lorverex.viewer.components;

import android.view.View;
import android.view.ViewGroup;

import com.lorverex.viewer.PreviewActivity;
import com.lorverex.viewer.model.ImageObject;

import java.util.List;

/**
 * ImageAdapter showing the loaded objects as thumbnails
 */
public class ImageAdapter extends ViewAdapter {
    
    public ImageAdapter(PreviewActivity context, List<ImageObject> objects) {
       super(context, objects) ;
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
        ThumbView tv;
        if (convertView == null) {
            // If view is not populated
            tv = new ThumbView(this.mContext);
        } else {
            // The cast holds because this adapter only ever creates ThumbViews.
            tv = (ThumbView) convertView;
        }

        // Populate the ThumbView
        tv.setImageBitmap(listObject.get(position).getBmp());
        tv.setText(listObject.get(position).getPath());
        // Rebinding the listener each time keeps a recycled view tied to its current position.
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectObject(position);
            }
        });
        return tv;
    }

}

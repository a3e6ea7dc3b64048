package com.lorverex.viewer.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverex.viewer.PreviewActivity;
import com.lorverex.viewer.R;
import com.lorverex.viewer.model.ImageObject;

import java.io.File;
import java.util.List;

/**
 * List mode of the preview: one row per model, an icon and the file name.
 */
public class SimpleListAdapter extends ViewAdapter {

    public SimpleListAdapter(PreviewActivity context, List<ImageObject> objects) {
        super(context, objects);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.file_dialog_row, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.fdrowimage)).setImageResource(R.drawable.ic_threedmview);
        ((TextView) convertView.findViewById(R.id.fdrowtext)).setText(new File(listObject.get(position).getPath()).getName());

        // Rebound on every call so a recycled row selects its current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectObject(position);
            }
        });
        return convertView;
    }
}

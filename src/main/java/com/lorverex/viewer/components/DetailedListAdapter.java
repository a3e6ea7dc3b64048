/*
 * Shows each loaded image object as a detailed list row with the file's name, modification date,
 * extension and size, all read from the file at the object's path. getView reuses recycled rows
 * and keeps their text views in a ViewHolder stored as the row's tag, so findViewById runs only
 * when a row is first inflated. Tapping a row passes its position to selectObject.
 */
package com.lorverex.viewer.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorverex.viewer.PreviewActivity;
import com.lorverex.viewer.R;
import com.lorverex.viewer.model.ImageObject;
import com.lorverex.viewer.util.Constants;
import com.lorverex.viewer.util.Util;

import java.io.File;
import java.util.List;

/**
 * DetailedListAdapter - used for providing a custom ListView
 * of Loaded files. Uses a ListItemRow layout to add features
 * such as file date, size etc.
 */
public class DetailedListAdapter extends ViewAdapter {

    public DetailedListAdapter(PreviewActivity context, List<ImageObject> objects) {
        super(context, objects);
     }
  
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // A null convertView means there is no row to recycle, so one is inflated, its four text
        // views are looked up once, and the holder is attached as the tag that the else branch
        // reads back.
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.detailed_list_item_row, null, true);
            holder = new ViewHolder();
            holder.labelText = convertView.findViewById(R.id.label);
            holder.dateText = convertView.findViewById(R.id.date);
            holder.typeText = convertView.findViewById(R.id.type);
            holder.sizeText = convertView.findViewById(R.id.size);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        String filePath = listObject.get(position).getPath();
        // For a path with no file, lastModified and length both return 0, so the row shows that
        // date and size rather than failing.
        File file = new File(filePath);

        // Set the title as the file name
        holder.labelText.setText(file.getName());
        holder.labelText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_threedmview, 0, 0, 0);

        // Set the date
        holder.dateText.setText(Util.parseDate(file.lastModified()));

        // Set the file type based on extension

        for (Constants.FileFormat fileFormat : Constants.FileFormat.values()) {
            // endsWith is case sensitive, and each match overwrites the text, so the last matching
            // format in declaration order wins.
            if(filePath.endsWith(fileFormat.extension()))
                holder.typeText.setText(fileFormat.extension());
        }

        holder.sizeText.setText(Util.humanizeFileSize(file.length()));

        // A fresh listener is set on every bind so that a recycled row selects the position it now
        // shows, not the one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectObject(position);
            }
        });

        return convertView;
    }
    
    static class ViewHolder {        
        public TextView labelText;
        public TextView dateText;
        public TextView typeText;
        public TextView sizeText;
    }
}

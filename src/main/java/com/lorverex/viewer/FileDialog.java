package com.lorverex.viewer;

import android.app.ListActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the folder and file pickers: the browsing state shared by FileBrowser and DropboxBrowser,
 * the rows of the current listing and the adapter that draws them.
 */
public abstract class FileDialog extends ListActivity
{
    protected boolean isDirsOnly;
    protected String[] formatFilter;
    protected String defaultFilesPath;
    protected File selected;
    protected TextView selectedTextView;
    protected Button selectButton;
    protected String currentPath = "";
    protected String parentPath;
    // Clicked row position per listed folder, restored when going back up.
    protected Map<String, Integer> lastPositions = new HashMap<>();
    // Path of each row, in row order.
    protected List<String> paths;
    protected List<Row> list;
    protected View selectedView;
    protected int selectedPosition = -1;

    /**
     * Appends a row to the current listing.
     */
    protected void addItem(String name, int iconRes)
    {
        list.add(new Row(name, iconRes));
    }

    /**
     * selectedView and selectedPosition are set together, so selectedView is non-null here.
     */
    protected void clearSelection()
    {
        if (selectedPosition >= 0)
        {
            selectedView.setSelected(false);
            selectedView.postInvalidate();
            selectedView = null;
            selectedPosition = -1;
        }
    }

    static class Row
    {
        final String name;
        final int iconRes;

        Row(String name, int iconRes)
        {
            this.name = name;
            this.iconRes = iconRes;
        }
    }

    /**
     * Draws the rows it shares with the activity, the row at selectedPosition highlighted.
     */
    class FileAdapter extends BaseAdapter
    {
        private final List<Row> rows;

        FileAdapter(List<Row> rows)
        {
            this.rows = rows;
        }

        @Override
        public int getCount()
        {
            return rows.size();
        }

        @Override
        public Object getItem(int position)
        {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            if (row == null)
                row = getLayoutInflater().inflate(R.layout.file_dialog_row, parent, false);

            Row item = rows.get(position);
            ((ImageView) row.findViewById(R.id.fdrowimage)).setImageResource(item.iconRes);
            ((TextView) row.findViewById(R.id.fdrowtext)).setText(item.name);

            // Both branches set a colour because a recycled row keeps its previous background.
            row.setBackgroundColor(getResources().getColor(position == selectedPosition
                    ? R.color.SelectionColor : android.R.color.transparent));
            return row;
        }
    }
}

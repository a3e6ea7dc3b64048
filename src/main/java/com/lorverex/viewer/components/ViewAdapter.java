/*
 * Shared core of the preview adapters: counts and items come from the model list given at
 * construction, and a subclass's row click calls selectObject to open a model.
 */
package com.lorverex.viewer.components;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.lorverex.viewer.PreviewActivity;
import com.lorverex.viewer.R;
import com.lorverex.viewer.RenderActivity;
import com.lorverex.viewer.model.ImageObject;

import java.util.List;

/**
 * Base of the preview adapters: holds the scanned models and opens the one the user picks.
 */
public abstract class ViewAdapter extends BaseAdapter {

    protected PreviewActivity mContext;
    protected List<ImageObject> listObject;

    public ViewAdapter(PreviewActivity context, List<ImageObject> objects) {
        mContext = context;
        listObject = objects;
    }

    @Override
    public int getCount() {
        return listObject.size();
    }

    @Override
    public Object getItem(int position) {
        return listObject.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list changes.
        return position;
    }

    /**
     * Opens the model at position in RenderActivity.
     */
    protected void selectObject(int position) {
        Intent intent = new Intent(mContext, RenderActivity.class);
        // The extra's key comes from a string resource, so RenderActivity has to read it with the
        // same key; a position outside the list throws.
        intent.putExtra(mContext.getString(R.string.modelPath_key), listObject.get(position).getPath());
        mContext.startActivity(intent);
    }
}

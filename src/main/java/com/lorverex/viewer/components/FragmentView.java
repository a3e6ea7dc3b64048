/*
 * Inflates the layout whose resource id arrives in the fragment arguments under the layout_key
 * string, falling back to the empty preview layout. Once the host activity is created, it asks
 * PreviewActivity to set up its preview data.
 */
package com.lorverex.viewer.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorverex.viewer.PreviewActivity;
import com.lorverex.viewer.R;

/**
 * Placeholder view based on current layout
 */
public class FragmentView extends Fragment {

    /**
     * Fragment lifecycle
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getArguments() must be non-null; the default applies only when the key is absent.
        int layout = getArguments().getInt(getString(R.string.layout_key),
                R.layout.empty_preview_fragment); // Get from activity
        return inflater.inflate(layout, null);
    }

    /**
     * The cast requires the host to be a PreviewActivity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // let previewActivity initialise its preview data
        super.onActivityCreated(savedInstanceState);
        ((PreviewActivity)getActivity()).previewDataInit();
    }
    
}

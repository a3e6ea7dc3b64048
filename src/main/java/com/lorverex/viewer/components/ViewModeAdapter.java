package com.lorverex.viewer.components;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Adapter of the preview's mode spinner: one row per ModeView, in enum order, so a position is
 * also the mode's id. The closed spinner sits in the action bar, so its label is drawn with the
 * action bar's themed context; the drop-down rows keep the activity's theme, like their list.
 */
public class ViewModeAdapter extends ArrayAdapter<ModeView> {

    private final LayoutInflater barInflater;

    public ViewModeAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item, ModeView.values());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        barInflater = LayoutInflater.from(context instanceof AppCompatActivity
                ? ((AppCompatActivity) context).getSupportActionBar().getThemedContext() : context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) (convertView != null ? convertView
                : barInflater.inflate(android.R.layout.simple_spinner_item, parent, false));
        label.setText(getItem(position).toString());
        return label;
    }
}

package com.lorverex.viewer.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Grid cell of the preview: the thumbnail above the file name. The thumbnail has one fixed height
 * whatever its shape, so every cell of the grid is the same size.
 */
public class ThumbView extends LinearLayout {

    private static final int THUMBNAIL_HEIGHT_DP = 96;

    private final ImageView imageView;
    private final TextView textView;

    public ThumbView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int height = Math.round(THUMBNAIL_HEIGHT_DP * getResources().getDisplayMetrics().density);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, height));

        textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(textView);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Takes the file's path and shows its name.
     */
    public void setText(String path) {
        textView.setText(new File(path).getName());
    }
}

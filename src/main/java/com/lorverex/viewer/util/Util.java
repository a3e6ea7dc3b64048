package com.lorverex.viewer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.lorverex.viewer.Application3DMView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Small static helpers for strings, files, storage and bitmaps.
 */
public final class Util
{
    /**
     * Joins the stored path list; a path never holds a line break.
     */
    private static final String SEPARATOR = "\n";

    /**
     * Longest side of a preview thumbnail, in pixels.
     */
    private static final int THUMBNAIL_SIZE = 128;

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB"};

    private Util()
    { throw new IllegalAccessError(); }

    /**
     * Inverse of stringToList. A null or empty list gives "".
     */
    public static String listToString(List<String> list)
    {
        StringBuilder sb = new StringBuilder();
        if (list != null)
        {
            for (String item : list)
            {
                if (sb.length() > 0)
                    sb.append(SEPARATOR);
                sb.append(item);
            }
        }
        return sb.toString();
    }

    /**
     * Always a new ArrayList, which callers may change; null or "" gives an empty one.
     */
    public static List<String> stringToList(String str)
    {
        if (isStringEmpty(str))
            return new ArrayList<String>();
        return new ArrayList<String>(Arrays.asList(str.split(SEPARATOR)));
    }

    /**
     * The app's folder on external storage, or its internal files folder when that is missing.
     */
    public static String getExternalAppStorageFilesPath()
    {
        Context context = Application3DMView.getAppContext();
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    public static boolean isStringEmpty(String str)
    {
        return str == null || str.isEmpty();
    }

    public static boolean isSdPresent()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Date and time in the device's short format.
     */
    public static String parseDate(long millis)
    {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(millis));
    }

    /**
     * Bytes in the largest unit that keeps the value at 1 or more, e.g. 512 B, 1.5 KB, 2.0 MB.
     */
    public static String humanizeFileSize(long bytes)
    {
        if (bytes < 1024)
            return bytes + " " + SIZE_UNITS[0];
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1)
        {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, SIZE_UNITS[unit]);
    }

    /**
     * Makes the folder and any missing parents.
     */
    public static void createFolder(String path)
    {
        File dir = new File(path);
        if (!dir.isDirectory())
            dir.mkdirs();
    }

    /**
     * A copy no larger than the thumbnail size, aspect kept; a smaller bitmap is returned as it is.
     */
    public static Bitmap scaleDownBitmap(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = (float) THUMBNAIL_SIZE / Math.max(width, height);
        if (scale >= 1)
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }
}

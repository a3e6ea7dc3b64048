/*
 * Parcelable record of an image tied to a source file. Construction saves the given bitmap as a
 * PNG in the app's private pics directory and records the source file's name, extension,
 * modification time and size. getBmp decodes that saved PNG on demand, so only paths and numbers
 * travel through a Parcel, never pixels. writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package com.lorverex.viewer.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.lorverex.viewer.Application3DMView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageObject implements Parcelable {

    private static final String LOG_TAG = "ImageObject";

    private String path;
    private String bitmapPath;
    private String fileName = "";
    private long fileModify = 0;
    private String fileType = "";
    private long fileSize = 0;

    public ImageObject(Bitmap bitmap, String path) {
        // path must be set first because setBmp builds the PNG name from it; the file fields are
        // read after the PNG is written.
        setPath(path);
        setBmp(bitmap);
        initFileParams();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any change to one side must
     * be mirrored in the other.
     */
    public ImageObject(Parcel in) {
        path = in.readString();
        bitmapPath = in.readString();
        fileName = in.readString();
        fileModify = in.readLong();
        fileType = in.readString();
        fileSize = in.readLong();
    }

    public void initFileParams() {
        File file = new File(getPath());
        // A missing path or a directory leaves the name and type empty and the time and size at
        // zero.
        if (!file.exists() || !file.isFile()) {
            return;
        }
        // For /data/models/part.3dm this gives the name part.3dm and the type 3dm. With no dot in
        // the path, lastIndexOf returns -1 and the type becomes the whole path.
        fileName = file.getPath().substring(file.getPath().lastIndexOf("/") + 1);
        fileModify  = file.lastModified();
        fileType = file.getPath().substring(file.getPath().lastIndexOf(".") + 1);
        fileSize = file.length();
    }

    public Bitmap getBmp() {
        FileInputStream is = null;
        try {
            is = new FileInputStream(bitmapPath);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        // If opening failed, is stays null and decodeStream returns null, so callers get null for
        // a missing PNG as for an undecodable one.
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
        return bitmap;
    }

    public void setBmp(Bitmap bmp) {
        File f = new File(path);
        String name = f.getName();
        String dir = Application3DMView.getAppContext().getFilesDir().getAbsolutePath() + File.separator + "pics";
        // The PNG is named by the file name only, so /a/part.3dm and /b/part.3dm both map to
        // files/pics/part.3dm.PNG.
        bitmapPath = dir + File.separator + name + ".PNG";
        f = new File(bitmapPath);
        FileOutputStream out = null;
        try {
            // If the pics directory does not exist, this throws FileNotFoundException, which is
            // logged. No PNG is written, though bitmapPath is already set.
            out = new FileOutputStream(f);
            // PNG is lossless, so the quality value 90 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
        }
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileModify() {
        return fileModify;
    }

    public String getFileType() {
        return fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(bitmapPath);
        dest.writeString(fileName);
        dest.writeLong(fileModify);
        dest.writeString(fileType);
        dest.writeLong(fileSize);
    }

    public static final Parcelable.Creator<ImageObject> CREATOR
            = new Parcelable.Creator<ImageObject>() {
        public ImageObject createFromParcel(Parcel in) {
            return new ImageObject(in);
        }

        public ImageObject[] newArray(int size) {
            return new ImageObject[size];
        }
    };
}

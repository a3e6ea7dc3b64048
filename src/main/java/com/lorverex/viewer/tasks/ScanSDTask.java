/*
 * Builds thumbnails for model files found on storage and hands them to a listener. On the first
 * run it copies each bundled root asset to the app's external files folder and records that in the
 * SAMPLE_MODELS setting. If storage is present, it then walks each configured model path
 * recursively, or params[0] when none is configured. Each file with a model extension becomes an
 * ImageObject, and files that throw are collected in crashed. onPostExecute passes both lists to
 * the OnScanResult holder unless the holder was unlinked or the task cancelled.
 */
package com.lorverex.viewer.tasks;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverex.viewer.Application3DMView;
import com.lorverex.viewer.ApplicationSettings;
import com.lorverex.viewer.jnilib;
import com.lorverex.viewer.model.ImageObject;
import com.lorverex.viewer.util.Constants;
import com.lorverex.viewer.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanSDTask extends AsyncTask<String, Void, Void> {

    private static final String LOG_TAG = "ScanSDTask";

    private OnScanResult holder;
    /**
     * Maps a file extension to its generic icon; the constructor replaces this empty map with the
     * caller's map.
     */
    private Map<String, Bitmap> fileIcons = new HashMap<String, Bitmap>();
    /**
     * Absolute paths of model files whose thumbnail creation threw.
     */
    private List<String> crashed = new ArrayList<String>();
    private List<ImageObject> imgList = new ArrayList<ImageObject>();
    private Activity activity;

    public ScanSDTask(OnScanResult holder, Map<String, Bitmap> fileIcons, Activity activity) {
        this.holder = holder;
        this.fileIcons = fileIcons;
        this.activity = activity;
    }

    protected void onPostExecute(Void param) {
        super.onPostExecute(param);
        // holder is null after unLink, so a detached screen receives no callback.
        if (holder != null && !isCancelled())
            holder.onScanResult(imgList, crashed);
    }

    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to {@link #execute}
     * by the caller of this task.
     * <p/>
     * This method can call {@link #publishProgress} to publish updates
     * on the UI thread.
     *
     * @param params The parameters of the task.
     * @return A result, defined by the subclass of this task.
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    protected Void doInBackground(String... params) {
        if (!ApplicationSettings.getBoolean("SAMPLE_MODELS")) {
            copyAssets();
            // The flag is set even when some or all assets failed to copy, so the copy is not
            // retried on later scans.
            ApplicationSettings.setBoolean("SAMPLE_MODELS", true);
        }

        if (Util.isSdPresent()) {

            String extStoragePath = params[0];
            List<String> pathList = ApplicationSettings.getModelPathsList();

            Log.d(LOG_TAG, "pathList = " + pathList);
            // The pics folder under the internal files directory is created on every scan, though
            // the scan itself writes nothing to it.
            String appPath = Application3DMView.getAppContext().getFilesDir().getAbsolutePath() + File.separator
                    + "pics";
            Log.d(LOG_TAG, "appPath = " + appPath);

            Util.createFolder(appPath);

            // The fallback builds a new list instead of adding to the one from settings, so the
            // stored list is left unchanged.
            if (pathList.isEmpty()) {
                pathList = new ArrayList<String>();
                pathList.add(extStoragePath);
            }
            for (String path : pathList) {
                recursiveSearch(new File(path));
            }
        }

        return null;
    }

    private void recursiveSearch(File sourceFile) {

        File[] files = sourceFile.listFiles();

        // listFiles returns null for a non-directory or an unreadable folder, which ends this
        // branch quietly.
        if (files == null) return;

        for (int i = 0; i < files.length; i++) {
            // Checked before every entry at every depth, so a cancelled scan stops at the next
            // file or folder it reaches.
            if (isCancelled()) {
                return;
            }

            if (files[i].isDirectory()) {
                recursiveSearch(files[i]);
            } else {
                String absolutePath = files[i].getAbsolutePath();
                String extension = null;
                // Matching uses the lowercased path. When several model formats match, the last
                // one in enum order wins, and non-model formats are ignored.
                for (Constants.FileFormat displayedFormat : Constants.FileFormat.values()) {
                    if (absolutePath.toLowerCase().endsWith(displayedFormat.extension())
                            && displayedFormat.fileType() == Constants.FileFormat.FileType.Model) {
                        extension = displayedFormat.extension();
                    }
                }

                if (extension != null) {
                    try {
                        File checkFileExist = new File(absolutePath);
                        if (checkFileExist.exists()) {
                            Log.i(LOG_TAG, "file exists(): " + absolutePath);
                            Bitmap img;
                            if (extension == Constants.FileFormat.ThreeDM.extension()) {
                                // The native array holds the width at index 0, the height at index
                                // 1 and ARGB pixels row by row from index 2, so a 100 by 80
                                // preview is 8002 ints.
                                int[] imgData = jnilib.PreviewImage(absolutePath);
                                img = Bitmap.createBitmap(imgData, 2, imgData[0], imgData[0], imgData[1], Bitmap.Config.ARGB_8888);
                            } else {
                                // Model formats other than 3DM use the generic icon the caller
                                // supplied for that extension.
                                img = fileIcons.get(extension);
                            }

                            img = Util.scaleDownBitmap(img);
                            ImageObject thumbnail = new ImageObject(img, absolutePath);

                            imgList.add(thumbnail);
                            Log.d(LOG_TAG, "Added to Preview: " + absolutePath);
                        } else {
                            Log.e(LOG_TAG, "file does not exist(): " + absolutePath);
                        }
                    } catch (Exception e) {
                        // A failing file is recorded and skipped, so one bad model does not abort
                        // the scan.
                        crashed.add(absolutePath);
                        Log.e(LOG_TAG, "Crashed: " + absolutePath, e);
                    }
                }
            }
        }
    }

    private void copyAssets() {
        AssetManager assetManager = activity.getAssets();
        String[] files = null;
        try {
            // list("") returns the names at the root of the assets; if listing fails, nothing is
            // copied.
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to get asset file list.", e);
        }
        if (files != null) for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(filename);
                // A file of the same name already in external app storage is overwritten, since
                // FileOutputStream truncates by default.
                File outFile = new File(Util.getExternalAppStorageFilesPath(), filename);
                out = new FileOutputStream(outFile);
                copyFile(in, out);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to copy asset file: " + filename, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Failed to close InputStream for " + filename, e);
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Failed to close OutputStream for " + filename, e);
                    }
                }
            }
        }
    }

    /**
     * Copies in chunks of up to 1024 bytes until end of stream and leaves both streams open for
     * the caller to close.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Detaches the listener so the finished scan delivers nothing; call it when the receiving
     * screen goes away.
     */
    public void unLink() {
        holder = null;
    }

    public interface OnScanResult {

        void onScanResult(List<ImageObject> imgList, List<String> crashed);
    }
}

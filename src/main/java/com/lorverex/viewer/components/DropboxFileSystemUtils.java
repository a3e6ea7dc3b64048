package com.lorverex.viewer.components;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.lorverex.viewer.R;
import com.lorverex.viewer.tasks.ListFolderTask;
import com.lorverex.viewer.tasks.MetadataTask;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;

public class DropboxFileSystemUtils {

    /**
     * The v2 API names the root with an empty path, and v1 uses "/". Both are treated as root.
     */
    public static final String DROPBOX_ROOT_V2 =  "";
    public static final String DROPBOX_ROOT_V1 = "/";
    private static final String LOG_TAG = "DropboxFileSystemUtils";

    // Hide it so we can't make this class
    private DropboxFileSystemUtils(){
        throw new IllegalAccessError("Utility class");
    }

    /**
     * Lists the contents of the given Dropbox folder
     * @param input path of the folder to list
     * @param context of previewActivity,use for raising toast
     * @return listFolderResult object representing listed folder,
     *          or null if an error occurred
     */
    public static ListFolderResult getListFolderFromPath(String input, Context context){
        ListFolderResult listFolderResult = null;
        String inputCopy = input;

        // Fetch root folder
        if(input == null || "/".equals(input)){
            inputCopy = DROPBOX_ROOT_V2;
        }

        // List input's contents
        try {
            // get() blocks the calling thread until the task finishes. On any failure the result
            // is null, and a toast is shown only when a context is given.
            listFolderResult = new ListFolderTask().execute(inputCopy).get();
        } catch (Exception e) {
            if(context != null) {
                Toast.makeText(context, context.getString(R.string.dropbox_access_error), Toast.LENGTH_LONG).show();
            }
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        return listFolderResult;
    }

    public static Metadata getMetadataFromPath(String path){
        Metadata metadata;

        // Check for the root cases since they are fake entries
        if(path == null || DROPBOX_ROOT_V2.equals(path) || DROPBOX_ROOT_V1.equals(path)){
            // Root gets a folder entry built locally instead of one fetched from the server.
            metadata = FolderMetadata.newBuilder(DROPBOX_ROOT_V2)
                    .withPathLower(DROPBOX_ROOT_V2)
                    .withPathDisplay(DROPBOX_ROOT_V2)
                    .build();

            return metadata;
        }

        // Get the real metadata
        try {
            metadata = new MetadataTask().execute(path).get();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            metadata = null;
        }

        return metadata;
    }

    public static boolean isFolderMetadata(Metadata metadata){
        // Any entry whose lower-case path is the root is also treated as a folder.
        return metadata != null && (metadata instanceof FolderMetadata || DROPBOX_ROOT_V2.equals(metadata.getPathLower()));
    }

    /**
     * Examples: "/a/b/c.png" gives "/a/b"; "/a" gives "" because "/" maps to the v2 root; null
     * gives "".
     */
    public static String getParentPath(String path){
        File file;
        String result = DROPBOX_ROOT_V2;

        if(path != null) {
            file = new File(path);
            file = file.getParentFile();

            if(file != null) {
                String tmp = file.getAbsolutePath();

                if(!tmp.equals("/")){
                    result = tmp;
                }
            }
        }

        return result;
    }
}

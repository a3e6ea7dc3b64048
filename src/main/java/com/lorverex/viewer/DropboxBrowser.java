/*
 * Folder and file picker over a Dropbox account, built on the list state FileDialog shares with
 * FileBrowser. onCreate reads the start path from the "kmp" extra and folders-only mode from
 * "kido", then lists the start folder through DropboxFileSystemUtils. getDir and getDirImpl
 * rebuild two parallel lists, paths holding Dropbox lower-case paths and list holding the rows, so
 * a clicked row position indexes its path. onListItemClick opens folders or marks a file, and
 * Select returns the chosen path in the "rfp" extra with RESULT_OK.
 */
package com.lorverex.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverex.viewer.components.DropboxFileSystemUtils;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class DropboxBrowser extends FileDialog
{
    private boolean isDirsOnly = true;
    private String selectedFile;

    private static final String DROPBOX_ROOT = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);

        Intent intent = getIntent();
        String path;
        if (intent.getStringExtra("kmp") != null)
        {
            path = intent.getStringExtra("kmp");
        } else
        {
            path = DROPBOX_ROOT;
        }

        Metadata metadata = DropboxFileSystemUtils.getMetadataFromPath(path);

        // Falls back to the same value as DROPBOX_ROOT when the start path has no metadata;
        // selectedFile also decides which folder getDirImpl labels as current.
        selectedFile = (metadata != null) ? metadata.getPathLower() : "";
        isDirsOnly = intent.getBooleanExtra("kido", false);
        selectedTextView = (TextView) findViewById(R.id.selectedFilelName);
        setSelectedFileText(selectedFile);
        setTitle(getResources().getString(R.string.file_Dialog_Title));

        // Preset result: what the caller gets if the dialog closes without Select.
        setResult(RESULT_FIRST_USER, intent);

        selectButton = (Button) findViewById(R.id.fdButtonSelect);
        selectButton.setEnabled(true);
        selectButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Select returns the folder in folders-only mode, and a picked file otherwise.
                if ((selectedFile != null) && (isDirsOnly || selectedPosition >= 0))
                {
                    Intent intent = new Intent();
                    // selectedFile comes from getPathLower, so the returned path is lower-cased
                    // even though the label shows getPathDisplay.
                    intent.putExtra("rfp", selectedFile);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        getDir(DropboxFileSystemUtils.getListFolderFromPath(selectedFile, DropboxBrowser.this));
    }

    /**
     * gets directory and init list
     */
    private void getDir(ListFolderResult listFolderResult)
    {
        // A null listing leaves the current rows and paths untouched.
        if (listFolderResult != null)
        {
            // Read before getDirImpl overwrites parentPath, so when the new listing is that
            // parent, it scrolls back to the row that was opened from it.
            Integer lastPosition = lastPositions.get(parentPath);
            getDirImpl(listFolderResult);
            if (lastPosition != null)
            {
                getListView().setSelection(lastPosition);
            }
        }
    }

    /**
     * updates list
     */
    private void getDirImpl(ListFolderResult listFolderResult)
    {
        // The listing is always treated as the folder in selectedFile, so callers must set
        // selectedFile to the folder being listed before calling getDir.
        currentPath = selectedFile;
        paths = new ArrayList<>();
        list = new ArrayList<>();

        // Outside the root, rows 0 and 1 are fixed: a jump to the root and a step up to the
        // parent, each with its path at the same index in paths.
        if (!currentPath.equals(DROPBOX_ROOT))
        {
            addItem(DROPBOX_ROOT, R.drawable.folder);
            paths.add(DROPBOX_ROOT);

            addItem(getString(R.string.back_dir), R.drawable.folder);
            String parent = DropboxFileSystemUtils.getParentPath(selectedFile);
            paths.add(parent);
            parentPath = parent;
        }
        setSelectedFileText(selectedFile);
        // TreeMaps keyed by name keep folders and files sorted in String order, which is
        // case-sensitive: "Zeta" comes before "alpha".
        TreeMap<String, String> dirsMap = new TreeMap<>();
        TreeMap<String, String> dirsPathMap = new TreeMap<>();
        TreeMap<String, String> filesMap = new TreeMap<>();
        TreeMap<String, String> filesPathMap = new TreeMap<>();
        List<Metadata> entries = listFolderResult.getEntries();
        for (Metadata metadata : entries)
        {
            if (metadata instanceof FolderMetadata)
            {
                String name = metadata.getName();
                dirsMap.put(name, name);
                dirsPathMap.put(name, metadata.getPathLower());
            } else
            {
                String name = metadata.getName();
                // The suffix match ignores case: "Part.OBJ" passes a ".obj" filter because both
                // sides are lower-cased first.
                String lowName = name.toLowerCase(Locale.getDefault());
                if (formatFilter != null)
                {
                    boolean contains = false;
                    for (int i = 0; i < formatFilter.length; i++)
                    {
                        String formatString = formatFilter[i];
                        if (lowName.endsWith(formatString.toLowerCase(Locale.getDefault())))
                        {
                            contains = true;
                            break;
                        }
                    }

                    if (contains)
                    {
                        filesMap.put(name, name);
                        filesPathMap.put(name, metadata.getPathLower());
                    }
                } else
                {
                    filesMap.put(name, name);
                    filesPathMap.put(name, metadata.getPathLower());
                }
            }
        }
        // Folder paths go before file paths, matching the row order below; in folders-only mode
        // file paths are still added but get no rows, and since they sit after every folder, row
        // positions still map to the right paths.
        paths.addAll(dirsPathMap.tailMap(DROPBOX_ROOT).values());
        paths.addAll(filesPathMap.tailMap(DROPBOX_ROOT).values());

        FileAdapter directoryList = new FileAdapter(list);

        for (String dir : dirsMap.tailMap(DROPBOX_ROOT).values())
        {
            addItem(dir, R.drawable.folder);
        }

        if (!isDirsOnly)
        {
            for (String file : filesMap.tailMap(DROPBOX_ROOT).values())
            {
                addItem(file, R.drawable.file);
            }
        }

        directoryList.notifyDataSetChanged();

        setListAdapter(directoryList);
    }

    /**
     * handle user selecting a file or directory
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        clearSelection();
        selectedView = v;
        selectedView.setSelected(true);
        selectedView.postInvalidate();
        ((FileAdapter) l.getAdapter()).notifyDataSetChanged();

        String selectedPath = paths.get(position);
        Metadata selectedMetadata = DropboxFileSystemUtils.getMetadataFromPath(selectedPath);
        // Each click fetches fresh metadata for the row's path and moves selectedFile to it, which
        // the next getDirImpl uses as the current folder.
        selectedFile = selectedMetadata.getPathLower();

        if (DropboxFileSystemUtils.isFolderMetadata(selectedMetadata))
        {
            selectButton.setEnabled(false);
            // Saved under the folder being left, before getDir replaces currentPath, so returning
            // to it can restore this row.
            lastPositions.put(currentPath, position);
            ListFolderResult listFolderResult = DropboxFileSystemUtils.getListFolderFromPath(paths.get(position), DropboxBrowser.this);

            getDir(listFolderResult);
            // In folders-only mode opening a folder also selects it, so Select returns the folder
            // now shown; otherwise Select stays disabled until a file is clicked.
            if (isDirsOnly)
            {
                v.setSelected(true);
                selectButton.setEnabled(true);
                setSelectedFileText(selectedMetadata.getPathDisplay());
            } else
            {
                setSelectedFileText(null);
            }
        } else
        {
            selectedPosition = position;
            v.setSelected(true);
            selectButton.setEnabled(true);
            setSelectedFileText(selectedMetadata.getPathDisplay());
        }
    }

    private void setSelectedFileText(String selectedFile)
    {
        selectedTextView.setText(getResources().getString(R.string.Selected_folder) + getString(R.string.colon) + selectedFile);
    }
}

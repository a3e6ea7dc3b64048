/*
 * Local file-system picker built on FileDialog's shared list state. onCreate reads folders-only
 * mode from "kido", the start path from "kmp" and suffix filters from "kff", then lists either
 * that folder or, for a file path, its containing folder. displayDirectory rebuilds parallel lists
 * of rows and paths for one folder, displayRootDirectory lists the storage roots, and
 * onListItemClick maps a row position back to its path to navigate or select. Select returns the
 * chosen path in the "rfp" extra with RESULT_OK.
 */
package com.lorverex.viewer;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverex.viewer.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class FileBrowser extends FileDialog
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);

        Intent intent = getIntent();
        // Preset result: what the caller gets if the dialog closes without Select.
        setResult(RESULT_FIRST_USER, intent);

        isDirsOnly = intent.getBooleanExtra("kido", false);
        String path = intent.getStringExtra("kmp");
        formatFilter = intent.getStringArrayExtra("kff");

        defaultFilesPath = Util.getExternalAppStorageFilesPath();
        // Starts as the passed path, so in folders-only mode Select works at once and returns the
        // start folder.
        selected = new File(path);

        setTitle(getResources().getString(R.string.file_Dialog_Title));
        selectedTextView = (TextView)findViewById(R.id.selectedFilelName);
        selectButton = (Button)findViewById(R.id.fdButtonSelect);
        if (!isDirsOnly)
            selectButton.setEnabled(false);
        selectButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (selected != null)
                {
                    Intent intent = new Intent();
                    intent.putExtra("rfp", selected.getPath());
                    setResult(RESULT_OK, intent);
                    // finish only schedules closing the activity, so the toast below still shows.
                    finish();
                    Toast.makeText(
                            FileBrowser.this,
                            getResources().getString(R.string.Selected_file) + getString(R.string.colon) + selected.getPath(),
                            Toast.LENGTH_SHORT).
                            show();
                } else
                    Toast.makeText(
                            FileBrowser.this,
                            getResources().getString(R.string.Select_the_file),
                            Toast.LENGTH_LONG).
                            show();
            }
        });

        if (isDirsOnly)
        {
            displayDirectory(path);
            selectedTextView.setText(getResources().getString(R.string.Selected_folder) + getString(R.string.colon) + path);
        }
        else
        {
            // Cuts the path at its last R.string.slash to open the folder that holds the
            // preselected file.
            displayDirectory(path.substring(0, path.lastIndexOf(getString(R.string.slash))));
        }
    }

    /**
     * gets directory and init list
     */
    private void displayDirectory(String dirPath)
    {
        // A shorter path means moving up, for example from /x/models/parts to /x/models, and only
        // then is the saved row restored.
        boolean useAutoSelection = dirPath.length() < currentPath.length();

        // Read under the old parentPath before it is replaced: when moving up, that is the folder
        // shown next, whose clicked row onListItemClick saved.
        Integer position = lastPositions.get(parentPath);

        currentPath = dirPath;
        paths = new ArrayList<>();
        list = new ArrayList<>();

        File f = new File(currentPath);
        File[] files = f.listFiles();
        // listFiles returns null for a missing or unreadable folder; the listing then falls back
        // to the file-system root.
        if (files == null)
        {
            currentPath = "/";
            f = new File(currentPath);
            files = f.listFiles();
        }

        // Below the root, rows 0 and 1 are a jump to "/" and a step up to the parent, which
        // onListItemClick treats specially.
        if (!currentPath.equals("/"))
        {
            addItem("/", R.drawable.folder);
            paths.add("/");

            addItem(getString(R.string.back_dir), R.drawable.folder);
            paths.add(f.getParent());
            parentPath = f.getParent();
        }

        // At the root the selection is reset to a File named by R.string.Not_found, and that is
        // what Select would return.
        if (currentPath.equals("/"))
        {
            selected = new File(getResources().getString(R.string.Not_found));
            selectedTextView.setText(getResources().getString(R.string.Selected_file) + getString(R.string.colon) + selected);
        }

        // Keyed by name, so folders and files each come out in case-sensitive String order, with
        // folders listed first.
        TreeMap<String, String> dirsMap = new TreeMap<>();
        TreeMap<String, String> filesMap = new TreeMap<>();

        for (File file : files)
        {
            if (file.isDirectory())
                dirsMap.put(file.getName(), file.getPath());
            else
            {
                String name = file.getName();
                String lowName = name.toLowerCase(Locale.getDefault());

                if (formatFilter != null)
                {
                    for (String formatString : formatFilter)
                    {
                        // Case-insensitive suffix match; the first matching filter adds the file
                        // and stops the loop, so a file matching two filters is added once.
                        if (lowName.endsWith(formatString.toLowerCase(Locale.getDefault())))
                        {
                            filesMap.put(name, file.getPath());
                            break;
                        }
                    }
                } else
                    filesMap.put(name, file.getPath());
            }
        }
        // In folders-only mode file paths are still appended, but they follow all folders and get
        // no rows, so row positions still index the right paths.
        paths.addAll(dirsMap.values());
        paths.addAll(filesMap.values());

        FileAdapter directoryList = new FileAdapter(list);

        for (String dir : dirsMap.values())
        {
            dir = dir.substring(dir.lastIndexOf(getString(R.string.slash)) + 1);
            addItem(dir, R.drawable.folder);
        }
        if (!isDirsOnly)
        {
            for (String file : filesMap.values())
            {
                file = file.substring(file.lastIndexOf(getString(R.string.slash)) + 1);
                addItem(file, R.drawable.file);
            }
        }

        directoryList.notifyDataSetChanged();

        setListAdapter(directoryList);
        // Applied to the new list, once its adapter is set.
        if (position != null && useAutoSelection)
            getListView().setSelection(position);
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
        ((FileAdapter)l.getAdapter()).notifyDataSetChanged();

        File file = new File(paths.get(position));

        ContextWrapper cw = new ContextWrapper(this);
        // Name of the folder that holds the app's files directory, compared with the parent
        // folder's name below.
        String appName = cw.getFilesDir().getParentFile().getName();

        // Row 0 below the root lists the storage choices rather than "/" itself.
        if (position == 0 && !currentPath.equals("/"))
        {
            displayRootDirectory();
            return;
        }

        // Stepping up when the parent folder has the app folder's name jumps to
        // R.string.user_root_directory instead.
        if (position == 1 && !currentPath.equals("/") && file.getName().equals(appName))
        {
            displayDirectory(getString(R.string.user_root_directory));
            return;
        }

        // Any entry named "data", folder or file, including the back row, is redirected to
        // defaultFilesPath from Util.getExternalAppStorageFilesPath.
        if (file.getName().equals("data"))
            file = new File(defaultFilesPath);

        if (file.isDirectory())
        {
            // Opening a folder clears any file selection, so in file mode Select needs a new file
            // click.
            selectedPosition = -1;
            selectButton.setEnabled(false);
            if (file.canRead())
            {
                // Saved under the folder being left, before displayDirectory replaces currentPath.
                lastPositions.put(currentPath, position);
                displayDirectory(file.getPath());

                if (isDirsOnly)
                {
                    selected = file;
                    v.setSelected(true);
                    selectButton.setEnabled(true);
                    selectedTextView.setText(getResources().getString(R.string.Selected_folder) + getString(R.string.colon) + selected.getPath());
                }
                else
                {
                    selectedTextView.setText(null);
                }

            } else
            {
                // Unreadable folders are not opened; the non-cancelable alert shows their path and
                // closes only through its button.
                new AlertDialog.Builder(this).
                        setMessage(currentPath + "/" + file.getName()).
                        setTitle(R.string.cant_read_folder).
                        setIcon(R.drawable.ic_threedmview).
                        setCancelable(false).
                        setNeutralButton(getString(R.string.close_alert),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                }).
                        show();
            }
        } else
        {
            selected = file;
            selectedPosition = position;
            v.setSelected(true);
            selectButton.setEnabled(true);
            selectedTextView.setText(getResources().getString(R.string.Selected_file) + getString(R.string.colon) + selected.getPath());
        }
    }

    /**
     * Lists the storage roots: R.string.user_root_directory as "Internal storage", plus the
     * external storage directory as "SD card" when its path differs.
     */
    protected void displayRootDirectory()
    {
        paths = new ArrayList<>();
        list = new ArrayList<>();

        TreeMap<String, String> rootLocation = new TreeMap<>();
        File sd = new File(getString(R.string.user_root_directory));

        String path = Environment.getExternalStorageDirectory().getPath();
        if (!path.equals(sd.getPath()))
        {
            rootLocation.put("Internal storage", sd.getPath());
            rootLocation.put("SD card", path);
        } else
            rootLocation.put("Internal storage", sd.getPath());

        // With currentPath at "/", onListItemClick skips its row 0 and row 1 special cases, so
        // both roots open as ordinary folders.
        currentPath = "/";
        parentPath = currentPath;
        // values and entrySet follow the same sorted key order, so paths line up with rows;
        // "Internal storage" sorts before "SD card".
        paths.addAll(rootLocation.values());
        FileAdapter directoryList = new FileAdapter(list);
        for (Map.Entry<String, String> item : rootLocation.entrySet())
        {
            addItem(item.getKey(), R.drawable.folder);
        }
        directoryList.notifyDataSetChanged();

        setListAdapter(directoryList);
    }
}

/*
 * Shows the saved model folder paths in a single-choice list and lets the user add folders through
 * a FileBrowser activity or delete the selected one. A working copy is loaded from
 * ApplicationSettings into pathsList, and SettingsAdapter renders that same list. Each add or
 * delete goes through updatePaths, which saves the list, clears the selection and refreshes the
 * list view. save compares the stored paths string before and after writing and raises the rescan
 * flag when it changed. Pressing back stores that flag under the rescan key and closes the
 * activity.
 */
package com.lorverex.viewer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverex.viewer.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SettingsDialog extends ListActivity {
	
	/**
	 * Wraps pathsList itself rather than a copy, so list edits appear only after
	 * notifyDataSetChanged.
	 */
	private SettingsAdapter adapter;
	
	private List<String> pathsList;
	
	private Button addButton;
	
	private Button delButton;
	
	private ListView listView;
	
	/**
	 * Set together with selectedPosition in onListItemClick and cleared together in
	 * clearSelection, so a position of 0 or more implies a non-null view.
	 */
	private View selectedView;
	
	/**
	 * Once true it stays true for the life of the activity, even if a later save restores the old
	 * value.
	 */
	private boolean rescan = false;
	
	private int selectedPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.settingsDialog_title);
		setContentView(R.layout.settings_dialog_view);
		
		addButton = (Button)findViewById(R.id.add);
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addPresed();
			}
		});
		
		delButton = (Button)findViewById(R.id.del);
		delButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				removeSelectedItem();
			}
		});
		
		listView = (ListView)findViewById(android.R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// A separate list, so adding and removing paths does not change the list object returned
		// by ApplicationSettings until save writes it back.
		pathsList = new ArrayList<String>();
		List<String> data = ApplicationSettings.getModelPathsList();
		pathsList.addAll(data);
		
		adapter = new SettingsAdapter(pathsList);
		listView.setAdapter(adapter);
		
		TextView textView = (TextView)findViewById(android.R.id.empty);
		textView.setText(getString(R.string.empty_text) + Util.getExternalAppStorageFilesPath());
		setComponentsEnabled();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Deselects the previous row first, so only one row is ever marked as selected.
		clearSelection();
		
		selectedView = v;
		selectedView.setSelected(true);
		selectedView.postInvalidate();
		selectedPosition = position;
		
		setComponentsEnabled();
		// Re-runs getView, which paints the highlight colour on the row whose position equals
		// selectedPosition.
		adapter.notifyDataSetChanged();
	}
	
	private void setComponentsEnabled() {
		delButton.setEnabled(selectedPosition >= 0);
	}
	
	private void addPresed() {
		Intent intent = new Intent(this, FileBrowser.class);
		intent.putExtra("kido", true);
		
		// The browser starts at the last path in the list, for example "/sd/b" for ["/sd/a",
		// "/sd/b"], or at the app storage path when the list is empty.
		int count = pathsList.size();
		String defPath = Util.getExternalAppStorageFilesPath();
		if (count > 0) {
			defPath = pathsList.get(count - 1);
		}
		intent.putExtra("kmp", defPath);
		// onActivityResult does not check the request code, so any result that comes back with
		// RESULT_OK is handled as an added path.
		startActivityForResult(intent, 1);
	}
	
	private void removeSelectedItem() {
		if (selectedView != null && selectedPosition >= 0) {
			AlertDialog alertDialog = new AlertDialog.Builder(this)
			   .setMessage(R.string.del_pass_message)
			   .setTitle(R.string.path_label)
			   .setCancelable(false)
			   .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reads selectedPosition when Yes is pressed, not when the dialog was built.
					pathsList.remove(selectedPosition);
					updatePaths();
				}
			})
			   .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
			
			alertDialog.show();
		}
	}
	
	private void clearSelection() {
		// Depends on selectedView being non-null whenever selectedPosition is 0 or more.
		if (selectedPosition >= 0) {
			selectedView.setSelected(false);
			selectedView.postInvalidate();
			selectedView = null;
			selectedPosition = -1;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// A missing or rejected path is not added, but updatePaths still runs and clears the
			// selection.
			String path = data.getStringExtra("rfp");
			if (path != null && isChecked(path)) {
				pathsList.add(path);
			} 
			updatePaths();
		}
	}
	
	private void updatePaths() {
		save();
		
		clearSelection();
		setComponentsEnabled();
		adapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Returns true only when the path may be added at once. An exact match, ignoring case, or a
	 * path inside a listed folder shows a notice and returns false. Listed folders that lie inside
	 * the new path are gathered for mergePath.
	 */
	private boolean isChecked(final String path) {
		List<String> subFolders = new ArrayList<String>();
		for (final String p : pathsList) {
			if (p.equalsIgnoreCase(path)) {
				AlertDialog alertDialog = new AlertDialog.Builder(this)
				   .setMessage(R.string.path_already_exist_message)
				   .setTitle(R.string.path_label)
				   .setIcon(R.drawable.amclogo)
				   .setCancelable(false)
				   .setNeutralButton(R.string.close_alert, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
					})
				   .create();
				alertDialog.show();
				return false;
			} else if (path.startsWith(p + File.separator)) {
				AlertDialog alertDialog = new AlertDialog.Builder(this)
				   .setMessage(R.string.ignore_message)
				   .setTitle(R.string.path_label)
				   .setIcon(R.drawable.amclogo)
				   .setCancelable(false)
				   .setNeutralButton(R.string.close_alert, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				   .create();
				alertDialog.show();
				return false;
			} else if (p.startsWith(path + File.separator)) {
				subFolders.add(p);
			}
		}
		
		// With ["/sd/a/x", "/sd/a/y"] listed and "/sd/a" picked, both entries are passed to
		// mergePath.
		if (!subFolders.isEmpty()) {
			return mergePath(subFolders, path);
		}
		
		return true;
	}
	
	/**
	 * Always returns false, so onActivityResult never adds the path itself. Only the Yes handler
	 * removes the subfolders, adds the parent and saves. No leaves the list unchanged.
	 */
	private boolean mergePath(final List<String> subList, final String path) {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setMessage(R.string.merge_message)
		.setTitle(R.string.path_label)
		.setIcon(R.drawable.amclogo)
		.setCancelable(false)
		.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				removeSubFolders(subList);
				pathsList.add(path);
				updatePaths();
			}
		})
		   .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create();
		alertDialog.show();
		return false;
	}
	
	private void removeSubFolders(List<String> subList) {
		Iterator<String> iter = pathsList.iterator();
		while (iter.hasNext()) {
			String p = iter.next();
			if (subList.contains(p)) {
				iter.remove();
			}
		}
	}
	
	/**
	 * Reads the stored string before and after writing so that rescan is raised only when the
	 * stored value really changed.
	 */
	private void save() {
		String s1 = ApplicationSettings.getString(ApplicationSettings.CURRENT_MODEL_PATHS_KEY, "");
		ApplicationSettings.setModelPathsList(pathsList);
		String s2 = ApplicationSettings.getString(ApplicationSettings.CURRENT_MODEL_PATHS_KEY, "");
		if (!s1.equals(s2)) {
			rescan = true;
		}
	}
	
	@Override
	public void onBackPressed() {
		ApplicationSettings.setBoolean(getString(R.string.rescan_key), rescan);
		finish();
	}
	
	class SettingsAdapter extends BaseAdapter {
		
		private List<String> data;
		
		public SettingsAdapter(List<String> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(getBaseContext());
				row = inflater.inflate(R.layout.file_dialog_row, parent, false);
			}
			
			ImageView imageView = (ImageView)row.findViewById(R.id.fdrowimage);
			imageView.setImageResource(R.drawable.folder);
			
			TextView textView = (TextView)row.findViewById(R.id.fdrowtext);
			textView.setText(data.get(position));
			
			// Each bound row has its background set, so a recycled row never keeps an old
			// highlight.
			if (position == selectedPosition) {
				int selectionColor = getResources().getColor(R.color.SelectionColor);
				row.setBackgroundColor(selectionColor);
			} else {
				row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
			
			return row;
		}
		
	}

}

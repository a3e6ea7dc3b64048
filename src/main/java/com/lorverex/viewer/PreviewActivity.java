/*
 * Lists the model files found in the app's external storage as a grid, a simple list or a detailed
 * list, picked from a spinner in the action bar. On create it restores the stored view mode and
 * shows a startup info dialog, whose next action may offer Dropbox linking. Each resume checks
 * runtime permissions and all-files access, and starts a scan only when nothing is missing. A
 * ScanSDTask reports back through onScanResult, which sorts the files by name and calls
 * previewFragmentInit to swap a FragmentView into the frame and build the adapter for the current
 * mode. previewDataInit binds that adapter to the preview area, and header taps in sort reorder
 * listObject in place and rebuild the fragment.
 */
package com.lorverex.viewer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverex.viewer.components.DetailedListAdapter;
import com.lorverex.viewer.components.DropboxAdapter;
import com.lorverex.viewer.components.FragmentView;
import com.lorverex.viewer.components.ImageAdapter;
import com.lorverex.viewer.components.ModeView;
import com.lorverex.viewer.components.PromptMaker;
import com.lorverex.viewer.components.SimpleListAdapter;
import com.lorverex.viewer.components.StartupInfoDialog;
import com.lorverex.viewer.components.ViewModeAdapter;
import com.lorverex.viewer.model.ImageObject;
import com.lorverex.viewer.tasks.ScanSDTask;
import com.lorverex.viewer.util.Constants;
import com.lorverex.viewer.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Preview activity
 */
public class PreviewActivity extends MainActivity implements ScanSDTask.OnScanResult,
		AdapterView.OnItemSelectedListener {

	private static final String LOG_TAG = "PreviewActivity";
	/**
	 * Request code shared by requestPermissions and onRequestPermissionsResult; a result counts as
	 * a grant only with this code.
	 */
	private static final int PERMISSION_REQUEST_CODE = 0;
	/**
	 * Request code for the all-files access settings screen, checked again in onActivityResult.
	 */
	private static final int REQUEST_CODE_TO_MANAGE_FILES_API30 = 7;

	/**
	 * Created by previewFragmentInit for the current mode and bound by previewDataInit; it stays
	 * null until a non-empty list has been shown.
	 */
	private ListAdapter adapter;
	/**
	 * Null means no scan result yet, so the progress layout is shown; an empty list means the scan
	 * found nothing. Saved and restored with the instance state.
	 */
	private List<ImageObject> listObject;
	/**
	 * Numbered list of files that failed to load; it is cleared only by the dialog's OK button, so
	 * a pending error is saved and shown again after recreation.
	 */
	private String errorMessage;
	private AlertDialog aDialog;

	private Spinner mSpinner;
	private StartupInfoDialog startupInfoDialog;
	/**
	 * Kept so attemptDropboxProposal can tell a fresh start from a recreation.
	 */
	private Bundle savedInstanceState;

	// package name of Architecture app
	private final String ARCHITECTURE_PACKAGE = "com.lorverex.vr_architecture";

	/**
	 * Unlinked and cancelled in onStop while it is still running.
	 */
	private ScanSDTask scanSDTask = null;

	private AlertDialog dropboxNotLinkedPrompt = null;

	/**
	 * Index into ModeView.values(); it picks the fragment layout and the adapter type.
	 */
	private ModeView currentMode = ModeView.SLIDES;

	/**
	 * Tap counters, one per sort header; the parity sets the direction. The first tap on a header
	 * makes its count 1 (odd, descending), and the second makes it 2 (even, ascending).
	 */
	private int touchFileNameCount = 0;
	private int touchFileModifyCount = 0;
	private int touchFileTypeCount = 0;
	private int touchFileSizeCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// If the render activity was left stopped, it is launched again before this screen is
		// built.
		checkActivityPausedPrefference();
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		setContentView(R.layout.preview);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(false);

		ViewModeAdapter mSpinnerAdapter = new ViewModeAdapter(this);

		// The stored index must lie within ModeView.values(), or the lookup below throws.
		int modeNumber = ApplicationSettings.getInt("PREVIEW_MODE", 0);
		currentMode = ModeView.values()[modeNumber];
		mSpinner = new Spinner(this, null, android.R.attr.actionDropDownStyle);
		mSpinner.setAdapter(mSpinnerAdapter);
		mSpinner.setSelection(modeNumber);
		ab.setCustomView(mSpinner, new ActionBar.LayoutParams(Gravity.END));
		ab.setDisplayShowCustomEnabled(true);
		// The listener is attached from a posted runnable rather than right away; once attached,
		// every selection stores the mode and rebuilds the fragment.
		mSpinner.post(new Runnable() {
			public void run() {
				mSpinner.setOnItemSelectedListener(PreviewActivity.this);

			}
		});

		// The Dropbox offer runs only as the startup dialog's next action, so it follows that
		// dialog.
		attemptStartupInfo(savedInstanceState,
				new StartupInfoDialog.OnNextActionListener() {
					@Override
					public void onNextAction() {
						PreviewActivity.this.attemptDropboxProposal();
					}
				});

	}

	@Override
	protected void checkActivityPausedPrefference() {
		// A nonzero "RenderActivityStopped" value in the private "PREF" preferences launches
		// RenderActivity. The flag is not cleared here, so each call from onCreate and onResume
		// repeats the launch while it stays set.
		SharedPreferences shpref = getSharedPreferences("PREF", Context.MODE_PRIVATE);
		if (shpref.contains("RenderActivityStopped")
				&& shpref.getInt("RenderActivityStopped", 0) != 0) {
			Intent intent = new Intent(getApplicationContext(),
					RenderActivity.class);
			startActivity(intent);
		}
	}

	/*-
	 * on Permission request result
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only the first result is checked. A denial or an empty result finishes the activity. A
		// grant starts no scan here; scanning is left to onResume, which runs again once the
		// permission dialog closes.
		if (grantResults.length > 0 && requestCode == PERMISSION_REQUEST_CODE
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(this, "Permission Granted!", Toast.LENGTH_LONG)
					.show();
		} else {
			Toast.makeText(this, "Permission Denied!", Toast.LENGTH_LONG)
					.show();
			finish();
		}
	}

	/**
	 * 
	 * startScanning - Find all files with specified formats
	 */

	private void startScanning() {
		String sBgColor = ApplicationSettings
				.getString(getString(R.string.render_background));
		if (null != sBgColor) {
			// The setting must parse as an int, or parseInt throws NumberFormatException.
			jnilib.SetBackgroundColor(Integer.parseInt(sBgColor));
		}

		// A scan runs when there is no list yet or a rescan was requested. The flag is cleared at
		// once, so one request gives one scan.
		if (listObject == null
				|| ApplicationSettings.getBoolean(getString(R.string.rescan_key))) {

			// Clearing the list keeps the progress layout in place until onScanResult arrives,
			// even if the fragment is rebuilt meanwhile.
			listObject = null;
			ApplicationSettings.setBoolean(getString(R.string.rescan_key), false);

			Bundle args = new Bundle();
			FragmentView fragment = new FragmentView();
			args.putInt(getString(R.string.layout_key),
					R.layout.preview_progress_fragment);
			fragment.setArguments(args);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.frame, fragment);
			fragmentTransaction.commit();

			Bitmap ic_obj = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_obj);
			Bitmap ic_stl = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_stl);
			Bitmap ic_ply = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_ply);
			Bitmap ic_3ds = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_3ds);
			Bitmap ic_dwf = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_dwf);
			Bitmap ic_dxf = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_dxf);
			Bitmap ic_dwg = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_dwg);

			Map<String, Bitmap> fileIconsLocal = new HashMap<String, Bitmap>();
			// ThreeDM maps to a null icon, while every other listed format gets its bundled
			// bitmap.
			fileIconsLocal.put(Constants.FileFormat.ThreeDM.extension(), null);
			fileIconsLocal.put(Constants.FileFormat.OBJ.extension(), ic_obj);
			fileIconsLocal.put(Constants.FileFormat.STL.extension(), ic_stl);
			fileIconsLocal.put(Constants.FileFormat.PLY.extension(), ic_ply);
			fileIconsLocal.put(Constants.FileFormat.ThreeDS.extension(), ic_3ds);
			fileIconsLocal.put(Constants.FileFormat.DWF.extension(), ic_dwf);
			fileIconsLocal.put(Constants.FileFormat.DXF.extension(), ic_dxf);
			fileIconsLocal.put(Constants.FileFormat.DWG.extension(), ic_dwg);

			// The activity is passed both as the context and as the result callback; the scan root
			// is the app's external storage files path.
			scanSDTask = new ScanSDTask(this, fileIconsLocal, this);
			scanSDTask.execute(Util.getExternalAppStorageFilesPath(), "");

		} else {
			// The existing list is reused, so returning to the screen does not rescan.
			previewFragmentInit();
		}
	}

	/**
	 * 
	 * attemptDropboxProposal - Check that Dropbox is not linked and offer it
	 */

	private void attemptDropboxProposal() {
		// On a fresh start with remind-later on (the default is true), this session is marked for
		// reminding; a recreated activity keeps its earlier session flag.
		if (savedInstanceState == null
				&& ApplicationSettings
						.getBoolean("DropboxRemindLater", true)) {
			ApplicationSettings.setBoolean(
					"DROPBOX_REMIND_CURRENT_SESSION", true);

		}
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// The prompt needs an active or connecting network, an unlinked Dropbox and both reminder
		// flags true. Any earlier prompt is dismissed first, so only one is held.
		if (networkInfo != null
				&& networkInfo.isConnectedOrConnecting()
				&& !DropboxAdapter.getInstance().isLinked()
				&& ApplicationSettings
						.getBoolean("DropboxRemindLater", true)
				&& ApplicationSettings
						.getBoolean("DROPBOX_REMIND_CURRENT_SESSION")) {
			if (dropboxNotLinkedPrompt != null) {
				dropboxNotLinkedPrompt.dismiss();
			}
			dropboxNotLinkedPrompt = PromptMaker
					.makeDropboxNotLinkedPrompt(this);
		}
	}

	private void attemptStartupInfo(Bundle savedState,
			StartupInfoDialog.OnNextActionListener nextAction) {
		// The saved state is handed to the dialog, which is shown with the next action attached.
		startupInfoDialog = new StartupInfoDialog(this, savedState);
		startupInfoDialog.setTitle(getString(R.string.new_features));
		startupInfoDialog
				.setMessage(getString(R.string.hologram_mode_as_new_feature));
		startupInfoDialog.setNextAction(nextAction);
		startupInfoDialog.show(true);
	}

	public void sort(final View view) {
		// The tapped header's counter is bumped before sorting, so its new parity picks the
		// direction; other counters keep their parity. The fragment is rebuilt even when the list
		// is empty.
		if (!listObject.isEmpty()) {
			switch (view.getId()) {
			case R.id.label:
				++touchFileNameCount;
				break;
			case R.id.date:
				++touchFileModifyCount;
				break;
			case R.id.type:
				++touchFileTypeCount;
				break;
			case R.id.size:
				++touchFileSizeCount;
				break;
			}
			Collections.sort(listObject, new Comparator<ImageObject>() {
				@Override
				public int compare(final ImageObject object1,
						final ImageObject object2) {
					// The comparator switches on the same view id; an unmatched id returns 0, and
					// because Collections.sort is stable the order then stays unchanged.
					switch (view.getId()) {
					case R.id.label:
						if (touchFileNameCount % 2 == 0) {
							// Names are compared lower-cased, so "Box" and "arch" sort as "arch",
							// "box" in ascending order; equal names keep their earlier order.
							return object1
									.getFileName()
									.toLowerCase(Locale.getDefault())
									.compareTo(
											object2.getFileName().toLowerCase());
						} else {
							return object2
									.getFileName()
									.toLowerCase(Locale.getDefault())
									.compareTo(
											object1.getFileName().toLowerCase());
						}
					case R.id.date:
						if (touchFileModifyCount % 2 == 0) {
							// Boxing to Long gives compareTo for the primitive millisecond values.
							return ((Long) object1.getFileModify())
									.compareTo(object2.getFileModify());
						} else {
							return ((Long) object2.getFileModify())
									.compareTo(object1.getFileModify());
						}
					case R.id.type:
						if (touchFileTypeCount % 2 == 0) {
							return object1.getFileType().compareTo(
									object2.getFileType());
						} else {
							return object2.getFileType().compareTo(
									object1.getFileType());
						}
					case R.id.size:
						if (touchFileSizeCount % 2 == 0) {
							return ((Long) object1.getFileSize())
									.compareTo(object2.getFileSize());
						} else {
							return ((Long) object2.getFileSize())
									.compareTo(object1.getFileSize());
						}
					}

					return 0;
				}
			});
		}
		previewFragmentInit();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// listObject is cast to ArrayList, so it must be an ArrayList or null when state is saved.
		outState.putParcelableArrayList(getString(R.string.adapter_key),
				(ArrayList<ImageObject>) listObject);
		outState.putString(getString(R.string.errormsg_key), errorMessage);
		// The mode id is read back in onRestoreInstanceState as an index into ModeView.values().
		outState.putInt(getString(R.string.modeview_key), currentMode.getId());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// This runs after onCreate, so mSpinner already exists. The listener is taken off while
		// the restored position is set and is put back afterwards.
		super.onRestoreInstanceState(savedInstanceState);

		listObject = savedInstanceState
				.getParcelableArrayList(getString(R.string.adapter_key));
		errorMessage = savedInstanceState.getString(getString(R.string.errormsg_key));
		// A scan error that was not yet acknowledged is shown again.
		if (!Util.isStringEmpty(errorMessage)) {
			showADialog(errorMessage);
		}
		int modeNumber = savedInstanceState.getInt(getString(R.string.modeview_key),
				0);

		currentMode = ModeView.values()[modeNumber];
		mSpinner.setOnItemSelectedListener(null);
		mSpinner.setSelection(modeNumber);
		mSpinner.setOnItemSelectedListener(this);
	}

	private void showADialog(String error) {
		StringBuilder sb = new StringBuilder();
		sb.append(getResources().getString(R.string.NoLoaded)).append(" ")
				.append(getResources().getString(R.string.NoData));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(sb.toString());
		builder.setMessage(error);
		builder.setIcon(R.drawable.amclogo);
		// The dialog cannot be cancelled, so only OK clears errorMessage; it is not shown while
		// the activity is finishing.
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.OK),
				new AlertDialog.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						errorMessage = null;
					}
				});
		aDialog = builder.create();
		if (!isFinishing()) {
			aDialog.show();
		}
	}

	// for api 30 creating permission to manage files
	private void addPermissionToManageAllFilesAccessForAPI30() {
		// Below API 30 nothing happens. On API 30 and above, the system screen for this package's
		// all-files access opens only while access is missing, and its outcome arrives in
		// onActivityResult.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			Intent intent = new Intent(
					Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
			Uri uri = Uri.parse("package:" + getPackageName());
			intent.setData(uri);
			if (!hasAllFilesAccess()) {
				startActivityForResult(intent,
						REQUEST_CODE_TO_MANAGE_FILES_API30);
			}
		}
	}

	private boolean hasAllFilesAccess() {
		// Below API 30 this is always true. On API 30 and above, access counts only when the app
		// op mode is MODE_ALLOWED; a package that cannot be found is treated as granted.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
			try {
				return appOpsManager.unsafeCheckOpNoThrow(
						AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, this
								.getPackageManager().getApplicationInfo(
										this.getPackageName(), 0).uid,
						this.getPackageName()) == AppOpsManager.MODE_ALLOWED;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return true;
			}
		} else {
			return true;
		}
	}

	private boolean checkPermissions() {
		String permissions[] = new String[] { Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA };

		// Collects the runtime permissions not yet granted.
		List<String> listRequest = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			String data = permissions[i];
			int permissionStatus = ContextCompat.checkSelfPermission(this, data);
			if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
				Log.d(LOG_TAG, "Permission Needed: " + data);
				listRequest.add(data);
			} else if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
				Log.d(LOG_TAG, "Permission Granted!: " + data);
			} else {
				Log.e(LOG_TAG, "Permission Denied!: " + data);
			}
		}

		// All-files access is handled first. While it is missing, this pass opens the settings
		// screen and returns false without requesting runtime permissions; those are requested on
		// a later resume.
		if (!hasAllFilesAccess()) {
			addPermissionToManageAllFilesAccessForAPI30();
			return false;
		}

		if (!listRequest.isEmpty()) {
			String[] listPermissionsNeeded = listRequest
					.toArray(new String[listRequest.size()]);
			ActivityCompat.requestPermissions(this, listPermissionsNeeded,
					PERMISSION_REQUEST_CODE);
			return false;
		}

		// True only when all-files access and every listed permission are held.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// An intent flagged with finish_key closes the activity before any permission check or
		// scan.
		if (getIntent().getBooleanExtra(getString(R.string.finish_key), false)) {
			finish();
			return;
		}
		checkActivityPausedPrefference();

		// Each resume checks again, so a rescan request set elsewhere is picked up here.
		if (checkPermissions()) {
			startScanning();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled result from the all-files request matters: if access is still missing,
		// a toast is shown and the activity finishes. Other results are ignored.
		if (resultCode != RESULT_OK) {
			if (resultCode == RESULT_CANCELED) {
				if (requestCode == REQUEST_CODE_TO_MANAGE_FILES_API30) {
					if (!hasAllFilesAccess()) {
						Toast.makeText(
								this,
								getString(R.string.Scan_SDCard_permission),
								Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
		}
	}

	/**
	 * 
	 * onScanResult - Sorts the found files by name, shows them and reports
	 * the files that failed to load
	 * 
	 */

	@Override
	public void onScanResult(final List<ImageObject> listObject,
			final List<String> listError) {

		this.listObject = listObject;

		// Case-insensitive name sort, done before the fragment is built so the first display is
		// already ordered.
		Collections.sort(listObject, new Comparator<ImageObject>() {
			@Override
			public int compare(final ImageObject object1,
					final ImageObject object2) {

				return (object1.getFileName().toLowerCase().compareTo(object2
						.getFileName().toLowerCase()));
			}
		});
		previewFragmentInit();

		// Failures are numbered from 1; with errors "a" and "b" the message is "1.  a\n2.  b\n".
		int nError = listError.size();
		if (nError > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < nError; ++i) {
				String s = listError.get(i);
				sb.append(i + 1).append(".  ").append(s).append("\n");
			}
			errorMessage = sb.toString();
			showADialog(errorMessage);
		}
	}

	private void previewFragmentInit() {
		// The layout follows the list state: null shows progress, empty shows the empty layout,
		// and otherwise the mode picks a layout and a matching adapter. Only the last case creates
		// a new adapter.
		Fragment fragment = new FragmentView();
		Bundle args = new Bundle();
		if (listObject == null) {
			args.putInt(getString(R.string.layout_key),
					R.layout.preview_progress_fragment);
		} else if (listObject.isEmpty()) {
			args.putInt(getString(R.string.layout_key), R.layout.empty_preview_fragment);
		} else {
			switch (currentMode) {
			case SLIDES:
				args.putInt(getString(R.string.layout_key), R.layout.grid_fragment);
				adapter = new ImageAdapter(this, listObject);
				break;
			case LIST:
				args.putInt(getString(R.string.layout_key), R.layout.list_fragment);
				adapter = new SimpleListAdapter(this, listObject);
				break;
			case DETAIL:
				args.putInt(getString(R.string.layout_key),
						R.layout.detailed_list_fragment);
				adapter = new DetailedListAdapter(this, listObject);
				break;
			default:
				throw new IllegalArgumentException("Invalid current mode: "
						+ currentMode);
			}
		}
		fragment.setArguments(args);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.frame, fragment);
		fragmentTransaction.commit();
	}

	/**
	 * 
	 * previewDataInit - Binds the adapter to the preview area or shows the
	 * empty state text
	 */
	public void previewDataInit() {
		// With no preview view or no adapter, the empty-state text tells an empty folder apart
		// from a missing SD card.
		View previewView = findViewById(R.id.preview_area);
		if (previewView == null || adapter == null) {
			TextView view = (TextView) findViewById(R.id.gridEmptyView);
			if (view != null) {
				if (Util.isSdPresent()) {
					// empty dir
					view.setText(R.string.No_3DM_files);
				} else {
					view.setText(R.string.SDCard_is_not_detected);
				}
			}
		} else {
			// The SLIDES layout must hold a GridView and the other modes a ListView under
			// preview_area, or the cast fails.
			if (currentMode == ModeView.SLIDES)
				((GridView) previewView).setAdapter(adapter);
			else
				((ListView) previewView).setAdapter(adapter);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Before Honeycomb, the menu is cleared and inflated again each time it is prepared.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			menu.clear();
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.activity_main, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.help:

			startActivity(new Intent(this, HelpActivity.class));
			return true;
		case R.id.quit:
			quit();
			return true;
		case R.id.prefereces:

			startActivity(new Intent(this, PreferencesView.class));
			return true;
		case R.id.floor_recognition:
			// The floor recognition item launches a separate app by package name, or explains that
			// it is missing when no launch intent exists.
			Intent packageIntent = getPackageManager()
					.getLaunchIntentForPackage(ARCHITECTURE_PACKAGE);
			if (packageIntent != null) {
				startActivity(packageIntent);
			} else {
				showDialogAboutMissingArchitecture();
			}
			return true;
		case R.id.menu_about: {
			PromptMaker.makeAboutPrompt(this);
			return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void showDialogAboutMissingArchitecture() {
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout layoutGetMissingViewer = (LinearLayout) inflater.inflate(
				R.layout.missing_architecture_dialog, null);
		TextView message = (TextView) layoutGetMissingViewer
				.findViewById(R.id.missing_viewer_text);
		// LinkMovementMethod makes the links in the message text clickable.
		message.setMovementMethod(LinkMovementMethod.getInstance());
		AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false)
				.setView(layoutGetMissingViewer)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		quit();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A running scan is unlinked and cancelled with interruption. If it had started from a
		// null list, listObject stays null, so the next resume scans again.
		if (scanSDTask != null
				&& scanSDTask.getStatus() != AsyncTask.Status.FINISHED) {
			scanSDTask.unLink();
			scanSDTask.cancel(true);
		}
		if (aDialog != null && aDialog.isShowing()) {
			aDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// startupInfoDialog is always created in onCreate, so it is not null here.
		startupInfoDialog.close();
		if (dropboxNotLinkedPrompt != null && dropboxNotLinkedPrompt.isShowing()) {
			dropboxNotLinkedPrompt.dismiss();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The spinner position is used directly as the ModeView index and stored under
		// PREVIEW_MODE, which onCreate reads back.
		currentMode = ModeView.values()[position];
		ApplicationSettings.setInt("PREVIEW_MODE", position);
		previewFragmentInit();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

}

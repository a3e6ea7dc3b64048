/*
 * Hosts the interactive 3D model viewer: it picks a model path from saved state, stored
 * preferences, intent extras, a content or file URI, or an HTTP download, then stacks a background
 * view, an overlay layout with side menus and a radial menu, and a render view that loads the
 * model. Touches fan out to scale, rotate, move and tap detectors whose listeners forward deltas
 * to jnilib. Load and download callbacks drive one shared progress dialog and fall back to
 * prevModel or finish on failure. Screenshots are composited from requested render and background
 * frames in onFrameReceived, then saved to storage, uploaded, or both.
 */
package com.lorverex.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.almeros.android.multitouch.gesturedetectors.MoveGestureDetector;
import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;
import com.lorverex.viewer.arcmenu.lib.RayMenu;
import com.lorverex.viewer.components.BackgroundView;
import com.lorverex.viewer.components.DropboxAdapter;
import com.lorverex.viewer.components.FrameRequester;
import com.lorverex.viewer.components.PromptMaker;
import com.lorverex.viewer.components.RenderView;
import com.lorverex.viewer.components.RhinoRender;
import com.lorverex.viewer.components.SwitchableImageView;
import com.lorverex.viewer.event.RhinoDownloadFileObservarable;
import com.lorverex.viewer.event.SurfaceCreatorEvent;
import com.lorverex.viewer.event.SurfaceCreatorObservarable;
import com.lorverex.viewer.event.observers.RhinoDownloadFileObserver;
import com.lorverex.viewer.event.observers.SurfaceCreatorObserver;
import com.lorverex.viewer.sidenavigation.SideMenuProvider;
import com.lorverex.viewer.sidenavigation.SideNavigationItem;
import com.lorverex.viewer.sidenavigation.SideNavigationView;
import com.lorverex.viewer.tasks.CacheModelTask;
import com.lorverex.viewer.tasks.DownloadFilesTask;
import com.lorverex.viewer.tasks.UploadPictureTask;
import com.lorverex.viewer.util.Constants;
import com.lorverex.viewer.util.Constants.ActivityRequestCodes;
import com.lorverex.viewer.util.Constants.FileFormat.FileType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Implements the surface, download and frame observer interfaces so the render, download and
 * screenshot code can call back into this activity, often from a non-UI thread, which is why most
 * callbacks route UI work through runOnUiThread.
 */
public class RenderActivity extends MainActivity implements View.OnTouchListener, SurfaceCreatorObserver, RhinoDownloadFileObserver,
        CompoundButton.OnCheckedChangeListener, FrameRequester {
    /**
     * Radial menu icons; initRayMenu dispatches clicks by array index (0 pan, 1 center of
     * rotation, 2 cache, 3 screenshot), so reordering this array changes which action each icon
     * runs.
     */
    private static final int[] ITEM_DRAWABLES = {R.drawable.ic_pan_mode, R.drawable.ic_center_of_rotation, R.drawable.ic_cache_model,
            R.drawable.ic_screenshot};

    private final static String LOG_TAG = "RenderActivity";

    /**
     * Authority matched against a content URI in onCreate; only URIs with this authority are
     * resolved through a cursor query.
     */
    private static final String DOWNLOADS = "downloads";
    /**
     * Ids for the two menu items added in onCreateOptionsMenu, matched again in
     * onOptionsItemSelected; the offset keeps them apart from each other.
     */
    static final int VIEWS_ID = Menu.FIRST;
    static final int LAYERS_ID = Menu.FIRST + 1;
     
    private RenderView glView;
    private String modelPath;
    /**
     * Model shown before the last file-browser pick; error dialogs and surface-cancel fall back to
     * it, and when it is null they finish the activity instead.
     */
    private String prevModel;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private RotateGestureDetector rotationDetector;
    private MoveGestureDetector movementDetector;
    /**
     * Move detector used while DrawingMode is on; its listener turns every drag, even with one
     * finger, into navigation rather than rotation.
     */
    private MoveGestureDetector movementDetectorDM;
    /**
     * Shared between the download spinner and the model-loading spinner; setViewWithModel replaces
     * it, so callbacks always act on the most recent dialog.
     */
    private ProgressDialog mProgressDialog;
    /**
     * True from setViewWithModel until onSuccessOpen or onFaultOpen; onResume reshows the progress
     * dialog while it is set, because onStop dismisses it.
     */
    private boolean isModelLoading = false;
    
    private SideNavigationView layerNavigationView;
    private SideNavigationView viewsNavigationView;
    
    private MenuItem layerItem;
    private MenuItem viewMenuItem;
    private BackgroundView backView;
     
    private AlertDialog mPictureSettingsDialog;
    /**
     * Guards requestFrames against repeated requests until onFrameReceived has composed a
     * screenshot and reset it.
     */
    boolean framesRequested = false;
    /**
     * Frames from the two views arrive separately through onFrameReceived and are held here until
     * both needed frames are present.
     */
    Bitmap backgroundFrame = null;
    Bitmap renderFrame = null;
    
    /**
     * Pan mode flag, toggled by the first radial menu item and mirrored into jnilib; it chooses
     * which move detector onTouch feeds.
     */
    private boolean DrawingMode = false;
    /**
     * Set by the second radial menu item; the next touch-down tries to place the rotation center
     * and clears it when jnilib reports success.
     */
    private boolean RotateCenterMode = false;
    private AlertDialog mAlertDialog;
    private int actionBarHeight; 
    @Override
	public void onCreate(Bundle icicle) {
        // The overlay window feature has to be requested before super.onCreate sets up the window,
        // so this call stays first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY); 
        super.onCreate(icicle);
        // Pushes the initial pan flag (off) into jnilib so the native side matches DrawingMode
        // from the start.
        jnilib.SetDrawingMode(DrawingMode);
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        gestureDetector = new GestureDetector(this, new GestureDetectorListener());
        rotationDetector = new RotateGestureDetector(this, new RotateListener());
        movementDetector = new MoveGestureDetector(this, new MoveListener());
        movementDetectorDM = new MoveGestureDetector(this, new MoveListenerDM());
          
        // A restored bundle takes priority: the saved path is reopened and the preference and
        // intent checks below are skipped.
        if (icicle != null) {
            modelPath = icicle.getString(getString(R.string.modelPath_key));
            if (modelPath != null)
                setViewWithModel();
            return;
        }
        
        // Reads a path stored by onSaveInstanceState before clearing the flag, so the order of
        // these two calls matters; reversed, the stored path would be dropped.
        checkActivityPausedPrefference();
        setActivityPausedPrefference(false);
 
        if (modelPath != null) {
            setViewWithModel();
            return;
        }
        
        // Default path is only a starting value; extras or intent data below overwrite it.
        modelPath = getString(R.string.default_path);
        Intent startIntent = getIntent();
        
        if (startIntent.getExtras() != null && startIntent.getExtras().getString(getString(R.string.modelPath_key)) != null) {
            modelPath = startIntent.getExtras().getString(getString(R.string.modelPath_key));
            setViewWithModel();
        } else if (startIntent.getData() != null) {
            Uri intentUri = startIntent.getData();
            String scheme = intentUri.getScheme();
            String auth = intentUri.getAuthority();
            // A downloads content URI is resolved through a query, and the path is taken from
            // column index 2 of the first row; other URIs use their path directly.
            if (scheme.equals(ContentResolver.SCHEME_CONTENT) && auth.equals(DOWNLOADS)) {
                Cursor cursor = getContentResolver().query(intentUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    modelPath = cursor.getString(2);
                }
                if (cursor != null)
                    cursor.close();
            } else {
                modelPath = startIntent.getData().getPath();
            } 
            // For HTTP or HTTPS the path taken above is not opened; the file is downloaded first
            // and onDownloadSuccess opens it.
            if (getString(R.string.http).equals(scheme) || getString(R.string.https).equals(scheme)) {
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
 
                try {
                    String url = startIntent.getDataString();
                    String f = URLDecoder.decode(url, getString(R.string.utf));
                    // The file name is the part after the last slash of the decoded URL, so a URL
                    // ending in "a%20b" is saved as "a b" in the public Downloads directory.
                    String fn = f.substring(f.lastIndexOf('/') + 1, f.length());
                    String fullFileName = path + "/" + fn;
                    final DownloadFilesTask downloadtask = new DownloadFilesTask(this);
                    mProgressDialog = new ProgressDialog(this);

                    mProgressDialog.setMessage(getResources().getString(R.string.model_is_loading));
                    mProgressDialog.setIcon(R.drawable.amclogo);
                    mProgressDialog.setIndeterminate(false);
                    mProgressDialog.setMax(100);
                    mProgressDialog.setCancelable(false);
                    // The dialog cannot be cancelled by back or touch, so the Cancel button is the
                    // only way to stop the download, and it also finishes the activity.
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                    mProgressDialog.setButton(Dialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                downloadtask.cancel(true);
                                onDownloadCancel();
                            }
                        });
                    mProgressDialog.show(); 

                    // The observer is registered before the task starts so progress, success,
                    // fault and cancel callbacks reach this activity.
                    RhinoDownloadFileObservarable.getInstance().addObserver(this);
                    downloadtask.execute(url, fullFileName);

                    // A placeholder layout is shown while downloading; backView stays null, which
                    // onResume checks.
                    setContentView(R.layout.model_download_background);

                } catch (UnsupportedEncodingException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            } else {
                setViewWithModel();
            }
        }
    }
    
    @Override
	protected void setActivityPausedPrefference(boolean isPaused) {
        // Stores a paused flag (1 or 0) and the model path under private preferences; on clear the
        // path is written as null, which SharedPreferences treats as removing the key.
        SharedPreferences sp = getSharedPreferences("PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        
        ed.putInt("RenderActivityStopped", isPaused? 1 : 0);
        ed.putString("ModelPath", isPaused?  modelPath : null);
        ed.apply();
    }

    @Override
	protected void checkActivityPausedPrefference() {
        SharedPreferences sp = getSharedPreferences("PREF", Context.MODE_PRIVATE);
        // The path is restored only when the stored flag is nonzero, so a cleared flag leaves
        // modelPath unchanged.
        if (sp.contains("RenderActivityStopped") && sp.getInt("RenderActivityStopped", 0) != 0)
            modelPath = sp.getString("ModelPath", null); 
    }
    
    private void requestFrames() {
        // The background frame is requested only when the background view is visible;
        // onFrameReceived then waits only for the render frame.
        if (!framesRequested) {
            if (backView.getVisibility() == View.VISIBLE)
                backView.requestFrame(RenderActivity.this);
            glView.requestFrame(RenderActivity.this);
        }
        // Set even when already set, so further taps do nothing until a screenshot completes.
        framesRequested = true;
    }
    
    
    @Override
    public void onFrameReceived(Bitmap frame, int sender) {
        
        // Each call stores one frame by sender; composing waits until the render frame exists and,
        // when the background is visible, the background frame too.
        if (sender == RhinoRender.RENDER_FRAME_SENDER)
            renderFrame = frame;
        else if (sender == BackgroundView.BACKGROUND_FRAME_SENDER)
            backgroundFrame = frame;
         
        if (renderFrame != null) {
            if (backView.getVisibility() != View.VISIBLE || backgroundFrame != null) {
                Bitmap bitmap;
                // The base bitmap is a mutable copy because Canvas needs a mutable bitmap; the
                // background is the base when visible, otherwise the render frame alone.
                if (backView.getVisibility() == View.VISIBLE && backgroundFrame != null)
                    bitmap = backgroundFrame.copy(Bitmap.Config.ARGB_8888, true);                    
                else
                    bitmap = renderFrame.copy(Bitmap.Config.ARGB_8888, true);
         
                Canvas canvas = new Canvas(bitmap);
                // The render frame is centered on the background; with a 1080x1920 background and
                // a 1000x1800 render frame the offsets are 40 and 60.
                if (backgroundFrame != null) {
                    canvas.drawBitmap(backgroundFrame, 0, 0, null);  
                    // TODO check for memory leaks!
                    canvas.drawBitmap(renderFrame, (backgroundFrame.getWidth() - renderFrame.getWidth()) / 2, (backgroundFrame.getHeight() - renderFrame.getHeight()) / 2, null);
                }
                
                try {
                    // File names come from the current time in milliseconds, so a value of 42
                    // yields 42.jpg, and both destinations below reuse the same name.
                    String picName = "" + System.currentTimeMillis() + ".jpg";
                    
                    // The SD and upload branches are independent; when both settings are on, the
                    // same image is written to both.
                    if (ApplicationSettings.getBoolean("SaveToSdCard")) {
                        String defaultSD = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
                        String screenshotPath = ApplicationSettings.getString("SdCardPictureLocation", defaultSD);
                        
                        File screenshotDirectory = new File(screenshotPath);
                        if (!screenshotDirectory.exists())
                            screenshotDirectory.mkdirs();
                        
                        final String filePath;
                        
                        // Joins directory and file name with exactly one slash whether or not the
                        // stored location ends with one.
                        if (screenshotPath.endsWith("/"))
                            filePath = screenshotPath + picName;
                        else
                            filePath = screenshotPath + "/" + picName;
                        
                        FileOutputStream fos = new FileOutputStream(filePath);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                        
                        // The toast is posted to the UI thread since frame callbacks may run
                        // elsewhere.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RenderActivity.this, "Screenshot was successfully saved in SD card at " + filePath, Toast.LENGTH_LONG).show();
                            }
                        });
                    } 
                    
                    if (ApplicationSettings.getBoolean("SaveToDropbox")) {
                        ConnectivityManager ConnectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo netInfo = ConnectMgr.getActiveNetworkInfo();
                        
                        // Without an active or connecting network the upload is skipped and only a
                        // toast is shown; the SD copy above is unaffected.
                        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                            // The JPEG goes to the app's own files directory, where the File below
                            // refers to it for the upload task.
                            FileOutputStream picOut = this.openFileOutput(picName, Context.MODE_PRIVATE);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, picOut);        
                            picOut.close();
                            
                            File picture = new File(this.getFilesDir(), picName);
                            String dropboxLocation = ApplicationSettings.getString("DropboxPictureLocation", DropboxAdapter.getPhotoDir());
                            // The remote folder always gets a trailing slash so the upload task
                            // can append the file name.
                            if (!dropboxLocation.endsWith("/"))
                                dropboxLocation += "/";
                            
                            new UploadPictureTask(this, dropboxLocation, picture).execute();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(RenderActivity.this, "Could not connect to Dropbox! "
                                            + "Please, check your Internet connection!", 
                                            Toast.LENGTH_LONG).show();
                                    
                                }
                            });
                        }
                    }
                    
                } catch (FileNotFoundException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
                
                // Clearing both frames and the request flag lets the next screenshot start fresh;
                // this only happens after a composed image, even if saving threw.
                renderFrame = null;
                backgroundFrame = null;
                
                framesRequested = false;
            }
        }
         
    }
    
    private void promptForScreenshotSettings() {
        // The prompt's positive button gets settingsOkListener in place of its default handling,
        // so the dialog closes only when that listener dismisses it.
        mPictureSettingsDialog = PromptMaker.makePictureSettingsPrompt(RenderActivity.this);
        mPictureSettingsDialog.setMessage("Please, use one of the options below to save a screenshot. You can always change these settings in 'Preferences'");  
        Button ok_mPictureSettingsDialog = mPictureSettingsDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ok_mPictureSettingsDialog.setOnClickListener(settingsOkListener);
    }
    
    private View.OnClickListener settingsOkListener = new View.OnClickListener() {
         
        public void onClick(View v) {
            // Choosing upload without a linked account keeps the dialog open and stores nothing.
            if (ApplicationSettings.getBoolean("dboxChecked", false) 
                    && !DropboxAdapter.getInstance().isLinked()) {
                Toast.makeText(RenderActivity.this, 
                        getResources().getString(R.string.link_first), 
                        Toast.LENGTH_LONG).show();
            } else {
                // The dialog checkbox states are copied into the persistent flags that the
                // screenshot menu item and onFrameReceived read.
                ApplicationSettings.setBoolean("SaveToSdCard", ApplicationSettings.getBoolean("sdChecked", false));
                ApplicationSettings.setBoolean("SaveToDropbox", ApplicationSettings.getBoolean("dboxChecked", false));
                        
                // With neither option chosen the dialog stays open; otherwise the screenshot is
                // taken right away and the dialog closes.
                if (!ApplicationSettings.getBoolean("dboxChecked", false) 
                        && !ApplicationSettings.getBoolean("sdChecked", false))
                    Toast.makeText(RenderActivity.this, "You have to select something or press cancel!", Toast.LENGTH_LONG).show();
                else {
                    requestFrames();
                    mPictureSettingsDialog.dismiss();
                }
            }
        }
    };

    private void setViewWithModel() {
        // Builds the whole render screen from modelPath; called on first open, after downloads,
        // after file-browser picks and when reverting to prevModel.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setTitle(modelPath);
        isModelLoading = true;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's action bar size to pixels when the attribute exists; otherwise
        // actionBarHeight keeps its previous value.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data,getResources().getDisplayMetrics());
        }
        RelativeLayout playOverlay = new RelativeLayout(this);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(Gravity.END);
        actionBar.setCustomView(playOverlay, params);
        actionBar.setDisplayShowCustomEnabled(true);

        backView = new BackgroundView(getApplication());
        // The background view becomes the content root; setSupportingViews then adds the overlay
        // layout on top, and the render view goes inside its layinside container.
        setContentView(backView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        glView = new RenderView(getApplication(), modelPath);
        // Keeping the EGL context across pauses lets the loaded model survive onPause and onResume
        // without reloading.
        glView.setPreserveEGLContextOnPause(true);
        setSupportingViews();
        final RelativeLayout inside = (RelativeLayout) findViewById(R.id.layinside);

        inside.addView(glView);
        glView.setOnTouchListener(this); 
        
        if (!isFinishing()) {
            // Any earlier dialog, such as the download spinner, is dismissed before a new one
            // replaces the field.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }   
        final SurfaceCreatorObservarable scobs = SurfaceCreatorObservarable.getInstance();
        // Clearing the observable first leaves this activity as its only observer, so events from
        // an earlier load do not reach stale listeners.
        scobs.clear();
        scobs.addObserver(this);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.model_is_opening));
        mProgressDialog.setCancelable(false); 
        mProgressDialog.setIcon(R.drawable.amclogo);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The placeholder listener only makes the neutral button appear; its real handler is
        // attached after show below.
        mProgressDialog.setButton(Dialog.BUTTON_NEUTRAL, getResources().getString(R.string.cancel), 
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //do nothing
                }
            });
        if (!isFinishing()) {
              // show has to come first because getButton returns null until the dialog is shown;
              // replacing the button's click listener also stops it from dismissing the dialog, so
              // cancelling only changes the message, stops the mesh load and disables the button.
              mProgressDialog.show();
              final Button dialogBtn = mProgressDialog.getButton(Dialog.BUTTON_NEUTRAL);
              dialogBtn.setOnClickListener(new View.OnClickListener() {    
                  public void onClick(View v) {
                      mProgressDialog.setMessage(getString(R.string.cancelation));
                      mProgressDialog.setIcon(R.drawable.amclogo);
                      jnilib.StopMeshLoad();
                      dialogBtn.setEnabled(false);
                  }
              });
          }

    }

    @Override
    public void onReadyToDisplay() {

        // Loading callbacks can arrive off the UI thread, so the dismiss is posted to it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mProgressDialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Clears the stored paused state so a later start does not reopen this model, then returns
        // to the preview screen.
        setActivityPausedPrefference(false);
        Intent backIntent = new Intent(this, PreviewActivity.class);
        startActivity(backIntent);
        finish();
    }

    @Override
    public void onBadAlloc() {
        finish();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(RenderActivity.this, 
                               getResources().getString(R.string.Not_enough_memory), 
                               Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onFault() {
        finish();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(RenderActivity.this, 
                               getResources().getString(R.string.model_broken), Toast.LENGTH_LONG)
                     .show();
            }
        });
    }
    
    @Override
    public void onSuccessOpen() {
        // Loading is done, so onResume no longer reshows the dialog; the dialog stays open with a
        // new message and a hidden cancel button until onReadyToDisplay.
        this.isModelLoading = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (!isFinishing()) {
          runOnUiThread(new Runnable() {
              public void run() {
                  mProgressDialog.setMessage(getResources().getString(R.string.model_is_preparing));
                  mProgressDialog.setIcon(R.drawable.amclogo);
                  final Button dialogBtn = mProgressDialog.getButton(Dialog.BUTTON_NEUTRAL);
                  dialogBtn.setVisibility(View.INVISIBLE);
              }
          });
        } 
        boolean needLayers = false;
        try {
            // The layer menu is filled only when the provider reports layers; an exception leaves
            // needLayers false and hides the Layers item, which requires onCreateOptionsMenu to
            // have set layerItem.
            Object[] layers = jnilib.GetLayers();
            SideMenuProvider menuProvider = new SideMenuProvider();
            needLayers = menuProvider.setDataForLayersMenu(layers);
           
            if (needLayers) {
                
                layerNavigationView.fillMenuFromProvider(menuProvider);
     
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        if (!needLayers) {
            layerItem.setVisible(false);
        }
        // The views menu is always filled, even when loading its data threw, so it shows whatever
        // the provider holds.
        SideMenuProvider provider = new SideMenuProvider();
        try {
            provider.setDataForViewsMenu();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        
        viewsNavigationView.fillMenuFromProvider(provider);
        
        ShowStartupDialog();
    }
    
    private void ShowStartupDialog(){
        // Skips everything when both do-not-show flags are set; otherwise shows the pan hint first
        // and the rotation hint after Next, or only the one still enabled.
        if (!(ApplicationSettings.getBoolean("DONT_SHOW_DLG_AGAIN_ON_STARTUP_PAN")
         && ApplicationSettings.getBoolean("DONT_SHOW_DLG_AGAIN_ON_STARTUP_ROTATE"))) {
        runOnUiThread(new Runnable() {
            public void run() {
                final CheckBox PanCheckBox = new CheckBox(RenderActivity.this);
                PanCheckBox.setText("Do not show this message again.");
                PanCheckBox.setId(R.id.PanCheckBoxId);
                final CheckBox RotateCheckBox = new CheckBox(RenderActivity.this);
                RotateCheckBox.setText("Do not show this message again.");
                RotateCheckBox.setId(R.id.RotateCheckBoxId);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(RenderActivity.this);
                builder
                .setTitle(" Center of rotation")
                .setMessage(
                        "This button allows user to set the new Center of Rotation.")
                .setIcon(R.drawable.ic_center_of_rotation)
                .setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.OK),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      // Both buttons store the checkbox state, so dismissing either way respects
                      // "do not show again".
                      ApplicationSettings.setBoolean("DONT_SHOW_DLG_AGAIN_ON_STARTUP_ROTATE", RotateCheckBox.isChecked());
                    }
                })
                .setPositiveButton(getResources().getString(R.string.Close),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ApplicationSettings.setBoolean("DONT_SHOW_DLG_AGAIN_ON_STARTUP_ROTATE", RotateCheckBox.isChecked());
                    }
                });
                // create alert dialog
                final AlertDialog alert2 = builder.create();
                alert2.setView(RotateCheckBox);
         
                AlertDialog.Builder builder2 = new AlertDialog.Builder(RenderActivity.this);
                builder2
                .setTitle(" Pan")
                .setMessage(
                        "This button allows user to view a model in 2d mode.")
                .setIcon(R.drawable.ic_pan_mode)
                .setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.Next),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ApplicationSettings.setBoolean("DONT_SHOW_DLG_AGAIN_ON_STARTUP_PAN", PanCheckBox.isChecked());
                        
                        // Next chains to the rotation hint unless that hint was already switched
                        // off.
                        if(!ApplicationSettings.getBoolean("DONT_SHOW_DLG_AGAIN_ON_STARTUP_ROTATE")){ 
                            alert2.show();
                        }
                    }
                })
                .setPositiveButton(getResources().getString(R.string.Close),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ApplicationSettings.setBoolean("DONT_SHOW_DLG_AGAIN_ON_STARTUP_PAN", PanCheckBox.isChecked());
                    }
                });
                // create alert dialog
                final AlertDialog alert = builder2.create();
                alert.setView(PanCheckBox);
        
                // show alert dialog
                if( !ApplicationSettings.getBoolean("DONT_SHOW_DLG_AGAIN_ON_STARTUP_PAN")){
                    alert.show();
                }else
                  {
                    if( !ApplicationSettings.getBoolean("DONT_SHOW_DLG_AGAIN_ON_STARTUP_ROTATE")){
                        alert2.show();
                    }
                  }
                  
            }
        });
        }
    }

    /**
     * A corrupted file and a model without render meshes each get their own message; anything
     * else gets the generic description. The last two append the model path on a new line. The
     * dialog's button reverts to prevModel or finishes.
     */
    public void onFaultOpen(final int errorCode) {
        // Clears the loading flag so onResume does not reshow the spinner, which is dismissed
        // before the error dialog appears.
        this.isModelLoading = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (!isFinishing())
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mProgressDialog.dismiss();

                    if (errorCode == SurfaceCreatorEvent.FAULT_EVENT_TYPE_CORRUPTED_FILE) {
                        mAlertDialog = createAlertDialog(getResources().getString(R.string.error_corrupted_file),
                                                         getResources().getString(R.string.ok));
                    }
                    else if (errorCode == SurfaceCreatorEvent.FAULT_EVENT_TYPE_NO_RENDER_MESHES) {
                        mAlertDialog = createAlertDialog(getResources().getString(R.string.error_no_render_meshes)
                                                                 + getString(R.string.backslash_n)
                                                                 + modelPath, getResources().getString(R.string.close_alert));
                    } else {
                        mAlertDialog = createAlertDialog(getResources().getString(R.string.error_description)
                                                                 + getString(R.string.backslash_n)
                                                                 + modelPath, getResources().getString(R.string.close_alert));
                    }
                    mAlertDialog.show();
                }
            });
    }

    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        
        // The ternary feeds only one move detector per event, picked by pan mode.
        boolean isWasMoved = DrawingMode?movementDetectorDM.onTouchEvent(event):movementDetector.onTouchEvent(event);
        // The non-short-circuit | gives both the scale and rotation detectors every event; with ||
        // the rotation detector would miss events whenever scaling reported true.
        boolean isWasRotatedOrScaled = scaleDetector.onTouchEvent(event) | rotationDetector.onTouchEvent(event);
        boolean isWasTouched = gestureDetector.onTouchEvent(event);
        
        // Any handled gesture clears the highlighted predefined view, because the camera no longer
        // matches it.
        if (isWasMoved | isWasRotatedOrScaled| isWasTouched) {
            viewsNavigationView.clearPredefinedViewSelection();
        }
        
        // Always consumes the event so the render view keeps receiving the rest of the gesture.
        return true;
    }
    
    

    @Override
    protected void onPause() {
        super.onPause();
        if (glView!=null) {
            // Forwards the pause to the render view when it exists; it is null while a download is
            // still running.
            glView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Open dialogs are dismissed before finish so no dialog window outlives the activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the stored paused state each time the activity comes back to the foreground.
        setActivityPausedPrefference(false);
        if (glView!=null) {
            glView.onResume();
        }
        
        if (this.isModelLoading) {
            // Reshows the spinner dismissed by onStop while the model is still loading.
            mProgressDialog.show();
        }
        jnilib.SetHologramMode(false);
        // After returning from account linking started from the settings dialog, the one-shot flag
        // is removed and the screenshot settings prompt is built again.
        if (DropboxAdapter.getInstance().isLinked()
            && ApplicationSettings.getBoolean("authFromDialog", false)) {
            ApplicationSettings.remove("authFromDialog");
            mPictureSettingsDialog = PromptMaker.makePictureSettingsPrompt(RenderActivity.this);
            mPictureSettingsDialog.setMessage("Please, use one of options below to save a screenshot. You can always change these settings in 'Preferences'");
            Button ok = mPictureSettingsDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            ok.setOnClickListener(settingsOkListener);
        }

        // No model view yet (e.g. while a model is being downloaded)
        if (backView == null) {
            return;
        }

        // Unknown or missing modes fall to the last branch, which also writes COLOR back so the
        // stored setting is normalized.
        int backgroundMode = ApplicationSettings.getInt("BackgroundMode", Constants.BackgroundMode.COLOR.ordinal());
        if (backgroundMode == Constants.BackgroundMode.PICTURE.ordinal()) {
            String backPath = ApplicationSettings.getString("BackgroundPicturePath", "");
            // An empty or missing picture path downgrades the stored mode to COLOR and hides the
            // background view, so later resumes skip the file check.
            if (!"".equals(backPath)) {
                File backPic = new File(backPath);
                if (backPic.exists()) {
                    jnilib.SetBackgroundColor(9);
                    backView.setVisibility(View.VISIBLE);
                    backView.showBackground(false);
                } else {
                    jnilib.SetBackgroundColor(0);
                    ApplicationSettings.setInt("BackgroundMode", Constants.BackgroundMode.COLOR.ordinal());
                    backView.setVisibility(View.INVISIBLE); 
                }
            } else {
                jnilib.SetBackgroundColor(0);
                ApplicationSettings.setInt("BackgroundMode", Constants.BackgroundMode.COLOR.ordinal());
                backView.setVisibility(View.INVISIBLE);
            }
        } else if (backgroundMode == Constants.BackgroundMode.CAMERA.ordinal()){
            jnilib.SetBackgroundColor(9);
            backView.setVisibility(View.VISIBLE);
            backView.showBackground(true);
        } else {
            ApplicationSettings.setInt("BackgroundMode", Constants.BackgroundMode.COLOR.ordinal());
            backView.setVisibility(View.INVISIBLE); 
        }
    }

    @Override
    public void onDownloadSuccess(String pathToModel) {
        // Opens the downloaded file through the same path as any other model.
        mProgressDialog.dismiss();
        modelPath = pathToModel;
        setViewWithModel();
    }

    @Override
    public void onDownloadFault(String errorMessage) {
        mProgressDialog.dismiss();
        // Download failures show the model error dialog, whose button reverts to prevModel or
        // finishes.
        mAlertDialog = createAlertDialog(errorMessage, getResources().getString(R.string.close_alert));
        mAlertDialog.show();
    }

    @Override
    public void onDownloadProgress(String message) {
        mProgressDialog.setMessage(message);
    }

    @Override
    public void onDownloadCancel() {
        // Used by the download dialog's Cancel button and by the task's cancel callback; both
        // close the activity.
        mProgressDialog.dismiss();
        finish();
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_render, menu);
                 
        // Keeps a reference so onSuccessOpen can hide Layers when the model has none.
        layerItem = menu.add(Menu.NONE, LAYERS_ID, Menu.NONE, "Layers");
        layerItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        viewMenuItem = menu.add(Menu.NONE, VIEWS_ID, Menu.NONE, "Views");
        viewMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
    
    private void initRayMenu(RayMenu menu) {
        final int itemCount = ITEM_DRAWABLES.length;
        for (int i = 0; i < itemCount; i++) {
            // Each item gets its own final position so the shared switch below can tell which icon
            // was clicked.
            final SwitchableImageView item = new SwitchableImageView(this);
            item.setImageResource(ITEM_DRAWABLES[i]);
    
            final int position = i;
            menu.addItem(item, new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    switch (position) {
                        case 0: //Pan
                            // The toggle is mirrored to jnilib and to the icon's background state,
                            // so all three stay in step.
                            DrawingMode = !DrawingMode;
                            Toast.makeText(RenderActivity.this, (DrawingMode?"Pan On":"Pan Off"), Toast.LENGTH_SHORT).show();
                            jnilib.SetDrawingMode(DrawingMode);
                            item.setBackgroundState(DrawingMode);
                            break;

                        case 1: //Center of rotation
                           RotateCenterMode = !RotateCenterMode;
                           jnilib.SetRotateCenterMode(RotateCenterMode);
                           Toast.makeText(RenderActivity.this, "Rotate Center Mode ", Toast.LENGTH_SHORT).show();
                           item.setBackgroundState(RotateCenterMode);
                            break;
                            
                        case 2: // Cache Model
                                CacheModel();
                            break;
                            
                        case 3: // Screenshot
                            
                            // When either save option is already set the screenshot starts at
                            // once; otherwise the settings prompt is shown first and its OK button
                            // starts it.
                            if (ApplicationSettings.getBoolean("SaveToSdCard")
                                    || ApplicationSettings.getBoolean("SaveToDropbox")) {
                                
                                requestFrames();
                            
                            } else {
                                promptForScreenshotSettings();
                            } 
                            
                            break;                            
                    }
                }
            });
        }
 
    }
    
    private void setSupportingViews() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated overlay is added above the background view, and the side menus and radial
        // menu are looked up from it, so this must run after setContentView.
        RelativeLayout renderLayout = (RelativeLayout) inflater.inflate(R.layout.render_layout, null);
        addContentView(renderLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); 
        layerNavigationView = (SideNavigationView) findViewById(R.id.layers_navigation_view);
        layerNavigationView.setPadding(0, 0 , 0, 0);
        // Each side menu is its own click callback, so item clicks stay inside the menu view.
        layerNavigationView.setMenuClickCallback(layerNavigationView);
        viewsNavigationView = (SideNavigationView) findViewById(R.id.views_navigation_view);
        viewsNavigationView.setPadding(0, 0 , 0, 0);
        viewsNavigationView.setMenuClickCallback(viewsNavigationView);
        RayMenu rayMenu = (RayMenu) findViewById(R.id.ray_menu);
        initRayMenu(rayMenu);    
    }    
    public void CacheModel() {
        CacheModelTask task = new CacheModelTask(RenderActivity.this);
        task.execute();
    }
    
    public void  CleanCache() {
        // Only files directly inside the cache folder are deleted; File.delete fails on non-empty
        // subdirectories, and a missing folder is created instead.
        final String path = GetApplicationPath();
        File cacheDir = new File(path
                + File.separator
                + getResources().getString(R.string.folder_for_cache));
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            File[] children = cacheDir.listFiles();
            if (children != null)
                for (int i = 0; i < children.length; i++) {
                    children[i].delete();
                }
        } else {
            cacheDir.mkdir();  
        }
        // The toast is posted to the UI thread and is shown whether or not anything was deleted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RenderActivity.this, getResources().getString(R.string.Cache_is_empty),Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.file_open) {
            Intent intent = new Intent(this, FileBrowser.class);
            // The browser gets the current path under "kmp" and allowed model extensions under
            // "kff"; it answers with the chosen path under "rfp".
            intent.putExtra("kmp", modelPath);
            intent.putExtra("kff", Constants.FileFormat
                    .getExtensions(FileType.Model));
            startActivityForResult(intent, ActivityRequestCodes.MODEL_PATH.ordinal());
        } else if (id == R.id.cache_clean) {
            CleanCache();
        } else if (id == R.id.prefereces) {
            Intent prefsActivity = new Intent(this, PreferencesView.class);
            startActivity(prefsActivity);
        } else if (id == R.id.view_as_hologram) {
            Intent hologramIntent = new Intent(RenderActivity.this, HologramRenderActivity.class);
            startActivity(hologramIntent);
        } else if (id == R.id.help) {
            Intent helpIntent = new Intent(this, HelpActivity.class);
            startActivity(helpIntent);
        } else if (id == R.id.quit) {
            quit();
        } else if (id == LAYERS_ID) {
            
            // Layers and Views act as exclusive panels: opening one hides the other first.
            if (viewsNavigationView.isShown()) {
                viewsNavigationView.hideMenu();
            }
            layerNavigationView.toggleMenu();
            
        } else if (id == VIEWS_ID) {
     
            if (layerNavigationView.isShown()) {
                layerNavigationView.hideMenu();
            }
            viewsNavigationView.toggleMenu(); 
            
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code picks the meaning of the "rfp" extra: a new model, or a screenshot
        // folder after which the settings prompt is reopened.
        if (resultCode == RESULT_OK) {
            if (requestCode == ActivityRequestCodes.MODEL_PATH.ordinal()) {
                String tmpPath;
                if ((tmpPath = data.getStringExtra("rfp")) != null) {
                    // The current model becomes prevModel so a failed open of the new one can fall
                    // back to it.
                    prevModel = modelPath;
                    modelPath = tmpPath;
                    setViewWithModel();
                }
            } else if (requestCode == ActivityRequestCodes.SD_CARD_SCREENSHOT_LOCATION.ordinal()) {
                ApplicationSettings.setString("SdCardPictureLocation", 
                        data.getStringExtra("rfp"));
                promptForScreenshotSettings();                
            } else if (requestCode == ActivityRequestCodes.DROPBOX_SCREENSHOT_LOCATION.ordinal()) {
                ApplicationSettings.setString("DropboxPictureLocation", 
                        data.getStringExtra("rfp"));
                promptForScreenshotSettings();    
            }
        }
        // Any cancelled result closes this activity, whichever screen returned it.
        if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the path to both the bundle and private preferences, so the next onCreate can
        // restore it with or without a bundle.
        outState.putString(getString(R.string.modelPath_key), modelPath);
        super.onSaveInstanceState(outState);
        setActivityPausedPrefference(true);
    }

    private AlertDialog createAlertDialog(String message, String button) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                                                          .setTitle(R.string.model_open_error)
                                                          .setIcon(R.drawable.amclogo)
                                                          .setCancelable(false)
                                                          .setNeutralButton(button,
                                                          new DialogInterface.OnClickListener() {
                                                              @Override
                                                              public void onClick(DialogInterface dialogInterface, int i) {
                                                                  dialogInterface.dismiss();
                                                                  // Reverts to the previous model when one exists,
                                                                  // otherwise closes the activity.
                                                                  if (prevModel != null) {
                                                                      modelPath = prevModel;
                                                                      setViewWithModel();
                                                                  } else {
                                                                      finish();
                                                                  }
                                                              }
                                                          })
                                                          .create();
        return dialog;
    }

    @Override
    public void onSurfaceCreateCancel() {
        // The reopen is posted to the UI thread because it rebuilds views; with no previous model
        // the activity finishes.
        if (prevModel != null) { 
            modelPath = prevModel;
            runOnUiThread(new Runnable() {
    
                @Override
                public void run() {
                    setViewWithModel();
                }
            });
        } else {
            finish();
        }
       
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Hides at most one side menu, checking Views before Layers.
        if (viewsNavigationView.isShown()) {
            viewsNavigationView.hideMenu();
        } else if (layerNavigationView.isShown()) {
            layerNavigationView.hideMenu();
        }
    }
    
    class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {  
            
            @Override
            public boolean onRotate(RotateGestureDetector detector) {
                // Passes the per-event rotation delta in degrees straight to jnilib.
                jnilib.RotateWheel(detector.getRotationDegreesDelta());
                return true;
            }
    }
    
    class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
            
            @Override
            public boolean onMove(MoveGestureDetector detector) {
                float diffX = 0.0f;
                float diffY = 0.0f;    
                
                // Two or more fingers navigate with the X delta negated; one finger rotates with
                // the raw deltas, so a two-finger drag of 10 right sends Navigate(-10, dy).
                if (detector.isMultitouch()) {
                    diffX = -detector.getFocusDelta().x;
                    diffY = detector.getFocusDelta().y;
                    jnilib.Navigate(diffX, diffY);
                } else {
                    diffX = detector.getFocusDelta().x;
                    diffY = detector.getFocusDelta().y;
                    jnilib.Rotate(diffX, diffY);
                }
                
                return true;
            }
    }
    
    class MoveListenerDM extends MoveGestureDetector.SimpleOnMoveGestureListener {
        
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            // Pan-mode handling: every drag navigates with the same X negation as the multitouch
            // case above.
            float diffX = -detector.getFocusDelta().x;
            float diffY = detector.getFocusDelta().y;
            
            jnilib.Navigate(diffX, diffY);
            
            return true;
        }
    } 
    
    class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // After fitting to screen, the last clicked predefined view is clicked again so the
            // side menu selection matches the camera.
            jnilib.FitToScreen();
            SideMenuProvider provider = viewsNavigationView.getProvider();
            SideNavigationItem defaultViewItem = provider.getItemsList().get(provider.getLastItemClicked());
            provider.itemClicked(defaultViewItem);
            return true;
        }
        
        /**
         * Handles onDown events.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // The rotation-center mode stays on until jnilib accepts the touched point, so a miss
            // lets the next touch try again.
            if (RotateCenterMode)
            {
                if(jnilib.SetRotateCenter(e.getX(),e.getY()))
                {
                RotateCenterMode = false; 
                }
            }    
            // Returning true here keeps the detector tracking the gesture, which it needs to
            // report double taps.
            return true;
        } 
    }
    
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            
            // The factor is relative to the previous scale event, so 1.05 means the fingers spread
            // about 5% since then.
            jnilib.Scale(detector.getScaleFactor());
            
            return true;
        }
    }

}

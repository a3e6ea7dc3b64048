/*
 * Shows a model in a GL view and forwards its rendering, resizing and all gesture handling to
 * native jnilib calls, after switching the native side into hologram mode in onCreate. Each touch
 * on the view goes through four detectors: rotation, pinch scale, one- or two-finger drag, and tap
 * gestures. A single tap toggles auto-rotation, a Handler loop that calls RotateModel about every
 * 20 ms. A double tap stops that loop and fits the model to the screen. onPause stops the loop and
 * onResume re-posts it, and full-screen mode is started at creation and reapplied on resume and on
 * focus changes.
 */
package com.lorverex.viewer;

import android.content.pm.ActivityInfo;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.almeros.android.multitouch.gesturedetectors.MoveGestureDetector;
import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;
import com.lorverex.viewer.components.PromptMaker;
import com.lorverex.viewer.util.FullScreenMode;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HologramRenderActivity extends MainActivity
        implements GLSurfaceView.Renderer, View.OnTouchListener
{
    private HologramRenderView holoView;

    private MoveGestureDetector movementDetector;
    private RotateGestureDetector rotationDetector;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private FullScreenMode fullScreenMode;

    /**
     * Created on the UI thread in onCreate, so the rotation runnable runs there; rotateMode is the
     * user's on/off choice, kept apart from whether a callback is pending.
     */
    private Handler rotateHandler;
    private Runnable rotateRunnable;
    private boolean rotateMode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.holorender_layout);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Called before initHologramView sets the renderer, so hologram mode is set before any
        // surface or draw callback can reach native code.
        jnilib.SetHologramMode(true);

        initHologramView();
        initFullScreenMode();
        initListeners();
        initRotateMode();

        // The sketch instruction prompt appears until the user sets the don't-show-again flag.
        if(!ApplicationSettings.getBoolean("DONT_SHOW_DLG_AGAIN_ON_HOLOGRAM_VIEW"))
            PromptMaker.makeRequestSketchInstructionPrompt(this);
    }

    public void initListeners()
    {
        rotationDetector = new RotateGestureDetector(this, new RotateListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        movementDetector = new MoveGestureDetector(this, new MoveListener());
        gestureDetector = new GestureDetector(this, new GestureDetectorListener());
    }

    public void initFullScreenMode()
    {
        fullScreenMode = new FullScreenMode(this);
        fullScreenMode.startFullScreenMode();
    }

    public void initRotateMode()
    {
        rotateMode = false;
        rotateHandler = new Handler();
        rotateRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Re-posts itself before rotating, so the loop keeps running until removeCallbacks
                // is called with this runnable.
                rotateHandler.postDelayed(this, 20);
                jnilib.RotateModel();
            }
        };
    }

    public void initHologramView()
    {
        holoView = (HologramRenderView) findViewById(R.id.layholo);
        holoView.setRenderer(this);
        // Asks the view to keep its GL context while paused, so native GL state can survive an
        // onPause/onResume cycle.
        holoView.setPreserveEGLContextOnPause(true);
        holoView.setOnTouchListener(this);
    }

    private void switchRotateMode()
    {
        // A zero delay starts the loop on the next message; removing the pending run ends the
        // chain, since each run re-posts only itself.
        if (rotateMode)
            rotateHandler.postDelayed(rotateRunnable, 0);
        else
            rotateHandler.removeCallbacks(rotateRunnable);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(holoView != null)
            holoView.onResume();
        // Re-posts auto-rotation that onPause stopped.
        switchRotateMode();

        fullScreenMode.setFullScreenMode();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if(holoView != null)
            holoView.onPause();

        // Only the pending callback is removed. rotateMode stays true and onResume re-posts it.
        if(rotateMode)
            rotateHandler.removeCallbacks(rotateRunnable);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        fullScreenMode.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        jnilib.SurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        jnilib.DrawFrame();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Every detector sees every event, so one two-finger gesture can trigger rotate, scale and
        // move callbacks together; returning true keeps the rest of the gesture coming here.
        rotationDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        movementDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener
    {
        @Override
        public boolean onRotate(RotateGestureDetector detector)
        {
            jnilib.RotateWheel(detector.getRotationDegreesDelta());
            return true;
        }
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            jnilib.Scale(detector.getScaleFactor());
            return true;
        }
    }

    class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener
    {
        @Override
        public boolean onMove(MoveGestureDetector detector)
        {
            // A two-finger drag pans with x negated, and a one-finger drag rotates by the same
            // focus delta.
            if(detector.isMultitouch())
                jnilib.Navigate(-detector.getFocusDelta().x, detector.getFocusDelta().y);
            else
                jnilib.Rotate(detector.getFocusDelta().x, detector.getFocusDelta().y);

            return true;
        }
    }

    class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // Fires only when no second tap follows, so a double tap never toggles rotation before
            // onDoubleTap switches it off.
            rotateMode = !rotateMode;
            switchRotateMode();
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            rotateMode = false;
            switchRotateMode();
            jnilib.FitToScreen();
            return super.onDoubleTap(e);
        }
    }
}

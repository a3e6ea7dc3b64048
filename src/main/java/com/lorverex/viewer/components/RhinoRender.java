package com.lorverex.viewer.components;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.lorverex.viewer.event.SurfaceCreatorEvent;
import com.lorverex.viewer.event.SurfaceCreatorObservarable;
import com.lorverex.viewer.jnilib;

import java.io.File;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of a RenderView: loads its model into jnilib on the first surface, reports the outcome
 * through SurfaceCreatorObservarable, draws each frame and hands a drawn frame to a requester.
 * All callbacks, and so the events, run on the GL thread.
 */
public class RhinoRender implements GLSurfaceView.Renderer {

    /**
     * Sender ID of frames from this renderer, as FrameRequester.onFrameReceived gets it.
     */
    public static final int RENDER_FRAME_SENDER = 0;

    private final String modelPath;
    private boolean modelSet = false;
    private boolean modelLoaded = false;
    private int width;
    private int height;
    // Set on the UI thread, taken on the GL thread.
    private final AtomicReference<FrameRequester> frameRequester = new AtomicReference<>();

    /**
     * The view only hosts this renderer; the model path may be null, then nothing is loaded.
     */
    public RhinoRender(RenderView renderView, String modelPath) {
        this.modelPath = modelPath;
    }

    /**
     * The next drawn frame goes once to the requester; a newer request replaces a pending one.
     */
    public void requestFrame(FrameRequester requester) {
        frameRequester.set(requester);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        jnilib.SurfaceCreated();
        SurfaceCreatorObservarable observable = SurfaceCreatorObservarable.getInstance();
        // The model is set once; a later surface keeps it.
        if (!modelSet && modelPath != null) {
            modelSet = true;
            int code = jnilib.SetModel(new File(modelPath).getParent(), modelPath);
            modelLoaded = code == SurfaceCreatorEvent.SUCCESSFUL_EVENT_TYPE;
            observable.notifyObservers(new SurfaceCreatorEvent(code));
        }
        // Each new surface comes with a new GL context, so the model's GL data is loaded again.
        if (modelLoaded) {
            jnilib.LoadOpenGLData();
            jnilib.PrepareForDisplay();
            observable.notifyObservers(new SurfaceCreatorEvent(SurfaceCreatorEvent.READY_FOR_DIPSLAY_EVENT_TYPE));
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        jnilib.SurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        jnilib.DrawFrame();
        if (width > 0 && height > 0) {
            FrameRequester requester = frameRequester.getAndSet(null);
            if (requester != null) {
                requester.onFrameReceived(readFrame(), RENDER_FRAME_SENDER);
            }
        }
    }

    /**
     * Reads the drawn frame. GL rows run bottom-up in RGBA bytes, which a little-endian int reads
     * as 0xAABBGGRR; the bitmap wants top-down rows of 0xAARRGGBB.
     */
    private Bitmap readFrame() {
        IntBuffer buffer = IntBuffer.allocate(width * height);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        int[] rgba = buffer.array();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int src = y * width;
            int dst = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                int p = rgba[src + x];
                argb[dst + x] = (p & 0xff00ff00) | ((p << 16) & 0x00ff0000) | ((p >> 16) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }
}

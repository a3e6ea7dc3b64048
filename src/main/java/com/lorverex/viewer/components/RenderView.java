/*
 * Sets up a translucent OpenGL ES 2.0 surface and hands rendering to RhinoRender, which is created
 * with the view and an optional model path. Its EGL context comes from a private factory that also
 * records the context in a static field shared by every instance, so other code can reach the
 * latest one through getEGLContext. MultisampleConfigChooser picks the config, and requestFrame
 * forwards to the renderer.
 */
package com.lorverex.viewer.components;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class RenderView extends GLSurfaceView {
    RhinoRender renderer;
    private String modelPath;
    private static final String TAG = "RenderView";

    // Most recently created EGL context
    private static EGLContext eglContext;

    public static EGLContext getEGLContext() {
        return eglContext;
    }

    public static void setEGLContext(EGLContext eglContext) {
        RenderView.eglContext = eglContext;
    }

    public RenderView(Context context) {
        super(context);
        this.init(true);
    }

    /**
     * modelPath is set before init because init hands it to the renderer; the one-argument
     * constructor leaves it null.
     */
    public RenderView(Context context, String modelPath) {
        super(context);
        this.modelPath = modelPath;
        this.init(true);
    }

    public void requestFrame(FrameRequester frameRequester) {
        this.renderer.requestFrame(frameRequester);
    }

    private void init(boolean translucent) {
        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        setZOrderMediaOverlay(true);

        // GLSurfaceView accepts these factories only before setRenderer starts the render thread,
        // so this order is required.
        setEGLContextFactory(new ContextFactory());
        setEGLConfigChooser(new MultisampleConfigChooser());
        renderer = new RhinoRender(this, this.modelPath);
        setRenderer(renderer);
    }

    /**
     * Drains every pending EGL error and logs each one in hex, so the next check starts with an
     * empty error queue.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            Log.w(TAG, "creating OpenGL ES 2.0 eglContext");
            checkEglError("Before eglCreateContext", egl);
            // The list asks for client version 2 and must end with EGL_NONE; EGL_NO_CONTEXT means
            // no context is shared.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            EGLContext eglContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("After eglCreateContext", egl);
            setEGLContext(eglContext);
            return eglContext;
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }
}

/*
 * A GLSurfaceView that, in both constructors, asks for a multisample config, places its surface as
 * a media overlay and creates an OpenGL ES 2.0 context through ContextFactory. That context shares
 * GL objects with the one returned by RenderView.getEGLContext(), and EGL errors around creation
 * and destruction are logged, not thrown.
 */
package com.lorverex.viewer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.lorverex.viewer.components.MultisampleConfigChooser;
import com.lorverex.viewer.components.RenderView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class HologramRenderView  extends GLSurfaceView
{
    private final static String TAG = "HologramRenderView";

    public HologramRenderView(Context context)
    {
        super(context);
        this.setZOrderMediaOverlay(true);
        this.setEGLContextFactory(new ContextFactory());
        this.setEGLConfigChooser(new MultisampleConfigChooser());
    }

    public HologramRenderView(Context context, AttributeSet attributes)
    {
        super(context, attributes);
        this.setZOrderMediaOverlay(true);
        this.setEGLContextFactory(new ContextFactory());
        this.setEGLConfigChooser(new MultisampleConfigChooser());
    }

    public static class ContextFactory implements EGLContextFactory
    {
        /**
         * Attribute key for the requested client API version, paired with 2 in createContext.
         */
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
        {
            Log.w(TAG, "creating OpenGL ES 2.0 hologram context");
            checkEglError("Before eglCreateContext", egl);

            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            // The third argument is the share context, so textures and buffers created in
            // RenderView's context are usable here too.
            EGLContext renderContext = egl.eglCreateContext(display, config, RenderView.getEGLContext(), attrib_list);
            checkEglError("After eglCreateContext", egl);
            return renderContext;
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
        {
            egl.eglDestroyContext(display, context);
            checkEglError("After eglDestoryContext", egl);
        }
    }

    private static void checkEglError(String prompt, EGL10 egl)
    {
        int error;
        // Keeps calling eglGetError and logs each result until it reports EGL_SUCCESS.
        while ((error = egl.eglGetError()) != egl.EGL_SUCCESS)
            Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
    }
}

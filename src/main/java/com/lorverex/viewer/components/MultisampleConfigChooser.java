/*
 * Tries three EGL attribute lists from the richest to the plainest and returns the first config
 * the display offers; GLSurfaceView calls chooseConfig when it sets up its surface.
 */
package com.lorverex.viewer.components;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an OpenGL ES 2.0 config with 4x multisampling, RGBA 8888 and a depth buffer; without
 * multisampling support, the same without it, and last a plain RGB 565 config with depth.
 */
public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {

    /**
     * EGL_OPENGL_ES2_BIT, which EGL10 does not declare.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * Each list is attribute-value pairs closed by EGL_NONE, and the row order here is the order
     * of preference.
     */
    private static final int[][] SPECS = {
            {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4, EGL10.EGL_NONE},
            {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE},
            {EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
                    EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE}
    };

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] count = new int[1];
        for (int[] spec : SPECS) {
            // With a null array and size 0, this call only counts matches into count[0]; a list
            // with no match falls through to the next.
            if (egl.eglChooseConfig(display, spec, null, 0, count) && count[0] > 0) {
                EGLConfig[] configs = new EGLConfig[count[0]];
                // The second call fills an array sized from that count.
                egl.eglChooseConfig(display, spec, configs, count[0], count);
                // EGL returns the matches sorted by its own rules, and the first is taken.
                return configs[0];
            }
        }
        // Reached only when even the RGB 565 list matches nothing.
        throw new IllegalArgumentException("No OpenGL ES 2.0 config found");
    }
}

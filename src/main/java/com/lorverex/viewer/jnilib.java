/*
 * Loads the native libraries "opennurbs" and then "ViewER_Parsers_Renderer" once, when the class
 * is first used, and exposes their functions as static native methods. These cover model loading,
 * caching, layers, views, camera movement, display modes and the OpenGL surface lifecycle. The
 * class cannot be instantiated.
 */
package com.lorverex.viewer;

import android.util.Log;

public class jnilib {
	
	private static final String LOG_TAG = "jnilib";
	
	
	static {
		// If the first load fails, the exception skips the second load and is only logged, so
		// class loading still succeeds.
		try {
			System.loadLibrary("opennurbs");
			Log.i(LOG_TAG, "loadLibrary: " + "opennurbs");
			System.loadLibrary("ViewER_Parsers_Renderer");
			Log.i(LOG_TAG, "loadLibrary: " + "ViewER_Parsers_Renderer");
		}
	    catch (UnsatisfiedLinkError e) {
	        Log.e(LOG_TAG, e.getMessage());
	    }
    }

	/**
	 * Throwing here blocks reflective instantiation as well as ordinary calls.
	 */
	private jnilib() {
		throw new IllegalAccessError();
	}
	
    /**
     * If the libraries did not load, calling any of these methods throws UnsatisfiedLinkError at
     * the call site instead of during class loading.
     */
    public static native int SetModel(String folderPath, String modelPath );

  	public static native void UpdateLayer(JNILayer layer);

  	public static native void SetWireframeMode(boolean enabled);

    public static native void SetDrawingMode(boolean enabled);
    
    public static native void SetHologramMode(boolean enabled);
    
    public static native void SetRotateCenterMode(boolean enabled);
    
    public static native boolean SetRotateCenter(float x, float y);
    
    public static native void SetBackgroundColor(int color);
    
    public static native Object[] GetLayers();
    
    public static native void Rotate(float rx, float ry);
    
    public static native void Navigate(double x, double y);
    
    public static native void Scale(float k);
    
    public static native void RotateWheel(float x);

    public static native void RotateModel();
    
    public static native void FitToScreen();
    
    public static native int[] PreviewImage(String modelPath);
    
    public static native void SetUserView(String name);
    
    public static native Object[] GetUserViewNames();
    
    public static native void SetFolderForCache(String folderPath);

    public static native boolean CacheModel();

    public static native void LoadOpenGLData();

    public static native void DeleteModelFromCache();

    public static native void StopMeshLoad();
    
    public static native void SetView(int viewId);

    public static native void SurfaceCreated();
    
    public static native void SurfaceChanged(int width, int height);
    
    public static native void DrawFrame();
    
    public static native void PrepareForDisplay();

	
}

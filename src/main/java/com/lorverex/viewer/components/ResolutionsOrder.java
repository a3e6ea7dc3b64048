/*
 * Sorts camera sizes ascending by width plus height, so 640x480 (1120) comes before 1280x720
 * (2000).
 */
package com.lorverex.viewer.components;

import android.hardware.Camera;

import java.util.Comparator;

class ResolutionsOrder implements Comparator<Camera.Size> {
    @Override
    public int compare(Camera.Size s1, Camera.Size s2) {
        float f1 = Math.abs(s1.width) + Math.abs(s1.height);
        float f2 = Math.abs(s2.width) + Math.abs(s2.height);
        return Float.compare(f1, f2);
    }
}

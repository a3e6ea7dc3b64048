package com.lorverex.viewer.components;

import android.graphics.Bitmap;

/**
 * Implemented by callers of BackgroundView.requestFrame, which receive each frame once.
 */
public interface FrameRequester {
    
    /**
     * Invoked when a frame is returned
     * 
     * @param frame the bitmap representing a frame
     * @param senderId sender ID
     */
    void onFrameReceived(Bitmap frame, int senderId);
}

// Stand-in written for this project for a third-party gesture library that no registry serves here.
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Reports moves of the touch focus, the mean position of the pointers that are down.
 */
public class MoveGestureDetector
{
    private final SimpleOnMoveGestureListener listener;
    private final PointF focusDelta = new PointF();
    private float focusX;
    private float focusY;
    private int pointerCount;

    public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns what the listener's onMove returned, or false when no move was reported. A move is
     * reported only between two events with the same pointers down, so a finger landing or
     * lifting starts a new baseline instead of making the focus jump.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            pointerCount = 0;
            return false;
        }
        // A lifting pointer is still in its event but no longer counts.
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++)
        {
            if (i != lifted)
            {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        float x = sumX / count;
        float y = sumY / count;

        boolean handled = false;
        if (action == MotionEvent.ACTION_MOVE && count == pointerCount)
        {
            focusDelta.set(x - focusX, y - focusY);
            handled = listener.onMove(this);
        }
        focusX = x;
        focusY = y;
        pointerCount = count;
        return handled;
    }

    /**
     * The focus move since the previous event, in pixels.
     */
    public PointF getFocusDelta()
    {
        return focusDelta;
    }

    public boolean isMultitouch()
    {
        return pointerCount >= 2;
    }

    public static class SimpleOnMoveGestureListener
    {
        public boolean onMove(MoveGestureDetector detector)
        {
            return false;
        }
    }
}

// Stand-in written for this project for a third-party gesture library that no registry serves here.
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Reports turns of the line through the first two pointers that are down.
 */
public class RotateGestureDetector
{
    private final SimpleOnRotateGestureListener listener;
    private float angle;
    private float rotationDelta;
    private int pointerCount;

    public RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns what the listener's onRotate returned, or false when no turn was reported. A turn is
     * reported only between two events with the same pointers (at least two) down, so a finger
     * landing or lifting starts a new baseline instead of a jump.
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
        int count = event.getPointerCount() - (lifted >= 0 ? 1 : 0);

        boolean handled = false;
        if (count >= 2)
        {
            int first = lifted == 0 ? 1 : 0;
            int second = lifted == first + 1 ? first + 2 : first + 1;
            float newAngle = (float) Math.toDegrees(Math.atan2(event.getY(second) - event.getY(first),
                    event.getX(second) - event.getX(first)));
            if (action == MotionEvent.ACTION_MOVE && count == pointerCount)
            {
                // Kept within (-180, 180] when the angle crosses the +-180 seam.
                float delta = angle - newAngle;
                if (delta > 180)
                    delta -= 360;
                else if (delta <= -180)
                    delta += 360;
                rotationDelta = delta;
                handled = listener.onRotate(this);
            }
            angle = newAngle;
        }
        pointerCount = count;
        return handled;
    }

    /**
     * The turn since the previous event in degrees, positive when atan2(y1 - y0, x1 - x0)
     * decreases, i.e. counter-clockwise on the screen (y grows downwards).
     */
    public float getRotationDegreesDelta()
    {
        return rotationDelta;
    }

    public static class SimpleOnRotateGestureListener
    {
        public boolean onRotate(RotateGestureDetector detector)
        {
            return false;
        }
    }
}

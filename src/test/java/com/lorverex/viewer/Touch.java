/*
 * Builds MotionEvents from (x, y) pairs and dispatches them straight to a view, timed relative to
 * the current uptime. tap and doubleTap chain calls to at() with fixed millisecond offsets.
 * Pointer ids follow the order of the pairs, so the second pair is pointer 1, the pointer that
 * SECOND_DOWN and SECOND_UP name.
 */
package com.lorverex.viewer;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

/**
 * Plays the touch screen: hands a view the MotionEvents of one or two fingers, as the device does.
 */
final class Touch
{
    static final int DOWN = MotionEvent.ACTION_DOWN;
    static final int MOVE = MotionEvent.ACTION_MOVE;
    static final int UP = MotionEvent.ACTION_UP;
    /**
     * Puts pointer index 1 into the action, so callers must pass at least two pairs with these two
     * actions.
     */
    static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    private Touch()
    { }

    /** One event, ms after now, with a finger at each (x, y) pair. */
    static void at(View view, long ms, int action, float... xy)
    {
        // A trailing odd coordinate is ignored; for example, five floats give n = 2.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++)
        {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            places[i] = new MotionEvent.PointerCoords();
            places[i].x = xy[2 * i];
            places[i].y = xy[2 * i + 1];
        }
        // The same time serves as both down time and event time.
        long t = SystemClock.uptimeMillis() + ms;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, fingers, places, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    static void tap(View view, long ms, float x, float y)
    {
        at(view, ms, DOWN, x, y);
        at(view, ms + 50, UP, x, y);
    }

    static void doubleTap(View view, long ms, float x, float y)
    {
        tap(view, ms, x, y);
        // The second tap starts 150 ms after the first, which is 100 ms after the first UP.
        tap(view, ms + 150, x, y);
    }
}

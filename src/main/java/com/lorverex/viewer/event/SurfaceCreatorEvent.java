/*
 * Type codes for the outcome of opening and rendering a surface; these events carry a type only,
 * and their data is always null.
 */
package com.lorverex.viewer.event;

public class SurfaceCreatorEvent extends NotificationEvent {

    /**
     * Flags which indicate status of rendering screen
     */

    public static final int FAULT_EVENT_TYPE = 0;

    public static final int SUCCESSFUL_EVENT_TYPE = 1;

    public static final int FAULT_EVENT_TYPE_NO_RENDER_MESHES = 2;

    public static final int FAULT_EVENT_TYPE_CORRUPTED_FILE = -3;

    public static final int CANCEL_EVENT_TYPE = -1;

    public static final int NOT_ENOUGH_MEMORY = -2;

    public static final int READY_FOR_DIPSLAY_EVENT_TYPE = 3;

    public SurfaceCreatorEvent(int type) {
        super(type, null);
    }
}

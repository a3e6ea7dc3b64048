/*
 * Download-file event that adds type code 3 for progress updates to the base success and fault
 * codes.
 */
package com.lorverex.viewer.event;

public class DownloadFileEvent extends NotificationEvent {

    public static final int UPDATE_EVENT_TYPE = 3;

    public DownloadFileEvent(int type) {
        super(type, null);
    }

    public DownloadFileEvent(int type, Object obj) {
        super(type, obj);
    }
}

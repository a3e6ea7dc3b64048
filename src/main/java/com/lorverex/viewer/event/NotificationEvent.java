package com.lorverex.viewer.event;

/**
 * Pairs an integer type code with an optional data object. Both are fixed at construction, and
 * subclasses add their own codes.
 */
public class NotificationEvent {

    /**
     * Flags which indicate the status of download file task
     */

    public static final int VOID_EVENT_TYPE = 0;// void operation

    public static final int SUCCESSFUL_EVENT_TYPE = 1; // successfully downloaded file

    public static final int FAULT_EVENT_TYPE = 2; // download fault

    private int type; // type of event
    /**
     * Null when the one-argument constructor is used.
     */
    private Object data = null; // object connected to event

    public NotificationEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public NotificationEvent(int type) {
        this(type, null);
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}

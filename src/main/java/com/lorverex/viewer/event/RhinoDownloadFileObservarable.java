/*
 * Process-wide dispatcher for download-file events. getInstance creates one shared instance on
 * first call. notifyObservers turns a NotificationEvent's type code into calls on the registered
 * RhinoDownloadFileObserver objects, passing the event data as a string.
 */
package com.lorverex.viewer.event;

import com.lorverex.viewer.event.observers.RhinoDownloadFileObserver;

public class RhinoDownloadFileObservarable extends AbstractObservable<RhinoDownloadFileObserver> {

    private static RhinoDownloadFileObservarable observarable;

    private RhinoDownloadFileObservarable() {

    }

    public static RhinoDownloadFileObservarable getInstance() {
        if (observarable == null) {
            observarable = new RhinoDownloadFileObservarable();
        }
        return observarable;
    }

    synchronized public void notifyObservers(NotificationEvent event) {
        switch (event.getType()) {
            case (NotificationEvent.SUCCESSFUL_EVENT_TYPE):
                for (RhinoDownloadFileObserver observer : observers) {
                    observer.onDownloadSuccess(event.getData().toString());
                }
                break;
            case (NotificationEvent.FAULT_EVENT_TYPE):
                String filepath = event.getData().toString();
                // A fault reaches only the observer at the last list index, and with no observers
                // get(-1) throws. Success and progress go to every observer, and all three cases
                // need non-null event data for toString.
                observers.get(observers.size() - 1).onDownloadFault(filepath);
                break;
            case (DownloadFileEvent.UPDATE_EVENT_TYPE):
                for (RhinoDownloadFileObserver observer : observers) {
                    observer.onDownloadProgress(event.getData().toString());
                }
                break;
            default:
                break;
        }
    }
}

/*
 * Process-wide dispatcher for surface-creation events. getInstance creates one shared instance on
 * first call, and notifyObservers maps each SurfaceCreatorEvent code to a SurfaceCreatorObserver
 * callback. Success goes to every registered observer. Every other known code goes only to the
 * observer at the last index of the list.
 */
package com.lorverex.viewer.event;

import com.lorverex.viewer.event.observers.SurfaceCreatorObserver;

public class SurfaceCreatorObservarable extends AbstractObservable<SurfaceCreatorObserver> {

    private static SurfaceCreatorObservarable surfaceCreatorObservarable;

    private SurfaceCreatorObservarable() {
    }

    public static SurfaceCreatorObservarable getInstance() {
        if (surfaceCreatorObservarable == null) {
            surfaceCreatorObservarable = new SurfaceCreatorObservarable();
        }
        return surfaceCreatorObservarable;
    }

    synchronized public void notifyObservers(NotificationEvent event) {
        switch (event.getType()) {
            case (SurfaceCreatorEvent.SUCCESSFUL_EVENT_TYPE):
                for (SurfaceCreatorObserver observer : observers) {
                    observer.onSuccessOpen();
                }
                break;
            case (SurfaceCreatorEvent.FAULT_EVENT_TYPE):
                // With an empty observer list, get(-1) throws IndexOutOfBoundsException, here and
                // in every other single-observer case below.
                observers.get(observers.size() - 1).onFault();
                break;
            case (SurfaceCreatorEvent.FAULT_EVENT_TYPE_NO_RENDER_MESHES):
                // onFaultOpen receives the code itself, 2 here and -3 for a corrupted file, so one
                // callback can tell the two faults apart.
                observers.get(observers.size() - 1).onFaultOpen(SurfaceCreatorEvent.FAULT_EVENT_TYPE_NO_RENDER_MESHES);
                break;
            case (SurfaceCreatorEvent.READY_FOR_DIPSLAY_EVENT_TYPE):
                observers.get(observers.size() - 1).onReadyToDisplay();
                break;
            case (SurfaceCreatorEvent.FAULT_EVENT_TYPE_CORRUPTED_FILE):
                observers.get(observers.size() - 1).onFaultOpen(SurfaceCreatorEvent.FAULT_EVENT_TYPE_CORRUPTED_FILE);
                break;
            case (SurfaceCreatorEvent.NOT_ENOUGH_MEMORY):
                observers.get(observers.size() - 1).onBadAlloc();
                break;
            case (SurfaceCreatorEvent.CANCEL_EVENT_TYPE):
                observers.get(observers.size() - 1).onSurfaceCreateCancel();
                break;
            // Unknown codes are ignored.
            default:
                break;
        }
    }
}

/*
 * Listener callbacks that SurfaceCreatorObservarable invokes, one per surface-creation outcome.
 */
package com.lorverex.viewer.event.observers;

public interface SurfaceCreatorObserver {

    void onSuccessOpen();

    void onReadyToDisplay();

    void onFaultOpen(int faultType);

    void onBadAlloc();

    void onFault();

    void onSurfaceCreateCancel();
}

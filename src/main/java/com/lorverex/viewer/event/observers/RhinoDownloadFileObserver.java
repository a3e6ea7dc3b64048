/*
 * Callbacks for a download listener; RhinoDownloadFileObservarable calls the success, fault and
 * progress ones with strings.
 */
package com.lorverex.viewer.event.observers;

public interface RhinoDownloadFileObserver {

    void onDownloadSuccess(String downloadedFilePath);

    void onDownloadFault(String faultTitle);

    void onDownloadProgress(String progressTitle);

    void onDownloadCancel();
}

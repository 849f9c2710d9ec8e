package com.brilabex.drive.api;

/**
 * Interface receiving callbacks from Api
 */
public interface DriveCallback {
    /**
     * Invoked when Api is initialized
     */
    void onInitApi();

    /**
     * Invoked when Drive is run
     */
    void onRunDrive();

    /**
     * Invoked when Drive reports an event
     *
     * @param errorCode    event code
     * @param errorMessage event message
     */
    void onDriveEvent(int errorCode, String errorMessage);
}

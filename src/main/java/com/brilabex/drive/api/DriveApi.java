package com.brilabex.drive.api;

import com.brilabex.drive.api.exception.DriveException;
import com.brilabex.drive.api.model.DriveVersion;
import com.brilabex.drive.api.model.MapVersion;

/**
 * Contains methods related to an Api
 */
public final class DriveApi {
    /**
     * Only a holder for static calls; the private constructor stops anyone making an instance.
     */
    private DriveApi() {
    }

    /**
     * Starts Drive
     *
     * @param callback callback for asynchronous communication
     * @see DriveCallback#onInitApi()
     */
    public static void startDrive(DriveCallback callback) {
        // Returns at once; progress comes back through the callback, starting with onInitApi.
        Api.startDrive(callback);
    }

    /**
     * Initializes the API
     *
     * @param packageName package name of the caller, used to locate its native library directory
     * @param runDrive    whether Drive should be run
     * @return result code of the initialization
     */
    public static int initApi(String packageName, boolean runDrive) {
        // The library path is built from the package name by plain concatenation, e.g.
        // "com.example.app" gives "/data/data/com.example.app/lib". A null name gives
        // "/data/data/null/lib", with no check here.
        return Api.nInitApi("/data/data/" + packageName + "/lib", runDrive);
    }

    /**
     * Closes the Drive API
     *
     * @return result code of the call
     */
    public static int closeApi() {
        // Reports the outcome as a result code rather than a DriveException, unlike the methods
        // that take a timeout.
        return Api.nCloseApi();
    }

    /**
     * Checks if application is running
     *
     * @param timeout timeout for method execution
     * @return {@code true} if application is running otherwise {@code false}
     * @throws DriveException if method was not executed successfully
     */
    public static boolean isApplicationRunning(int timeout) throws DriveException {
        // The timeout is passed on unchanged, with no range check here; the same holds for every
        // method below.
        return Api.nIsApplicationRunning(timeout);
    }

    /**
     * Stops application
     *
     * @param timeout timeout for method execution
     * @throws DriveException if method was not executed successfully
     */
    public static void endApplication(int timeout) throws DriveException {
        Api.nEndApplication(timeout);
    }

    /**
     * Brings application to foreground
     *
     * @param timeout timeout for method execution
     * @throws DriveException if method was not executed successfully
     */
    public static void bringApplicationToForeground(int timeout) throws DriveException {
        Api.nBringApplicationToForeground(timeout);
    }

    /**
     * Sends application to background
     *
     * @param timeout timeout for method execution
     * @throws DriveException if method was not executed successfully
     */
    public static void bringApplicationToBackground(int timeout) throws DriveException {
        Api.nBringApplicationToBackground(timeout);
    }

    /**
     * Returns current device ID
     *
     * @param timeout timeout for method execution
     * @return {@link String} containing device id
     * @throws DriveException if method was not executed successfully
     */
    public static String getUniqueDeviceId(int timeout) throws DriveException {
        return Api.nGetUniqueDeviceId(timeout);
    }

    /**
     * Checks if the application is running in foreground
     *
     * @param timeout timeout for method execution
     * @return {@code true} if application is running in foreground otherwise {@code false}
     * @throws DriveException if method was not executed successfully
     */
    public static boolean isApplicationInForeground(int timeout) throws DriveException {
        return Api.nIsApplicationInForeground(timeout);
    }

    /**
     * Returns map version
     *
     * @param timeout timeout for method execution
     * @return current map version
     * @throws DriveException if method was not executed successfully
     */
    public static MapVersion getMapVersion(int timeout) throws DriveException {
        return Api.nGetMapVersion(timeout);
    }

    /**
     * Returns application version
     *
     * @param timeout timeout for method execution
     * @return current application version
     * @throws DriveException if method was not executed successfully
     */
    public static DriveVersion getApplicationVersion(int timeout) throws DriveException {
        return Api.nGetApplicationVersion(timeout);
    }
}

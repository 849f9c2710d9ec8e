package com.brilabex.drive.api;

import com.brilabex.drive.api.exception.DriveException;
import com.brilabex.drive.api.model.RouteInstruction;

/**
 * Contains methods related to Drive Info
 */
public class DriveInfo {
    /**
     * Only static calls; the private constructor stops instances.
     */
    private DriveInfo() {
    }

    /**
     * Returns the current speed limit
     *
     * @param timeout timeout for method execution
     * @return current speed limit
     * @throws DriveException if method was not executed successfully
     */
    public static int getCurrentSpeedLimit(int timeout) throws DriveException {
        // The value comes back from Api as a raw int with no conversion here.
        return Api.nGetCurrentSpeedLimit(timeout);
    }

    /**
     * Returns the next instruction
     *
     * @param timeout timeout for method execution
     * @return next instruction
     * @throws DriveException if method was not executed successfully
     */
    public static RouteInstruction getNextInstruction(int timeout) throws DriveException {
        return Api.nGetNextInstruction(timeout);
    }
}

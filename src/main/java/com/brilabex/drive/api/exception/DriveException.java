package com.brilabex.drive.api.exception;

/**
 * Thrown when a call to Drive was not executed successfully.
 */
public class DriveException extends Exception {
    public DriveException(String message) {
        super(message);
    }
}

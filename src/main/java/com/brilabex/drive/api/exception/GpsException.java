/*
 * A DriveException subtype that carries only its message.
 */
package com.brilabex.drive.api.exception;

public class GpsException extends DriveException {
    public GpsException(String message) {
        super(message);
    }
}

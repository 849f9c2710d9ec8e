/*
 * A DriveException subtype that carries only its message.
 */
package com.brilabex.drive.api.exception;

public class InvalidLocationException extends DriveException {
    public InvalidLocationException(String message) {
        super(message);
    }
}

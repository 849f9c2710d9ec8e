/*
 * A DriveException subtype that carries only its message.
 */
package com.brilabex.drive.api.exception;

public class NavigationException extends DriveException {
    public NavigationException(String message) {
        super(message);
    }
}

/*
 * Checked exception with no message, cause or state of its own.
 */
package com.brilabex.drive.workmates.exceptions;

public class WorkmateAddressExistException extends Exception {
}

package com.brilabex.drive.api;

import com.brilabex.drive.api.exception.DriveException;

/**
 * Contains methods related to Drive Dialog
 */
public class DriveDialog {
    /**
     * Only static calls; the private constructor stops instances.
     */
    private DriveDialog() {
    }

    /**
     * Shows a dialog with a specified message
     *
     * @param message         message to show
     * @param buttonVariant   buttons to show in the dialog
     * @param waitForFeedback whether to wait for the user's feedback
     * @param showApp         if {@code true} application will be brought to foreground
     * @param timeout         timeout for method execution
     * @return result returned by Drive
     * @throws DriveException if method was not executed successfully
     */
    public static int showMessage(String message, int buttonVariant, boolean waitForFeedback, boolean showApp, int timeout) throws DriveException {
        // The message, button variant and flags are passed on without checks. The returned int
        // comes straight from Drive and is not mapped here.
        return Api.nShowMessage(message, buttonVariant, waitForFeedback, showApp, timeout);
    }

    /**
     * Displays a message on screen
     *
     * @param message message to show
     * @param showApp if {@code true} application will be brought to foreground
     * @param timeout timeout for method execution
     * @throws DriveException if method was not executed successfully
     */
    public static void flashMessage(String message, boolean showApp, int timeout) throws DriveException {
        // Nothing is returned, so unlike showMessage no user choice comes back.
        Api.nFlashMessage(message, showApp, timeout);
    }

    /**
     * Shows error reporting dialog
     *
     * @param timeout timeout for method execution
     * @return result returned by Drive
     * @throws DriveException if method was not executed successfully
     */
    public static int errorReport(int timeout) throws DriveException {
        return Api.nErrorReport(timeout);
    }

    /**
     * Closes all the dialogs
     *
     * @param timeout timeout for method execution
     * @throws DriveException if method was not executed successfully
     */
    public static void closeDialogs(int timeout) throws DriveException {
        // Takes no dialog argument, so every open dialog is affected.
        Api.nCloseDialogs(timeout);
    }
}

package com.brilabex.drive.api;

import com.brilabex.drive.api.exception.DriveException;
import com.brilabex.drive.api.model.Options;

/**
 * Provide handling application related options like default values, application rectangle
 */
public class DriveOptions {

    /**
     * Static helpers only. The private constructor keeps the class from being instantiated.
     */
    private DriveOptions() {
    }

    /**
     * Update application options like navigation type, traffic, units, appearance etc.
     *
     * @param changeOption  New options which should be set to application.
     * @param maxTime       Maximum time to wait for the call.
     * @return          Changed application options.
     * @throws DriveException exception thrown by native code. @see {@link DriveException}.
     */
    public static Options changeApplicationOptions(Options changeOption, int maxTime) throws DriveException {
        // Read the returned Options as the state after the change. It is whatever the Api call
        // returns, not the changeOption argument.
        return Api.nChangeApplicationOptions(changeOption, maxTime);
    }

    /**
     * Resets application options to their default values.
     *
     * @param maxTime   Maximum time to wait for the call.
     * @throws DriveException exception thrown by native code. @see {@link DriveException}.
     */
    public static void setDefaultValues(int maxTime) throws DriveException {
        Api.nSetDefaultValues(maxTime);
    }

    /**
     * Change parent application rectangle.
     *
     * @param left      Left correction.
     * @param top       Top correction.
     * @param width     Width correction.
     * @param height    Height correction.
     * @param maxTime   Maximum time to wait for the call.
     * @throws DriveException exception thrown by native code. @see {@link DriveException}.
     */
    public static void changeAppRectangle(int left, int top, int width, int height, int maxTime) throws DriveException {
        // The four values are corrections rather than absolute coordinates. They are forwarded
        // with no range check.
        Api.nChangeAppRectangle(left, top, width, height, maxTime);
    }
}

package com.brilabex.drive.api;

import com.brilabex.drive.api.exception.DriveException;

/**
 * Provide access to speech synthesis engine
 */
public class DriveTts {

    /**
     * Static helper only. The private constructor keeps the class from being instantiated.
     */
    private DriveTts() {
    }

    /**
     * Text to speech, synthesize provided sentence or phrase.
     *
     * @param text      String containing sentence which should be synthesized.
     * @param maxTime   Maximum time to wait for the call.
     * @throws DriveException exception thrown by native code. @see {@link DriveException}.
     */
    public static void playSound(String text, int maxTime) throws DriveException {
        // text is forwarded unchanged, with no null or empty check before the call.
        Api.nPlaySoundTTS(text, maxTime);
    }
}

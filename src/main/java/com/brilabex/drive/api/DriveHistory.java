package com.brilabex.drive.api;

import com.brilabex.drive.api.exception.DriveException;
import com.brilabex.drive.api.model.HistoryRecord;
import com.brilabex.drive.api.util.Util;

import java.util.ArrayList;

/**
 * Contains methods related to Drive history
 */
public class DriveHistory {
    /**
     * Only static calls; the private constructor stops instances.
     */
    private DriveHistory() {
    }

    /**
     * Adds the place to history
     *
     * @param historyRecord the place to be added
     * @param timeout       timeout for method execution
     * @throws DriveException if method was not executed successfully
     */
    public static void addStopOffPointToHistory(HistoryRecord historyRecord, int timeout) throws DriveException {
        // The record is passed on as given, with no checks here.
        Api.nAddStopOffPointToHistory(historyRecord, timeout);
    }

    /**
     * Returns the list of points in the history
     *
     * @param searchAddress whether addresses should be searched
     * @param timeout       timeout for method execution
     * @return {@link ArrayList} of {@link HistoryRecord} objects containing points from history
     * @throws DriveException if method was not executed successfully
     */
    public static ArrayList<HistoryRecord> getHistoryList(boolean searchAddress, int timeout) throws DriveException {
        // Util.asArrayList turns the result of nGetHistoryList into an ArrayList, so callers
        // always get that type back.
        return Util.asArrayList(Api.nGetHistoryList(searchAddress, timeout));
    }
}

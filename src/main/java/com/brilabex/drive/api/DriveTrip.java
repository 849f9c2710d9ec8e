package com.brilabex.drive.api;

import com.brilabex.drive.api.exception.DriveException;

/**
 * Static wrappers for trip recording. Each method forwards to its Api counterpart with no state
 * kept on this side.
 */
public class DriveTrip {

    /**
     * Following values define dataMode parameter for Start
     * NO_DATA 	                //Send no data
     * FULL_DATA 					//Send NMEA data and a bigger part of the binary data
     * NO_FULL_NMEA 				//Send binary data and only part of the nmea data
     */
    public final static int NO_DATA = 1000;
    public final static int FULL_DATA = 1001;
    public final static int NO_FULL_NMEA = 1002;

    private DriveTrip(){

    }

    /**
     * dataMode should be one of NO_DATA, FULL_DATA or NO_FULL_NMEA. Any other int is passed
     * through unchecked.
     */
    public static void Start(String name, int dataMode, int maxTime) throws DriveException
    {
        Api.nTripStart(name, dataMode, maxTime);
    }

    public static void AddUserEvent(String name, int id, int maxTime) throws DriveException
    {
        Api.nTripAddUserEvent(name, id, maxTime);
    }

    public static void End(int maxTime) throws DriveException
    {
        Api.nTripEnd(maxTime);
    }
}

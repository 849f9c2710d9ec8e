/*
 * NMEA sentence listener that holds the main object; sentences it receives are dropped after a
 * null check.
 */
package com.brilabex.drive;

import android.location.GpsStatus;

class MyNmeaListener implements GpsStatus.NmeaListener
{
	private BrilabexMain mDrive;
	
	MyNmeaListener(BrilabexMain drive)
	{
		mDrive = drive;
	}

	public void onNmeaReceived(long timestamp, String nmea)
	{
		if (mDrive == null)
			return;
	}
};

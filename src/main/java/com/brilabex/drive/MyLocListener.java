/*
 * Receives GPS fixes, provider status changes and satellite updates, and passes them to the main
 * object as comma-separated strings and status codes. One instance serves as both location
 * listener and GPS status listener. It keeps the location manager so it can query satellite
 * details when a status event arrives.
 */
package com.brilabex.drive;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

class MyLocListener implements LocationListener, GpsStatus.Listener
{
	private BrilabexMain mDrive;
	private LocationManager mLocManager;
	private String mStrGps;
	
	MyLocListener(BrilabexMain drive, LocationManager lm)
	{
		mDrive = drive;
		mLocManager= lm;
	}
	
	public void onLocationChanged(Location loc)
	{
		if (mDrive == null || loc == null)
			return;
		try
		{
			// Field order is longitude, latitude, speed, bearing, altitude, accuracy, then a fixed
			// 0, e.g. "13.4,52.5,10.0,90.0,34.0,5.0,0".
			mStrGps = Double.toString(loc.getLongitude()) + ","
					+ Double.toString(loc.getLatitude()) + ","
					+ Float.toString(loc.getSpeed()) + ","
					+ Float.toString(loc.getBearing()) + ","
					+ Double.toString(loc.getAltitude()) + ","
					+ Float.toString(loc.getAccuracy()) + "," + "0"
			;
			// The fix time is turned from milliseconds into whole seconds by integer division,
			// e.g. 1500 becomes 1.
			mDrive.SetGpsData(mStrGps, (loc.getTime() / 1000));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		if (mDrive == null || provider == null)
			return;
		try
		{
			// Status from any provider other than GPS is ignored, and the name match ignores case.
			if (provider.compareToIgnoreCase(LocationManager.GPS_PROVIDER) == 0)
			{
				switch (status)
				{
				case LocationProvider.OUT_OF_SERVICE:
					mDrive.SetGpsStatus(LocationProvider.OUT_OF_SERVICE);
					break;
				case LocationProvider.AVAILABLE:
					mDrive.SetGpsStatus(LocationProvider.AVAILABLE);
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					mDrive.SetGpsStatus(LocationProvider.TEMPORARILY_UNAVAILABLE);
					break;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void onProviderDisabled(String provider)
	{
		if (mDrive != null)
			mDrive.SetGpsStatus(LocationProvider.OUT_OF_SERVICE);
	}

	public void onProviderEnabled(String provider)
	{
		if (mDrive != null)
		{
			// Enabling the provider marks status 1 before GpsOn is called.
			mDrive.SetGpsStatus(1);
			mDrive.GpsOn();
		}
	}

	public void onGpsStatusChanged(int event)
	{
		if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
		{
			// Passing null lets the manager allocate a new GpsStatus object to fill.
			GpsStatus gpsStatus = mLocManager.getGpsStatus(null);

			if (gpsStatus != null)
			{
				Iterable<GpsSatellite> gpsSatellites = gpsStatus.getSatellites();

				// ... all satellites ...
				for (GpsSatellite satellite : gpsSatellites)
				{
					// A null satellite still gets sent, as an empty string.
					String str = "";

					if (satellite != null)
					{
						// Per-satellite format is prn,azimuth,elevation,snr,used, where used is 1
						// if the satellite is in the fix, else 0.
						str += satellite.getPrn();
						str += ",";
						str += satellite.getAzimuth();
						str += ",";
						str += satellite.getElevation();
						str += ",";
						str += satellite.getSnr();
						str += ",";

						if (satellite.usedInFix() == true)
							str += "1";
						else
							str += "0";
					}

					// Each satellite is sent in its own call rather than as one batch.
					mDrive.SetGpsSatellites(str);
				}
			}
		}

		if (event == GpsStatus.GPS_EVENT_STARTED)
			mDrive.SetGpsStatus(1);
	}
};

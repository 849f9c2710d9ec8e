// Stand-in for the native navigation engine (a native library of the real product, which can't be
// had). It keeps what the Java side hands it, so calls round-trip; it draws, routes and speaks
// nothing itself.
package com.brilabex.drive;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.brilabex.drive.api.Api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class BrilabexMain
{
	private static final String DB_NAME = "workmates.db";
	private static final String DB_SCHEMA = "workmates.sql";

	// Last values handed to the engine
	public static volatile String sArgs;
	public static float sDpi;
	public static int sSurfaceWidth, sSurfaceHeight;
	public static boolean sBackground;
	public static float sMouseX, sMouseY;
	public static int sMouseAction;
	public static int sTouchZoom, sTouchType;
	public static String sGpsData;
	public static long sGpsTime;
	public static int sGpsStatus;
	public static String sGpsSatellites;
	public static boolean sGpsOn;
	// The engine running in HelperWinMain, stopped by Quit
	public static volatile BrilabexMain sRunning;

	private final Context mContext;
	private final LocationServices mLocation;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private BrilabexSurface mSurface;
	private String mPackageName;
	private boolean mQuit;

	public BrilabexMain(Context context)
	{
		mContext = context;
		mLocation = new LocationServices(context, this);
	}

	public void setSurface(BrilabexSurface surface)
	{
		mSurface = surface;
	}

	public void setPackageName(String packageName)
	{
		mPackageName = packageName;
	}

	// true when Drive was started through DriveApi and is still running
	public boolean isApi()
	{
		return Api.sApi;
	}

	public boolean isGpsOpen()
	{
		return mLocation.isGpsEnabled((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE));
	}

	public void finishActivity()
	{
		mContext.sendBroadcast(new Intent("com.brilabex.drive.intent.action.finish"));
	}

	public void DestroyJavaObjects()
	{
		mMainHandler.post(new Runnable()
		{
			public void run()
			{
				mLocation.stopLocationManager((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE));
				mLocation.stopSensorManger((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE), BrilabexMain.this);
			}
		});
	}

	// Major and minor of the release, e.g. "4.1.2" gives 4.1 and "15" gives 15.0
	public static float GetAndroidVersion()
	{
		String[] v = Build.VERSION.RELEASE.split("\\.");
		return Float.parseFloat(v[0] + "." + (v.length > 1 ? v[1] : "0"));
	}

	// The engine's database under the drive folder, created from the workmates schema
	public String GetPathToDb()
	{
		String cwd = sArgs.substring(sArgs.indexOf("-cwd=") + 5).split(" ")[0];
		File db = new File(cwd, DB_NAME);
		if (!db.exists())
		{
			SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
			try
			{
				InputStream in = mContext.getAssets().open(DB_SCHEMA);
				String schema = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				in.close();
				for (String sql : schema.split(";"))
				{
					if (sql.trim().length() > 0) d.execSQL(sql);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			d.close();
		}
		return db.getAbsolutePath();
	}

	// The engine's main loop: starts location, compass and NMEA input, clears the surface and
	// blocks until Quit
	public void HelperWinMain(String args)
	{
		sArgs = args;
		mMainHandler.post(new Runnable()
		{
			public void run()
			{
				LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
				try
				{
					mLocation.startLocationManager(lm);
				}
				catch (UnsupportedOperationException e)
				{
					// Platforms after API 30 refuse GpsStatus listeners; the location listener is
					// already registered by then
				}
				mLocation.startSensorManager((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE), BrilabexMain.this);
				lm.addNmeaListener(new MyNmeaListener(BrilabexMain.this));
			}
		});
		sRunning = this;
		String[] size = args.substring(args.indexOf(" -r") + 3).split(" ")[0].split("x");
		int w = Integer.parseInt(size[0]);
		int h = Integer.parseInt(size[1]);
		if (mSurface != null) mSurface.BitBlt(new int[w * h], 0, 0, w, h);
		synchronized (this)
		{
			while (!mQuit)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
			mQuit = false;
		}
		sRunning = null;
	}

	public synchronized void Quit()
	{
		mQuit = true;
		notifyAll();
	}

	public void SetDPI(float dpi)
	{
		sDpi = dpi;
	}

	public void SurfaceRotate(int width, int height)
	{
		sSurfaceWidth = width;
		sSurfaceHeight = height;
	}

	public void SysSetRunningBackground(boolean background)
	{
		sBackground = background;
	}

	public void MouseMessage(float x, float y, int action)
	{
		sMouseX = x;
		sMouseY = y;
		sMouseAction = action;
	}

	public void MultipleTouchMessage(int zoom, int type)
	{
		sTouchZoom = zoom;
		sTouchType = type;
	}

	public void SetGpsData(String data, long time)
	{
		sGpsData = data;
		sGpsTime = time;
	}

	public void SetGpsStatus(int status)
	{
		sGpsStatus = status;
	}

	public void SetGpsSatellites(String satellite)
	{
		sGpsSatellites = satellite;
	}

	public void GpsOn()
	{
		sGpsOn = true;
	}
}

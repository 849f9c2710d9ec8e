/*
 * Hosts the drive engine in an Android service. onCreate wires one BrilabexMain to a
 * BrilabexSurface and a BrilabexDriveThread, and onStartCommand passes the caller's package name
 * to that engine. A bound client attaches a SurfaceView with setSurface, then calls runDrive,
 * which resolves the drive root, sets the DPI and starts the thread. Failures are sent as
 * broadcasts. setSurface should come first, since the touch listener and initial size are set only
 * when a view is attached.
 */
package com.brilabex.drive;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.alterix.speed.rtprincesa.R;
import com.brilabex.drive.api.DriveApi;
import com.brilabex.drive.api.exception.DriveException;

public class BrilabexService
extends Service {
	
	
	/**
	 * Broadcast actions sent through sendEvent; each carries a text under INTENT_EXTRA_EVENT_MSG.
	 */
	public static final String INTENT_ACTION_NO_SDCARD     = "com.brilabex.drive.intent.action.noSdcard";
	public static final String INTENT_ACTION_NO_DRIVE      = "com.brilabex.drive.intent.action.noDrive";
	public static final String INTENT_ACTION_GPS_CLOSED    = "com.brilabex.drive.intent.action.closedGps";
	public static final String INTENT_ACTION_DESTROYED     = "com.brilabex.drive.intent.action.onDestroy";
	public static final String INTENT_EXTRA_EVENT_MSG      = "com.brilabex.drive.intent.extra.actionMsg";
	public static final String INTENT_EXTRA_PCKG_NAME      = "com.brilabex.drive.intent.extra.packageName";
	
	private static final String PACKAGE_NAME               = "com.brilabex.drive";
	private static final String LOG_TAG = BrilabexService.class.getCanonicalName();
	
	
	private static final String CWD_PATH = "/Drive/Android";
	private static final String PREFS = PACKAGE_NAME+".preferences";
	private static final String PREFS_PATH_DRIVE = PREFS+".DRIVE_PATH";
	private static final String PREFS_PATH_DB = PREFS+".PATH_DB";
	
	/**
	 * Static, so the path from setSdPath and the stored path outlive a single service instance in
	 * the process; both are passed together to Util.getDriveRoot.
	 */
	static String[] sPath = new String[2];// {<path from sd card>, <path set externally or read from preferences>} 
	private static final String DRIVE_DIR = "Drive";
	private static final String STRING_SDCARD_MISSING = "SD Card is missing. Please check...";
	private static final String STRING_SDCARD_MISSING_DRIVE = "Important files for %app_name% are missing...";
	private static final String STRING_GPS_ALERT_MESSAGE = "Enable location services to determine your location.";
	private static final String STRING_GPS_ALERT_TITLE = "GPS is not enabled";
	private static final String STRING_BUTTON_SETTINGS = "Settings";
	private static final String STRING_BUTTON_CANCEL = "Cancel";
	
	private String mPathToDrive;
	private String mPckgName;
	private BrilabexMain mDrive;
	private BrilabexSurface mSurface;
	private BrilabexDriveThread mThread;
	
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return new LocalBinder<BrilabexService>(this);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(LOG_TAG, "Brilabex service creating...");
		
		mDrive = new BrilabexMain(this);// "this" refers to BrilabexService in BrilabexMain constructor
		mSurface = new BrilabexSurface(mDrive);
		mThread = new BrilabexDriveThread(mDrive);
		mDrive.setSurface(mSurface);
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId)
	{
		Log.d(LOG_TAG, "Brilabex service starting...");
		
		if (i != null) 
		{ // the intent is null when the system restarts the service
			mPckgName = i.getStringExtra(INTENT_EXTRA_PCKG_NAME);
		}
		
		// A restart after process death redelivers the intent, so only a caller that left out the
		// package name gets here; the service then stops and throws.
		if (mPckgName == null)
		{ // throw a runtime exception if package name is not set
			Log.e(getClass().getSimpleName(), "package name not supplied, throwing exception...");
			stopSelf();
			throw new RuntimeException();
		}
		
		mDrive.setPackageName(mPckgName);
		
		return START_REDELIVER_INTENT;// restart the service automatically, with its intent
	}
	
	
	public BrilabexService setSurface(SurfaceView sv)
	{
		mSurface.setSurface(sv);// setting acquired surface view to BrilabexSurface object
		return this;
	}
	
	public void hide()
	{
		mSurface.hide();
	}
	
	public void show()
	{
		mSurface.show();
	}
	
	// returns 1 if the drive thread was started, 0 otherwise
	public int runDrive()
	{
		int started = 0;
		// A stored drive path replaces sPath[1], and the result of getDriveRoot is written back,
		// so the next call starts from it.
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		String s = prefs.getString(PREFS_PATH_DRIVE, null);
		if (s != null)
		{
			sPath[1] = s;
		}
		
		mPathToDrive = Util.getDriveRoot(sPath);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_PATH_DRIVE, mPathToDrive);
		editor.commit();
		
		if (!mThread.isAlive())
		{
			if (!mThread.getState().equals(Thread.State.NEW)) mThread = new BrilabexDriveThread(mDrive);  // a finished thread cannot be restarted
			// started becomes 1 whenever the thread was not alive, even when run() only broadcasts
			// a missing SD card or drive instead of starting it.
			this.run();
			started = 1;// running drive successfull
		}
		return started;
	}
	
	public void setSdPath(String path)
	{ // sPath[0] is the path from SD card to drive
		sPath[0] = path;
	}
	
	private void sendEvent(String type, String msg) 
	{
		Intent i = new Intent(type);
	    i.putExtra(INTENT_EXTRA_EVENT_MSG, getBrilabexString(msg));
	    sendBroadcast(i);
	}
	
	private String getBrilabexString(String s)
	{
		// Replaces every %app_name% with the app_name string resource, so the missing-drive text
		// reads "Important files for" plus the app name plus "are missing..."; null passes
		// through.
		return s == null ? null :  s.replace("%app_name%", getString(R.string.app_name));
	}
	
	private void run()
	{
		// No drive root: a missing SD card is told apart from a card without the drive files.
		if (mPathToDrive == null)
		{
			if (!Util.isSDCardPresent())
			{
				sendEvent(INTENT_ACTION_NO_SDCARD, STRING_SDCARD_MISSING);  
			}
			else
			{
				sendEvent(INTENT_ACTION_NO_DRIVE, STRING_SDCARD_MISSING_DRIVE);
			}
		}
		else
		{			
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			
			// Screens above 160 dpi are capped: more than 320 pixels both ways gives 160, else
			// 120; here xdpi already exceeds 120, so only the pixel sizes decide. E.g. xdpi 240 at
			// 480x800 gives 160, at 240x320 gives 120, while xdpi 140 is passed on as 140.
			if (metrics.xdpi > 160.0f) 
			{
				if (metrics.widthPixels > 320 && metrics.heightPixels > 320 || !(metrics.xdpi > 120.0f)) 
				{
					mDrive.SetDPI(160.0f);
				} 
				else 
				{ // small screen
					mDrive.SetDPI(120.0f);
				}
			} 
			else 
			{
				mDrive.SetDPI(metrics.xdpi);
			}
			
			// init touch listener
			mSurface.enableTouchListener(true);
			
			// set initial surface dimensions
			if (mSurface.getSurface() != null) mThread.initSurfaceRect(mSurface.getSurface().getHeight(), mSurface.getSurface().getWidth());
			
			mThread.setPath(mPathToDrive);
			mThread.start();
			
			if (!mDrive.isGpsOpen()) sendEvent(INTENT_ACTION_GPS_CLOSED, STRING_GPS_ALERT_TITLE+" "+STRING_GPS_ALERT_MESSAGE);
			
			// store the database path once the drive has started
			new Handler().postDelayed(
					new Runnable()
					{
						@Override
						public void run()
						{
							if (mDrive == null) return; // the service was destroyed meanwhile
							String s = mDrive.GetPathToDb();
							SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(PREFS_PATH_DB, s);
							editor.commit();
						}
					},
					1000);		
		}			
	}
	
	
	@Override
	public void onDestroy() 
	{
		Log.d(LOG_TAG, "Brilabex service destroyed...");
		// Engines flagged as API are shut down through DriveApi with 500 passed in, others are
		// told to Quit directly; a failing endApplication is only logged.
		if (mDrive.isApi())
		{
			try {
				DriveApi.endApplication(500);
			} catch (DriveException e) {
				e.printStackTrace();
			}
		}
		else
		{
			mDrive.Quit();
		}
		// Nulling mDrive is what makes a still-pending database-path task return early.
		mDrive = null;
		mThread = null;
		mSurface = null;
		
		sendEvent(INTENT_ACTION_DESTROYED, "Brilabex service onDestroy() called");
		super.onDestroy();
	}
}

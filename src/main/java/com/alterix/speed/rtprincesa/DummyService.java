/*
 * Keeps the app alive and relays location fixes, all wired up in onCreate. A Timer runs every
 * TIMEOUT ms on its own thread and compares the current time with KeepAliveTime. That timestamp is
 * refreshed by KeepAlive() through the binder, or by the package-scoped SERVICE_KEEPALIVE
 * broadcast. After 60 s without a refresh, if MainActivity reports it is not running, the timer
 * broadcasts END_ALL, waits and relaunches MainActivity. GPS and network fixes go through
 * isBetterLocation into the static BestLocation and are rebroadcast. Every broadcast sent or
 * received requires MainActivity.BROADCAST_PERMISSION, and onDestroy undoes the location, receiver
 * and timer setup.
 */
package com.alterix.speed.rtprincesa;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DummyService extends Service implements LocationListener {

    /**
     * Returned from onBind; its getService hands bound clients this same instance so they can call
     * KeepAlive or getAlive directly.
     */
    private final IBinder myBinder = new MyLocalBinder ();

    public BroadcastReceiver KeepAliveBroad;
    public String KeepAliveString, EndServiceString;

    /**
     * Epoch milliseconds of the last keep-alive. It is written by onCreate, KeepAlive() and the
     * receiver, and read on the Timer thread.
     */
    public long KeepAliveTime;
    public Timer KeepAliveTimer;

    public boolean AppIsRunning;

    /**
     * Timer period in ms. The watchdog threshold is TIMEOUT*6 = 60000 ms, so a relaunch is
     * considered on the first tick at least a minute after the last keep-alive.
     */
    public static final long TIMEOUT = 10000;

    public class MyLocalBinder extends Binder
    {
        DummyService getService()
        {
            return DummyService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed; the intent's contents are
        // ignored.
        return START_STICKY;
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return myBinder;
    }

    public String getAlive ()
    {
        return "OK";
    }

    public void KeepAlive ()
    {
        KeepAliveTime = System.currentTimeMillis ();
    }

    /**
     * Linear scan of the running app processes; it returns true on the first exact processName
     * match and false if none match.
     */
    public boolean IsMyProcessRunning( String process )
    {
        boolean IsRunning;

        ActivityManager activityManager = (ActivityManager) getSystemService (ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        for(int i = 0; i < procInfos.size(); i++)
        {
            if(procInfos.get(i).processName.equals(process))
            {
                IsRunning = true;
                return IsRunning;
            }
        }

        IsRunning = false;
        return IsRunning;
    }

    /**
     * Any exception reading the static flag yields false, which the watchdog treats as the
     * activity being gone and so triggers a relaunch.
     */
    public boolean GetActivityRunning()
    {
        boolean ret;
        try {
            Log.d ("DUMMY", "GetActivityRuuning result: " + String.valueOf (MainActivity.IsRunning));
            ret = MainActivity.IsRunning;
        }
        catch ( Exception e )
        {
            Log.d ("DUMMY", "GetActivityRuuning result: exception" );
            ret = false;
        }
        return  ret;
    }

    /**
     * Looks only at the most recent task and compares its base activity's package. An empty list
     * gives false; the timer uses the result only for logging.
     */
    public boolean isForeground(String myPackage) {
        ActivityManager manager = (ActivityManager) getSystemService (ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > runningTaskInfo = manager.getRunningTasks(1);
        if (runningTaskInfo.isEmpty()) return false;

        ComponentName componentInfo = runningTaskInfo.get(0).baseActivity;
        return componentInfo.getPackageName().equals(myPackage);
    }

    /* Location API's */

    public static Location BestLocation;
    /**
     * Snapshots taken once in onCreate and kept static so other classes can read them;
     * onProviderEnabled and onProviderDisabled do not update them.
     */
    public static boolean isGpsEnabled;
    public static boolean isNetworkEnabled;
    public LocationManager LocManGps, LocManNetwork;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 5; // 5 Seconds

    @Override
    public void onCreate()
    {
        super.onCreate ();

        // The receiver's filter matches these exact strings, so senders must build the same
        // package-prefixed action names.
        KeepAliveString = this.getPackageName() + ".SERVICE_KEEPALIVE";
        EndServiceString = this.getPackageName() + ".END_SERVICE";

        NotificationManager nm = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
        nm.cancelAll ();

        KeepAliveTime = System.currentTimeMillis ();
        KeepAliveTimer = new Timer ();

        // The first run is after 1000 ms, then every TIMEOUT ms; Timer runs its tasks one after
        // another on a single background thread.
        KeepAliveTimer.scheduleAtFixedRate( new TimerTask( )
        {
            public void run()
            {

                if ( isForeground (getPackageName ()) )
                {
                    Log.d ("DUMMY", "PROCESS IS RUNNING");
                } else
                {
                    Log.d ("DUMMY", "PROCESS IS NOT RUNNING");
                }

                // Example: a keep-alive at t=0 gives ticks at 1 s, 11 s, …, 61 s, and at 61 s
                // 61000 > 60000 fires. KeepAliveTime is not reset here, so every later tick
                // repeats the check until a keep-alive arrives.
                if ( (System.currentTimeMillis () > ( KeepAliveTime + TIMEOUT*6 )) )
                {
                    Log.d ("DUMMY", "RESTART APP");

                    // Check Activity is Running.
                    if ( ! GetActivityRunning () )
                    {
                        // Tells components listening for END_ALL with the permission to shut down
                        // before the relaunch.
                        sendBroadcast (new Intent ("com.gui_test.END_ALL"), MainActivity.BROADCAST_PERMISSION);

                        // Holds the timer thread for 5 s so END_ALL receivers can finish; no other
                        // tick runs during this time.
                        long timeout = System.currentTimeMillis()+5000;
                        while(timeout > System.currentTimeMillis()) {}

                        System.gc ();

                        Intent i = new Intent ();
                        i.setClass (DummyService.this, MainActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                        // context.
                        i.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                        DummyService.this.startActivity (i);
                    }
                }
                Log.d ("DUMMY", "KeepAlive Check");
            }
        }, 1000, TIMEOUT );


        KeepAliveBroad = new BroadcastReceiver ()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                // A keep-alive only refreshes the timestamp. END_SERVICE cancels and nulls the
                // timer, so onDestroy skips a second cancel, and then stops the service.
                if ( intent.getAction().equals (KeepAliveString) )
                {
                    KeepAliveTime = System.currentTimeMillis ();
                    Log.d ("DUMMY", "KEEPALIVE RECEIVED");
                } else if ( intent.getAction ().equals (EndServiceString) )
                {
                    KeepAliveTimer.cancel ();
                    KeepAliveTimer = null;
                    stopSelf ();
                    Log.d ("DUMMY", "END RECEIVED");
                }
            }
        };

        Log.d("DUMMY", "Service is Running");

        IntentFilter filter = new IntentFilter( KeepAliveString );
        filter.addAction (EndServiceString);
        // Only senders holding the permission reach this receiver; the null handler makes
        // onReceive run on the main thread.
        registerReceiver(KeepAliveBroad, filter, MainActivity.BROADCAST_PERMISSION, null);


        LocManGps = ( LocationManager ) getSystemService (LOCATION_SERVICE);
        LocManNetwork = ( LocationManager ) getSystemService (LOCATION_SERVICE);

        // getting GPS status
        isGpsEnabled = LocManGps.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        isNetworkEnabled = LocManNetwork.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Each provider enabled at creation gets updates every 5 s with no distance threshold, all
        // delivered to onLocationChanged. If neither is enabled, no fixes ever arrive.
        if ( isGpsEnabled )
        {
            LocManGps.requestLocationUpdates (LocationManager.GPS_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            Log.d ("Location Enabled", "GPS Enabled");
        }

        if ( isNetworkEnabled )
        {
            LocManNetwork.requestLocationUpdates (LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            Log.d ("Location Enabled", "Network Enabled");
        }

    }

    @Override
    public void onDestroy()
    {

        if ( LocManGps != null ) {
            LocManGps.removeUpdates (DummyService.this);
        }

        if (LocManNetwork != null)
        {
            LocManNetwork.removeUpdates (DummyService.this);
        }

        // unregisterReceiver throws if the receiver is not registered; that case is logged and
        // ignored so teardown continues.
        try {
            unregisterReceiver (KeepAliveBroad);
        }
        catch (Exception e)
        {
            Log.d ("EXCEPTION", "DummyService OnDestroy, Unregister Receiver");
            e.printStackTrace ();
        }

        if ( KeepAliveTimer != null ) {
            KeepAliveTimer.cancel ();
            KeepAliveTimer = null;
        }

        super.onDestroy ();
    }


    @Override
    public void onLocationChanged (Location location) {

        // isFromMockProvider exists from API 18. Mock fixes are never stored and only raise the
        // MockDetected broadcast, while on older versions every fix goes straight to the filter.
        if (android.os.Build.VERSION.SDK_INT >= 18 )
        {
            if( location.isFromMockProvider ())
            {
                sendBroadcast (new Intent (this.getPackageName () + ".MockDetected"), MainActivity.BROADCAST_PERMISSION);
            }
            else if ( isBetterLocation (location, BestLocation ) )
            {
                // BestLocation is static, so it is shared across instances and survives a service
                // restart within the process; the fix travels as the Parcelable extra "LOCATION".
                BestLocation = location;
                Intent LocBroadcast = new Intent (this.getPackageName () + ".LocationHasChanged");
                LocBroadcast.putExtra ("LOCATION", BestLocation);
                sendBroadcast (LocBroadcast, MainActivity.BROADCAST_PERMISSION);
            }

        } else {
            if (isBetterLocation (location, BestLocation ) )
            {
                BestLocation = location;
                Intent LocBroadcast = new Intent (this.getPackageName () + ".LocationHasChanged");
                LocBroadcast.putExtra ("LOCATION", BestLocation);
                sendBroadcast (LocBroadcast, MainActivity.BROADCAST_PERMISSION);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Provider on/off and status events are forwarded unchanged as package-scoped broadcasts
        // carrying the provider name.
        Intent LocBroadcast = new Intent (this.getPackageName() + ".ProviderDisabled");
        LocBroadcast.putExtra ("PROVIDER", provider);
        sendBroadcast (LocBroadcast, MainActivity.BROADCAST_PERMISSION);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Intent LocBroadcast = new Intent (this.getPackageName() + ".ProviderEnabled");
        LocBroadcast.putExtra ("PROVIDER", provider);
        sendBroadcast (LocBroadcast, MainActivity.BROADCAST_PERMISSION);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Intent LocBroadcast = new Intent (this.getPackageName () + ".StatusChanged");
        LocBroadcast.putExtra ("PROVIDER", provider);
        LocBroadcast.putExtra ("STATUS", status);
        sendBroadcast (LocBroadcast, MainActivity.BROADCAST_PERMISSION);
    }

    /**
     * 120000 ms window used by isBetterLocation.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        // With no current fix the new one wins. Otherwise, a gap of more than two minutes decides
        // by time alone, and inside that window accuracy and provider decide.
        boolean ret;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            ret = true;
        }
        else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // Example: a new fix 150 s newer wins regardless of accuracy, and one 130 s older
            // loses.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer)
            {
                ret = true;
            // If the new location is more than two minutes older, it must be worse
            }
            else if (isSignificantlyOlder)
            {
                ret = false;
            }
            else
            {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // Smaller accuracy means better, and the float difference is truncated to int.
                // Examples: 30 m versus 50 m gives -20, so it wins even if older. A newer 100 m
                // versus 20 m gives 80 and wins only from the same provider. A newer 250 m versus
                // 20 m gives 230 > 200 and loses.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                ret = isMoreAccurate || (isNewer && !isLessAccurate) || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
            }
        }
        return ret;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Null-safe comparison; two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

}

package com.brilabex.drive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceView;

import com.alterix.speed.rtprincesa.R;

/**
 * Hosts the navigation service on screen. The service is started here so it keeps running while
 * only bound, and the four broadcast actions in mFilter drive finish and the dialogs.
 */
public class BrilabexDriveActivity extends Activity
{
  private static final String LOG_TAG = BrilabexDriveActivity.class.getCanonicalName();

  // Constants used for Dialogs
  private static final int DIALOG_GPS = 1;
  private static final int DIALOG_SDCARD = 2;
  private static final int DIALOG_DRIVE = 3;

  private static final String STRING_GPS_ALERT_TITLE = "GPS is not enabled";
  private static final String STRING_GPS_ALERT_MESSAGE = "Enable location services to determine your location.";
  private static final String STRING_BUTTON_SETTINGS = "Settings";
  private static final String STRING_BUTTON_CANCEL = "Cancel";
  private static final String STRING_SDCARD_MISSING = "SD Card is missing. Please check...";
  private static final String STRING_SDCARD_MISSING_DRIVE = "Important files for %app_name% are missing...";

  // Reference to started service that drive!
  private BrilabexService mService;
  // Connection that manage BrilabexService instance.
  // With this ServiceConnection.bindService and
  // ServiceConnection.unbindService,
  // we can bind, and unbind to/from service.
  private ServiceConnection mConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      Log.d(LOG_TAG, "Service connected");
      // This is called when the connection with the service has been
      // established, giving us the service object we can use to
      // interact with the service. Because we have bound to a explicit
      // service that we know is running in our own process, we can
      // cast its IBinder to a concrete class and directly access it.
      mService = (BrilabexService) ((LocalBinder) binder).getService();
      // The surface is handed over before runDrive. BIND_AUTO_CREATE in onResume makes this
      // callback run again after every resume, so both calls repeat each time.
      if (mService != null)
      {
        // Set surface
        mService.setSurface((SurfaceView) findViewById(R.id.surface));
        // Run Brilabex Drive!
        mService.runDrive();
      }
    }

    public void onServiceDisconnected(ComponentName className)
    {
      // This is called when the connection with the service has been
      // unexpectedly disconnected -- that is, its process crashed.
      // Because it is running in our same process, we should never
      // see this happen.
      Log.d(LOG_TAG, "Service disconnected");
    }
  };
  // IntentFilter that is used for BroadCasts
  private IntentFilter mFilter;
  private Intent mBindIntent;
  // BroadcastReceiver that receives BroadCasts from Brilabex when GPS is disabled
  // !
  private BroadcastReceiver mReceiver;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.brilabex_drive);
    mReceiver = new MyReceiver();
    mFilter = new IntentFilter();
    // Each action here needs a matching branch in MyReceiver, or it is received and ignored.
    mFilter.addAction("com.brilabex.drive.intent.action.finish");
    mFilter.addAction("com.brilabex.drive.intent.action.closedGps");
    mFilter.addAction("com.brilabex.drive.intent.action.noDrive");
    mFilter.addAction("com.brilabex.drive.intent.action.noSdcard");
    // !
    // Because of the way that navigation manages GPS and its state,
    // the best way for navigation is to run in a separate service that
    // is not controlled by application lifecycle. (onStart,
    // onStop...)
    // So all we can do in navigation is to BIND and UNBIND to the
    // service.
    // !
    mBindIntent = new Intent(this, BrilabexService.class);
    mBindIntent.putExtra("com.brilabex.drive.intent.extra.packageName", this.getPackageName());
    // Started rather than only bound, so unbinding in onPause does not end navigation. It is
    // stopped only through stopSelf in onDestroy.
    startService(mBindIntent);
  }

  /**
   * Returns null for null input. Otherwise it replaces every "%app_name%" occurrence.
   */
  private String getBrilabexString(String pString)
  {
    return pString == null ? null : pString.replace("%app_name%", this.getString(R.string.app_name));
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // !
    // When the activity is paused, just call Navigation service unbinding!
    // This application part is not runnig at this moment!
    // !
    // Bound in onResume even when onServiceConnected has not arrived yet. mService is not
    // cleared here, so onDestroy can still reach the service.
    unbindService(mConnection);
    // Registered in onResume, which always runs before onPause, so this call is always paired.
    unregisterReceiver(mReceiver);
    // Set up the notification.
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    int icon = R.drawable.box;
    CharSequence tickerText = "Navigation in background";
    long when = System.currentTimeMillis();
    CharSequence contentTitle = "Brilabex FLEET";
    CharSequence contentText = "Brilabex FLEET service runnig";
    // The PendingIntent to launch our activity if the user selects this
    // notification
    Intent notificationIntent = new Intent(this, BrilabexDriveActivity.class);
    notificationIntent.setAction(Intent.ACTION_MAIN);
    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    // ACTION_MAIN with CATEGORY_LAUNCHER reopens the activity as the launcher would.
    // FLAG_UPDATE_CURRENT reuses the existing pending intent.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification = new Notification(icon, tickerText, when);
    notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
    // Id 1 must match the cancel calls in onResume and onDestroy.
    nm.notify(1, notification);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    bindService(mBindIntent, mConnection, Context.BIND_AUTO_CREATE);
    registerReceiver(mReceiver, mFilter);
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    nm.cancel(1);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    n.cancel(1);
    if (mService != null)
    {
      // Ends the started service, which otherwise outlives the activity.
      mService.stopSelf();
    }
    mService = null;
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case DIALOG_GPS:
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder.setTitle(STRING_GPS_ALERT_TITLE).setMessage(STRING_GPS_ALERT_MESSAGE)
            .setPositiveButton(STRING_BUTTON_SETTINGS, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
              }
            }).setNegativeButton(STRING_BUTTON_CANCEL, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              public void onCancel(DialogInterface arg0)
              {
              }
            }).create();

        break;
      case DIALOG_SDCARD:
      // One dialog is shared by both ids. Its message is set per id in onPrepareDialog. The
      // positive button finishes the activity.
      case DIALOG_DRIVE:
        AlertDialog.Builder driveBuilder = new AlertDialog.Builder(this);
        driveBuilder.setTitle(R.string.app_name).setMessage("text").setPositiveButton(STRING_BUTTON_CANCEL, new DialogInterface.OnClickListener()
        {

          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            BrilabexDriveActivity.this.finish();
          }
        });
        dialog = driveBuilder.create();
        break;
      default:
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      // Runs before every display, so a dialog created once still shows the text for its id.
      case DIALOG_SDCARD:
        String message = this.getBrilabexString(STRING_SDCARD_MISSING);
        ((AlertDialog) dialog).setMessage(message);
        break;
      case DIALOG_DRIVE:
        message = this.getBrilabexString(STRING_SDCARD_MISSING_DRIVE);
        ((AlertDialog) dialog).setMessage(message);
        break;
    }
  }

  private class MyReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Only the actions added to mFilter arrive here, so action is never null.
      if (action.equals("com.brilabex.drive.intent.action.finish"))
      {
        BrilabexDriveActivity.this.finish();
      } else if (action.equals("com.brilabex.drive.intent.action.closedGps"))
      {
        BrilabexDriveActivity.this.showDialog(DIALOG_GPS);
      } else if (action.equals("com.brilabex.drive.intent.action.noDrive"))
      {
        BrilabexDriveActivity.this.showDialog(DIALOG_DRIVE);
      } else if (action.equals("com.brilabex.drive.intent.action.noSdcard"))
      {
        BrilabexDriveActivity.this.showDialog(DIALOG_SDCARD);
      }
    }
  }
}

/*
 * Lets the user type a point number and sends it to other components by broadcast, then waits for
 * an acknowledgement that carries the number of cars registered at that point. A click parses the
 * text, and a positive number starts a Timer that resends the point until the acknowledgement
 * arrives or the attempts run out. The receiver set up in onCreate stops that timer and its
 * progress dialog, and it shares the Clicked flag with the click handler. The screen also clears
 * notifications when stopped or resumed, and can turn Wi-Fi off on resume.
 */
package com.alterix.speed.rtprincesa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

/**
 * choose_point_activity.
 * 
 */
public class ChoosePointActivity extends Activity {

	/**
	 * Read from a string resource; when false, onResume switches Wi-Fi off.
	 */
	public boolean UseWifi;

	Timer mWaitingTimer;
	ProgressDialog mWaitDialog;
	/**
	 * Period in milliseconds between two resend attempts of the chosen point.
	 */
	public static final int TIMEOUT_TO_SEND = 15000;
	BroadcastReceiver mBroad;
	public Button mBtnChoosePoint;
	public EditText mEdChoosePoint;
	public boolean Clicked = false;
	public int PointCars = 0;
	public int ChoosedPoint;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_point_activity);

		//Get Config when use Wifi or not.
		UseWifi = Boolean.valueOf(getString(R.string.USEWIFI));
		
		mBtnChoosePoint = (Button) findViewById(R.id.btnChoosePoint);	
		mBtnChoosePoint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Guards against a second click while a request is pending; every branch that ends
				// or abandons the request sets it back to false.
				if(! Clicked)
				{
					Clicked = true;
					//Check if text EdChoosePoint is not empty
					if(! mEdChoosePoint.getText().toString().equals(""))
					{
						try {
							// Text that is not a number makes valueOf throw, so it ends as 0 and
							// falls into the invalid-number branch, like zero or a negative entry.
							ChoosedPoint = Integer.valueOf(mEdChoosePoint.getText().toString());
						} catch(Exception e)
						{
							ChoosedPoint = 0;
						}
						
						if(ChoosedPoint > 0)
						{
							mWaitDialog = ProgressDialog.show(ChoosePointActivity.this, "",
									"Aguarde...");
							// The first send runs after 50 ms, then one every 15000 ms; attempts 1
							// to 4 broadcast, and the fifth run, at about 50 + 4 × 15000 = 60050
							// ms, gives up.
							mWaitingTimer = new Timer();
							// Resend the point until acknowledged, giving up after 4 attempts
							mWaitingTimer.schedule(new TimerTask(){
								int retry_attempts = 0;
								public void run() {
			    					retry_attempts++;
			    					if(retry_attempts < 5)
			    					{
			    						Intent i = new Intent("com.gui_test.SEND_CAR_POINT");
			    						i.putExtra("Point", ChoosedPoint);
			    						sendBroadcast(i, MainActivity.BROADCAST_PERMISSION);
			    					} else {
			    						
			    						mWaitDialog.cancel();
			    						mWaitingTimer.cancel();
										Clicked = false;
			    					}
			    				}
							}, 50, TIMEOUT_TO_SEND);
						} else {
							//Number not valid
							AlertDialog.Builder builder = new AlertDialog.Builder(ChoosePointActivity.this);
							builder.setMessage("Numero invalido.")
							.setCancelable(true)
							.setPositiveButton("OK", 
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
							builder.create().show();
							
							Clicked = false;
						}				
					} else {
						Clicked = false;
					}
				}
			}
		});		
		
		// Assigned after the listener is set, which works because the listener reads this field
		// only when the button is clicked.
		mEdChoosePoint = (EditText) findViewById(R.id.edChoosePoint);

		mBroad = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				
				// On acknowledgement the timer is stopped before the car count is shown, so no
				// further resend goes out.
				if (intent.getAction().equals("com.gui_test.CLOSE_ALL")) {				
					finish();
					
				} else if (intent.getAction().equals("com.gui_test.SEND_POINT_CHK_ACK")) {
					//Dismiss mWaitingDialog
					if (mWaitDialog != null)
						mWaitDialog.cancel();
					//Dismiss mWaitingTimer
					if (mWaitingTimer != null)
						mWaitingTimer.cancel();
					
					//AlertDialog with Cars of point
					String AuxCars = String.valueOf(intent.getIntExtra("CarPoints", 0));				
					AlertDialog.Builder builder = new AlertDialog.Builder(ChoosePointActivity.this);
					builder.setMessage("Carros cadastrados neste ponto:\n" + AuxCars )
					.setCancelable(true)
					.setPositiveButton("OK", 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					builder.create().show();

					Clicked = false;
				}
			}
		};

		// Registered with the broadcast permission, so only senders holding it reach this
		// receiver.
		IntentFilter filter = new IntentFilter("com.gui_test.CLOSE_ALL");
		filter.addAction("com.gui_test.SEND_POINT_CHK_ACK");
		registerReceiver(mBroad, filter, MainActivity.BROADCAST_PERMISSION, null);
		
		
	}
	
	@Override
	public void onDestroy() {

		try {
			// Wrapped in try so a failed unregister does not stop the dialog and timer cleanup
			// below.
			unregisterReceiver(mBroad);
		} catch (Exception e) {
			Log.d ("EXCEPTION", "ChoosePoint OnDestroy, Unregister Receiver"); 
			e.printStackTrace();
		}
		
		if (mWaitDialog != null)
			mWaitDialog.cancel();
		
		if (mWaitingTimer != null)
			mWaitingTimer.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public void onStop() {

		NotificationManager nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		// A notification is created only when the screen is hidden without finishing.
		if (!this.isFinishing()) {
			CreatNotification();
		}
		super.onStop();
	}

	@Override
	public void onResume() {
		NotificationManager nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();

		if (!UseWifi) {
			//Obtem o gerenciado wifi
			WifiManager wifiManager = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			//desabilita o WIFI
			wifiManager.setWifiEnabled(false);
			// Polls at most 10 times at 100 ms, so resume waits no more than about one second for
			// Wi-Fi to go off.
			for (int i = 0; i < 10 && wifiManager.isWifiEnabled(); i++) SystemClock.sleep(100);
		}
		super.onResume();
	}
	
	public void CreatNotification() {
	}

}

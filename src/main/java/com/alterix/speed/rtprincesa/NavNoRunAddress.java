/*
 * Screen where the user types an address and opens navigation by sending a google.navigation URI
 * to whatever app handles ACTION_VIEW. Like the other screens, it closes on a CLOSE_ALL broadcast
 * and clears notifications on resume and stop. On resume it also turns Wi-Fi off unless USEWIFI
 * reads "true".
 */
package com.alterix.speed.rtprincesa;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class NavNoRunAddress extends Activity{
	BroadcastReceiver mBroad;
	public boolean UseWifi;
	
	@Override
		protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nav_address);
		
		UseWifi = Boolean.valueOf(getString(R.string.USEWIFI));
		
		final EditText mEditAddress = (EditText) findViewById(R.id.edNavAddress);
		Button mButton = (Button) findViewById(R.id.btnNavNoRun);
		mButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {			
				// Only the exact empty string is rejected, so spaces alone pass and are sent.
				if(mEditAddress.getText().toString().equals("")){
					Toast.makeText(getApplicationContext(), "Digite o endereço.", Toast.LENGTH_SHORT).show();
				}
				else{
		            // Uri.encode escapes everything but letters, digits, unreserved marks and the
		            // allowed space and comma, so "Av. Brasil, 100/2" becomes "Av. Brasil,
		            // 100%2F2". If no app handles the URI, startActivity throws
		            // ActivityNotFoundException.
		            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(mEditAddress.getText().toString(), " ,"))));				
				}
			}
		});
		
    	mBroad = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.gui_test.CLOSE_ALL")){
					finish();
		    	}
			}
    	};
    	IntentFilter filter = new IntentFilter("com.gui_test.CLOSE_ALL");	    
    	registerReceiver(mBroad,filter,MainActivity.BROADCAST_PERMISSION,null);

		}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      if (requestCode == 1) {
	    	  // Request code 1 is only logged, and any other code goes to the default handling.
	    	  Log.d("TopA onResult()", "" + resultCode);
	      } else {
	        super.onActivityResult(requestCode, resultCode, data);
	      }
	    } 
	
    @Override
    protected void onDestroy(){
		try{
			// Caught because unregistering a receiver that is not registered throws
			// IllegalArgumentException.
			unregisterReceiver(mBroad);
		}
		catch(Exception e){
			Log.d("EXCEPTION", "NavNoRunActivity OnDestroy, Unregister Receiver");
			e.printStackTrace();
		}
		super.onDestroy();
    }
    
    @Override
    public void onStop(){
    	NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	nm.cancelAll();
    	if( !isFinishing() ){
    		CreatNotification();
    	}
    	super.onStop();
    }
    
    @Override
    protected void onResume(){
    	NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	nm.cancelAll();
    	if( !UseWifi ){
    		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    		wifiManager.setWifiEnabled(false);
    		// wait until wifi is really off, for a second at most
    		for (int i = 0; i < 10 && wifiManager.isWifiEnabled(); i++) SystemClock.sleep(100);
    	}
    	super.onResume();
    }
    
    public void CreatNotification(){
    	
    }
}

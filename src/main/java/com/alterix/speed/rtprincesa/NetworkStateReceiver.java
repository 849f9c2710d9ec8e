/*
 * Classifies the active network on each connectivity broadcast as Wi-Fi (1), mobile (2) or none
 * (0), and saves the class through MainActivity.setNetState. A toast appears only when the class
 * differs from MainActivity.OldConnState, so repeated broadcasts for the same state stay silent.
 */
package com.alterix.speed.rtprincesa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetworkStateReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent){
		ConnectivityManager conn =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		
		if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI   ){
			if (MainActivity.OldConnState != 1){
				Toast.makeText(context, "Conectado WI-FI", Toast.LENGTH_SHORT).show();
				MainActivity.setNetState(1);
		   }
		}
		else if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
		   if(MainActivity.OldConnState != 2){
			   Toast.makeText(context, "Conectado GPRS", Toast.LENGTH_SHORT).show();
			   MainActivity.setNetState(2);   
		   }
		}
		else{
		   // No active network and any other network type, such as Ethernet, both count as state
		   // 0.
		   if(MainActivity.OldConnState != 0){
			   MainActivity.setNetState(0);
			   Toast.makeText(context, "SEM CONEXÃO", Toast.LENGTH_SHORT).show();
		   }
		}
	}    
}

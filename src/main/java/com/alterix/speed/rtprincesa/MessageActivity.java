/*
 * Menu screen for messages: one button opens SendMessageActivity and waits for its result, and the
 * other opens RecMessages with UNREADED set to false. A CLOSE_ALL broadcast from a holder of
 * MainActivity.BROADCAST_PERMISSION finishes the screen. The receiver is registered in onCreate
 * and removed in onDestroy. Each resume clears all notifications and, unless the USEWIFI resource
 * reads "true", switches Wi-Fi off.
 */
package com.alterix.speed.rtprincesa;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class MessageActivity extends Activity {
	
    public static final int TIMEOUT_TO_SEND = 15000;
	public boolean UseWifi;
	BroadcastReceiver mBroad;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages);
        setTitle(MainActivity.Titlename);
        
        UseWifi = Boolean.valueOf(getString(R.string.USEWIFI));

        Button mBtnSendMsg = (Button) findViewById(R.id.btnSendMsg);
        mBtnSendMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MessageActivity.this, SendMessageActivity.class);
				// If the target is already in the task, the activities above it are cleared and
				// that instance gets the intent instead of a new one.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				// Request code 1 ties the reply to onActivityResult, which shows a toast only on
				// RESULT_OK.
				startActivityForResult(i,1);
			}
		});

        Button mBtnRecMsg = (Button) findViewById(R.id.btnRecMsgs);
        mBtnRecMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MessageActivity.this, RecMessages.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("UNREADED", false);
				startActivity(i);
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
    
    @Override
    protected void onDestroy(){
		try{
			// Caught because unregistering a receiver that is not registered throws
			// IllegalArgumentException.
			unregisterReceiver(mBroad);
		}
		catch(Exception e){
			Log.d("EXCEPTION", "MessageActivity OnDestroy, Unregister Receiver");
			e.printStackTrace();
		}
		super.onDestroy();
    }
    
    protected void onActivityResult(int RequestCode, int ResultCode, Intent intent){
    	// Other request codes and a cancelled send produce nothing.
    	if (RequestCode == 1){
    		if (ResultCode == RESULT_OK){
    			Toast.makeText(getApplicationContext(), "Mensagem Enviada com Sucesso.", Toast.LENGTH_LONG).show();
    		}
    	}
    }   
	
    public void CreatNotification(){
    	
    }
}

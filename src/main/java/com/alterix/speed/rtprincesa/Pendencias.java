/*
 * Lists pending items and asks for one by broadcast when it is tapped. The first list comes from
 * the NbrPend and PendItens extras of the starting intent, and a PENDENCIA broadcast replaces it.
 * SEND_MSG_ACK ends a running request and closes the screen, and CLOSE_ALL also closes it. A tap
 * shows a wait dialog while a Timer rebroadcasts REQUEST_PEND with the item index until
 * acknowledged or out of attempts. The static Running flag is true from onCreate to onDestroy, and
 * RequestingPend is true while a request is being sent.
 */
package com.alterix.speed.rtprincesa;

import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Timer;
import java.util.TimerTask;

public class Pendencias extends ListActivity {

	public ProgressDialog mWaitDialog;
	ListView mPendencyList;
    public Timer mWaitingTimer;
	public static boolean Running = false;
	public static boolean RequestingPend = false;
	int NbrPend = 0;
	public boolean UseWifi;
	
	BroadcastReceiver mBroad;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pendencias);
        setTitle(MainActivity.Titlename);
        
        // Boolean.valueOf is true only for the text "true" in any letter case. Any other value of
        // the USEWIFI string makes onResume switch WiFi off.
        UseWifi = Boolean.valueOf(getString(R.string.USEWIFI));
        
        mPendencyList = (ListView)findViewById(android.R.id.list);
        
        NbrPend = getIntent().getIntExtra("NbrPend", 0);
        
        if (NbrPend == 0) setListAdapter(null);
        else
        {
        	String[] PendItem = new String[NbrPend];
        	
        	PendItem = getIntent().getStringArrayExtra("PendItens");
        	setListAdapter(new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1 , PendItem));
        }
        
        
        mBroad = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) 
			{

				// With the null scheduler used at registration, onReceive runs on the main thread,
				// so the adapter can be replaced here. A count of 0 empties the list.
				if (intent.getAction().equals("com.gui_test.PENDENCIA")){
					
					NbrPend = intent.getIntExtra("NbrPend", 0);
					
					if (NbrPend == 0) setListAdapter(null);
			        else
			        {
			        	String[] PendItem = new String[NbrPend];
			        	
			        	PendItem = intent.getStringArrayExtra("PendItens");
			        	
			        	setListAdapter(new ArrayAdapter<String>(Pendencias.this, android.R.layout.simple_list_item_1 , PendItem));
			        }
				}else
					if (intent.getAction().equals("com.gui_test.SEND_MSG_ACK")){
						// The acknowledgement ends the request: the dialog and timer are stopped
						// before finish, so no further retry is broadcast.
						RequestingPend = false;
						if(mWaitDialog != null)
							mWaitDialog.cancel();
						if(mWaitingTimer != null)
						mWaitingTimer.cancel();
						finish();
					}else
							if (intent.getAction().equals("com.gui_test.CONNECTION_LOST"))
							{
								//Conexão perdida: nenhuma ação nesta tela
							}
							else
							{	
								if (intent.getAction().equals("com.gui_test.CLOSE_ALL"))
									finish();
							}
			}	
        };
        
        
        IntentFilter filter = new IntentFilter("com.gui_test.PENDENCIA");
        filter.addAction("com.gui_test.CONNECTION_LOST");
    	filter.addAction("com.gui_test.SEND_MSG_ACK");
    	filter.addAction("com.gui_test.CLOSE_ALL");
    	// Only broadcasts from senders holding MainActivity.BROADCAST_PERMISSION reach this
    	// receiver.
    	registerReceiver(mBroad, filter, MainActivity.BROADCAST_PERMISSION, null);
		
		Running = true;
		
		
	}
	
	public void onDestroy()
	{

		if(mWaitDialog != null)
			mWaitDialog.cancel();
		if(mWaitingTimer != null)
			mWaitingTimer.cancel();
		
		// A failed unregister is logged so the rest of the cleanup still runs.
		try
		{
		unregisterReceiver(mBroad);
		}catch(Exception E)
		{
			Log.d("EXCEPTION", "Pendencias OnDestroy, Unregister Receiver");
			E.printStackTrace();
		}
		
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(1);
		
		Running = false;
		
		super.onDestroy();
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, final int position, long id) 
    {
        //Mostra aviso de espera enquanto a pendência é solicitada
		mWaitDialog = ProgressDialog.show(this, "", "Aguarde...");
		
		
		mWaitingTimer = new Timer();
		
		
		// The first run comes after 50 ms, then one every 30 s on the Timer's own thread. Runs 1
		// to 4 send the request; the fifth, about two minutes in, sends nothing and closes the
		// dialog and stops the timer. Each tap starts its own counter from zero.
		mWaitingTimer.schedule(new TimerTask () {
			
        	int retry_attempts = 0;
        	
			@Override
            public void run() 
            {
	            retry_attempts ++;
	        	if (retry_attempts < 5)
	        	{
		        		RequestingPend = true;
		        		
		            	Intent i = new Intent ("com.gui_test.REQUEST_PEND");
		        		i.putExtra("Index", position);
		        		sendBroadcast(i, MainActivity.BROADCAST_PERMISSION); 
		        		
		        		
	            }else
	            {
	            	mWaitDialog.cancel();
		        	mWaitingTimer.cancel();
		        	RequestingPend = false; 
	            }
            }

        }, 50, 30000);
		
    }	
	
	/**
	 * All notifications are cleared on stop. CreatNotification, whose body is empty, is called
	 * only when the screen is hidden without finishing.
	 */
	public void onStop() {

	    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    nm.cancelAll();
	    if (!isFinishing())
	        CreatNotification();

	    super.onStop();
	}
	
	public void onResume() {

	    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    nm.cancelAll();
	    //Desliga o WiFi se a variavel booleana é false.
		if (!UseWifi)
		{
			WifiManager wifiManager =  (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false); 
			
			//aguarda o wifi desligar, por um segundo no máximo
			for (int i = 0; i < 10; i++)
			{
				if (!wifiManager.isWifiEnabled()) break;
				SystemClock.sleep(100);
			}
		}
	    
	    super.onResume();
	}
	
	public void CreatNotification()
	{
		
	}
	
}//End Pendencias

/*
 * Shows an incoming run offer over the lock screen with a countdown, and reports the driver's
 * choice through MainActivity's static flags and messages posted to the static mHandler: 400 to
 * accept, 401 to refuse, 402 when time runs out. The address text is built once in onCreate, by
 * ParseAddress from one ADDRESS string or from separate extras, and in both cases filtered by the
 * bits of MainActivity.AddressShoMode. A CountDownTimer redraws the text and plays a sound every
 * second. Broadcasts can abort the offer, pause it when the connection drops, or restart the full
 * countdown when the connection returns. Clicked is shared by the buttons, the receiver and
 * onStop, so only one answer gets through.
 */
package com.alterix.speed.rtprincesa;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class ReceivedRun extends Activity {
	
	private PowerManager.WakeLock wl;
	
	public TextView mRunReceivedView;
	public String RunAddress;
	public String AddressToShow;
	public String Origin;
	public String Enterprise;
	public String Neighbor;
	public String Street;
	public String Number;
	public String City;
	public String Distance;
	/**
	 * True while the offer waits for an answer; cleared by either button or by the end of the
	 * timer.
	 */
	public boolean Counting = false;
	public boolean UseWifi;
	
	
	public BroadcastReceiver mBroad;	
	/**
	 * Static and only read here, so it must be assigned before any button or timeout posts to it.
	 */
	public static Handler mHandler;	
	public boolean Clicked = false;
	
	public long Milisseconds;
	CountDownTimer DownTimer;
	/**
	 * Result code set when a RUN_ABORT broadcast closes the screen.
	 */
	public static final int RESULT_ABORTED = 5;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.corrida_recebida);
		
		setTitle(MainActivity.Titlename);
		
		UseWifi = Boolean.valueOf(getString(R.string.USEWIFI));
		
		Window W = this.getWindow(); 		
		// Turns the screen on, shows over the keyguard and dismisses it, goes fullscreen and keeps
		// the screen on while the offer is shown.
		W.setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );		
		
		// VERSION 0 (or absent) means one combined ADDRESS string; any other value means separate
		// fields.
		if(getIntent().getIntExtra("VERSION",0)==0){
			if(getIntent().hasExtra("ADDRESS")){
				RunAddress = getIntent().getStringExtra("ADDRESS");
				AddressToShow = ParseAddress(RunAddress);
			}else{
				AddressToShow = "";
			}
		}else{
			Street = getIntent().getStringExtra("STREET");
			Number = getIntent().getStringExtra("NUMBER");
			Neighbor = getIntent().getStringExtra("NEIGHBOR");			
			City = getIntent().getStringExtra("CITY");
			Origin = getIntent().getStringExtra("ORIGIN");
			// A missing DISTANCE shows as "0".
			Distance = String.valueOf(getIntent().getIntExtra("DISTANCE", 0));
				
			Enterprise = getIntent().getStringExtra("ENTERPRISE");		
			AddressToShow = "";
			
			// Mask bits: 1 street, 16 number, 2 neighbourhood, applied in that order. For example,
			// mode 19 with "Rua A", "10" and "Centro" gives "Rua A, 10 - Centro", while mode 18
			// gives ", 10 - Centro".
			if((MainActivity.AddressShoMode & 1) == 1){
				if(!Street.equals("")){
					AddressToShow = Street;
				}
			}
			if((MainActivity.AddressShoMode & 16) == 16){					
				if(!Number.equals("")){
					AddressToShow = AddressToShow + ", " + Number;
				}
			}
			if((MainActivity.AddressShoMode & 2) == 2){
				if(!Neighbor.equals("")){
					AddressToShow = AddressToShow + " - " + Neighbor;
				}
			}
			
			// Header lines are added only to a non-empty address. Origin is prepended last, so it
			// ends up on the first line, above the company and the address.
			if(!AddressToShow.equals("")){
				if(MainActivity.AddressShowDistance){ //Se for true, mostra distancia tbm
					AddressToShow = AddressToShow + "\r\nDistancia: " + Distance + " metros.";
				}

				if(!Enterprise.equals("")){
					AddressToShow = "Empresa:" + Enterprise + "\r\n"+AddressToShow;
				}
				
				if(!Origin.equals("")){
					AddressToShow = "Origem:"+Origin + "\r\n"+ AddressToShow;
				}else{
					// An empty ORIGIN is shown as CENTRAL.
					AddressToShow = "Origem: CENTRAL" + "\r\n"+ AddressToShow;
				}
			}
		}
		
		 Button mBtnAccept = (Button) findViewById(R.id.btnAccept); 
		 mBtnAccept.setOnClickListener(new View.OnClickListener() {      
			 public void onClick(View v) { 
				 // Clicked lets only the first press act. CLOSE_ALL also closes screens that
				 // listen for it, such as RecMessages.
				 if(Clicked == false){
					 Clicked = true;
					 Counting = false;
					 Intent i = new Intent("com.gui_test.CLOSE_ALL");
					 sendBroadcast(i, MainActivity.BROADCAST_PERMISSION);	
					 DownTimer.cancel();					 
					 // The flag is set before message 400 is posted, so it is already set when the
					 // handler runs.
					 MainActivity.MustSendRunAck = true;
					 mHandler.obtainMessage(400).sendToTarget();
					 finish();
				 }
			}
		 });
		 
		 Button mBtnRefuse = (Button) findViewById(R.id.btnRefuse);
		 mBtnRefuse.setOnClickListener(new View.OnClickListener() {      
			 public void onClick(View v) { 
				 if(Clicked == false){
					 Clicked = true;
					 Counting = false;
					 Intent i = new Intent("com.gui_test.CLOSE_ALL");
					 sendBroadcast(i, MainActivity.BROADCAST_PERMISSION);	
					 DownTimer.cancel();					 
					 // Refusal raises the nack flag with type 1 and posts 401.
					 MainActivity.MustSendRunNack = true;
					 MainActivity.RunNackType = 1;
					 mHandler.obtainMessage(401).sendToTarget();
					 finish();
				 }
			}
		 });
	
		 mRunReceivedView = (TextView) findViewById(R.id.runReceivedView);
		 Counting = true;
				
		// Counts down MainActivity.ReceivedRunTimeout ms with a 1 s tick. Each tick redraws the
		// whole text with the whole seconds left (29999 ms shows 29) and plays ok_sound once.
		DownTimer = new CountDownTimer(MainActivity.ReceivedRunTimeout, 1000) {
		     public void onTick(long millisUntilFinished) {
		    		mRunReceivedView.setText("VOCÊ RECEBEU UMA CORRIDA NO SPEEDTAXI.\r\n\r\n"+AddressToShow+"\r\n\r\nDESEJA ACEITAR OU RECUSAR ?");
		    		mRunReceivedView.append("\r\n\r\n\r\nTempo restante: "+(millisUntilFinished / 1000));
		    	PlayNotification(R.raw.ok_sound,1);
		     }

		     // Timeout: the closing text is drawn, finish is requested, then 402 is posted; this
		     // timer sets no nack flag itself.
		     public void onFinish() {		    	 
		    	 Counting = false;
		    	 PlayNotification(R.raw.wrong_soung, 1);
		    		 mRunReceivedView.setText("VOCÊ RECEBEU UMA CORRIDA NO SPEEDTAXI.\r\n\r\n"+AddressToShow+"\r\n\r\nDESEJA ACEITAR OU RECUSAR ?");
		    	 mRunReceivedView.append("\r\n\r\n\r\nRECUSANDO a CORRIDA... ");
		    	 finish();
		    	 mHandler.obtainMessage(402).sendToTarget();
		     }
		  }.start();
		
		mBroad = new BroadcastReceiver() {		
			public void onReceive(Context context, Intent intent) {
					// Every broadcast first re-issues the intent that started this screen, before
					// its action is checked.
					startActivity(getIntent());		    	   
									
					if (intent.getAction().equals("com.gui_test.RUN_ABORT")) {						
						// Abort: stop counting and hand RESULT_ABORTED to the caller.
						DownTimer.cancel();
						ReceivedRun.this.setResult(RESULT_ABORTED);
						finish();
					}
					else if (intent.getAction().equals("com.gui_test.CONNECTION_LOST")) {
						Clicked = true; //Desabilita os botões
						// The countdown stops while offline, and nothing is posted.
						DownTimer.cancel();
					}
					else if (intent.getAction().equals("com.gui_test.CONNECTION_ONLINE")) {
						Clicked = false; //Habilita os botões
						
						// Back online: a new countdown starts from the full timeout, not from the
						// time that was left.
						DownTimer = new CountDownTimer(MainActivity.ReceivedRunTimeout, 1000) {
						     public void onTick(long millisUntilFinished) {
						    	mRunReceivedView.setText("VOCÊ RECEBEU UMA CORRIDA NO SPEEDTAXI.\r\n\r\n"+AddressToShow+"\r\n\r\nDESEJA ACEITAR OU RECUSAR ?");
						    	mRunReceivedView.append("\r\n\r\n\r\nTempo restante: "+(millisUntilFinished / 1000));
						    	
						    	PlayNotification(R.raw.ok_sound,1);
						     }

						     public void onFinish() {
						    	 Counting = false;
						    		 mRunReceivedView.setText("VOCÊ RECEBEU UMA CORRIDA NO SPEEDTAXI.\r\n\r\n"+AddressToShow+"\r\n\r\nDESEJA ACEITAR OU RECUSAR ?");
						    	 mRunReceivedView.append("\r\n\r\n\r\nRECUSANDO a CORRIDA... ");
						    	 PlayNotification(R.raw.wrong_soung, 1);
						    	 // Unlike the first timer, this one raises the nack flag with type
						    	 // 1 before posting 402.
						    	 MainActivity.MustSendRunNack = true;
								 MainActivity.RunNackType = 1;
						    	 mHandler.obtainMessage(402).sendToTarget();
						    	 finish();
						      }
						  }.start();
					
				}
			}
		};
			
	// Registra receiver de corrida abortada e de estado da conexão
    IntentFilter filter = new IntentFilter("com.gui_test.RUN_ABORT");
    filter.addAction("com.gui_test.CONNECTION_LOST");
    filter.addAction("com.gui_test.CONNECTION_ONLINE");
    registerReceiver(mBroad, filter, MainActivity.BROADCAST_PERMISSION, null);
    
    Log.d("REC_RUN","OnCreate");
    
	}	 
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {	 
	   super.onConfigurationChanged(newConfig); 
	}	

	public void onStop(){
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(1);
		 if(!isFinishing()){
			 CreatNotification();
		 }
		 // Clicked is reset on every stop, which re-enables the buttons even after CONNECTION_LOST
		 // set it.
		 Clicked = false;
		 Log.d("REC_RUN","OnStop");
		 super.onStop();		
	}
	
	protected void onResume() {	
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		// With USEWIFI false, Wi-Fi is switched off and the main thread waits up to 10 × 100 ms =
		// 1 s for it to report disabled.
		if(!UseWifi){
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);
			for (int i = 0; i < 10 && wifiManager.isWifiEnabled(); i++) SystemClock.sleep(100); 
		}
		Log.d("REC_RUN","OnResume");
		super.onResume();
	}
		
	@Override
	public void onPause(){
		Log.d("REC_RUN","OnPause");
		super.onPause();
	}
	
	public void onDestroy(){
		try{
			unregisterReceiver(mBroad);
		}catch(Exception e){
			Log.d("EXCEPTION", "ReceivedRun OnDestroy, Unregister Receiver");
			e.printStackTrace();
		}		
		Log.d("REC_RUN","OnDestroy");
		super.onDestroy();
	}
	
	/**
	 * Creates a new player on each call. After the first play it restarts times − 1 more times,
	 * then releases the player. With times 1, TimesToPlay starts at 0 and the player is released
	 * after one play; with 3 it plays three times.
	 */
	public void PlayNotification(int sound, final int times){
		final MediaPlayer mp = MediaPlayer.create(getApplicationContext(),sound);
		mp.setLooping(false);
		mp.start();
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			private int TimesToPlay = times-1;			
			public void onCompletion(MediaPlayer mp) {
				if(TimesToPlay == 0){
					mp.release();
				}else{
					mp.start();
					TimesToPlay--;
				}
			}
		});
	}
	
	public void CreatNotification(){
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;		
		// Back is not passed to the superclass, so the default back handling does not run; only a
		// toast is shown.
		if (keyCode == KeyEvent.KEYCODE_BACK) { //Tecla de BACK
			Toast.makeText(getApplicationContext(), "Não é permitido voltar nesta tela.\r\nSomente após a corrida ser finalizada.", Toast.LENGTH_SHORT).show();
			ret = false;
		}else{
			ret = super.onKeyDown(keyCode, event);
		}		
		return (ret);
	}
	
	
	public String ParseAddress(String Address){
		
		String AuxAddress = Address;
		String AuxStreet, AuxNumber, Auxneighbor;
		
		// A "WEB - " anywhere in the text drops the first 6 characters. Otherwise a " - " that
		// starts before index 6 drops everything through it, so "12 - Rua A, 100 - Centro, Cidade"
		// becomes "Rua A, 100 - Centro, Cidade".
		if(AuxAddress.contains("WEB - ")){
			AuxAddress = AuxAddress.substring(6);
		}else if(AuxAddress.contains(" - ")){
			if(AuxAddress.indexOf(" - ") < 6){
				AuxAddress = AuxAddress.substring(AuxAddress.indexOf(" - ")+3);
			}
		}
		
		// The number runs from the comma to the " - " before the neighbourhood; with no " - " it runs to the end
		// and there is no neighbourhood (substring past the end throws)
		int Dash = AuxAddress.contains(" - ") ? AuxAddress.indexOf(" - ") : AuxAddress.length();
		try{			
			// With no comma, indexOf gives −1, substring throws, and the street is empty.
			AuxStreet = AuxAddress.substring(0,AuxAddress.indexOf(","));
		}catch(IndexOutOfBoundsException e){
			AuxStreet = "";
		}
		
		try{			
			// In the example the comma is at 5 and Dash at 10, so " 100" trims to "100". With no
			// comma the number runs from the start of the text to Dash.
			AuxNumber = AuxAddress.substring(AuxAddress.indexOf(",")+1,Dash).trim();
		}catch(IndexOutOfBoundsException e){
			AuxNumber = "";
		}
		
		try{
			// In the example, index 13 gives "Centro, Cidade", which is cut at its comma to
			// "Centro".
			Auxneighbor = AuxAddress.substring(Dash+3);
			if(Auxneighbor.indexOf(",")>0){
				Auxneighbor = Auxneighbor.substring(0,Auxneighbor.indexOf(","));
			}
		}catch(IndexOutOfBoundsException e){
			Auxneighbor = "";
		}		
		
		// Same mask as in onCreate. With no bits set, AuxAddress stays as the prefix-stripped
		// text.
		if((MainActivity.AddressShoMode & 1) == 1){
			if(!AuxStreet.equals("")){
				AuxAddress = AuxStreet;
			}
		}
		if((MainActivity.AddressShoMode & 16) == 16){					
			if(!AuxNumber.equals("")){
				AuxAddress = AuxAddress + ", " + AuxNumber;
			}
		}
		if((MainActivity.AddressShoMode & 2) == 2){
			if(!Auxneighbor.equals("")){
				AuxAddress = AuxAddress + " - " + Auxneighbor;
			}
		}
		
		// The result is empty only when the stripped text was empty; for example, "12 - " strips
		// to "", so the original input is returned.
		if(AuxAddress.equals("")){
			AuxAddress = Address;
		}
		
		return AuxAddress;
	}
}

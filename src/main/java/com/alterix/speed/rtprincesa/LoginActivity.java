/*
 * Login screen that takes a numeric user and password, broadcasts them repeatedly until a reply
 * broadcast arrives, and then closes with the reply as its result. A receiver registered in
 * onCreate handles login replies, config broadcasts and close-all. A timer refreshes the shown
 * IPv4 addresses every two seconds. A UDPConfig thread is started with mHandler and a UDP socket
 * bound to port 51006. Timer threads reach the UI through mHandler: message 1 repaints the IP
 * label, and message 0 writes the encrypted config file and finishes. onDestroy has to undo the
 * receiver, the timers, the thread and the socket.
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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class LoginActivity extends Activity {
	/**
	 * Milliseconds between login resends. The first send goes at 50 ms, so sends go out at 50,
	 * 15050, 30050 and 45050 ms, and the wait gives up at 60050 ms.
	 */
	public static final int TIMEOUT_TO_SEND = 15000;
	/**
	 * Parsed login values, where 0 stands for empty or non-numeric input and blocks the send.
	 */
	public int User, Pass;
    public Button BtnLogin;
    public String ConfigData;
    public TextView tvUser, tvPass, tvIp;
    public EditText edUser, edPass;
    ProgressDialog mWaitDialog;
    Timer mWaitingTimer;
    public Timer UpdateIpTask;
    /**
     * Clicked stays true while a login is pending, so extra taps start no second timer. UseWifi
     * comes from the USEWIFI string resource and is true only for "true" in any letter case.
     */
    public boolean Clicked = false, UseWifi;
    
    /**
     * Rebuilt by UpdateIpAddress on the timer thread and read by mHandler case 1 on the main
     * thread.
     */
    public StringBuffer InetAddresses = new StringBuffer(1024);
    
    BroadcastReceiver mBroad;
    
    /**
     * Bound to port 51006 in onCreate, shared with ConfigThread and closed in onDestroy.
     */
    DatagramSocket ServerSocket; 
    public UDPConfig ConfigThread;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        
        UseWifi = Boolean.valueOf(getString(R.string.USEWIFI));
        
        BtnLogin = (Button)findViewById(R.id.btnLogin);
        BtnLogin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if ( !Clicked ){
			         String stUser = edUser.getText().toString();
			         String stPass = edPass.getText().toString();
			        
			         try
			         {
			           // Integer.valueOf accepts a sign and leading zeros, so "0042" gives 42.
			           // Input such as "abc", "" or anything over 2147483647 throws and falls back
			           // to 0.
			           User = Integer.valueOf(stUser);
			         }
			         catch (Exception e1)
			         {
			           User = 0;
			         }
	
			         try
			         {
			           Pass = Integer.valueOf(stPass);	
			         }
			         catch (Exception e1)
			         {
			           Pass = 0;
			         }

			         // Both values must be non-zero, so a typed 0 counts the same as bad input.
			         if( !(User == 0 || Pass == 0) ){
			    		 Clicked = true;
			    		 mWaitDialog = ProgressDialog.show(LoginActivity.this, "", "Aguarde...");
			    		 mWaitingTimer = new Timer();
			    		 mWaitingTimer.schedule( new TimerTask(){
			    			 // The counter lives in this task, so each accepted tap starts again
			    			 // from 0. Runs 1 to 4 send, and the fifth run gives up without
			    			 // sending.
			    			 int retry_attempts = 0;
			    			 @Override
			    			public void run() {
					    		 retry_attempts ++;
					    		 if( retry_attempts < 5){
					    			 Intent i = new Intent("com.gui_test.SEND_LOGIN");
									 i.putExtra("User", User);
									 i.putExtra("Pass", Pass);
									 // Only receivers holding MainActivity.BROADCAST_PERMISSION
									 // get the credentials.
									 sendBroadcast(i, MainActivity.BROADCAST_PERMISSION);	 
					    		 }
					    		 else{
					    			// Resetting Clicked lets the user tap again after the timeout.
					    			Clicked = false;
					    			mWaitDialog.cancel();
							    	mWaitingTimer.cancel();
					    		 }
			    			}
			    		 }, 50, TIMEOUT_TO_SEND);
			         }
				}
			} 
        });
        
        edUser = (EditText) findViewById(R.id.edLoginUser);
        edPass = (EditText) findViewById(R.id.edLoginPass);
        tvUser = (TextView) findViewById(R.id.tvLogMot);
        tvPass = (TextView) findViewById(R.id.tvLogPass);
        tvIp = (TextView) findViewById(R.id.tvIpAddressLogin);
    	AdjustTextFontSize();
    	
    	// Broadcast RECEIVER
    	mBroad = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.gui_test.CLOSE_ALL")){
					finish();
		    	}
		    	else if (intent.getAction().equals("com.gui_test.SEND_LOGIN_ACK")){
			    	if( mWaitDialog != null) mWaitDialog.cancel();
		            if( mWaitingTimer != null) mWaitingTimer.cancel();
		            Clicked = false;
		            LoginActivity.this.setResult(RESULT_OK);
		    		finish();
		    	}
		    	else if (intent.getAction().equals("com.gui_test.SEND_LOGIN_NACK")){
		    		if( mWaitDialog != null) mWaitDialog.cancel();
		            if( mWaitingTimer != null) mWaitingTimer.cancel();
		            Clicked = false;
		    		LoginActivity.this.setResult(RESULT_CANCELED);
		    		finish();
		    	}
		    	else if (intent.getAction().equals("com.gui_test.CONFIG_RECEIVED")){
		    		
		    		String USER = intent.getStringExtra("USER");
		    		String PASS = intent.getStringExtra("PASS");
		    		String ID   = intent.getStringExtra("ID");
		    		
		    		// The config is applied only when the extras match the typed text exactly as
		    		// strings, so typing "012" does not match a sent "12".
		    		if ( USER.equals( edUser.getText().toString()  ) && PASS.equals( edPass.getText().toString()) ){
		    			// Five lines, each ending in CRLF: default address, port 50006, ID,
		    			// EMPRESA_ID and package name. Handler case 0 encrypts and stores them.
		    			String Data = MainActivity.DefaultIPAddress + "\r\n50006\r\n" + ID + "\r\n" + MainActivity.EMPRESA_ID +"\r\n" + getPackageName()+ "\r\n";
		    			mHandler.obtainMessage( 0, Data).sendToTarget();
		    		}	
		    	}
		    	else if (intent.getAction().equals("com.gui_test.CONFIG_CLEAR")){
	    			// Same layout as CONFIG_RECEIVED with ID 0, and no credential match is needed.
	    			String Data = MainActivity.DefaultIPAddress + "\r\n50006\r\n0\r\n" + MainActivity.EMPRESA_ID + "\r\n" + getPackageName() + "\r\n";
	    			mHandler.obtainMessage( 0, Data).sendToTarget();
		    	}
		    	else if (intent.getAction().equals("com.gui_test.SEND_LOGIN_NACK_REASON")){
			    	if( mWaitDialog != null) mWaitDialog.cancel();
		            if( mWaitingTimer != null) mWaitingTimer.cancel();
		            Clicked = false;
		            // Unlike NACK, the screen stays open, and the first byte of Reason picks the
		            // dialog text in ShowReason.
		            byte[] LoginError = intent.getByteArrayExtra("Reason");
		    		ShowReason(LoginError);
		    	}
			}
    	};
    	IntentFilter filter = new IntentFilter("com.gui_test.CLOSE_ALL");	    
    	filter.addAction("com.gui_test.SEND_LOGIN_ACK");
    	filter.addAction("com.gui_test.SEND_LOGIN_NACK");
    	filter.addAction("com.gui_test.CONFIG_RECEIVED");
    	filter.addAction("com.gui_test.CONFIG_CLEAR");
    	filter.addAction("com.gui_test.SEND_LOGIN_NACK_REASON");
    	// Senders must hold MainActivity.BROADCAST_PERMISSION for their intents to reach this
    	// receiver.
    	registerReceiver(mBroad,filter,MainActivity.BROADCAST_PERMISSION,null);

    	UpdateIpTask = new Timer();
    	// First refresh after 1 s, then every 2 s on the timer thread, until cancelled in
    	// onDestroy.
    	UpdateIpTask.scheduleAtFixedRate(new TimerTask(){
    		@Override
    		public void run(){
    			UpdateIpAddress();
    		}
    	},1000, 2000);
    	
    	try {
			// Created unbound so the reuse option is set before bind, which is where it takes
			// effect.
			ServerSocket = new DatagramSocket(null);
			// a screen opened again while the last one still holds the port binds it too
			ServerSocket.setReuseAddress(true);
			ServerSocket.bind(new InetSocketAddress(51006));

			
		} catch (SocketException e) {
			e.printStackTrace();
		}
    	
		// mHandler is already set here because field initializers run before onCreate.
		ConfigThread = new UDPConfig( mHandler, ServerSocket );
    	ConfigThread.start();
		
    }
    
    public void onDestroy(){
		try{
			unregisterReceiver(mBroad);
		}
		catch(Exception e){
			Log.d("EXCEPTION", "LoginActivity OnDestroy, Unregister Receiver");
			e.printStackTrace();
		}
		
		if( mWaitDialog != null) mWaitDialog.cancel();
		if( mWaitingTimer != null) mWaitingTimer.cancel();
		if( UpdateIpTask != null) UpdateIpTask.cancel();
		
		ConfigThread.Shutdown = true;
		ConfigThread.interrupt();
		
    	ConfigThread = null;
    	// Closing the socket ends any receive blocked on it in another thread with a
    	// SocketException.
    	ServerSocket.close();
    	ServerSocket = null;
		super.onDestroy();
	}
    
    public void AdjustTextFontSize(){
        Display display = getWindowManager().getDefaultDisplay(); 
        int width  = display.getWidth();  // deprecated
        int height = display.getHeight();  // deprecated
        
        DisplayMetrics outMetrics = new DisplayMetrics (); 
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        float ScreenSize;
        
        float TextSize;
        
        // screen size in whole inches (integer division)
        if(height > width)
        	ScreenSize = height / outMetrics.densityDpi;
        else
        	ScreenSize = width / outMetrics.densityDpi;
       
        // Example: a 1080x1920 screen at 480 dpi gives 1920/480 = 4, so base 12 and views at 16
        // sp. A 1200x1920 screen at 160 dpi gives 12, so base 20 and 24 sp.
        if( ScreenSize < 7.0F ){
        	TextSize = 12.0F;
        }
        else{
        	TextSize = 20.0F;
        }

        edUser.setTextSize(TextSize + 4.0F);
        edPass.setTextSize(TextSize + 4.0F);
        tvUser.setTextSize(TextSize + 4.0F);
        tvPass.setTextSize(TextSize + 4.0F);
        BtnLogin.setTextSize(TextSize + 4.0F);

    }

    @Override
    public void onStop(){
    	NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	// Clears every notification of the app, then calls CreatNotification only when the screen
    	// is going to the background rather than closing.
    	nm.cancelAll();
    	if( !isFinishing() ){
    		CreatNotification();
    	}
    	super.onStop();
    }
    
    @Override
    public void onResume(){
    	NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	nm.cancelAll();
    	WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    	if( !UseWifi ){
    		// This runs on the main thread, so the wait below delays the resume by up to 1 s.
    		wifiManager.setWifiEnabled(false);
    		// wait until wifi is really off, for a second at most
    		for (int i = 0; i < 10 && wifiManager.isWifiEnabled(); i++) SystemClock.sleep(100);
    	}
    	super.onResume();
    }
 
    public void CreatNotification(){
    	
    }
    
    
    public void UpdateIpAddress(){
    	
    	try {
			InetAddresses = null;
			InetAddresses = new StringBuffer();
			ArrayList<NetworkInterface> allInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface cur : allInterfaces) {
			    for (final Enumeration<InetAddress> addrs = cur.getInetAddresses(); addrs.hasMoreElements();) {
					final InetAddress inetAddress = addrs.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
					    InetAddresses.append(inetAddress.getHostAddress().toString() + "\r\n");
	
					}
			    }
			}			        
		} catch (SocketException e) {
			e.printStackTrace();
			InetAddresses.append( "" );
		}
		
		// Message 1 is posted even after an error, and then the label shows whatever was appended
		// before the error.
		mHandler.obtainMessage( 1 ).sendToTarget();
    }

	/**
	 * Built with the no-argument constructor while the activity is constructed on the main thread,
	 * so it handles messages on the main looper.
	 */
	private Handler mHandler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case 0:
	        	
		    	if( mWaitDialog != null) mWaitDialog.cancel();
		        if( mWaitingTimer != null) mWaitingTimer.cancel();
		    	
		    	ConfigData = (String) msg.obj;
		    	WriteConfigFile(ConfigData);
		        // Case 0 finishes with RESULT_CANCELED, so a config write never reports a
		        // successful login.
		        setResult(RESULT_CANCELED);
		    	finish();
	        
	        	break;
	           
	        case 1:
	        	
	        	tvIp.setText("IP: " + InetAddresses.toString() );
	        	
	        	break;
	        }
	        
	    }

	};

	public static void WriteConfigFile( String Data ){
		// Targets SpeedCell/config.dat under external storage. A missing folder is created, and
		// the method then recurses once.
		File f = new File(Environment.getExternalStorageDirectory() + "/SpeedCell");
		if ( f.exists() ){
			File F1 = new File(f, "/config.dat");
	        OutputStream ConfigOut;

	        try {
				ConfigOut = new FileOutputStream(F1);
		        // A null from EncodeConfig makes write throw. The stream is still closed, and the
		        // outer catch drops the error.
		        byte[] out = EncodeConfig( new String(Data) );
		        
		        try {
		        	ConfigOut.write( out );
		        } finally {
		        	ConfigOut.close();
		        }
			} catch (Exception e) {}
		}
		else{
			// retry only when the folder could be created
			if ( f.mkdirs() || f.exists() )
				WriteConfigFile( Data ); 
		}
	}
	
    public static byte[] EncodeConfig(String Data){

    	byte[] Result = null;
    	
		KeyGenerator kg;
		SecretKeySpec sks = null;
		byte[] genKey = null;
		
		try {
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			sr.setSeed("CONFIG_KEY_SEED".getBytes());
			
			kg = KeyGenerator.getInstance("AES");
		    kg.init(128, sr);
		    // A 128-bit key, so genKey is 16 bytes and the output starts with those 16 bytes.
		    genKey = kg.generateKey().getEncoded();
			sks = new SecretKeySpec(genKey, "AES");
			
		} catch (Exception e) {
			// On failure sks and genKey stay null, so the next block fails as well and null is
			// returned.
			Log.d("CRIPTO","AES secret key spec error");
		}

		try {
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.ENCRYPT_MODE, sks);
			// getBytes uses the platform default charset.
			byte[] encodedBytes = c.doFinal ( Data.getBytes() );

			// key first, then the encrypted data
			byte[] sendResult = new byte[ encodedBytes.length + genKey.length];
			System.arraycopy(genKey, 0, sendResult, 0, genKey.length);
			System.arraycopy(encodedBytes, 0, sendResult, genKey.length, encodedBytes.length);

			Result = sendResult;
	    	
		} catch (Exception e) {
			Log.d("CRIPTO", "AES encryption error");
		}
		
    	// Null when either block failed.
    	return Result;
    }

	public void ShowReason(byte[] LoginError){
		String Message1 = new String();
		// First-byte codes: 1 bad user, 2 another user logged in, 3 bad password, 4 app marked for
		// removal, 5 outdated app. Any other value leaves the text empty, and an empty array
		// throws here.
		if (LoginError[0] == 1){
			Message1 = "Usuário inválido !";
		}
		else if( LoginError[0] == 2){
			Message1 = "Outro usuário está logado no sistema. Aguarde alguns minutos ou entre em contato com a Central.";
		}
		else if( LoginError [0] == 3){
			Message1 = "Senha inválida !";
		}
		else if( LoginError [0] == 4){
			Message1 = "Esse aplicativo foi marcado para exclusão.";
			// Code 4 also stores the config with ID 0 through handler case 0, which closes the
			// screen.
			String Data = MainActivity.DefaultIPAddress + "\r\n50006\r\n0\r\n" + MainActivity.EMPRESA_ID + "\r\n" + getPackageName() + "\r\n";
			mHandler.obtainMessage( 0, Data).sendToTarget();
		}
		else if( LoginError [0] == 5){
			Message1 = "Seu aplicativo está desatualizado. Login não permitido.";
		}
		AlertDialog.Builder builder1 = new AlertDialog.Builder(LoginActivity.this);
		builder1.setMessage(Message1);
		builder1.setPositiveButton(
			    "OK",
			    new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			        dialog.cancel();
			    }
			});
		
		AlertDialog dialog1 = builder1.create();
		// Not cancelable, so only the OK button closes it.
		dialog1.setCancelable(false);
		dialog1.show();
	}

}

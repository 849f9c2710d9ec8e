/*
 * Shows the option buttons for a run in progress and sends each one either to another screen or to
 * a broadcast. Cancel asks for confirmation and returns result 1 to the caller. The message,
 * pending and chat buttons open their own activities, and the pending screen receives the last
 * count and items received. The two request buttons share Clicked, mWaitDialog and mWaitingTimer,
 * so only one request at a time is resent on a timer until a SEND_MSG_ACK broadcast arrives or
 * four sends go unanswered. A receiver registered in onCreate and removed in onDestroy updates the
 * pending button, closes the screen on close or cancel acknowledgements, and opens chat on client
 * messages.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

public class RunOptionsActivity extends Activity{
	
	/**
	 * Request codes passed to startActivityForResult for the chat and pending screens.
	 */
	private static final int CLIENT_CHAT_RESULT = 20;
	private static final int PENDENCY_RESULT = 8;
	Timer mWaitingTimer;
	BroadcastReceiver mBroad;
	ProgressDialog mWaitDialog;
	/**
	 * Pending items from the latest PENDENCIA broadcast; they are forwarded only while NbrPend is
	 * nonzero.
	 */
	String[] PendData;
	public long RunNumber;
	Button mBtnRunOptCancel, mBtnRunOptMsg, mBtnRunOptPend, mBtnRunClientChat, mBtnFreedom, mBtnReqPhone;
	/**
	 * Set while a request is being resent; it blocks both request buttons until an acknowledgement
	 * or the retry limit clears it.
	 */
	public boolean Clicked = false;
	/**
	 * Pending count from the latest broadcast; it starts at 0, so the pending screen opens with a
	 * zero count before any broadcast arrives.
	 */
	int NbrPend = 0;
	/**
	 * Read from a string resource; when false, onResume switches Wi-Fi off.
	 */
	public boolean UseWifi;
	
	/**
	 * Period between resends of a request, in milliseconds.
	 */
	private static final int TIMEOUT_TO_SEND = 15000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.run_options_activity);
		setTitle(MainActivity.Titlename);
		
		// Boolean.valueOf yields true only for the text "true" in any letter case, so any other
		// resource value means Wi-Fi gets turned off.
		UseWifi = Boolean.valueOf(getString(R.string.USEWIFI));
		if(getIntent().hasExtra("RunNumber"))
		{
			// RunNumber keeps 0 when the extra is absent; it is passed on to the client chat
			// screen.
			RunNumber = getIntent().getLongExtra("RunNumber",0);
		}
		
		mBtnRunOptCancel = (Button)findViewById(R.id.btnrunOptCancel);
		mBtnRunOptCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(RunOptionsActivity.this);
				builder.setMessage("Tem certeza que deseja cancelar esta corrida?")
				       .setCancelable(false)
				       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // Result code 1 tells the caller the cancel was confirmed, and the
				        	   // activity closes right away.
				        	   setResult(1);
				        	   finish();
				           }
				       })
				       .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				           }
				       });
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				
			}
		});
		
		mBtnRunOptMsg = (Button)findViewById(R.id.btnrunOptMsgs);
		mBtnRunOptMsg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(RunOptionsActivity.this,MessageActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				
			}
		});
		
		mBtnRunOptPend = (Button)findViewById(R.id.btnrunOptPend);
		mBtnRunOptPend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(RunOptionsActivity.this,Pendencias.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Items are attached only for a nonzero count, so the pending screen has to use
				// NbrPend to know whether PendItens is present.
				if(NbrPend != 0)
				{
					i.putExtra("PendItens",PendData);
				}
				i.putExtra("NbrPend", NbrPend);
				startActivityForResult(i,PENDENCY_RESULT);
				
			}
		});
		
		mBtnRunClientChat = (Button)findViewById(R.id.btnrunClientChat);
		mBtnRunClientChat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(RunOptionsActivity.this,ClientChat.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("RunNumber",RunNumber);
				startActivityForResult(i,CLIENT_CHAT_RESULT);
				
			}
		});
		
		mBtnFreedom = (Button)findViewById(R.id.btnFreedom);
		mBtnFreedom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Clicked is shared with the phone request, so further taps on either button are
				// ignored while a request is pending.
				if(!Clicked)
				{
					Clicked = true;
					mWaitDialog = ProgressDialog.show(RunOptionsActivity.this, "", "Aguarde...");
					// Resend the message periodically until acknowledged or retries run out
					mWaitingTimer = new Timer();
					// The first run comes after 50 ms and later runs every TIMEOUT_TO_SEND. Runs 1
					// to 4 broadcast the request at about 0.05, 15, 30 and 45 s. Run 5, at about
					// 60 s, gives up, clears Clicked and closes the wait dialog. A SEND_MSG_ACK
					// cancels the timer earlier.
					mWaitingTimer.schedule(new TimerTask() {
						
						int retry_attempts = 0;
						long mCode = 12;
						
						@Override
						public void run() {
							
							retry_attempts++;
							
							if(retry_attempts<5)
							{
								Intent i = new Intent("com.gui_test.SEND_MSG");
								i.putExtra("CMD", "SEND_MSG");
								i.putExtra("Code",mCode);
								i.putExtra("Message", "DESISTIR DA CORRIDA");
								String Ad = "" ;
								long AddData = 0;
								// AddData stays 0 unless Ad parses as a long; a parse failure is
								// ignored.
								try
								{
									 AddData = Long.valueOf( Ad );
								} catch ( Exception e ) {}
								i.putExtra("AddData", AddData);
								sendBroadcast(i, MainActivity.BROADCAST_PERMISSION);
							}
							else
							{
								// Retries are used up, so state is reset and either request button
								// can be tried again.
								Clicked = false;
								mWaitDialog.cancel();
								mWaitingTimer.cancel();
							}
						}
					}, 50L, TIMEOUT_TO_SEND);
				}
				
			}
		});
		
		mBtnReqPhone = (Button)findViewById(R.id.btnReqPhone);
		mBtnReqPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if(!Clicked)
				{
					Clicked = true;
					mWaitDialog = ProgressDialog.show(RunOptionsActivity.this, "", "Aguarde...");
					// Resend the message periodically until acknowledged or retries run out
					mWaitingTimer = new Timer();
					// Same retry scheme as the button above, but with code 13 and its own message
					// text.
					mWaitingTimer.schedule(new TimerTask() {
						
						int retry_attempts = 0;
						long mCode = 13;
						
						@Override
						public void run() {
							
							retry_attempts++;
							
							if(retry_attempts<5)
							{
								Intent i = new Intent("com.gui_test.SEND_MSG");
								i.putExtra("CMD", "SEND_MSG");
								i.putExtra("Code",mCode);
								i.putExtra("Message", "REQUISITAR TELEFONE");
								String Ad = "" ;
								long AddData = 0;
								try
								{
									 AddData = Long.valueOf( Ad );
								} catch ( Exception e ) {}
								i.putExtra("AddData", AddData);
								sendBroadcast(i, MainActivity.BROADCAST_PERMISSION);
							}
							else
							{
								Clicked = false;
								mWaitDialog.cancel();
								mWaitingTimer.cancel();
							}
						}
					}, 50L, TIMEOUT_TO_SEND);
				}
				
			}
		});
		
		// The two request buttons show only when the package name matches this one value;
		// otherwise they stay invisible but still take up layout space.
		if(this.getPackageName().equals("com.alterix.speed.floripa"))
		{
			mBtnFreedom.setVisibility(View.VISIBLE);
			mBtnReqPhone.setVisibility(View.VISIBLE);
		}
		else
		{
			mBtnFreedom.setVisibility(View.INVISIBLE);
			mBtnReqPhone.setVisibility(View.INVISIBLE);
		}
		
		// Runs after every button has been looked up, because it sets their text size.
		AdjustTextFontSize();
		
		mBroad = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent) 
			{
				
				// A count of 0 turns the button grey; a nonzero count stores the items and turns
				// it green. Either way the label shows the count on a second line.
				if(intent.getAction().equals("com.gui_test.PENDENCIA"))
				{
					
					NbrPend = intent.getIntExtra("NbrPend", 0);
					if(NbrPend == 0)
					{
						mBtnRunOptPend.setBackgroundDrawable(getResources().getDrawable( R.drawable.gray_button ));
					}
					else
					{
						PendData = new String[NbrPend];
						PendData = intent.getStringArrayExtra("PendItens");
						mBtnRunOptPend.setBackgroundDrawable(getResources().getDrawable( R.drawable.green_button ));
					}
					
					mBtnRunOptPend.setText("PENDENCIAS"+"\r\n"+String.valueOf(NbrPend));
					
				}
				else if(intent.getAction().equals("com.gui_test.CLOSE_ALL"))
				{
					finish();
				}
				else if(intent.getAction().equals("com.gui_test.RUN_CANCEL_ACK"))
				{
					finish();
				}
				else if(intent.getAction().equals("com.gui_test.MSG_FROM_CLIENT"))
				{
					// Opens chat with the same request code as the chat button, but without a
					// RunNumber extra.
					Intent i = new Intent(RunOptionsActivity.this,ClientChat.class);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(i,CLIENT_CHAT_RESULT);
				}
				else if(intent.getAction().equals("com.gui_test.SEND_MSG_ACK"))
				{
					// An acknowledgement stops the resending and releases the Clicked guard. The
					// null checks cover an acknowledgement that arrives before any request was
					// made.
					if(mWaitDialog != null)
					{
						mWaitDialog.cancel();
					}
					if(mWaitingTimer != null)
					{
						mWaitingTimer.cancel();
					}
					Clicked = false;
				}
				
			}
			
		};
		
		IntentFilter filter = new IntentFilter("com.gui_test.PENDENCIA");
		filter.addAction("com.gui_test.CLOSE_ALL");
		filter.addAction("com.gui_test.RUN_CANCEL_ACK");
		filter.addAction("com.gui_test.MSG_FROM_CLIENT");
		filter.addAction("com.gui_test.SEND_MSG_ACK");
		// Only senders holding BROADCAST_PERMISSION can reach this receiver.
		registerReceiver(mBroad,filter,MainActivity.BROADCAST_PERMISSION,null);
		
	}
	
	@Override
	public void onDestroy()
	{
		// unregisterReceiver throws if the receiver is not registered; the exception is logged so
		// teardown carries on.
		try
		{
			unregisterReceiver(mBroad);
		}
		catch(Exception e)
		{
			Log.d("EXCEPTION","RunOptions OnDestroy, Unregister Receiver");
			e.printStackTrace();
		}
		
		if(mWaitDialog != null)
		{
			mWaitDialog.cancel();
		}
		// Cancelling the timer here stops further request broadcasts once the screen is gone.
		if(mWaitingTimer != null)
		{
			mWaitingTimer.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Resizes only the four main buttons; the two request buttons keep their layout size. Text
	 * sizes are in scaled pixels.
	 */
	public void AdjustTextFontSize()
	{
		float screenSize;
		float TextSize;
		
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		int height = display.getHeight();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Longest screen side in inches
		if(height>width)
		{
			// Both operands are ints, so the division truncates. For example, 1920 px at 480 dpi
			// gives 4 and text size 12, while 1920 px at 160 dpi gives 12 and text size 20.
			screenSize = (height/metrics.densityDpi);
		}
		else
		{
			screenSize = (width/metrics.densityDpi);
		}
		
		if ( screenSize < 7 )
			TextSize = 12;
		else
			TextSize = 20;
		
		mBtnRunOptCancel.setTextSize(TextSize);
		mBtnRunOptMsg.setTextSize(TextSize);
		mBtnRunOptPend.setTextSize(TextSize);
		mBtnRunClientChat.setTextSize(TextSize);
		
	}

	public void CreatNotification()
	{
	}
	
	public void onStop()
	{
		// Clears every notification from this app, then calls CreatNotification only when the
		// activity stops without finishing, for example when another screen covers it.
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		
		if(!isFinishing()){
		      CreatNotification();
		}
		super.onStop();
	}
	
	public void onResume()
	{
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears notifications each time the screen comes back to the front.
		nm.cancelAll();
		
		// Turn Wi-Fi off and wait until it is disabled
		if(UseWifi == false)
		{
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);
			// Polls up to 10 times, 100 ms apart, so onResume is held for at most about one second
			// until Wi-Fi reports disabled.
			for (int i = 0; i < 10 && wifiManager.isWifiEnabled(); i++) SystemClock.sleep(100);
		}
		
		super.onResume();
	}
}

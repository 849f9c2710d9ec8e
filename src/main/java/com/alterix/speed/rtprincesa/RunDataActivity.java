/*
 * Shows one dispatched run (trip) to the driver and drives it from pickup to drop-off by
 * exchanging permission-protected broadcasts with the rest of the app. onCreate reads the run from
 * the launching intent, wires the status, navigation, options and messages buttons, and registers
 * one receiver whose actions move the screen forward: a COLLECTED reply flips the status button,
 * while cancel acknowledgements and aborts finish the activity after telling the main handler.
 * Each outgoing request is resent by a Timer until a reply cancels it or the retry budget runs
 * out. Static flags (IsRunning, Stopped, MustWarnUser) and MainActivity statics are shared with
 * other components, and lifecycle callbacks keep them current.
 */
package com.alterix.speed.rtprincesa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class RunDataActivity extends Activity {
	
	public AlertDialog alertDialog;
	/**
	 * Only message 1 is handled, and it comes from the OK button of the run-aborted dialog; it
	 * tells the main handler 405 before finishing so the main screen learns the run ended.
	 */
	private Handler mHandler =new Handler(){
		@Override 
		public void handleMessage(Message msg){
			switch(msg.what){
				case 1:
					mMainHandler.obtainMessage(405).sendToTarget();
					finish();
				break;
			}
		}
	};
	RunDataStorage mData;
	TextView mRunData;
	public BroadcastReceiver mBroad;
	Button mBtnRunStat;
	Button mBtnRunNav;
	Button mBtnRunOpt;
	Button mBtnMsgReceived;
	/**
	 * Static so other components can tell whether this screen exists; set in onCreate and cleared
	 * in onDestroy.
	 */
	public static boolean IsRunning=false;
	/**
	 * True between onStop and onStart; the receiver uses it to defer the blocking warning while
	 * the screen is not visible.
	 */
	public static boolean Stopped=false;
	/**
	 * Set when a NO_ACK_FROM_CENTRAL warning arrives while stopped; onResume shows the deferred
	 * warning and clears it.
	 */
	public static boolean MustWarnUser=false;
	String SpeakString;
	public Handler ShowPhoneHandler;
	/**
	 * Received time plus 20 minutes, in epoch millis; 0 when the received time could not be
	 * parsed, which makes the phone show at once.
	 */
	long RecTime;
	/**
	 * Mirrors whether the passenger is aboard; it decides which command the status button sends
	 * and stops the phone reveal.
	 */
	public boolean Collected=false;
	/**
	 * Re-entry guard for the status and navigation buttons; it is cleared on success, on give-up,
	 * on connection loss and in onStop.
	 */
	public boolean Clicked=false;
	ProgressDialog mWaitDialog;
	public long VoucherNumber;
	public double VoucherValue;
	public long KmInit;
	public long KmFinal;
	public long AddData;
	Timer mWaitingTimer;
	Timer mResponse;
	private TextToSpeech mTTS;
	private static final int MY_DATA_CHECK_CODE = 1;
	private static final int OPTIONS_RESULT = 2;
	private static final int UNREADED_MESSAGES = 9;
	public static Handler mMainHandler;
	public ScrollView mScroll;
	public PowerManager.WakeLock wl;
	public boolean UseWifi;
    public static final int RESULT_ABORTED = 5;
    /**
     * Retry period for outgoing requests; with 5 runs (4 sends and a give-up run), a request is
     * abandoned about 60 seconds after the click.
     */
    private static final int TIMEOUT_TO_SEND = 15000;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.run_data);
		IsRunning = true;
		UseWifi=Boolean.valueOf(getString(R.string.USEWIFI));
		setTitle(MainActivity.Titlename);

		Window W=getWindow();
		// The same mask is passed as flags and mask, so all five flags are set: full screen,
		// screen turned on, shown over the lock screen, keyguard dismissed and screen kept on.
		W.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ,WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The run must arrive as a serializable extra named "mRunData"; every later step reads
		// mData without a null check.
		mData=(RunDataStorage) getIntent().getSerializableExtra("mRunData");
		mRunData=(TextView) findViewById(R.id.runData);
		if(mData.RunVersion==1){
			if(MainActivity.MustShowPhone){
				ShowPhoneHandler=new Handler();
				long milis=System.currentTimeMillis();
				
				// Received time must match this pattern; for example "05-03-2020 10:00:00" gives
				// RecTime 10:20:00 of that day.
				SimpleDateFormat sdf=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				Date date1;
				try {
					date1 = sdf.parse(mData.ReceivedTime);
				
					RecTime=(date1.getTime()+(20*TimeUnit.MINUTES.toMillis(1)));
					
				} catch (ParseException e) {
					e.printStackTrace();
					RecTime=0;
				}
				
				if(MainActivity.MustShowPhone){
					// The phone is revealed almost at once (100 ms) when either deadline has
					// passed, otherwise after 30 seconds; the runnable then keeps re-checking
					// every 30 seconds.
					if(mData.ShowPhoneTime < milis || RecTime < milis)
					{
						ShowPhoneHandler.postDelayed(ShowPhoneRunnable, 100);
					}
					else
					{
						ShowPhoneHandler.postDelayed(ShowPhoneRunnable, 30000);
					}
				}
			}
		}
		// Three taps on the run text toggle the panic mode. The first tap sets the shared counter
		// to 1 and starts a 500 ms timer that resets it to 0; a second tap moves it to 2; a third
		// tap before that reset toggles PanicStatus. The scroll view below repeats the same logic
		// so taps anywhere on the text area count.
		mRunData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				if(MainActivity.PanicClick==0){
					MainActivity.PanicClick=1;
					Timer Panic=new Timer();
					Panic.schedule(new TimerTask() {				
						@Override
						public void run() {
							MainActivity.PanicClick=0;
							Panic.cancel();
						}
					}, 500);
				}
				else if(MainActivity.PanicClick==1){
					MainActivity.PanicClick=2;
				}
				else if(MainActivity.PanicClick==2){
					if(!MainActivity.PanicStatus)
					{
						MainActivity.PanicStatus=true;
						MainActivity.PanicTimer= new Timer();
						// While panic is on, the main handler gets message 500 after 100 ms and
						// then every 5 seconds until a later triple tap cancels the shared timer.
						MainActivity.PanicTimer.scheduleAtFixedRate(new TimerTask() {				
							@Override
							public void run() {
								mMainHandler.obtainMessage(500).sendToTarget();
								
							}
						}, 100, 5000);
						Toast.makeText(getApplicationContext(), "ATIVADO", Toast.LENGTH_SHORT).show();
					}
					else
					{
						MainActivity.PanicStatus=false;
						if(MainActivity.PanicTimer!=null)
						{
							MainActivity.PanicTimer.cancel();
							MainActivity.PanicTimer=null;
							
						}
						Toast.makeText(getApplicationContext(), "DESATIVADO", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		mScroll=(ScrollView) findViewById(R.id.runScroll);
		mScroll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(MainActivity.PanicClick==0){
					MainActivity.PanicClick=1;
					Timer Panic=new Timer();
					Panic.schedule(new TimerTask() {				
						@Override
						public void run() {
							MainActivity.PanicClick=0;
							Panic.cancel();
						}
					}, 500);
				}
				else if(MainActivity.PanicClick==1){
					MainActivity.PanicClick=2;
				}
				else if(MainActivity.PanicClick==2){
					if(!MainActivity.PanicStatus)
					{
						MainActivity.PanicStatus=true;
						MainActivity.PanicTimer= new Timer();
						MainActivity.PanicTimer.scheduleAtFixedRate(new TimerTask() {				
							@Override
							public void run() {
								mMainHandler.obtainMessage(500).sendToTarget();
								
							}
						}, 100, 5000);
						Toast.makeText(getApplicationContext(), "ATIVADO", Toast.LENGTH_SHORT).show();
					}
					else
					{
						MainActivity.PanicStatus=false;
						if(MainActivity.PanicTimer!=null)
						{
							MainActivity.PanicTimer.cancel();
							MainActivity.PanicTimer=null;
							
						}
						Toast.makeText(getApplicationContext(), "DESATIVADO", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		SpeakString=new String();
		// The first view of the run omits the phone; ShowPhoneRunnable rebuilds this text with the
		// phone line once its time has come.
		SpeakString="CÓDIGO DA CORRIDA: "+mData.RunNumber+"\r\nTIPO: "+mData.RunType+"\r\nPAGAMENTO: "+mData.RunPayment+"\r\nDATA: "+mData.ReceivedTime+ "\r\n\r\nCLIENTE: "+mData.Client+"\r\nENDEREÇO: "+mData.Address+"\r\n"+"\r\nDados Adicionais: "+mData.Compl+"\r\n"+mData.AdditionalInfo+"\r\n";
		mRunData.setText(SpeakString);
		Collected=mData.Collected;
		mBtnRunStat=(Button) findViewById(R.id.btnRunStat);
		mBtnRunStat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			// Four paths: aboard plus VOUCHER collects voucher data and sends SEND_AE with extras;
			// aboard plus the second payment keyword collects a reduced form; any other aboard
			// case sends SEND_AE alone; not aboard sends SEND_AC, asking first for the initial km
			// when paying by VOUCHER.
			if(!Clicked){
				Clicked=true;
				if(Collected){
					if(mData.RunPayment.contains("VOUCHER")){
						final Dialog dialog=new Dialog(RunDataActivity.this);
						dialog.setContentView(R.layout.voucher);
						dialog.setTitle("Voucher");
						Window window = dialog.getWindow(); 
						WindowManager.LayoutParams wlp = window.getAttributes();  
						wlp.gravity = Gravity.TOP;
						wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;  
						window.setAttributes(wlp);
						window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); 
						final EditText edVoucherCode=(EditText) dialog.findViewById(R.id.edVouvherCode);
						final EditText edVoucherValue=(EditText) dialog.findViewById(R.id.edVoucherValue);
						final EditText edVoucherKmInit=(EditText) dialog.findViewById(R.id.edKmInitAgain);
						final EditText edVoucherKmEnd=(EditText) dialog.findViewById(R.id.edKmFinal);
						final EditText edVoucherAddData=(EditText) dialog.findViewById(R.id.edAddData);
						Button btnVoucherOk=(Button) dialog.findViewById(R.id.btnVoucherOk);
						
						// Pre-fills the km already captured by the initial-km dialog so the driver
						// only confirms it.
						edVoucherKmInit.setText(String.valueOf(KmInit));
						btnVoucherOk.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Each field falls back to 0 when empty or not a number, so the
								// request is always sent even with blank fields.
								try{
									 VoucherNumber=Long.valueOf(edVoucherCode.getText().toString());
								}catch(NumberFormatException e)
								{
									VoucherNumber=0;
								}
								try{
									 // Converts the typed amount to cents: "12,50" becomes 12.50,
									 // times 100 gives 1250; the comma replacement accepts either
									 // decimal separator.
									 VoucherValue=Math.round(Double.parseDouble(edVoucherValue.getText().toString().replace(',', '.'))*100);
								}catch(NumberFormatException e)
								{
									VoucherValue=0;
								}
								try{
									KmInit=Long.valueOf(edVoucherKmInit.getText().toString());
								}catch(NumberFormatException e)
								{
									KmInit=0;
								}
								try{
									KmFinal=Long.valueOf(edVoucherKmEnd.getText().toString());
								}catch(NumberFormatException e)
								{
									 KmFinal=0;
								}
								try{
									 AddData=Long.valueOf(edVoucherAddData.getText().toString());
								}catch(NumberFormatException e)
								{
									AddData=0;
								}
								
								mWaitDialog = ProgressDialog.show(RunDataActivity.this, "", "Aguarde...");
								// Cancels any earlier retry timer so two loops do not send at
								// once.
								if(mWaitingTimer!=null) mWaitingTimer.cancel();
								mWaitingTimer = new Timer();
		          		    	// First send after 50 ms, then every 15 seconds; runs 1 to 4
		          		    	// broadcast, run 5 closes the wait dialog, stops the timers and
		          		    	// re-enables the button. A COLLECTED, CONNECTION_LOST or
		          		    	// cancel-ack broadcast usually stops the loop sooner.
		          		    	mWaitingTimer.schedule(new TimerTask() {
		          		    	int retry_attempts=0;
		          		        @Override
		          		        public void run() {
		          		        	retry_attempts++;
		          		        	if(retry_attempts<5)
		          		        	{
		          		        		Intent i = new Intent("com.gui_test.SEND_AC_AE");
		          		        		i.putExtra("CMD", "SEND_AE");
		          		        		i.putExtra("VoucherCode", VoucherNumber);
		          		        		i.putExtra("VoucherValue", (long)VoucherValue);
		          		        		i.putExtra("VoucherKmInit", KmInit);
		          		        		i.putExtra("VoucherKmEnd", KmFinal);
		          		        		i.putExtra("VoucherAddData", AddData);
		          		        		sendBroadcast(i, MainActivity.BROADCAST_PERMISSION);
		          		        		
		          		        	}
		          		        	else
		          		        	{
		          		        		mWaitDialog.cancel();
		          		        		mWaitingTimer.cancel();
		          		        		if(mResponse!=null)
		          		        			mResponse.cancel();
		          		        		
		          		        		Clicked=false;
		          		        	}
		          		        }
		          		    	}, 50, TIMEOUT_TO_SEND);
		          		    	
								dialog.cancel();
							}
						});
						dialog.show();
						// The guard is released as soon as the dialog is shown, so the button can
						// be used again while the form is open.
						Clicked=false;
					}
					else if(mData.RunPayment.contains("WAPPA")){
						final Dialog wappa=new Dialog(RunDataActivity.this);
						wappa.setContentView(R.layout.voucher);
						wappa.setTitle("WAPPA");
						Window window = wappa.getWindow(); 
						WindowManager.LayoutParams wlp = window.getAttributes();  
						wlp.gravity = Gravity.TOP;
						wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;  
						window.setAttributes(wlp);
						window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); 
						final EditText edWappaCode=(EditText) wappa.findViewById(R.id.edVouvherCode);
						// The same voucher layout is reused; the code and final-km fields are
						// hidden and their values are forced to 0 in the click handler.
						edWappaCode.setVisibility(View.INVISIBLE);		
						TextView tvCode=(TextView) wappa.findViewById(R.id.tvVoucherCode);
						tvCode.setVisibility(View.GONE);
						tvCode.setVisibility(View.INVISIBLE);
						final EditText edWappaValue=(EditText) wappa.findViewById(R.id.edVoucherValue);
						final EditText edWappaKmInit=(EditText) wappa.findViewById(R.id.edKmInitAgain);
						TextView tvKm=(TextView) wappa.findViewById(R.id.tvKmInitAgain);
						tvKm.setText("Kilometragem");
						final EditText edWappaKmEnd=(EditText) wappa.findViewById(R.id.edKmFinal);
						edWappaKmEnd.setVisibility(View.INVISIBLE);
						TextView tvKmFinal=(TextView) wappa.findViewById(R.id.tvKmFinal);
						tvKmFinal.setVisibility(View.GONE);
						tvKmFinal.setVisibility(View.INVISIBLE);
						
						final EditText edWappaAddData=(EditText) wappa.findViewById(R.id.edAddData);
						Button btnVoucherOk=(Button) wappa.findViewById(R.id.btnVoucherOk);
						btnVoucherOk.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								VoucherNumber=0;
								try{
									 VoucherValue=Math.round(Double.parseDouble(edWappaValue.getText().toString().replace(',', '.'))*100);
								}catch(NumberFormatException e)
								{
									VoucherValue=0;
								}
								try{
									KmInit=Long.valueOf(edWappaKmInit.getText().toString());
								}catch(NumberFormatException e)
								{
									KmInit=0;
								}
								
									 KmFinal=0;
								
								try{
									 AddData=Long.valueOf(edWappaAddData.getText().toString());
								}catch(NumberFormatException e)
								{
									AddData=0;
								}
								
								mWaitDialog = ProgressDialog.show(RunDataActivity.this, "", "Aguarde...");
								if(mWaitingTimer!=null) mWaitingTimer.cancel();
								mWaitingTimer = new Timer();
		          		    	mWaitingTimer.schedule(new TimerTask() {
		          		    	int retry_attempts=0;
		          		        @Override
		          		        public void run() {
		          		        	retry_attempts++;
		          		        	if(retry_attempts<5)
		          		        	{
		          		        		Intent i = new Intent("com.gui_test.SEND_AC_AE");
		          		        		i.putExtra("CMD", "SEND_AE");
		          		        		i.putExtra("VoucherCode", VoucherNumber);
		          		        		i.putExtra("VoucherValue", (long)VoucherValue);
		          		        		i.putExtra("VoucherKmInit", KmInit);
		          		        		i.putExtra("VoucherKmEnd", KmFinal);
		          		        		i.putExtra("VoucherAddData", AddData);
		          		        		sendBroadcast(i, MainActivity.BROADCAST_PERMISSION);
		          		        		
		          		        	}
		          		        	else
		          		        	{
		          		        		mWaitDialog.cancel();
		          		        		mWaitingTimer.cancel();
		          		        		if(mResponse!=null)
		          		        			mResponse.cancel();
		          		        		
		          		        		Clicked=false;
		          		        	}
		          		        }
		          		    	}, 50, TIMEOUT_TO_SEND);
		          		    	
								wappa.cancel();
							}
						});
						wappa.show();
						Clicked=false;
					}
					else{
						// Any other payment needs no form, so the SEND_AE loop starts directly.
						mWaitDialog = ProgressDialog.show(RunDataActivity.this, "", "Aguarde...");
						mWaitingTimer = new Timer();
          		    	mWaitingTimer.schedule(new TimerTask() {
          		    	int retry_attempts=0;
          		        @Override
          		        public void run() {
          		        	retry_attempts++;
          		        	if(retry_attempts<5)
          		        	{
          		        		Intent i = new Intent("com.gui_test.SEND_AC_AE");
          		        		i.putExtra("CMD", "SEND_AE");
          		        		sendBroadcast(i, MainActivity.BROADCAST_PERMISSION);
          		        		
          		        	}
          		        	else
          		        	{
          		        		mWaitDialog.cancel();
          		        		mWaitingTimer.cancel();
          		        		if(mResponse!=null)
          		        			mResponse.cancel();
          		        		
          		        		Clicked=false;
          		        	}
          		        }
          		    	}, 50, TIMEOUT_TO_SEND);
						
					}
				}else{
					// Before pickup, a VOUCHER run asks for the initial km, kept in KmInit for the
					// later voucher form; the SEND_AC broadcast itself carries no extras.
					if(mData.RunPayment.contains("VOUCHER"))
					{
						final Dialog dialog=new Dialog(RunDataActivity.this);
						dialog.setContentView(R.layout.km_init);
						dialog.setTitle("Kilometro Inicial");
						Window window = dialog.getWindow(); 
						WindowManager.LayoutParams wlp = window.getAttributes();  
						wlp.gravity = Gravity.TOP;
						wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;  
						window.setAttributes(wlp);
						window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); 
						final EditText edKmValue=(EditText) dialog.findViewById(R.id.edKmInit);
						Button btnSaveKmValue=(Button) dialog.findViewById(R.id.btnSaveKmInit);
						btnSaveKmValue.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try{
									 KmInit=Long.valueOf(edKmValue.getText().toString());
								}catch(NumberFormatException e)
								{
									 KmInit=0;
								}
								
								mWaitDialog = ProgressDialog.show(RunDataActivity.this, "", "Aguarde...");
								mWaitingTimer = new Timer();
		          		    	mWaitingTimer.schedule(new TimerTask() {
		          		    	int retry_attempts=0;
		          		        @Override
		          		        public void run() {
		          		        	retry_attempts++;
		          		        	if(retry_attempts<5)
		          		        	{
		          		        		Intent i = new Intent("com.gui_test.SEND_AC_AE");
		          		        		i.putExtra("CMD", "SEND_AC");
		          		        		sendBroadcast(i, MainActivity.BROADCAST_PERMISSION);
		          		        		
		          		        	}
		          		        	else
		          		        	{
		          		        		mWaitDialog.cancel();
		          		        		mWaitingTimer.cancel();
		          		        		
		          		        		Clicked=false;
		          		        	}
		          		        }
		          		    	}, 50, TIMEOUT_TO_SEND);
								dialog.cancel();
		
							}
						});
						dialog.show();
						Clicked=false;
						
					}
					else
					{
						mWaitDialog = ProgressDialog.show(RunDataActivity.this, "", "Aguarde...");
						mWaitingTimer = new Timer();
          		    	mWaitingTimer.schedule(new TimerTask() {
          		    	int retry_attempts=0;
          		        @Override
          		        public void run() {
          		        	retry_attempts++;
          		        	if(retry_attempts<5)
          		        	{
          		        		Intent i = new Intent("com.gui_test.SEND_AC_AE");
          		        		i.putExtra("CMD", "SEND_AC");
          		        		sendBroadcast(i, MainActivity.BROADCAST_PERMISSION);
          		        		
          		        	}
          		        	else
          		        	{
          		        		mWaitDialog.cancel();
          		        		mWaitingTimer.cancel();
          		        		
          		        		Clicked=false;
          		        	}
          		        }
          		    	}, 50, TIMEOUT_TO_SEND);
						
					}	
				}
				}
			}
		});
			
		
		
		mBtnRunNav=(Button) findViewById(R.id.btnRunNav);
		mBtnRunNav.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!Clicked){
				Clicked=true;
				String destination;
				// Version 1 runs carry the bare address; other versions drop the first 8
				// characters, so such an address shorter than 8 characters would throw here.
				if(mData.RunVersion==1)
					destination=mData.Address;
				else
				destination=mData.Address.substring(8);
				if(!MainActivity.UseWaze){
				// Uri.encode is told to leave spaces and commas as they are, so the address
				// reaches the navigation app readable.
				Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("google.navigation:q="+Uri.encode(destination," ,")));
				startActivity(i);
				}else
				{
					try{
					   String url = "waze://?q="+Uri.encode(destination," ,");
					   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					   startActivity(intent);
					}
					catch(ActivityNotFoundException ex){
					   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
					   startActivity(intent);
					}
					
				}
				Clicked=false;
				}
			}
		});
		
		mBtnRunOpt=(Button) findViewById(R.id.btnRunOpt);
		mBtnRunOpt.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent i=new Intent(RunDataActivity.this,RunOptionsActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("RunNumber", mData.RunNumber);
				// A result code of 1 from the options screen starts the cancel-request loop in
				// onActivityResult.
				startActivityForResult(i, OPTIONS_RESULT);
				
			}
		});
		
		mBtnMsgReceived = (Button) findViewById(R.id.btnMsgReceivedNav);
		mBtnMsgReceived.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent i=new Intent(RunDataActivity.this,RecMessages.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("UNREADED", true);
				startActivityForResult(i, UNREADED_MESSAGES);
				
			}
		});
		
		// Restores the drop-off look when the run was already collected before this screen was
		// created.
		if(Collected){
			mBtnRunStat.setText("DESEMBARQUE");
			mBtnRunStat.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellow_button));			
		}
		
		mBroad=new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.gui_test.COLLECTED"))
				{
					// Collected true means the pickup was confirmed: the button becomes the
					// drop-off action and the wait ends. False means the run is done, so the main
					// handler gets 403 and the screen closes.
					Collected=intent.getExtras().getBoolean("Collected");
					if(Collected){
						mBtnRunStat.setText("DESEMBARQUE");
						mBtnRunStat.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellow_button));
						mWaitDialog.cancel();
		        		mWaitingTimer.cancel();
		        		Clicked=false;
					}
					else{
					
						mMainHandler.obtainMessage(403).sendToTarget();
						finish();
					}
					
				}
				else if(intent.getAction().equals("com.gui_test.RUN_ABORT"))
				{
					// Relaunches this activity's own intent so the screen comes to the front
					// before the sound and the non-cancelable dialog; the run only closes when OK
					// is pressed.
					startActivity(getIntent());
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
					r.play();
					AlertDialog.Builder builder = new AlertDialog.Builder(RunDataActivity.this);
					builder.setMessage("ESSA CORRIDA FOI CANCELADA PELA CENTRAL !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							mHandler.obtainMessage(1).sendToTarget();
						}
					}); 
					alertDialog = builder.create();
					alertDialog.show();
					
				}
				else if(intent.getAction().equals("com.gui_test.CONNECTION_LOST"))
	    	   {
	    		   // On a lost connection the pending request is dropped and the button is
	    		   // re-enabled so the driver can retry.
	    		   Clicked=false;
	    		   if(mWaitDialog!=null)
	    			   mWaitDialog.cancel();
	    		   if(mWaitingTimer!=null){
	    		   		mWaitingTimer.cancel();
	    		   	}
	    	   }
	    	   else if(intent.getAction().equals("com.gui_test.NEW_MSG"))
	    	   {
	    		   int MsgNbr=intent.getIntExtra("MsgNbr", 0);
	    		   // Green when unread messages exist, gray when the count is 0 or the extra is
	    		   // missing.
	    		   if(MsgNbr>0){
	    			   mBtnMsgReceived.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
	    		   }
	    		   else{
	    			   mBtnMsgReceived.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
	    		   }
					mBtnMsgReceived.setText(String.valueOf(MsgNbr));
	    	   }
				else if(intent.getAction().equals("com.gui_test.SEND_RUN_CANCEL_ACK")){
		    		Clicked=false;
		    		   if(mWaitDialog!=null)
		    			   mWaitDialog.cancel();
		    		   if(mWaitingTimer!=null){
		    		   		mWaitingTimer.cancel();
		    		   	}
					// The cancel request was acknowledged: the retry loop stops, the main handler
					// gets 405 and the screen closes.
					mMainHandler.obtainMessage(405).sendToTarget();
					finish();		    		   
		    		   }
				else if(intent.getAction().equals("com.gui_test.MSG_FROM_CLIENT"))
				{
					// Appends the client's message with direction 0 to the run's message file
					// before opening the chat screen.
					SaveMsgFile(mData.RunNumber,intent.getStringExtra("MSG"),0);
					Intent i=new Intent(RunDataActivity.this,ClientChat.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("RunNumber", mData.RunNumber);
					startActivity(i);
					
				}
				else if(intent.getAction().equals("com.gui_test.NO_ACK_FROM_CENTRAL"))
				{
					// The two-minute block only appears while visible; otherwise it is deferred
					// through MustWarnUser to onResume.
					if(!Stopped){
			    	 	BlockUserEvents(120000,"A central ainda não recebeu a confirmação da corrida. Entre em contato por RÁDIO ou TELEFONE agora ou esta corrida será enviada para outro carro. Não comunicar é passivel de punição");
			    	 	MustWarnUser=false;
			    	 }
					else
						MustWarnUser=true;
				}
				
			}
		};
		IntentFilter filter=new IntentFilter("com.gui_test.COLLECTED");
		filter.addAction("com.gui_test.RUN_ABORT");
		filter.addAction("com.gui_test.SEND_RUN_CANCEL_ACK");
		filter.addAction("com.gui_test.CONNECTION_LOST");
		filter.addAction("com.gui_test.NEW_MSG");
		filter.addAction("com.gui_test.MSG_FROM_CLIENT");
		filter.addAction("com.gui_test.NO_ACK_FROM_CENTRAL");
		// Only senders holding BROADCAST_PERMISSION can deliver these actions; the receiver stays
		// registered until onDestroy.
		registerReceiver(mBroad, filter, MainActivity.BROADCAST_PERMISSION, null);
		AdjustTextFontSize();
		
		Log.d("RUN_DATA_ACTIVITY", "CREATE");
		
	}

	
		@Override
		public void onStart() {
  		   // Reads the unread count from the database on each start so the badge is correct after
  		   // returning from other screens.
  		   DatabaseHandler mDbSource=new DatabaseHandler(getApplicationContext());
  		   int NumberOfUnreadedMsg=mDbSource.getUnreadedMsg();
  		   mDbSource.close();
  		   
  		   if(NumberOfUnreadedMsg>0){
  			   mBtnMsgReceived.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
  		   }
  		   else{
  			   mBtnMsgReceived.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
  		   }
			mBtnMsgReceived.setText(String.valueOf(NumberOfUnreadedMsg));
			Log.d("RUN_DATA_ACTIVITY", "START");
			Stopped=false;
			super.onStart();
			
		}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==MY_DATA_CHECK_CODE)
		{
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
	            // success, create the TTS instance
		         mTTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					// not used
						}
					}); 
			} else {
	            // missing data, install it
	            Intent installIntent = new Intent();
	            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	            startActivity(installIntent);
	        }
			
		}
		else if(requestCode==OPTIONS_RESULT)
		{
			
					
			// Same retry pattern as the status button: SEND_RUN_CANCEL at 50 ms and then every 15
			// seconds for 4 sends, with SEND_RUN_CANCEL_ACK ending it early by finishing the
			// screen.
			if(resultCode==1)
			{
		    	   mWaitDialog = ProgressDialog.show(this, "", "Aguarde...");
		    	   mWaitingTimer=new Timer();
		    	   mWaitingTimer.schedule(new TimerTask() {
		    		   int retry_attempts=0;
		       	        @Override
		       	        public void run() {
		       	        	retry_attempts++;
		       	        	if(retry_attempts<5)
		       	        	{
		       	        		Intent i = new Intent("com.gui_test.SEND_RUN_CANCEL");
		       	        		sendBroadcast(i, MainActivity.BROADCAST_PERMISSION);
		       	        		
		       	        	}
		       	        	else
		       	        	{
		       	        		mWaitDialog.cancel();
		       	        		mWaitingTimer.cancel();
		       	        		
		       	        	}       	 
		       	        }
		          		    	},50 ,TIMEOUT_TO_SEND);
		         		 		   
			}
		}
		
	}

	@Override
	public void onStop() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears all of this app's notifications before the screen goes to the background.
		nm.cancelAll();
		if(!isFinishing()){
			CreatNotification();		
		}
		Clicked=false;
		// Tells the main screen to reopen this run when the activity is only being hidden, not
		// closed.
		if(!isFinishing())
			MainActivity.MustOpenRunActivity=true;
		Log.d("RUN_DATA_ACTIVITY", "STOP");
		Stopped=true;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Guarded because unregistering a receiver that is not registered throws.
		try{  unregisterReceiver(mBroad);
	    }
	      catch (Exception e)
	      {
	    	  Log.d("EXCEPTION","RunDataActivity OnDestroy, Unregister Receiver");
	      	e.printStackTrace();
	      }
		if(mWaitDialog!=null)
			mWaitDialog.cancel();
        if(mWaitingTimer!=null)
        	mWaitingTimer.cancel();
        if(alertDialog!=null){
        	alertDialog.cancel();
        	alertDialog=null;
        }
        // Stops the pending phone-reveal check so it does not run after the activity is gone.
        if(ShowPhoneHandler!=null)
        	ShowPhoneHandler.removeCallbacks(ShowPhoneRunnable);
        IsRunning=false;
		Log.d("RUN_DATA_ACTIVITY", "DESTROY");
		System.gc();
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	// Back is consumed with a warning so the run screen cannot be left until the run is finished
	// or cancelled.
	if(keyCode==KeyEvent.KEYCODE_BACK)
	{
		Toast.makeText(getApplicationContext(),"Não é permitido voltar nesta tela.\r\nSomente após a corrida ser finalizada.", Toast.LENGTH_LONG).show();
		return false;
	}
	else
		return super.onKeyDown(keyCode, event);
	
	}

	@Override
	protected void onResume() {
		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		// When the app is configured not to use Wi-Fi, it is turned off on every resume, waiting
		// on the main thread up to 10 times 100 ms (1 second) for the radio to report off.
		if(!UseWifi)
		{
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	       wifiManager.setWifiEnabled(false);
	       for (int i = 0; i < 10 && wifiManager.isWifiEnabled(); i++) SystemClock.sleep(100);
		}
		super.onResume();
		// Shows a warning that arrived while the screen was stopped.
		if(MustWarnUser){
    		BlockUserEvents(120000,"A central ainda não recebeu a confirmação da corrida. Entre em contato por RÁDIO ou TELEFONE agora ou esta corrida será enviada para outro carro. Não comunicar é passivel de punição");
    		MustWarnUser=false;
    	}
	}
	public void AdjustTextFontSize()
	{
		Display display = getWindowManager().getDefaultDisplay(); 
        int width = display.getWidth();  // deprecated
        int height = display.getHeight();  // deprecated
        
        
        // Get corresponding screen width density in dpi 
        DisplayMetrics metrics = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(metrics); 
                
        // Calculate actual screen size 
        float ScreenSize;
        
        // Integer division gives whole inches of the longer side: 1920 px at 480 dpi gives 4, so
        // text is 12 sp; 2560 px at 320 dpi gives 8, so text is 20 sp. The run text is 8 sp larger
        // than the buttons, and the messages button keeps its size.
        if(height>width)
        	ScreenSize= (height/metrics.densityDpi); 
        else
        	ScreenSize= (width/metrics.densityDpi); 
                        
        // depending upon device configuration set the dimension. 
        float TextSize;
        
        	if(ScreenSize<7)
        	{
        		TextSize=12;
        	}
        	else
        		TextSize=20;
		
		
		mBtnRunStat.setTextSize(TextSize);
		mBtnRunNav.setTextSize(TextSize);
		mBtnRunOpt.setTextSize(TextSize);

		
		mRunData.setTextSize(TextSize+8);
	}
	
	
	public void CreatNotification(){
		
	}
	
	
	/**
	 * Appends one line "direction:message" to <RunId>.msg in the SpeedCell folder on external
	 * storage; run 42 receiving "ok" with direction 0 adds "0:ok". The folder and file are created
	 * when missing, and write errors are only printed.
	 */
	public void SaveMsgFile(long RunId,String Msg,int direction){
		String FileName="/"+String.valueOf(RunId)+".msg";
		
		File f = new File(Environment.getExternalStorageDirectory()+"/SpeedCell");
	      if(!f.exists())
	      {
	         //Create new directory
	         f.mkdirs();
	      }
	      
	      File F1 = new File(f, FileName);
	      
	      if(!F1.exists())
	      {
	         try {
				F1.createNewFile();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
	      }
	      try{

	    	    FileWriter fileWritter = new FileWriter(Environment.getExternalStorageDirectory()+"/SpeedCell"+FileName,true);
	    	    Writer out = new BufferedWriter(fileWritter);
	    	    try{
	    	    	out.write(String.valueOf(direction)+":"+Msg+"\r\n");
	    	    }finally{
	    	    	out.close();
	    	    }
	    	}catch(IOException e){
	    		e.printStackTrace();
	    }
	}
	
	 public void BlockUserEvents(long Timeout,String Motivo)
    {
    	// The dialog is also stored in mWaitDialog, so any path that cancels the wait dialog, such
    	// as a COLLECTED reply, closes this block early as well.
    	final ProgressDialog BlockDialog = mWaitDialog = ProgressDialog.show(this, "ATENÇÃO !!!", Motivo+"\r\n\r\n");
   		String s=String.valueOf(Timeout)+"\r\n"+Motivo+"\r\n";
         new CountDownTimer(Timeout, 1000) {


      	   @Override
      	   public void onTick(long millisUntilFinished) {
      		  // Formats the remaining time as minutes and leftover seconds: 95000 ms gives 1
      		  // minute and 95 - 60 = 35 seconds, shown as "01:35".
      		  String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
      	              TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
      		   BlockDialog.setMessage(Motivo+"\r\n\r\nTempo restante:\r\n"+hms);
      		   
      		 String s1=String.valueOf(millisUntilFinished)+"\r\n"+Motivo+"\r\n";

      	   }

      	   @Override
      	   public void onFinish() {
      		 BlockDialog.cancel();
      		 // Clears the shared field only when no other wait dialog has replaced this one since
      		 // it was shown.
      		 if(mWaitDialog==BlockDialog)
      			mWaitDialog=null;
      	   }

      	}.start();
		
	}
    
    Runnable ShowPhoneRunnable = new Runnable() {
	   	   
   	   	   @Override
   	   	   public void run() {
   		   long milis = System.currentTimeMillis();
   		   // Reveals the phone once either the run's own show time or the 20-minute mark has
   		   // passed; if the passenger is aboard it stops without rescheduling.
   		   if((mData.ShowPhoneTime < milis || RecTime<milis) && !Collected)
   		   {
	   		   
	   		   SpeakString="CÓDIGO DA CORRIDA: "+mData.RunNumber+"\r\nTIPO: "+mData.RunType+"\r\nPAGAMENTO: "+mData.RunPayment+"\r\nDATA: "+mData.ReceivedTime+ "\r\n\r\nCLIENTE: "+mData.Client+"\r\nENDEREÇO: "+mData.Address+"\r\nTELEFONE: "+mData.Phone+"\r\n"+"\r\nDados Adicionais: "+mData.Compl+"\r\n"+mData.AdditionalInfo+"\r\n";
	   		   mRunData.setText(SpeakString);
   		   }
   		   else if(!Collected)
   		   {
   			   // Rechecks every 30 seconds until a deadline passes or the run is collected;
   			   // onDestroy removes the pending check.
   			   ShowPhoneHandler.postDelayed(this, 30000);
   		   }

   	   }

    	}; 

}

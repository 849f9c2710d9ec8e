/*
 * Lists stored messages, either the ones the UNREADED extra selects or the read ones, and opens a
 * dialog for the tapped row. The dialog's two answer buttons start a Timer that broadcasts a
 * SEND_MSG request with code 200 or 400 and the message number. It repeats until a SEND_MSG_ACK
 * broadcast arrives or the attempts run out. mDbCursor is shared state: updateUnreaded replaces it
 * and builds the list from it, and onListItemClick reads that same cursor by list position, so the
 * two must stay in step. Opening a row writes READED to the message and rebuilds the list.
 */
package com.alterix.speed.rtprincesa;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class RecMessages extends ListActivity {
	
	ListView mMsgList;
	DatabaseHandler mDb;
	String[] mItens; 
	MessageDatabase mMsg;
	BroadcastReceiver mBroad;
	public Dialog dialog;
	
	int NbrPend = 0;
	public Boolean unreaded;	
	/**
	 * Set while a send timer is running, so a second button press can't start another one; cleared
	 * by the ACK broadcast or when the retries run out.
	 */
	public boolean Clicked = false;
	/**
	 * Message number sent as AddData, parsed from column 1 of the tapped row; it is 0 when that
	 * text is not a number.
	 */
	public long MsgId = 0;
	public Timer mWaitingTimer;
	public ProgressDialog mWaitDialog;
	public static final int TIMEOUT_TO_SEND = 15000;
	public boolean UseWifi;
	Cursor mDbCursor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.received_messages);
		
		setTitle(MainActivity.Titlename);
		
		// The USEWIFI string resource decides whether onResume turns Wi-Fi off; any text other
		// than "true" (case ignored) gives false.
		UseWifi = Boolean.valueOf(getString(R.string.USEWIFI));
		
		// When true the list shows the UNREADED query, otherwise the READED one.
		unreaded = getIntent().getBooleanExtra("UNREADED",false);
			
		mDb = new DatabaseHandler(getApplicationContext());
		mMsg = new MessageDatabase();
		mMsgList = (ListView) findViewById(android.R.id.list);		
		// Must run before any click, since onListItemClick reads mDbCursor.
		updateUnreaded();
		
		mBroad = new BroadcastReceiver() {		
			public void onReceive(Context context, Intent intent) {							
				if (intent.getAction().equals("com.gui_test.CLOSE_ALL")) {
					finish();
				}
				else if (intent.getAction().equals("com.gui_test.SEND_MSG_ACK")) {
		  			// The ACK ends the pending send: it stops the progress dialog and the retry
		  			// timer, re-enables the buttons and closes the message dialog.
		  			if(mWaitDialog != null)
							mWaitDialog.cancel();
		  			if(mWaitingTimer != null)
							mWaitingTimer.cancel();
		  			
						Clicked = false;		
						dialog.dismiss();
				}
			}		
		};
		
		IntentFilter filter = new IntentFilter("com.gui_test.CLOSE_ALL");
		filter.addAction("com.gui_test.SEND_MSG_ACK");
		registerReceiver(mBroad, filter, MainActivity.BROADCAST_PERMISSION, null);		
	}	
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		 dialog = new Dialog(this);
         dialog.setContentView(R.layout.message_dialog);
         dialog.setTitle("Mensagem.");

         TextView mDialogText = (TextView) dialog.findViewById(R.id.tvMsgDialog);
         mDialogText.setMinEms(20);
         
         // List position equals cursor row because updateUnreaded filled mItens in cursor order.
         mDbCursor.moveToPosition(position);
         // Column 0 is the key passed to getMsg; the object loaded here is the one marked READED
         // below.
         mMsg = mDb.getMsg(mDbCursor.getInt(0));     
			try{
				MsgId = Long.valueOf(mDbCursor.getString(1)).longValue();
			}catch(Exception e){
				MsgId = 0;
			}
			
         String Message = new String();
         Message = "Mensagem: "+ mDbCursor.getString(1)+ "\r\n\r\n" +mDbCursor.getString(7);
         // Replace NUL characters with spaces
         String MesRem = "";
         for(char caracter: Message.toCharArray()){
        	 if(caracter!=0x00){
        		 MesRem = MesRem + caracter;
        	 }else{
        		 MesRem = MesRem + " ";
        	 }
         }
         mDialogText.setText(MesRem);
            
		 Button mBtnYes = (Button) dialog.findViewById(R.id.btnMsgDialogYes);		 		 
		 // Starts one send cycle: the first broadcast comes after 50 ms, then one every
		 // TIMEOUT_TO_SEND ms. retry_attempts counts runs, so runs 1 to 4 broadcast (at 0.05,
		 // 15.05, 30.05 and 45.05 s) and run 5 at 60.05 s gives up, unless an ACK cancels the
		 // timer sooner.
		 mBtnYes.setOnClickListener(new View.OnClickListener() {      
			 public void onClick(View v) {
				  if(Clicked==false){
					  Clicked=true;
					  mWaitDialog = ProgressDialog.show(RecMessages.this, "", "Aguarde...");
					  mWaitingTimer = new Timer();
					  mWaitingTimer.schedule(new TimerTask()
					  {
							int retry_attempts = 0;

							@Override
							public void run()
							{
								retry_attempts++;
								if (retry_attempts < 5)
								{
					  				Intent i = new Intent("com.gui_test.SEND_MSG");
					  				i.putExtra("CMD","SEND_MSG");
					  				i.putExtra("Code",(long)200);
					  				i.putExtra("Message","");
					  				i.putExtra("AddData",MsgId);
					  				sendBroadcast(i, MainActivity.BROADCAST_PERMISSION);
								}
								else
								{
									// Fifth run: reset Clicked so the user can try again, and stop
									// both the wait dialog and the timer.
									Clicked = false;
									mWaitDialog.cancel();
									mWaitingTimer.cancel();
								}
							}
					  }, 50L, TIMEOUT_TO_SEND);
				 }
			}
		 });
		 
		 Button mBtnBack = (Button) dialog.findViewById(R.id.btnMsgDialogBack);
		 mBtnBack.setOnClickListener(new View.OnClickListener() {      
			 public void onClick(View v) {  
				dialog.dismiss();
			}
		 });
		 
		 	Button mBtnNo = (Button) dialog.findViewById(R.id.btnMsgDialogNo);
		 	mBtnNo.setOnClickListener(new View.OnClickListener() {      
		 	public void onClick(View v) {
		 		 // Same cycle as the Yes button, differing only in Code 400.
		 		 if(Clicked == false){
					 Clicked=true;  
					 mWaitDialog = ProgressDialog.show(RecMessages.this, "", "Aguarde...");
					 mWaitingTimer = new Timer();
					 mWaitingTimer.schedule(new TimerTask()
					  {
							int retry_attempts = 0;

							@Override
							public void run()
							{
								retry_attempts++;
								if (retry_attempts < 5)
								{
					  				Intent i = new Intent("com.gui_test.SEND_MSG");
					  				i.putExtra("CMD","SEND_MSG");
					  				i.putExtra("Code",(long)400);
					  				i.putExtra("Message","");
					  				i.putExtra("AddData",MsgId);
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
	
			// The answer buttons are hidden when column 5 is UNCONFIRMED or column 4 is READED;
			// the check uses the row as it was queried, before the status write below.
			if(mDbCursor.getString(5).equals("UNCONFIRMED") || mDbCursor.getString(4).equals("READED")){
				mBtnYes.setVisibility(View.INVISIBLE);
				mBtnNo.setVisibility(View.INVISIBLE);
			}
			dialog.show();
			// Marks the message read, then re-queries so the list is rebuilt after the write.
			mMsg.setMsgReaded("READED");
			mDb.updateMsg(mMsg);
			updateUnreaded();
	
	}

	public void updateUnreaded(){
		// Rebuilds mItens from a fresh query, closing the previous cursor first so only one stays
		// open.
		setListAdapter(null);
		if(mDbCursor != null){
			mDbCursor.close();
		}
		
		if(unreaded){
			mDbCursor = mDb.getAllMsgs("UNREADED");
		}
		else{
			mDbCursor = mDb.getAllMsgs("READED");
		}		
			
		// If the query returns null, mItens keeps its earlier array.
		if(mDbCursor != null){
			mDbCursor.moveToFirst();
			
			String Text;
			mItens = new String[mDbCursor.getCount()];
			
			for(int i=0; i < mDbCursor.getCount();i++){
				// Each row shows column 1 and at most the first 10 characters of column 7; for
				// example, "Hello world!" becomes "Hello worl".
				if(mDbCursor.getString(7).length() > 10){
					 Text = mDbCursor.getString(7).substring(0, 10); 
				}else{
					Text = mDbCursor.getString(7); 
				}
				mItens[i] = "Mensagens: " + mDbCursor.getString(1) + "  " + Text;
				mDbCursor.moveToNext();
			}
		}
		setListAdapter(new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, mItens) );
	}		
	
	/**
	 * Releases what onCreate and the clicks acquired: the receiver, wait dialog, timer, cursor and
	 * database. A failed unregister is only logged.
	 */
	protected void onDestroy() { 
		try{
			unregisterReceiver(mBroad);
		}catch(Exception e){
			Log.d("EXCEPTION", "RecMessages OnDestroy, Unregister Receiver");
			e.printStackTrace();
		}
		
		if(mWaitDialog != null){
			mWaitDialog.cancel();
		}
		if(mWaitingTimer != null){
			mWaitingTimer.cancel();
		}
		if(mDbCursor != null){
			mDbCursor.close();
		}		
		if(mDb != null){
			mDb.close();
		}		
		super.onDestroy();
	}
	
	public void onStop(){
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();	
		 // Runs only when stopping without finishing.
		 if(!isFinishing()){
			 CreatNotification();
		 }
		super.onStop();
	}
	
	public void onResume(){
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		// With USEWIFI false, Wi-Fi is switched off and the main thread waits up to 10 × 100 ms =
		// 1 s for it to report disabled.
		if(!UseWifi){
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);
			for (int i = 0; i < 10 && wifiManager.isWifiEnabled(); i++) SystemClock.sleep(100); 
		}
		super.onResume();
	}
	
	public void CreatNotification(){
		
	}
}

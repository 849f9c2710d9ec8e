/*
 * Lets the user page through saved runs one at a time, reading them from DatabaseHandler through a
 * cursor held for the life of the activity. onCreate opens the database and, if any runs exist,
 * shows the last row. Previous and Next move that shared cursor and wrap around at either end.
 * Each shown row is built from the same fixed column indexes into one labelled block of text, and
 * onDestroy closes the cursor and then the database.
 */
package com.alterix.speed.rtprincesa;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SavedRunsActivity extends Activity{
	
	public Button mBtnPrevious, mBtnBack, mBtnNext;
	public TextView mSavedRuns;
	/**
	 * Text of the row currently shown; it is rebuilt on every move.
	 */
	String  SavedRunData;
	public boolean UseWifi;
	/**
	 * Opened in onCreate and closed in onDestroy.
	 */
	DatabaseHandler mDbSource;
	/**
	 * Stays null when no runs are saved, which makes the Previous and Next buttons do nothing.
	 */
	Cursor mDbCursor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.coridas_salvas);
		setTitle(MainActivity.Titlename);
		
		UseWifi = Boolean.valueOf(getString(R.string.USEWIFI));
		
		mSavedRuns = (TextView)findViewById(R.id.SavedRunData);
		
		mBtnPrevious = (Button)findViewById(R.id.btnPrevious);
		mBtnPrevious.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(mDbCursor != null)
				{
					// getString(13) requires the query to return at least 14 columns. Columns 0 to
					// 3, then 5, 13 and 7 to 9 are shown in that order. The same text layout is
					// repeated in all five display branches, so a change must be made in each of
					// them.
					if(mDbCursor.moveToPrevious())
					{
						SavedRunData = "Número da entrada: " + mDbCursor.getString(0) + "\r\n\r\n" + 
					            "Código da Corrida: " + mDbCursor.getString(1) + "\r\n\r\n" + 
								"Tipo: " + mDbCursor.getString(2) + "\r\n\r\n" +
								"Pagamento: " + mDbCursor.getString(3) + "\r\n\r\n" + 
								"Endereço: " + mDbCursor.getString(5) + "\r\n\r\n" + 
								"Condição: " + mDbCursor.getString(13) + "\r\n\r\n" + 
								"Hora do Recebimento: " + mDbCursor.getString(7) + "\r\n\r\n" + 
								"Hora do embarque: " + mDbCursor.getString(8) + "\r\n\r\n" + 
								"Hora do desembarque: " + mDbCursor.getString(9) + "\r\n\r\n";
						mSavedRuns.setText(SavedRunData);
					}
					else if(mDbCursor.isBeforeFirst())
					{
						// Wrap around to the last entry
						mDbCursor.moveToLast();
						SavedRunData = "Número da entrada: " + mDbCursor.getString(0) + "\r\n\r\n" + 
							            "Código da Corrida: " + mDbCursor.getString(1) + "\r\n\r\n" + 
										"Tipo: " + mDbCursor.getString(2) + "\r\n\r\n" +
										"Pagamento: " + mDbCursor.getString(3) + "\r\n\r\n" + 
										"Endereço: " + mDbCursor.getString(5) + "\r\n\r\n" + 
										"Condição: " + mDbCursor.getString(13) + "\r\n\r\n" + 
										"Hora do Recebimento: " + mDbCursor.getString(7) + "\r\n\r\n" + 
										"Hora do embarque: " + mDbCursor.getString(8) + "\r\n\r\n" + 
										"Hora do desembarque: " + mDbCursor.getString(9) + "\r\n\r\n";
							mSavedRuns.setText(SavedRunData);
					}
				}
				
			}
		});
		
		mBtnBack = (Button)findViewById(R.id.btnSaveRunsBack);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Returns RESULT_OK to the caller every time.
				setResult(RESULT_OK);
				finish();
				
			}
		});
		
		mBtnNext = (Button)findViewById(R.id.btnNext);
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(mDbCursor != null)
				{
					if(mDbCursor.moveToNext())
					{
						SavedRunData = "Número da entrada: " + mDbCursor.getString(0) + "\r\n\r\n" + 
					            "Código da Corrida: " + mDbCursor.getString(1) + "\r\n\r\n" + 
								"Tipo: " + mDbCursor.getString(2) + "\r\n\r\n" +
								"Pagamento: " + mDbCursor.getString(3) + "\r\n\r\n" + 
								"Endereço: " + mDbCursor.getString(5) + "\r\n\r\n" + 
								"Condição: " + mDbCursor.getString(13) + "\r\n\r\n" + 
								"Hora do Recebimento: " + mDbCursor.getString(7) + "\r\n\r\n" + 
								"Hora do embarque: " + mDbCursor.getString(8) + "\r\n\r\n" + 
								"Hora do desembarque: " + mDbCursor.getString(9) + "\r\n\r\n";
						mSavedRuns.setText(SavedRunData);
					}
					else if(mDbCursor.isAfterLast())
					{
						// Wrap around to the first entry
						mDbCursor.moveToFirst();
						SavedRunData = "Número da entrada: " + mDbCursor.getString(0) + "\r\n\r\n" + 
							            "Código da Corrida: " + mDbCursor.getString(1) + "\r\n\r\n" + 
										"Tipo: " + mDbCursor.getString(2) + "\r\n\r\n" +
										"Pagamento: " + mDbCursor.getString(3) + "\r\n\r\n" + 
										"Endereço: " + mDbCursor.getString(5) + "\r\n\r\n" + 
										"Condição: " + mDbCursor.getString(13) + "\r\n\r\n" + 
										"Hora do Recebimento: " + mDbCursor.getString(7) + "\r\n\r\n" + 
										"Hora do embarque: " + mDbCursor.getString(8) + "\r\n\r\n" + 
										"Hora do desembarque: " + mDbCursor.getString(9) + "\r\n\r\n";
							mSavedRuns.setText(SavedRunData);
					}
				}
				
			}
		});
		
		// Called before the database is read; it only sets text sizes.
		AdjustTextFontSize();
		
		mDbSource = new DatabaseHandler(getApplicationContext());
		
		// The count is checked first, so an empty table shows a message and leaves mDbCursor null.
		if(mDbSource.getRunsCount() != 0)
		{
			mDbCursor = mDbSource.getAllRuns();
			// Starts on the last row returned; if moveToLast fails, the text view keeps its layout
			// text.
			if(mDbCursor.moveToLast())
			{
				SavedRunData = "Número da entrada: " + mDbCursor.getString(0) + "\r\n\r\n" + 
				            "Código da Corrida: " + mDbCursor.getString(1) + "\r\n\r\n" + 
							"Tipo: " + mDbCursor.getString(2) + "\r\n\r\n" +
							"Pagamento: " + mDbCursor.getString(3) + "\r\n\r\n" + 
							"Endereço: " + mDbCursor.getString(5) + "\r\n\r\n" + 
							"Condição: " + mDbCursor.getString(13) + "\r\n\r\n" + 
							"Hora do Recebimento: " + mDbCursor.getString(7) + "\r\n\r\n" + 
							"Hora do embarque: " + mDbCursor.getString(8) + "\r\n\r\n" + 
							"Hora do desembarque: " + mDbCursor.getString(9) + "\r\n\r\n";
				mSavedRuns.setText(SavedRunData);
			}
		}
		else
		{
			mSavedRuns.setText("Nenhuma corrida salva.");
		}
		
	}
	
	@Override
	protected void onDestroy()
	{
		// The cursor is closed before the database it came from.
		if(mDbCursor != null)
		{
			mDbCursor.close();
		}
		if(mDbSource != null)
		{
			mDbSource.close();
		}
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only notification id 1, while onStop and onResume cancel all of them.
		manager.cancel(1); 
		super.onDestroy();
	}
	
	public void CreatNotification()
	{
	}
	
	public void onStop()
	{
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		
		// CreatNotification runs only when the activity stops without finishing.
		if(!isFinishing()){
		      CreatNotification();
		}
		super.onStop();
	}
	
	public void onResume()
	{
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		
		// Turn Wi-Fi off and wait until it is disabled
		if(UseWifi == false)
		{
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);
			// Polls up to 10 times, 100 ms apart, holding onResume for at most about one second
			// until Wi-Fi reports disabled.
			for (int i = 0; i < 10 && wifiManager.isWifiEnabled(); i++) SystemClock.sleep(100);
		}
		
		super.onResume();
	}
	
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
			// Integer division truncates. For example, 1920 px at 480 dpi gives 4, so the buttons
			// get 12 and the run text 16; a result of 7 or more gives 20 and 24.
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
		
		mSavedRuns.setTextSize(TextSize + 4);
		mBtnBack.setTextSize(TextSize);
		mBtnNext.setTextSize(TextSize);
		mBtnPrevious.setTextSize(TextSize);
		
	}

}

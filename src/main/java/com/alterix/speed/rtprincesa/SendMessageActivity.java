/*
 * Lets the user send a free-text or preset coded message, with an optional number, by broadcasting
 * a SEND_MSG intent to the app's own package and waiting for an acknowledgement. onCreate chooses
 * the preset list through ConfigEmpresas, wires the three buttons and registers one receiver for
 * ack, connection-lost and close-all actions. The confirm button starts a Timer that rebroadcasts
 * until the receiver cancels it or the task gives up. mCode, Clicked, mWaitDialog and
 * mWaitingTimer are shared by the button handlers, the timer thread and the receiver, and
 * onDestroy unregisters the receiver and stops the timer and dialog.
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
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SendMessageActivity extends Activity{

	//SENDMESSAGE BUTTONS
	Button  mBtnConfirmSendMsg, mBtnCodeMsg, mBtnCancelSendMsg;
	public EditText mEditMsg, mEditAddData;
	public BroadcastReceiver mBroad;
	public Timer mWaitingTimer;
	public ProgressDialog mWaitDialog;
	/**
	 * Cleared again by the ack, by a lost connection or when the timer task gives up, so a new
	 * send can start.
	 */
	boolean Clicked = false; //garante que o usuario n clique mais de uma vez
	public static final int RadioTaxi = 1;
	List<String> items;

	/**
	 * -1 means free text; otherwise it holds the index of the chosen preset in items and is sent
	 * as the "Code" extra.
	 */
	public long mCode = -1;
	/**
	 * Period in milliseconds between resends of the same message.
	 */
	public static final int TIMEOUT_TO_SEND = 15000; // 15 segundos
	/**
	 * Set in onCreate to the package name plus "1", which is the form ConfigEmpresas compares
	 * against using RadioTaxi.
	 */
	public static String PackageName; 
	final String[] itemsAll = {"IDENTIFICA PILOTO", "MOTORISTA NA FRENTE(QTH)", "ENDERECO NAO ENCONTRADO",
			"NUMERO NAO ENCONTRADO", "QLS", "QRL NO PONTO", "COORDENADAS", "RE-DESPACHAR (LIBERDADE)",
			"VIAGEM", "CONGESTIONAMENTO", "REGISTRAR POSICAO", "VOUCHER PONTO", "CANCELAR"};

	final String[] itemsATCAP = {"NA FRENTE DO QTH", "ESPERANDO A 10 QTR", "ENGARRAFAMENTO", 
			"500 PARA CLIENTE", "500 PARA VTR", "NAO CADASTRA", "FORA DA VTR POR 10 QTR", 
			"ENVIAR CORRIDA NOVAMENTE", "FAZENDO QRF", "POSICAO CADASTRO", "SEM QTC CARTAO", "QRL NAO ESTA NO QTH",
			"QUANTOS QTR PARA QTC", "INFORMACOES QTC","APOIO AP EVENTOS", "CANCELAMENTO (QTR ALTO)", "LOCAL PROIBIDO", 
			"NUMERO ERRADO", "INFORMACOES QTH", "QTH SS", "TUDO ABC COM QTC", "SEM 2 QSJ PORTARIA",
			"SEM QSJ TROCADO ", "CANCELAR"};

	final String[] itemsFloripa = {"MOTORISTA NA FRENTE(QTH)", "ENDERECO NAO ENCONTRADO",
			"NUMERO NAO ENCONTRADO", "VIAGEM", "CONGESTIONAMENTO", "QSL (ENTENDIDO)", "QRL (OCUPADO)", 
			"QRL NO PONTO", "REGISTRAR POSIÇÃO", "COMPROMISSO NO QTH",
			"PROBLEMA MECÂNICO (CARRO INOPERANTE)", "UNIDADE EM QRX", "DESISTIR DA CORRIDA", "REQUISITAR TELEFONE", "CANCELAR"};
	
	/**
	 * Parsed from a string resource; when false, onResume turns Wi-Fi off.
	 */
	public boolean UseWifi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_mesage_layout);

		setTitle(MainActivity.Titlename);

		PackageName = getPackageName() + "1";
		// Must run before the code button can be pressed, since ChooseCodeMessage reads items.
		ConfigEmpresas(PackageName);
		UseWifi = Boolean.valueOf(getString(R.string.USEWIFI));

		mBtnConfirmSendMsg = (Button) findViewById(R.id.btnConfirmSendMsg);
		mBtnConfirmSendMsg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!Clicked){
					Clicked = true;
					mWaitDialog = ProgressDialog.show(SendMessageActivity.this, "" ,"Aguarde...");
					mWaitingTimer = new Timer();
					// The first run comes after 50 ms, then one every 15 s; runs 1 to 4 broadcast,
					// and run 5, at about 60,050 ms, closes the dialog and stops the timer if no
					// ack arrived. Runs happen on the Timer's own thread.
					mWaitingTimer.schedule(new TimerTask() 
					{
						// Starts at zero for each click, because each click schedules a new task.
						int retry_attempts = 0;
						public void run() 
						{
							retry_attempts++;
							if(retry_attempts<5)
							{
								Intent i = new Intent("com.gui_test.SEND_MSG");
								i.setPackage(getPackageName());
								i.putExtra("CMD", "SEND_MSG");
								i.putExtra("Code", mCode);
								i.putExtra("Message", mEditMsg.getText().toString());
								String Ad = mEditAddData.getText().toString();
								long AddData = 0;
								// Empty or non-numeric input leaves AddData at 0, so "12a" is sent
								// as 0.
								try {AddData = Long.valueOf(Ad);}catch(Exception e){}
								i.putExtra("AddData", AddData);
								// Only receivers holding MainActivity.BROADCAST_PERMISSION get the
								// message.
								sendBroadcast(i, MainActivity.BROADCAST_PERMISSION);
							}
							else
							{
								Clicked = false;
								mWaitDialog.cancel();
								mWaitingTimer.cancel();
							}
						}
					}, 50, TIMEOUT_TO_SEND);
				}
			}
		});

		mBtnCodeMsg = (Button) findViewById(R.id.btnCodeMsg);
		mBtnCodeMsg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ChooseCodeMessage();
			}
		});
		mBtnCancelSendMsg = (Button) findViewById(R.id.btnCancelSendMsg);
		mBtnCancelSendMsg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A first press clears a chosen preset and unlocks the text field; a press with no
				// preset closes the screen with RESULT_CANCELED.
				if (mCode != -1){
					mEditMsg.setEnabled(true);
					mEditMsg.setText("");
					mEditAddData.setText("");
					mCode = -1;
				}
				else {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
		mEditMsg = (EditText) findViewById(R.id.edSendMsgMsg);
		mEditMsg.setEnabled(true);
		mEditAddData = (EditText) findViewById(R.id.edSendMsgAd);

		// An ack ends the wait and closes with RESULT_OK, a lost connection resets the form but
		// keeps the screen open, and CLOSE_ALL just finishes.
		mBroad = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.gui_test.CONNECTION_LOST")) {
					Clicked = false;
					if (mWaitDialog != null)
						mWaitDialog.cancel();
					if (mWaitingTimer != null)
						mWaitingTimer.cancel();
					mCode = -1;
					mEditMsg.setEnabled(true);
					mEditAddData.setText("");
					mEditMsg.setText("");
				}
				else if(intent.getAction().equals("com.gui_test.SEND_MSG_ACK")){
					if (mWaitDialog != null)
						mWaitDialog.cancel();
					if (mWaitingTimer != null)
						mWaitingTimer.cancel();
					Clicked = false;
					mEditAddData.setText("");
					mEditMsg.setText("");
					mCode = -1;
					SendMessageActivity.this.setResult(RESULT_OK);
					finish();
				}
				else if(intent.getAction().equals("com.gui_test.CLOSE_ALL")){
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.gui_test.SEND_MSG_ACK");
		filter.addAction("com.gui_test.CONNECTION_LOST");
		filter.addAction("com.gui_test.CLOSE_ALL");
		// Only senders holding the same permission can deliver these actions.
		registerReceiver(mBroad, filter, MainActivity.BROADCAST_PERMISSION, null);
		// Must follow the findViewById calls, since it sets sizes on those views.
		AdjustTextFontSize();

	}
	public void ChooseCodeMessage(){
		AlertDialog.Builder mbuilder = new AlertDialog.Builder(SendMessageActivity.this);
		mbuilder.setTitle("Selecione a Mensagem.");
		mbuilder.setIcon(R.drawable.alterix);
		mbuilder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Every list ends with "CANCELAR"; choosing it only sets mCode back to -1.
				if (item == items.size()-1){
					mCode = -1;
				}
				else{
					mEditMsg.setText(items.get(item).toString());
					mEditMsg.setEnabled(false);
					// The code is the position in the active list, so in itemsAll "QLS" sends 4,
					// while the same number names another message in the other lists.
					mCode = item;
				}
			}
		});
		mbuilder.create().show();
	}
	
	public void onStop() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		// Notifications are cleared, then CreatNotification runs only when the screen is hidden
		// rather than closing.
		if (!isFinishing()) //Verifica se está fechando
			CreatNotification();
		super.onStop();
	}
	protected void onResume()
	{
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();

		if(!UseWifi){
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);
			// Waits at most 10 × 100 ms = 1 s for Wi-Fi to report off, blocking the UI thread
			// meanwhile.
			for (int i = 0; i < 10 && wifiManager.isWifiEnabled(); i++) SystemClock.sleep(100);
		}
		super.onResume();
	}
	public void onDestroy() {
		try{
			// Throws if the receiver is not registered; the error is logged and cleanup goes on.
			unregisterReceiver(mBroad);
		}
		catch(Exception e){
			Log.d("EXCEPTION", "SendMessage OnDestroy, Unregister Receiver");
			e.printStackTrace();
		}
		if (mWaitDialog != null)
			mWaitDialog.cancel();
		if (mWaitingTimer != null)
			mWaitingTimer.cancel();
		
		super.onDestroy();
	}

	public void AdjustTextFontSize(){
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float Size;
		// Both operands are int, so Size is the long side in whole inches: 1280 px at 320 dpi
		// gives 4 and text 12, while 1920 px at 240 dpi gives 8 and text 20.
		if (height > width)
			Size = height/metrics.densityDpi;
		else
			Size = width/metrics.densityDpi;

		float TextSize;

		if (Size < 7)
			TextSize = 12;
		else
			TextSize = 20;

		mBtnConfirmSendMsg.setTextSize(TextSize);
		mBtnCodeMsg.setTextSize(TextSize);
		mBtnCancelSendMsg.setTextSize(TextSize);
		// Edit fields get 8 more than the buttons, so 20 or 28.
		mEditMsg.setTextSize(TextSize + 8);
		mEditAddData.setTextSize(TextSize + 8);
	}
	public void CreatNotification(){
	}
	/**
	 * Falls back to itemsAll for any package name that matches neither key.
	 */
	public void ConfigEmpresas(String PackageName){

		// RadioTaxi is 1, so the key here is "com.alterix.speed.atcap1".
		if (PackageName.equals("com.alterix.speed.atcap" + RadioTaxi))
			items = Arrays.asList(itemsATCAP);
		else if (PackageName.equals("com.alterix.speed.floripa" + RadioTaxi))
			items = Arrays.asList(itemsFloripa);
		else
			items = Arrays.asList(itemsAll);
	}
}

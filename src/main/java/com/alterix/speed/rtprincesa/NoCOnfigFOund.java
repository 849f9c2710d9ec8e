/*
 * Waits for a configuration string sent over UDP and hands it back to the activity that started
 * this screen. onCreate turns WiFi on if needed and waits up to about three seconds each for it to
 * switch on and to connect. It then shows the device's IPv4 address, binds a datagram socket to
 * port 51006 and starts a UDPConfig thread with that socket and mHandler. Message 0 on the handler
 * returns the string as the ConfigData extra with RESULT_OK, Back returns RESULT_CANCELED, and
 * onDestroy stops the thread and closes the socket.
 */
package com.alterix.speed.rtprincesa;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.widget.TextView;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class NoCOnfigFOund extends Activity {

	public TextView mTvConfig;
	public UDPConfig ConfigThread;
	public String ipString;
	public DatagramSocket ServerSocket;
	public String ConfigData;
	/**
	 * WiFi state read once at creation; it decides whether onCreate switches WiFi on.
	 */
	public boolean WifiEnabled;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_config_found);
		 
		WifiManager wifiManager =  (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiEnabled = wifiManager.isWifiEnabled();
		
		mTvConfig = (TextView) findViewById(R.id.tvWaitConfig);
		
		AdjustTextFontSize();
		//verifica se esta conectado no wifi
			if (!WifiEnabled){
				
				wifiManager.setWifiEnabled(true); 
				mTvConfig.setText("Habilitando WiFI");
				
				//aguarda o wifi ligar, por três segundos no máximo
				for (int i = 0; i < 30; i++)
				{
					if (wifiManager.isWifiEnabled()) break;
					SystemClock.sleep(100);
				}
			}
			
			ConnectivityManager  connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			mTvConfig.setText("Aguardando Wifi conectar...");
			
			//aguarda o wifi conectar, por três segundos no máximo
			for (int i = 0; i < 30 && !mWifi.isConnected(); i++)
			{
				SystemClock.sleep(100);
				// The network info is fetched again on each pass rather than rereading the old
				// object. After at most 30 polls of 100 ms the code goes on whether or not WiFi is
				// connected.
				mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}
		
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ip = wifiInfo.getIpAddress();
			
			// The int holds the first octet in its lowest byte, so bytes are printed from low to
			// high: 0x0101A8C0 gives 192.168.1.1.
			ipString = String.format(
			        "%d.%d.%d.%d",
			        (ip & 0xff),
			        (ip >> 8 & 0xff),
			        (ip >> 16 & 0xff),
			        (ip >> 24 & 0xff));
			mTvConfig.setText("Aguardando Configuração.\n Conexão Aguardando no IP: " + ipString);
			
			try {
				// The socket is created unbound so the reuse option can be set before bind, since
				// it does not apply to an already bound socket.
				ServerSocket = new DatagramSocket(null);
				// a screen opened again while the last one still holds the port binds it too
				ServerSocket.setReuseAddress(true);
				ServerSocket.bind(new InetSocketAddress(51006));
			} catch (SocketException e) {
				e.printStackTrace();
			}
			
			ConfigThread = new UDPConfig(mHandler, ServerSocket);
			ConfigThread.start();
            
			
	}

	public void onStop() {

	    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    nm.cancelAll();
	    // Notifications are cleared on every stop. CreatNotification, whose body is empty, is
	    // reached only when the screen is hidden rather than finishing.
	    if (!isFinishing())
	        CreatNotification();

	    super.onStop();
	}
	
	public void onResume() {

	    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    nm.cancelAll();

	    super.onResume();
	}	
	
	public void CreatNotification()
	{
		
	}
	
	public void onDestroy()
	{
		// The thread is flagged and interrupted before the socket is closed, and closing releases
		// port 51006 for a later instance.
		ConfigThread.Shutdown = true;
		ConfigThread.interrupt();
		ConfigThread = null;
		
		ServerSocket.close();
		ServerSocket=null;
		
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish(); 
	    }   
    return super.onKeyDown(keyCode, event);
	}
	
	
	 /**
	  * Created without a Looper argument, so it is tied to the thread that constructs the
	  * activity, the main thread, and setResult and finish run there. Any what other than 0 is
	  * ignored.
	  */
	 private Handler mHandler = new Handler() {
 		 	@Override
 	        public void handleMessage(Message msg) 
	        {
	        	switch (msg.what)
	        	{
	        		//Configuração recebida: devolve para quem abriu a tela
		  	        case 0:
			  	        
		  	        	
		  	        	ConfigData = (String) msg.obj;
		  	        	
		  	          	Intent i = new Intent();
		  	          	i.putExtra("ConfigData", ConfigData);
		  	          	
		  	          	setResult(Activity.RESULT_OK, i); 
		                finish();
		  	            break;
	        	}
	        }
	    };
	    
	    
	    /**
	     * Sizes the status text from the longer screen side in inches, pixels divided by
	     * densityDpi. For example, 1920 px at 480 dpi is 4.0 in, under 7, giving 12 + 2 = 14 sp;
	     * 2560 px at 320 dpi is 8.0 in, giving 22 sp.
	     */
	    public void AdjustTextFontSize()
	    {
	    	Display display = getWindowManager().getDefaultDisplay();
	        int width = display.getWidth();  
	        int height =  display.getHeight();
	        DisplayMetrics metrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        double screenSize;
	
	        //Verifica se o app foi aberto em modo portrait ou landscape
	        if (height > width)
	        {
	        	screenSize = (double)height / metrics.densityDpi;
	        }else
	        {
	        	screenSize = (double)width / metrics.densityDpi;
	        }
	       
	       double TextSize; 
	       
	       //Verifica o tamanho da tela do dispositivo e ajusta tamanho de fonte
	       if (screenSize < 7.0)
	       {
	    	   TextSize = 12.0; 
	       }
	       else
	       {
	    	   TextSize = 20.0; 
	       }
	
	       mTvConfig.setTextSize((float) (TextSize + 2));
	       
	       
	    }

}

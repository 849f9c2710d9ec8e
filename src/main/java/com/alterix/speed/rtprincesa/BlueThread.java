package com.alterix.speed.rtprincesa;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * This continuously reads data from the device connected to it.<br>
 * The method cancel also performs a data cleanup.
 */
public class BlueThread extends Thread
{
	private static final String TAG = "Skeleton";
	
    private BluetoothSocket mSocket;
    private InputStream mmInStream;
    private OutputStream mmOutStream;
    private final BluetoothDevice mDevice;

    // Serial port profile UUID
    UUID mUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    Handler mHandler;
    
    SpeedProtocol mProtocol;
    
    public boolean Terminate;
    
    public BlueThread(Context context, BluetoothDevice mBtDev, Handler AppHandler)
    {
        
        // Prep device
        mDevice = mBtDev;
        mHandler = AppHandler;
        
        BluetoothSocket tmp= null;
        Terminate = false;
        
        // Initiate parser
        mProtocol = new SpeedProtocol(context, this, mHandler);
        
        // Clean current connections
        resetConnection();

        try
        {
            // Create connection object and link to UUID
            tmp = mDevice.createRfcommSocketToServiceRecord(mUUID);
        }
        catch (IOException e)
        {
        	Log.i(TAG, "Erro criando conexão");
            Terminate = true;
            mHandler.obtainMessage(50, 0, 0, "Erro criando conexão").sendToTarget();
        	return;
        }
        {
        	mSocket = tmp;
        	
            mHandler.obtainMessage(3, 0, 0, null)
            		.sendToTarget();
            
	        // Starts thread to listen for data from server
	        this.start();
        }
    }

    /**
     * Connects the socket and, while connected, reads the incoming data and
     * hands it to the protocol parser.
     */
    public void run() {
       
    	// Ensure a storage for data
        int dataByte;
        int msec = 10; //timer for read data.

    	if (mSocket == null) return;
        
        // Start connection
    	try
    	{
    		mSocket.connect();
	        mmInStream = new BufferedInputStream(mSocket.getInputStream());
	        mmOutStream = new BufferedOutputStream(mSocket.getOutputStream());
    	}
    	catch (IOException e)
		{
			mHandler.obtainMessage(50, 1, 0, null).sendToTarget();
			Log.i(TAG, "Erro criando socket");
			this.cancel();
			return;
		}

        mHandler.obtainMessage(3, 1, 1, null).sendToTarget();
        
        // Keep listening to the InputStream while connected
        while (!Terminate) {
            try {
            	//Bluetooth read data on InputStream; waits a little only while no byte is
            	//available, so the bytes of a message are read without delay.
            	try {
            		if (mmInStream.available() == 0) Thread.sleep(msec);
            	} catch (InterruptedException e) { break; }

                // Read a byte from the InputStream
            	dataByte = mmInStream.read();

            	//Verify if stream read a valid byte.
            	if(dataByte != -1)
            		//Send the byte to object parser.
            		mProtocol.ProtocolParser(dataByte);

            } catch (IOException e) { 
				Terminate = true;
				Log.i(TAG, "Erro lendo socket");
				mHandler.obtainMessage(50, 3, 0, null).sendToTarget();                 
            }
        }

        this.cancel();	// Shut down when terminated
    }

    /**
     * This sends the bytes to the connected device.
     * In addition any error from this terminates the Thread with cancel.
     * @param bytes
     * @param offset
     * @param length
     */
    public void write(byte[] bytes, int offset, int length) {

        if (mmOutStream == null) return;	// not connected (yet, or any more)
        try {
        	mmOutStream.write(bytes, offset, length);
        	
        	mmOutStream.flush();        	
        	
        	mHandler.obtainMessage(2, -1, -1, bytes).sendToTarget();

        } catch (IOException e) { 
        	Log.i(TAG, "Erro escrevendo socket");
        	this.cancel();
        }
    }

    /**
     * This must be called from application to reset all connections and interrupt this.
     */
    public void cancel() {
    	
    	//Clear all connections and stop thread.
        resetConnection();
    	
        this.interrupt();
    }
    
    /**
     * This is called to clear connections.
     */
    private void resetConnection()
    {
       // Reset input stream object
        if (mmInStream != null)
        {
            try {mmInStream.close();} catch (Exception e) {}
            mmInStream = null;
        }

        // Reset output stream object
        if (mmOutStream != null)
        {
            try {mmOutStream.close();} catch (Exception e) {}
            mmOutStream = null;
        }

        // Reset BluetoothSocket object
        if (mSocket != null)
        {
            try {mSocket.close();} catch (Exception e) {}
            mSocket = null; 
        }
    }
    
}

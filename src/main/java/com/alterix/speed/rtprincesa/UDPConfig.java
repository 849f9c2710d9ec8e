package com.alterix.speed.rtprincesa;

import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Receives the configuration datagrams on the given socket and hands the text of each one to the
 * handler as message 0. Stops when Shutdown is set (the caller also closes the socket).
 */
public class UDPConfig extends Thread
{
	public boolean Shutdown;

	private Handler mHandler;
	private DatagramSocket mSocket;

	public UDPConfig(Handler AppHandler, DatagramSocket socket)
	{
		mHandler = AppHandler;
		mSocket = socket;
		Shutdown = false;
	}

	public void run()
	{
		byte[] buffer = new byte[1024];

		while (!Shutdown)
		{
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try
			{
				mSocket.receive(packet);
			}
			catch (IOException e)
			{
				// Closing the socket ends the wait
				if (Shutdown || mSocket.isClosed()) break;
				continue;
			}
			if (Shutdown) break;
			mHandler.obtainMessage(0, new String(packet.getData(), 0, packet.getLength())).sendToTarget();
		}
	}
}

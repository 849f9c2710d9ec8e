/*
 * Checks UDPConfig's receive thread over loopback. A datagram's text must reach the given Handler
 * as a message whose what is 0 and whose obj is that text. Once Shutdown is set, the next datagram
 * is not handed on and the thread ends.
 */
package com.alterix.speed.rtprincesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UDPConfigTest
{
	@Test
	public void datagramTextGoesToHandlerUntilShutdown() throws Exception
	{
		final ArrayList<String> got = new ArrayList<String>();
		Handler handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				got.add(msg.what + ":" + msg.obj);
			}
		};
		InetAddress lo = InetAddress.getLoopbackAddress();
		// Both sockets bind to ephemeral loopback ports, so the test depends on no fixed port.
		DatagramSocket socket = new DatagramSocket(0, lo);
		DatagramSocket sender = new DatagramSocket(0, lo);
		UDPConfig config = new UDPConfig(handler, socket);
		config.start();

		byte[] text = "127.0.0.1\r\n51005\r\n12\r\n1\r\n1\r\n".getBytes();
		sender.send(new DatagramPacket(text, text.length, lo, socket.getLocalPort()));
		// Polls up to 100 times at 50 ms intervals, running the main looper on each pass because
		// the handler runs there.
		for (int i = 0; i < 100 && got.isEmpty(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("0:127.0.0.1\r\n51005\r\n12\r\n1\r\n1\r\n", got.get(0));

		// A datagram arriving after Shutdown is not handed on and ends the thread
		config.Shutdown = true;
		sender.send(new DatagramPacket(text, text.length, lo, socket.getLocalPort()));
		config.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(config.isAlive());
		assertEquals(1, got.size());
		socket.close();
		sender.close();
	}
}

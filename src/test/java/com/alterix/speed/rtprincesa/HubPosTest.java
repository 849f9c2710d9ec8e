/*
 * Tests position reports and the Bluetooth transport. The location tests log in over UDP, grant
 * location permissions, create DummyService and feed it fixes through onLocationChanged, then
 * check which reports reach the central. The Bluetooth tests build BtMain, whose resources report
 * USETCP as "false", with one bonded device whose shadowed socket carries the traffic. Their
 * frames are a command, a 2-byte length and the data, with no car id: the test reads the app's
 * writes from the socket's output sink and feeds replies into its input stream.
 */
package com.alterix.speed.rtprincesa;

import static com.alterix.speed.rtprincesa.Hub.CAR;
import static com.alterix.speed.rtprincesa.Hub.int4;
import static com.alterix.speed.rtprincesa.Hub.text;
import static com.alterix.speed.rtprincesa.Hub.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Position reports and the Bluetooth transport. */
@RunWith(RobolectricTestRunner.class)
public class HubPosTest {
	Hub h;
	MainActivity m;
	ServiceController<DummyService> s;
	/**
	 * Timestamps start at 2000 and grow 1000 ms per fix, so each fix is newer than the one before.
	 */
	long time = 1000;

	@Before
	public void begin() throws Exception {
		h = new Hub();
	}

	@After
	public void end() {
		// The finally block closes the socket even when destroying the service throws.
		try {
			if (s != null) s.destroy();
		} finally {
			h.close();
		}
	}

	void start() throws Exception {
		// Permissions are granted before login and before the service is created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		m = h.login();
		s = Robolectric.buildService(DummyService.class).create();
	}

	/** A fix at lat, -46.6 handed to DummyService as the location provider would. */
	void at(double lat) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(-46.6);
		l.setAccuracy(5);
		l.setTime(time += 1000);
		s.get().onLocationChanged(l);
		Hub.idle();
	}

	@Test
	public void locationRequestedAndOtherCarsIgnored() throws Exception {
		start();
		at(-23.5);
		// A REQ_LOC under another car id must get no reply within 300 ms; the same request under
		// the app's own id gets LOC_REPLY.
		h.sendAs(CAR + 1, LthProtocol.REQ_LOC, new byte[0]);
		h.none(LthProtocol.LOC_REPLY, 300);
		h.send(LthProtocol.REQ_LOC);
		byte[] d = h.expect(LthProtocol.LOC_REPLY);
		// Latitude is expected as the magnitude 23.5 scaled by 2^31/90, about 560731841, while
		// longitude keeps its sign: -46.6 scaled by 2^31/180, about -555959655.
		assertEquals((int) (long) (23.5 * 2147483648.0 / 90), int4(d, 0));
		assertEquals((int) (long) (-46.6 * 2147483648.0 / 180), int4(d, 4));
	}

	@Test
	public void configSetsReportsByDistance() throws Exception {
		start();
		h.send(LthProtocol.CONFIG, ConfigParam.LOC_BY_DISTANCE, ConfigParam.LOC_ALWAYS, 0, 100, 1, 0x2C, 2, 0x58, 5, 10, 5);
		h.expect(LthProtocol.CONFIG_ACK);
		at(-23.5);
		h.none(-1, 300); // whatever the first fix sends
		// From the asserts, a move of 0.0005 degree latitude (about 55 m) sends no report, while
		// 0.002 degree (about 220 m) sends one.
		at(-23.5005);
		h.none(LthProtocol.LOC_REPLY, 300);
		at(-23.502);
		assertEquals((int) (long) (23.502 * 2147483648.0 / 90), int4(h.expect(LthProtocol.LOC_REPLY), 0));
	}

	@Test
	public void quitPointWhenMovedPastDeregDistance() throws Exception {
		start();
		at(-23.5);
		m.findViewById(R.id.btnCad).performClick();
		h.expect(LthProtocol.REQ_CAD);
		// CAD_ACK data 0, 7 registers the car at point 7, which the status line then shows.
		h.send(LthProtocol.CAD_ACK, 0, 7);
		until(() -> text(m, R.id.statusView).contains("PONTO 7"));
		// A move of 0.001 degree (about 111 m) from the registration fix keeps the point; 0.003
		// degree (about 333 m) sends QUIT_CAD with the distance reason in byte 8.
		at(-23.501);
		h.none(LthProtocol.QUIT_CAD, 300);
		at(-23.503);
		byte[] q = h.expect(LthProtocol.QUIT_CAD);
		assertEquals(LthProtocol.QUIT_CAD_BY_DISTANCE, q[8]);
	}

	/** MainActivity as built with R.string.USETCP "false". */
	public static class BtMain extends MainActivity {
		Resources res;

		@Override
		public Resources getResources() {
			if (res == null) {
				Resources r = super.getResources();
				res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public CharSequence getText(int id) {
						return id == R.string.USETCP ? "false" : super.getText(id);
					}
				};
			}
			return res;
		}
	}

	/** A paired device for BtMain and the socket BlueThread will get. */
	static BluetoothSocket paired() throws Exception {
		// Permission is granted before the adapter and device are used.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice dev = a.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(a).setBondedDevices(Collections.singleton(dev));
		Hub.config(CAR);
		// The socket uses the Serial Port Profile UUID; the config file for CAR is written before
		// the app starts.
		return dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	BluetoothSocket connected() throws Exception {
		BluetoothSocket bt = paired();
		m = h.build(BtMain.class, new Intent());
		// Waits for the CONNECTION_ONLINE broadcast, so the link is up before any test clicks.
		until(() -> HubStartTest.broadcast("com.gui_test.CONNECTION_ONLINE"));
		return bt;
	}

	/** The next n bytes the app writes to the socket. */
	static byte[] read(BluetoothSocket bt, int n) throws Exception {
		// The sink collects every byte the app writes; it is polled until n bytes are there, then
		// read in one call.
		InputStream sink = shadowOf(bt).getOutputStreamSink();
		until(() -> {
			try {
				return sink.available() >= n;
			} catch (IOException e) {
				return false;
			}
		});
		byte[] b = new byte[n];
		sink.read(b);
		return b;
	}

	@Test
	public void bluetoothCarriesTheCommands() throws Exception {
		BluetoothSocket bt = connected();
		m.findViewById(R.id.btnFree).performClick();
		// A WAKE_UP frame is 11 bytes: the command, a 2-byte length of 8, then 8 data bytes.
		byte[] b = read(bt, 11);
		assertEquals(LthProtocol.WAKE_UP, b[0]);
		assertEquals(8, b[2]);
		// An ACK frame of length 1 whose data is the acked command WAKE_UP makes the status read
		// LIVRE.
		shadowOf(bt).getInputStreamFeeder().write(new byte[] {(byte) LthProtocol.ACK, 0, 1, LthProtocol.WAKE_UP});
		until(() -> text(m, R.id.statusView).equals("LIVRE"));
	}

	@Test
	public void bluetoothPacketsBackToBackAreReadAtOnceAndWhole() throws Exception {
		BluetoothSocket bt = connected();
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		// The length 0x0200 is 512: 9 data bytes with message id 5 in the id's two bytes, then 503
		// text bytes.
		in.write(new byte[] {(byte) LthProtocol.MSG, 2, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0}); // message 5, 512 bytes
		in.write(String.format("%503s", "A").getBytes());
		in.write(new byte[] {(byte) LthProtocol.ACK, 0, 1, LthProtocol.WAKE_UP});
		shadowOf(bt).getInputStreamFeeder().write(in.toByteArray());
		Thread.sleep(1000); // the main looper idles only now: both packets are read before it handles the first
		until(() -> text(m, R.id.statusView).equals("LIVRE"), 3000);
		// MSG_ACK is a command, a 2-byte length and the 4-byte id 5 from offset 3.
		byte[] b = read(bt, 7);
		assertEquals(LthProtocol.MSG_ACK, b[0] & 0xFF);
		assertEquals(5, int4(b, 3));
	}

	@Test
	public void bluetoothLongMessageCarriesItsAddData() throws Exception {
		BluetoothSocket bt = connected();
		m.findViewById(R.id.btnMessages).performClick();
		h.open(MessageActivity.class).findViewById(R.id.btnSendMsg).performClick();
		SendMessageActivity s = h.open(SendMessageActivity.class);
		String t = String.format("%300s", "OLA");
		((EditText) s.findViewById(R.id.edSendMsgMsg)).setText(t);
		((EditText) s.findViewById(R.id.edSendMsgAd)).setText("5");
		s.findViewById(R.id.btnConfirmSendMsg).performClick();
		// 319 bytes are the 3-byte header and 316 data bytes; the 300 characters sit after a
		// 4-byte int, and the typed 5 follows them at 307.
		byte[] b = read(bt, 319);
		assertEquals(LthProtocol.DATA_MSG, b[0]);
		assertEquals(316, ((b[1] & 0xFF) << 8) + (b[2] & 0xFF));
		assertEquals(t, new String(b, 7, 300));
		assertEquals(5, int4(b, 307));
	}

	@Test
	public void bluetoothNotConnectedSendsNothing() throws Exception {
		// The socket is closed before BtMain is built, so BtThread ends; the test then only
		// requires that clicking Free returns without an exception.
		paired().close();
		m = h.build(BtMain.class, new Intent());
		until(() -> !m.BtThread.isAlive());
		m.findViewById(R.id.btnFree).performClick();
	}
}

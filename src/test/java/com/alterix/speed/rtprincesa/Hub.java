package com.alterix.speed.rtprincesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The central on the loopback for the hub's tests: it reads what the car sends to 127.0.0.1:50006
 * (car id, command, length, data) and answers to 127.0.0.1:50004 in the same framing. It also drives
 * the screens the app starts and destroys them all on close.
 */
class Hub {
	static final int CAR = 77;
	static final String PKG = "com.alterix.speed.rtprincesa";
	final DatagramSocket sock;
	final List<ActivityController<?>> screens = new ArrayList<>();
	int car = CAR;
	MainActivity main;

	Hub() throws Exception {
		sock = new DatagramSocket(null);
		sock.setReuseAddress(true);
		sock.bind(new InetSocketAddress("127.0.0.1", 50006));
		sock.setSoTimeout(20);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource d) -> new ShadowMediaPlayer.MediaInfo(100, 0));
		MainActivity.PanicStatus = false;
		MainActivity.PanicClick = 0;
		MainActivity.UseWaze = false;
		MainActivity.PopPendOnScreen = false;
		MainActivity.BeepPendWhenOffline = false;
		MainActivity.DefaultIPAddress = "127.0.0.1";
		MainActivity.OldConnState = -1;
		MainActivity.MustOpenRunActivity = false;
		MainActivity.MustSendRunAck = false;
		MainActivity.MustSendRunNack = false;
		RunDataActivity.IsRunning = false;
		RunDataActivity.Stopped = false;
		RunDataActivity.MustWarnUser = false;
		DummyService.BestLocation = null;
	}

	static void config(int car) {
		LoginActivity.WriteConfigFile("127.0.0.1\r\n50006\r\n" + car + "\r\n1\r\n" + PKG + "\r\n");
	}

	/** Another app on the phone, not signed as this one. */
	static Context foreign() throws Exception {
		PackageInfo p = new PackageInfo();
		p.packageName = "com.other";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = p.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
		return RuntimeEnvironment.getApplication().createPackageContext(p.packageName, 0);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds, for at most 10 s (or ms) of real time. */
	static void until(BooleanSupplier cond) throws Exception {
		until(cond, 10000);
	}

	static void until(BooleanSupplier cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		for (idle(); !cond.getAsBoolean(); idle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	<T extends Activity> T build(Class<T> c, Intent i) {
		ActivityController<T> a = Robolectric.buildActivity(c, i).setup();
		screens.add(a);
		return a.get();
	}

	/** The next screen the app started, which must be of class c, built and shown. */
	<T extends Activity> T open(Class<T> c) throws Exception {
		Intent i = started(c);
		return build(c, i);
	}

	static Intent started(Class<?> c) throws Exception {
		return started(c, 10000);
	}

	/** The next activity of class c started within ms; other starts before it are skipped. */
	static Intent started(Class<?> c, long ms) throws Exception {
		Intent[] i = new Intent[1];
		until(() -> {
			do {
				i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			} while (i[0] != null && !c.getName().equals(i[0].getComponent() == null ? null : i[0].getComponent().getClassName()));
			return i[0] != null;
		}, ms);
		return i[0];
	}

	/** Hands the finished child's result back to the activity that started it and destroys the child. */
	void result(Activity parent, Activity child) throws Exception {
		until(child::isFinishing);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		for (ActivityController<?> a : screens)
			if (a.get() == child) {
				screens.remove(a);
				a.pause().stop().destroy();
				break;
			}
		idle();
	}

	MainActivity start() throws Exception {
		main = build(MainActivity.class, new Intent());
		return main;
	}

	LoginActivity typeLogin(String user, String pass) throws Exception {
		return type(open(LoginActivity.class), user, pass);
	}

	static LoginActivity type(LoginActivity l, String user, String pass) {
		((EditText) l.findViewById(R.id.edLoginUser)).setText(user);
		((EditText) l.findViewById(R.id.edLoginPass)).setText(pass);
		l.findViewById(R.id.btnLogin).performClick();
		return l;
	}

	/** Starts the app with config.dat for CAR and logs in as 11 / 22. */
	MainActivity login() throws Exception {
		config(car);
		start();
		LoginActivity l = typeLogin("11", "22");
		expect(LthProtocol.LOGIN);
		send(LthProtocol.ACK, LthProtocol.LOGIN);
		result(main, l);
		return main;
	}

	/** Waits for the next packet with command cmd (others are skipped) and returns its data. */
	byte[] expect(int cmd) throws Exception {
		byte[][] d = new byte[1][];
		until(() -> (d[0] = receive(cmd)) != null);
		return d[0];
	}

	/** Asserts that no packet with command cmd arrives within ms; none(-1, ms) just drains. */
	void none(int cmd, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			assertNull(receive(cmd));
		}
	}

	private byte[] receive(int cmd) {
		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		try {
			sock.receive(p);
		} catch (Exception e) {
			return null;
		}
		byte[] b = p.getData();
		assertEquals("car id", car, ((b[0] & 0xFF) << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF));
		int len = ((b[5] & 0xFF) << 8) + (b[6] & 0xFF);
		assertTrue("length", 7 + len <= p.getLength());
		return (b[4] & 0xFF) == cmd ? Arrays.copyOfRange(b, 7, 7 + len) : null;
	}

	void send(int cmd, int... data) throws Exception {
		byte[] b = new byte[data.length];
		for (int i = 0; i < data.length; i++) b[i] = (byte) data[i];
		sendAs(car, cmd, b);
	}

	void sendAs(int id, int cmd, byte[] data) throws Exception {
		byte[] b = new byte[data.length + 7];
		b[0] = (byte) (id >> 24);
		b[1] = (byte) (id >> 16);
		b[2] = (byte) (id >> 8);
		b[3] = (byte) id;
		b[4] = (byte) cmd;
		b[5] = (byte) (data.length >> 8);
		b[6] = (byte) data.length;
		System.arraycopy(data, 0, b, 7, data.length);
		sock.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), LthProtocol.PORT_TO_SEND));
	}

	/** A SEND_RUN (v1) body as RunDataStorage.ExtractAll reads it: number, 10:30 17-12-26, type, payment, client|address|info|. */
	static byte[] run(int nr, String payment, String address) {
		String s = "    \n\036\021\014\032NORMAL " + String.format("%-9s", payment) + "JOAO|" + address + "|PORTAO|";
		byte[] b = s.getBytes();
		b[0] = (byte) (nr >> 24);
		b[1] = (byte) (nr >> 16);
		b[2] = (byte) (nr >> 8);
		b[3] = (byte) nr;
		return b;
	}

	/** Receives run nr, accepts it and opens its RunDataActivity. */
	RunDataActivity openRun(int nr, String payment) throws Exception {
		sendAs(car, LthProtocol.SEND_RUN, run(nr, payment, "Rua A, 10 - Centro"));
		ReceivedRun r = open(ReceivedRun.class);
		r.findViewById(R.id.btnAccept).performClick();
		assertEquals(nr, int4(expect(LthProtocol.RUN_ACK), 0));
		return open(RunDataActivity.class);
	}

	static int int4(byte[] b, int i) {
		return ((b[i] & 0xFF) << 24) + ((b[i + 1] & 0xFF) << 16) + ((b[i + 2] & 0xFF) << 8) + (b[i + 3] & 0xFF);
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		return shadowOf(d).getMessage().toString();
	}

	void close() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			try {
				screens.get(i).pause().stop().destroy();
			} catch (Exception e) {
				// already destroyed
			}
		}
		screens.clear();
		if (MainActivity.PanicTimer != null) MainActivity.PanicTimer.cancel();
		sock.close();
	}
}

/*
 * Drives the app end to end under Robolectric through a Hub instance that is built before each
 * test and closed after it. The tests cover setup by UDP datagram or protocol message, login and
 * its refusals, the main screen's status buttons and exit, stored preferences, service keep-alive
 * and boot restart, and network state. Most tests first call Hub.config(CAR) or log in, then start
 * the main screen and type a login. They then alternate between expecting an outgoing protocol
 * command and sending back a reply, and finally wait for a screen's result. The static broadcast
 * and net helpers read the application's sent broadcasts and its connectivity manager.
 */
package com.alterix.speed.rtprincesa;

import static com.alterix.speed.rtprincesa.Hub.CAR;
import static com.alterix.speed.rtprincesa.Hub.PKG;
import static com.alterix.speed.rtprincesa.Hub.dialog;
import static com.alterix.speed.rtprincesa.Hub.int4;
import static com.alterix.speed.rtprincesa.Hub.text;
import static com.alterix.speed.rtprincesa.Hub.until;
import static com.alterix.speed.rtprincesa.LthProtocol.ACK;
import static com.alterix.speed.rtprincesa.LthProtocol.LOGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.RadioButton;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Configuring, logging in, the main screen, info, keep-alive and boot, connection state. */
@RunWith(RobolectricTestRunner.class)
public class HubStartTest {
	/**
	 * Reassigned inside infoAndPreferencesReadBackAtStart, so end closes whichever instance is
	 * current at that point.
	 */
	Hub h;

	@Before
	public void begin() throws Exception {
		h = new Hub();
	}

	@After
	public void end() {
		// JUnit runs this even when a test fails, so the current instance is closed either way.
		h.close();
	}

	/**
	 * Scans the whole broadcast history the application has sent so far, so a broadcast sent
	 * before an earlier check still counts.
	 */
	static boolean broadcast(String action) {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction())) return true;
		return false;
	}

	/**
	 * Gives tests the application's ConnectivityManager so its Robolectric shadow can be told
	 * which networks exist.
	 */
	static ConnectivityManager net() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Test
	public void configurationByUdpIsWrittenAndUsed() throws Exception {
		// Wi-Fi is reported connected before any screen starts.
		shadowOf(net()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		MainActivity m = h.start();
		NoCOnfigFOund n = h.open(NoCOnfigFOund.class);
		// The lines are CRLF-separated. The third line, 78, is the value asserted below as
		// MainActivity.RtId, and the last line is the package name.
		byte[] cfg = ("127.0.0.1\r\n50006\r\n78\r\n1\r\n" + PKG + "\r\n").getBytes();
		DatagramSocket s = new DatagramSocket();
		// Sent over loopback to port 51006 from an unbound socket. The assertions below pass only
		// if the config screen opened above received this datagram.
		s.send(new DatagramPacket(cfg, cfg.length, InetAddress.getByName("127.0.0.1"), 51006));
		s.close();
		h.result(m, n);
		// The received configuration is kept as SpeedCell/config.dat on external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "SpeedCell/config.dat").exists());
		assertEquals(78, MainActivity.RtId);
		// The car number is changed to match the new configuration before the login is typed.
		h.car = 78;
		h.typeLogin("11", "22");
		h.expect(LOGIN);
	}

	@Test
	public void speedConfigAndClearAtLogin() throws Exception {
		Hub.config(CAR);
		MainActivity m = h.start();
		LoginActivity l = h.typeLogin("11", "22");
		h.expect(LOGIN);
		// SPEED_CONFIG carries three CRLF lines while the login screen waits. Its last line, 79,
		// becomes MainActivity.RtId once that screen returns.
		h.sendAs(CAR, LthProtocol.SPEED_CONFIG, "11\r\n22\r\n79".getBytes());
		h.result(m, l);
		assertEquals(79, MainActivity.RtId);
		h.car = 79;
		l = h.typeLogin("11", "22");
		h.expect(LOGIN);
		// SPEED_CONFIG_CLEAR ends the login screen, leads to the no-config screen and resets RtId
		// to 0.
		h.send(LthProtocol.SPEED_CONFIG_CLEAR);
		h.result(m, l);
		Hub.started(NoCOnfigFOund.class);
		assertEquals(0, MainActivity.RtId);
	}

	@Test
	public void configScreenOpenedWhileTheLoginHoldsThePortGetsTheConfig() throws Exception {
		Hub.config(CAR);
		h.start();
		h.typeLogin("11", "22");
		// The config screen is built while the login screen is still up. It must still receive the
		// datagram and then finish with RESULT_OK.
		NoCOnfigFOund n = h.build(NoCOnfigFOund.class, new Intent());
		byte[] cfg = ("127.0.0.1\r\n50006\r\n78\r\n1\r\n" + PKG + "\r\n").getBytes();
		DatagramSocket s = new DatagramSocket();
		s.send(new DatagramPacket(cfg, cfg.length, InetAddress.getByName("127.0.0.1"), 51006));
		s.close();
		until(n::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());
	}

	@Test
	public void loginAckOpensTheMainScreen() throws Exception {
		Hub.config(CAR);
		MainActivity m = h.start();
		LoginActivity l = h.typeLogin("11", "22");
		// The LOGIN payload is 16 bytes. The user 11 is a four-byte int at offset 0 and the
		// password 22 is one at offset 4; the remaining 8 bytes are not checked.
		byte[] d = h.expect(LOGIN);
		assertEquals(16, d.length);
		assertEquals(11, int4(d, 0));
		assertEquals(22, int4(d, 4));
		// Acknowledging LOGIN makes the login screen return RESULT_OK and records 11 as the last
		// logged user.
		h.send(ACK, LOGIN);
		h.result(m, l);
		assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
		assertEquals(11, MainActivity.LastLoggedUser);
	}

	@Test
	public void emptyOrZeroLoginSendsNothing() throws Exception {
		Hub.config(CAR);
		h.start();
		LoginActivity l = h.typeLogin("", "22");
		// An empty user, and then a user of 0 retyped on the same screen, must each send no LOGIN
		// within 300 ms.
		h.none(LOGIN, 300);
		Hub.type(l, "0", "22");
		h.none(LOGIN, 300);
	}

	@Test
	public void anotherAppNeitherHearsTheLoginNorCommandsTheScreen() throws Exception {
		// A receiver registered by the foreign context for SEND_LOGIN must never fire. That
		// context's CONFIG_CLEAR and CLOSE_ALL broadcasts must also leave the login screen open.
		Context other = Hub.foreign();
		Intent[] heard = new Intent[1];
		other.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				heard[0] = i;
			}
		}, new IntentFilter("com.gui_test.SEND_LOGIN"));
		Hub.config(CAR);
		h.start();
		LoginActivity l = h.typeLogin("11", "22");
		h.expect(LOGIN);
		other.sendBroadcast(new Intent("com.gui_test.CONFIG_CLEAR"));
		other.sendBroadcast(new Intent("com.gui_test.CLOSE_ALL"));
		Hub.idle();
		assertNull(heard[0]);
		assertFalse(l.isFinishing());
	}

	@Test
	public void loginReasonsAndNack() throws Exception {
		Hub.config(CAR);
		MainActivity m = h.start();
		LoginActivity l = h.typeLogin("11", "22");
		// Indexed by reason code minus one. Codes 1, 2, 3 and 5 show their message and keep the
		// login screen open, while code 4 (index 3) also ends it and leads to the no-config
		// screen.
		String[] reasons = {"Usuário inválido !", "Outro usuário está logado no sistema. Aguarde alguns minutos ou entre em contato com a Central.",
				"Senha inválida !", "Esse aplicativo foi marcado para exclusão.", "Seu aplicativo está desatualizado. Login não permitido."};
		for (int r : new int[] {1, 2, 3, 5}) {
			// After the first round, the same screen resends by having its login button clicked
			// again.
			if (r > 1) l.findViewById(R.id.btnLogin).performClick();
			h.expect(LOGIN);
			h.send(LthProtocol.LOGIN_NACK, r);
			until(() -> dialog().equals(reasons[r - 1]));
			assertTrue(!l.isFinishing());
		}
		l.findViewById(R.id.btnLogin).performClick();
		h.expect(LOGIN);
		// A plain NACK of LOGIN ends the login screen, so a new one is typed for the code-4 case.
		h.send(LthProtocol.NACK, LOGIN);
		h.result(m, l);
		l = h.typeLogin("11", "22");
		h.expect(LOGIN);
		h.send(LthProtocol.LOGIN_NACK, 4);
		until(() -> dialog().equals(reasons[3]));
		h.result(m, l);
		Hub.started(NoCOnfigFOund.class);
	}

	@Test
	public void mainScreenStatusScreensAndLeaving() throws Exception {
		MainActivity m = h.login();
		// Each status button sends one command, and the status text changes only after the
		// matching reply. ACK of WAKE_UP gives LIVRE, ACK of BUSY_CMD gives OCUPADO, and CAD_ACK
		// with 0 and 7 gives PONTO 7.
		m.findViewById(R.id.btnFree).performClick();
		h.expect(LthProtocol.WAKE_UP);
		h.send(ACK, LthProtocol.WAKE_UP);
		until(() -> text(m, R.id.statusView).contains("LIVRE"));
		m.findViewById(R.id.btnBusy).performClick();
		h.expect(LthProtocol.BUSY_CMD);
		h.send(ACK, LthProtocol.BUSY_CMD);
		until(() -> text(m, R.id.statusView).contains("OCUPADO"));
		m.findViewById(R.id.btnCad).performClick();
		h.expect(LthProtocol.REQ_CAD);
		h.send(LthProtocol.CAD_ACK, 0, 7);
		until(() -> text(m, R.id.statusView).contains("PONTO 7"));

		// Paired by index with opens: the button at position i must start the activity at position
		// i.
		int[] buttons = {R.id.btnConsultar, R.id.btnPoints, R.id.btnMessages, R.id.btnNavigate, R.id.btnRuns, R.id.btnMainInfo, R.id.btnMsgReceived};
		Class<?>[] opens = {ChoosePointActivity.class, Pendencias.class, MessageActivity.class, NavNoRunAddress.class,
				SavedRunsActivity.class, InfoActivity.class, RecMessages.class};
		for (int i = 0; i < buttons.length; i++) {
			m.findViewById(buttons[i]).performClick();
			Hub.started(opens[i]);
		}

		// A full back press, down and then up, brings a confirmation dialog. Its positive button
		// must send SLEEP then LOGOUT, finish the main screen and broadcast END_SERVICE and
		// CLOSE_ALL.
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Hub.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		h.expect(LthProtocol.SLEEP);
		h.expect(LthProtocol.LOGOUT);
		until(m::isFinishing);
		assertTrue(broadcast(PKG + ".END_SERVICE"));
		assertTrue(broadcast("com.gui_test.CLOSE_ALL"));
	}

	@Test
	public void infoAndPreferencesReadBackAtStart() throws Exception {
		MainActivity m = h.login();
		m.findViewById(R.id.btnMainInfo).performClick();
		InfoActivity info = h.open(InfoActivity.class);
		String t = text(info, R.id.tvInfo);
		// The info text must show a filled-in login time, user 11 and the car.
		assertTrue(t, !t.contains("Hora de Login: \n") && t.contains("Usuário: 11") && t.contains("Carro: " + CAR));
		assertTrue(t.contains("Corridas recebidas desde o login: 0"));
		((RadioButton) info.findViewById(R.id.radio1)).performClick();
		info.findViewById(R.id.chkScreen).performClick();
		h.close();
		h = new Hub();
		// Both statics are cleared so that only the stored preferences can set them back to true.
		MainActivity.UseWaze = false;
		MainActivity.PopPendOnScreen = false;
		h.start();
		assertTrue(MainActivity.UseWaze);
		assertTrue(MainActivity.PopPendOnScreen);
	}

	@Test
	public void keepAliveEndServiceAndRestartByTheService() throws Exception {
		// A running task based on MainActivity is reported here, whereas the boot test sets no
		// task.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(PKG, MainActivity.class.getName());
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		h.login();
		// Logging in starts DummyService, and a SERVICE_KEEPALIVE broadcast must follow.
		assertEquals(DummyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		until(() -> broadcast(PKG + ".SERVICE_KEEPALIVE"));
		ServiceController<DummyService> s = Robolectric.buildService(DummyService.class).create();
		// FORCE_CLOSE_SPEED must make the app send LOGOUT and make the service stop itself.
		h.send(LthProtocol.FORCE_CLOSE_SPEED);
		h.expect(LthProtocol.LOGOUT);
		until(() -> shadowOf(s.get()).isStoppedBySelf());
		s.destroy();
		h.close();
		// With the app closed, IsRunning is false. A fresh service whose KeepAliveTime is 0 must
		// then start MainActivity within 10000 ms.
		assertTrue(!MainActivity.IsRunning);
		ServiceController<DummyService> s2 = Robolectric.buildService(DummyService.class).create();
		try {
			s2.get().KeepAliveTime = 0;
			Hub.started(MainActivity.class, 10000);
		} finally {
			s2.destroy();
		}
	}

	@Test
	public void bootStartsTheServiceLaterAndItRestartsTheAppWithNoTask() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The boot receiver schedules an alarm instead of starting the service at once. The alarm
		// fires 60000 ms after the current elapsed realtime.
		new ServiceStartAtBoot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm a = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(SystemClock.elapsedRealtime() + 60000, a.triggerAtTime);
		// Sending the alarm's PendingIntent is what starts DummyService.
		a.operation.send();
		assertEquals(DummyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		ServiceController<DummyService> s = Robolectric.buildService(DummyService.class).create();
		try {
			// With KeepAliveTime 0 and no running task set, the service must start MainActivity
			// within 10000 ms.
			s.get().KeepAliveTime = 0;
			Hub.started(MainActivity.class, 10000);
		} finally {
			s.destroy();
		}
	}

	@Test
	public void connectionStateAndStatusReport() throws Exception {
		h.login();
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the receiver toast SEM CONEXÃO and broadcast
		// CONNECTION_LOST. A connected Wi-Fi network then gives Conectado WI-FI and
		// CONNECTION_ONLINE.
		shadowOf(net()).setActiveNetworkInfo(null);
		new NetworkStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Hub.idle();
		assertTrue(ShadowToast.showedToast("SEM CONEXÃO"));
		assertTrue(broadcast("com.gui_test.CONNECTION_LOST"));
		shadowOf(net()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		new NetworkStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Hub.idle();
		assertTrue(ShadowToast.showedToast("Conectado WI-FI"));
		assertTrue(broadcast("com.gui_test.CONNECTION_ONLINE"));

		// REQ_STATUS must be answered with SPEED_STATUS_REPORT. In that report, byte 0 is 1 and
		// the four-byte int at offset 17 is the logged user, 11.
		h.send(LthProtocol.REQ_STATUS);
		byte[] d = h.expect(LthProtocol.SPEED_STATUS_REPORT);
		assertEquals(1, d[0]);
		assertEquals(11, int4(d, 17));
	}
}

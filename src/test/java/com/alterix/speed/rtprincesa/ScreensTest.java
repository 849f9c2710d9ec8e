/*
 * Opens each activity on its own through Robolectric and checks that its expected views are shown,
 * along with some content. The content covers the config wait text, the run address and payment
 * dialogs, stored messages and chat lines, pending items and the empty saved-runs text. open
 * builds an activity from an intent with its class set and runs it through setup; shows then
 * asserts that every listed view id is shown, and text reads a TextView as a string. Two shadow
 * classes replace Wi-Fi and connectivity for the last test. That test checks that pausing and
 * resuming screens, and opening the config screen, stay fast while Wi-Fi or the network is slow to
 * change.
 */
package com.alterix.speed.rtprincesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.util.DataSource;

/** Every screen opens with its own layout. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * setClass aims the intent at the activity, so callers pass only extras. Robolectric's setup
	 * then runs create, start, resume and makes the window visible.
	 */
	private static <T extends Activity> ActivityController<T> open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup();
	}

	/**
	 * Fails at the first listed id whose view is not shown, and returns the activity for further
	 * checks.
	 */
	private static <T extends Activity> T shows(Class<T> c, Intent i, int... ids) {
		T a = open(c, i).get();
		for (int id : ids) assertTrue(a.findViewById(id).isShown());
		return a;
	}

	/**
	 * Casts the found view, so the id must name a TextView inside the given view's tree.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void loginAndConfigScreens() {
		ActivityController<LoginActivity> login = open(LoginActivity.class, new Intent());
		assertTrue(login.get().findViewById(R.id.edLoginUser).isShown());
		assertTrue(login.get().findViewById(R.id.btnLogin).isShown());
		login.pause().stop().destroy();

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is reported connected before the config screen opens, and the screen then shows
		// the waiting text.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ActivityController<NoCOnfigFOund> config = open(NoCOnfigFOund.class, new Intent());
		assertTrue(text(config.get().getWindow().getDecorView(), R.id.tvWaitConfig).startsWith("Aguardando Configuração."));
		config.pause().stop().destroy();
	}

	@Test
	public void runScreens() {
		// Every media data source is given a 200 ms duration and no preparation delay, so screens
		// that play sounds can start.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource d) -> new ShadowMediaPlayer.MediaInfo(200, 0));
		// The ADDRESS extra must appear in the run text.
		ReceivedRun run = shows(ReceivedRun.class, new Intent().putExtra("ADDRESS", "Rua A, 10 - Centro"), R.id.btnAccept, R.id.btnRefuse);
		assertTrue(text(run.getWindow().getDecorView(), R.id.runReceivedView).contains("Centro"));

		// With payment VOUCHER and Collected true, the status button reads DESEMBARQUE and a click
		// shows the edVouvherCode field. Setting Collected to false on the screen makes the next
		// click show edKmInit instead.
		RunDataStorage data = new RunDataStorage(RuntimeEnvironment.getApplication(), null);
		data.RunPayment = "VOUCHER";
		data.Collected = true;
		RunDataActivity runData = shows(RunDataActivity.class, new Intent().putExtra("mRunData", data),
				R.id.runData, R.id.btnRunNav, R.id.btnRunOpt, R.id.btnMsgReceivedNav);
		assertEquals("DESEMBARQUE", text(runData.getWindow().getDecorView(), R.id.btnRunStat));
		runData.findViewById(R.id.btnRunStat).performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.edVouvherCode).isShown());
		runData.Collected = false;
		runData.findViewById(R.id.btnRunStat).performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.edKmInit).isShown());

		shows(RunOptionsActivity.class, new Intent().putExtra("RunNumber", 7L), R.id.btnrunOptCancel, R.id.btnrunOptPend, R.id.btnrunClientChat);
	}

	@Test
	public void messageScreens() throws Exception {
		shows(MessageActivity.class, new Intent(), R.id.btnSendMsg, R.id.btnRecMsgs);
		shows(SendMessageActivity.class, new Intent(), R.id.edSendMsgMsg, R.id.btnConfirmSendMsg, R.id.btnCodeMsg);

		// One unread message with id 5 is stored, so the list opened with UNREADED true has a row
		// at position 0. Clicking that row opens a dialog that ends with the message text.
		MessageDatabase msg = new MessageDatabase();
		msg.setMsgID(5);
		msg.setMsgReaded("UNREADED");
		msg.setMsgType("CONFIRMED");
		msg.setMsgText("Boa noite");
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addMsg(msg);
		RecMessages rec = shows(RecMessages.class, new Intent().putExtra("UNREADED", true), android.R.id.list);
		rec.getListView().performItemClick(null, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(text(dialog.getWindow().getDecorView(), R.id.tvMsgDialog).endsWith("Boa noite"));
		assertTrue(dialog.findViewById(R.id.btnMsgDialogYes).isShown());

		File dir = new File(Environment.getExternalStorageDirectory(), "SpeedCell");
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "7.msg"));
		w.write("0:Estou na portaria\r\n");
		w.close();
		ClientChat chat = shows(ClientChat.class, new Intent().putExtra("RunNumber", 7L), R.id.chatET, R.id.sendBtn);
		ListView list = chat.getListView();
		assertEquals("Estou na portaria", text(chat.getListAdapter().getView(0, null, list), R.id.text1));
	}

	@Test
	public void otherScreens() {
		shows(ChoosePointActivity.class, new Intent(), R.id.edChoosePoint, R.id.btnChoosePoint);
		// A bare StatisticsInfo still yields the Hora de Login label.
		InfoActivity info = shows(InfoActivity.class, new Intent().putExtra("Stats", new StatisticsInfo()), R.id.tvInfo, R.id.radio0, R.id.chkBeep);
		assertTrue(text(info.getWindow().getDecorView(), R.id.tvInfo).contains("Hora de Login"));
		shows(NavNoRunAddress.class, new Intent(), R.id.edNavAddress, R.id.btnNavNoRun);
		// NbrPend 1 with one item gives exactly one list row.
		Pendencias pend = shows(Pendencias.class, new Intent().putExtra("NbrPend", 1).putExtra("PendItens", new String[] {"3 - Centro"}), android.R.id.list);
		assertEquals(1, pend.getListAdapter().getCount());
		SavedRunsActivity saved = shows(SavedRunsActivity.class, new Intent(), R.id.btnPrevious, R.id.btnNext, R.id.btnSaveRunsBack);
		assertEquals("Nenhuma corrida salva.", text(saved.getWindow().getDecorView(), R.id.SavedRunData));
	}

	/** Wi-Fi that switches only ten seconds after it is first asked to (the clock is read on each call). */
	@Implements(WifiManager.class)
	public static class ShadowLateWifi extends ShadowWifiManager {
		/**
		 * Long.MAX_VALUE means no disable request has been seen, so isWifiEnabled stays true. The
		 * first request to turn Wi-Fi off sets the switch 10000 ms ahead; later requests keep that
		 * time.
		 */
		static long at = Long.MAX_VALUE;

		@Implementation
		protected boolean setWifiEnabled(boolean enabled) {
			if (!enabled && at == Long.MAX_VALUE) at = System.currentTimeMillis() + 10000;
			return true;
		}

		@Implementation
		protected boolean isWifiEnabled() {
			return System.currentTimeMillis() < at;
		}
	}

	/** A Wi-Fi network that comes in range at a given time. */
	@Implements(ConnectivityManager.class)
	public static class ShadowLateNetwork extends ShadowConnectivityManager {
		/**
		 * Static and 0 by default, so every network counts as in range unless a test sets a later
		 * time.
		 */
		static long at;

		@Implementation
		protected NetworkInfo getNetworkInfo(int type) {
			// Each type is reported connected from at onward and disconnected before that.
			boolean in = System.currentTimeMillis() >= at;
			return ShadowNetworkInfo.newInstance(in ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					in ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		}
	}

	@Test
	@Config(shadows = {ShadowLateWifi.class, ShadowLateNetwork.class})
	public void wifiThatWontSwitchHoldsNoScreen() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource d) -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ActivityController<?>[] screens = {open(LoginActivity.class, new Intent()), open(ChoosePointActivity.class, new Intent()),
				open(InfoActivity.class, new Intent().putExtra("Stats", new StatisticsInfo())), open(MessageActivity.class, new Intent()),
				open(NavNoRunAddress.class, new Intent()), open(Pendencias.class, new Intent().putExtra("NbrPend", 0).putExtra("PendItens", new String[0])),
				open(SavedRunsActivity.class, new Intent()), open(SendMessageActivity.class, new Intent()),
				open(RecMessages.class, new Intent()), open(ReceivedRun.class, new Intent().putExtra("ADDRESS", "Rua A, 10 - Centro")),
				open(RunOptionsActivity.class, new Intent().putExtra("RunNumber", 7L)),
				open(RunDataActivity.class, new Intent().putExtra("mRunData", new RunDataStorage(RuntimeEnvironment.getApplication(), null)))};
		// Set through reflection, so every one of these screen classes must have a public boolean
		// field named UseWifi.
		for (ActivityController<?> s : screens) s.get().getClass().getField("UseWifi").setBoolean(s.get(), false);
		long start = System.currentTimeMillis();
		// Pausing and resuming all twelve screens must take under 5000 ms, although Wi-Fi would
		// take 10000 ms to turn off.
		for (ActivityController<?> s : screens) s.pause().resume();
		assertTrue(System.currentTimeMillis() - start < 5000);
		for (ActivityController<?> s : screens) s.pause().stop().destroy();

		// Wi-Fi is reset so it never switches, and the network arrives 10000 ms from now. Even so,
		// the config screen must open in under 5000 ms and show its waiting text.
		ShadowLateWifi.at = Long.MAX_VALUE;
		start = System.currentTimeMillis();
		ShadowLateNetwork.at = start + 10000;
		ActivityController<NoCOnfigFOund> config = open(NoCOnfigFOund.class, new Intent());
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertTrue(text(config.get().getWindow().getDecorView(), R.id.tvWaitConfig).startsWith("Aguardando Configuração."));
		config.pause().stop().destroy();
	}
}

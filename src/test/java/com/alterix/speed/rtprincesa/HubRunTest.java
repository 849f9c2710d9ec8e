/*
 * Tests the run lifecycle against the loopback central: receiving a run, accepting, refusing or
 * losing it, boarding and landing, cancelling, saved runs and panic. Each test logs in, and runs
 * arrive as SEND_RUN or SEND_RUN_V2 bodies sent with Hub.sendAs. Outcomes are checked in the
 * packets the app sends back, the screens it opens, the counters InfoActivity shows and the last
 * row of tb_runs through DatabaseHandler. Timeouts are reached with idleFor on the main looper,
 * which advances its clock without waiting in real time.
 */
package com.alterix.speed.rtprincesa;

import static com.alterix.speed.rtprincesa.Hub.CAR;
import static com.alterix.speed.rtprincesa.Hub.dialog;
import static com.alterix.speed.rtprincesa.Hub.int4;
import static com.alterix.speed.rtprincesa.Hub.text;
import static com.alterix.speed.rtprincesa.Hub.until;
import static com.alterix.speed.rtprincesa.LthProtocol.ACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Receiving a run, carrying it out, cancelling it, saved runs, panic. */
@RunWith(RobolectricTestRunner.class)
public class HubRunTest {
	Hub h;
	MainActivity m;

	@Before
	public void begin() throws Exception {
		h = new Hub();
		m = h.login();
	}

	@After
	public void end() {
		h.close();
	}

	/** The last row of tb_runs: {run_number, finished_time, run_status}. */
	static String[] lastRun() {
		// Columns 1, 9 and 13 of getAllRuns are taken as number, finished time and status, so they
		// follow the table's column order.
		Cursor c = new DatabaseHandler(RuntimeEnvironment.getApplication()).getAllRuns();
		assertTrue(c.moveToLast());
		String[] r = {c.getString(1), c.getString(9), c.getString(13)};
		c.close();
		return r;
	}

	/**
	 * Returns the InfoActivity text, where the per-login counts of received, accepted, refused and
	 * lost runs appear.
	 */
	String info() throws Exception {
		m.findViewById(R.id.btnMainInfo).performClick();
		return text(h.open(InfoActivity.class), R.id.tvInfo);
	}

	ReceivedRun receive(int nr) throws Exception {
		h.sendAs(CAR, LthProtocol.SEND_RUN, Hub.run(nr, "DINHEIRO", "Rua A, 10 - Centro"));
		return h.open(ReceivedRun.class);
	}

	@Test
	public void runAcceptedIsAckedSavedAndCounted() throws Exception {
		ReceivedRun r = receive(1234);
		// A v1 run opens its screen with VERSION 0 in the intent.
		assertEquals(0, r.getIntent().getIntExtra("VERSION", -1));
		assertTrue(text(r, R.id.runReceivedView).contains("Rua A, 10 - Centro"));
		r.findViewById(R.id.btnAccept).performClick();
		assertEquals(1234, int4(h.expect(LthProtocol.RUN_ACK), 0));
		RunDataActivity d = h.open(RunDataActivity.class);
		assertTrue(text(d, R.id.runData).contains("CÓDIGO DA CORRIDA: 1234"));
		assertEquals("ACEITA", lastRun()[2]);
		String t = info();
		assertTrue(t, t.contains("recebidas desde o login: 1") && t.contains("aceitas desde o login: 1"));
	}

	@Test
	public void runNumberBytesDoNotShiftTheFields() throws Exception {
		// The address is still shown whole when the run number's bytes could form a character, so
		// those bytes do not shift the later fields.
		assertTrue(text(receive(0xC3A9), R.id.runReceivedView).contains("Rua A, 10 - Centro")); // C3 A9: "é" in UTF-8
	}

	@Test
	public void refusedRun() throws Exception {
		receive(1234).findViewById(R.id.btnRefuse).performClick();
		byte[] d = h.expect(LthProtocol.RUN_NACK);
		assertEquals(1234, int4(d, 0));
		// A manual refusal carries reason 1 in byte 4 after the run number.
		assertEquals(1, d[4]);
		until(() -> "RECUSADA".equals(lastRun()[2]));
		assertTrue(info().contains("recusadas desde o login: 1"));
	}

	@Test
	public void countdownEndLosesTheRun() throws Exception {
		ReceivedRun r = receive(1234);
		// Moving the looper clock past ReceivedRunTimeout ends the countdown without a click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.ReceivedRunTimeout + 1000));
		assertTrue(r.isFinishing());
		byte[] d = h.expect(LthProtocol.RUN_NACK);
		assertEquals(1234, int4(d, 0));
		assertEquals(RunDataStorage.RUN_TIMEOUT, d[4]);
		until(() -> "RECUSADA POR TIMEOUT".equals(lastRun()[2]));
		assertTrue(info().contains("perdidas desde o login: 1"));
	}

	@Test
	public void addressWithoutNeighbourhoodKeepsStreetAndNumber() throws Exception {
		h.sendAs(CAR, LthProtocol.SEND_RUN, Hub.run(1234, "DINHEIRO", "Rua A, 10"));
		String t = text(h.open(ReceivedRun.class), R.id.runReceivedView);
		// With no " - " part the address line holds only street and number, set between blank
		// lines.
		assertTrue(t, t.contains("\r\n\r\nRua A, 10\r\n\r\n"));
	}

	@Test
	public void runWhileAnotherIsOpenCantBeAccepted() throws Exception {
		h.openRun(1234, "DINHEIRO");
		h.sendAs(CAR, LthProtocol.SEND_RUN, Hub.run(5678, "DINHEIRO", "Rua B, 1 - Sul"));
		// A second run while 1234 is open is answered with CANT_ACCEPT for 5678 with reason
		// ALREADY_IN_RUN, with no screen for it needed.
		byte[] d = h.expect(LthProtocol.CANT_ACCEPT);
		assertEquals(5678, int4(d, 0));
		assertEquals(LthProtocol.ALREADY_IN_RUN, d[4]);
	}

	/** A SEND_RUN_V2 body dated now, as ExtractAllv2 reads it: the v1 header, then tag, length, data. */
	static byte[] v2() {
		// Only the first 27 bytes of the v1 body serve as the header, and its date bytes 4 to 8
		// are overwritten with the current hour, minute, day, month and year minus 2000.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] head = Hub.run(99, "DINHEIRO", "");
		Calendar now = Calendar.getInstance();
		int[] date = {now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) - 2000};
		for (int i = 0; i < 5; i++) head[4 + i] = (byte) date[i];
		b.write(head, 0, 27);
		String[] obj = {"", "JOAO", "RUA B", "20", "BAIRRO", "", "CIDADE", "", "", "", "99887766", "", "ACME"};
		// The array index is the tag and empty entries are skipped; each field is written as tag,
		// a 2-byte length with high byte 0, then its bytes, so index 10 carries the phone and 12
		// the company.
		for (int i = 1; i < obj.length; i++) {
			if (obj[i].isEmpty()) continue;
			b.write(i);
			b.write(0);
			b.write(obj[i].length());
			b.write(obj[i].getBytes(), 0, obj[i].length());
		}
		return b.toByteArray();
	}

	@Test
	public void runV2ShowsTheAddressPerMode() throws Exception {
		h.sendAs(CAR, LthProtocol.SEND_RUN_V2, v2());
		ReceivedRun r = h.open(ReceivedRun.class);
		// The v2 command opens the screen with VERSION 1.
		assertEquals(1, r.getIntent().getIntExtra("VERSION", 0));
		assertTrue(text(r, R.id.runReceivedView).contains("Origem: CENTRAL\r\nEmpresa:ACME\r\nRUA B, 20 - BAIRRO\r\nDistancia: 0 metros."));
	}

	@Test
	public void phoneAfterTheConfiguredDelayAndWazeNavigation() throws Exception {
		h.send(LthProtocol.CONFIG, 3, 3, 0, 200, 0, 250, 0, 10, 5, 10, 0);
		// CONFIG_ACK is awaited before the run is sent, so the setting is in place when the run
		// screen opens.
		h.expect(LthProtocol.CONFIG_ACK);
		h.sendAs(CAR, LthProtocol.SEND_RUN_V2, v2());
		h.open(ReceivedRun.class).findViewById(R.id.btnAccept).performClick();
		RunDataActivity d = h.open(RunDataActivity.class);
		// The phone line is only expected after 31 s of looper time on the run screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(text(d, R.id.runData).contains("TELEFONE: 99887766"));
		MainActivity.UseWaze = true;
		d.findViewById(R.id.btnRunNav).performClick();
		// With UseWaze set, navigation starts a waze URI built from street, number, neighbourhood
		// and city.
		assertEquals("waze://?q=RUA B, 20 - BAIRRO - CIDADE", shadowOf(d).getNextStartedActivity().getData().toString());
	}

	@Test
	public void phoneCheckEndsWithTheScreen() throws Exception {
		h.sendAs(CAR, LthProtocol.SEND_RUN_V2, v2());
		h.open(ReceivedRun.class).findViewById(R.id.btnAccept).performClick();
		RunDataActivity d = h.open(RunDataActivity.class);
		// The run screen is the last one built; it is removed from screens before being destroyed
		// so close does not destroy it again, and its pending phone check must be gone.
		h.screens.remove(h.screens.size() - 1).pause().stop().destroy();
		assertFalse(d.ShowPhoneHandler.hasCallbacks(d.ShowPhoneRunnable));
	}

	@Test
	public void noAckFromCentralWarnsTheDriver() throws Exception {
		h.openRun(1234, "DINHEIRO");
		// openRun never acks RUN_ACK, so after NO_ACK_TIME the screen warns that the central lacks
		// the confirmation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.NO_ACK_TIME + 1000));
		assertTrue(dialog().startsWith("A central ainda não recebeu a confirmação da corrida."));
	}

	@Test
	public void noAckWarnsAfterTheScreenWasStoppedOnce() throws Exception {
		h.openRun(1234, "DINHEIRO");
		// Stopping and restarting the run screen before the timeout must not cancel the warning.
		h.screens.get(h.screens.size() - 1).pause().stop().restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.NO_ACK_TIME + 1000));
		assertTrue(dialog().startsWith("A central ainda não recebeu a confirmação da corrida."));
	}

	/** The warning's countdown ends while the boarding waits for its ACK: the wait is the boarding's to close. */
	@Test
	public void noAckWarningEndsWhileBoarding() throws Exception {
		RunDataActivity d = h.openRun(1234, "DINHEIRO");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.NO_ACK_TIME + 1000));
		// The network drops and returns after the warning; boarding is then sent and 2 minutes
		// pass before its ACK, which must still switch the button.
		MainActivity.setNetState(0);
		MainActivity.setNetState(1);
		Hub.idle();
		d.findViewById(R.id.btnRunStat).performClick();
		h.expect(LthProtocol.SEND_AC);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		stat(d, LthProtocol.SEND_AC);
	}

	/**
	 * An ACK for SEND_AC turns the button into DESEMBARQUE; an ACK for SEND_AE finishes the run
	 * screen.
	 */
	void stat(RunDataActivity d, int ack) throws Exception {
		h.send(ACK, ack);
		if (ack == LthProtocol.SEND_AC) until(() -> text(d, R.id.btnRunStat).equals("DESEMBARQUE"));
		else until(d::isFinishing);
	}

	@Test
	public void boardingAndLandingFinishTheRun() throws Exception {
		RunDataActivity d = h.openRun(1234, "DINHEIRO");
		d.findViewById(R.id.btnRunStat).performClick();
		assertEquals(1234, int4(h.expect(LthProtocol.SEND_AC), 0));
		stat(d, LthProtocol.SEND_AC);
		d.findViewById(R.id.btnRunStat).performClick();
		byte[] ae = h.expect(LthProtocol.SEND_AE);
		// For a cash run SEND_AE is 12 bytes with the run number first; the voucher dialog adds
		// five 4-byte ints, giving 32.
		assertEquals(12, ae.length);
		assertEquals(1234, int4(ae, 0));
		stat(d, LthProtocol.SEND_AE);
		// The finished time is filled once the landing is acked.
		until(() -> !lastRun()[1].isEmpty());
	}

	/** Fills the voucher dialog (code, value, km end, additional data) and returns the SEND_AE data. */
	byte[] land(RunDataActivity d, String code, String value, String kmEnd, String add) throws Exception {
		// For VOUCHER and WAPPA payments the landing opens the voucher dialog; its start km is
		// always typed as 100.
		d.findViewById(R.id.btnRunStat).performClick();
		Dialog v = ShadowDialog.getLatestDialog();
		((EditText) v.findViewById(R.id.edVouvherCode)).setText(code);
		((EditText) v.findViewById(R.id.edVoucherValue)).setText(value);
		((EditText) v.findViewById(R.id.edKmInitAgain)).setText("100");
		((EditText) v.findViewById(R.id.edKmFinal)).setText(kmEnd);
		((EditText) v.findViewById(R.id.edAddData)).setText(add);
		v.findViewById(R.id.btnVoucherOk).performClick();
		byte[] ae = h.expect(LthProtocol.SEND_AE);
		assertEquals(32, ae.length);
		stat(d, LthProtocol.SEND_AE);
		return ae;
	}

	@Test
	public void voucherAndWappaFieldsInSendAe() throws Exception {
		RunDataActivity d = h.openRun(1234, "VOUCHER");
		d.findViewById(R.id.btnRunStat).performClick();
		// A VOUCHER boarding asks for the start km before SEND_AC goes out.
		Dialog km = ShadowDialog.getLatestDialog();
		((EditText) km.findViewById(R.id.edKmInit)).setText("100");
		km.findViewById(R.id.btnSaveKmInit).performClick();
		h.expect(LthProtocol.SEND_AC);
		stat(d, LthProtocol.SEND_AC);
		// The five ints from offset 12 are start km, end km, code, value and additional data;
		// "12,50" is read with a comma decimal as 1250.
		byte[] ae = land(d, "555", "12,50", "130", "9");
		int[] voucher = {100, 130, 555, 1250, 9};
		for (int i = 0; i < 5; i++) assertEquals(voucher[i], int4(ae, 12 + 4 * i));

		d = h.openRun(1235, "WAPPA");
		d.findViewById(R.id.btnRunStat).performClick();
		h.expect(LthProtocol.SEND_AC);
		stat(d, LthProtocol.SEND_AC);
		ae = land(d, "555", "7,5", "130", "3");
		// For WAPPA, end km and code go out as 0 although typed, and "7,5" becomes 750.
		int[] wappa = {100, 0, 0, 750, 3};
		for (int i = 0; i < 5; i++) assertEquals(wappa[i], int4(ae, 12 + 4 * i));
	}

	@Test
	public void cancelFromRunOptions() throws Exception {
		RunDataActivity d = h.openRun(1234, "DINHEIRO");
		d.findViewById(R.id.btnRunOpt).performClick();
		RunOptionsActivity o = h.open(RunOptionsActivity.class);
		o.findViewById(R.id.btnrunOptCancel).performClick();
		// After the cancel is confirmed, h.result hands RunOptions' result back to the run screen,
		// which then sends RUN_ABORT.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		h.result(d, o);
		assertEquals(1234, int4(h.expect(LthProtocol.RUN_ABORT), 0));
		h.send(ACK, LthProtocol.RUN_ABORT);
		until(d::isFinishing);
		until(() -> "CANCELADA PELO CLIENTE".equals(lastRun()[2]));
	}

	@Test
	public void abortFromTheCentral() throws Exception {
		RunDataActivity d = h.openRun(1234, "DINHEIRO");
		// The central's RUN_ABORT names run 1234 as the 4 bytes 0x000004D2.
		h.send(LthProtocol.RUN_ABORT, 0, 0, 0x04, 0xD2);
		assertEquals(1234, int4(h.expect(LthProtocol.ABORT_ACK), 0));
		until(() -> dialog().equals("ESSA CORRIDA FOI CANCELADA PELA CENTRAL !"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(d::isFinishing);
		until(() -> "CANCELADA PELA CENTRAL".equals(lastRun()[2]));
	}

	@Test
	public void anotherAppCantAbortTheRun() throws Exception {
		RunDataActivity d = h.openRun(1234, "DINHEIRO");
		// A broadcast with the app's abort action sent from another app's context must neither
		// show the cancel dialog nor finish the run screen.
		Hub.foreign().sendBroadcast(new Intent("com.gui_test.RUN_ABORT"));
		Hub.idle();
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		// No dialog at all also passes, since none may have been shown.
		assertTrue(a == null || !shadowOf(a).getMessage().toString().contains("CANCELADA"));
		assertFalse(d.isFinishing());
	}

	@Test
	public void savedRunsListTheRun() throws Exception {
		// A refused run is saved too, and the saved list shows its code and condition.
		receive(4321).findViewById(R.id.btnRefuse).performClick();
		h.expect(LthProtocol.RUN_NACK);
		m.findViewById(R.id.btnRuns).performClick();
		String t = text(h.open(SavedRunsActivity.class), R.id.SavedRunData);
		assertTrue(t, t.contains("Código da Corrida: 4321") && t.contains("Condição: RECUSADA"));
	}

	@Test
	public void panicUntilTheCentralCancelsIt() throws Exception {
		RunDataActivity d = h.openRun(1234, "DINHEIRO");
		View t = d.findViewById(R.id.runData);
		// Three clicks on the run text start the panic, which sends SPEED_PANIC until
		// CANCEL_SPEED_PANIC clears the status and the timer.
		t.performClick();
		t.performClick();
		t.performClick();
		assertTrue(MainActivity.PanicStatus);
		h.expect(LthProtocol.SPEED_PANIC);
		h.send(LthProtocol.CANCEL_SPEED_PANIC);
		until(() -> !MainActivity.PanicStatus && MainActivity.PanicTimer == null);
	}
}

/*
 * Exercises the app's messaging against a Hub that plays the central over loopback UDP. Each test
 * logs in through begin, drives screens by clicking their views, checks the framed packets the app
 * sends with h.expect and answers with h.send or h.sendAs. The covered flows are free and coded
 * messages, received and unconfirmed messages, pendencies, point consults, client chat and
 * navigation without a run. Hub.close in end destroys every screen Hub built and closes the
 * socket, and each new Hub resets the statics its constructor sets.
 */
package com.alterix.speed.rtprincesa;

import static com.alterix.speed.rtprincesa.Hub.CAR;
import static com.alterix.speed.rtprincesa.Hub.dialog;
import static com.alterix.speed.rtprincesa.Hub.int4;
import static com.alterix.speed.rtprincesa.Hub.text;
import static com.alterix.speed.rtprincesa.Hub.until;
import static com.alterix.speed.rtprincesa.LthProtocol.ACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Messages to the central and from it, pendencies, points, client chat, navigation without a run. */
@RunWith(RobolectricTestRunner.class)
public class HubMsgTest {
	Hub h;
	MainActivity m;

	/**
	 * Every test starts at MainActivity after the central has acked LOGIN, so m is the same object
	 * as h.main.
	 */
	@Before
	public void begin() throws Exception {
		h = new Hub();
		m = h.login();
	}

	@After
	public void end() {
		h.close();
	}

	/**
	 * Kept as a field so a test can pass it to h.result as the parent once SendMessageActivity
	 * finishes.
	 */
	MessageActivity msgs;

	/**
	 * Walks main, then MessageActivity, then SendMessageActivity; each h.open waits for the intent
	 * of that class among the started activities and builds the screen.
	 */
	SendMessageActivity sendScreen() throws Exception {
		m.findViewById(R.id.btnMessages).performClick();
		msgs = h.open(MessageActivity.class);
		msgs.findViewById(R.id.btnSendMsg).performClick();
		return h.open(SendMessageActivity.class);
	}

	@Test
	public void freeMessageIsSentAndAcked() throws Exception {
		SendMessageActivity s = sendScreen();
		((EditText) s.findViewById(R.id.edSendMsgMsg)).setText("OLA");
		s.findViewById(R.id.btnConfirmSendMsg).performClick();
		byte[] d = h.expect(LthProtocol.DATA_MSG);
		// The DATA_MSG body opens with a 4-byte int, 0 here because no additional data was typed,
		// and the text follows from offset 4.
		assertEquals(0, int4(d, 0));
		assertEquals("OLA", new String(d, 4, 3));
		h.send(ACK, LthProtocol.DATA_MSG);
		h.result(msgs, s);
		assertEquals("Mensagem Enviada com Sucesso.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longFreeMessageIsSentWhole() throws Exception {
		SendMessageActivity s = sendScreen();
		String t = String.format("%300s", "OLA");
		((EditText) s.findViewById(R.id.edSendMsgMsg)).setText(t);
		s.findViewById(R.id.btnConfirmSendMsg).performClick();
		byte[] d = h.expect(LthProtocol.DATA_MSG);
		// 312 is the leading int, all 300 characters and 8 more bytes, so the text is not cut to a
		// shorter field.
		assertEquals(312, d.length);
		assertEquals(t, new String(d, 4, 300));
	}

	@Test
	public void codedMessage() throws Exception {
		SendMessageActivity s = sendScreen();
		s.findViewById(R.id.btnCodeMsg).performClick();
		// Picking item 2 of the code list makes 2 the code sent in bytes 4 and 5, and the typed 5
		// travels as a 4-byte int from offset 6.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		((EditText) s.findViewById(R.id.edSendMsgAd)).setText("5");
		s.findViewById(R.id.btnConfirmSendMsg).performClick();
		byte[] d = h.expect(LthProtocol.CODE_MSG);
		assertEquals(2, (d[4] << 8) + d[5]);
		assertEquals(5, int4(d, 6));
		h.send(ACK, LthProtocol.CODE_MSG);
		// The ACK for CODE_MSG is what lets the send screen finish.
		until(s::isFinishing);
	}

	/** A MSG or UNCONF_MSG body as ExtractMessageInfo reads it: id, 5 bytes, text. */
	void message(int cmd, int id, String text) throws Exception {
		// Nine zero bytes, then the text; the id goes in bytes 2 and 3, so 501 = 0x01F5 gives b[2]
		// = 0x01 and b[3] = 0xF5.
		byte[] b = ("\0\0\0\0\0\0\0\0\0" + text).getBytes();
		b[2] = (byte) (id >> 8);
		b[3] = (byte) id;
		h.sendAs(CAR, cmd, b);
		// The app answers each message with MSG_ACK carrying the id as a 4-byte int, so the wait
		// also proves the message arrived before the test goes on.
		assertEquals(id, int4(h.expect(LthProtocol.MSG_ACK), 0));
	}

	/**
	 * Opens the received list and clicks its first row, which shows that message in a dialog.
	 */
	RecMessages unread() throws Exception {
		m.findViewById(R.id.btnMsgReceived).performClick();
		RecMessages r = h.open(RecMessages.class);
		r.getListView().performItemClick(null, 0, 0);
		return r;
	}

	@Test
	public void messageStoredAckedReadAndAnswered() throws Exception {
		message(LthProtocol.MSG, 501, "VENHA AO PONTO");
		// The button's text is the unread count, so waiting for "1" waits for the message to be
		// stored.
		until(() -> text(m, R.id.btnMsgReceived).equals("1"));
		unread();
		Dialog dl = ShadowDialog.getLatestDialog();
		assertTrue(text(dl.getWindow().getDecorView(), R.id.tvMsgDialog).endsWith("VENHA AO PONTO"));
		// Showing the message in the dialog marks it read in the database.
		assertEquals(0, new DatabaseHandler(RuntimeEnvironment.getApplication()).getUnreadedMsg());
		dl.findViewById(R.id.btnMsgDialogYes).performClick();
		byte[] d = h.expect(LthProtocol.CODE_MSG);
		// Answering Yes sends coded message 200 with the message id as additional data; byte 5 is
		// masked because 200 is 0xC8, which as a signed byte is -56.
		assertEquals(200, (d[4] << 8) + (d[5] & 0xFF));
		assertEquals(501, int4(d, 6));
		h.send(ACK, LthProtocol.CODE_MSG);
		until(() -> !dl.isShowing());
	}

	@Test
	public void unreadCountsAndUnconfirmedMessages() throws Exception {
		message(LthProtocol.UNCONF_MSG, 601, "AVISO");
		message(LthProtocol.MSG, 602, "PERGUNTA");
		until(() -> text(m, R.id.btnMsgReceived).equals("2"));
		unread();
		// The dialog from the first row hides its Yes button, and reading that one message leaves
		// exactly one of the two unread.
		assertEquals(View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.btnMsgDialogYes).getVisibility());
		assertEquals(1, new DatabaseHandler(RuntimeEnvironment.getApplication()).getUnreadedMsg());
	}

	@Test
	public void pendenciesListedAndRequested() throws Exception {
		// Body: count 2, then per item a 2-byte number and an 8-character name, here 5 AEROPORT
		// and 9 RODOVIAR (octal \11 is 9).
		h.sendAs(CAR, LthProtocol.PENDENCY, "\2\0\5AEROPORT\0\11RODOVIAR".getBytes());
		// The list must be in place before the points screen opens, so the test waits for the
		// PENDENCIA broadcast first.
		Hub.until(() -> HubStartTest.broadcast("com.gui_test.PENDENCIA"));
		m.findViewById(R.id.btnPoints).performClick();
		Pendencias p = h.open(Pendencias.class);
		assertEquals(2, p.getListAdapter().getCount());
		assertEquals("9 - RODOVIAR", p.getListAdapter().getItem(1));
		// Clicking row 1 requests that point as CODE_MSG code 999 with point 9 as data; 999 is
		// 0x03E7, so both bytes are masked to read it.
		p.getListView().performItemClick(null, 1, 1);
		byte[] d = h.expect(LthProtocol.CODE_MSG);
		assertEquals(999, ((d[4] & 0xFF) << 8) + (d[5] & 0xFF));
		assertEquals(9, int4(d, 6));
		h.send(ACK, LthProtocol.CODE_MSG);
		until(p::isFinishing);
	}

	@Test
	public void pointConsultShowsTheCars() throws Exception {
		m.findViewById(R.id.btnConsultar).performClick();
		ChoosePointActivity c = h.open(ChoosePointActivity.class);
		((EditText) c.findViewById(R.id.edChoosePoint)).setText("12");
		c.findViewById(R.id.btnChoosePoint).performClick();
		byte[] d = h.expect(LthProtocol.POINT_CHK);
		// The typed point number goes out as a 2-byte value.
		assertEquals(12, (d[0] << 8) + d[1]);
		// POINT_ACK data 0, 3 is a 2-byte car count of 3, which the dialog shows.
		h.send(LthProtocol.POINT_ACK, 0, 3);
		until(() -> dialog().equals("Carros cadastrados neste ponto:\n3"));
		((EditText) c.findViewById(R.id.edChoosePoint)).setText("x");
		c.findViewById(R.id.btnChoosePoint).performClick();
		// A non-number shows an error dialog at once, and no POINT_CHK may follow within 200 ms.
		assertEquals("Numero invalido.", dialog());
		h.none(LthProtocol.POINT_CHK, 200);
	}

	@Test
	public void clientChatBothWaysAndHistory() throws Exception {
		// The chat is reached from a run, so run 1234 is received, accepted and its screen opened
		// first.
		RunDataActivity r = h.openRun(1234, "DINHEIRO");
		r.findViewById(R.id.btnRunOpt).performClick();
		h.open(RunOptionsActivity.class).findViewById(R.id.btnrunClientChat).performClick();
		ClientChat c = h.open(ClientChat.class);
		((EditText) c.findViewById(R.id.chatET)).setText("CHEGANDO");
		c.findViewById(R.id.sendBtn).performClick();
		// Captured right after the click, before a later dialog can become the latest: this is the
		// waiting dialog that CLIENT_MSG_ACK closes.
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		byte[] d = h.expect(LthProtocol.CLIENT_MSG);
		assertEquals(1234, int4(d, 0));
		assertEquals("CHEGANDO", new String(d, 4, d.length - 4));
		h.send(LthProtocol.CLIENT_MSG_ACK, 0, 0, 0, 0);
		until(() -> !wait.isShowing());
		// Incoming CLIENT_MSG: a 4-byte id 7, then the text OK; the app acks with the same id and
		// lists it after CHEGANDO.
		h.send(LthProtocol.CLIENT_MSG, 0, 0, 0, 7, 'O', 'K');
		assertEquals(7, int4(h.expect(LthProtocol.CLIENT_MSG_ACK), 0));
		until(() -> c.getListAdapter().getCount() == 2);
		assertEquals("OK", c.getListAdapter().getItem(1));
		// A fresh screen for RunNumber 1234 lists both messages in order, so the chat outlives the
		// screen that showed it.
		ClientChat again = h.build(ClientChat.class, new Intent().setClass(m, ClientChat.class).putExtra("RunNumber", 1234L));
		assertEquals(2, again.getListAdapter().getCount());
		assertEquals("CHEGANDO", again.getListAdapter().getItem(0));
		assertEquals("OK", again.getListAdapter().getItem(1));
	}

	@Test
	public void clientMessageWithAccentsIsSentWhole() throws Exception {
		m.Protocol.sendClientMsg(1234, "Já chego");
		byte[] d = h.expect(LthProtocol.CLIENT_MSG);
		// Read back as ISO-8859-1, one byte per character, so "á" takes a single byte and the
		// whole text from offset 4 must match.
		assertEquals("Já chego", new String(d, 4, d.length - 4, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void sentChatWithTimeIsReloadedAsSent() throws Exception {
		Intent i = new Intent().setClass(m, ClientChat.class).putExtra("RunNumber", 4321L);
		// Built straight from an intent, with no run received and no central reply.
		ClientChat c = h.build(ClientChat.class, i);
		((EditText) c.findViewById(R.id.chatET)).setText("CHEGO 10:30");
		c.findViewById(R.id.sendBtn).performClick();
		// A second screen for the same run reloads the sent text, which holds a time, as an
		// outgoing item at position 0.
		assertEquals(ClientChat.ChatMsg.ITEM_TYPE_OUT, h.build(ClientChat.class, i).getListAdapter().getItemViewType(0));
	}

	@Test
	public void navigateWithoutRun() throws Exception {
		m.findViewById(R.id.btnNavigate).performClick();
		NavNoRunAddress n = h.open(NavNoRunAddress.class);
		n.findViewById(R.id.btnNavNoRun).performClick();
		// With an empty address only a toast shows.
		assertEquals("Digite o endereço.", ShadowToast.getTextOfLatestToast());
		((EditText) n.findViewById(R.id.edNavAddress)).setText("Rua B 20");
		n.findViewById(R.id.btnNavNoRun).performClick();
		// With an address the screen starts a google.navigation URI whose query is the typed
		// address.
		assertEquals("google.navigation:q=Rua B 20", shadowOf(n).getNextStartedActivity().getData().toString());
	}
}

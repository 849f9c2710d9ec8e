/*
 * Runs the main screen of a car terminal. It loads an encrypted configuration, opens either a UDP
 * link through LthProtocol or a Bluetooth link through BlueThread and SpeedProtocol, and then
 * handles login, car status, runs, messages and pendencies. Incoming packets reach mHandler as
 * message 4 and CommandReceived dispatches them. Other screens ask it to send through broadcasts
 * restricted to BROADCAST_PERMISSION, and it reports results back the same way. At most one run is
 * held in mRun, from RunReceived until it is refused, lost, finished or cancelled. Wherever both
 * links could serve, Protocol is used when it exists and BtProtocol otherwise.
 */
package com.alterix.speed.rtprincesa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Of the public static flags, MustSendRunAck, MustSendRunNack and MustOpenRunActivity are only
 * read and cleared in this class, never set to true here.
 */
public class MainActivity extends Activity {
	/**
	 * Set by ReadConfigFile to the app title, " - " and the car id, then used as the window title.
	 */
	public static String Titlename = "";
	/**
	 * Replaced by the first line of config.dat and copied into Protocol.DestinationAddress by
	 * StartTransport.
	 */
	public static String DefaultIPAddress = "127.0.0.1";
	public static final String EMPRESA_ID = "1";
	/** Held only by apps signed as this one: the screens and the service send and receive their broadcasts with it. */
	public static final String BROADCAST_PERMISSION = "com.alterix.speed.rtprincesa.permission.BROADCAST";
	/**
	 * True from onCreate until onDestroy.
	 */
	public static boolean IsRunning = false;
	/**
	 * Car id from the third line of config.dat. A value of 0 makes ReadConfigFile report the
	 * configuration as unusable.
	 */
	public static long RtId = 0;
	/**
	 * Stored from each SEND_LOGIN broadcast and sent back in the status report answering
	 * REQ_STATUS.
	 */
	public static int LastLoggedUser = 0;
	public static boolean UseWaze = false;
	public static boolean BeepPendWhenOffline = false;
	public static boolean PopPendOnScreen = false;
	public static int AddressShoMode = 19;
	public static boolean AddressShowDistance = true;
	public static long ReceivedRunTimeout = 30000;
	public static boolean MustShowPhone = false;
	public static int PanicClick = 0;
	public static boolean PanicStatus = false;
	public static Timer PanicTimer;
	public static boolean MustOpenRunActivity = false;
	public static boolean MustSendRunAck = false;
	public static boolean MustSendRunNack = false;
	public static int RunNackType = 0;
	/**
	 * Stays -1 until setNetState first stores a state.
	 */
	public static int OldConnState = -1;
	/**
	 * Static copy of the live activity's handler, so that the static setNetState can reach it.
	 * onDestroy clears it only if it still points at this instance's handler.
	 */
	private static Handler NetHandler;

	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	private static final int NO_CONFIG_RESULT = 1;
	private static final int LOGIN_RESULT = 2;
	private static final int RECEIVED_RUN_RESULT = 3;
	/**
	 * Interval in milliseconds between SERVICE_KEEPALIVE broadcasts.
	 */
	public static final long KEEP_ALIVE_TIME = 10000;
	/**
	 * Milliseconds that RunAccepted waits for the central's ACK of RUN_ACK before NoAck runs.
	 */
	public static final long NO_ACK_TIME = 60000;

	/**
	 * Chosen from string resources in onCreate. UseTcp selects the UDP link over Bluetooth, and a
	 * false UseWifi makes onResume switch Wi-Fi off.
	 */
	public boolean UseWifi, UseTcp;
	public int DestinationPort;
	/**
	 * Version name padded or cut to exactly 8 characters, sent with the login and the status
	 * report.
	 */
	public String AppData;
	public LthProtocol Protocol;
	public BlueThread BtThread;
	public SpeedProtocol BtProtocol;
	public DatagramSocket ReceiveSocket;
	public Thread ReceiveThread;
	public Handler mHandler;
	public BroadcastReceiver mBroad;
	public TextView mStatusView;
	public Button mBtnMsgReceived;

	public StatisticsInfo Stats = new StatisticsInfo();
	public RunDataStorage mRun;
	public boolean Logged = false;
	public boolean AbortByCar = false;
	public int CarStatus = ConfigParam.LOC_OFFLINE;
	/**
	 * Point the car is registered at. A value of 0 means none, and every status change except
	 * CAD_ACK resets it to 0.
	 */
	public int CadPoint = 0;
	/**
	 * Position as scaled integers (see LocationChanged), attached to most outgoing packets. Both
	 * stay 0 until the first location broadcast.
	 */
	public long Lat = 0, Longi = 0;
	public Location CurLocation, CadLocation, LastLocSent;
	/**
	 * Starts at 0, so the first time-based check in LocationChanged always passes.
	 */
	public long LastLocTime = 0;
	public int NbrPend = 0;
	/**
	 * Display strings of the last pendency list, kept so that OpenPendencies can reopen them.
	 */
	public String[] PendItens = new String[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		IsRunning = true;

		// Boolean.valueOf yields true only for "true", in any case. Any other resource text means
		// false.
		UseWifi = Boolean.valueOf(getString(R.string.USEWIFI));
		UseTcp = Boolean.valueOf(getString(R.string.USETCP));

		try {
			// "%-8.8s" left-justifies and truncates. For example, "1.2" becomes "1.2" plus five
			// spaces, and "10.20.300" becomes "10.20.30".
			AppData = String.format("%-8.8s", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
			// Eight spaces keep the field the same width when the version cannot be read.
			AppData = "        ";
		}

		UseWaze = (InfoActivity.ReadNavFile() == 1);
		String AppConf = InfoActivity.ReadAppConf();
		if (AppConf != null) {
			// The first line set to "1" turns pendency beeps off, and any other value turns them
			// on. A second line set to "1" pops the pendency list up. Without a second line, the
			// list is not popped up.
			String temp[] = AppConf.split("\r\n");
			BeepPendWhenOffline = !temp[0].equals("1");
			PopPendOnScreen = (temp.length > 1 && temp[1].equals("1"));
		}

		// Messages are handled on the main thread. Code 3 carries the link state in arg1. Code 4
		// carries a packet as command in arg2, length in arg1 and bytes in obj. Codes 400 to 405
		// report the run outcome, and 500 sends a panic.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3:
					if (msg.arg1 == 1)
						ConnectionOnline();
					else
						ConnectionLost();
					break;
				case 4:
					CommandReceived(msg.arg2, msg.arg1, (byte[]) msg.obj);
					break;
				case 50:
					ConnectionLost();
					break;
				case 400:
					RunAccepted();
					break;
				case 401:
					RunRefused();
					break;
				case 402:
					RunLost();
					break;
				case 403:
					RunFinished();
					break;
				case 405:
					RunCancelled();
					break;
				case 500:
					if (Protocol != null) Protocol.sendPanic(Lat, Longi);
					break;
				}
			}
		};
		// The same handler is handed to setNetState, RunDataActivity and ReceivedRun through
		// static fields, so their run and link events are handled here in order with the packets.
		NetHandler = mHandler;
		RunDataActivity.mMainHandler = mHandler;
		ReceivedRun.mHandler = mHandler;

		mStatusView = (TextView) findViewById(R.id.statusView);
		mBtnMsgReceived = (Button) findViewById(R.id.btnMsgReceived);
		SetButtons();

		// Only senders holding BROADCAST_PERMISSION reach this receiver, because it is registered
		// with that permission below. Each action turns a request from another screen into a
		// packet on the active link.
		mBroad = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("com.gui_test.SEND_LOGIN")) {
					LastLoggedUser = intent.getIntExtra("User", 0);
					// The user is remembered before sending, even when no UDP protocol exists yet.
					if (Protocol != null) Protocol.sendLogin(LastLoggedUser, intent.getIntExtra("Pass", 0), Lat, Longi, AppData);
				}
				else if (action.equals("com.gui_test.SEND_MSG")) {
					long Code = intent.getLongExtra("Code", -1);
					long AddData = intent.getLongExtra("AddData", 0);
					// A Code of -1 (the default when the extra is absent) sends free text from
					// "Message". Any other value sends the numeric message code.
					if (Code == -1) {
						if (Protocol != null) Protocol.sendMsg(RunNumber(), intent.getStringExtra("Message"), AddData, Lat, Longi);
						else if (BtProtocol != null) BtProtocol.sendMsg(RunNumber(), intent.getStringExtra("Message"), AddData, Lat, Longi);
					}
					else {
						if (Protocol != null) Protocol.sendCodeMsg(RunNumber(), Code, AddData, Lat, Longi);
						else if (BtProtocol != null) BtProtocol.sendCodeMsg(RunNumber(), Code, AddData, Lat, Longi);
					}
				}
				else if (action.equals("com.gui_test.SEND_AC_AE")) {
					if (mRun == null) return;
					// CMD equal to SEND_AC records the collection time and place in mRun before
					// sending. Anything else is treated as AE.
					if ("SEND_AC".equals(intent.getStringExtra("CMD"))) {
						mRun.CollectedTime = Now();
						mRun.CollectedPosition[0] = Lat;
						mRun.CollectedPosition[1] = Longi;
						if (Protocol != null) Protocol.sendAC(mRun.RunNumber, Lat, Longi);
						else if (BtProtocol != null) BtProtocol.sendAC(mRun.RunNumber, Lat, Longi);
					}
					else if (Protocol != null) {
						// The voucher fields are set on Protocol before sendAE reads them. The
						// presence of VoucherCode alone marks the AE as a voucher. The Bluetooth
						// path carries no voucher data.
						boolean IsVoucher = intent.hasExtra("VoucherCode");
						Protocol.km_init = intent.getLongExtra("VoucherKmInit", 0);
						Protocol.km_end = intent.getLongExtra("VoucherKmEnd", 0);
						Protocol.voucher_nbr = intent.getLongExtra("VoucherCode", 0);
						Protocol.voucher_value = intent.getLongExtra("VoucherValue", 0);
						Protocol.voucher_obs = intent.getLongExtra("VoucherAddData", 0);
						Protocol.sendAE(mRun.RunNumber, Lat, Longi, IsVoucher);
					}
					else if (BtProtocol != null) BtProtocol.sendAE(mRun.RunNumber, Lat, Longi);
				}
				else if (action.equals("com.gui_test.SEND_RUN_CANCEL")) {
					if (Protocol != null) Protocol.sendRunAbort(RunNumber(), Lat, Longi);
				}
				else if (action.equals("com.gui_test.SEND_CAR_POINT")) {
					if (Protocol != null) Protocol.sendCarPoint(intent.getIntExtra("Point", 0), Lat, Longi);
				}
				else if (action.equals("com.gui_test.REQUEST_PEND")) {
					if (Protocol != null) Protocol.sendRequestPend(intent.getIntExtra("Index", 0), Lat, Longi);
					else if (BtProtocol != null) BtProtocol.sendRequestPend(intent.getIntExtra("Index", 0), Lat, Longi);
				}
				else if (action.equals("com.gui_test.MSG_TO_CLIENT")) {
					if (Protocol != null) Protocol.sendClientMsg(RunNumber(), intent.getStringExtra("MSG"));
				}
				else if (action.equals("com.gui_test.END_ALL")) {
					finish();
				}
				else if (action.equals(getPackageName() + ".LocationHasChanged")) {
					// The location service's broadcast is namespaced by the package name, unlike
					// the com.gui_test actions.
					LocationChanged((Location) intent.getParcelableExtra("LOCATION"));
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.gui_test.SEND_LOGIN");
		filter.addAction("com.gui_test.SEND_MSG");
		filter.addAction("com.gui_test.SEND_AC_AE");
		filter.addAction("com.gui_test.SEND_RUN_CANCEL");
		filter.addAction("com.gui_test.SEND_CAR_POINT");
		filter.addAction("com.gui_test.REQUEST_PEND");
		filter.addAction("com.gui_test.MSG_TO_CLIENT");
		filter.addAction("com.gui_test.END_ALL");
		filter.addAction(getPackageName() + ".LocationHasChanged");
		// A null scheduler delivers the broadcasts on the main thread, so the fields touched here
		// are shared with mHandler without locking.
		registerReceiver(mBroad, filter, BROADCAST_PERMISSION, null);

		// The service is started and the keep-alive loop begins before StartTerminal, which may
		// open the configuration or login screen on top of this one.
		startService(new Intent(this, DummyService.class));
		mHandler.post(KeepAlive);

		ShowStatus();
		StartTerminal();
	}

	/**
	 * Status buttons send on Protocol or on BtProtocol. If neither link exists, which happens when
	 * no paired Bluetooth device was found, they do nothing.
	 */
	public void SetButtons() {
		((Button) findViewById(R.id.btnFree)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Protocol != null) Protocol.sendGoOnline(Lat, Longi);
				else if (BtProtocol != null) BtProtocol.sendGoOnline(Lat, Longi);
			}
		});
		((Button) findViewById(R.id.btnBusy)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Protocol != null) Protocol.sendGoBusy(Lat, Longi);
				else if (BtProtocol != null) BtProtocol.sendGoBusy(Lat, Longi);
			}
		});
		((Button) findViewById(R.id.btnCad)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Protocol != null) Protocol.sendCadPoint(Lat, Longi);
				else if (BtProtocol != null) BtProtocol.sendCadPoint(Lat, Longi);
			}
		});
		((Button) findViewById(R.id.btnConsultar)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ChoosePointActivity.class));
			}
		});
		((Button) findViewById(R.id.btnPoints)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OpenPendencies();
			}
		});
		((Button) findViewById(R.id.btnMessages)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, MessageActivity.class));
			}
		});
		((Button) findViewById(R.id.btnNavigate)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, NavNoRunAddress.class));
			}
		});
		((Button) findViewById(R.id.btnRuns)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SavedRunsActivity.class));
			}
		});
		((Button) findViewById(R.id.btnMainInfo)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, InfoActivity.class);
				i.putExtra("Stats", Stats);
				startActivity(i);
			}
		});
		mBtnMsgReceived.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, RecMessages.class);
				i.putExtra("UNREADED", true);
				startActivity(i);
			}
		});
	}

	/**
	 * Reads config.dat; without a usable one asks NoCOnfigFOund for it, with one starts the
	 * transport and the login.
	 */
	public void StartTerminal() {
		// Runs again after each configuration or failed login result, so a terminal is only
		// started once config.dat decrypts and names a non-zero car.
		if (!ReadConfigFile()) {
			startActivityForResult(new Intent(this, NoCOnfigFOund.class), NO_CONFIG_RESULT);
			return;
		}
		StartTransport();
		// LoginActivity's result sets Logged, and LocationChanged sends positions only after that.
		startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_RESULT);
	}

	/**
	 * config.dat: the 16 bytes of the AES key, then the AES bytes of
	 * "IP\r\nPORT\r\nCAR\r\nCOMPANY\r\nPACKAGE\r\n" (LoginActivity.EncodeConfig).
	 * Returns false without the file or with car 0.
	 */
	public boolean ReadConfigFile() {
		File F1 = new File(Environment.getExternalStorageDirectory() + "/SpeedCell", "/config.dat");
		if (!F1.exists()) return false;
		try {
			// The whole file is read into one array. The loop repeats because read may return
			// fewer bytes than asked for, and stops early at end of file, leaving Readed as the
			// count actually read.
			byte[] In = new byte[(int) F1.length()];
			InputStream Config = new FileInputStream(F1);
			int Readed = 0;
			while (Readed < In.length) {
				int n = Config.read(In, Readed, In.length - Readed);
				if (n < 0) break;
				Readed += n;
			}
			Config.close();

			Cipher c = Cipher.getInstance("AES");
			// The first 16 bytes are the key. A shorter file makes this throw, which lands in the
			// catch and returns false.
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(In, 0, 16, "AES"));
			// Only bytes 16 to Readed are decrypted, so unread trailing bytes of the array are
			// left out. Of the lines, only the first three are used here.
			String Data[] = new String(c.doFinal(In, 16, Readed - 16)).split("\r\n");

			DefaultIPAddress = Data[0];
			// A non-numeric port or car id throws NumberFormatException, and the catch treats the
			// file as unreadable.
			DestinationPort = Integer.valueOf(Data[1]);
			RtId = Long.valueOf(Data[2]);
		} catch (Exception e) {
			Log.d("CONFIG", "config.dat unreadable");
			return false;
		}
		// The title is set only after a successful parse. It still shows when the car id is 0,
		// even though false is then returned.
		Titlename = getString(R.string.appTitle) + " - " + String.valueOf(RtId);
		setTitle(Titlename);
		return (RtId != 0);
	}

	public void StartTransport() {
		if (UseTcp) {
			// Protocol and its receiving socket are created once. Later calls, after a new
			// configuration or a failed login, only refresh the destination below.
			if (Protocol == null) {
				Protocol = new LthProtocol(this, mHandler, RtId);
				try {
					// The socket is created unbound so that SO_REUSEADDR can be set before bind.
					// The option has to be set before the port is claimed.
					ReceiveSocket = new DatagramSocket(null);
					ReceiveSocket.setReuseAddress(true);
					ReceiveSocket.bind(new InetSocketAddress(LthProtocol.PORT_TO_SEND));
				} catch (IOException e) {
					Log.d("UDP", "bind error: " + e.getMessage());
				}
				final DatagramSocket Socket = ReceiveSocket;
				final Handler AppHandler = mHandler;
				// A dedicated thread blocks in receive and feeds each datagram to Protocol.Parser,
				// reusing one buffer for every packet.
				ReceiveThread = new Thread() {
					public void run() {
						byte[] buffer = new byte[LthProtocol.MAX_DATA_BUFFER_LENGTH + 7];
						// Closing ReceiveSocket in onDestroy makes receive throw. The isClosed
						// check then ends the loop. Other IO errors just wait for the next packet.
						while (!isInterrupted() && Socket.isBound()) {
							DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
							try {
								Socket.receive(packet);
							} catch (IOException e) {
								if (Socket.isClosed()) break;
								continue;
							}
							Protocol.Parser(packet.getData(), packet.getLength());
							// The protocol keeps one buffer: wait until the handler has used it
							final CountDownLatch Handled = new CountDownLatch(1);
							// The looper runs posted work in order, so this countdown runs only
							// after whatever Parser posted to the same handler has been handled.
							AppHandler.post(new Runnable() {
								public void run() {
									Handled.countDown();
								}
							});
							try {
								Handled.await();
							} catch (InterruptedException e) {
								break;
							}
						}
					}
				};
				ReceiveThread.start();
			}
			// Updated on every call, so a rewritten config.dat takes effect without creating a new
			// protocol.
			Protocol.MyId = RtId;
			Protocol.DestinationAddress = DefaultIPAddress;
			Protocol.DestinationPort = DestinationPort;
		}
		else if (BtThread == null) {
			BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> Devices = (mAdapter != null) ? mAdapter.getBondedDevices() : null;
			if (Devices != null && Devices.size() > 0) {
				BtThread = new BlueThread(this, Devices.iterator().next(), mHandler);
				BtProtocol = BtThread.mProtocol;
			}
			else {
				Toast.makeText(getApplicationContext(), "Nenhum dispositivo Bluetooth pareado.", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A returned configuration is written, and StartTerminal then rereads it from the file.
		// Cancelling the configuration screen closes the app.
		if (requestCode == NO_CONFIG_RESULT) {
			if (resultCode == RESULT_OK) {
				LoginActivity.WriteConfigFile(data.getStringExtra("ConfigData"));
				StartTerminal();
			}
			else {
				finish();
			}
		}
		else if (requestCode == LOGIN_RESULT) {
			if (resultCode == RESULT_OK) {
				Logged = true;
				Stats.LoginTime = Now();
			}
			else {
				// A failed or cancelled login starts the terminal over, which rereads config.dat
				// and shows the login again.
				StartTerminal();
			}
		}
		else if (requestCode == RECEIVED_RUN_RESULT) {
			// A run aborted while ReceivedRun was showing is stored as aborted by the base and
			// dropped, which frees mRun for the next run.
			if (resultCode == ReceivedRun.RESULT_ABORTED && mRun != null) {
				SaveNewRun(RunDataStorage.RUN_ABORTED_BY_BS);
				mRun = null;
			}
		}
	}

	/** The command code of the packet the active protocol has just read. */
	public int ActiveCommand() {
		return (Protocol != null) ? Protocol.Command : BtProtocol.Command;
	}

	/**
	 * Configuration received by the active link. CONFIG fills it in, and LocationChanged and
	 * RunAccepted read it.
	 */
	public ConfigParam ActiveConfig() {
		return (Protocol != null) ? Protocol.Config : BtProtocol.Config;
	}

	/**
	 * Data holds the payload without the header and Length is its size. Every case reads fixed
	 * offsets, and multi-byte numbers are big-endian.
	 */
	public void CommandReceived(int Command, int Length, byte[] Data) {
		switch (Command) {
		case LthProtocol.ACK:
			// The first payload byte names the command being acknowledged.
			AckReceived(Data[0] & 0xFF);
			break;
		case LthProtocol.NACK:
			if ((Data[0] & 0xFF) == LthProtocol.LOGIN)
				sendBroadcast(new Intent("com.gui_test.SEND_LOGIN_NACK"), BROADCAST_PERMISSION);
			break;
		case LthProtocol.LOGIN_NACK:
			Intent LoginNack = new Intent("com.gui_test.SEND_LOGIN_NACK_REASON");
			// Only the first Length bytes are forwarded, because the array may be larger than the
			// payload.
			LoginNack.putExtra("Reason", Arrays.copyOf(Data, Length));
			sendBroadcast(LoginNack, BROADCAST_PERMISSION);
			break;
		case LthProtocol.CAD_ACK:
			// Two-byte point number. For example, bytes 0x01 0x2C give 256 + 44 = 300. The current
			// location is kept so that LocationChanged can measure the distance from the point.
			CadPoint = ((Data[0] & 0xFF) << 8) + (Data[1] & 0xFF);
			CadLocation = CurLocation;
			CarStatus = ConfigParam.LOC_REGISTERED;
			ShowStatus();
			break;
		case LthProtocol.POINT_ACK:
			Intent PointAck = new Intent("com.gui_test.SEND_POINT_CHK_ACK");
			PointAck.putExtra("CarPoints", ((Data[0] & 0xFF) << 8) + (Data[1] & 0xFF));
			sendBroadcast(PointAck, BROADCAST_PERMISSION);
			break;
		case LthProtocol.SEND_RUN:
		case LthProtocol.SEND_RUN_V2:
			RunReceived(Command, Length, Data);
			break;
		case LthProtocol.RUN_ABORT:
			// Four-byte run number. The top byte is widened to long first, so bytes 0x80 00 00 01
			// give 2147483649 rather than a negative value.
			long AbortedRun = ((long) (Data[0] & 0xFF) << 24) + ((Data[1] & 0xFF) << 16) + ((Data[2] & 0xFF) << 8) + (Data[3] & 0xFF);
			AbortByCar = false;
			if (Protocol != null) Protocol.sendRunAbortAck(AbortedRun, Lat, Longi);
			else BtProtocol.sendRunAbortAck(AbortedRun, Lat, Longi);
			sendBroadcast(new Intent("com.gui_test.RUN_ABORT"), BROADCAST_PERMISSION);
			break;
		case LthProtocol.MSG:
		case LthProtocol.UNCONF_MSG:
			MessageDatabase Msg = new MessageDatabase();
			if (Protocol != null) Protocol.ExtractMessageInfo(Data, Msg, Length);
			else BtProtocol.ExtractMessageInfo(Data, Msg, Length);
			DatabaseHandler mDbSource = new DatabaseHandler(getApplicationContext());
			mDbSource.addMsg(Msg);
			mDbSource.close();
			if (Protocol != null) Protocol.sendMessageAck(Msg.getMsgID());
			else BtProtocol.sendMessageAck(Msg.getMsgID());
			Intent NewMsg = new Intent("com.gui_test.NEW_MSG");
			NewMsg.putExtra("MsgNbr", ShowUnreaded());
			sendBroadcast(NewMsg, BROADCAST_PERMISSION);
			break;
		case LthProtocol.PENDENCY:
			PendencyReceived(Data);
			break;
		case LthProtocol.CLIENT_MSG:
			Intent FromClient = new Intent("com.gui_test.MSG_FROM_CLIENT");
			// The first four bytes are the message id, acknowledged below, and the rest is the
			// text.
			FromClient.putExtra("MSG", new String(Data, 4, Length - 4));
			sendBroadcast(FromClient, BROADCAST_PERMISSION);
			if (Protocol != null) Protocol.sendClientMsgAck(((Data[0] & 0xFF) << 24) + ((Data[1] & 0xFF) << 16) + ((Data[2] & 0xFF) << 8) + (Data[3] & 0xFF));
			break;
		case LthProtocol.CLIENT_MSG_ACK:
			sendBroadcast(new Intent("com.gui_test.MSG_CLIENT_ACK"), BROADCAST_PERMISSION);
			break;
		case LthProtocol.SPEED_CONFIG:
			// The text needs at least three CRLF-separated lines (user, password, id). Fewer lines
			// are ignored without a reply.
			String SpeedConfig[] = new String(Data, 0, Length).split("\r\n");
			if (SpeedConfig.length >= 3) {
				Intent ConfigReceived = new Intent("com.gui_test.CONFIG_RECEIVED");
				ConfigReceived.putExtra("USER", SpeedConfig[0]);
				ConfigReceived.putExtra("PASS", SpeedConfig[1]);
				ConfigReceived.putExtra("ID", SpeedConfig[2]);
				sendBroadcast(ConfigReceived, BROADCAST_PERMISSION);
			}
			break;
		case LthProtocol.SPEED_CONFIG_CLEAR:
			sendBroadcast(new Intent("com.gui_test.CONFIG_CLEAR"), BROADCAST_PERMISSION);
			break;
		case LthProtocol.CONFIG:
			ConfigParam Config = ActiveConfig();
			// The payload needs at least 11 bytes. Distances and the location time are two-byte
			// values, for example 0x00 0x1E = 30. LocationChanged multiplies MaxLocTime by 1000
			// (seconds), and RunAccepted multiplies TimeToShowPhone by 60000 (minutes).
			Config.LocType = Data[0] & 0xFF;
			Config.WhenToLoc = Data[1] & 0xFF;
			Config.MaxLocDistance = ((Data[2] & 0xFF) << 8) + (Data[3] & 0xFF);
			Config.MaxDeregDistance = ((Data[4] & 0xFF) << 8) + (Data[5] & 0xFF);
			Config.MaxLocTime = ((Data[6] & 0xFF) << 8) + (Data[7] & 0xFF);
			Config.TimeToBoard = Data[8] & 0xFF;
			Config.TimeToArrive = Data[9] & 0xFF;
			Config.TimeToShowPhone = Data[10] & 0xFF;
			if (Protocol != null) Protocol.sendConfigAck();
			else BtProtocol.sendConfigAck();
			break;
		case LthProtocol.REQ_LOC:
			if (Protocol != null) Protocol.sendLocation(Lat, Longi);
			else BtProtocol.sendLocation(Lat, Longi);
			break;
		case LthProtocol.REQ_STATUS:
			// Only the UDP protocol answers a status request. It reports login, car state, run
			// call state, run number, point, position, user and version.
			if (Protocol != null) Protocol.sendStatusReport(Logged ? 1 : 0, CarStatus, (mRun != null) ? mRun.RunCallStatus : 0,
					RunNumber(), CadPoint, Lat, Longi, LastLoggedUser, AppData);
			break;
		case LthProtocol.REQ_CAD_DEF:
			if (Protocol != null) Protocol.sendCadDefReply(CadPoint);
			else BtProtocol.sendCadDefReply(CadPoint);
			break;
		case LthProtocol.CANCEL_SPEED_PANIC:
			PanicOff();
			break;
		case LthProtocol.FORCE_CLOSE_SPEED:
			Leave();
			break;
		}
	}

	/**
	 * Answered is the command code the central acknowledged. Codes without a case are ignored.
	 */
	public void AckReceived(int Answered) {
		switch (Answered) {
		case LthProtocol.LOGIN:
			sendBroadcast(new Intent("com.gui_test.SEND_LOGIN_ACK"), BROADCAST_PERMISSION);
			break;
		case LthProtocol.WAKE_UP:
			// Any change of car status leaves the registered point, so CadPoint is reset before
			// the status view is redrawn.
			CadPoint = 0;
			CarStatus = ConfigParam.LOC_FREE;
			ShowStatus();
			break;
		case LthProtocol.BUSY_CMD:
			CadPoint = 0;
			CarStatus = ConfigParam.LOC_BUSY;
			ShowStatus();
			break;
		case LthProtocol.SLEEP:
			CadPoint = 0;
			CarStatus = ConfigParam.LOC_OFFLINE;
			ShowStatus();
			break;
		case LthProtocol.RUN_ACK:
			// Confirmation arrived, so the pending NoAck check is cancelled.
			if (mRun != null) mRun.RunCallStatus = RunDataStorage.RUN_CALL_CONFIRMED;
			mHandler.removeCallbacks(NoAck);
			break;
		case LthProtocol.SEND_AC:
		case LthProtocol.SEND_AE:
			// Both acknowledgements are broadcast with a flag telling which one it was. Only AC
			// marks the run collected and updates its stored row.
			boolean Collected = (Answered == LthProtocol.SEND_AC);
			if (mRun != null && Collected) {
				mRun.Collected = true;
				UpdateRun();
			}
			Intent i = new Intent("com.gui_test.COLLECTED");
			i.putExtra("Collected", Collected);
			sendBroadcast(i, BROADCAST_PERMISSION);
			break;
		case LthProtocol.RUN_ABORT:
			// The central accepted this car's own abort, so RunCancelled will record it as aborted
			// by the client and not by the base.
			AbortByCar = true;
			sendBroadcast(new Intent("com.gui_test.SEND_RUN_CANCEL_ACK"), BROADCAST_PERMISSION);
			sendBroadcast(new Intent("com.gui_test.RUN_CANCEL_ACK"), BROADCAST_PERMISSION);
			break;
		case LthProtocol.DATA_MSG:
		case LthProtocol.CODE_MSG:
			sendBroadcast(new Intent("com.gui_test.SEND_MSG_ACK"), BROADCAST_PERMISSION);
			break;
		}
	}

	/**
	 * Only one run is held at a time. A second run is refused with ALREADY_IN_RUN, using the
	 * number from its first four bytes, and the current run is kept.
	 */
	public void RunReceived(int Command, int Length, byte[] Data) {
		if (mRun != null) {
			long RunNumber = ((long) (Data[0] & 0xFF) << 24) + ((Data[1] & 0xFF) << 16) + ((Data[2] & 0xFF) << 8) + (Data[3] & 0xFF);
			if (Protocol != null) Protocol.sendCantAccept(RunNumber, LthProtocol.ALREADY_IN_RUN);
			else BtProtocol.sendCantAccept(RunNumber, SpeedProtocol.ALREADY_IN_RUN);
			return;
		}
		// SEND_RUN carries a fixed layout. SEND_RUN_V2 needs Length to parse its fields.
		mRun = new RunDataStorage(this, mHandler);
		if (Command == LthProtocol.SEND_RUN)
			mRun.ExtractAll(Data);
		else
			mRun.ExtractAllv2(Data, Length);
		mRun.ReceivedPosition[0] = Lat;
		mRun.ReceivedPosition[1] = Longi;
		Stats.RunsReceived++;

		Intent i = new Intent(this, ReceivedRun.class);
		i.putExtra("VERSION", mRun.RunVersion);
		// Version 0 runs show one address string. Later versions show split fields and a distance.
		if (mRun.RunVersion == 0) {
			i.putExtra("ADDRESS", mRun.Address);
		}
		else {
			int Distance = 0;
			try {
				float[] Results = new float[1];
				// Straight-line metres from the current position to the client's coordinates.
				// Without a location yet, or with coordinates that don't parse, the exception
				// leaves the distance at 0.
				Location.distanceBetween(CurLocation.getLatitude(), CurLocation.getLongitude(),
						Double.parseDouble(mRun.ClientLat), Double.parseDouble(mRun.ClientLong), Results);
				Distance = (int) Results[0];
			} catch (Exception e) {
				Distance = 0;
			}
			i.putExtra("STREET", mRun.Street);
			// A missing street number is sent as an empty string.
			i.putExtra("NUMBER", (mRun.Number != null) ? mRun.Number : "");
			i.putExtra("NEIGHBOR", mRun.Neighbor);
			i.putExtra("CITY", mRun.City);
			i.putExtra("ORIGIN", mRun.Origin);
			i.putExtra("ENTERPRISE", mRun.Enterprise);
			i.putExtra("DISTANCE", Distance);
		}
		startActivityForResult(i, RECEIVED_RUN_RESULT);
	}

	/**
	 * Reached through handler code 400. The ACK is sent only when MustSendRunAck asks for it, and
	 * it then re-arms NoAck for NO_ACK_TIME so that only the latest acceptance is timed.
	 */
	public void RunAccepted() {
		if (mRun == null) return;
		if (MustSendRunAck) {
			if (Protocol != null) Protocol.sendRunAck(mRun.RunNumber);
			else if (BtProtocol != null) BtProtocol.sendRunAck(mRun.RunNumber);
			MustSendRunAck = false;
			mRun.RunCallStatus = RunDataStorage.RUN_CALL_ACCEPTED;
			mHandler.removeCallbacks(NoAck);
			mHandler.postDelayed(NoAck, NO_ACK_TIME);
		}
		Stats.RunsAccepted++;
		// With TimeToShowPhone = 5, the phone becomes due 5 × 60000 = 300000 ms after acceptance.
		mRun.ShowPhoneTime = System.currentTimeMillis() + ActiveConfig().TimeToShowPhone * 60000L;
		MustShowPhone = !mRun.Phone.equals("");
		// The run is first inserted as accepted, then shown, so RunDataActivity receives a run
		// that already has its database code.
		SaveNewRun(RunDataStorage.RUN_ACCEPTED);
		OpenRunActivity();
	}

	/**
	 * Reposts itself every KEEP_ALIVE_TIME from onCreate until onDestroy removes it.
	 */
	public Runnable KeepAlive = new Runnable() {
		public void run() {
			sendBroadcast(new Intent(getPackageName() + ".SERVICE_KEEPALIVE"), BROADCAST_PERMISSION);
			mHandler.postDelayed(this, KEEP_ALIVE_TIME);
		}
	};

	/** The central has not acknowledged the RUN_ACK in NO_ACK_TIME. */
	public Runnable NoAck = new Runnable() {
		public void run() {
			// Runs once, NO_ACK_TIME after acceptance. Nothing is sent if the run ended or RUN_ACK
			// arrived in the meantime.
			if (mRun != null && mRun.RunCallStatus != RunDataStorage.RUN_CALL_CONFIRMED)
				sendBroadcast(new Intent("com.gui_test.NO_ACK_FROM_CENTRAL"), BROADCAST_PERMISSION);
		}
	};

	public void RunRefused() {
		if (mRun == null) return;
		// The refusal reason comes from the static RunNackType on UDP. The Bluetooth refusal
		// carries none.
		if (Protocol != null) Protocol.sendRunNack(mRun.RunNumber, RunNackType);
		else if (BtProtocol != null) BtProtocol.sendRunNack(mRun.RunNumber);
		MustSendRunNack = false;
		Stats.RunsRefused++;
		SaveNewRun(RunDataStorage.RUN_REJECTED);
		mRun = null;
	}

	public void RunLost() {
		if (mRun == null) return;
		// If a refusal reason was pending, it is sent. Otherwise the run is reported as timed out.
		// Either way it is stored as RUN_TIMEOUT.
		int Type = MustSendRunNack ? RunNackType : RunDataStorage.RUN_TIMEOUT;
		if (Protocol != null) Protocol.sendRunNack(mRun.RunNumber, Type);
		else if (BtProtocol != null) BtProtocol.sendRunNack(mRun.RunNumber);
		MustSendRunNack = false;
		Stats.RunsLost++;
		SaveNewRun(RunDataStorage.RUN_TIMEOUT);
		mRun = null;
	}

	public void RunFinished() {
		if (mRun == null) return;
		// Collected is reset and the end time and place are written to the run's existing row, not
		// inserted as a new one.
		mRun.Collected = false;
		mRun.FinishedTime = Now();
		mRun.FinishedPosition[0] = Lat;
		mRun.FinishedPosition[1] = Longi;
		UpdateRun();
		mRun = null;
	}

	public void RunCancelled() {
		if (mRun == null) return;
		// AbortByCar is set by the ACK of this car's own abort and cleared by an abort from the
		// central, so it picks which side the stored status names. It is reset after use.
		mRun.RunStatus = AbortByCar ? RunDataStorage.RUN_ABORTED_BY_CL : RunDataStorage.RUN_ABORTED_BY_BS;
		AbortByCar = false;
		UpdateRun();
		mRun = null;
	}

	/**
	 * Callers guard against a null mRun. The row is inserted, and the code the database then
	 * reports is kept in mRun.Code, so later UpdateRun calls build their record from a run
	 * carrying it.
	 */
	public void SaveNewRun(int Status) {
		mRun.RunStatus = Status;
		DatabaseHandler mDbSource = new DatabaseHandler(getApplicationContext());
		mDbSource.addRun(new RunDatabase(mRun));
		mRun.Code = mDbSource.getActualRunCode();
		mDbSource.close();
	}

	public void UpdateRun() {
		DatabaseHandler mDbSource = new DatabaseHandler(getApplicationContext());
		mDbSource.updateRun(new RunDatabase(mRun));
		mDbSource.close();
	}

	/**
	 * The run is passed as an extra, so the screen works on the copy carried in the intent.
	 */
	public void OpenRunActivity() {
		Intent i = new Intent(this, RunDataActivity.class);
		i.putExtra("mRunData", mRun);
		startActivity(i);
	}

	/**
	 * The active protocol parses the list into its own fields, which are read back here.
	 */
	public void PendencyReceived(byte[] Data) {
		PendencyData[] PendData;
		if (Protocol != null) {
			Protocol.ExtractPendencies(Data);
			NbrPend = Protocol.NumberOfPendencies;
			PendData = Protocol.PendData;
		}
		else {
			BtProtocol.ExtractPendencies(Data);
			NbrPend = BtProtocol.NumberOfPendencies;
			PendData = BtProtocol.PendData;
		}
		PendItens = new String[NbrPend];
		for (int i = 0; i < NbrPend; i++) {
			// Each entry is the zone number, " - " and the name. For example, zone 12 named Centro
			// gives "12 - Centro".
			PendItens[i] = String.valueOf(PendData[i].PendZoneNbr) + " - " + PendData[i].PendName;
		}
		Intent i = new Intent("com.gui_test.PENDENCIA");
		i.putExtra("NbrPend", NbrPend);
		i.putExtra("PendItens", PendItens);
		sendBroadcast(i, BROADCAST_PERMISSION);

		// The list pops up on its own only when enabled in the app configuration, not already
		// open, and not empty.
		if (PopPendOnScreen && !Pendencias.Running && NbrPend > 0) {
			OpenPendencies();
		}
		// The beep sounds only while the car is offline, and only if beeping was not turned off in
		// the app configuration.
		if (BeepPendWhenOffline && CarStatus == ConfigParam.LOC_OFFLINE) {
			MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.ok_sound);
			mp.start();
		}
	}

	public void OpenPendencies() {
		Intent i = new Intent(this, Pendencias.class);
		i.putExtra("NbrPend", NbrPend);
		i.putExtra("PendItens", PendItens);
		startActivity(i);
	}

	/**
	 * A new position: kept for the packets, reported per the central's configuration, and
	 * leaving the point when farther than MaxDeregDistance from where it was registered.
	 */
	public void LocationChanged(Location Loc) {
		// A broadcast without a LOCATION extra gives null and is ignored.
		if (Loc == null) return;
		CurLocation = Loc;
		// Degrees are scaled to the full int range, with latitude sign-inverted. For example,
		// latitude 45 gives -45 × 2^31 / 90 = -1073741824, and longitude 90 gives 90 × 2^31 / 180
		// = 1073741824. The casts truncate toward zero.
		Lat = (long) (-Loc.getLatitude() * 2147483648.0 / 90);
		Longi = (long) (Loc.getLongitude() * 2147483648.0 / 180);
		if (Protocol != null) {
			Protocol.Latitude = Lat;
			Protocol.Longitude = Longi;
		}
		else if (BtProtocol != null) {
			BtProtocol.Latitude = Lat;
			BtProtocol.Longitude = Longi;
		}
		else return;
		if (!Logged) return;

		ConfigParam Config = ActiveConfig();
		long Now = System.currentTimeMillis();
		// WhenToLoc lists the car states in which positions are reported, and CarStatus is checked
		// against it.
		if (Config.checkLocType(Config.WhenToLoc, CarStatus)) {
			boolean Send = false;
			// The first position is always sent by distance, because LastLocSent is null. Later
			// ones are sent after moving at least MaxLocDistance metres.
			if (Config.checkLocType(Config.LocType, ConfigParam.LOC_BY_DISTANCE)
					&& (LastLocSent == null || Loc.distanceTo(LastLocSent) >= Config.MaxLocDistance))
				Send = true;
			// With MaxLocTime = 30, a position is sent once 30000 ms have passed since the last
			// one sent.
			if (Config.checkLocType(Config.LocType, ConfigParam.LOC_BY_TIME)
					&& Now - LastLocTime >= Config.MaxLocTime * 1000L)
				Send = true;
			if (Send) {
				if (Protocol != null) Protocol.sendLocation(Lat, Longi);
				else BtProtocol.sendLocation(Lat, Longi);
				LastLocSent = Loc;
				LastLocTime = Now;
			}
		}
		// CadLocation is where the car stood when CAD_ACK arrived. Moving farther than
		// MaxDeregDistance metres from it leaves the point and makes the car free.
		if (CadPoint != 0 && CadLocation != null && Loc.distanceTo(CadLocation) > Config.MaxDeregDistance) {
			if (Protocol != null) Protocol.sendQuitCad(LthProtocol.QUIT_CAD_BY_DISTANCE, Lat, Longi);
			else BtProtocol.sendQuitCad(SpeedProtocol.QUIT_CAD_BY_DISTANCE, Lat, Longi);
			CadPoint = 0;
			CarStatus = ConfigParam.LOC_FREE;
			ShowStatus();
		}
	}

	/**
	 * May be called from any thread: only the static field is written here, and the UI work is
	 * posted to the handler. A non-zero state counts as online. After onDestroy clears NetHandler,
	 * only OldConnState is updated.
	 */
	public static void setNetState(int state) {
		OldConnState = state;
		if (NetHandler != null)
			NetHandler.obtainMessage(3, (state != 0) ? 1 : 0, 0).sendToTarget();
	}

	public void ConnectionLost() {
		mStatusView.setText("SEM CONEXÃO");
		sendBroadcast(new Intent("com.gui_test.CONNECTION_LOST"), BROADCAST_PERMISSION);
	}

	public void ConnectionOnline() {
		// Going back online restores the status text that ConnectionLost replaced.
		ShowStatus();
		sendBroadcast(new Intent("com.gui_test.CONNECTION_ONLINE"), BROADCAST_PERMISSION);
	}

	public void ShowStatus() {
		// Any status other than free, busy or registered, including LOC_OFFLINE, shows OFFLINE.
		if (CarStatus == ConfigParam.LOC_FREE)
			mStatusView.setText("LIVRE");
		else if (CarStatus == ConfigParam.LOC_BUSY)
			mStatusView.setText("OCUPADO");
		else if (CarStatus == ConfigParam.LOC_REGISTERED)
			mStatusView.setText("PONTO " + String.valueOf(CadPoint));
		else
			mStatusView.setText("OFFLINE");
	}

	/** Shows the unread count on btnMsgReceived and returns it. */
	public int ShowUnreaded() {
		DatabaseHandler mDbSource = new DatabaseHandler(getApplicationContext());
		int NumberOfUnreadedMsg = mDbSource.getUnreadedMsg();
		mDbSource.close();
		// The button turns green while any message is unread and gray at zero. It is refreshed on
		// each new message and in onResume.
		if (NumberOfUnreadedMsg > 0)
			mBtnMsgReceived.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
		else
			mBtnMsgReceived.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
		mBtnMsgReceived.setText(String.valueOf(NumberOfUnreadedMsg));
		return NumberOfUnreadedMsg;
	}

	/**
	 * 0 stands for no run in the packets that carry a run number.
	 */
	public long RunNumber() {
		return (mRun != null) ? mRun.RunNumber : 0;
	}

	/**
	 * Day-month-year with a 24-hour time, the form stored in the run's time fields.
	 */
	public String Now() {
		return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
	}

	/**
	 * Panic state is static and may be cleared by the central's CANCEL_SPEED_PANIC or on destroy.
	 * Cancelling the timer stops its pending runs.
	 */
	public void PanicOff() {
		PanicStatus = false;
		if (PanicTimer != null) {
			PanicTimer.cancel();
			PanicTimer = null;
		}
	}

	/** Goes offline, logs out, stops the service and closes every screen. */
	public void Leave() {
		// Over UDP the car goes offline and then logs out. Over Bluetooth only the offline packet
		// is sent.
		if (Protocol != null) {
			Protocol.sendGoOffline(Lat, Longi);
			Protocol.sendLogout(Lat, Longi);
		}
		else if (BtProtocol != null) BtProtocol.sendGoOffline(Lat, Longi);
		// The service and every open screen are told to close before this activity finishes.
		sendBroadcast(new Intent(getPackageName() + ".END_SERVICE"), BROADCAST_PERMISSION);
		sendBroadcast(new Intent("com.gui_test.CLOSE_ALL"), BROADCAST_PERMISSION);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation. Returning true consumes the key, so the activity is not
		// finished by the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setMessage("Deseja sair do sistema?").setCancelable(true)
			.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Leave();
				}
			})
			.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// All of the app's notifications are cleared whenever the main screen comes to the front.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		// With Wi-Fi not allowed, it is switched off and polled up to 10 × 100 ms, so at most
		// about one second is spent waiting on the main thread.
		if (!UseWifi) {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);
			for (int i = 0; i < 10 && wifiManager.isWifiEnabled(); i++) SystemClock.sleep(100);
		}
		super.onResume();
		ShowUnreaded();
		// The flag is cleared first, so the run screen is reopened at most once per request, and
		// only for a run still in the accepted state.
		if (MustOpenRunActivity) {
			MustOpenRunActivity = false;
			if (mRun != null && mRun.RunStatus == RunDataStorage.RUN_ACCEPTED)
				OpenRunActivity();
		}
	}

	@Override
	protected void onDestroy() {
		IsRunning = false;
		// unregisterReceiver throws if the receiver is not registered. The exception is only
		// logged so that the rest of the teardown still runs.
		try {
			unregisterReceiver(mBroad);
		} catch (Exception e) {
			Log.d("EXCEPTION", "MainActivity OnDestroy, Unregister Receiver");
		}
		mHandler.removeCallbacks(KeepAlive);
		mHandler.removeCallbacks(NoAck);
		PanicOff();
		// Interrupting alone does not unblock receive. Closing the socket makes receive throw, and
		// the thread then sees isClosed and stops.
		if (ReceiveThread != null) ReceiveThread.interrupt();
		if (ReceiveSocket != null) ReceiveSocket.close();
		if (BtThread != null) {
			BtThread.Terminate = true;
			BtThread.cancel();
		}
		// NetHandler is cleared only if it still points at this instance's handler, so a newer
		// MainActivity that already replaced it keeps its own.
		if (NetHandler == mHandler) NetHandler = null;
		super.onDestroy();
	}
}

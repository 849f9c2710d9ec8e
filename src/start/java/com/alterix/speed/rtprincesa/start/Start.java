/*
 * main starts JUnit on Session, and Session's one test hands control to Device.run. The Platform
 * shadow does not carry out activity starts, service starts, binds or unbinds. It puts each one
 * into a shared queue, and Device.pump later drains that queue on the main thread. There it builds
 * activities and services with Robolectric controllers and keeps its own stack of Screen and map
 * of Svc. On each pass of the loop, the main looper is advanced by the wall-clock time that has
 * passed, then pump runs, then at most one typed command is handled, so app timers fire at a real
 * pace between commands.
 */
package com.alterix.speed.rtprincesa.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the terminal (MainActivity, or BrilabexDriveActivity given "drive") under Robolectric and lets
 * a person drive it with commands typed on standard input. It plays the platform's part Robolectric
 * leaves out: it launches the activities and services the app starts, hands results back, keeps the
 * main looper and the clock going with real time and sets the device's state the app waits on.
 */
public class Start {

	/**
	 * Printed at start and whenever the first word matches no case in command, so it has to name
	 * every case handled there.
	 */
	static final String HELP = "comandos: show | click <id> [vezes] | type <id> <texto> | item <n> | button <positive|negative|neutral>"
			+ " | back | wait <segundos> | gps <lat> <lon> | net <wifi|mobile|none> | shot <arquivo.png> | quit";

	/**
	 * The properties are set before JUnitCore runs Session so the Robolectric runner sees them;
	 * the optional first argument becomes start.screen, which Device.run reads.
	 */
	public static void main(String[] args) {
		// Makes Robolectric instrument the Android jars at run time instead of using its
		// preinstrumented ones.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		if (args.length > 0)
			System.setProperty("start.screen", args[0]);
		// Robolectric's native graphics (needed by "shot") where its library exists for this machine
		String os = System.getProperty("os.name").toLowerCase().startsWith("mac") ? "mac" : "linux";
		// Turns the JVM's architecture names into the folder names checked below, e.g. amd64 on
		// Linux gives x86_64, so that machine looks for /native/linux/x86_64/.
		String arch = System.getProperty("os.arch").replace("amd64", "x86_64").replace("arm64", "aarch64");
		// NATIVE is set only when that resource folder is on the classpath; shot checks this
		// property and writes no image without it.
		if (Start.class.getResource("/native/" + os + "/" + arch + "/") != null)
			System.setProperty("robolectric.graphicsMode", "NATIVE");
		// Robolectric 4.18.1 prints every broadcast it matches on the error stream: those lines are left out
		PrintStream err = System.err;
		// The error stream gets a line buffer: bytes collect until a newline, then the whole line
		// goes on to the real stream unless it both starts with "Intent = " and contains "Matching
		// wrappers".
		System.setErr(new PrintStream(new OutputStream() {
			ByteArrayOutputStream line = new ByteArrayOutputStream();

			@Override
			public void write(int b) {
				line.write(b);
				if (b == '\n') {
					// The decoded text is used only for the two tests; the bytes written are the
					// original ones, so the line passes through unchanged.
					if (!line.toString().startsWith("Intent = ") || !line.toString().contains("Matching wrappers"))
						err.write(line.toByteArray(), 0, line.size());
					line.reset();
				}
			}
		}, true));
		// Runs Session's single test on this thread; the whole interactive session happens inside
		// this call.
		Result r = JUnitCore.runClasses(Session.class);
		// Only failure traces are printed; the exit code, 0 or 1, tells a calling script whether
		// the test passed.
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/** The platform's side of startActivity, startService, bindService and unbindService: queued for the session. */
	@Implements(Instrumentation.class)
	public static class Platform extends ShadowInstrumentation {
		/**
		 * Entries are {kind, intent, caller activity or connection, request code}, and the request
		 * code is present only for activities. The queue is concurrent, so any thread can add
		 * while pump polls.
		 */
		static final Queue<Object[]> asked = new ConcurrentLinkedQueue<>();

		@Implementation
		protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, Activity target,
				Intent intent, int requestCode, Bundle options) {
			// Null means no immediate result. The real launch happens later in Device.launch,
			// which uses the caller and request code kept here to route a result.
			asked.add(new Object[] {"activity", intent, target, requestCode});
			return null;
		}

		@Override
		protected ComponentName startService(Intent intent) {
			asked.add(new Object[] {"start", intent, null});
			// Reports the service as started by echoing the intent's component; the service is
			// created and onStartCommand runs only when handle takes this entry.
			return intent.getComponent();
		}

		@Override
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			asked.add(new Object[] {"bind", intent, connection});
			// Always reports success; onServiceConnected reaches the connection later from handle,
			// not during this call.
			return true;
		}

		@Override
		protected void unbindService(ServiceConnection connection) {
			// Only the connection is kept; handle looks for it in every running service.
			asked.add(new Object[] {"unbind", null, connection});
		}
	}

	/**
	 * A JUnit class so that RobolectricTestRunner sets up the Android environment with Platform
	 * installed before run executes.
	 */
	@RunWith(RobolectricTestRunner.class)
	@Config(shadows = Platform.class)
	public static class Session {
		@Test
		public void run() throws Exception {
			// Lasts until a quit command or the end of standard input.
			new Device().run();
		}
	}

	/** One activity on the stack. */
	static class Screen {
		ActivityController<? extends Activity> controller;
		/**
		 * caller and request tell where this screen's result goes when it finishes; request is -1
		 * when no result was asked, as with the first screen.
		 */
		Activity activity, caller;
		int request;
		/**
		 * These mirror the lifecycle calls already made through the controller, so pause and
		 * resume send only the transitions that are due.
		 */
		boolean resumed, stopped;
		/**
		 * Results that came while this screen was not resumed, each {request, code, data}; resume
		 * delivers them before onResume.
		 */
		List<Object[]> results = new ArrayList<>();
	}

	/** One running service. */
	static class Svc {
		ServiceController<?> controller;
		/**
		 * Taken from onBind on the first bind and handed to every later connection.
		 */
		IBinder binder;
		/**
		 * Set by a start request and cleared when the service stops itself; the service is
		 * destroyed only once this is false and no connection is left.
		 */
		boolean started;
		List<ServiceConnection> connections = new ArrayList<>();
	}

	/** The phone: its activity stack, its running services, the state the app reads and the typed commands. */
	static class Device {
		final Application app = RuntimeEnvironment.getApplication();
		final List<Screen> stack = new ArrayList<>();
		final Map<String, Svc> services = new HashMap<>();
		/**
		 * Filled by the reader thread; the loop polls it with a short timeout, so waiting for
		 * input never stalls the looper.
		 */
		final BlockingQueue<String> typed = new LinkedBlockingQueue<>();
		final Clock clock = Clock.systemUTC();
		boolean quit;
		/**
		 * startId counts start requests and gives each its onStartCommand id; toasts is how many
		 * shown toasts events has already printed.
		 */
		int startId, toasts;
		/**
		 * The top screen and dialog that events last reported, so a line is printed only when one
		 * changes.
		 */
		Object lastTop, lastDialog;

		void run() throws Exception {
			setUp();
			// Standard input is read on a daemon thread so the loop keeps running the looper while
			// it waits; end of input or a read error queues quit.
			Thread reader = new Thread(() -> {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
					for (String line; (line = in.readLine()) != null; )
						typed.add(line);
				} catch (Exception e) {
					// the end of the input ends the session
				}
				typed.add("quit");
			});
			reader.setDaemon(true);
			reader.start();
			String drive = "com.brilabex.drive.BrilabexDriveActivity";
			// start.screen, set from main's first argument, selects the drive activity when it
			// equals drive; any other value, or none, opens the package's MainActivity.
			Intent first = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.setClassName(app, System.getProperty("start.screen", "").equals("drive") ? drive : app.getPackageName() + ".MainActivity");
			// The first screen is queued like any startActivity, so launch builds it on the first
			// pump; caller null and request -1 mean nobody receives its result.
			Platform.asked.add(new Object[] {"activity", first, null, -1});
			say(HELP);
			// t0 sets session time to zero; done is how far the looper's clock has been advanced,
			// and busyUntil is the session time before which no command is read.
			long t0 = clock.millis(), done = 0, busyUntil = 0;
			while (!quit) {
				long now = clock.millis() - t0;
				if (now > done) {
					// Advances the looper by exactly the wall time since the last advance, e.g. 37
					// ms, which runs every message and timer due in that span; done then catches
					// up, so no span counts twice.
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
					done = now;
				}
				pump();
				// During a wait the looper keeps moving and pump keeps running, but typed lines
				// stay queued until busyUntil passes.
				if (now < busyUntil) {
					Thread.sleep(10);
					continue;
				}
				// A wait of at most 10 ms keeps the looper moving in small steps while nobody
				// types.
				String line = typed.poll(10, TimeUnit.MILLISECONDS);
				if (line == null || line.trim().isEmpty())
					continue;
				say("> " + line.trim());
				try {
					// Splits into at most three words so the last one keeps its spaces, e.g. "type
					// nome João da Silva" gives {type, nome, João da Silva}.
					String[] w = line.trim().split("\\s+", 3);
					// wait is handled here because it needs the loop's clock: "wait 1.5" sets
					// busyUntil to 1500 ms after now.
					if (w[0].equals("wait"))
						busyUntil = now + (long) (Double.parseDouble(w[1]) * 1000);
					else
						command(w);
				} catch (Exception e) {
					// Any failure, such as an unknown view or a bad number, is printed, and the
					// session goes on.
					say("erro: " + e);
				}
				// A second pump lets the command's effects, and the events they cause, be reported
				// before the next line is read.
				pump();
			}
		}

		/** The device's state the app waits on: Wi-Fi on and connected, GPS on, storage mounted, its task running, sounds playable. */
		void setUp() throws Exception {
			WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(true);
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
			shadowOf(wifi).setConnectionInfo(info);
			network("wifi");
			LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(lm).setLocationEnabled(true);
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			// The memory card is a real folder on disk: start.sdcard, or else target/start-sdcard
			// under the working directory. It is created when missing, and files the app writes
			// stay there after the session.
			File card = new File(System.getProperty("start.sdcard", "target/start-sdcard")).getAbsoluteFile();
			card.mkdirs();
			ShadowEnvironment.setExternalStorageDirectory(card.toPath());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			say("cartão de memória: " + card);
			ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			// The running task names MainActivity as both its base and its top, even when the
			// drive screen was chosen.
			task.baseActivity = task.topActivity = new ComponentName(app, app.getPackageName() + ".MainActivity");
			shadowOf(am).setTasks(Arrays.asList(task));
			// One running process, named after the package, with this JVM's pid.
			shadowOf(am).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null)));
			// Every media source reports a 300 ms duration and no preparation delay, so the app
			// can play sounds without real files.
			ShadowMediaPlayer.setMediaInfoProvider((DataSource d) -> new ShadowMediaPlayer.MediaInfo(300, 0));
			// as on a user's phone, unclosed cursors and streams are not reported on the screen
			CloseGuard.setReporter((message, allocationSite) -> {
			});
		}

		/**
		 * wifi or mobile connects that type, disconnects the other and makes it active; any other
		 * word, such as none, disconnects both and leaves no active network.
		 */
		void network(String kind) {
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = net(ConnectivityManager.TYPE_WIFI, kind.equals("wifi"));
			NetworkInfo mobile = net(ConnectivityManager.TYPE_MOBILE, kind.equals("mobile"));
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
			shadowOf(cm).setActiveNetworkInfo(kind.equals("wifi") ? wifi : kind.equals("mobile") ? mobile : null);
		}

		/**
		 * Builds a NetworkInfo of the given type, connected or disconnected, and always marked
		 * available.
		 */
		NetworkInfo net(int type, boolean on) {
			return ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		}

		/** Runs what is due on the main looper and what the app asked of the platform until nothing is left. */
		void pump() {
			// Each round runs what the looper has due now and then handles one queued request.
			// When the queue is empty, it finishes one activity or stops one service instead. The
			// loop ends when a round finds none of these, or after 200 rounds, so requests that
			// keep refilling the queue cannot hold the loop.
			for (int n = 0; n < 200; n++) {
				shadowOf(Looper.getMainLooper()).idle();
				Object[] ask = Platform.asked.poll();
				if (ask != null)
					handle(ask);
				else if (!finishOne() && !stopOne())
					break;
			}
			// events runs once after all rounds, so when one pump opens several screens in a row,
			// only the final top is reported.
			events();
		}

		void handle(Object[] ask) {
			Intent intent = (Intent) ask[1];
			if (ask[0].equals("activity")) {
				launch(intent, (Activity) ask[2], (Integer) ask[3]);
				return;
			}
			if (ask[0].equals("unbind")) {
				// Iterates over a copy because destroy removes from services. Each service that
				// held the connection drops it, and one left with no connection gets onUnbind, and
				// then destroy if it was not started.
				for (Svc s : new ArrayList<>(services.values()))
					if (s.connections.remove(ask[2]) && s.connections.isEmpty()) {
						s.controller.unbind();
						if (!s.started)
							destroy(s);
					}
				return;
			}
			// Start and bind both create the service on first use; a service outside the app is
			// only reported.
			Svc s = service(intent);
			if (s == null)
				return;
			if (ask[0].equals("start")) {
				s.started = true;
				// Each start request gets the next id, 1, 2, 3 and so on, through onStartCommand
				// with flags 0.
				s.controller.withIntent(intent).startCommand(0, ++startId);
			} else {
				// onBind runs once per service; later binds reuse the first binder even when their
				// intent differs.
				if (s.binder == null)
					s.binder = s.controller.get().onBind(intent);
				s.connections.add((ServiceConnection) ask[2]);
				((ServiceConnection) ask[2]).onServiceConnected(intent.getComponent(), s.binder);
			}
		}

		Svc service(Intent intent) {
			// Services are keyed by class name; an intent with no component maps to the empty
			// name, whose class lookup fails, so null is returned.
			String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
			Svc s = services.get(name);
			if (s == null) {
				try {
					s = new Svc();
					// The service is built with this first intent and onCreate runs. Only
					// ClassNotFoundException is caught, so a class that is not a Service throws
					// ClassCastException up to the command loop.
					s.controller = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create();
					services.put(name, s);
					say("[serviço] " + simple(name) + " criado");
				} catch (ClassNotFoundException e) {
					say("[serviço fora do app] " + intent);
					return null;
				}
			}
			return s;
		}

		/** Destroys a service that stopped itself and has nobody bound. */
		boolean stopOne() {
			// Handles at most one service per call and returns true so pump goes round again. A
			// service that stopped itself but is still bound lives until its last unbind.
			for (Svc s : services.values())
				if (s.started && shadowOf(s.controller.get()).isStoppedBySelf()) {
					s.started = false;
					if (s.connections.isEmpty())
						destroy(s);
					return true;
				}
			return false;
		}

		void destroy(Svc s) {
			// Removes by value because the key is not at hand here; the controller then runs
			// onDestroy.
			services.values().remove(s);
			s.controller.destroy();
			say("[serviço] " + simple(s.controller.get().getClass().getName()) + " encerrado");
		}

		Screen top() {
			return stack.isEmpty() ? null : stack.get(stack.size() - 1);
		}

		void launch(Intent intent, Activity caller, int request) {
			Class<? extends Activity> cls = null;
			ActivityInfo info = null;
			try {
				// Any failure to resolve the intent, including an implicit one with no component,
				// is treated as outside the app; a caller that asked for a result gets
				// RESULT_CANCELED with no data.
				info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
				cls = Class.forName(info.name).asSubclass(Activity.class);
			} catch (Exception e) {
				say("[fora do app] " + intent.toUri(0));
				if (caller != null && request >= 0)
					result(caller, request, Activity.RESULT_CANCELED, null);
				return;
			}
			// singleTop comes from either the intent flag or the manifest launch mode.
			boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
			// CLEAR_TOP looks for the newest unfinished instance of the class. It finishes every
			// screen above it, and that instance too unless singleTop. finishOne then removes them
			// one at a time, so results and resumes happen as on an ordinary finish.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				for (int k = stack.size() - 1; k >= 0; k--)
					if (stack.get(k).activity.getClass() == cls && !stack.get(k).activity.isFinishing()) {
						for (int j = stack.size() - 1; j > k; j--)
							stack.get(j).activity.finish();
						if (!singleTop)
							stack.get(k).activity.finish();
						while (finishOne()) {
						}
						break;
					}
			}
			Screen top = top();
			// A singleTop launch onto the same class reuses the top screen through pause,
			// onNewIntent and resume, with no new screen.
			if (singleTop && top != null && top.activity.getClass() == cls) {
				pause(top);
				top.controller.newIntent(intent);
				resume(top);
				return;
			}
			Screen s = new Screen();
			s.controller = Robolectric.buildActivity(cls, intent);
			s.activity = s.controller.get();
			s.caller = caller;
			s.request = request;
			// The old top is paused before the new screen is created and is stopped only after the
			// new one is resumed and visible.
			if (top != null)
				pause(top);
			stack.add(s);
			s.controller.create().start().postCreate(null);
			resume(s);
			s.controller.visible();
			// A screen already stopped is not stopped again.
			if (top != null && !top.stopped) {
				top.controller.stop();
				top.stopped = true;
			}
		}

		/**
		 * Only a resumed screen is paused, so a second call does nothing.
		 */
		void pause(Screen s) {
			if (s.resumed)
				s.controller.pause();
			s.resumed = false;
		}

		/**
		 * A stopped screen is restarted first. Pending results are delivered before onResume, so a
		 * result queued while another activity was above reaches the caller just before it
		 * resumes.
		 */
		void resume(Screen s) {
			if (s.stopped)
				s.controller.restart();
			s.stopped = false;
			for (Object[] r : s.results)
				shadowOf(s.activity).callOnActivityResult((Integer) r[0], (Integer) r[1], (Intent) r[2]);
			s.results.clear();
			s.controller.resume();
			s.resumed = true;
		}

		/** A result goes to its caller before the caller resumes; a resumed caller gets it at once. */
		void result(Activity caller, int request, int code, Intent data) {
			// A caller no longer on the stack receives nothing.
			for (Screen s : stack)
				if (s.activity == caller) {
					if (s.resumed)
						shadowOf(caller).callOnActivityResult(request, code, data);
					else
						s.results.add(new Object[] {request, code, data});
				}
		}

		/** Takes one finishing activity off the stack: pause, result to the caller, the one below resumes, stop, destroy. */
		boolean finishOne() {
			// Scans from the top down and removes only the highest finishing screen on each call.
			for (int j = stack.size() - 1; j >= 0; j--) {
				Screen s = stack.get(j);
				if (!s.activity.isFinishing())
					continue;
				pause(s);
				stack.remove(j);
				// Code and data are whatever the activity set with setResult before finishing.
				if (s.caller != null && s.request >= 0)
					result(s.caller, s.request, shadowOf(s.activity).getResultCode(), shadowOf(s.activity).getResultIntent());
				// After removal, j equals the size only when the removed screen was the top; only
				// then does the screen below resume, so finishing a lower screen leaves the top
				// alone.
				if (j == stack.size() && top() != null && !top().resumed)
					resume(top());
				// Skips stop for a screen that a later launch already stopped.
				if (!s.stopped)
					s.controller.stop();
				s.controller.destroy();
				return true;
			}
			return false;
		}

		/** The open dialog: the last one showing whose activity is on top and not finishing (a dialog goes with its activity). */
		Dialog dialog() {
			// The last match in Robolectric's list of shown dialogs wins when several are showing
			// on the top screen.
			Dialog shown = null;
			Screen top = top();
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && top != null && owner(d) == top.activity && !top.activity.isFinishing())
					shown = d;
			return shown;
		}

		static Activity owner(Dialog d) {
			Context c = d.getContext();
			// Unwraps context wrappers until it reaches an Activity or a plain context; null means
			// the dialog has no activity, so it is never taken as the open one.
			while (!(c instanceof Activity) && c instanceof ContextWrapper)
				c = ((ContextWrapper) c).getBaseContext();
			return c instanceof Activity ? (Activity) c : null;
		}

		/** Tells what changed by itself: the screen on top, a dialog opened, a toast. */
		void events() {
			Screen top = top();
			if (top != lastTop) {
				lastTop = top;
				say(top == null ? "[tela] nenhuma (app fechado)" : "[tela] " + top.activity.getClass().getSimpleName() + " \"" + top.activity.getTitle() + "\"");
			}
			Dialog d = dialog();
			if (d != lastDialog) {
				lastDialog = d;
				say(d == null ? "[diálogo fechado]" : "[diálogo] " + String.join(" | ", texts(d.getWindow().getDecorView(), new ArrayList<>())));
			}
			List<android.widget.Toast> shown = shadowOf(app).getShownToasts();
			// toasts marks the next unprinted entry in Robolectric's list of shown toasts.
			for (; toasts < shown.size(); toasts++)
				say("[aviso] " + ShadowToast.getTextOfLatestToast());
		}

		/**
		 * Collects visible, non-empty texts depth-first and turns line breaks into " / "; list
		 * views are not entered, and show lists their rows through the adapter instead.
		 */
		List<String> texts(View v, List<String> out) {
			if (v.getVisibility() != View.VISIBLE)
				return out;
			if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				out.add(((TextView) v).getText().toString().replace("\r", "").replace("\n", " / "));
			if (v instanceof ViewGroup && !(v instanceof AbsListView))
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					texts(((ViewGroup) v).getChildAt(i), out);
			return out;
		}

		void command(String[] w) throws Exception {
			Screen top = top();
			Dialog d = dialog();
			switch (w[0]) {
			case "show":
				if (top == null) {
					say("nenhuma tela aberta");
					break;
				}
				say("tela: " + top.activity.getClass().getName() + " \"" + top.activity.getTitle() + "\"");
				show(top.activity.getWindow().getDecorView(), "  ");
				if (d != null) {
					say("diálogo:");
					show(d.getWindow().getDecorView(), "  ");
				}
				if (ShadowToast.getLatestToast() != null)
					say("último aviso: " + ShadowToast.getTextOfLatestToast());
				break;
			case "click":
				// each tap finds the view again: a dialog the last tap opened takes the next one
				for (int i = Integer.parseInt(w.length > 2 ? w[2] : "1"); i > 0; i--) {
					View v = find(w[1]);
					if (v.isEnabled())
						v.performClick();
					else
						say(w[1] + " está desabilitado");
				}
				break;
			case "type":
				((TextView) find(w[1])).setText(w.length > 2 ? w[2] : "");
				break;
			case "item":
				int n = Integer.parseInt(w[1]);
				// An AlertDialog's own list comes first, then the first visible ListView in the
				// dialog or screen. The row view comes from the adapter, so the click listener
				// receives a real view.
				ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
				if (list == null)
					list = (ListView) first((d != null ? d.getWindow() : top.activity.getWindow()).getDecorView());
				if (list == null)
					throw new IllegalArgumentException("não há lista " + (d != null ? "neste diálogo" : "nesta tela"));
				list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getItemIdAtPosition(n));
				break;
			case "button":
				// Any word other than positive or negative selects the neutral button.
				int which = w[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE : w[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
				Button b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : null;
				if (d == null)
					say("nenhum diálogo aberto");
				else if (b == null || b.getVisibility() != View.VISIBLE)
					say("o diálogo não tem esse botão");
				else
					b.performClick();
				break;
			case "back":
				// Back is sent as a key down and then a key up, to the open dialog if there is
				// one, otherwise to the top screen.
				for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
					if (d != null)
						d.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
					else
						top.activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
				break;
			case "gps":
				// The two numbers are joined and split again: "gps -23.55 -46.63" gives p =
				// {-23.55, -46.63}. Extra words after them are ignored.
				String[] p = (w[1] + " " + (w.length > 2 ? w[2] : "")).trim().split("\\s+");
				Location l = new Location(LocationManager.GPS_PROVIDER);
				l.setLatitude(Double.parseDouble(p[0]));
				l.setLongitude(Double.parseDouble(p[1]));
				l.setAccuracy(5);
				// The fix carries accuracy 5 m and the current wall and elapsed times.
				l.setTime(System.currentTimeMillis());
				l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
				break;
			case "net":
				network(w[1]);
				// Receivers registered for connectivity changes then see the new state.
				app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
				break;
			case "shot":
				shot(new File(w[1]), top, d);
				break;
			case "quit":
				quit = true;
				break;
			default:
				say(HELP);
			}
		}

		/** The view with that id name (the app's ids, then Android's) in the open dialog, or on the screen when none is open. */
		View find(String name) {
			// The name is looked up among the app's ids first, then android's. An unknown name
			// gives id 0 and ends in the same error as a missing view.
			int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
			if (id == 0)
				id = app.getResources().getIdentifier(name, "id", "android");
			Dialog d = dialog();
			View v = null;
			if (id != 0 && d != null)
				v = d.getWindow().getDecorView().findViewById(id);
			else if (id != 0 && top() != null)
				v = top().activity.getWindow().getDecorView().findViewById(id);
			if (v == null)
				throw new IllegalArgumentException("não há \"" + name + "\" nesta tela");
			return v;
		}

		/**
		 * Depth-first search that returns the first ListView which is itself visible.
		 */
		View first(View v) {
			if (v instanceof ListView && v.getVisibility() == View.VISIBLE)
				return v;
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					View f = first(((ViewGroup) v).getChildAt(i));
					if (f != null)
						return f;
				}
			return null;
		}

		/** Each visible view with its id name and text; list rows with their position. */
		void show(View v, String indent) {
			if (v.getVisibility() != View.VISIBLE)
				return;
			// A view with no id shows as -.
			String id = v.getId() == View.NO_ID ? "-" : name(v.getId());
			// Prints the row count and each row's texts from a fresh adapter view, not from the
			// children on screen, so rows out of sight are listed too.
			if (v instanceof AbsListView) {
				Adapter a = ((AbsListView) v).getAdapter();
				say(indent + id + " (lista, " + (a == null ? 0 : a.getCount()) + " linhas)");
				for (int i = 0; a != null && i < a.getCount(); i++)
					say(indent + "  [" + i + "] " + String.join(" | ", texts(a.getView(i, null, (ViewGroup) v), new ArrayList<>())));
				return;
			}
			if (v instanceof TextView) {
				TextView t = (TextView) v;
				String kind = v instanceof EditText ? " (campo)" : v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]")
						: v instanceof Button ? " (botão)" : "";
				// Fields and checkboxes are listed even when empty so they can still be found for
				// type and click; other empty texts are skipped.
				if (t.getText().length() > 0 || v instanceof EditText || v instanceof CompoundButton)
					say(indent + id + kind + ": \"" + t.getText().toString().replace("\r", "").replace("\n", "\\n") + "\""
							+ (v.isEnabled() ? "" : " (desabilitado)"));
			} else if (!id.equals("-") && v.hasOnClickListeners())
				say(indent + id + " (" + v.getClass().getSimpleName() + ", clicável)");
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					show(((ViewGroup) v).getChildAt(i), indent);
		}

		/**
		 * Falls back to hex when the id has no resource name, e.g. id 255 prints as #ff.
		 */
		String name(int id) {
			try {
				return app.getResources().getResourceEntryName(id);
			} catch (Exception e) {
				return "#" + Integer.toHexString(id);
			}
		}

		/** The screen (and the open dialog over it) as a PNG, with Robolectric's native graphics. */
		void shot(File file, Screen top, Dialog d) throws Exception {
			if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
				say("shot: os gráficos nativos do Robolectric não existem para esta máquina (" + System.getProperty("os.name") + " "
						+ System.getProperty("os.arch") + "); nenhuma imagem gravada");
				return;
			}
			View root = top.activity.getWindow().getDecorView();
			// At least 1x1, because a view not yet laid out has zero size and createBitmap rejects
			// that.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			root.draw(canvas);
			if (d != null) {
				View over = d.getWindow().getDecorView();
				// The dialog is drawn centred on the screen, e.g. a 600x400 dialog on a 1080x1920
				// screen starts at 240,760.
				canvas.translate((root.getWidth() - over.getWidth()) / 2f, (root.getHeight() - over.getHeight()) / 2f);
				over.draw(canvas);
			}
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			say("imagem gravada: " + file.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
		}

		/**
		 * Returns the text after the last dot, e.g. a.b.Svc gives Svc; a name with no dot comes
		 * back whole.
		 */
		static String simple(String name) {
			return name.substring(name.lastIndexOf('.') + 1);
		}

		/**
		 * Each line is flushed so a program reading the output sees it at once.
		 */
		static void say(String s) {
			System.out.println(s);
			System.out.flush();
		}
	}
}

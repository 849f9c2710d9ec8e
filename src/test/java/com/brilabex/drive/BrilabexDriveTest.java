/*
 * Exercises BrilabexService and BrilabexDriveActivity under Robolectric. BrilabexMain's static
 * fields show what reached the engine: arguments, density, pointer, GPS and touch values. Tests
 * build the service with the package-name extra and an SD path, optionally bind the activity to
 * it, and then wait for BrilabexMain.sRunning to become non-null. The static sPath entries are
 * cleared before each test, and any running engine is quit and awaited after it.
 */
package com.brilabex.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.alterix.speed.rtprincesa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BrilabexDriveTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<BrilabexService> service;

	@Before
	public void setUp()
	{
		// These static entries outlive a test, so they are reset before each one.
		BrilabexService.sPath[0] = null;
		BrilabexService.sPath[1] = null;
	}

	@After
	public void tearDown() throws Exception
	{
		BrilabexMain engine = BrilabexMain.sRunning;
		if (engine != null) engine.Quit();
		// Waits up to 100 polls of 50 ms for the quit engine to clear sRunning.
		for (int i = 0; i < 100 && BrilabexMain.sRunning != null; i++) Thread.sleep(50);
	}

	private BrilabexService service(String sdPath)
	{
		Intent i = new Intent(app, BrilabexService.class).putExtra(BrilabexService.INTENT_EXTRA_PCKG_NAME, app.getPackageName());
		// startCommand(0, 1) delivers the intent with flags 0 and start id 1. setSdPath then sets
		// the path the service is given.
		service = Robolectric.buildService(BrilabexService.class, i).create().startCommand(0, 1);
		service.get().setSdPath(sdPath);
		return service.get();
	}

	private BrilabexDriveActivity activity(String sdPath)
	{
		BrilabexService s = service(sdPath);
		// Binding the activity to BrilabexService returns this instance's binder, so the activity
		// talks to the service just built.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BrilabexService.class), s.onBind(null));
		return Robolectric.buildActivity(BrilabexDriveActivity.class).setup().get();
	}

	private String driveRoot() throws Exception
	{
		File root = tmp.newFolder();
		// The Drive/Android folder under a fresh temporary root is what the argument and database
		// path checks expect.
		new File(root, "Drive/Android").mkdirs();
		return root.getPath();
	}

	private void waitEngine() throws Exception
	{
		// Waits up to 5 s for an engine, then runs any work posted to the main looper.
		for (int i = 0; i < 100 && BrilabexMain.sRunning == null; i++) Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String dialogMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void noDriveFolderShowsNoSdcardThenNoDriveDialog()
	{
		// With storage removed and no SD path, the first dialog reports the missing card. Once
		// storage is mounted, running the drive again shows the missing-files dialog and starts no
		// engine.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity(null);
		assertEquals("SD Card is missing. Please check...", dialogMessage());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service.get().runDrive();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialogMessage().startsWith("Important files for "));
		assertNull(BrilabexMain.sRunning);
	}

	@Test
	public void driveFolderRunsEngineStoresDbPathAndFinishClosesActivity() throws Exception
	{
		String root = driveRoot();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		BrilabexDriveActivity activity = activity(root);
		waitEngine();
		// The surface is not laid out yet when the service connects, so the size is 0x0
		assertEquals(" -cwd=" + root + "/Drive/Android -r0x0", BrilabexMain.sArgs);
		// 160 is Robolectric's default screen density.
		assertEquals(160f, BrilabexMain.sDpi, 0f);
		// GPS was disabled before the activity opened, so this dialog appears.
		assertEquals("GPS is not enabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// The database path is written one second after the start, so the looper is advanced by
		// that much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String db = app.getSharedPreferences("com.brilabex.drive.preferences", 0).getString("com.brilabex.drive.preferences.PATH_DB", null);
		assertEquals(root + "/Drive/Android/workmates.db", db);
		assertTrue(new File(db).exists());

		// Ending the service quits the engine, whose thread then broadcasts finish
		service.destroy();
		for (int i = 0; i < 100 && !activity.isFinishing(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screenGivesItsSurfaceToTheEngine() throws Exception
	{
		BrilabexDriveActivity activity = activity(driveRoot());
		waitEngine();
		activity.findViewById(R.id.surface).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 12, 34));
		assertEquals(12f, BrilabexMain.sMouseX, 0f);
		assertEquals(34f, BrilabexMain.sMouseY, 0f);
	}

	@Test
	public void serviceRestartsWithItsIntentAndMayEndWithinASecond() throws Exception
	{
		BrilabexService s = service(driveRoot());
		// After process death the system hands a new instance the intent, with the package name, again
		assertEquals(Service.START_REDELIVER_INTENT, s.onStartCommand(new Intent(app, BrilabexService.class).putExtra(BrilabexService.INTENT_EXTRA_PCKG_NAME, app.getPackageName()), 0, 2));
		s.runDrive();
		waitEngine();
		// The database path is stored a second after the start; the service is gone by then
		service.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static MotionEvent touch(int action, float... xy)
	{
		// Each pair of values is one pointer's x and y, and pointer ids follow the pair order. A
		// trailing odd value is dropped.
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < p.length; i++)
		{
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0, both precisions are 1, and meta state, buttons, device, edge
		// flags, source and flags are all 0.
		return MotionEvent.obtain(0, 0, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void locationFixAndPinchReachEngine() throws Exception
	{
		String root = driveRoot();
		BrilabexService s = service(root);
		SurfaceView surface = new SurfaceView(app);
		// Laid out at 800x480, so the engine arguments end in -r800x480 instead of -r0x0.
		surface.layout(0, 0, 800, 480);
		s.setSurface(surface).runDrive();
		waitEngine();
		assertEquals(" -cwd=" + root + "/Drive/Android -r800x480", BrilabexMain.sArgs);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(-46.65);
		fix.setLatitude(-23.5);
		fix.setSpeed(10f);
		fix.setBearing(90f);
		fix.setAltitude(760);
		fix.setAccuracy(5f);
		// 1500000 ms reaches the engine as 1500. The GPS string lists longitude, latitude, speed,
		// bearing, altitude and accuracy, followed by 0.
		fix.setTime(1500000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("-46.65,-23.5,10.0,90.0,760.0,5.0,0", BrilabexMain.sGpsData);
		assertEquals(1500, BrilabexMain.sGpsTime);

		// Second finger 50 px from the first, then 100 px: a zoom of +50
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 100, 130, 140));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 160, 180));
		assertEquals(50, BrilabexMain.sTouchZoom);
		assertEquals(1, BrilabexMain.sTouchType);
		// Lifting the second finger first ends the zoom too
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 100, 100, 160, 180));
		assertEquals(0, BrilabexMain.sTouchZoom);
		assertEquals(2, BrilabexMain.sTouchType);
	}

	@Test
	public void driveRootIsSecondPathThenFirstThenExternalStorage() throws Exception
	{
		// When both candidate roots hold Drive/Android, the second wins, and with only the first
		// valid, the first is used. With neither valid, mounted external storage is used, and null
		// is returned if it is removed.
		String first = driveRoot(), second = driveRoot(), none = tmp.newFolder().getPath();
		assertEquals(second, Util.getDriveRoot(new String[] { first, second }));
		assertEquals(first, Util.getDriveRoot(new String[] { first, none }));

		File external = new File(driveRoot());
		ShadowEnvironment.setExternalStorageDirectory(external.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(external.getPath(), Util.getDriveRoot(new String[] { none, null }));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(Util.getDriveRoot(new String[] { none, null }));
	}
}

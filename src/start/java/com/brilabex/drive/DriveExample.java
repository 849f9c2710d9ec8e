/*
 * main runs this class through JUnit, and the single test runs a scripted example under
 * Robolectric. It starts BrilabexService on a temporary drive folder and waits for the engine to
 * run. It then calls the Drive API to add and list POIs, add history, navigate and end the
 * application. Last, it opens the workmates database and inserts and finds a user, a workmate and
 * an address. Each result is printed, and the exit code tells whether the test passed.
 */
package com.brilabex.drive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brilabex.drive.api.DriveApi;
import com.brilabex.drive.api.DriveCallback;
import com.brilabex.drive.api.DriveHistory;
import com.brilabex.drive.api.DriveNavigation;
import com.brilabex.drive.api.DrivePoi;
import com.brilabex.drive.api.model.HistoryRecord;
import com.brilabex.drive.api.model.Poi;
import com.brilabex.drive.workmates.User;
import com.brilabex.drive.workmates.Workmate;
import com.brilabex.drive.workmates.WorkmateAddress;
import com.brilabex.drive.workmates.WorkmatesDbAdapter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Example of the two libraries: the Drive API and the workmates store on the engine's database.
 * Android is Robolectric's, so main() runs the example as a JUnit class.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveExample
{
	public static void main(String[] args)
	{
		// Makes Robolectric instrument the Android jars at run time.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result r = JUnitCore.runClasses(DriveExample.class);
		for (org.junit.runner.notification.Failure f : r.getFailures()) System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void example() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();

		// The navigation service runs the engine on a drive folder, which stores the engine's database path
		File root = Files.createTempDirectory("drive").toFile();
		// Util.getDriveRoot accepts a root only when it holds a Drive/Android folder.
		new File(root, "Drive/Android").mkdirs();
		// The extra passes the package name; create and startCommand(0, 1) run onCreate and
		// onStartCommand.
		BrilabexService service = Robolectric.buildService(BrilabexService.class,
				new Intent().putExtra(BrilabexService.INTENT_EXTRA_PCKG_NAME, app.getPackageName())).create().startCommand(0, 1).get();
		service.setSdPath(root.getPath());
		// The loop that follows checks BrilabexMain.sRunning every 50 ms, with no time limit.
		service.runDrive();
		while (BrilabexMain.sRunning == null) Thread.sleep(50);
		// Runs one second of the main looper's posted work once the engine has started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("Engine running:" + BrilabexMain.sArgs);

		DriveApi.startDrive(new DriveCallback()
		{
			public void onInitApi()
			{
				System.out.println("onInitApi");
			}

			public void onRunDrive()
			{
				System.out.println("onRunDrive");
			}

			public void onDriveEvent(int errorCode, String errorMessage)
			{
				System.out.println("onDriveEvent " + errorCode + " " + errorMessage);
			}
		});
		System.out.println("Drive running: " + DriveApi.isApplicationRunning(1000));

		// Coordinates are degrees times 100000, so this is longitude -46.634, latitude -23.55.
		DrivePoi.addPoi(new Poi("Taxi", "Ponto da Praça da Sé", -4663400, -2355000), 1000);
		for (Poi p : DrivePoi.getPoiList("Taxi", false, 1000))
			System.out.println("POI: " + p.category + " / " + p.name + " at " + p.x + "," + p.y);

		// The record is empty, because HistoryRecord has no fields.
		DriveHistory.addStopOffPointToHistory(new HistoryRecord(), 1000);
		System.out.println("History records: " + DriveHistory.getHistoryList(false, 1000).size());

		DriveNavigation.navigateToAddress("Avenida Paulista 1000, São Paulo", false, 0, true, 1000);
		System.out.println("Navigating to Avenida Paulista 1000, São Paulo");

		// isApplicationRunning is then asked again to print the state after the call.
		DriveApi.endApplication(1000);
		System.out.println("Drive running after endApplication: " + DriveApi.isApplicationRunning(1000));

		// The workmates store opens the database path stored by the service
		WorkmatesDbAdapter db = new WorkmatesDbAdapter(app, null);
		db.open();
		// Each line prints the value the insert or find call returns.
		System.out.println("User inserted, row " + db.insertUser(new User.Builder("motorista12", 12).firstName("João").build()));
		System.out.println("Workmate inserted, row " + db.insertWorkmate(new Workmate.Builder("Maria", 7, 12).build()));
		System.out.println("Address inserted, row " + db.insertAddress(new WorkmateAddress.Builder(7).street("Rua Augusta").houseNum("500").city("São Paulo").build()));
		System.out.println("Found user: " + db.findUser("motorista12", 0));
		System.out.println("Found workmate: " + db.findWorkmate("Maria", 0));
		System.out.println("Found address: " + db.findAddress(7));
		db.close();
	}
}

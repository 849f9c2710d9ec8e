/*
 * Robolectric tests of WorkmatesDbAdapter on a real database file. Each test first calls open(),
 * which gives the adapter a database path under a fresh temporary folder and opens it. The tests
 * cover three things: users, workmates and addresses are found again after insert; clashes are
 * reported through distinct exceptions in a fixed order; and workmate rows group by workmate id,
 * with an address that lives as long as any row for its workmate. A last test expects the
 * constructor itself to throw when it is given no path.
 */
package com.brilabex.drive.workmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.brilabex.drive.BrilabexMain;
import com.brilabex.drive.workmates.exceptions.DbNotFoundException;
import com.brilabex.drive.workmates.exceptions.UserIdExistException;
import com.brilabex.drive.workmates.exceptions.UserLoginExistException;
import com.brilabex.drive.workmates.exceptions.UserNotExistException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkmatesDbAdapterTest {

	/**
	 * The rule deletes the folders it created after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	// The engine's database, as the engine creates it in its drive folder
	private WorkmatesDbAdapter open() throws Exception {
		// sArgs is static, so it must be set before GetPathToDb runs on the next line. Each call
		// takes a new folder from the rule, so no test finds a database file left by another.
		BrilabexMain.sArgs = " -cwd=" + tmp.newFolder().getPath() + " -r0x0";
		WorkmatesDbAdapter db = new WorkmatesDbAdapter(app, new BrilabexMain(app).GetPathToDb());
		db.open();
		return db;
	}

	private static User user(String login, int id) {
		return new User.Builder(login, id).build();
	}

	@Test
	public void userWorkmateAndAddressAreFoundBack() throws Exception {
		WorkmatesDbAdapter db = open();
		// The third Workmate.Builder argument is the owning user's id, so this workmate belongs to
		// user 1, which must already exist. The address is keyed by workmate id 5.
		db.insertUser(new User.Builder("ana", 1).firstName("Ana").build());
		db.insertWorkmate(new Workmate.Builder("Zé", 5, 1).build());
		db.insertAddress(new WorkmateAddress.Builder(5).street("Rua Augusta").posX(-4665000).build());
		assertEquals("Ana", db.findUser("ana", 0).getFirstName());
		assertEquals(5, db.findWorkmate("Zé", 0).getId());
		assertEquals("Rua Augusta", db.findAddress(5).getStreet());
		assertEquals(-4665000, db.findAddress(5).getPosX());
	}

	@Test
	public void loginClashIsReportedBeforeIdClash() throws Exception {
		WorkmatesDbAdapter db = open();
		db.insertUser(user("ana", 1));
		try {
			// The login and the id both clash here, and the login clash is the one expected.
			db.insertUser(user("ana", 1));
			fail();
		} catch (UserLoginExistException e) {
		}
		try {
			// The login is new but id 1 is taken.
			db.insertUser(user("bia", 1));
			fail();
		} catch (UserIdExistException e) {
		}
		try {
			// No user with id 2 exists in this test, so the link is refused.
			db.insertWorkmate(new Workmate.Builder("Zé", 5, 2).build());
			fail();
		} catch (UserNotExistException e) {
		}
	}

	@Test
	public void workmateRowsGroupByIdAndAddressGoesWithTheLast() throws Exception {
		WorkmatesDbAdapter db = open();
		db.insertUser(user("ana", 1));
		db.insertUser(user("bia", 2));
		db.insertWorkmate(new Workmate.Builder("Zé", 5, 1).build());
		db.insertWorkmate(new Workmate.Builder("Lu", 3, 1).build());
		// Workmate 5 is now linked to two users, which gives three rows for two workmates.
		db.insertWorkmate(new Workmate.Builder("Zé", 5, 2).build());
		db.insertAddress(new WorkmateAddress.Builder(5).street("Rua Augusta").build());

		HashMap<Integer, List<Integer>> groups = db.listWorkmatesWithUserIds();
		// The order within a group is not fixed, so it is sorted before comparing.
		Collections.sort(groups.get(5));
		assertEquals(Arrays.asList(1, 2), groups.get(5));
		assertEquals(Arrays.asList(1), groups.get(3));
		assertEquals(2, groups.size());

		// The address survives because workmate 5 is still linked to user 2.
		db.removeWorkmate(null, 5, 1);
		assertNotNull(db.findAddress(5));
		db.removeWorkmate(null, 5, 2);
		// Removing the last row for workmate 5 also removes its address.
		assertNull(db.findAddress(5));
	}

	@Test(expected = DbNotFoundException.class)
	public void noPathGivenOrStoredIsDbNotFound() throws Exception {
		// The constructor must throw, since the test calls nothing after it.
		new WorkmatesDbAdapter(app, null);
	}
}

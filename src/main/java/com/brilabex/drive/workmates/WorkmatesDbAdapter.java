/*
 * Stores users, their workmates and one address per workmate in an SQLite file whose path comes
 * from the caller or from shared preferences, and maps rows to and from User, Workmate and
 * WorkmateAddress objects. A caller builds the adapter, calls open() to obtain mDb, then uses the
 * insert, find, modify, remove and list methods, and calls close() at the end. Every data method
 * goes through mDb and fails if open() has not run. The workmate table holds one row per user and
 * workmate pair, so a workmate id can repeat across users, while addresses are keyed by workmate
 * id alone. Removals cascade: removing a user removes that user's workmate rows, and removing a
 * workmate's last row removes its address.
 */
package com.brilabex.drive.workmates;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brilabex.drive.workmates.exceptions.DbNotFoundException;
import com.brilabex.drive.workmates.exceptions.UserIdExistException;
import com.brilabex.drive.workmates.exceptions.UserLoginExistException;
import com.brilabex.drive.workmates.exceptions.UserNotExistException;
import com.brilabex.drive.workmates.exceptions.WorkmateAddressExistException;
import com.brilabex.drive.workmates.exceptions.WorkmateExistException;
import com.brilabex.drive.workmates.exceptions.WorkmateIdExistException;
import com.brilabex.drive.workmates.exceptions.WorkmateNameExistException;
import com.brilabex.drive.workmates.exceptions.WorkmateNotExistException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class WorkmatesDbAdapter {

	/**
	 * LOG_TAG tags the read-only notice and the debug dump. PREFS names the private shared
	 * preferences file, and PREFS_PATH_DB is the key under which the database path is stored
	 * there.
	 */
	private static final String 
		LOG_TAG = WorkmatesDbAdapter.class.getCanonicalName(),
		MSG_READ_ONLY = "The database could not be opened for writing. Read-only acces created.",
		PREFS = "com.brilabex.drive.preferences",
		PREFS_PATH_DB = PREFS+".PATH_DB";
	
	/**
	 * DB_VER is passed to the helper as the schema version. ERR is what the int-returning methods
	 * give back when their arguments select nothing, for example removeUser(null, 0).
	 */
	private static final int 
		DB_VER = 1,
		ERR = -1;
	
	/**
	 * Table and column names. The workmate table is named friends and the address table
	 * friends_address. Several user and workmate keys share the same column text because they
	 * belong to different tables.
	 */
	private static final String 
		TABLE_USER = "user",
		KEY_USER_AVATAR = "avatar",
		KEY_USER_BIRTHDAY = "birthday",
		KEY_USER_COUNTRY = "country",
		KEY_USER_FIRST_NAME = "fname",
		KEY_USER_WORKMATE_SYNC = "friendsync",
		KEY_USER_GENDER = "gender",
		KEY_USER_ID = "id",
		KEY_USER_LAST_NAME = "lname",
		KEY_USER_LOCATION = "location",
		KEY_USER_LOGIN = "login",
		KEY_USER_MSG_SYNC = "msgsync",
		KEY_USER_PERS_MSG = "persmsg",
		KEY_USER_RECEIVE_INFO = "receiveinfo",		
		KEY_USER_SHARE_POS = "sharepos",
		KEY_USER_TWITTER = "twitter",
		
		TABLE_WORKMATE = "friends",
		KEY_WORKMATE_AVATAR = "avatar",
		KEY_WORKMATE_BIRTHDAY = "birthday",
		KEY_WORKMATE_COUNTRY = "country",
		KEY_WORKMATE_DELETED = "deleted",
		KEY_WORKMATE_FIRST_NAME = "fname", 
		KEY_WORKMATE_GENDER = "gender", 
		KEY_WORKMATE_ID = "id", 
		KEY_WORKMATE_LAST_NAME = "lname",
		KEY_WORKMATE_MAP_ICON = "mapicon",
		KEY_WORKMATE_NAME = "name", 
		KEY_WORKMATE_PERS_MSG = "persmsg", 
		KEY_WORKMATE_RELOAD_AVATAR = "reloadavatar", 
		KEY_WORKMATE_STATUS = "status",
		KEY_WORKMATE_SYNC = "sync", 
		KEY_WORKMATE_TWITTER = "twitter",
		KEY_WORKMATE_USER_ID = "userID", 
		
		
		TABLE_ADDRESS = "friends_address",
		KEY_ADDRESS_ADDR_TYPE = "addrType",
		KEY_ADDRESS_CITY = "city",
		KEY_ADDRESS_COUNTRY = "country",
		KEY_ADDRESS_DESC = "desc",
		KEY_ADDRESS_HOUSE_NUM = "houseNum",
		KEY_ADDRESS_LAST_UPDATE = "lastUpdate",
		KEY_ADDRESS_POS_X = "posX",
		KEY_ADDRESS_POS_Y = "posY",
		KEY_ADDRESS_POSTAL = "postal",
		KEY_ADDRESS_STATE = "state",
		KEY_ADDRESS_STREET = "street",
		KEY_ADDRESS_WORKMATE_ID = "friendid";
	
	/**
	 * Epoch used by currentTime(). It is built with the default time zone, so it is local midnight
	 * of 1 January 2001, in milliseconds.
	 */
	private static final long TIME_2001 = new GregorianCalendar(2001, Calendar.JANUARY, 1).getTimeInMillis();

	/**
	 * Opens or creates the file at the resolved path. Since DbHelper creates no tables, every
	 * table must already exist in that file.
	 */
	private final DbHelper mDbHelper;
	/**
	 * Null until open() runs; every query, insert, update and delete goes through it.
	 */
	private SQLiteDatabase mDb;

	/**
	 * A non-null pathToDb takes precedence over the stored preference, so callers can point at
	 * another file. With neither, construction fails with DbNotFoundException before any helper
	 * exists.
	 */
	public WorkmatesDbAdapter(Context ctx, String pathToDb) throws DbNotFoundException {
		String path;
		
		if (pathToDb != null) {
			path = pathToDb;
		} else {
			path = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREFS_PATH_DB, null);
		}
		
		if (path == null) {
			throw new DbNotFoundException();
		}
		
		mDbHelper = new DbHelper(ctx, path, null, DB_VER);
	}

	// Seconds elapsed since 1 January 2001
	private long currentTime() {
		// Integer division drops the leftover milliseconds: 90,500 ms after TIME_2001 gives 90.
		// The result is written to the workmate sync column and the address lastUpdate column.
		return ((System.currentTimeMillis()-TIME_2001)/1000);
	}
	
	/**
	 * Prefers a writable handle. If SQLite refuses, it falls back to getReadableDatabase(), and an
	 * SQLiteException from that second call propagates to the caller.
	 */
	public void open() throws SQLiteException {
		try {
			mDb = mDbHelper.getWritableDatabase();			
			
		} catch (SQLiteException e) {
			mDb = mDbHelper.getReadableDatabase();
			
			if (mDb.isReadOnly()) {
				Log.i(LOG_TAG, MSG_READ_ONLY);
			}
		}
	}
	
	/**
	 * Requires a prior open(). mDb stays set after closing, so isOpen() then reports false rather
	 * than failing.
	 */
	public void close() {
		mDb.close();
	}
	
	public boolean isOpen() {
		return mDb.isOpen();
	}
	
	/**
	 * Returns every user id, highest first. The array is sized from the cursor count so each row
	 * fills one slot, and an empty table yields a zero-length array.
	 */
	public Integer[] listUserIds() {
		Integer[] res;
		String[] col = { KEY_USER_ID };
		
		Cursor c = mDb.query(TABLE_USER, col, null, null, null, null, col[0]+" DESC");
		
		res = new Integer[c.getCount()];
		
		int i = 0;
		if (c.moveToFirst()) {
			do {
				res[i] = new Integer(c.getInt(c.getColumnIndex(KEY_USER_ID)));
				i++;
			} while (c.moveToNext());
		}
		
		c.close();
		
		return res;
	}
	
	/**
	 * Groups workmate rows by workmate id. Sorting by id descending makes equal ids adjacent, and
	 * each run of equal ids becomes one list of user ids. For rows (5,1), (5,2), (3,1) as (id,
	 * userID), the result is {5:[1,2], 3:[1]}; an empty table gives an empty map.
	 */
	public HashMap<Integer, List<Integer>> listWorkmatesWithUserIds() {
		String[] col = { KEY_WORKMATE_ID, KEY_WORKMATE_USER_ID };
		Cursor c = mDb.query(TABLE_WORKMATE, col, null, null, null, null, col[0]+" DESC");
		
		HashMap<Integer, List<Integer>> res = new HashMap<Integer, List<Integer>>();
		List<Integer> userIds = new ArrayList<Integer>();
		Integer old, wIdTmp, uIdTmp;
		
		if (c.moveToFirst()) {
			old = new Integer(c.getInt(c.getColumnIndex(KEY_WORKMATE_ID)));
			
			do {
				wIdTmp = new Integer(c.getInt(c.getColumnIndex(KEY_WORKMATE_ID)));
				uIdTmp = new Integer(c.getInt(c.getColumnIndex(KEY_WORKMATE_USER_ID)));
				
				if (old.equals(wIdTmp)) {
					userIds.add(uIdTmp);
				} else {
					// A new id closes the previous run. A fresh list is needed because the map
					// keeps a reference to the stored one.
					res.put(old, userIds);
					userIds = new ArrayList<Integer>();
					userIds.add(uIdTmp);
				}
				
				old = wIdTmp;
			} while (c.moveToNext());

			// The last run never meets a differing id inside the loop, so it is stored here.
			res.put(old, userIds);
		}
		
		c.close();
		
		return res;
	}
	
	/**
	 * Does the same grouping keyed by userID, returning arrays. Only userID is sorted, so the
	 * order of workmate ids inside one array is whatever SQLite returns. For rows (7,2), (4,2),
	 * (7,1) as (id, userID), user 2 maps to 7 and 4 and user 1 maps to [7].
	 */
	public HashMap<Integer, Integer[]> listUsersWithWorkmateIds() {
		String[] col = { KEY_WORKMATE_ID, KEY_WORKMATE_USER_ID };
		Cursor c = mDb.query(TABLE_WORKMATE, col, null, null, null, null, col[1]+" DESC");
		
		HashMap<Integer, Integer[]> res = new HashMap<Integer, Integer[]>();
		ArrayList<Integer> wIds = new ArrayList<Integer>();
		Integer old, wIdTmp, uIdTmp;
		
		if (c.moveToFirst()) {
			old = new Integer(c.getInt(c.getColumnIndex(KEY_WORKMATE_USER_ID)));
			
			do {
				wIdTmp = new Integer(c.getInt(c.getColumnIndex(KEY_WORKMATE_ID)));
				uIdTmp = new Integer(c.getInt(c.getColumnIndex(KEY_WORKMATE_USER_ID)));
				
				if (old.equals(uIdTmp)) {
					wIds.add(wIdTmp);
				} else {
					// The list is copied into an array before clear(), because wIds is reused for
					// the next user.
					Integer[] arr = new Integer[wIds.size()];
					wIds.toArray(arr);
					res.put(old, arr);
					wIds.clear();
					wIds.add(wIdTmp);
				}
				
				old = uIdTmp;
			} while (c.moveToNext());

			Integer[] arr = new Integer[wIds.size()];
			wIds.toArray(arr);
			res.put(old, arr);
			
		}
		
		c.close();
		
		return res;
	}
	
	
	/**
	 * Maps every User field to its column, id included, so the same values serve both insert and
	 * update.
	 */
	private ContentValues createUserValues(User usr) {
		ContentValues values = new ContentValues();
		
		values.put(KEY_USER_AVATAR, usr.getAvatar());
		values.put(KEY_USER_BIRTHDAY, usr.getBirthday());
		values.put(KEY_USER_COUNTRY, usr.getCountryIso());
		values.put(KEY_USER_FIRST_NAME, usr.getFirstName());
		values.put(KEY_USER_WORKMATE_SYNC, usr.getWorkmateSync());
		values.put(KEY_USER_GENDER, usr.getGender());
		values.put(KEY_USER_ID, usr.getId());
		values.put(KEY_USER_LAST_NAME, usr.getLastName());
		values.put(KEY_USER_LOCATION, usr.getLocations());
		values.put(KEY_USER_LOGIN, usr.getLogin());
		values.put(KEY_USER_MSG_SYNC, usr.getMessageSyng());
		values.put(KEY_USER_PERS_MSG, usr.getPersMsg());
		values.put(KEY_USER_RECEIVE_INFO, usr.getReceiveInfo());
		values.put(KEY_USER_SHARE_POS, usr.getSharePos());
		values.put(KEY_USER_TWITTER, usr.getTwitter());
		
		return values;
	}
	
	/**
	 * Returns whether any user row matches the given login and, when id > 0, that id; both
	 * conditions are ANDed. The where.length() > 5 test is true once the 7-character login clause
	 * has been written, so AND appears only between two real clauses. With no login and id <= 0
	 * the selection is empty, and any row in the table counts as a match.
	 */
	private boolean existUser(String login, int id) {
		StringBuilder where = new StringBuilder();
		String[] col = { KEY_USER_ID };
		String[] args = null;
		Cursor c;
		
		if (login != null) {
			where.append(KEY_USER_LOGIN+"=?");
			args = new String[] { login };
		}
		if (id > 0) {
			if (where.length() > 5) {
				where.append(" AND ");
			}
			where.append(KEY_USER_ID+"='"+id+"'");
		}
				
		c = mDb.query(TABLE_USER, col, where.toString(), args, null, null, null);
		
		if (c.moveToFirst()) {
			c.close();
			return true;
		}
		c.close();

		return false;
	}
	
	/**
	 * Inserts only when usr is non-null, has id > 0 and has a login; otherwise it returns -1
	 * without touching the table. The login is checked before the id, so a user clashing on both
	 * raises UserLoginExistException. On success it returns the row id from SQLiteDatabase.insert,
	 * which is -1 if the insert itself fails.
	 */
	public long insertUser(User usr) throws UserLoginExistException, UserIdExistException {
		long res = -1;
		
		if (usr != null && usr.getId() > 0 && usr.getLogin() != null) {
			if (existUser(usr.getLogin(), 0)) {
				throw new UserLoginExistException();
			}
			if (existUser(null, usr.getId())) {
				throw new UserIdExistException();
			}
			
			res = mDb.insert(TABLE_USER, null, createUserValues(usr));
		}
		
		return res;
	}
	
	/**
	 * Deletes the user rows matching login and/or id and returns that count, or ERR when both are
	 * empty. It then removes each workmate row whose userID equals the id argument through
	 * removeWorkmate, which also drops the addresses of workmates left with no rows. The returned
	 * count does not include those workmate deletions.
	 */
	public int removeUser(String login, int id) {
		int res;
		String tmp;
		
		if (login == null && id == 0) {
			res = ERR;
		} else {
			StringBuilder where = new StringBuilder();
			String[] args = null;
			
			if (login != null) {
				where.append(KEY_USER_LOGIN+"=?");
				args = new String[] { login };
			}
			if (id > 0) {
				if (where.length() > 5) {
					where.append(" AND ");
				}
				where.append(KEY_USER_ID+"='"+id+"'");
			}
					
			res = mDb.delete(TABLE_USER, where.toString(), args);
			
			// The cascade keys on the id argument as passed, not on the id of a row found by
			// login.
			tmp = KEY_WORKMATE_USER_ID+"='"+id+"'";
			String[] col = { KEY_WORKMATE_ID };
			
			// Only workmate ids are read. Each id goes through removeWorkmate with this user id,
			// so other users' rows for the same workmate survive.
			Cursor c = mDb.query(TABLE_WORKMATE, col, tmp, null, null, null, null);
			
			if (c.moveToFirst()) {
				do {
					removeWorkmate(null, c.getInt(c.getColumnIndex(KEY_WORKMATE_ID)), id);
				} while (c.moveToNext());
			}
			
			c.close();
		}
		
		return res;
	}
	
	/**
	 * Updates the row with usr's id and returns the changed-row count, or ERR when usr is null or
	 * no row has that positive id. The first branch covers an unchanged login; the second covers a
	 * login change and refuses a login already held by any user row. Example: renaming user 7 from
	 * ann to bob fails the first test, finds id 7 in the second, and throws only if a row with
	 * login bob exists.
	 */
	public int modifyUser(User usr) throws UserLoginExistException {
		int res = ERR;
		
		if (usr != null) {
			String login = usr.getLogin();
			int id = usr.getId();
			String where = KEY_USER_ID+"='"+id+"'";
			
			if (login != null && id > 0 && existUser(login, id)) {
				res = mDb.update(TABLE_USER, createUserValues(usr), where, null);
				
			} else if (id > 0 && existUser(null, id)) {
				if (existUser(login, 0)) {
					throw new UserLoginExistException();
				}
				res = mDb.update(TABLE_USER, createUserValues(usr), where, null);
			}
		}
		return res;
	}
	
	
	/**
	 * Returns the first user row matching the login and/or positive id, with every column copied
	 * into the builder. Returns null when both are empty or nothing matches.
	 */
	public User findUser(String login, int id) {
		User res = null;
		
		if (login != null || id != 0) {
			StringBuilder where = new StringBuilder();
			String[] args = null;
			
			if (login != null) {
				where.append(KEY_USER_LOGIN+"=?");
				args = new String[] { login };
			}
			if (id > 0) {
				if (where.length() > 5) {
					where.append(" AND ");
				}
				where.append(KEY_USER_ID+"='"+id+"'");
			}
					
			Cursor c = mDb.query(TABLE_USER, null, where.toString(), args, null, null, null);
			
			if (c.moveToFirst()) {
				res = new User.Builder(
						c.getString(c.getColumnIndex(KEY_USER_LOGIN)), 
						c.getInt(c.getColumnIndex(KEY_USER_ID)))
						.avatar(c.getString(c.getColumnIndex(KEY_USER_AVATAR)))
						.birthday(c.getString(c.getColumnIndex(KEY_USER_BIRTHDAY)))
						.countryIso(c.getString(c.getColumnIndex(KEY_USER_COUNTRY)))
						.firstName(c.getString(c.getColumnIndex(KEY_USER_FIRST_NAME)))
						.workmateSync(c.getString(c.getColumnIndex(KEY_USER_WORKMATE_SYNC)))
						.gender(c.getInt(c.getColumnIndex(KEY_USER_GENDER)))
						.lastName(c.getString(c.getColumnIndex(KEY_USER_LAST_NAME)))
						.locations(c.getString(c.getColumnIndex(KEY_USER_LOCATION)))
						.messageSyng(c.getString(c.getColumnIndex(KEY_USER_MSG_SYNC)))
						.persMsg(c.getString(c.getColumnIndex(KEY_USER_PERS_MSG)))
						.receiveInfo(c.getString(c.getColumnIndex(KEY_USER_RECEIVE_INFO)))
						.sharePos(c.getInt(c.getColumnIndex(KEY_USER_SHARE_POS)))
						.twitter(c.getInt(c.getColumnIndex(KEY_USER_TWITTER))).build();
			}
			c.close();
		}
		return res;
	}
	
	/**
	 * With modify true the userID column is left out, so an update never moves a workmate row to
	 * another user. sync is stamped with currentTime() on every insert and update.
	 */
	private ContentValues createWorkmateValues(Workmate wm, boolean modify) {
		ContentValues values = new ContentValues();
		
		
		values.put(KEY_WORKMATE_AVATAR, wm.getAvatar());
		values.put(KEY_WORKMATE_BIRTHDAY, wm.getBirthday());
		values.put(KEY_WORKMATE_COUNTRY, wm.getCountryIso());
		values.put(KEY_WORKMATE_DELETED, wm.isDeleted());
		values.put(KEY_WORKMATE_FIRST_NAME, wm.getFirstName());
		values.put(KEY_WORKMATE_GENDER, wm.getGender());
		values.put(KEY_WORKMATE_ID, wm.getId());
		values.put(KEY_WORKMATE_LAST_NAME, wm.getLastName());
		values.put(KEY_WORKMATE_MAP_ICON, wm.getMapIcon());
		values.put(KEY_WORKMATE_NAME, wm.getName());
		values.put(KEY_WORKMATE_PERS_MSG, wm.getPersMsg());
		values.put(KEY_WORKMATE_RELOAD_AVATAR, wm.getReloadAvatar());
		values.put(KEY_WORKMATE_STATUS, wm.getStatus());
		values.put(KEY_WORKMATE_SYNC, currentTime());
		values.put(KEY_WORKMATE_TWITTER, wm.getTwitter());
		if (!modify) {
			values.put(KEY_WORKMATE_USER_ID, wm.getUserId());
		}
		
		return values;
	}
	
	/**
	 * Returns the id of the first workmate row matching all given conditions, or 0 when none
	 * match. Callers treat 0 as absent, which relies on stored ids being positive. Conditions are
	 * ANDed the same way as in existUser.
	 */
	private int existWorkmate(String name, int id, int userId) {
		StringBuilder where = new StringBuilder();
		String[] col = { KEY_WORKMATE_ID };
		String[] args = null;
		Cursor c;
		int res = 0; 
		
		if (name != null) {
			where.append(KEY_WORKMATE_NAME+"=?");
			args = new String[] { name };
		}
		if (id > 0) {
			if (where.length() > 5) {
				where.append(" AND ");
			}
			where.append(KEY_WORKMATE_ID+"='"+id+"'");
		}
		if (userId > 0) {
			if (where.length() > 5) {
				where.append(" AND ");
			}
			where.append(KEY_WORKMATE_USER_ID+"='"+userId+"'");
		}
				
		c = mDb.query(TABLE_WORKMATE, col, where.toString(), args, null, null, null);
		
		if (c.moveToFirst()) {
			res = c.getInt(c.getColumnIndex(KEY_WORKMATE_ID));
			c.close();
		} else {
			c.close();
			res = 0;
		}
		
		return res;
	}
	
	/**
	 * Adds one workmate row for a user and returns the new row id. It returns -1 when wm is null,
	 * when any of id, name or userId is missing, or when the insert fails. The same workmate may
	 * be linked to several users, one row each, as long as its id and name stay paired.
	 */
	public long insertWorkmate(Workmate wm) throws WorkmateExistException, 
			UserNotExistException, WorkmateNameExistException, WorkmateIdExistException {
		long res = -1;
		int existId;
		Workmate tmp;
		
		if (wm != null) {
			int id = wm.getId();
			int userId = wm.getUserId();
			String name = wm.getName();
			
			if (id > 0 && name != null && userId > 0) {
				
				if (!existUser(null, wm.getUserId())) {
					throw new UserNotExistException();
				}
				// Rejects an exact repeat of the id, name and user triple.
				if (existWorkmate(name, id, userId) != 0) {
					throw new WorkmateExistException();
				}
				// The name must not belong to a different workmate id.
				existId = existWorkmate(name, 0, 0);
				if (existId != 0 && existId != id) {
					throw new WorkmateNameExistException();
				}
				// The id must not already be stored under a different name. Example: with (5, max)
				// linked to user 1, inserting (5, max) for user 2 passes every check and adds a
				// second row, while (5, maxi) throws WorkmateIdExistException.
				tmp = findWorkmate(null, id);
				if (tmp != null && !tmp.getName().equals(name)) {
					throw new WorkmateIdExistException();
				}
				
				res = mDb.insert(TABLE_WORKMATE, null, createWorkmateValues(wm, false));
			} 
		}
		
		return res;
	}
	
	/**
	 * Returns the first row matching name and/or positive id, or null. The builder gets userId 0,
	 * so the result does not say which user the row belongs to. When one workmate has several
	 * rows, whichever row SQLite returns first supplies the other fields.
	 */
	public Workmate findWorkmate(String name, int id) {
		Workmate res = null;
		Cursor c;
		
		if (name != null || id != 0) {
			StringBuilder where = new StringBuilder();
			String[] args = null;
			
			if (name != null) {
				where.append(KEY_WORKMATE_NAME+"=?");
				args = new String[] { name };
			}
			if (id > 0) {
				if (where.length() > 5) {
					where.append(" AND ");
				}
				where.append(KEY_WORKMATE_ID+"='"+id+"'");
			}
					
			c = mDb.query(TABLE_WORKMATE, null, where.toString(), args, null, null, null);
			
			if (c.moveToFirst()) {
				res = new Workmate.Builder(
					c.getString(c.getColumnIndex(KEY_WORKMATE_NAME)), 
					c.getInt(c.getColumnIndex(KEY_WORKMATE_ID)),
					0)
					.avatar(c.getString(c.getColumnIndex(KEY_WORKMATE_AVATAR)))
					.birthday(c.getString(c.getColumnIndex(KEY_WORKMATE_BIRTHDAY)))
					.countryIso(c.getString(c.getColumnIndex(KEY_WORKMATE_COUNTRY)))
					.deleted(c.getInt(c.getColumnIndex(KEY_WORKMATE_DELETED)) != 0)
					.firstName(c.getString(c.getColumnIndex(KEY_WORKMATE_FIRST_NAME)))
					.gender(c.getInt(c.getColumnIndex(KEY_WORKMATE_GENDER)))
					.lastName(c.getString(c.getColumnIndex(KEY_WORKMATE_LAST_NAME)))
					.mapIcon(c.getString(c.getColumnIndex(KEY_WORKMATE_MAP_ICON)))
					.persMsg(c.getString(c.getColumnIndex(KEY_WORKMATE_PERS_MSG)))
					.reloadAvatar(c.getInt(c.getColumnIndex(KEY_WORKMATE_RELOAD_AVATAR)))
					.sync(c.getInt(c.getColumnIndex(KEY_WORKMATE_SYNC)))
					.twitter(c.getInt(c.getColumnIndex(KEY_WORKMATE_TWITTER))).build();
			}
			c.close();
		}
		return res;
	}
	
	/**
	 * Returns the updated-row count, 0 when no row has the id, or ERR for null. The where clause
	 * matches the id only, so every user's row for that workmate is updated alike, while userID
	 * stays untouched because modify is true. A changed name is accepted only if no row already
	 * uses it.
	 */
	public int modifyWorkmate(Workmate wm) throws WorkmateNameExistException {
		int res = 0;
		
		if (wm == null) {
			res = ERR;
		} else {
			String name = wm.getName();
			int id = wm.getId();
			String where = KEY_WORKMATE_ID + "='" + id + "'";
			
			if (name != null && id > 0 && existWorkmate(name, id, 0) != 0) {
				res = mDb.update(TABLE_WORKMATE, createWorkmateValues(wm, true), where, null);
				
			} else if (existWorkmate(null, id, 0) != 0) {
				if (existWorkmate(name, 0, 0) != 0) {
					throw new WorkmateNameExistException();
				}
				res = mDb.update(TABLE_WORKMATE, createWorkmateValues(wm, true), where, null);
			}
		}
		return res;
	}
	
	/**
	 * Deletes the workmate rows matching the given name, id and userId and returns the count. The
	 * id must be positive, so a call with only a name returns ERR. Afterwards, if no row for that
	 * id remains, its address is removed too. Example: workmate 5, linked to users 1 and 2, keeps
	 * its address after removeWorkmate(null, 5, 1) and loses it after removeWorkmate(null, 5, 2).
	 */
	public int removeWorkmate(String name, int id, int userId) {
		int res = ERR;
		StringBuilder where = new StringBuilder();
		String[] args = null;
		
		if (name != null || id != 0) {
			if (id > 0) {
				if (name != null) {
					where.append(KEY_WORKMATE_NAME+"=?");
					args = new String[] { name };
				}
				if (id > 0) {
					if (where.length() > 5) {
						where.append(" AND ");
					}
					where.append(KEY_WORKMATE_ID+"='"+id+"'");
				} else {
					id = existWorkmate(name, 0, 0);
				}
				// Without a userId, every user's row for this workmate is deleted.
				if (userId > 0) {
					if (where.length() > 5) {
						where.append(" AND ");
					}
					where.append(KEY_WORKMATE_USER_ID+"='"+userId+"'");
				}
						
				res = mDb.delete(TABLE_WORKMATE, where.toString(), args);
				
				if (existWorkmate(null, id, 0) == 0) {
					removeAddress(id);
				}
			}
		}
		return res;
	}
	
	/**
	 * lastUpdate is not taken from addr but stamped with currentTime(), so each insert and modify
	 * records when it was written.
	 */
	private ContentValues createAddressValues(WorkmateAddress addr) {
		ContentValues values = new ContentValues();
		
		values.put(KEY_ADDRESS_ADDR_TYPE, addr.getAddrType());
		values.put(KEY_ADDRESS_CITY, addr.getCity());
		values.put(KEY_ADDRESS_COUNTRY, addr.getCountry());
		values.put(KEY_ADDRESS_DESC, addr.getDesc());
		values.put(KEY_ADDRESS_WORKMATE_ID, addr.getWorkmateId());
		values.put(KEY_ADDRESS_HOUSE_NUM, addr.getHouseNum());
		values.put(KEY_ADDRESS_POS_X, addr.getPosX());
		values.put(KEY_ADDRESS_POS_Y, addr.getPosY());
		values.put(KEY_ADDRESS_POSTAL, addr.getPostal());
		values.put(KEY_ADDRESS_STATE, addr.getState());
		values.put(KEY_ADDRESS_STREET, addr.getStreet());
				
		values.put(KEY_ADDRESS_LAST_UPDATE, currentTime());
		
		return values;
	}
	
	/**
	 * True when an address row exists for the workmate id.
	 */
	private boolean existAddr(int id) {
		String where = KEY_ADDRESS_WORKMATE_ID+"='"+id+"'";
		String[] col = { KEY_ADDRESS_WORKMATE_ID };
		Cursor c;
		
		c = mDb.query(TABLE_ADDRESS, col, where, null, null, null, null);
		
		if (c.moveToFirst()) {
			c.close();
			return true;
		}
		c.close();

		return false;
	}
	
	/**
	 * Stores the single address allowed per workmate. An existing address raises
	 * WorkmateAddressExistException, and a workmate id with no workmate row raises
	 * WorkmateNotExistException. Returns -1 without inserting when addr is null or its workmate id
	 * is not positive.
	 */
	public long insertAddress(WorkmateAddress addr) throws WorkmateAddressExistException, WorkmateNotExistException {
		long res = -1;
		
		if (addr != null && addr.getWorkmateId() > 0) {
			if (existAddr(addr.getWorkmateId())) {
				throw new WorkmateAddressExistException();
			}
			if (findWorkmate(null, addr.getWorkmateId()) == null) {
				throw new WorkmateNotExistException();
			}
			
			res = mDb.insert(TABLE_ADDRESS, null, createAddressValues(addr));
		}
		
		return res;
	}
	
	/**
	 * Returns the address stored for the workmate id, or null when the id is 0 or no row exists.
	 */
	public WorkmateAddress findAddress(int workmateId) {
		WorkmateAddress res = null;
		Cursor c;
		
		if (workmateId != 0) {
			String where = KEY_ADDRESS_WORKMATE_ID+"='"+workmateId+"'";
			
			c = mDb.query(TABLE_ADDRESS, null, where, null, null, null, null);
			
			if (c.moveToFirst()) {
				res = new WorkmateAddress.Builder(
					c.getInt(c.getColumnIndex(KEY_ADDRESS_WORKMATE_ID)))
					.city(c.getString(c.getColumnIndex(KEY_ADDRESS_CITY)))
					.country(c.getString(c.getColumnIndex(KEY_ADDRESS_COUNTRY)))
					.desc(c.getString(c.getColumnIndex(KEY_ADDRESS_DESC)))
					.houseNum(c.getString(c.getColumnIndex(KEY_ADDRESS_HOUSE_NUM)))
					.lastUpdate(c.getInt(c.getColumnIndex(KEY_ADDRESS_LAST_UPDATE)))
					.postal(c.getString(c.getColumnIndex(KEY_ADDRESS_POSTAL)))
					.posX(c.getInt(c.getColumnIndex(KEY_ADDRESS_POS_X)))
					.posY(c.getInt(c.getColumnIndex(KEY_ADDRESS_POS_Y)))
					.state(c.getString(c.getColumnIndex(KEY_ADDRESS_STATE)))
					.street(c.getString(c.getColumnIndex(KEY_ADDRESS_STREET))).build();
			}
			c.close();
		}
		return res;
	}
	
	/**
	 * Overwrites the address keyed by addr's workmate id and returns the number of rows changed.
	 * That count is 0 when no address exists, and no row is created in that case; ERR is returned
	 * for null.
	 */
	public int modifyAddress(WorkmateAddress addr) {
		int res = ERR;
		
		if (addr != null) {
			int id = addr.getWorkmateId();
			String where = KEY_ADDRESS_WORKMATE_ID + "='" + id + "'";
			
			res = mDb.update(TABLE_ADDRESS, createAddressValues(addr), where, null);
		}
		return res;
	}
	
	/**
	 * Deletes a workmate's address and returns the count, or ERR for id 0. removeWorkmate calls it
	 * once a workmate has no rows left.
	 */
	public int removeAddress(int workmateId) {
		int res = ERR;
		
		if (workmateId != 0) {
			String where = KEY_ADDRESS_WORKMATE_ID + "='" + workmateId + "'";
					
			res = mDb.delete(TABLE_ADDRESS, where, null);
		}
		return res;
	}
	
	/**
	 * Logs every row of the address, workmate and user tables at debug level through each model's
	 * toString(). Unlike findWorkmate, the workmate objects built here carry their stored userID.
	 */
	private void debugDb() {
		Cursor c = mDb.query(TABLE_ADDRESS, null, null, null, null, null, null);
		WorkmateAddress addr;
		
		if (c.moveToFirst()) {
			do {
				addr = new WorkmateAddress.Builder(
					c.getInt(c.getColumnIndex(KEY_ADDRESS_WORKMATE_ID)))
					.city(c.getString(c.getColumnIndex(KEY_ADDRESS_CITY)))
					.country(c.getString(c.getColumnIndex(KEY_ADDRESS_COUNTRY)))
					.desc(c.getString(c.getColumnIndex(KEY_ADDRESS_DESC)))
					.houseNum(c.getString(c.getColumnIndex(KEY_ADDRESS_HOUSE_NUM)))
					.lastUpdate(c.getInt(c.getColumnIndex(KEY_ADDRESS_LAST_UPDATE)))
					.postal(c.getString(c.getColumnIndex(KEY_ADDRESS_POSTAL)))
					.posX(c.getInt(c.getColumnIndex(KEY_ADDRESS_POS_X)))
					.posY(c.getInt(c.getColumnIndex(KEY_ADDRESS_POS_Y)))
					.state(c.getString(c.getColumnIndex(KEY_ADDRESS_STATE)))
					.street(c.getString(c.getColumnIndex(KEY_ADDRESS_STREET))).build();
				
				Log.d(LOG_TAG, addr.toString());
			} while (c.moveToNext());
		}
		
		Workmate wm;
		
		c = mDb.query(TABLE_WORKMATE, null, null, null, null, null, null);
		if (c.moveToFirst()) {
			do {
			wm = new Workmate.Builder(
				c.getString(c.getColumnIndex(KEY_WORKMATE_NAME)), 
				c.getInt(c.getColumnIndex(KEY_WORKMATE_ID)),
				c.getInt(c.getColumnIndex(KEY_WORKMATE_USER_ID)))
				.avatar(c.getString(c.getColumnIndex(KEY_WORKMATE_AVATAR)))
				.birthday(c.getString(c.getColumnIndex(KEY_WORKMATE_BIRTHDAY)))
				.countryIso(c.getString(c.getColumnIndex(KEY_WORKMATE_COUNTRY)))
				.deleted(c.getInt(c.getColumnIndex(KEY_WORKMATE_DELETED)) != 0)
				.firstName(c.getString(c.getColumnIndex(KEY_WORKMATE_FIRST_NAME)))
				.gender(c.getInt(c.getColumnIndex(KEY_WORKMATE_GENDER)))
				.lastName(c.getString(c.getColumnIndex(KEY_WORKMATE_LAST_NAME)))
				.mapIcon(c.getString(c.getColumnIndex(KEY_WORKMATE_MAP_ICON)))
				.persMsg(c.getString(c.getColumnIndex(KEY_WORKMATE_PERS_MSG)))
				.reloadAvatar(c.getInt(c.getColumnIndex(KEY_WORKMATE_RELOAD_AVATAR)))
				.sync(c.getInt(c.getColumnIndex(KEY_WORKMATE_SYNC)))
				.twitter(c.getInt(c.getColumnIndex(KEY_WORKMATE_TWITTER))).build();
			
			Log.d(LOG_TAG, wm.toString());
			} while (c.moveToNext());
		}
		
		User usr;
		
		c = mDb.query(TABLE_USER, null, null, null, null, null, null);
		
		if (c.moveToFirst()) {
			do {
				usr = new User.Builder(
					c.getString(c.getColumnIndex(KEY_USER_LOGIN)), 
					c.getInt(c.getColumnIndex(KEY_USER_ID)))
					.avatar(c.getString(c.getColumnIndex(KEY_USER_AVATAR)))
					.birthday(c.getString(c.getColumnIndex(KEY_USER_BIRTHDAY)))
					.countryIso(c.getString(c.getColumnIndex(KEY_USER_COUNTRY)))
					.firstName(c.getString(c.getColumnIndex(KEY_USER_FIRST_NAME)))
					.workmateSync(c.getString(c.getColumnIndex(KEY_USER_WORKMATE_SYNC)))
					.gender(c.getInt(c.getColumnIndex(KEY_USER_GENDER)))
					.lastName(c.getString(c.getColumnIndex(KEY_USER_LAST_NAME)))
					.locations(c.getString(c.getColumnIndex(KEY_USER_LOCATION)))
					.messageSyng(c.getString(c.getColumnIndex(KEY_USER_MSG_SYNC)))
					.persMsg(c.getString(c.getColumnIndex(KEY_USER_PERS_MSG)))
					.receiveInfo(c.getString(c.getColumnIndex(KEY_USER_RECEIVE_INFO)))
					.sharePos(c.getInt(c.getColumnIndex(KEY_USER_SHARE_POS)))
					.twitter(c.getInt(c.getColumnIndex(KEY_USER_TWITTER))).build();
				
					Log.d(LOG_TAG, usr.toString());
			} while (c.moveToNext());			
		}
			
		c.close();
	}
	
	/**
	 * Opens the file at the given path through SQLiteOpenHelper. onCreate and onUpgrade are empty,
	 * so a new file gets no tables and a version change alters nothing.
	 */
	private class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);	
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}

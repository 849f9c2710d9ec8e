/*
 * Keeps taxi runs and driver messages in a local SQLite database with two tables, each keyed by an
 * auto-incremented code. Model objects are copied into ContentValues to insert or update rows, and
 * rows are read back into those models by column position. The read methods therefore depend on
 * allCollumns and allCollumnsMsg following the same order as the CREATE TABLE statements. Helpers
 * count rows, return the newest code and count unread messages. When the database version changes,
 * or DeleteAll is called, both tables are dropped and rebuilt empty.
 */
package com.alterix.speed.rtprincesa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHandler extends SQLiteOpenHelper {

	// Database Configuration
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "speedtaxi";

	// Table Names
	private static final String TB_RUNS = "tb_runs";
	private static final String TB_MSGS = "tb_msgs";

	// Table Runs collumns names
	private static final String KEY_RUN_DB_CODE = "code";
	private static final String KEY_RUN_NUMBER = "run_number";
	private static final String KEY_RUN_TYPE = "run_type";
	private static final String KEY_RUN_PAYMENT = "run_payment";
	private static final String KEY_CLIENT = "client";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_ADDINFO = "addinfo";
	private static final String KEY_REC_TIME = "received_time";
	private static final String KEY_COL_TIME = "collected_time";
	private static final String KEY_FINISHED_TIME = "finished_time";
	private static final String KEY_REC_POS = "received_position";
	private static final String KEY_COL_POS = "collected_position";
	private static final String KEY_FINISHED_POS = "finished_position";
	private static final String KEY_RUN_STATUS = "run_status";
	private static final String KEY_RUN_CALL_STATUS = "run_call_status";
	private static final String KEY_RUN_VERSION = "run_version";
	private static final String KEY_RUN_SHOW_PHONE_TIME = "run_show_phone_time";
	private static final String KEY_RUN_PHONE = "run_phone";

	// Table Msgs collumns names
	private static final String KEY_MSG_DB_CODE = "msg_code";
	private static final String KEY_MSG_ID = "msg_id";
	private static final String KEY_MSG_TIME = "msg_time";
	private static final String KEY_MSG_POS = "msg_pos";
	private static final String KEY_MSG_READED = "msg_readed";
	private static final String KEY_MSG_TYPE = "msg_type";
	private static final String KEY_MSG_RESPONSE = "msg_response";
	private static final String KEY_MSG_TEXT = "msg_text";

	/**
	 * Position matters here: getRun and getRunData read the cursor by index, so index 0 is the
	 * code, 13 is the status text and 17 is the phone. Reordering this array without changing
	 * those reads would fill the wrong fields.
	 */
	public String[] allCollumns = { KEY_RUN_DB_CODE, KEY_RUN_NUMBER,
			KEY_RUN_TYPE, KEY_RUN_PAYMENT, KEY_CLIENT, KEY_ADDRESS, KEY_ADDINFO,
			KEY_REC_TIME, KEY_COL_TIME, KEY_FINISHED_TIME, KEY_REC_POS,
			KEY_COL_POS, KEY_FINISHED_POS, KEY_RUN_STATUS, KEY_RUN_CALL_STATUS,
			KEY_RUN_VERSION, KEY_RUN_SHOW_PHONE_TIME, KEY_RUN_PHONE };

	/**
	 * getMsg reads by position in this order, for example index 4 is the read flag and 7 is the
	 * text.
	 */
	public String[] allCollumnsMsg = { KEY_MSG_DB_CODE, KEY_MSG_ID,
			KEY_MSG_TIME, KEY_MSG_POS, KEY_MSG_READED, KEY_MSG_TYPE,
			KEY_MSG_RESPONSE, KEY_MSG_TEXT };

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when no database file exists yet, or when called from onUpgrade or DeleteAll after
	 * the old tables are dropped.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_RUN_TABLE = "CREATE TABLE " + TB_RUNS + "("
				+ KEY_RUN_DB_CODE + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ KEY_RUN_NUMBER + " TEXT," 
				+ KEY_RUN_TYPE + " TEXT,"
				+ KEY_RUN_PAYMENT + " TEXT," 
				+ KEY_CLIENT + " TEXT,"
				+ KEY_ADDRESS + " TEXT," 
				+ KEY_ADDINFO + " TEXT,"
				+ KEY_REC_TIME + " TEXT," 
				+ KEY_COL_TIME + " TEXT,"
				+ KEY_FINISHED_TIME + " TEXT," 
				+ KEY_REC_POS + " TEXT,"
				+ KEY_COL_POS + " TEXT," 
				+ KEY_FINISHED_POS + " TEXT,"
				+ KEY_RUN_STATUS + " TEXT," 
				+ KEY_RUN_CALL_STATUS + " INTEGER,"
				+ KEY_RUN_VERSION + " INTEGER,"
				+ KEY_RUN_SHOW_PHONE_TIME + " INTEGER,"
				+ KEY_RUN_PHONE + " TEXT" + ")";

		db.execSQL(CREATE_RUN_TABLE);

		String CREATE_MSG_TABLE = "CREATE TABLE " + TB_MSGS + "("
				+ KEY_MSG_DB_CODE + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ KEY_MSG_ID + " INTEGER," 
				+ KEY_MSG_TIME + " TEXT,"
				+ KEY_MSG_POS + " TEXT," 
				+ KEY_MSG_READED + " TEXT,"
				+ KEY_MSG_TYPE + " TEXT," 
				+ KEY_MSG_RESPONSE + " TEXT,"
				+ KEY_MSG_TEXT + " TEXT" + ")";

		db.execSQL(CREATE_MSG_TABLE);

	}

	/**
	 * No data is migrated: both tables are dropped and recreated, so an upgrade from any older
	 * version leaves them empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		// when Database Version Changes :)
		Log.d("DB", "DatabaseVersion Changed. Deleting Old Tables...");
		db.execSQL("DROP TABLE IF EXISTS " + TB_RUNS);
		db.execSQL("DROP TABLE IF EXISTS " + TB_MSGS);

		onCreate(db);
	}


	/**
	 * The database is left open so the returned cursor stays usable, and the caller must close the
	 * cursor.
	 */
	public Cursor getAllRuns() {
		SQLiteDatabase db = this.getReadableDatabase();

		return db.query(TB_RUNS, allCollumns, null, null, null, null, null);
	}

	/**
	 * The code column is not set here, so AUTOINCREMENT assigns it. The new code is not returned,
	 * but getActualRunCode can read it afterwards.
	 */
	public void addRun(RunDatabase Run) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_RUN_NUMBER, Run.getRunNumber());
		values.put(KEY_RUN_TYPE, Run.getRunType());
		values.put(KEY_RUN_PAYMENT, Run.getRunPayment());
		values.put(KEY_CLIENT, Run.getRunClient());
		values.put(KEY_ADDRESS, Run.getRunAddress());
		values.put(KEY_ADDINFO, Run.getRunAddData());
		values.put(KEY_REC_TIME, Run.getRunRecTime());
		values.put(KEY_COL_TIME, Run.getRunColTime());
		values.put(KEY_FINISHED_TIME, Run.getRunFinishedTime());
		values.put(KEY_REC_POS, Run.getRunRecPos());
		values.put(KEY_COL_POS, Run.getRunColPos());
		values.put(KEY_FINISHED_POS, Run.getRunFinishedPos());
		values.put(KEY_RUN_STATUS, Run.getRunStatus());
		values.put(KEY_RUN_CALL_STATUS, Run.getRunCallStatus());
		values.put(KEY_RUN_VERSION, Run.getRunVersion());
		values.put(KEY_RUN_SHOW_PHONE_TIME, Run.getRunShowPhoneTime());
		values.put(KEY_RUN_PHONE, Run.getRunPhone());

		db.insert(TB_RUNS, null, values);
		db.close();
	}

	/**
	 * Every column except the code is overwritten with the model's values, so fields left unset on
	 * Run replace what is stored.
	 */
	public int updateRun(RunDatabase Run) {
		SQLiteDatabase db = this.getWritableDatabase();
		int i = -1;

		ContentValues values = new ContentValues();
		values.put(KEY_RUN_NUMBER, Run.getRunNumber());
		values.put(KEY_RUN_TYPE, Run.getRunType());
		values.put(KEY_RUN_PAYMENT, Run.getRunPayment());
		values.put(KEY_CLIENT, Run.getRunClient());
		values.put(KEY_ADDRESS, Run.getRunAddress());
		values.put(KEY_ADDINFO, Run.getRunAddData());
		values.put(KEY_REC_TIME, Run.getRunRecTime());
		values.put(KEY_COL_TIME, Run.getRunColTime());
		values.put(KEY_FINISHED_TIME, Run.getRunFinishedTime());
		values.put(KEY_REC_POS, Run.getRunRecPos());
		values.put(KEY_COL_POS, Run.getRunColPos());
		values.put(KEY_FINISHED_POS, Run.getRunFinishedPos());
		values.put(KEY_RUN_STATUS, Run.getRunStatus());
		values.put(KEY_RUN_CALL_STATUS, Run.getRunCallStatus());
		values.put(KEY_RUN_VERSION, Run.getRunVersion());
		values.put(KEY_RUN_SHOW_PHONE_TIME, Run.getRunShowPhoneTime());
		values.put(KEY_RUN_PHONE, Run.getRunPhone());

		// The row is matched on its code through a bound parameter. The return value is the number
		// of rows changed, which is 0 when no run has that code, so the initial -1 is always
		// replaced.
		i = db.update(TB_RUNS, values, KEY_RUN_DB_CODE + " = ?",
				new String[] { String.valueOf(Run.getCode()) });

		db.close();

		return i;
	}

	public RunDatabase getRun(int id) {

		SQLiteDatabase db = this.getReadableDatabase();
		// The id is concatenated into the WHERE clause, so it only ever matches the integer
		// primary key.
		Cursor cursor = db.query(TB_RUNS, allCollumns, KEY_RUN_DB_CODE
				+ " = " + id, null, null, null, null);

		if (cursor != null)
			cursor.moveToFirst();

		RunDatabase AuxRun = new RunDatabase();
		// These reads follow the allCollumns order, for example index 14 is the call status, which
		// is stored as INTEGER.
		AuxRun.setCode(cursor.getInt(0));
		AuxRun.setRunNumber(cursor.getString(1));
		AuxRun.setRunType(cursor.getString(2));
		AuxRun.setRunPayment(cursor.getString(3));
		AuxRun.setRunClient(cursor.getString(4));
		AuxRun.setRunAddress(cursor.getString(5));
		AuxRun.setRunAddData(cursor.getString(6));
		AuxRun.setRunRecTime(cursor.getString(7));
		AuxRun.setRunColTime(cursor.getString(8));
		AuxRun.setRunFinishedTime(cursor.getString(9));
		AuxRun.setRunRecPos(cursor.getString(10));
		AuxRun.setRunColPos(cursor.getString(11));
		AuxRun.setRunFinishedPos(cursor.getString(12));
		AuxRun.setRunStatus(cursor.getString(13));
		AuxRun.setRunCallStatus(cursor.getInt(14));
		AuxRun.setRunVersion(cursor.getInt(15));
		AuxRun.setRunShowPhoneTime(cursor.getInt(16));
		AuxRun.setRunPhone(cursor.getString(17));

		cursor.close();
		db.close();

		return AuxRun;
	}

	/**
	 * Builds the second run model from the same row and also turns the stored status text into a
	 * numeric code.
	 */
	public RunDataStorage getRunData(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TB_RUNS, allCollumns, KEY_RUN_DB_CODE
				+ " = " + id, null, null, null, null);

		if (cursor != null)
			cursor.moveToFirst();

		RunDataStorage AuxRun = new RunDataStorage(null, null);
		AuxRun.Code = cursor.getInt(0);
		// The run number is stored as TEXT but read with getLong, so SQLite converts it, for
		// example "1234" becomes 1234.
		AuxRun.RunNumber = cursor.getLong(1);
		AuxRun.RunType = cursor.getString(2);
		AuxRun.RunPayment = cursor.getString(3);
		AuxRun.Client = cursor.getString(4);
		AuxRun.Address = cursor.getString(5);
		AuxRun.AdditionalInfo = cursor.getString(6);
		AuxRun.ReceivedTime = cursor.getString(7);
		AuxRun.CollectedTime = cursor.getString(8);
		AuxRun.FinishedTime = cursor.getString(9);
		// The comparison is exact and case-sensitive: the five known texts map to 0 through 4, and
		// any other text maps to 16. Calling equals on the value means a NULL status is not
		// handled.
		String AuxStatus = cursor.getString(13);
		if (AuxStatus.equals("ACEITA"))
			AuxRun.RunStatus = 0;
		else if (AuxStatus.equals("RECUSADA"))
			AuxRun.RunStatus = 1;
		else if (AuxStatus.equals("RECUSADA POR TIMEOUT"))
			AuxRun.RunStatus = 2;
		else if (AuxStatus.equals("CANCELADA PELA CENTRAL"))
			AuxRun.RunStatus = 3;
		else if (AuxStatus.equals("CANCELADA PELO CLIENTE"))
			AuxRun.RunStatus = 4;
		else
			AuxRun.RunStatus = 16;
		AuxRun.RunCallStatus = cursor.getInt(14);
		AuxRun.RunVersion = cursor.getInt(15);
		AuxRun.ShowPhoneTime = cursor.getLong(16);
		AuxRun.Phone = cursor.getString(17);

		cursor.close();
		db.close();

		return AuxRun;
	}

	/**
	 * Counts by fetching every row and taking the cursor's size, so three stored runs give 3. If
	 * an SQLException is thrown, it is logged and the method returns 0.
	 */
	public int getRunsCount() {
		int RunsCount = 0;
		String countQuery = "SELECT  * FROM " + TB_RUNS;
		try{
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		if (cursor != null){
			RunsCount = cursor.getCount();
			cursor.close();
		}
		else{
			RunsCount = 0;			
		}
		db.close();
		}catch(SQLException e){
			Log.d("Fodeu forte", e.getStackTrace().toString());
		}

		return RunsCount;
	}

	/**
	 * Dropping the tables rather than deleting their rows also removes their AUTOINCREMENT
	 * counters, so codes start again at 1. The connection is left open here.
	 */
	public void DeleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TB_RUNS);
		db.execSQL("DROP TABLE IF EXISTS " + TB_MSGS);

		onCreate(db);
	}

	/**
	 * Returns column 0, the code, of the last row the query yields, or -1 when the table is empty.
	 * There is no ORDER BY, so this relies on SQLite scanning the table in code order.
	 */
	public int getActualRunCode() {
		String countQuery = "SELECT  * FROM " + TB_RUNS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int LastRunCode = -1;

		if (cursor != null){
			if (cursor.moveToLast())
				LastRunCode = cursor.getInt(0);
			cursor.close();			
		}

		return LastRunCode;
	}

	/**
	 * Same contract as getAllRuns: the caller closes the cursor, and the database stays open.
	 */
	public Cursor getAllMsg() {
		SQLiteDatabase db = this.getReadableDatabase();

		return db.query(TB_MSGS, allCollumnsMsg, null, null, null, null,
				null);
	}

	/**
	 * msg_code is left for AUTOINCREMENT to assign. The values are put in a different order than
	 * the columns, which has no effect because ContentValues is keyed by name.
	 */
	public void addMsg(MessageDatabase Msg) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_MSG_ID, Msg.getMsgID());
		values.put(KEY_MSG_POS, Msg.getMsgRecPos());
		values.put(KEY_MSG_READED, Msg.getMsgReaded());
		values.put(KEY_MSG_RESPONSE, Msg.getMsgResponse());
		values.put(KEY_MSG_TEXT, Msg.getMsgText());
		values.put(KEY_MSG_TIME, Msg.getMsgRecTime());
		values.put(KEY_MSG_TYPE, Msg.getMsgType());

		db.insert(TB_MSGS, null, values);
		db.close();
	}

	/**
	 * Overwrites all message fields of the row whose code equals Msg.getCode() and returns the
	 * number of rows changed, which is 0 when no row has that code.
	 */
	public int updateMsg(MessageDatabase Msg) {
		SQLiteDatabase db = this.getWritableDatabase();
		int i = -1;

		ContentValues values = new ContentValues();
		values.put(KEY_MSG_ID, Msg.getMsgID());
		values.put(KEY_MSG_POS, Msg.getMsgRecPos());
		values.put(KEY_MSG_READED, Msg.getMsgReaded());
		values.put(KEY_MSG_RESPONSE, Msg.getMsgResponse());
		values.put(KEY_MSG_TEXT, Msg.getMsgText());
		values.put(KEY_MSG_TIME, Msg.getMsgRecTime());
		values.put(KEY_MSG_TYPE, Msg.getMsgType());

		i = db.update(TB_MSGS, values, KEY_MSG_DB_CODE + " = ?",
				new String[] { String.valueOf(Msg.getCode()) });

		db.close();

		return i;
	}

	public MessageDatabase getMsg(int id) {

		SQLiteDatabase db = this.getReadableDatabase();
		// Matches on the integer primary key, so at most one row comes back.
		Cursor cursor = db.query(TB_MSGS, allCollumnsMsg, KEY_MSG_DB_CODE
				+ " = " + id, null, null, null, null);

		if (cursor != null)
			cursor.moveToFirst();

		MessageDatabase AuxMsg = new MessageDatabase();
		AuxMsg.setCode(cursor.getInt(0));
		AuxMsg.setMsgID(cursor.getInt(1));
		AuxMsg.setMsgRecTime(cursor.getString(2));
		AuxMsg.setMsgRecPos(cursor.getString(3));
		AuxMsg.setMsgReaded(cursor.getString(4));
		AuxMsg.setMsgType(cursor.getString(5));
		AuxMsg.setMsgResponse(cursor.getString(6));
		AuxMsg.setMsgText(cursor.getString(7));

		cursor.close();
		db.close();

		return AuxMsg;
	}

	/**
	 * Works like getRunsCount, returning 0 when an SQLException is logged.
	 */
	public int getMsgCount() {
		int MsgCount = 0;
		String countQuery = "SELECT  * FROM " + TB_MSGS;
		try{
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		if (cursor != null){
			MsgCount = cursor.getCount();
			cursor.close();
		}
		else{
			MsgCount = 0;			
		}
		db.close();
		}catch(SQLException e){
			Log.d("Fodeu forte", e.getStackTrace().toString());
		}

		return MsgCount;
	}

	/**
	 * Works like getActualRunCode for messages: it returns the code of the last scanned row, or -1
	 * when the table has no messages.
	 */
	public int getActualMsgCode() {
		String countQuery = "SELECT  * FROM " + TB_MSGS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int LastMsgCode = -1;

		if (cursor != null){
			if (cursor.moveToLast())
				LastMsgCode = cursor.getInt(0);
			cursor.close();			
		}

		return LastMsgCode;
	}

	/**
	 * Only rows whose read flag is exactly "UNREADED" are counted. Any other value, including
	 * NULL, does not count as unread.
	 */
	public int getUnreadedMsg() {
		int UnreadedMsg = -1;

		String countQuery = "SELECT count(*) FROM " + TB_MSGS
				+ " WHERE " + KEY_MSG_READED + " = ?";
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, new String[] { "UNREADED" });
		// A count(*) query always yields exactly one row, even when no message matches, so
		// moveToFirst succeeds and the result is 0 or more. The -1 is kept only if no cursor is
		// returned.
		if (cursor != null) {
			cursor.moveToFirst();
			UnreadedMsg = cursor.getInt(0);
			cursor.close();
		}

		return UnreadedMsg;

	}

	/**
	 * Returns messages whose read flag equals readFlag exactly; the caller has to close the cursor.
	 */
	public Cursor getAllMsgs(String readFlag) {

		// The flag is bound as a parameter instead of being concatenated into the SQL, so any
		// string can be passed, including one with quotes.
		String[] valor = { readFlag };
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(TB_MSGS, allCollumnsMsg, KEY_MSG_READED
				+ " = ?", valor, null, null, null);
	}

}

/*
 * Opens the SQLite file hvat.db, which has a path table and a message table, and exposes a PathDao
 * and a MessageDao that share one writable connection. getInstance builds the singleton once,
 * opens the database and turns on foreign keys before creating the two DAOs. Any version change
 * drops both tables and recreates them empty.
 */
package com.solnonia.hvat.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLite store for recorded paths and messages.
 */
@Deprecated
public class HvatDatabase {

	/**
	 * The table and its two indexes are kept in one string; onCreate splits it on ';' to run them
	 * as separate statements.
	 */
	static final String createSql = "create table path ("
			+ "_id integer primary key autoincrement,"
			+ "path_server_id int,"
			+ "is_recording int,"
			+ "meters double,"
			+ "start_time int,"
			+ "stop_time int,"
			+ "tag text unique"
			+ ");"
			+ createIndexSql("path_id_idx", "path", "path_server_id")
			+ createIndexSql("tag_idx", "path", "tag");

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			// At version 10, a database stored under any other version goes through onUpgrade or
			// onDowngrade, and both lose all rows.
			super(context, "hvat.db", null, 10);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The split yields the create table, two create index statements and a trailing blank
			// piece, which the length check skips.
			for (String sql : createSql.split(";")) {
				if (sql.trim().length() > 0) {
					db.execSQL(sql);
				}
			}
			db.execSQL("create table message ("
					+ "_id integer primary key autoincrement,"
					+ "email text,"
					+ "phone_number text"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(HvatDatabase.class.getSimpleName(), "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			dropTables(db);
			onCreate(db);
		}
		
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			dropTables(db);
			onUpgrade(db, oldVersion, newVersion);
		}
		
		private void dropTables(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS path;");
			db.execSQL("DROP TABLE IF EXISTS message;");
		}

	}
	
	private OpenHelper helper;

	public PathDao pathDao;
	public MessageDao messageDao;

	private HvatDatabase(Context context) {
		helper = new OpenHelper(context);
	}
	
	private static String createIndexSql(String indexName, String table, String column) {
		return " CREATE INDEX "+indexName+" ON "+table+"("+column+");";  
	}
	
//	 ============ static singleton =============

	private static HvatDatabase instance;

	public synchronized static HvatDatabase getInstance(Context context) {
		if (instance == null) {
			// The application context is stored so the singleton never holds on to an activity.
			instance = new HvatDatabase(context.getApplicationContext());
			instance.init();
		}
		return instance;
	}
	
// =============== instance initialization ===================
	
	private HvatDatabase init() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// In SQLite foreign_keys applies per connection, so it is set on the connection both DAOs
		// use.
		db.execSQL("PRAGMA foreign_keys = ON");
		pathDao = new PathDao(db);
		messageDao = new MessageDao(db);
		return this;
	}

}

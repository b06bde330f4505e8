/*
 * Creates, migrates, downgrades and opens the app's single SQLite database through Android's
 * SQLiteOpenHelper callbacks. A fresh install runs onCreate, which builds every table from the
 * schema string constants further down. Many of those constants carry trailing CREATE INDEX
 * statements, so they go through execStatements. An existing install runs onUpgrade, which applies
 * each upgradeToVN step from the stored version up to DATABASE_VERSION in ascending order and then
 * queues an expedited full sync for the primary logged-in account. A downgrade drops every table
 * and rebuilds them, and each writable open turns on SQLite foreign keys so the cascade clauses in
 * the schema take effect.
 */
package com.solnonia.vtlib.provider;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequest;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

/**
 * Package-private, so only code in this provider package can construct it. The framework compares
 * the version stored in the database file with DATABASE_VERSION to decide which of onCreate,
 * onUpgrade or onDowngrade to run.
 */
class VtLibDatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name under the app's database directory. Both the constructor and deleteDatabase use
     * this constant, so the two always refer to the same file.
     */
    private static final String DATABASE_NAME = "vtlib.db";

    /**
     * Schema version stored in the database file. Raising it needs three matching edits: a new
     * upgradeToVN method, a new guarded call at the end of the chain in onUpgrade, and the same
     * column or table in the CREATE constants. The last edit is needed because onCreate builds the
     * schema only from those constants and never runs the upgrade steps.
     */
    private static final int DATABASE_VERSION = 51;

    /**
     * Removes the database file through the Context and returns true only if it was deleted. It
     * does not close any helper instance that still holds the database open.
     */
    static boolean deleteDatabase(Context c) {
        return c.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Passing a null CursorFactory gives default cursors. The database is not opened here but
     * lazily, by the first getReadableDatabase or getWritableDatabase call, which is when the
     * create, upgrade or downgrade callbacks run.
     */
    VtLibDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the file has no schema yet, inside the framework's transaction, so a failure
     * in any statement rolls back the whole create. Constants that end in extra CREATE INDEX
     * statements go through execStatements, while single-statement constants and inline literals
     * use db.execSQL directly.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.w(VtLibDatabaseHelper.class.getSimpleName(), "Creating database " + DATABASE_NAME);

        // CREATE_ASSET_TABLE expands to the create statement followed by " CREATE INDEX asset_idx
        // ON asset(server_id);", so execStatements runs two statements here.
        execStatements(db, CREATE_ASSET_TABLE);
        // asset_field has no index suffix, so plain execSQL is enough. Passing a constant with an
        // appended index through this path would create the table without its index.
        db.execSQL(CREATE_ASSET_FIELD_TABLE);
        db.execSQL(CREATE_ASSET_TO_FORM_TABLE);
        execStatements(db, CREATE_ASSET_EVENT_TABLE);
        execStatements(db, CREATE_ASSET_STATUS_TABLE);
        execStatements(db, CREATE_ASSET_VISIBILITY_SET_TABLE);
        execStatements(db, CREATE_DRIVER_CALC_TABLE);
        execStatements(db, CREATE_DRIVER_DAILY_TABLE);
        db.execSQL(CREATE_DAILY_FIELD_TABLE);
        execStatements(db, CREATE_DRIVER_DAILY_DOCUMENT_TABLE);
        db.execSQL(CREATE_MEDIA_DRIVER_DAILY_DOCUMENT_TABLE);
        execStatements(db, CREATE_DRIVER_HISTORY_TABLE);
        execStatements(db, CREATE_ELD_MALFUNCTION_TABLE);
        execStatements(db, CREATE_FACT_TABLE);
        db.execSQL(CREATE_FACT_FIELD_TABLE);
        execStatements(db, CREATE_DVIR_TABLE);
        db.execSQL(CREATE_DVIR_SIGNATURE_TABLE);
        execStatements(db, CREATE_DVIR_FORM_TABLE);
        db.execSQL(CREATE_DVIR_TO_DVIR_FORM_TABLE);
        db.execSQL(CREATE_DVIR_FORM_MEDIA_MAP_TABLE);
        execStatements(db, CREATE_DVIR_AREA_TABLE);
        execStatements(db, CREATE_DVIR_POINT_TABLE);
        db.execSQL(CREATE_DVIR_POINT_TO_MEDIA_TABLE);
        execStatements(db, CREATE_DVIR_MEDIA_TABLE);
        execStatements(db, CREATE_JOBSITE_TABLE);
        db.execSQL(CREATE_JOBSITE_FIELD_TABLE);
        execStatements(db, CREATE_MILEAGE_TABLE);
        db.execSQL(CREATE_REQUEST_METRIC_TABLE);
        // Same columns and types as the literal in upgradeToV37. The two literals must stay in
        // step so that fresh and upgraded databases end up with the same table.
        db.execSQL("create table request_data_metric (" +
            "_id integer primary key autoincrement," +
            "user text," +
            "url text," +
            "start_timestamp int," +
            "end_timestamp int," +
            "compressed_request_length int," +
            "request_length int," +
            "compressed_response_length int," +
            "response_length int" +
            ");");
        execStatements(db, CREATE_USER_TABLE);
        execStatements(db, CREATE_USER_PREFERENCE_TABLE);
        // getLoggedInAccount reads the email of the row with is_primary = 1 from this table, so
        // the table name and those two columns are tied to that query.
        db.execSQL("create table logged_in_user (" +
            "_id integer primary key autoincrement," +
            "server_id int unique," +
            "last_mod_date int," +
            "rest_state text," +
            "email text," +
            "is_primary int," +
            "is_background_service int" +
            ");");
        // The workorder constants each hold a single statement with no index suffix, which is why
        // these four calls use execSQL.
        db.execSQL(CREATE_WORKORDER_TABLE);
        db.execSQL(CREATE_WORKORDER_CHECK_TABLE);
        db.execSQL(CREATE_WORKORDER_FIELD_TABLE);
        db.execSQL(CREATE_MEDIA_WORKORDER_TABLE);
        db.execSQL("create table zone (" +
            "_id integer primary key autoincrement," +
            "server_id int unique," +
            "last_mod_date int," +
            "rest_state text," +
            "center_wkt blob," +
            "description int," +
            "radius real," +
            "shape_wkt blob," +
            "title text," +
            "units text" +
            ");");
        db.execSQL("create table device_manager_connection_status (" +
            "_id integer primary key autoincrement," +
            "server_id int unique," +
            "last_mod_date int," +
            "rest_state text," +
            "connection_status text," +
            "begin_timestamp int," +
            "end_timestamp int," +
            "user_id int," +
            "asset_id int" +
            ");");
        // vbus_data carries an index on timestamp, so it needs execStatements, while its field
        // table below is a single statement.
        execStatements(db, CREATE_VBUS_DATA_TABLE);
        db.execSQL(CREATE_VBUS_DATA_FIELD_TABLE);
        execStatements(db, CREATE_ACCOUNT_PROPERTY_TABLE);
        // Created last and with "if not exists", so running this statement against a database that
        // already has the table does nothing.
        db.execSQL(CREATE_DRIVER_HISTORY_ASSET_TABLE);
    }

    /** The assets a driver history entry was recorded with (DriverHistoryManager removes them). */
    private final static String CREATE_DRIVER_HISTORY_ASSET_TABLE = "create table if not exists driver_history_asset (" +
        "driver_history_uuid int," +
        "asset_id int);";

    /**
     * Step N runs when oldVersion <= N-1 and newVersion >= N, so steps apply in ascending order
     * and only those above the stored version run. For example, upgrading from 47 to 51 runs
     * upgradeToV48, V49, V50 and V51, and a stored version of 33 or lower runs all eighteen steps
     * from V34 on. The method runs in one framework transaction, so an exception from any
     * unguarded statement rolls back every step and leaves the stored version unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(VtLibDatabaseHelper.class.getSimpleName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        if (oldVersion <= 33 && newVersion >=34) upgradeToV34(db);
        if (oldVersion <= 34 && newVersion >=35) upgradeToV35(db);
        if (oldVersion <= 35 && newVersion >=36) upgradeToV36(db);
        if (oldVersion <= 36 && newVersion >=37) upgradeToV37(db);
        if (oldVersion <= 37 && newVersion >=38) upgradeToV38(db);
        if (oldVersion <= 38 && newVersion >=39) upgradeToV39(db);
        if (oldVersion <= 39 && newVersion >=40) upgradeToV40(db);
        if (oldVersion <= 40 && newVersion >=41) upgradeToV41(db);
        if (oldVersion <= 41 && newVersion >=42) upgradeToV42(db);
        if (oldVersion <= 42 && newVersion >=43) upgradeToV43(db);
        if (oldVersion <= 43 && newVersion >=44) upgradeToV44(db);
        if (oldVersion <= 44 && newVersion >=45) upgradeToV45(db);
        if (oldVersion <= 45 && newVersion >=46) upgradeToV46(db);
        if (oldVersion <= 46 && newVersion >=47) upgradeToV47(db);
        if (oldVersion <= 47 && newVersion >=48) upgradeToV48(db);
        if (oldVersion <= 48 && newVersion >=49) upgradeToV49(db);
        if (oldVersion <= 49 && newVersion >=50) upgradeToV50(db);
        if (oldVersion <= 50 && newVersion >=51) upgradeToV51(db);


        // With DATABASE_VERSION at 51, newVersion here is 51, so this branch runs on every upgrade
        // after the schema steps have finished.
        if (newVersion >= 12) {
            // Reads logged_in_user, so it has to come after the migrations. No sync is queued when
            // there is no primary user or no matching system account.
            Account account = getLoggedInAccount(db);
            if (account != null) {
                SyncRequest syncRequest = new SyncRequest.SyncRequestBuilder()
                        .setAccount(account)
                        .setPriority(SyncRequestManager.SyncPriority.SYNC_EXPEDITED)
                        .setSyncMode(RequestType.FULL_SYNC)
                        .build();
                // The sync helper is reached through the static application component, so the
                // Application must already be initialized when a database upgrade is triggered.
                VtApplication.Companion.getAppComponent().getSyncHelper().register(syncRequest);
            }
        }
    }

    /**
     * Returns the system Account whose name equals the email of a logged_in_user row with
     * is_primary = 1, or null. For example, a primary row whose email is X yields
     * findAccountByName(X). When no row is primary, or the email is null, the lookup is skipped
     * and null is returned. With several primary rows, only whichever one the unordered query
     * returns first is used.
     */
    private Account getLoggedInAccount(SQLiteDatabase db) {
        Account loggedInAccount = null;

        // The "1" is bound as text. SQLite applies the int column's numeric affinity to it before
        // comparing, so rows storing the integer 1 match.
        Cursor c = db.query("logged_in_user", new String[]{"email"}, "is_primary = ?", new String [] { "1" }, null, null, null);
        String email = null;
        if (c.moveToFirst()) {
            email = c.getString(0);
        }
        c.close();

        if (email != null) {
            loggedInAccount = VtApplication.Companion.getAppComponent().getAccountHelper().findAccountByName(email);
        }

        return loggedInAccount;
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws. This override drops every table and then
     * builds the current schema through onCreate.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drop must come first because onCreate uses plain "create table" for most tables, and
        // any table that survived would make it fail. All local rows are lost.
        dropAllTables(db);
        onCreate(db);
    }

    @Override
    public void onOpen (SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * IF EXISTS lets the drop succeed for whichever tables are present, and SQLite drops each
     * table's indexes along with it. Any table added to onCreate has to be added here too, or the
     * onCreate that follows a downgrade fails on the leftover table.
     */
    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS asset;");
        db.execSQL("DROP TABLE IF EXISTS asset_field;");
        db.execSQL("DROP TABLE IF EXISTS asset_to_form;");
        db.execSQL("DROP TABLE IF EXISTS asset_event;");
        db.execSQL("DROP TABLE IF EXISTS asset_status;");
        db.execSQL("DROP TABLE IF EXISTS asset_visibility_set;");
        db.execSQL("DROP TABLE IF EXISTS fact;");
        db.execSQL("DROP TABLE IF EXISTS fact_field;");
        db.execSQL("DROP TABLE IF EXISTS jobsite;");
        db.execSQL("DROP TABLE IF EXISTS jobsite_field;");
        db.execSQL("DROP TABLE IF EXISTS mileage;");
        db.execSQL("DROP TABLE IF EXISTS eld_malfunction;");
        db.execSQL("DROP TABLE IF EXISTS request_metric;");
        db.execSQL("DROP TABLE IF EXISTS request_data_metric;");
        db.execSQL("DROP TABLE IF EXISTS user;");
        db.execSQL("DROP TABLE IF EXISTS user_preference;");
        db.execSQL("DROP TABLE IF EXISTS logged_in_user");
        db.execSQL("DROP TABLE IF EXISTS workorder;");
        db.execSQL("DROP TABLE IF EXISTS workorder_check;");
        db.execSQL("DROP TABLE IF EXISTS workorder_field;");
        db.execSQL("DROP TABLE IF EXISTS media_workorder;");
        db.execSQL("DROP TABLE IF EXISTS zone;");
        db.execSQL("DROP TABLE IF EXISTS dvir;");
        db.execSQL("DROP TABLE IF EXISTS dvir_signature;");
        db.execSQL("DROP TABLE IF EXISTS dvir_form;");
        db.execSQL("DROP TABLE IF EXISTS dvir_to_dvir_form;");
        db.execSQL("DROP TABLE IF EXISTS dvir_form_media_map;");
        db.execSQL("DROP TABLE IF EXISTS dvir_area;");
        db.execSQL("DROP TABLE IF EXISTS dvir_point;");
        db.execSQL("DROP TABLE IF EXISTS dvir_point_to_media;");
        db.execSQL("DROP TABLE IF EXISTS dvir_media;");
        db.execSQL("DROP TABLE IF EXISTS driver_calc;");
        db.execSQL("DROP TABLE IF EXISTS driver_daily;");
        db.execSQL("DROP TABLE IF EXISTS daily_field;");
        db.execSQL("DROP TABLE IF EXISTS driver_daily_document;");
        db.execSQL("DROP TABLE IF EXISTS media_driver_daily_document;");
        db.execSQL("DROP TABLE IF EXISTS driver_history;");
        db.execSQL("DROP TABLE IF EXISTS device_manager_connection_status;");
        db.execSQL("DROP TABLE IF EXISTS vbus_data;");
        db.execSQL("DROP TABLE IF EXISTS vbus_data_field;");
        db.execSQL("DROP TABLE IF EXISTS account_property;");
        db.execSQL("DROP TABLE IF EXISTS driver_history_asset;");
    }

    /**
     * Builds a table-level composite key. For example, ("asset_id", "name") gives " PRIMARY KEY
     * (asset_id ,name)", and SQLite accepts the leading space and the " ," separator. A second row
     * with the same pair violates the key and fails under the default conflict handling.
     */
    private static String primaryKeyClause(String... columnNames) {
        String clause = " PRIMARY KEY (" + TextUtils.join(" ,", columnNames) + ")";
        return clause;
    }

    /**
     * Every foreign key in this schema is built here, so all of them cascade on delete. For
     * example, ("asset_id", "asset", "_id") gives " FOREIGN KEY(asset_id) REFERENCES asset(_id) ON
     * DELETE CASCADE". Deleting an asset row then removes its asset_field rows, once onOpen has
     * enabled enforcement.
     */
    private static String foreignKeyClause(String columnName, String parentTable, String parentColumnName) {
        String clause = " FOREIGN KEY(" + columnName + ") REFERENCES " + parentTable + "(" + parentColumnName + ") ON DELETE CASCADE";
        return clause;
    }

    /**
     * Returns a complete standalone statement, including the leading space and the trailing ";",
     * meant to be appended after a create statement. Any constant that includes one therefore
     * holds several statements and must run through execStatements. For example, ("fact2_idx",
     * "fact", "asset_name", "event_time") gives " CREATE INDEX fact2_idx ON fact(asset_name,
     * event_time);". There is no IF NOT EXISTS, so running it twice fails on the duplicate index
     * name.
     */
    private static String createIndexClause(String name, String table, String... columnNames) {
        String clause = " CREATE INDEX " + name + " ON " + table + "(" + TextUtils.join(", ", columnNames) + ");";
        return clause;
    }

    /**
     * Table-level UNIQUE constraint over the listed columns. For example, uniqueClause("log_date",
     * "user_id") in driver_daily allows one row per user and log date, and a plain insert of a
     * second such row fails.
     */
    private static String uniqueClause(String... columnNames) {
        String clause = " UNIQUE(" + TextUtils.join(", ", columnNames) + ")";
        return clause;
    }

    /**
     * Adds columns that later CREATE constants include for fresh installs.
     */
    private void upgradeToV34(SQLiteDatabase db) {
        // String.format only fills in the table, column and type, giving "ALTER TABLE
        // logged_in_user ADD COLUMN is_background_service int;". executeSafely turns a failure,
        // such as the column already existing, into a log line, so the step continues.
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "logged_in_user", "is_background_service", "int"), String.format("Error adding column %s to table %s", "is_background_service", "logged_in_user"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_history", "shipping_docs_manifest_no", "text"), String.format("Error adding column %s to table %s", "shipping_docs_manifest_no", "driver_history"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_history", "trailer_numbers", "text"), String.format("Error adding column %s to table %s", "trailer_numbers", "driver_history"));
    }

    /**
     * Adds the driver_daily totals that upgradeToV39 also adds. On a path that runs both steps,
     * V39's ALTERs hit duplicate-column errors, which executeSafely only logs, and its UPDATEs
     * still copy the values.
     */
    private void upgradeToV35(SQLiteDatabase db) {
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_history", "change_requested_by", "int"), String.format("Error adding column %s to table %s", "change_requested_by", "driver_history"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily", "total_driving_hours", "int"), String.format("Error adding column %s to table %s", "total_driving_hours", "driver_daily"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily", "total_on_duty_nd_hours", "int"), String.format("Error adding column %s to table %s", "total_on_duty_nd_hours", "driver_daily"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily", "total_off_duty_hours", "int"), String.format("Error adding column %s to table %s", "total_off_duty_hours", "driver_daily"));
    }

    /**
     * Adds deleted_at to asset, matching the column in CREATE_ASSET_TABLE.
     */
    private void upgradeToV36(SQLiteDatabase db) {
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "asset", "deleted_at", "int"), String.format("Error adding column %s to table %s", "deleted_at", "asset"));
    }

    /**
     * Plain create table, not guarded, so an existing request_data_metric makes the exception
     * abort the whole upgrade transaction.
     */
    private void upgradeToV37(SQLiteDatabase db) {
        db.execSQL("create table request_data_metric (" +
            "_id integer primary key autoincrement," +
            "user text," +
            "url text," +
            "start_timestamp int," +
            "end_timestamp int," +
            "compressed_request_length int," +
            "request_length int," +
            "compressed_response_length int," +
            "response_length int" +
            ");");
    }

    /**
     * Creates dvir, dvir_area, dvir_point, dvir_point_to_media and dvir_media from the current
     * constants. upgradeToV40 later drops and recreates the first four, while the dvir_media
     * created here is kept.
     */
    private void upgradeToV38(SQLiteDatabase db) {
        execStatements(db, CREATE_DVIR_TABLE);
        execStatements(db, CREATE_DVIR_AREA_TABLE);
        execStatements(db, CREATE_DVIR_POINT_TABLE);
        db.execSQL(CREATE_DVIR_POINT_TO_MEDIA_TABLE);
        execStatements(db, CREATE_DVIR_MEDIA_TABLE);
    }

    /**
     * Each new total column is added and then filled from an older column on every row. For
     * example, a row with driving_hours 8 gets total_driving_hours 8, even if V35 had already
     * added that column.
     */
    private void upgradeToV39(SQLiteDatabase db) {
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily", "total_driving_hours", "int"), String.format("Error adding column %s to table %s", "total_driving_hours", "driver_daily"));
        // Unguarded UPDATE: it reads driving_hours, so if driver_daily lacks that column the
        // exception aborts the upgrade. The two copies below depend in the same way on
        // on_duty_hours and off_duty_hours.
        db.execSQL(String.format("UPDATE %s SET %s = %s;", "driver_daily", "total_driving_hours", "driving_hours"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily", "total_on_duty_nd_hours", "int"), String.format("Error adding column %s to table %s", "total_on_duty_nd_hours", "driver_daily"));
        db.execSQL(String.format("UPDATE %s SET %s = %s;", "driver_daily", "total_on_duty_nd_hours", "on_duty_hours"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily", "total_off_duty_hours", "int"), String.format("Error adding column %s to table %s", "total_off_duty_hours", "driver_daily"));
        db.execSQL(String.format("UPDATE %s SET %s = %s;", "driver_daily", "total_off_duty_hours", "off_duty_hours"));

        // total_sleeper_hours and total_waiting_well_site are added with no copy, so existing rows
        // hold NULL in them.
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily", "total_sleeper_hours", "int"), String.format("Error adding column %s to table %s", "total_sleeper_hours", "driver_daily"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily", "total_waiting_well_site", "int"), String.format("Error adding column %s to table %s", "total_waiting_well_site", "driver_daily"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;",
            "driver_daily",
            "log_date",
            "int"),
            String.format("Error adding column %s to table %s", "log_date", "driver_daily"));

        // Copies every row's date value into the new log_date column. The date column itself is
        // left in place.
        db.execSQL(String.format("UPDATE %s SET %s = %s;",
            "driver_daily",
            "log_date",
            "date"));
    }

    /**
     * Adds manual_log, then discards all rows of dvir, dvir_area, dvir_point, dvir_point_to_media
     * and asset_to_form by dropping those tables and recreating them with the current schema, and
     * creates the form-related tables.
     */
    private void upgradeToV40(SQLiteDatabase db) {
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily", "manual_log", "int"), String.format("Error adding column %s to table %s", "manual_log", "driver_daily"));

        db.execSQL("DROP TABLE IF EXISTS dvir;");
        db.execSQL("DROP TABLE IF EXISTS dvir_area;");
        db.execSQL("DROP TABLE IF EXISTS dvir_point;");
        db.execSQL("DROP TABLE IF EXISTS dvir_point_to_media;");
        db.execSQL("DROP TABLE IF EXISTS asset_to_form;");

        execStatements(db, CREATE_DVIR_TABLE);
        // dvir_form, dvir_signature, dvir_to_dvir_form and dvir_form_media_map are not dropped
        // first, so if any of them already exists, the unguarded create aborts the upgrade.
        execStatements(db, CREATE_DVIR_FORM_TABLE);
        execStatements(db, CREATE_DVIR_AREA_TABLE);
        execStatements(db, CREATE_DVIR_POINT_TABLE);
        db.execSQL(CREATE_DVIR_POINT_TO_MEDIA_TABLE);
        db.execSQL(CREATE_DVIR_SIGNATURE_TABLE);
        db.execSQL(CREATE_DVIR_TO_DVIR_FORM_TABLE);
        db.execSQL(CREATE_DVIR_FORM_MEDIA_MAP_TABLE);
        db.execSQL(CREATE_ASSET_TO_FORM_TABLE);
    }

    /**
     * Besides adding columns, this step resets last_mod_date to 0 on every user row.
     */
    private void upgradeToV41(SQLiteDatabase db) {
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;",
            "driver_daily",
            "mobile_device_identifier",
            "text"),
            String.format("Error adding column %s to table %s", "mobile_device_identifier", "driver_daily"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "user", "permissions", "text"), String.format("Error adding column %s to table %s", "permissions", "user"));

        executeSafely(db, String.format("UPDATE %s SET %s=%s;", "user", "last_mod_date", "0"), String.format("Error updating column %s to table %s", "last_mod_date", "user"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_history", "event_sequence_identifier", "int"), String.format("Error adding column %s to table %s", "event_sequence_identifier", "driver_history"));

        // A request_data_metric created by V37 already has both compressed columns, so these
        // ALTERs log a duplicate-column error and continue.
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s int", "request_data_metric", "compressed_response_length"), String.format("Error adding column %s to table %s", "compressed_response_length", "request_data_metric"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s int", "request_data_metric", "compressed_request_length"), String.format("Error adding column %s to table %s", "compressed_request_length", "request_data_metric"));

        // With a null where clause, every existing metric row gets -1 in both compressed columns,
        // overwriting any value already stored. Rows inserted after the upgrade are not affected.
        ContentValues contentValues = new ContentValues();
        contentValues.put("compressed_response_length", -1);
        contentValues.put("compressed_request_length", -1);
        db.update("request_data_metric", contentValues, null, null);
    }

    /**
     * Rewrites asset_type values from upper to mixed case, renames several ELD field keys in
     * asset_field, adds columns and the asset_visibility_set table, and resets asset
     * last_mod_date.
     */
    private void upgradeToV42(SQLiteDatabase db) {
        // Only exact matches change: "VEHICLE" becomes "Vehicle", while a value such as "vehicle"
        // is left as it is.
        executeSafely(db, String.format("UPDATE %s SET %s='%s' where %s='%s';", "asset", "asset_type", "Vehicle", "asset_type", "VEHICLE"), String.format("Error updating column %s to table %s", "asset_type", "asset"));

        executeSafely(db, String.format("UPDATE %s SET %s='%s' where %s='%s';", "asset", "asset_type", "Trailer", "asset_type", "TRAILER"), String.format("Error updating column %s to table %s", "asset_type", "asset"));

        executeSafely(db, String.format("UPDATE %s SET %s='%s' where %s='%s';", "asset", "asset_type", "User", "asset_type", "USER"), String.format("Error updating column %s to table %s", "asset_type", "asset"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_history", "change_requested_by_name", "text"), String.format("Error adding column %s to table %s", "change_requested_by_name", "driver_history"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s text", "user", "suffix"), String.format("Error adding column %s to table %s", "suffix", "user"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "eld_malfunction", "description", "text"), String.format("Error adding column %s to table %s", "description", "eld_malfunction"));

        // This rename must run before the six updates below, whose subqueries look up each asset's
        // "__eld_device" row. Run later, those updates would find no such row for assets still
        // using "__eld_device_type".
        executeSafely(db, String.format("UPDATE %s SET %s='%s' WHERE %s='%s';", "asset_field", "name", "__eld_device", "name", "__eld_device_type"), String.format("Error updating column %s to table %s", "name", "asset_field"));

        executeSafely(db, String.format("UPDATE %s SET %s='%s' where %s='%s';", "asset_field", "name", "__eld_password", "name", "__eld_admin_password"), String.format("Error updating column %s to table %s", "name", "asset_field"));

        // %1$s, %2$s and %3$s reuse the same three arguments several times. The subquery reads the
        // __eld_device value of the same asset, so a wifi field is renamed only when that device
        // is "Digi WVA" or "Lytx SV2". For example, an asset whose __eld_device is "Digi WVA" has
        // its __eld_wifi_device_name row renamed to __eld_device_name.
        executeSafely(db, String.format("UPDATE %1$s SET %2$s ='__eld_device_name' WHERE (SELECT %3$s FROM %1$s f2 WHERE f2.asset_id = %1$s.asset_id AND %2$s ='__eld_device') IN ('Digi WVA', 'Lytx SV2') AND %2$s ='__eld_wifi_device_name';", "asset_field", "name", "value"), String.format("Error updating column %s to table %s", "name", "asset_field"));

        executeSafely(db, String.format("UPDATE %1$s SET %2$s ='__eld_mac_address' WHERE (SELECT %3$s FROM %1$s f2 WHERE f2.asset_id = %1$s.asset_id AND %2$s ='__eld_device') IN ('Digi WVA', 'Lytx SV2') AND %2$s ='__eld_wifi_direct_mac_address';", "asset_field", "name", "value"), String.format("Error updating column %s to table %s", "name", "asset_field"));

        executeSafely(db, String.format("UPDATE %1$s SET %2$s ='__eld_pin' WHERE (SELECT %3$s FROM %1$s f2 WHERE f2.asset_id = %1$s.asset_id AND %2$s ='__eld_device') IN ('Digi WVA', 'Lytx SV2') AND %2$s ='__eld_wifi_direct_pin';", "asset_field", "name", "value"), String.format("Error updating column %s to table %s", "name", "asset_field"));

        // The NOT IN branch renames the bluetooth fields of all other devices. An asset with no
        // __eld_device row gives a NULL subquery, for which both IN and NOT IN are NULL, so none
        // of its fields are renamed. If an asset already has a row with the target name, the
        // (asset_id, name) key conflict aborts this whole UPDATE, and executeSafely logs it, so no
        // asset's field is renamed by that statement.
        executeSafely(db, String.format("UPDATE %1$s SET %2$s ='__eld_device_name' WHERE (SELECT %3$s FROM %1$s f2 WHERE f2.asset_id = %1$s.asset_id AND %2$s ='__eld_device') NOT IN ('Digi WVA', 'Lytx SV2') AND %2$s ='__eld_bluetooth_device_name';", "asset_field", "name", "value"), String.format("Error updating column %s to table %s", "name", "asset_field"));

        executeSafely(db, String.format("UPDATE %1$s SET %2$s ='__eld_mac_address' WHERE (SELECT %3$s FROM %1$s f2 WHERE f2.asset_id = %1$s.asset_id AND %2$s ='__eld_device') NOT IN ('Digi WVA', 'Lytx SV2') AND %2$s ='__eld_bluetooth_mac_address';", "asset_field", "name", "value"), String.format("Error updating column %s to table %s", "name", "asset_field"));

        executeSafely(db, String.format("UPDATE %1$s SET %2$s ='__eld_pin' WHERE (SELECT %3$s FROM %1$s f2 WHERE f2.asset_id = %1$s.asset_id AND %2$s ='__eld_device') NOT IN ('Digi WVA', 'Lytx SV2') AND %2$s ='__eld_bluetooth_pin';", "asset_field", "name", "value"), String.format("Error updating column %s to table %s", "name", "asset_field"));

        // This is not wrapped in executeSafely, so an existing asset_visibility_set aborts the upgrade.
        execStatements(db, CREATE_ASSET_VISIBILITY_SET_TABLE);

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "asset", "home_terminal_id", "int"), String.format("Error adding column %s to table %s", "home_terminal_id", "asset"));

        // Resets last_mod_date to 0 on every asset row, as upgradeToV41 does for users.
        executeSafely(db, String.format("UPDATE %s SET %s=%s;", "asset", "last_mod_date", "0"), String.format("Error updating column %s to table %s", "last_mod_date", "asset"));
    }

    private void upgradeToV43(SQLiteDatabase db) {
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_history", "ifta_state", "text"), String.format("Error adding column %s to table %s", "ifta_state", "driver_history"));
    }

    /**
     * Adds ten columns to driver_daily_document, matching those in
     * CREATE_DRIVER_DAILY_DOCUMENT_TABLE. Existing rows hold NULL in each of them.
     */
    private void upgradeToV44(SQLiteDatabase db) {
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily_document", "address", "text"), String.format("Error adding column %s to table %s", "address", "driver_daily_document"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily_document", "asset_id", "int"), String.format("Error adding column %s to table %s", "asset_id", "driver_daily_document"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily_document", "city", "text"), String.format("Error adding column %s to table %s", "city", "driver_daily_document"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily_document", "country", "text"), String.format("Error adding column %s to table %s", "country", "driver_daily_document"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily_document", "date_time", "int"), String.format("Error adding column %s to table %s", "date_time", "driver_daily_document"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily_document", "fuel_type", "text"), String.format("Error adding column %s to table %s", "fuel_type", "driver_daily_document"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily_document", "odometer_km", "real"), String.format("Error adding column %s to table %s", "odometer_km", "driver_daily_document"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily_document", "state", "text"), String.format("Error adding column %s to table %s", "state", "driver_daily_document"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily_document", "cost", "real"), String.format("Error adding column %s to table %s", "cost", "driver_daily_document"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily_document", "liter", "real"), String.format("Error adding column %s to table %s", "liter", "driver_daily_document"));
    }

    /**
     * Adds a trailer column to driver_daily and three asset columns, then creates asset_status.
     */
    private void upgradeToV45(SQLiteDatabase db) {
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily", "attached_trailers", "text"), String.format("Error adding column %s to table %s", "attached_trailers", "driver_daily"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "asset", "license_plate_state", "text"), String.format("Error adding column %s to table %s", "license_plate_state", "asset"));
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "asset", "use_gps_odometer", "int"), String.format("Error adding column %s to table %s", "use_gps_odometer", "asset"));
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "asset", "use_manual_engine_hours", "int"), String.format("Error adding column %s to table %s", "use_manual_engine_hours", "asset"));

        // This is not wrapped in executeSafely, so an existing asset_status aborts the upgrade.
        execStatements(db, CREATE_ASSET_STATUS_TABLE);
    }

    /**
     * Adds four client version columns to driver_daily and auto_event_end_timestamp to
     * driver_history. Existing rows hold NULL in each.
     */
    private void upgradeToV46(SQLiteDatabase db) {
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily", "android_os_version", "text"), String.format("Error adding column %s to table %s", "android_os_version", "driver_daily"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily", "android_software_version", "text"), String.format("Error adding column %s to table %s", "android_software_version", "driver_daily"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily", "ios_os_version", "text"), String.format("Error adding column %s to table %s", "ios_os_version", "driver_daily"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily", "ios_software_version", "text"), String.format("Error adding column %s to table %s", "ios_software_version", "driver_daily"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_history", "auto_event_end_timestamp", "int"), String.format("Error adding column %s to table %s", "auto_event_end_timestamp", "driver_history"));
    }

    /**
     * use_gps_odometer is added as text on driver_daily, while upgradeToV45 added it as int on
     * asset. Each type matches its own CREATE constant.
     */
    private void upgradeToV47(SQLiteDatabase db) {
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_history", "gps_source", "text"), String.format("Error adding column %s to table %s", "gps_source", "driver_history"));

        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_daily", "use_gps_odometer", "text"), String.format("Error adding column %s to table %s", "use_gps_odometer", "driver_daily"));
    }

    /**
     * Adds regulation_mode to asset and driver_history, and rewrites three cycle values both in
     * driver_daily.cycle_usa and in user_preference rows keyed HOS_CYCLE_USA or HOS_CYCLE.
     */
    private void upgradeToV48(SQLiteDatabase db) {
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "asset", "regulation_mode", "text"), String.format("Error adding column %s to table %s", "regulation_mode", "asset"));
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_history", "regulation_mode", "text"), String.format("Error adding column %s to table %s", "regulation_mode", "driver_history"));

        // Exact-match replacements: "Virgina70hr7days" becomes "Virginia70hr7days" and
        // "Texas70Hr7days" becomes "Texas70hr7days". Rows holding any other value are untouched.
        executeSafely(db, String.format("UPDATE %1$s SET %2$s ='Virginia70hr7days' WHERE %2$s ='Virgina70hr7days';", "driver_daily", "cycle_usa"), String.format("Error updating column %s to table %s", "cycle_usa", "driver_daily"));
        executeSafely(db, String.format("UPDATE %1$s SET %2$s ='Virginia80hr8days' WHERE %2$s ='Virgina80hr8days';", "driver_daily", "cycle_usa"), String.format("Error updating column %s to table %s", "cycle_usa", "driver_daily"));
        executeSafely(db, String.format("UPDATE %1$s SET %2$s ='Texas70hr7days' WHERE %2$s ='Texas70Hr7days';", "driver_daily", "cycle_usa"), String.format("Error updating column %s to table %s", "cycle_usa", "driver_daily"));

        // The key test is parenthesized so the OR applies only to the key. Without the
        // parentheses, AND would bind first, and every row keyed HOS_CYCLE_USA would be set to
        // "Virginia70hr7days" whatever its string_val.
        executeSafely(db, String.format("UPDATE %1$s SET %2$s ='Virginia70hr7days' WHERE (%3$s ='HOS_CYCLE_USA' OR %3$s ='HOS_CYCLE') AND %2$s ='Virgina70hr7days';", "user_preference", "string_val", "key"), String.format("Error updating column %s to table %s", "string_val", "user_preference"));
        executeSafely(db, String.format("UPDATE %1$s SET %2$s ='Virginia80hr8days' WHERE (%3$s ='HOS_CYCLE_USA' OR %3$s ='HOS_CYCLE') AND %2$s ='Virgina80hr8days';", "user_preference", "string_val", "key"), String.format("Error updating column %s to table %s", "string_val", "user_preference"));
        executeSafely(db, String.format("UPDATE %1$s SET %2$s ='Texas70hr7days' WHERE (%3$s ='HOS_CYCLE_USA' OR %3$s ='HOS_CYCLE') AND %2$s ='Texas70Hr7days';", "user_preference", "string_val", "key"), String.format("Error updating column %s to table %s", "string_val", "user_preference"));
    }

    /**
     * Adds gps_source to asset. driver_history received the same column in upgradeToV47.
     */
    private void upgradeToV49(SQLiteDatabase db) {
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "asset", "gps_source", "text"), String.format("Error adding column %s to table %s", "gps_source", "asset"));
    }

    /**
     * Adds odometer_offset_km to asset and odometer_source to driver_history, both already in
     * their CREATE constants.
     */
    private void upgradeToV50(SQLiteDatabase db) {
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "asset", "odometer_offset_km", "real"), String.format("Error adding column %s to table %s", "odometer_offset_km", "asset"));
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "driver_history", "odometer_source", "text"), String.format("Error adding column %s to table %s", "odometer_source", "driver_history"));
    }

    /**
     * dvir_form gains deleted_at. On a table that already has the column, the error is only
     * logged.
     */
    private void upgradeToV51(SQLiteDatabase db){
        executeSafely(db, String.format("ALTER TABLE %s ADD COLUMN %s %s;", "dvir_form", "deleted_at", "int"), String.format("Error adding column %s to table %s", "deleted_at", "dvir_form"));
    }

    /**
     * Fresh-install asset schema, which has to list every column the upgrade steps add, such as
     * deleted_at, home_terminal_id, license_plate_state, gps_source and odometer_offset_km.
     * version_num starts at 1 here. The appended index makes this a two-statement string.
     */
    private final static String CREATE_ASSET_TABLE = "create table asset (" +
        "_id integer primary key autoincrement," +
        "version_num int default 1," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "asset_group blob," +
        "image blob," +
        "asset_type text," +
        "deleted_at int," +
        "external_id text," +
        "external_url text," +
        "gps_source text," +
        "home_terminal_id int," +
        "image_url text," +
        "last_report int," +
        "last_fact blob," +
        "license_plate text," +
        "license_plate_state text," +
        "name text," +
        "odometer_offset_km real," +
        "regulation_mode text," +
        "use_gps_odometer int," +
        "use_manual_engine_hours int," +
        "video_url text," +
        "vin text" + ");" +
        createIndexClause("asset_idx", "asset", "server_id");

    /**
     * Name/value pairs per asset, with at most one value per name because of the (asset_id, name)
     * key. The rows are removed with their asset through the cascade.
     */
    private final static String CREATE_ASSET_FIELD_TABLE = "create table asset_field (" +
        "asset_id int," +
        "name text," +
        "value text," +
        primaryKeyClause("asset_id", "name") + "," +
        foreignKeyClause("asset_id", "asset", "_id") + ");";

    /**
     * Links assets to visibility sets. The primary key index starts with asset_id, so the extra
     * index on visibility_set_id serves lookups by set.
     */
    private final static String CREATE_ASSET_VISIBILITY_SET_TABLE = "create table asset_visibility_set (" +
        "asset_id int," +
        "visibility_set_id int," +
        primaryKeyClause("asset_id", "visibility_set_id") + "," +
        foreignKeyClause("asset_id", "asset", "_id") + ");" +
        createIndexClause("visibility_set_idx", "asset_visibility_set", "visibility_set_id");

    /**
     * Link table with cascades from both sides, so deleting either an asset or a dvir_form removes
     * the link row.
     */
    private final static String CREATE_ASSET_TO_FORM_TABLE = "create table asset_to_form (" +
        "asset_id int," +
        "form_id int," +
        primaryKeyClause("asset_id", "form_id") + "," +
        foreignKeyClause("asset_id", "asset", "_id") + "," +
        foreignKeyClause("form_id", "dvir_form", "_id") + ");";

    /**
     * Event rows keep asset_name and zone_name beside the ids and declare no foreign keys, so they
     * stay when their asset is deleted.
     */
    private final static String CREATE_ASSET_EVENT_TABLE = "create table asset_event (" +
        "_id integer primary key autoincrement," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "asset_id int," +
        "asset_name text," +
        "date int," +
        "fact_id int," +
        "latitude real," +
        "longitude real," +
        "name text," +
        "type text," +
        "zone_dir text," +
        "zone_id int," +
        "zone_name int" + ");" +
        createIndexClause("assetevent_idx", "asset_event", "server_id");

    /**
     * UNIQUE(asset_id) keeps at most one status row per asset, so a plain insert for an asset that
     * already has one fails. Upgraded installs get this table in upgradeToV45.
     */
    private final static String CREATE_ASSET_STATUS_TABLE = "create table asset_status (" +
        "_id integer primary key autoincrement," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "asset_id int," +
        "event_time int," +
        "latitude real," +
        "longitude real," +
        "total_engine_hours int," +
        "total_odometer_km real," +
        "user_id int," +
        uniqueClause("asset_id") + ");" +
        createIndexClause("asset_status_idx", "asset_status", "server_id");

    /**
     * Rows reference driver_history through driver_history_id and cascade when that entry is
     * deleted. The index serves lookups by that id and the cascade's search for child rows.
     */
    private final static String CREATE_DRIVER_CALC_TABLE = "create table driver_calc (" +
            "_id integer primary key autoincrement," +
            "server_id int unique," +
            "last_mod_date int," +
            "rest_state text," +
            "break_reset_timestamp int," +
            "cycle_reset_timestamp int," +
            "shift_reset_timestamp int," +
            "driver_history_id int," +
            "violations text," +
            "user_id int," +
            foreignKeyClause("driver_history_id", "driver_history", "_id") + ");" +
            createIndexClause("driver_calc_idx", "driver_calc", "driver_history_id");

    /**
     * UNIQUE(log_date, user_id) allows one daily per user and log date, and the separate log_date
     * index supports queries by date alone. version_num starts at 0 here, while asset and the dvir
     * tables start at 1.
     */
    private final static String CREATE_DRIVER_DAILY_TABLE = "create table driver_daily (" +
            "_id integer primary key autoincrement," +
            "version_num int default 0," +
            "server_id int unique," +
            "last_mod_date int," +
            "rest_state text," +
            "android_os_version text," +
            "android_software_version text," +
            "attached_trailers text," +
            "can_off_duty_deferral int," +
            "cargo text," +
            "carrier text," +
            "carrier_us_dot_num text," +
            "certified int," +
            "certify_timestamp int," +
            "co_driver_name text," +
            "cycle_usa text," +
            "cycle_ca text," +
            "driver_email text," +
            "driver_name text," +
            "driver_phone text," +
            "exceptions text," +
            "exception_remarks text," +
            "time_zone text," +
            "home_terminal_address text," +
            "ios_os_version text," +
            "ios_software_version text," +
            "log_date text," +
            "main_office_address text," +
            "manual_log int," +
            "mobile_device_identifier text," +
            "pdf_token text," +
            "shipping_docs_manifest_no text," +
            "shipping_docs_shipper_commodity text," +
            "start_time_of_day int," +
            "trailer text," +
            "truck text," +
            "total_driving_hours int," +
            "total_on_duty_nd_hours int," +
            "total_off_duty_hours int," +
            "total_sleeper_hours int," +
            "total_waiting_well_site int," +
            "use_gps_odometer text," +
            "user_id int," +
            "username text," +
        uniqueClause("log_date", "user_id") + ");" +
            createIndexClause("driver_daily_date_idx", "driver_daily", "log_date");

    /**
     * Per-daily name/value pairs keyed by (daily_id, name), deleted together with their
     * driver_daily row.
     */
    private final static String CREATE_DAILY_FIELD_TABLE = "create table daily_field (" +
        "daily_id int," +
        "name text," +
        "value text," +
        "user_id int," +
        primaryKeyClause("daily_id", "name") + "," +
        foreignKeyClause("daily_id", "driver_daily", "_id") + ");";

    /**
     * Documents reference driver_daily through driver_daily_id without a foreign key, so deleting
     * a daily does not cascade to them. Their media rows do cascade from them through
     * media_driver_daily_document.
     */
    private final static String CREATE_DRIVER_DAILY_DOCUMENT_TABLE = "create table driver_daily_document (" +
        "_id integer primary key autoincrement," +
        "version_num int default 0," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "user_id int," +
        "date_time int," +
        "driver_daily_id int," +
        "document_type text," +
        "reference_number text," +
        "note text," +
        "address text," +
        "asset_id int," +
        "city text," +
        "country text," +
        "fuel_type text," +
        "odometer_km real," +
        "state text," +
        "cost real," +
        "liter real" + ");" +
        createIndexClause("driver_daily_document_idx", "driver_daily_document", "server_id");

    /**
     * Attachment rows holding a file path, whose model_reference_id points at the owning document
     * and cascades. Deleting a row here does not touch the file at absolute_path.
     */
    private static final String CREATE_MEDIA_DRIVER_DAILY_DOCUMENT_TABLE = "create table media_driver_daily_document (" +
        "_id integer primary key autoincrement," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "absolute_path text," +
        "model_reference_id int," +
        foreignKeyClause("model_reference_id", "driver_daily_document", "_id") + ");";

    /**
     * Two indexes are appended, so this string holds three statements. The uuid index serves
     * lookups by uuid, which eld_malfunction stores as driver_history_uuid.
     */
    private final static String CREATE_DRIVER_HISTORY_TABLE = "create table driver_history (" +
            "_id integer primary key autoincrement," +
            "version_num int default 0," +
            "server_id int unique," +
            "last_mod_date int," +
            "rest_state text," +
            "auto_event_end_timestamp int," +
            "asset_id int," +
            "certification_count int," +
            "certification_date text," +
            "co_driver_user_ids text," +
            "co_driver_usernames text," +
            "data_check int," +
            "diagnostic_indicator int," +
            "distance_last_gps_km real," +
            "edit_reason_code text," +
            "engine_hours int," +
            "event_sequence_identifier int," +
            "event_time int," +
            "event_type text," +
            "ifta_state text," +
            "gps_source text," +
            "location text," +
            "latitude real," +
            "longitude real," +
            "malfunction_indicator int," +
            "note text," +
            "odometer_km real," +
            "odometer_source text," +
            "record_origin int," +
            "record_status text," +
            "regulation_mode test," +
            "related_uuid text," +
            "shipping_docs_manifest_no text," +
            "trailer_numbers text," +
            "user_id int," +
            "username text," +
            "vin text," +
            "use_cycle_reset int," +
            "change_requested_by int," +
            "change_requested_by_name text," +
            "deleted_at int," +
            "driver_edit int," +
            "uuid text," +
            "valid_begin_time int," +
            "valid_end_time int," +
            foreignKeyClause("asset_id", "asset", "_id") + ");" +
            createIndexClause("driver_history_server_idx", "driver_history", "server_id") +
            createIndexClause("driver_history_uuid_idx", "driver_history", "uuid");

    /**
     * Inspection header row. dvir_signature and dvir_to_dvir_form rows reference its _id and are
     * deleted with it.
     */
    private final static String CREATE_DVIR_TABLE = "create table dvir (" +
        "_id integer primary key autoincrement," +
        "last_mod_date int," +
        "rest_state text," +
        "server_id int unique," +
        "user_id int," +
        "version_num integer default 1," +
        "account_id int," +
        "general_comments text," +
        "condition text," +       // dvir overall condition
        "certify_message text," +
        "end_time int," +       // end inspection time
        "inspection_type text," +
        "inspector_type text," +
        "location text," +
        "odometer_km real," +
        "signature_filename text," +
        "start_time int," +       // start inspection time
        "status text" +
        ");" +
        createIndexClause("dvir_idx", "dvir", "server_id");

    /**
     * Same media row shape as media_workorder and dvir_form_media_map: a file path plus an owner
     * id, cascading here from dvir.
     */
    private final static String CREATE_DVIR_SIGNATURE_TABLE = "create table dvir_signature (" +
        "_id integer primary key autoincrement," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "absolute_path text," +
        "model_reference_id int," +
        foreignKeyClause("model_reference_id", "dvir", "_id") + ");";

    /**
     * Deleting the referenced dvir_media or asset row deletes the form. Further cascades then
     * remove its areas, their points and point media, its dvir links, media maps and asset_to_form
     * rows.
     */
    private final static String CREATE_DVIR_FORM_TABLE = "create table dvir_form (" +
        "_id integer primary key autoincrement," +
        "version_num integer default 1," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "user_id int," +
        "account_id int," +
        "deleted_at int," +
        "description text," +
        "equipment_id int," +
        "is_template text," + // is this a template
        "media_id int," +
        "name text," +
        foreignKeyClause("media_id", "dvir_media", "_id") + "," +
        foreignKeyClause("equipment_id", "asset", "_id") + ");" +
        createIndexClause("dvir_form_idx", "dvir_form", "server_id");

    /**
     * Link rows carry their own server_id and rest_state like the other synced tables, and
     * deleting either side removes them.
     */
    private final static String CREATE_DVIR_TO_DVIR_FORM_TABLE = "create table dvir_to_dvir_form (" +
        "_id integer primary key autoincrement," +
        "version_num integer default 1," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "dvir_id int," +
        "dvir_form_id int," +
        foreignKeyClause("dvir_id", "dvir", "_id") + "," +
        foreignKeyClause("dvir_form_id", "dvir_form", "_id") + ");";

    /**
     * Media rows owned by a dvir_form, removed along with it.
     */
    private final static String CREATE_DVIR_FORM_MEDIA_MAP_TABLE = "create table dvir_form_media_map (" +
        "_id integer primary key autoincrement," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "absolute_path text," +
        "model_reference_id int," +
        foreignKeyClause("model_reference_id", "dvir_form", "_id") + ");";

    /**
     * Areas belong to a form and may point at a dvir_media row. Removing either removes the area
     * and, by cascade, its points.
     */
    private final static String CREATE_DVIR_AREA_TABLE = "create table dvir_area (" +
        "_id integer primary key autoincrement," +
        "version_num integer default 1," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "dvir_form_id int," +
        "media_id int," +
        "name text," +
        "order_index int," +
        foreignKeyClause("dvir_form_id", "dvir_form", "_id") + "," +
        foreignKeyClause("media_id", "dvir_media", "_id") + ");" +
        createIndexClause("dvir_area_idx", "dvir_area", "server_id");

    /**
     * Declares no foreign keys of its own. It is the parent that dvir_form and dvir_area
     * reference, so deleting a media row cascades into both.
     */
    private final static String CREATE_DVIR_MEDIA_TABLE = "create table dvir_media (" +
        "_id integer primary key autoincrement," +
        "version_num integer default 1," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "account_id int," +
        "filename text," +
        "media text," +
        "name text" +
        ");" +
        createIndexClause("dvir_media_idx", "dvir_media", "server_id");

    /**
     * Points belong to an area, and their media rows in dvir_point_to_media cascade from them.
     */
    private final static String CREATE_DVIR_POINT_TABLE = "create table dvir_point (" +
        "_id integer primary key autoincrement," +
        "version_num integer default 1," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "area_id int," +
        "type text," +
        "comment text," +
        "name text," +
        "order_index text," +
        "repair_comment text," +
        "repair_order_number text," +
        "repaired text," +
        "severity text," +
        "timestamp int," +
        "value text," +
        foreignKeyClause("area_id", "dvir_area", "_id") + ");" +
        createIndexClause("dvir_point_idx", "dvir_point", "server_id");

    private final static String CREATE_DVIR_POINT_TO_MEDIA_TABLE = "create table dvir_point_to_media (" +
        "_id integer primary key autoincrement," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "absolute_path text," +
        "model_reference_id int," +
        foreignKeyClause("model_reference_id", "dvir_point", "_id") + ");";

    /**
     * Refers to a driver history entry by its uuid text rather than by _id, so no cascade applies
     * to that link. Only deleting the asset cascades.
     */
    private final static String CREATE_ELD_MALFUNCTION_TABLE = "create table eld_malfunction (" +
        "_id integer primary key autoincrement," +
        "version_num int default 0," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "asset_id int," +
        "begin_timestamp int," +
        "description text," +
        "driver_history_uuid text," +
        "end_timestamp int," +
        "event_type text," +
        "user_id int," +
        foreignKeyClause("asset_id", "asset", "_id") + ");" +
        createIndexClause("maldiag_idx", "eld_malfunction", "server_id");

    /**
     * The extra ";" after the second index leaves an empty piece when the string is split, which
     * execStatements skips. The (asset_name, event_time) index serves queries by asset name
     * filtered or ordered by time.
     */
    private final static String CREATE_FACT_TABLE = "create table fact (" +
        "_id integer primary key autoincrement," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "asset_id int," +
        "asset_name text," +
        "external_device_id text," +
        "longitude real," +
        "latitude real," +
        "event_time int" + ");" +
        createIndexClause("fact1_idx", "fact", "server_id") +
        createIndexClause("fact2_idx", "fact", "asset_name", "event_time") + ";";

    /**
     * Name/value pairs per fact keyed by (fact_id, name), deleted with their fact.
     */
    private final static String CREATE_FACT_FIELD_TABLE = "create table fact_field (" +
            "fact_id int," +
            "name text," +
            "value text," +
            primaryKeyClause("fact_id", "name") + "," +
            foreignKeyClause("fact_id", "fact", "_id") + ");";

    /**
     * latitude and longitude are declared double, which SQLite gives REAL affinity.
     */
    private final static String CREATE_JOBSITE_TABLE = "create table jobsite (" +
        "_id integer primary key autoincrement," +
        "version_num integer default 1," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "full_address text," +
        "street text," +
        "city text," +
        "state text," +
        "postal_code text," +
        "country text," +
        "image text," +
        "latitude double," +
        "longitude double," +
        "name text," +
        "note text" + ");" +
        createIndexClause("jobsite_server_id_idx", "jobsite", "server_id");

    private final static String CREATE_JOBSITE_FIELD_TABLE = "create table jobsite_field (" +
        "jobsite_id int," +
        "name text," +
        "value text," +
        primaryKeyClause("jobsite_id", "name") + "," +
        foreignKeyClause("jobsite_id", "jobsite", "_id") + ");";

    /**
     * Indexed on start_time as well as server_id, so range queries by start time avoid a full
     * scan.
     */
    private final static String CREATE_MILEAGE_TABLE = "create table mileage (" +
            "_id integer primary key autoincrement," +
            "server_id int unique," +
            "last_mod_date int," +
            "rest_state text," +
            "is_recording int," +
            "meters real," +
            "start_time int," +
            "stop_time int," +
            "tag text" + ");" +
            createIndexClause("mileage_idx", "mileage", "server_id") +
            createIndexClause("mileage_start_idx", "mileage", "start_time");

    /**
     * The unique (object_type, request_method, user_id) triple allows one row per combination.
     * Recording a new timestamp for an existing triple therefore needs an update or a replace, not
     * a plain insert.
     */
    private final static String CREATE_REQUEST_METRIC_TABLE = "create table request_metric (" +
        "_id integer primary key autoincrement," +
        "object_type int," +
        "request_method text," +
        "timestamp int," +
        "user_id int," +
        uniqueClause("object_type", "request_method", "user_id") + ");";

    /**
     * Upgraded installs get suffix and permissions through upgradeToV42 and upgradeToV41.
     */
    private final static String CREATE_USER_TABLE = "create table user (" +
        "_id integer primary key autoincrement," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "email text," +
        "first_name text," +
        "last_name text," +
        "suffix text," +
        "permissions text" + ");" +
        createIndexClause("user_idx", "user", "server_id");

    /**
     * UNIQUE(key, user_id) gives each user one value per key, and the (user_id, key) index matches
     * lookups by user and then key.
     */
    private final static String CREATE_USER_PREFERENCE_TABLE = "create table user_preference (" +
        "_id integer primary key autoincrement," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "key text," +
        "pref_type text," +
        "user_id int," +
        "string_val text," +
        uniqueClause("key", "user_id") + ");" +
        createIndexClause("key_idx", "user_preference", "user_id", "key");

    /**
     * Deleting a jobsite cascades to its workorders and, through them, to their fields, checks and
     * media rows.
     */
    private final static String CREATE_WORKORDER_TABLE = "create table workorder (" +
        "_id integer primary key autoincrement," +
        "version_num integer default 1," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "actual_start_time int," +
        "actual_stop_time int," +
        "comment text," +
        "complete_time int," +
        "description text," +
        "jobsite_id int," +
        "requested_start_time int," +
        "signature_filename text," +
        "total_time_worked int," +
        "user_id int," +
        "view_timestamp int," +
        foreignKeyClause("jobsite_id", "jobsite", "_id") + ");";

    private final static String CREATE_WORKORDER_FIELD_TABLE = "create table workorder_field (" +
        "workorder_id int," +
        "name text," +
        "value text," +
        primaryKeyClause("workorder_id", "name") + "," +
        foreignKeyClause("workorder_id", "workorder", "_id") + ");";

    /**
     * Rows have no server_id, last_mod_date or rest_state, unlike the synced tables around them,
     * and cascade from their workorder.
     */
    private final static String CREATE_WORKORDER_CHECK_TABLE = "create table workorder_check (" +
        "_id integer primary key autoincrement," +
        "check_in int," +
        "check_out int," +
        "user_email text," +
        "workorder_id int," +
        foreignKeyClause("workorder_id", "workorder", "_id") + ");";

    private final static String CREATE_MEDIA_WORKORDER_TABLE = "create table media_workorder (" +
        "_id integer primary key autoincrement," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "absolute_path text," +
        "model_reference_id int," +
        foreignKeyClause("model_reference_id", "workorder", "_id") + ");";

    /**
     * Cascades from both asset and driver_history, so deleting either parent removes the readings.
     * The index is on timestamp.
     */
    private final static String CREATE_VBUS_DATA_TABLE = "create table vbus_data (" +
        "_id integer primary key autoincrement," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "asset_id int," +
        "battery_voltage real," +
        "driver_history_id int," +
        "engine_oil_pressure real," +
        "engine_speed_rpm real," +
        "engine_coolant_temp real," +
        "fuel_economy real," +
        "fuel_rate real," +
        "engine_total_hours real," +
        "high_res_odometer real," +
        "ignition int," +
        "latitude real," +
        "longitude real," +
        "odometer real," +
        "parking_brake int," +
        "pto_status int," +
        "seat_belt int," +
        "throttle real," +
        "timestamp int," +
        "fuel_total_used real," +
        "trans_current_gear int," +
        "trip_odometer real," +
        "vehicle_speed real," +
        "user_id int," +
        "vin text," +
        foreignKeyClause("asset_id", "asset", "_id") + "," +
        foreignKeyClause("driver_history_id", "driver_history", "_id") + ");"
        + createIndexClause("vbus_idx", "vbus_data", "timestamp");

    /**
     * Extra name/value readings per vbus_data row, deleted with it.
     */
    private final static String CREATE_VBUS_DATA_FIELD_TABLE = "create table vbus_data_field (" +
        "vbus_data_id int," +
        "name text," +
        "value text," +
        primaryKeyClause("vbus_data_id", "name") + "," +
        foreignKeyClause("vbus_data_id", "vbus_data", "_id") + ");";

    /**
     * Key/value rows with the usual server_id and rest_state columns, indexed on server_id.
     */
    private final static String CREATE_ACCOUNT_PROPERTY_TABLE = "create table account_property (" +
        "_id integer primary key autoincrement," +
        "server_id int unique," +
        "last_mod_date int," +
        "rest_state text," +
        "name text," +
        "value text" + ");"
        + createIndexClause("account_properties_idx", "account_property", "server_id");

    /**
     * Runs one statement and logs any SQLException under the given message instead of letting it
     * propagate, so the surrounding upgrade continues and its transaction still commits. Every SQL
     * error is handled this way, not just duplicate columns, so a guarded statement that fails for
     * any reason leaves the schema unchanged without stopping the upgrade.
     */
    private void executeSafely(SQLiteDatabase db, String sql, String errorMessage) {
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.e("VtLibDb", errorMessage, e);
        }
    }

    /**
     * execSQL runs only the first statement it is given, so each ";"-separated statement is run
     * on its own.
     */
    private static void execStatements(SQLiteDatabase db, String sql) {
        // Every ";" is a split point, so no statement passed here may contain a semicolon inside a
        // string literal, because it would be cut in two.
        for (String statement : sql.split(";")) {
            // Skips blank pieces, such as the text after the final ";" or the empty piece between
            // the ";;" that CREATE_FACT_TABLE ends with.
            if (!TextUtils.isEmpty(statement.trim())) {
                db.execSQL(statement);
            }
        }
    }
}

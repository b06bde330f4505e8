/*
 * Exposes one SQLite database, reached through VtLibDatabaseHelper, as an Android content provider
 * whose URIs a static UriMatcher turns into integer codes. getType, query, insert, update and
 * delete each switch on that code. query, insert, update and delete then call getTableName to get
 * a table name, and for item URIs ending in a number they add an _ID condition built from the last
 * path segment. A few join URIs skip the table mapping and run the caller's selection string as
 * raw SQL. Writes notify observers of the URI unless its query string is exactly doNotNotify.
 * applyBatch runs a list of operations inside one transaction, and resetDatabase replaces the
 * helper after VtLibDatabaseHelper.deleteDatabase runs.
 */
package com.solnonia.vtlib.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.exception.SqlException;
import com.solnonia.vtlib.provider.VtContract.AccountProperty2;
import com.solnonia.vtlib.provider.VtContract.Asset2;
import com.solnonia.vtlib.provider.VtContract.AssetEvent2;
import com.solnonia.vtlib.provider.VtContract.AssetStatus2;
import com.solnonia.vtlib.provider.VtContract.DeviceManagerConnectionStatus2;
import com.solnonia.vtlib.provider.VtContract.DriverCalc2;
import com.solnonia.vtlib.provider.VtContract.DriverDaily2;
import com.solnonia.vtlib.provider.VtContract.DriverDailyDocument2;
import com.solnonia.vtlib.provider.VtContract.DriverHistory2;
import com.solnonia.vtlib.provider.VtContract.Dvir2;
import com.solnonia.vtlib.provider.VtContract.DvirArea2;
import com.solnonia.vtlib.provider.VtContract.DvirForm2;
import com.solnonia.vtlib.provider.VtContract.DvirFormMediaMap;
import com.solnonia.vtlib.provider.VtContract.DvirPoint2;
import com.solnonia.vtlib.provider.VtContract.DvirPointToMedia;
import com.solnonia.vtlib.provider.VtContract.DvirSignature;
import com.solnonia.vtlib.provider.VtContract.EldMalfunction2;
import com.solnonia.vtlib.provider.VtContract.Fact2;
import com.solnonia.vtlib.provider.VtContract.Jobsite;
import com.solnonia.vtlib.provider.VtContract.LoggedInUser;
import com.solnonia.vtlib.provider.VtContract.MediaWorkorder;
import com.solnonia.vtlib.provider.VtContract.Mileage2;
import com.solnonia.vtlib.provider.VtContract.RequestDataMetric2;
import com.solnonia.vtlib.provider.VtContract.RequestMetric2;
import com.solnonia.vtlib.provider.VtContract.User2;
import com.solnonia.vtlib.provider.VtContract.UserPreference2;
import com.solnonia.vtlib.provider.VtContract.VbusData2;
import com.solnonia.vtlib.provider.VtContract.Workorder;
import com.solnonia.vtlib.provider.VtContract.WorkorderCheck;
import com.solnonia.vtlib.provider.VtContract.Zone2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class VtProvider extends ContentProvider {
    /**
     * Used only as the log tag for the batch failure message in applyBatch.
     */
    private static final String TAG = VtProvider.class.getSimpleName();
    /**
     * Taken from VtContract so that the contract's CONTENT_URI constants and the patterns
     * registered below share one authority and therefore match.
     */
    private static final String AUTHORITY = VtContract.AUTHORITY;
    /**
     * With NO_MATCH as the root code, match returns -1 for any URI not registered below. Every
     * switch in this class has no case for -1, so such a URI ends in its default branch and an
     * exception.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Built in onCreate and replaced in resetDatabase. query asks it for a readable database;
     * insert, update, delete and applyBatch ask it for a writable one.
     */
    private VtLibDatabaseHelper dbHelper;

    static {
        // Most resources get two patterns: a bare path for the whole table and a "/#" path for one
        // row by id, for example 11 and 12 for asset. The codes are only labels that the switches
        // below give meaning to. A new path therefore needs a case in every method that should
        // serve it, including getTableName.
        URI_MATCHER.addURI(AUTHORITY, "asset", 11);
        URI_MATCHER.addURI(AUTHORITY, "asset/#", 12);
        URI_MATCHER.addURI(AUTHORITY, "asset_field", 13);
        URI_MATCHER.addURI(AUTHORITY, "asset_to_form", 14);
        // Code 15 is a join endpoint: query runs the caller's selection as raw SQL for it. Because
        // "#" matches only numerals, the text segment asset_join_fields never collides with the
        // asset/# pattern.
        URI_MATCHER.addURI(AUTHORITY, "asset/asset_join_fields", 15);
        URI_MATCHER.addURI(AUTHORITY, "asset_visibility_set", 16);
        // Code 17 is also served by raw SQL. It differs from 15 only in that query appends an
        // ORDER BY clause to the caller's statement.
        URI_MATCHER.addURI(AUTHORITY, "asset/asset_join_visibility_sets", 17);
        URI_MATCHER.addURI(AUTHORITY, "asset_event", 21);
        URI_MATCHER.addURI(AUTHORITY, "asset_event/#", 22);
        URI_MATCHER.addURI(AUTHORITY, "asset_status", 25);
        URI_MATCHER.addURI(AUTHORITY, "asset_status/#", 26);
        URI_MATCHER.addURI(AUTHORITY, "device_manager_connection_status", 31);
        URI_MATCHER.addURI(AUTHORITY, "device_manager_connection_status/#", 32);
        URI_MATCHER.addURI(AUTHORITY, "driver_calc", 41);
        URI_MATCHER.addURI(AUTHORITY, "driver_calc/#", 42);
        URI_MATCHER.addURI(AUTHORITY, "driver_daily", 51);
        URI_MATCHER.addURI(AUTHORITY, "driver_daily/#", 52);
        URI_MATCHER.addURI(AUTHORITY, "daily_field", 53);
        URI_MATCHER.addURI(AUTHORITY, "driver_daily_document", 61);
        URI_MATCHER.addURI(AUTHORITY, "driver_daily_document/#", 62);
        URI_MATCHER.addURI(AUTHORITY, "media_driver_daily_document", 63);
        URI_MATCHER.addURI(AUTHORITY, "media_driver_daily_document/#", 64);
        URI_MATCHER.addURI(AUTHORITY, "driver_history", 71);
        URI_MATCHER.addURI(AUTHORITY, "driver_history/#", 72);
        // Codes 73 and 74 are both raw SQL joins in query. The numeric id on the 74 form plays no
        // part in the statement that runs.
        URI_MATCHER.addURI(AUTHORITY, "driver_history_JOIN_driver_history", 73);
        URI_MATCHER.addURI(AUTHORITY, "driver_history_JOIN_driver_history/#", 74);
        URI_MATCHER.addURI(AUTHORITY, "dvir", 81);
        // The codes need not follow registration order: dvir/# is 83 while the join path below is
        // 82. Matching depends on the path text, not on the code values.
        URI_MATCHER.addURI(AUTHORITY, "dvir/#", 83);
        URI_MATCHER.addURI(AUTHORITY, "dvir/dvir_join_dvir_forms", 82);
        URI_MATCHER.addURI(AUTHORITY, "dvir_signature", 84);
        URI_MATCHER.addURI(AUTHORITY, "dvir_signature/#", 85);
        URI_MATCHER.addURI(AUTHORITY, "dvir_to_dvir_form", 86);
        URI_MATCHER.addURI(AUTHORITY, "dvir_form", 91);
        URI_MATCHER.addURI(AUTHORITY, "dvir_form/#", 92);
        URI_MATCHER.addURI(AUTHORITY, "dvir_form_media_map", 93);
        URI_MATCHER.addURI(AUTHORITY, "dvir_form_media_map/#", 94);
        URI_MATCHER.addURI(AUTHORITY, "dvir_area", 101);
        URI_MATCHER.addURI(AUTHORITY, "dvir_area/#", 102);
        URI_MATCHER.addURI(AUTHORITY, "dvir_area/dvir_area_joins", 103);
        URI_MATCHER.addURI(AUTHORITY, "dvir_media", 111);
        URI_MATCHER.addURI(AUTHORITY, "dvir_media/#", 112);
        URI_MATCHER.addURI(AUTHORITY, "dvir_point", 121);
        URI_MATCHER.addURI(AUTHORITY, "dvir_point/#", 122);
        URI_MATCHER.addURI(AUTHORITY, "dvir_point_to_media", 123);
        // Code 124, like the other join paths, is served only by query. insert, update and delete
        // send it to their default branch and throw.
        URI_MATCHER.addURI(AUTHORITY, "dvir_point/dvir_point_joins", 124);
        URI_MATCHER.addURI(AUTHORITY, "eld_malfunction", 131);
        URI_MATCHER.addURI(AUTHORITY, "eld_malfunction/#", 132);
        URI_MATCHER.addURI(AUTHORITY, "fact", 141);
        URI_MATCHER.addURI(AUTHORITY, "fact/#", 142);
        URI_MATCHER.addURI(AUTHORITY, "fact_field", 143);
        URI_MATCHER.addURI(AUTHORITY, "fact/fact_join_fields", 144);
        URI_MATCHER.addURI(AUTHORITY, "jobsite", 151);
        URI_MATCHER.addURI(AUTHORITY, "jobsite/#", 152);
        URI_MATCHER.addURI(AUTHORITY, "jobsite_field", 153);
        URI_MATCHER.addURI(AUTHORITY, "logged_in_user", 161);
        URI_MATCHER.addURI(AUTHORITY, "mileage", 171);
        URI_MATCHER.addURI(AUTHORITY, "mileage/#", 172);
        URI_MATCHER.addURI(AUTHORITY, "request_metric", 181);
        URI_MATCHER.addURI(AUTHORITY, "request_metric/#", 182);
        URI_MATCHER.addURI(AUTHORITY, "request_data_metric", 185);
        URI_MATCHER.addURI(AUTHORITY, "request_data_metric/#", 186);
        URI_MATCHER.addURI(AUTHORITY, "user", 191);
        URI_MATCHER.addURI(AUTHORITY, "user/#", 192);
        URI_MATCHER.addURI(AUTHORITY, "user_preference", 201);
        URI_MATCHER.addURI(AUTHORITY, "user_preference/#", 202);
        URI_MATCHER.addURI(AUTHORITY, "vbus_data", 211);
        URI_MATCHER.addURI(AUTHORITY, "vbus_data/#", 212);
        URI_MATCHER.addURI(AUTHORITY, "vbus_data_field", 213);
        URI_MATCHER.addURI(AUTHORITY, "workorder", 221);
        URI_MATCHER.addURI(AUTHORITY, "workorder/#", 222);
        URI_MATCHER.addURI(AUTHORITY, "workorder_field", 223);
        URI_MATCHER.addURI(AUTHORITY, "workorder_check", 224);
        URI_MATCHER.addURI(AUTHORITY, "workorder_check/#", 225);
        URI_MATCHER.addURI(AUTHORITY, "media_workorder", 226);
        URI_MATCHER.addURI(AUTHORITY, "media_workorder/#", 227);
        URI_MATCHER.addURI(AUTHORITY, "zone", 231);
        URI_MATCHER.addURI(AUTHORITY, "zone/#", 232);
        // Code 241 has a case only in delete and getTableName. getType, query, insert and update
        // all treat it as unknown.
        URI_MATCHER.addURI(AUTHORITY, "driver_history_asset", 241);
        // account_property is registered last but takes the lowest codes, 1 and 2. Registration
        // order has no effect on which code a URI matches.
        URI_MATCHER.addURI(AUTHORITY, "account_property", 1);
        URI_MATCHER.addURI(AUTHORITY, "account_property/#", 2);
    }

    /**
     * Returns a "vnd.android.cursor.dir/" type for collection codes and a
     * "vnd.android.cursor.item/" type for "/#" codes. Codes with no case throw
     * UnsupportedOperationException instead of returning null. These include the join paths, the
     * field and visibility tables, vbus_data, zone and driver_history_asset.
     */
    @Override
    public String getType(Uri uri) {
        int uriType = URI_MATCHER.match(uri);
        switch (uriType) {
            case 1:
                return "vnd.android.cursor.dir/account_properties";
            case 2:
                return "vnd.android.cursor.item/account_property";
            case 11:
                return "vnd.android.cursor.dir/assets";
            case 12:
                return "vnd.android.cursor.item/asset";
            case 14:
                return "vnd.android.cursor.dir/asset_forms";
            case 21:
                return "vnd.android.cursor.dir/asset_events";
            case 22:
                return "vnd.android.cursor.item/asset_event";
            case 25:
                return "vnd.android.cursor.dir/asset_statuses";
            case 26:
                return "vnd.android.cursor.item/asset_status";
            case 31:
                return "vnd.android.cursor.dir/device_manager_connection_statuses";
            case 32:
                return "vnd.android.cursor.item/device_manager_connection_status";
            case 41:
                return "vnd.android.cursor.dir/driver_calcs";
            case 42:
                return "vnd.android.cursor.item/driver_calc";
            case 51:
                return "vnd.android.cursor.dir/driver_dailys";
            case 52:
                return "vnd.android.cursor.item/driver_daily";
            case 61:
                return "vnd.android.cursor.dir/driver_daily_documents";
            case 62:
                return "vnd.android.cursor.item/driver_daily_document";
            case 63:
                return "vnd.android.cursor.dir/driver_daily_document_medias";
            case 64:
                return "vnd.android.cursor.item/driver_daily_document_media";
            case 71:
                return "vnd.android.cursor.dir/driver_histories";
            case 72:
                return "vnd.android.cursor.item/driver_history";
            case 81:
                return "vnd.android.cursor.dir/dvirs";
            case 83:
                return "vnd.android.cursor.item/dvir";
            case 84:
                return "vnd.android.cursor.dir/dvir_signatures";
            case 85:
                return "vnd.android.cursor.item/dvir_signature";
            case 86:
                return "vnd.android.cursor.dir/dvir_to_dvir_forms";
            case 91:
                return "vnd.android.cursor.dir/dvir_forms";
            case 92:
                return "vnd.android.cursor.item/dvir_form";
            case 93:
                return "vnd.android.cursor.dir/dvir_form_medias";
            case 94:
                return "vnd.android.cursor.item/dvir_form_media";
            case 101:
                return "vnd.android.cursor.dir/dvir_areas";
            case 102:
                return "vnd.android.cursor.item/dvir_area";
            case 111:
                return "vnd.android.cursor.dir/dvir_medias";
            case 112:
                return "vnd.android.cursor.item/dvir_media";
            case 121:
                return "vnd.android.cursor.dir/dvir_points";
            case 122:
                return "vnd.android.cursor.item/dvir_point";
            case 123:
                return "vnd.android.cursor.dir/dvir_point_to_medias";
            case 131:
                return "vnd.android.cursor.dir/monitors";
            case 132:
                return "vnd.android.cursor.item/monitor";
            case 141:
                return "vnd.android.cursor.dir/facts";
            case 142:
                return "vnd.android.cursor.item/fact";
            case 151:
                return "vnd.android.cursor.dir/jobsites";
            case 152:
                return "vnd.android.cursor.item/jobsite";
            case 161:
                return "vnd.android.cursor.dir/logged_in_users";
            case 171:
                return "vnd.android.cursor.dir/mileages";
            case 172:
                return "vnd.android.cursor.item/mileage";
            case 181:
                return "vnd.android.cursor.dir/request_metrics";
            case 182:
                return "vnd.android.cursor.item/request_metric";
            case 185:
                return "vnd.android.cursor.dir/request_data_metrics";
            case 186:
                return "vnd.android.cursor.item/request_data_metric";
            case 191:
                return "vnd.android.cursor.dir/users";
            case 192:
                return "vnd.android.cursor.item/user";
            case 201:
                return "vnd.android.cursor.dir/user_preferences";
            case 202:
                return "vnd.android.cursor.item/user_preference";
            case 221:
                return "vnd.android.cursor.dir/workorders";
            case 222:
                return "vnd.android.cursor.item/workorder";
            case 224:
                return "vnd.android.cursor.dir/workorder_checks";
            case 225:
                return "vnd.android.cursor.item/workorder_check";
            case 226:
                return "vnd.android.cursor.dir/workorder_medias";
            case 227:
                return "vnd.android.cursor.item/workorder_media";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Only builds the helper; returning true tells the platform the provider loaded. The database
     * itself is first requested by the later getReadableDatabase and getWritableDatabase calls in
     * the other methods.
     */
    @Override
    public boolean onCreate() {
        this.dbHelper = new VtLibDatabaseHelper(this.getContext());
        return true;
    }

    /**
     * Closes the current helper before deleting, so its connection is released first. It then
     * builds a new helper so that later calls to query, insert and the rest have one to use. This
     * is not a ContentProvider override, so only code holding this provider instance can call it.
     */
    public void resetDatabase() {
        this.dbHelper.close();
        VtLibDatabaseHelper.deleteDatabase(this.getContext());
        this.dbHelper = new VtLibDatabaseHelper(this.getContext());
    }

    /**
     * Serves three kinds of request. Collection codes validate the projection, pick a table and
     * may supply a default sort. Item codes add an "_ID =" restriction from the URI. Join codes
     * run the selection argument as a complete SQL statement and return early, ignoring projection
     * and, except for code 17, sortOrder. Every returned cursor is registered for change
     * notifications on the request URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Used only by the branches that break out of the switch; the raw SQL branches return
        // before it is consulted.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int uriType = URI_MATCHER.match(uri);
        // Opened before the switch because the raw SQL branches use it directly, while the others
        // pass it to queryBuilder at the end.
        SQLiteDatabase database = this.dbHelper.getReadableDatabase();
        Cursor cursor;
        // Starts as the caller's sort; branches replace it only when TextUtils.isEmpty reports it
        // null or empty, so an explicit sortOrder always wins.
        String orderBy = sortOrder;
        switch (uriType) {
            case 1:
                // A null projection passes unchecked and returns all columns. Any name outside
                // AccountProperty2.COLUMNS throws IllegalArgumentException before the database is
                // touched.
                this.checkProjection(AccountProperty2.CONTENT_URI, AccountProperty2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                break;
            case 2:
                this.checkProjection(AccountProperty2.CONTENT_URI, AccountProperty2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                // The "#" pattern guarantees the last segment is numeric, so
                // .../account_property/15 produces "_ID =15". At query time SQLiteQueryBuilder
                // combines this with the caller's selection using AND.
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 11:
                this.checkProjection(Asset2.CONTENT_URI, Asset2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                // COLLATE NOCASE compares letters without case, so "apple" sorts before "Banana"
                // instead of after it as it would under plain binary ordering.
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "name COLLATE NOCASE ASC";
                }
                break;
            case 12:
                this.checkProjection(Asset2.CONTENT_URI, Asset2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            // These field and visibility tables have no projection check and no default sort.
            // Column names are passed straight to SQLite, which rejects unknown ones itself when
            // the query is compiled.
            case 13:
            case 16:
            case 53:
            case 143:
            case 153:
            case 213:
            case 223:
                queryBuilder.setTables(this.getTableName(uriType));
                break;
            // asset_to_form skips the projection check but still gets the name-based default sort.
            case 14:
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "name COLLATE NOCASE ASC";
                }
                break;
            // Here selection must be a full SELECT statement, and selectionArgs bind its "?"
            // placeholders in order. The cursor comes straight from rawQuery, so projection and
            // sortOrder have no effect.
            case 15:
                cursor = database.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
                return cursor;
            case 17:
                // The ORDER BY is appended as text to the caller's statement. For example,
                // selection "SELECT * FROM asset a JOIN asset_visibility_set v ON ..." with no
                // sortOrder becomes "... ORDER BY name COLLATE NOCASE ASC". The statement must
                // therefore end where an ORDER BY can follow, with no trailing ORDER BY or LIMIT
                // of its own.
                selection = selection + " ORDER BY " + (TextUtils.isEmpty(sortOrder) ? "name COLLATE NOCASE ASC" : sortOrder);
                cursor = database.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
                return cursor;
            case 21:
                this.checkProjection(AssetEvent2.CONTENT_URI, AssetEvent2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 22:
                this.checkProjection(AssetEvent2.CONTENT_URI, AssetEvent2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 25:
                this.checkProjection(AssetStatus2.CONTENT_URI, AssetStatus2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 26:
                this.checkProjection(AssetStatus2.CONTENT_URI, AssetStatus2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 31:
                this.checkProjection(DeviceManagerConnectionStatus2.CONTENT_URI, DeviceManagerConnectionStatus2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 32:
                this.checkProjection(DeviceManagerConnectionStatus2.CONTENT_URI, DeviceManagerConnectionStatus2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 41:
                this.checkProjection(DriverCalc2.CONTENT_URI, DriverCalc2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 42:
                this.checkProjection(DriverCalc2.CONTENT_URI, DriverCalc2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 51:
                this.checkProjection(DriverDaily2.CONTENT_URI, DriverDaily2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    // Daily rows default to ascending log_date order.
                    orderBy = "log_date ASC";
                }
                break;
            case 52:
                this.checkProjection(DriverDaily2.CONTENT_URI, DriverDaily2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 61:
                this.checkProjection(DriverDailyDocument2.CONTENT_URI, DriverDailyDocument2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    // Documents default to ascending document_type order.
                    orderBy = "document_type ASC";
                }
                break;
            case 62:
                this.checkProjection(DriverDailyDocument2.CONTENT_URI, DriverDailyDocument2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            // The media rows for daily documents have no projection check, in both the collection
            // and the item form.
            case 63:
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 64:
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 71:
                this.checkProjection(DriverHistory2.CONTENT_URI, DriverHistory2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    // The third key sorts on a boolean: "valid_end_time is null" is 0 for rows
                    // with an end time and 1 for rows without. For example, two rows with equal
                    // event and begin times, one with end 500 and one with a null end, come out as
                    // the 500 row first and the open-ended row last. The final key then orders the
                    // non-null end times.
                    orderBy = "event_time ASC, valid_begin_time ASC, valid_end_time is null ASC, valid_end_time ASC";
                }
                break;
            case 72:
                this.checkProjection(DriverHistory2.CONTENT_URI, DriverHistory2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            // The joined driver history result comes from the caller's SQL; the tables involved
            // are whatever that statement names.
            case 73:
                cursor = database.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
                return cursor;
            case 74:
                cursor = database.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
                return cursor;
            case 81:
                this.checkProjection(Dvir2.CONTENT_URI, Dvir2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            // Like the other join codes, it needs a full SQL statement in selection.
            case 82:
                cursor = database.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
                return cursor;
            case 83:
                this.checkProjection(Dvir2.CONTENT_URI, Dvir2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 84:
                this.checkProjection(DvirSignature.CONTENT_URI, DvirSignature.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 85:
                this.checkProjection(DvirSignature.CONTENT_URI, DvirSignature.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 91:
                this.checkProjection(DvirForm2.CONTENT_URI, DvirForm2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            // Code 86 is raw SQL in query, but insert, update and delete treat it as a table URI.
            // There getTableName maps it to dvir_to_dvir_form.
            case 86:
                cursor = database.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
                return cursor;
            case 92:
                this.checkProjection(DvirForm2.CONTENT_URI, DvirForm2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 93:
                this.checkProjection(DvirFormMediaMap.CONTENT_URI, DvirFormMediaMap.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 94:
                this.checkProjection(DvirFormMediaMap.CONTENT_URI, DvirFormMediaMap.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 101:
                this.checkProjection(DvirArea2.CONTENT_URI, DvirArea2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 102:
                this.checkProjection(DvirArea2.CONTENT_URI, DvirArea2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            // The dvir area joins run the caller's SQL, as code 124 does for points below.
            case 103:
                cursor = database.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
                return cursor;
            case 111:
                this.checkProjection(DvirPointToMedia.CONTENT_URI, DvirPointToMedia.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 112:
                this.checkProjection(DvirPointToMedia.CONTENT_URI, DvirPointToMedia.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 121:
                this.checkProjection(DvirPoint2.CONTENT_URI, DvirPoint2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 122:
                this.checkProjection(DvirPoint2.CONTENT_URI, DvirPoint2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 123:
                this.checkProjection(DvirPointToMedia.CONTENT_URI, DvirPointToMedia.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 124:
                cursor = database.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
                return cursor;
            case 131:
                this.checkProjection(EldMalfunction2.CONTENT_URI, EldMalfunction2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 132:
                this.checkProjection(EldMalfunction2.CONTENT_URI, EldMalfunction2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 141:
                this.checkProjection(Fact2.CONTENT_URI, Fact2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 142:
                this.checkProjection(Fact2.CONTENT_URI, Fact2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 144:
                cursor = database.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
                return cursor;
            case 151:
                this.checkProjection(Jobsite.CONTENT_URI, Jobsite.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 152:
                this.checkProjection(Jobsite.CONTENT_URI, Jobsite.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 161:
                this.checkProjection(LoggedInUser.CONTENT_URI, LoggedInUser.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    // Logged-in users default to ascending email order.
                    orderBy = "email ASC";
                }
                break;
            case 171:
                this.checkProjection(Mileage2.CONTENT_URI, Mileage2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    // The only descending default in this method: rows with the largest start_time
                    // come first.
                    orderBy = "start_time DESC";
                }
                break;
            case 172:
                this.checkProjection(Mileage2.CONTENT_URI, Mileage2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            // No default sort is set here, nor for request_data_metric and user. With an empty
            // sortOrder, orderBy stays null or empty and SQLite returns rows in no guaranteed
            // order.
            case 181:
                this.checkProjection(RequestMetric2.CONTENT_URI, RequestMetric2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                break;
            case 182:
                this.checkProjection(RequestMetric2.CONTENT_URI, RequestMetric2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 185:
                this.checkProjection(RequestDataMetric2.CONTENT_URI, RequestDataMetric2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                break;
            case 186:
                this.checkProjection(RequestDataMetric2.CONTENT_URI, RequestDataMetric2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 191:
                this.checkProjection(User2.CONTENT_URI, User2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                break;
            case 192:
                this.checkProjection(User2.CONTENT_URI, User2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 201:
                this.checkProjection(UserPreference2.CONTENT_URI, UserPreference2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 202:
                this.checkProjection(UserPreference2.CONTENT_URI, UserPreference2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 211:
                this.checkProjection(VbusData2.CONTENT_URI, VbusData2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    // Vehicle bus rows default to ascending timestamp order.
                    orderBy = "timestamp ASC";
                }
                break;
            case 212:
                this.checkProjection(VbusData2.CONTENT_URI, VbusData2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 221:
                this.checkProjection(Workorder.CONTENT_URI, Workorder.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 222:
                this.checkProjection(Workorder.CONTENT_URI, Workorder.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 224:
                this.checkProjection(WorkorderCheck.CONTENT_URI, WorkorderCheck.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 225:
                this.checkProjection(WorkorderCheck.CONTENT_URI, WorkorderCheck.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 226:
                this.checkProjection(MediaWorkorder.CONTENT_URI, MediaWorkorder.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 227:
                this.checkProjection(MediaWorkorder.CONTENT_URI, MediaWorkorder.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 231:
                this.checkProjection(Zone2.CONTENT_URI, Zone2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case 232:
                this.checkProjection(Zone2.CONTENT_URI, Zone2.COLUMNS, projection);
                queryBuilder.setTables(this.getTableName(uriType));
                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            // Codes that match a registered path but have no query case also land here, including
            // driver_history_asset (241).
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Grouping and having are not supported, so both are passed as null. Setting the
        // notification URI lets observers of this cursor hear the notifyChange calls that insert,
        // update and delete make on the same URI.
        cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, orderBy);
        cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Collection codes pass selection through unchanged. Item codes restrict the delete to the row
     * named in the URI and add any selection with AND. Observers are notified only when at least
     * one row was removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = this.dbHelper.getWritableDatabase();
        // Stays 0 only if the switch reaches no delete, which cannot happen because every other
        // path throws.
        int rowsDeleted = 0;
        switch (uriType) {
            case 1:
            case 11:
            case 13:
            case 14:
            case 16:
            case 21:
            case 25:
            case 31:
            case 41:
            case 51:
            case 53:
            case 61:
            case 63:
            case 71:
            case 81:
            case 84:
            case 86:
            case 91:
            case 93:
            case 101:
            case 111:
            case 121:
            case 123:
            case 131:
            case 141:
            case 143:
            case 151:
            case 153:
            case 161:
            case 171:
            case 181:
            case 185:
            case 191:
            case 201:
            case 211:
            case 213:
            case 221:
            case 223:
            case 224:
            case 226:
            case 231:
            // Code 241 (driver_history_asset) can be deleted from here, while insert and update
            // send it to their default branch.
            case 241:
                // SQLiteDatabase.delete with a null selection removes every row of the table, so a
                // bare collection URI with no selection empties that table.
                rowsDeleted = sqlDB.delete(this.getTableName(uriType), selection, selectionArgs);
                break;
            case 2:
            case 12:
            case 22:
            case 26:
            case 32:
            case 42:
            case 52:
            case 62:
            case 64:
            case 72:
            case 83:
            case 85:
            case 92:
            case 94:
            case 102:
            case 112:
            case 122:
            case 132:
            case 142:
            case 152:
            case 172:
            case 182:
            case 186:
            case 192:
            case 202:
            case 212:
            case 222:
            case 225:
            case 227:
            case 232:
                // Numeric because the "#" pattern only matched digits.
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    // With no extra condition, exactly the row with this _id is the target; no
                    // placeholders are bound.
                    rowsDeleted = sqlDB.delete(this.getTableName(uriType), "_ID = " + id, null);
                } else {
                    // For example, .../asset/7 with selection "status = ?" and args {"open"}
                    // deletes with "_ID =7 and status = ?". The row is removed only if it also
                    // satisfies the caller's condition.
                    rowsDeleted = sqlDB.delete(this.getTableName(uriType), "_ID =" + id + " and " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // getQuery returns the URI's decoded query string, so only a URI ending in "?doNotNotify"
        // suppresses the change; "?doNotNotify=1" still notifies. The change is sent with no
        // specific observer to skip, and with syncToNetwork false.
        if (rowsDeleted > 0 && !"doNotNotify".equals(uri.getQuery())) {
            this.getContext().getContentResolver().notifyChange(uri, null, false);
        }

        return rowsDeleted;
    }

    /**
     * Only collection codes accept inserts. Item codes throw UnsupportedOperationException, and
     * join paths and driver_history_asset fall to the default and throw IllegalArgumentException.
     * A successful insert returns the request URI with the new row id appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = 0L;
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = this.dbHelper.getWritableDatabase();

        // A Java assert runs only when assertions are enabled in the runtime; otherwise this line
        // does nothing.
        assert sqlDB != null;

        switch (uriType) {
            case 1:
            case 11:
            case 13:
            case 14:
            case 16:
            case 21:
            case 25:
            case 31:
            case 41:
            case 51:
            case 53:
            case 61:
            case 63:
            case 71:
            case 81:
            case 84:
            case 86:
            case 91:
            case 93:
            case 101:
            case 111:
            case 121:
            case 123:
            case 131:
            case 141:
            case 143:
            case 151:
            case 153:
            case 161:
            case 171:
            case 181:
            case 185:
            case 191:
            case 201:
            case 211:
            case 213:
            case 221:
            case 223:
            case 224:
            case 226:
            case 231:
                try {
                    // With a null nullColumnHack, empty ContentValues cannot form a valid INSERT.
                    // SQLite then raises an SQLException, which ends up wrapped below.
                    id = sqlDB.insertOrThrow(this.getTableName(uriType), null, values);
                } catch (SQLException e) {
                    // The failing values travel with the exception so the rejected row can be
                    // inspected. The original SQLException is kept as the cause.
                    throw new SqlException(values, String.format("Problem while inserting into uri: %s ", uri), e);
                }

                // A non-positive row id is also treated as failure. It is reported the same way
                // but without a cause, since no exception was thrown.
                if (id <= 0L) {
                    throw new SqlException(values, String.format("Problem while inserting into uri: %s ", uri), null);
                }

                // Observers of the collection URI hear about the insert unless the query string is
                // exactly doNotNotify, the same rule delete and update use.
                if (!"doNotNotify".equals(uri.getQuery())) {
                    this.getContext().getContentResolver().notifyChange(uri, null, false);
                }

                // For example, inserting through .../asset and getting row id 42 returns
                // .../asset/42. That URI matches code 12 for a later query, update or delete.
                return ContentUris.withAppendedId(uri, id);
            case 2:
            case 12:
            case 22:
            case 26:
            case 32:
            case 42:
            case 52:
            case 62:
            case 64:
            case 72:
            case 83:
            case 85:
            case 92:
            case 94:
            case 102:
            case 112:
            case 122:
            case 132:
            case 142:
            case 152:
            case 172:
            case 182:
            case 186:
            case 192:
            case 202:
            case 212:
            case 222:
            case 225:
            case 227:
            case 232:
                // Rows are addressed by id only for reading, updating and deleting; a new row gets
                // its id from SQLite through the collection URI.
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Mirrors delete. Collection codes update every row matching selection, and item codes limit
     * the update to the URI's id plus any selection joined with AND. Codes 143 (fact_field), 223
     * (workorder_field) and 241 reach the default branch here, although insert or delete accept
     * them.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = this.dbHelper.getWritableDatabase();
        int rowsUpdated = 0;
        switch (uriType) {
            case 1:
            case 11:
            case 13:
            case 14:
            case 16:
            case 21:
            case 25:
            case 31:
            case 41:
            case 51:
            case 53:
            case 61:
            case 63:
            case 71:
            case 81:
            case 84:
            case 86:
            case 91:
            case 93:
            case 101:
            case 111:
            case 121:
            case 123:
            case 131:
            case 141:
            case 151:
            case 153:
            case 161:
            case 171:
            case 181:
            case 185:
            case 191:
            case 201:
            case 211:
            case 213:
            case 221:
            case 224:
            case 226:
            case 231:
                // With a null selection, SQLiteDatabase.update changes every row of the table to
                // the given values.
                rowsUpdated = sqlDB.update(this.getTableName(uriType), values, selection, selectionArgs);
                break;
            case 2:
            case 12:
            case 22:
            case 26:
            case 32:
            case 42:
            case 52:
            case 62:
            case 64:
            case 72:
            case 83:
            case 85:
            case 92:
            case 94:
            case 102:
            case 112:
            case 122:
            case 132:
            case 142:
            case 152:
            case 172:
            case 182:
            case 186:
            case 192:
            case 202:
            case 212:
            case 222:
            case 225:
            case 227:
            case 232:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update(this.getTableName(uriType), values, "_ID = " + id, null);
                } else {
                    // For example, .../workorder/12 with selection "state = ?" updates with "_ID
                    // =12 and state = ?". The row changes only if its state also matches.
                    rowsUpdated = sqlDB.update(this.getTableName(uriType), values, "_ID =" + id + " and " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Same rule as delete: no rows changed or a query string of exactly doNotNotify means no
        // change notification.
        if (rowsUpdated > 0 && !"doNotNotify".equals(uri.getQuery())) {
            this.getContext().getContentResolver().notifyChange(uri, null, false);
        }

        return rowsUpdated;
    }

    /**
     * Maps a URI code to its table; a collection code and its "/#" partner share one table, for
     * example 11 and 12 both give asset. Codes with no case return null. The join codes never get
     * here from query, because their branches return before any table is chosen.
     */
    private String getTableName(int uriType) {
        String tableName = null;
        switch (uriType) {
            case 1:
            case 2:
                tableName = "account_property";
                break;
            case 11:
            case 12:
                tableName = "asset";
                break;
            case 13:
                tableName = "asset_field";
                break;
            case 14:
                tableName = "asset_to_form";
                break;
            case 16:
                tableName = "asset_visibility_set";
                break;
            case 21:
            case 22:
                tableName = "asset_event";
                break;
            case 25:
            case 26:
                tableName = "asset_status";
                break;
            case 31:
            case 32:
                tableName = "device_manager_connection_status";
                break;
            case 41:
            case 42:
                tableName = "driver_calc";
                break;
            case 51:
            case 52:
                tableName = "driver_daily";
                break;
            case 53:
                tableName = "daily_field";
                break;
            case 61:
            case 62:
                tableName = "driver_daily_document";
                break;
            case 63:
            case 64:
                tableName = "media_driver_daily_document";
                break;
            case 71:
            case 72:
                tableName = "driver_history";
                break;
            case 81:
            case 83:
                tableName = "dvir";
                break;
            case 84:
            case 85:
                tableName = "dvir_signature";
                break;
            case 86:
                tableName = "dvir_to_dvir_form";
                break;
            case 91:
            case 92:
                tableName = "dvir_form";
                break;
            case 93:
            // Like the other media link tables, dvir_form_media_map serves both its collection
            // code and its item code.
            case 94:
                tableName = "dvir_form_media_map";
                break;
            case 101:
            case 102:
                tableName = "dvir_area";
                break;
            case 111:
            case 112:
                tableName = "dvir_media";
                break;
            case 121:
            case 122:
                tableName = "dvir_point";
                break;
            case 123:
                tableName = "dvir_point_to_media";
                break;
            case 131:
            case 132:
                tableName = "eld_malfunction";
                break;
            case 141:
            case 142:
                tableName = "fact";
                break;
            case 143:
                tableName = "fact_field";
                break;
            case 151:
            case 152:
                tableName = "jobsite";
                break;
            case 153:
                tableName = "jobsite_field";
                break;
            case 161:
                tableName = "logged_in_user";
                break;
            case 171:
            case 172:
                tableName = "mileage";
                break;
            case 181:
            case 182:
                tableName = "request_metric";
                break;
            case 185:
            case 186:
                tableName = "request_data_metric";
                break;
            case 191:
            case 192:
                tableName = "user";
                break;
            case 201:
            case 202:
                tableName = "user_preference";
                break;
            case 211:
            case 212:
                tableName = "vbus_data";
                break;
            case 213:
                tableName = "vbus_data_field";
                break;
            case 221:
            case 222:
                tableName = "workorder";
                break;
            case 223:
                tableName = "workorder_field";
                break;
            case 224:
            case 225:
                tableName = "workorder_check";
                break;
            case 226:
            case 227:
                tableName = "media_workorder";
                break;
            case 231:
            case 232:
                tableName = "zone";
                break;
            // Only delete passes code 241 here.
            case 241:
                tableName = "driver_history_asset";
                break;
        }

        return tableName;
    }

    /**
     * Runs every operation inside one database transaction, so either all take effect or none do.
     * Each ContentProviderOperation.apply calls back into this provider's insert, update or
     * delete.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        int numOps = operations.size();
        ContentProviderResult[] results = new ContentProviderResult[numOps];
        // The nested insert, update and delete calls fetch the database from dbHelper again. They
        // join this transaction when that call returns the same database object on the same
        // thread.
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();

        database.beginTransaction();
        try {
            for(int i = 0; i < numOps; ++i) {
                // Passing results and the index lets an operation use an earlier operation's
                // outcome through a back-reference. For example, an insert at index 1 can take the
                // row id from results[0] as a foreign key value.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only when every operation applied without throwing; this marks the
            // transaction for commit.
            database.setTransactionSuccessful();
        } catch (OperationApplicationException e) {
            Log.e(TAG, "An error occurred while performing a batch update.", e);
            throw e;
        } finally {
            // endTransaction commits if setTransactionSuccessful was reached and rolls back
            // otherwise. This holds for every exception type, since it sits in finally.
            database.endTransaction();
        }

        return results;
    }

    /**
     * A null projection is accepted and means all columns. Otherwise, the requested names minus
     * the allowed names must leave nothing. For example, projection {"_id", "name", "colour"}
     * against an allowed set {"_id", "name"} leaves {"colour"}, which throws with that name in the
     * message. contentUri is used only in that message.
     */
    private void checkProjection(Uri contentUri, Set<String> validColumnNames, String[] projection) {
        if (projection != null) {
            // Copying into a set drops duplicates, so a projection repeating "_id" is checked
            // once. The caller's projection array itself is not altered.
            Set<String> colNameSet = new HashSet<>(Arrays.asList(projection));
            colNameSet.removeAll(validColumnNames);
            if (!colNameSet.isEmpty()) {
                // The leftover names come from a HashSet, so with several unknown columns their
                // order in the message is not fixed.
                String errorMsg = String.format("Unknown columns in projection for Uri %s: %s", contentUri, TextUtils.join(", ", colNameSet));
                throw new IllegalArgumentException(errorMsg);
            }
        }
    }
}

/*
 * Maps Mileage objects to rows of the path table and back, and adds a query for paths that started
 * at or after a given time.
 */
package com.solnonia.hvat.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solnonia.vtlib.model.impl.Mileage;

import java.util.List;

import org.joda.time.DateTime;

@Deprecated
public class PathDao extends BaseDao<Mileage> {

	public PathDao(SQLiteDatabase db) {
		super(db, "path");
	}

	@Override
	protected Mileage fromCursor(Cursor cursor) {
		Mileage path = new Mileage();
		// Column indexes follow the create order in HvatDatabase: _id, path_server_id,
		// is_recording, meters, start_time, stop_time, tag; path_server_id is read into
		// updatedMillis.
		path.setId(cursor.getLong(0));
		path.setUpdatedMillis(cursor.getLong(1));
		// is_recording is written as 1 or 0, and any value other than 1 reads as false.
		path.setRecording(cursor.getInt(2) == 1);
		path.setMeters(cursor.getDouble(3));
		path.setStartTime(new DateTime(cursor.getLong(4)));
		path.setStopTime(new DateTime(cursor.getLong(5)));
		path.setTag(cursor.getString(6));
		return path;
	}

	@Override
	protected ContentValues toValues(Mileage path) {
		ContentValues values = new ContentValues();
		values.put("path_server_id", path.getServerId());
		values.put("is_recording", path.isRecording()? 1 : 0);
		values.put("meters", path.getMeters());
		values.put("start_time", path.getStartTime().getMillis());
		values.put("stop_time", path.getStopTime().getMillis());
		values.put("tag", path.getTag());
		return values;
	}

	public List<Mileage> findSince(DateTime timestamp) {
		Cursor cur = db.query("path", null, "start_time>= ?", new String[] { String.valueOf(timestamp.getMillis()) },
				null, null, "start_time DESC", null);
		return readAll(cur);
	}

}

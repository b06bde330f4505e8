package com.solnonia.hvat.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solnonia.vtlib.model.impl.Model;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDao<T extends Model> {

	protected SQLiteDatabase db;
	private String tableName;
	
	public BaseDao(SQLiteDatabase db, String tableName) {
		this.db = db;
		this.tableName = tableName;
	}

	public long insert(T newObj) {
		ContentValues values = toValues(newObj);
		// db.insert returns -1 when the row is not inserted, and that value is still written to
		// createdMillis.
		long id = db.insert(tableName, null, values);
		newObj.setId(id);
		return id;
	}
	
	/**
	 * 
	 * @param id - unique id or primary key of object to delete
	 * @return true if something was deleted.
	 */
	public boolean delete(long id) {
		// The id is a long, so the concatenated clause is always numeric.
		return db.delete(tableName, "_id =" + id, null) > 0;
	}
	
	public List<T> findAll() {
		Cursor cur = db.query(tableName, null, null, null, null, null, "_ID ASC");
		return readAll(cur);
	}
	
	public T findLast() {
		Cursor cur = db.query(tableName, null, null, null, null, null, "_ID DESC", "1");
		return readOne(cur);
	}

	/** All rows, oldest first: findAll under the name its callers use. */
	public List<T> getAll() {
		return findAll();
	}

	/** The oldest row, or null when the table is empty. */
	public T getFirst() {
		Cursor cur = db.query(tableName, null, null, null, null, null, "_ID ASC", "1");
		return readOne(cur);
	}

	/**
	 * The row is matched by createdMillis as _id. Returns false when no row matched.
	 */
	public boolean update(T work) {
		long id = work.getCreatedMillis();
		ContentValues values = toValues(work);
		return db.update(tableName, values, "_ID = " + id, null) > 0;
	}
	
	/**
	 * A null cursor or an empty result gives null. The cursor is closed either way.
	 */
	protected T readOne(Cursor cursor) {
		T work = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				work = fromCursor(cursor);
			}
			cursor.close();
		}
		return work;
	}

	/**
	 * The cursor must not be null. An empty result gives an empty list.
	 */
	protected List<T> readAll(Cursor cursor) {
		List<T> workList = new ArrayList<T>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			T work = fromCursor(cursor);
			workList.add(work);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return workList;
	}
	
	protected abstract ContentValues toValues(T newObj);
	
	protected abstract T fromCursor(Cursor cursor);
}

/*
 * Maps Message2 objects to rows of the message table and back.
 */
package com.solnonia.hvat.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solnonia.hvat.message.Message2;

public class MessageDao extends BaseDao<Message2> {

	public MessageDao(SQLiteDatabase db) {
		super(db, "message");
	}
	
	@Override
	protected Message2 fromCursor(Cursor cursor) {
		long id = cursor.getLong(0);
		String email = cursor.getString(1);
		String phoneNumber = cursor.getString(2);
		// Columns come in table order _id, email, phone_number, while the constructor takes the
		// phone number before the email.
		return new Message2(id, phoneNumber, email);
	}

	@Override
	protected ContentValues toValues(Message2 message) {
		ContentValues values = new ContentValues();
		values.put("email", message.getEmail());
		values.put("phone_number", message.getPhoneNumber());
		return values;
	}

}

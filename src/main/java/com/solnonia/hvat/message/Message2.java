/*
 * Holds the email address and phone number of a message row, and keeps both non-null and trimmed.
 */
package com.solnonia.hvat.message;

import com.solnonia.vtlib.model.impl.Model;

import java.io.Serializable;

public class Message2 extends Model implements Serializable {

	String email;

	String phoneNumber;

	public Message2() {
		this("", "");
	}

	public Message2(String phoneNumber, String email) {
		// New messages start with id 0 until BaseDao.insert sets the row id.
		this(0, phoneNumber, email);
	}

	public Message2(long id, String phoneNumber, String email) {
		super(id);
		setPhoneNumber(phoneNumber);
		setEmail(email);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = (email == null) ? "" : email.trim();
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = (phoneNumber == null) ? "" : phoneNumber.trim();
	}

}

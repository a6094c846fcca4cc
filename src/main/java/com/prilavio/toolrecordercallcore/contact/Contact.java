/*
 * Serializable contact record holding an id, a type, a name and three forms of the phone number.
 * It is passed through the dialog arguments and built by ContactDao lookups. Name and type can be
 * changed so that the dialog can edit a contact before it is saved.
 */
package com.prilavio.toolrecordercallcore.contact;

import com.prilavio.toolrecordercallcore.ContactEntry;

import java.io.Serializable;

public class Contact implements Serializable, ContactEntry {
    
    private int type;
	private long id;
	private String name;
	private String phoneNumber;
	private String normalizedNumber;
	private String formattedNumber;

	Contact(long id, int type, String callerName, String phoneNumber, String formattedNumber, String normalizedNumber) {
		this.id = id;
		this.type = type;
		this.name = callerName;
		this.phoneNumber = phoneNumber;
		this.formattedNumber = formattedNumber;
		this.normalizedNumber = normalizedNumber;
	}

	public int getType() {
		return type;
	}
	
	@Override
	public long getId() {
		return id;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	@Override
	public String getDialNumber() {
		// Prefers the normalized number when it is non-empty and falls back to the raw stored
		// number otherwise, including when the normalized number is null.
		if (normalizedNumber != null && !normalizedNumber.isEmpty()) {
			return normalizedNumber;
		}
		return phoneNumber;
	}
	
	@Override
	public String getFormattedNumber() {
		return formattedNumber;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getPhoneNumber() {
		return phoneNumber;
	}
};

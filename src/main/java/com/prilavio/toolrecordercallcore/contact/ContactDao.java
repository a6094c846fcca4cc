/*
 * Reads and writes a contacts table of its own for each account, named contacts_<accountName>,
 * through the SQLiteDatabase of RecordingsManager. Each row has an id, a unique phoneNumber, a
 * name and a type. Callers bracket writes between beginTransaction, which reopens the database as
 * writable, and release, which closes it. Lookups pass stored numbers through
 * ContactLookup.normalizeNumber to build Contact objects with normalized and formatted numbers.
 */
package com.prilavio.toolrecordercallcore.contact;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.prilavio.toolrecordercallcore.ContactEntry;
import com.prilavio.toolrecordercallcore.ContactLookup;
import com.prilavio.toolrecordercallcore.RecordingsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactDao {
	private RecordingsManager database;
	private String tableName;
	private String accountName;

	public ContactDao(RecordingsManager database, String accountName) {
		this.database = database;
		this.accountName = accountName;
		// This name must match the one createTable builds for the same account.
		this.tableName = String.format("contacts_%s", accountName);
	}
	
	/**
	 * Maps phone number to name for every row whose type is not 0; an empty table gives an empty
	 * map, because moveToFirst leaves the cursor after the last row.
	 */
	public Map<String, String> getNamesByNumber() {
    	SQLiteDatabase db = database.getDatabase();
    	Map<String, String> contactList = new HashMap<String, String>();
    	String q = String.format(Locale.US, "SELECT %s, %s, %s, %s FROM %s where %s<>%d;",
    			"id", "name", "type", "phoneNumber", tableName, "type", 0);
    	Cursor cursor = db.rawQuery(q, null);
    	cursor.moveToFirst();
    	while (!cursor.isAfterLast()) {
    		String phone;
    		String name;
    		name = cursor.getString(1);
    		phone = cursor.getString(3);
    		contactList.put(phone, name);
    		
    		cursor.moveToNext();
    	}
    	cursor.close();
    	return contactList;
	}

	/**
	 * Only reopens the database as writable; it does not start an SQL transaction. It must be
	 * paired with release.
	 */
	public void beginTransaction() {
		database.reopenWritable();
	}

	/**
	 * Returns the phone numbers of the rows whose type equals the argument exactly.
	 */
	public List<String> getNumbersByType(int type) {
		SQLiteDatabase db = database.getDatabase();
		List<String> contactList = new ArrayList<String>();
		String q = String.format(Locale.US, "SELECT %s, %s, %s, %s FROM %s WHERE %s=%d;", "id",
				"name", "type", "phoneNumber", tableName, "type", type);
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			contactList.add(cursor.getString(3));
			cursor.moveToNext();
		}
		cursor.close();
		return contactList;
	}

	/**
	 * The name is bound as a parameter, while the type and id are formatted into the SQL; the row
	 * is matched by id only.
	 */
	public void updateContact(Contact contact) {
		database.getDatabase().execSQL(String.format(Locale.US, "UPDATE %s SET %s=?, %s=%d where %s=%s", tableName, "name",
				"type", contact.getType(), "id", contact.getId()), new Object[] { contact.getName() });
	}

	/**
	 * Returns contacts keyed by row id. Rows with a null or empty number get no normalized or
	 * formatted form.
	 */
	public Map<Long, ContactEntry> loadContactsByType(Context context, int type) {
		SQLiteDatabase db = database.getDatabase();
		Map<Long, ContactEntry> contactList = new HashMap<Long, ContactEntry>();

		String q = String.format(Locale.US, "SELECT %s, %s, %s, %s FROM %s WHERE %s=%d;", "id", "name", "type", "phoneNumber", tableName, "type", type);
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			long id;
			String phoneNumber;
			String name;
			String formattedNumber;
			String normalizedNumber;
			int contactType;

			id = cursor.getLong(0);
			name = cursor.getString(1);
			contactType = cursor.getInt(2);
			phoneNumber = cursor.getString(3);
	    	if (phoneNumber != null && !phoneNumber.isEmpty()) {
	        	StringBuilder toSaveIn = new StringBuilder();
	        	
	    		// normalizeNumber fills toSaveIn with the formatted form, and an empty builder
	    		// means there is none.
	    		normalizedNumber = ContactLookup.normalizeNumber(context, phoneNumber, toSaveIn, null);
	    		// An empty normalized result is stored as null, so getDialNumber falls back to the
	    		// raw number.
	    		if (normalizedNumber != null && normalizedNumber.isEmpty()) {
	    			normalizedNumber = null;
	    		}
	    		formattedNumber = null;
	    		if (toSaveIn.length() > 0) {
	    			formattedNumber = toSaveIn.toString();
	    		}
	    	} else {
	    		normalizedNumber = null;
	    		formattedNumber = null;
	    	}
			Contact cl = new Contact(id, contactType, name, phoneNumber, formattedNumber, normalizedNumber);
			contactList.put(id, cl);

			cursor.moveToNext();
		}
		cursor.close();
		return contactList;
	}

	/**
	 * Phone number and name are bound, and the type is formatted in. Any failure, such as a
	 * duplicate number under the unique constraint, is logged and not rethrown.
	 */
	public void insertContact(String phoneNumber, int type, String name) {
		SQLiteDatabase db = database.getDatabase();
		try {
			db.execSQL(String.format("INSERT INTO %s(%s, %s, %s) VALUES(?, ?, %s)",
					tableName, "phoneNumber", "name", "type",
					type), new Object[] { phoneNumber, name });
		} catch (Exception e) {
			Log.e("DatabaseHelper", "Failed insert", e);
		}
	}

	/**
	 * Static, so it can run on a raw database during setup. Errors such as an existing table are
	 * logged and ignored.
	 */
	public static void createTable(SQLiteDatabase db, String accountName) {
		try {
			db.execSQL(String.format("create table contacts_%s(%s integer primary key default 0, %s char(20) unique, %s varchar default '', %s integer default 0);",
				accountName, "id", "phoneNumber", "name",
				"type"));
		} catch (Exception e) {
			Log.e("DatabaseHelper", "Failed to create contacts table", e);
		}
	}

	/**
	 * Deletes by id only; the other fields of the contact are not used.
	 */
	public void deleteContact(Contact contact) {
		database.getDatabase().execSQL(String.format(Locale.US, "DELETE FROM %s WHERE id=%s",
				tableName, contact.getId()));
	}

	/**
	 * Returns the first row whose phoneNumber equals the argument, or null when none matches. The
	 * number is quoted with sqlEscapeString before it is placed in the query.
	 */
	public Contact findContact(Context context, String phoneNumber) {
    	SQLiteDatabase db = database.getDatabase();
    	String escapedPhoneNumber = DatabaseUtils.sqlEscapeString(phoneNumber);
    	String q = String.format(Locale.US, "SELECT %s, %s, %s FROM %s WHERE %s=%s;",
    			"id", "name", "type", tableName, "phoneNumber", escapedPhoneNumber);
    	Cursor cursor = db.rawQuery(q, null);
    	cursor.moveToFirst();
    	Contact contact;
    	if (!cursor.isAfterLast()) {
    		long id;
    		String name;
    		int type;
    		String formattedNumber;
    		String normalizedNumber;

    		id = cursor.getInt(0);
    		name = cursor.getString(1);
    		type = cursor.getInt(2);
        	// With a null context the contact is built without normalized and formatted numbers.
        	if (context != null && phoneNumber != null && !phoneNumber.isEmpty()) {
	        	StringBuilder toSaveIn = new StringBuilder();
	        	
	    		normalizedNumber = ContactLookup.normalizeNumber(context, phoneNumber, toSaveIn, null);
	    		if (normalizedNumber != null && normalizedNumber.isEmpty()) {
	    			normalizedNumber = null;
	    		}
	    		formattedNumber = null;
	    		if (toSaveIn.length() > 0) {
	    			formattedNumber = toSaveIn.toString();
	    		}
        	} else {
        		normalizedNumber = null;
        		formattedNumber = null;
        	}
    		contact = new Contact(id, type, name, phoneNumber, formattedNumber, normalizedNumber);
    	} else {
    		contact = null;
    	}
    	
    	cursor.close();
    	return contact;
	}
	
	/**
	 * Closes the whole shared database, not just this table.
	 */
	public void release() {
		database.closeDatabase();
	}

}

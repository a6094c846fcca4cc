package com.prilavio.toolrecordercallcore;

/**
 * A row of a contact list: a phone contact (ContactInfo) or a spam/reminder entry (contact.Contact).
 */
public interface ContactEntry {
    long getId();

    String getDialNumber();

    String getFormattedNumber();

    String getName();

    String getPhoneNumber();
}

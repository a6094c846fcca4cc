package com.prilavio.toolrecordercallcore;

/**
 * A phone contact read from ContactsContract, keyed by its lookup key.
 */
public class ContactInfo implements ContactEntry {
    private long id;
    private String lookupKey;
    private String name;
    private String phoneNumber;
    private String formattedNumber;

    ContactInfo(long id, String lookupKey, String name, String phoneNumber, String formattedNumber) {
        this.id = id;
        this.lookupKey = lookupKey;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.formattedNumber = formattedNumber;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    @Override
    public String getDialNumber() {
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

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }
}

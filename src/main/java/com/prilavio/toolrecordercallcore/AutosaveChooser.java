package com.prilavio.toolrecordercallcore;

import android.content.Context;

import com.prilavio.toolrecordercallcore.contact.Contact;
import com.prilavio.toolrecordercallcore.contact.ContactDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One contact list, keyed by contact id: the tables contacts_to_ignore, contacts_to_record and
 * contacts_to_autosave (by contact lookup key), the spam (type 1) and reminder (type 0) entries
 * of the alerts table, or the contact set (the contacts of the recordings, newest call first).
 * The database is opened and closed here when the caller has not opened it.
 */
public class AutosaveChooser {

    public enum ListChange {
        DONE,
        SHOULD_ASK_ADD,
        SHOULD_ASK_REMOVE
    }

    private final String listName;
    private final RecordingsManager database;
    private Context context;
    private Map<Long, ContactEntry> contacts = new HashMap<Long, ContactEntry>();

    private AutosaveChooser(Context context, String listName, RecordingsManager database) {
        this.context = context;
        this.listName = listName;
        this.database = database;
    }

    public static AutosaveChooser create(Context context, String listName, RecordingsManager database) {
        AutosaveChooser chooser = new AutosaveChooser(context, listName, database);
        chooser.initialize(context);
        return chooser;
    }

    public static AutosaveChooser loadContactSet(Context context, String listName, RecordingsManager database) {
        return create(context, listName, database);
    }

    /**
     * Adds the contact to the list or removes it. A change that stops recording or saving the
     * contact (adding to the ignore list, removing from the record list, either change of the
     * autosave list) is not made: the answer asks for a confirmation, after which the caller
     * makes it with toggleContact.
     */
    public static ListChange applyListChange(Context context, RecordingsManager database, String listName, String contactKey, long contactId) {
        AutosaveChooser chooser = create(context, listName, database);

        if (chooser.containsContact(contactId)) {
            if (!listName.equals("contacts_to_ignore")) return ListChange.SHOULD_ASK_REMOVE;
        } else {
            if (!listName.equals("contacts_to_record")) return ListChange.SHOULD_ASK_ADD;
        }

        chooser.toggleContact(contactKey, contactId);
        return ListChange.DONE;
    }

    /**
     * Reloads the list from the database.
     */
    public void initialize(Context context) {
        this.context = context;

        boolean opened = openIfClosed();
        try {
            if (listName.equals("contacts_list_spam") || listName.equals("contacts_list_alert")) {
                ContactDao alerts = database.getAlerts();
                contacts = alerts.loadContactsByType(context, listName.equals("contacts_list_spam") ? 1 : 0);
            } else if (listName.equals("contacts_list_contact_set")) {
                contacts = database.getContactsMap();
            } else {
                contacts = database.getContactMap(listName);
            }
        } finally {
            if (opened) database.closeDatabase();
        }
    }

    public boolean containsContact(long contactId) {
        return contacts.containsKey(contactId);
    }

    /**
     * Whether the contact owning the number is on the list.
     */
    public boolean contains(Context context, String number) {
        StringBuilder id = new StringBuilder();
        ContactLookup.getContactName(context, number, new StringBuilder(), id);
        return id.length() > 0 && containsContact(Long.parseLong(id.toString()));
    }

    public int count() {
        return contacts.size();
    }

    public List<ContactEntry> getContacts() {
        return new ArrayList<ContactEntry>(contacts.values());
    }

    /**
     * Stores the list: entries missing from it are removed from the database, new phone contacts
     * are added.
     */
    public void setContacts(List<ContactEntry> list) {
        boolean opened = openIfClosed();
        try {
            for (ContactEntry entry : new ArrayList<ContactEntry>(contacts.values())) {
                if (list.contains(entry)) continue;

                if (entry instanceof Contact) {
                    database.getAlerts().deleteContact((Contact) entry);
                    contacts.remove(entry.getId());
                } else if (entry instanceof ContactInfo) {
                    database.removeContactKey(listName, contacts, ((ContactInfo) entry).getLookupKey(), entry.getId());
                }
            }
            for (ContactEntry entry : list) {
                if (entry instanceof ContactInfo && !contacts.containsKey(entry.getId())) {
                    database.addContactKey(listName, contacts, ((ContactInfo) entry).getLookupKey());
                }
            }
        } finally {
            if (opened) database.closeDatabase();
        }
    }

    public void addLookupKey(String contactKey) {
        boolean opened = openIfClosed();
        try {
            database.addContactKey(listName, contacts, contactKey);
        } finally {
            if (opened) database.closeDatabase();
        }
    }

    /**
     * Removes the contact when it is on the list, otherwise adds it.
     */
    public void toggleContact(String contactKey, long contactId) {
        boolean opened = openIfClosed();
        try {
            if (containsContact(contactId)) {
                database.removeContactKey(listName, contacts, contactKey, contactId);
            } else {
                database.addContactKey(listName, contacts, contactKey);
            }
        } finally {
            if (opened) database.closeDatabase();
        }
    }

    private boolean openIfClosed() {
        if (database.isDatabaseOpen()) return false;
        database.reopenWritable();
        return true;
    }
}

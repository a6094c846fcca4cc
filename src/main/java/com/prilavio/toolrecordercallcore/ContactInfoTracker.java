/*
 * Copies contact names onto recording entries whose phone numbers match the device's contacts.
 * updateContactNames first calls collectContactNames, which queries the contacts provider (on SDK
 * 18 and up, only contacts changed since the stored check time) and keeps each number whose
 * contact name differs from the entry's note. It then writes contact names or caller overrides
 * into the entries' notes and sends each name to the list host through applyContactName. A static
 * state value, guarded by a static lock, is shared by every instance.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.prilavio.toolrecordercallcore.device.DeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ContactInfoTracker {

    private final static Object lock = new Object();
    private HashMap<String, String> pendingNames = null;
    private Map<String, String> overrideNames;
    /**
     * Static, so one value is shared by all trackers; updateContactNames sets it to 1 before each
     * name push, and markUpdated moves 1 or 2 to 3.
     */
    private static int updateState;
    /**
     * Appended to the preference key, so trackers built with different suffixes keep separate
     * last-check times.
     */
    private String keySuffix;

    public ContactInfoTracker(String keySuffix) {
        this.keySuffix = keySuffix;
    }

    /**
     * True on SDK 18 and up, where the contacts provider offers CONTACT_LAST_UPDATED_TIMESTAMP;
     * this also decides whether the last-check time is read and written.
     */
    private boolean supportsContactQuery() {
        final int sdkVersion = DeviceInfo.getSdkVersion();
        if (sdkVersion >= 18) {
            return true;
        }
        return false;
    }

    public void setUpdateState(int newState) {
        synchronized (lock) {
            updateState = newState;
        }
    }

    /**
     * Only states 1 and 2 advance to 3; any other value is left as it is.
     */
    public void markUpdated() {
        synchronized (lock) {
            if (updateState == 1 || updateState == 2) {
                updateState = 3;
            }
        }
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * collectContactNames must run first, because it fills toUpdate and rebuilds pendingNames from
     * itemList, and both loops below read them.
     */
    public void updateContactNames(Context context, RecordingListFragment.RecordingListHost dataSource,
            List<RecordingEntry> itemList, Map<String, String> nameOverrides) {
        overrideNames = nameOverrides;
        HashMap<String, String> toUpdate = new HashMap<String, String>();
        collectContactNames(context, dataSource, toUpdate, itemList);

        // A caller override beats a contact name, but it is written only while the entry still
        // shows its bare number as display name; e.g. override {5551234: Bob} on an entry
        // displayed as 5551234 sets its note to Bob, while an entry displayed as Alice keeps its
        // note.
        for (final RecordingEntry item : itemList) {
            final String key = item.getPhoneNumber();
            if (toUpdate.containsKey(key)) {
                if (nameOverrides != null && nameOverrides.containsKey(key)) {
                    if (item.getDisplayName().equals(item.getPhoneNumber())) {
                        item.setNote(nameOverrides.get(key));
                    }
                } else {
                    item.setNote(toUpdate.get(key));
                }
            } else if (nameOverrides != null && nameOverrides.containsKey(key)) {
                if (item.getDisplayName().equals(item.getPhoneNumber())) {
                    item.setNote(nameOverrides.get(key));
                }
            }
        }
        // Each collected number is sent to the host with its contact name, and the shared state is
        // set to 1 before every push.
        if (!toUpdate.isEmpty()) {
            for (final Entry<String, String> entry : toUpdate.entrySet()) {
                setUpdateState(1);
                applyContactName(dataSource, entry.getKey(), entry.getValue());
            }
        }
        // Numbers whose entry note is empty and that got no contact name are sent with the number
        // itself as the name; only this push catches SQLiteException, which is logged and skipped.
        if (!pendingNames.isEmpty()) {
            for (final Entry<String, String> entry : pendingNames.entrySet()) {
                final String currentValue = entry.getValue();
                if (currentValue.equals("") && !toUpdate.containsKey(entry.getKey())) {
                    setUpdateState(1);
                    try {
                        applyContactName(dataSource, entry.getKey(),
                                !entry.getKey().equals("") ? entry.getKey() : "");
                    } catch (SQLiteException e) {
                        Log.e("RecordingAdapter", "Failed to update contact name", e);
                    }
                }
            }
        }
    }

    /**
     * Static so it can be called without a tracker; with a null host the name is only logged as
     * failed and not sent.
     */
    public static void applyContactName(RecordingListFragment.RecordingListHost dataSource, String number, String name) {
        if (dataSource != null) {
            dataSource.updateContactName(number, name);
        } else {
            AppLog.log("ContactInfoTracker", "Failed to update contact name dataSource = null");
        }
    }

    /**
     * Reads the stored check time, queries contacts, rebuilds pendingNames from itemList and fills
     * toUpdate; the cursor is closed on both non-null paths.
     */
    private void collectContactNames(Context context, RecordingListFragment.RecordingListHost dataSource,
            HashMap<String, String> toUpdate,
            List<RecordingEntry> itemList) {
        Long lastCheckTime = 0L;
        final long newCheckTime = System.currentTimeMillis();
        Cursor cursor = null;
        final Uri contactsUri = Phone.CONTENT_URI;
        String[] projection = {
                Phone.DISPLAY_NAME,
                Phone.NUMBER
        };
        // Incremental query: only rows with a phone number whose contact changed after the stored
        // time, which is 0 on the first run or after resetLastCheckTime.
        if (supportsContactQuery()) {
            synchronized (AppConfig.lock) {
                lastCheckTime = SettingsUtil.readLongPref(context.getApplicationContext(),
                        "lastContactsCheckTime" + keySuffix, Long.valueOf(0L));
            }
            final String selection = Phone.HAS_PHONE_NUMBER + " = 1 AND "
                    + Phone.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?";
            final String[] selectionArgs = new String[]{lastCheckTime + ""};
            cursor = context.getApplicationContext().getContentResolver()
                    .query(contactsUri, projection, selection, selectionArgs, null);
        } else {
            // Older SDKs cannot filter by update time, so each call reads the phone table again,
            // filtered by has_phone_number only above SDK 10.
            String selection = "";
            if (DeviceInfo.getSdkVersion() > 10) {
                selection = "has_phone_number = 1";
            }
            cursor = context.getApplicationContext().getContentResolver()
                    .query(contactsUri, projection, selection, null, null);
        }
        // Maps each entry's number to its note; the first entry per number wins, so later
        // duplicates with other notes are not compared.
        pendingNames = new HashMap<String, String>();
        for (final RecordingEntry item : itemList) {
            final String key = item.getPhoneNumber();
            if (!pendingNames.containsKey(key)) {
                final String value = item.getNote();
                pendingNames.put(key, value);
            }
        }
        // A null cursor skips matching, leaving toUpdate empty.
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                final int colName = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                final int colNumber = cursor.getColumnIndex(Phone.NUMBER);
                cursor.moveToFirst();
                do {
                    // Separators are stripped so a stored 555-123 4567 matches an entry number
                    // 5551234567; any other difference, such as a country prefix, still fails the
                    // exact key lookup.
                    final String number = PhoneNumberUtils.stripSeparators(cursor.getString(
                            colNumber));
                    final String name = cursor.getString(colName);
                    // A contact name is kept only when it is non-null and differs from the entry
                    // note; the first matching contact row per number is kept.
                    if (pendingNames.containsKey(number) && name != null && !name.equals(
                            pendingNames.get(number))) {
                        if (!toUpdate.containsKey(number)) {
                            toUpdate.put(number, name);
                        }
                    }
                } while (cursor.moveToNext());
                cursor.close();
                Log.d("ContactInfoTracker",
                        String.format("Contact in need for update: %d", toUpdate.size()));
            } else {
                cursor.close();
            }
        }
        // Saved even when the cursor was null or empty, so the next query starts from the time
        // this query began.
        saveLastCheckTime(context, newCheckTime);
    }

    /**
     * Only SDK 18 and up store the time, since only the incremental query reads it.
     */
    private void saveLastCheckTime(Context context, long timestamp) {
        if (supportsContactQuery()) {
            synchronized (AppConfig.lock) {
                SettingsUtil.writeLongPref(context.getApplicationContext(),
                        "lastContactsCheckTime" + keySuffix, Long.valueOf(timestamp));
            }
        }
    }

    /**
     * Storing 0 makes the next incremental query include every contact whose update timestamp is
     * above 0.
     */
    public void resetLastCheckTime(Context context) {
        saveLastCheckTime(context, 0L);
    }

    public void release() {

    }
}

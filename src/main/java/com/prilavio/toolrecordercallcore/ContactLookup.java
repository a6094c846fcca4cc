package com.prilavio.toolrecordercallcore;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers over the phone's contacts (ContactsContract). Lookups return "" (never null) when
 * nothing matches or the contacts permission is missing.
 */
public class ContactLookup {
    private static final String TAG = "ContactLookup";

    /** Request code of the contacts picker started by pickContact. */
    static final int PICK_CONTACT = 2;

    /**
     * The display name of the contact owning the number, or "". A match writes its lookup key
     * into lookupKeyOut and its contact id (decimal) into idOut.
     */
    public static String getContactName(Context context, String number, StringBuilder lookupKeyOut, StringBuilder idOut) {
        if (context == null || number == null || number.isEmpty() || !PermissionUtils.hasContactsPermission(context)) {
            return "";
        }

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.LOOKUP_KEY };
        Cursor c = query(context, uri, projection, null, null);
        if (c == null) return "";

        try {
            if (c.moveToFirst()) {
                String name = c.getString(1);
                lookupKeyOut.append(c.getString(2) != null ? c.getString(2) : "");
                idOut.append(c.getLong(0));
                return name != null ? name : "";
            }
        } finally {
            c.close();
        }
        return "";
    }

    /**
     * The name stored with a new recording for this number: the contact's display name or "".
     */
    public static String lookup(Context context, String number, int callType) {
        return getContactName(context, number, new StringBuilder(), new StringBuilder());
    }

    public static boolean isKnownContact(Context context, String number) {
        return !getLookupKey(context, number).isEmpty();
    }

    /**
     * The lookup key of the contact owning the number, or "".
     */
    public static String getLookupKey(Context context, String number) {
        StringBuilder lookupKey = new StringBuilder();
        getContactName(context, number, lookupKey, new StringBuilder());
        return lookupKey.toString();
    }

    /**
     * The lookup key of the contact with this id, or "".
     */
    public static String getLookupKeyById(Context context, String contactId) {
        if (context == null || contactId == null || !PermissionUtils.hasContactsPermission(context)) return "";

        Cursor c = query(context, ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts.LOOKUP_KEY },
                ContactsContract.Contacts._ID + "=?", new String[] { contactId });
        if (c == null) return "";

        try {
            if (c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        } finally {
            c.close();
        }
        return "";
    }

    /**
     * The contact with this lookup key, or null. Its contact id is written into idOut.
     */
    public static ContactInfo getContactInfo(Context context, String lookupKey, StringBuilder idOut) {
        if (context == null || lookupKey == null || lookupKey.isEmpty() || !PermissionUtils.hasContactsPermission(context)) {
            return null;
        }

        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        Cursor c = query(context, uri, new String[] { ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY }, null, null);
        if (c == null) return null;

        long id;
        String name;
        String currentKey;
        try {
            if (!c.moveToFirst()) return null;
            id = c.getLong(0);
            name = c.getString(1);
            currentKey = c.getString(2);
        } finally {
            c.close();
        }

        idOut.append(id);

        String number = getPhoneNumber(context, lookupKey);
        StringBuilder formatted = new StringBuilder();
        if (!number.isEmpty()) {
            normalizeNumber(context, number, formatted, null);
        }
        return new ContactInfo(id, currentKey != null ? currentKey : lookupKey, name,
                number, formatted.length() > 0 ? formatted.toString() : number);
    }

    /**
     * The first phone number of the contact with this lookup key, or "".
     */
    public static String getPhoneNumber(Context context, String lookupKey) {
        ArrayList<String> numbers = getContactNumbers(context, lookupKey, false);
        return numbers.isEmpty() ? "" : numbers.get(0);
    }

    /**
     * Every phone number of the contact with this lookup key, as stored or, with normalized, in
     * E.164 form where the provider has one.
     */
    public static ArrayList<String> getContactNumbers(Context context, String lookupKey, boolean normalized) {
        ArrayList<String> numbers = new ArrayList<String>();
        if (context == null || lookupKey == null || lookupKey.isEmpty() || !PermissionUtils.hasContactsPermission(context)) {
            return numbers;
        }

        Cursor c = query(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER },
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + "=?", new String[] { lookupKey });
        if (c == null) return numbers;

        try {
            while (c.moveToNext()) {
                String number = c.getString(0);
                if (normalized && c.getString(1) != null) {
                    number = c.getString(1);
                }
                if (number != null && !numbers.contains(number)) {
                    numbers.add(number);
                }
            }
        } finally {
            c.close();
        }
        return numbers;
    }

    /**
     * The number in E.164 form, or the digits-only form when it cannot be parsed for the country.
     * The number formatted for display is appended to formattedOut. A null countryIso means the
     * network's, then the SIM's, then the locale's country.
     */
    public static String normalizeNumber(Context context, String number, StringBuilder formattedOut, String countryIso) {
        if (number == null) return "";

        if (countryIso == null) {
            countryIso = getCountryIso(context);
        }

        String formatted = PhoneNumberUtils.formatNumber(number, countryIso);
        if (formatted != null && formattedOut != null) {
            formattedOut.append(formatted);
        }

        String e164 = PhoneNumberUtils.formatNumberToE164(number, countryIso);
        if (e164 != null) return e164;

        String digits = PhoneNumberUtils.normalizeNumber(number);
        return digits != null ? digits : "";
    }

    /**
     * Opens the contacts picker. The picked contact comes back to the fragment when one is given,
     * otherwise to the activity, with request code PICK_CONTACT.
     */
    public static void pickContact(Activity activity, Fragment fragment) {
        Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        try {
            if (fragment != null) {
                fragment.startActivityForResult(pick, PICK_CONTACT);
            } else {
                activity.startActivityForResult(pick, PICK_CONTACT);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to open the contacts picker", e);
        }
    }

    /**
     * Opens the contact set (ContactSetPopActivity) to choose a contact or type a name for the
     * recording. The result comes back with requestCode to the fragment when one is given,
     * otherwise to the activity, and goes to handleActivityResult.
     */
    public static void openContactSet(Activity activity, Fragment fragment, RecordingEntry recording, int selectionMode, int requestCode) {
        if (activity == null || recording == null) return;

        RecordingListFragment.setSelectedRecording(recording);

        Intent intent = new Intent(activity, ContactSetPopActivity.class);
        intent.putExtra("selection_mode", selectionMode);
        intent.putExtra("recording_id", recording.getRecordingId());
        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to open the contact set", e);
        }
    }

    /**
     * From the recording list: the contact set when it holds contacts, otherwise straight to the
     * contacts picker.
     */
    public static void editContact(Activity activity, RecordingListFragment fragment, RecordingEntry recording, AutosaveChooser contactSet, int requestCode) {
        if (contactSet == null || contactSet.getContacts().isEmpty()) {
            RecordingListFragment.setSelectedRecording(recording);
            Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            try {
                if (fragment != null) {
                    fragment.startActivityForResult(pick, requestCode);
                } else {
                    activity.startActivityForResult(pick, requestCode);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to open the contacts picker", e);
            }
            return;
        }
        openContactSet(activity, fragment, recording, ContactSetFragment.mode, requestCode);
    }

    /**
     * Results for the recording: a chosen contact (extra "contact_id", or a contacts-picker URI) is
     * linked through the saver; "result" 15 means a typed name, which is stored as the comment
     * subject. Request code 100 (new contact) needs nothing here: the screen re-reads on resume.
     */
    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data,
                                            RecordingEntry recording, RecordingSaver saver) {
        if (resultCode != Activity.RESULT_OK || data == null || recording == null || requestCode == 100) return;

        if (data.getIntExtra("result", 0) == 15) {
            RecordingsManager db = new RecordingsManager(activity);
            try {
                db.reopenWritable();
                db.updateCommentSubject(recording.getRecordingId(), recording.getLookupKey());
            } finally {
                db.closeDatabase();
            }
            if (saver != null) saver.sendRefreshBroadcast();
            return;
        }

        long contactId = data.getLongExtra("contact_id", -1L);
        if (contactId < 0 && data.getData() != null) {
            contactId = getContactId(activity, data.getData());
        }

        if (contactId > 0 && saver != null) {
            saver.confirmLink(activity, contactId, recording.getRecordingId());
        }
    }

    /**
     * The contact id behind a contacts-picker result URI, or -1.
     */
    static long getContactId(Context context, Uri contactUri) {
        Cursor c = query(context, contactUri, new String[] { ContactsContract.Contacts._ID }, null, null);
        if (c == null) return -1L;
        try {
            return c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            c.close();
        }
    }

    private static String getCountryIso(Context context) {
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String iso = tm.getNetworkCountryIso();
                if (iso == null || iso.isEmpty()) iso = tm.getSimCountryIso();
                if (iso != null && !iso.isEmpty()) return iso.toUpperCase(Locale.US);
            }
        }
        return Locale.getDefault().getCountry();
    }

    private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] args) {
        try {
            ContentResolver resolver = context.getContentResolver();
            return resolver.query(uri, projection, selection, args, null);
        } catch (Exception e) {
            Log.e(TAG, "Contacts query failed", e);
            return null;
        }
    }
}

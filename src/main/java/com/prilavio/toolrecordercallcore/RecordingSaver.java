package com.prilavio.toolrecordercallcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.cloud.SyncService;

/**
 * Links a chosen contact to a recording: asks whether to save the recording too (unless the
 * answer is remembered in "save_when_set_contact": "1" save and link, "2" link only), and does
 * the link itself for SyncService.
 */
public class RecordingSaver {
    final Context context;

    public RecordingSaver(Context context) {
        this.context = context;
    }

    /**
     * The link runs in SyncService (action 10), which calls linkContact.
     */
    void confirmLink(Activity activity, long contactId, int recordingId) {
        String remembered = PreferenceManager.getDefaultSharedPreferences(context).getString("save_when_set_contact", "0");

        if (remembered.equals("1")) {
            UtilsIntentService.saveRecordingToDatabase(context, null, recordingId);
            sendRefreshBroadcast();
            SyncService.startContactUpdate(context, contactId, recordingId);
        } else if (remembered.equals("2")) {
            SyncService.startContactUpdate(context, contactId, recordingId);
        } else {
            MutableDialog dialog = new MutableDialog(activity);
            dialog.setTitle(R.string.save);
            dialog.setMessage(activity.getString(R.string.save_this_recording));
            dialog.setMuteText(activity.getString(R.string.remember_my_decision));
            dialog.setOkButton(activity.getString(R.string.yes), new SyncContactClickListener(this, dialog, recordingId, contactId));
            dialog.setCancelButton(activity.getString(R.string.no), new SyncClickListener(this, dialog, contactId, recordingId));
            dialog.show();
        }
    }

    void sendRefreshBroadcast() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.solsalia.broadcast.refresh_recording_list"));
    }

    /**
     * The recording takes the contact's first phone number and display name. A contact that is
     * gone or has no number changes nothing.
     */
    public void linkContact(long contactId, int recordingId) {
        String lookupKey = ContactLookup.getLookupKeyById(context, String.valueOf(contactId));
        if (lookupKey.isEmpty()) return;

        String number = ContactLookup.getPhoneNumber(context, lookupKey);
        if (number.isEmpty()) return;

        StringBuilder id = new StringBuilder();
        ContactInfo info = ContactLookup.getContactInfo(context, lookupKey, id);
        String name = info != null && info.getName() != null ? info.getName() : "";

        RecordingsManager db = new RecordingsManager(context);
        try {
            db.reopenWritable();
            db.setPhoneAndContact(recordingId, number, name);
        } finally {
            db.closeDatabase();
        }
    }

    public void unlinkContact(int recordingId) {
        RecordingsManager db = new RecordingsManager(context);
        try {
            db.reopenWritable();
            db.clearContactInfo(recordingId);
        } finally {
            db.closeDatabase();
        }
    }
}

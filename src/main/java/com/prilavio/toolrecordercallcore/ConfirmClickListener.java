package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.preference.PreferenceManager;

import com.prilavio.toolrecordercall.R;

/**
 * Yes button of RecordingDetailsActivity.showConfirmDialog: makes the change the message asked
 * about. "Don't record" adds the contact to the ignore list (default_mode "0") or removes it from
 * the record list; the autosave messages add or remove it on the autosave list; the overlay
 * message opens the system's "appear on top" setting.
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {
    final RecordingDetailsActivity activity;
    final int message;
    final String contactKey;
    final long contactId;

    ConfirmClickListener(RecordingDetailsActivity activity, int message, String contactKey, long contactId) {
        this.activity = activity;
        this.message = message;
        this.contactKey = contactKey;
        this.contactId = contactId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (message == R.string.enable_alerts_appear_on_top_permission) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            SettingsUtil.startActivityOrLog(activity, intent, "RecDetailsActivity");
            return;
        }

        String list;
        if (message == R.string.are_you_sure_dont_record_contact) {
            String mode = PreferenceManager.getDefaultSharedPreferences(activity).getString("default_mode", "0");
            list = mode.equals("0") ? "contacts_to_ignore" : "contacts_to_record";
        } else {
            list = "contacts_to_autosave";
        }

        AutosaveChooser.create(activity, list, activity.database).toggleContact(contactKey, contactId);
        activity.refreshRecording();
    }
}

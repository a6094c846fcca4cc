/*
 * Handles taps on the recording-details menu list by comparing the tapped item's text with
 * localized strings, then calls the matching RecordingDetailsActivity action. Most branches read
 * the activity's fields directly, such as recording, contactKey, contactId, database and
 * cloudClient, so those must be set before the list is shown. Most labels are matched with
 * equalsIgnoreCase, but the call, autosave and pro-only labels are matched with contains, so the
 * order of the checks decides which branch a label reaches.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.contact.ContactAlertDialog;

class RecordingDetailsItemClickListener implements AdapterView.OnItemClickListener {
    final RecordingDetailsActivity activity;
    final ListView listView;

    RecordingDetailsItemClickListener(RecordingDetailsActivity activity, ListView ls) {
        this.activity = activity;
        listView = ls;
    }

    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // While the countdown is active, any tap cancels the new-call notification and sets
        // finishedLoading before the action runs.
        if (activity.countDown) {
            RecordingNotification notification = RecordingNotification.getInstance(activity.getApplicationContext());
            notification.cancelNewCallNotification();
            activity.finishedLoading = true;
        }
        // The item's toString text is the label compared against every string below.
        String selected = listView.getItemAtPosition(position).toString();
        if (selected.equalsIgnoreCase(activity.res2.getString(R.string.app_name))) {
            Intent intent = new Intent(RecordingDetailsActivity.current, AppConfig.getEnvironment().getMainActivityClass());
            activity.backToMain = true;
            SettingsUtil.startActivityOrLog((Context) activity, intent, "RecDetailsActivity");
        } else {
            if (selected.equalsIgnoreCase(activity.res2.getString(R.string.rec_detail_play))) {
                // Uses the built-in player unless the external_player preference is true.
                activity.playRecording(!activity.prefs.getBoolean("external_player", false));
                return;
            }
            if (selected.equalsIgnoreCase(activity.res2.getString(R.string.delete))) {
                activity.confirmDelete();
                activity.backToMain = true;
                return;
            }
            if (selected.equalsIgnoreCase(activity.res2.getString(R.string.share))) {
                activity.shareRecording(activity.recordingId);
                return;
            }
            if (selected.equalsIgnoreCase(activity.res2.getString(R.string.save))) {
                // With no cloud client, or one that is neither connected nor syncing, the
                // recording is saved locally. An outgoing recording also gets cloud location 9 and
                // a full sync request. With an active client, the save-to-cloud dialog appears
                // unless auto-save to cloud is on, in which case processing starts.
                if (activity.cloudClient == null || (!activity.cloudClient.isConnected() && !activity.cloudClient.isSyncing())) {
                    activity.exitWithSave();
                    boolean isOutgoing = activity.recording.isOutgoing();
                    if (isOutgoing) {
                        activity.database.reopenWritable();
                        activity.database.setCloudLocation(activity.recording, 9);
                        activity.database.requestSyncAll();
                        activity.database.closeDatabase();
                    }
                } else if (!AppConfig.isAutoSaveToCloud(activity.getBaseContext())) {
                    activity.showSaveToCloudDialog();
                } else {
                    activity.showProcessing();
                }
            } else if (selected.equalsIgnoreCase(activity.res2.getString(R.string.rec_detail_offline))) {
                // With the permissions for the client's type, the refresh runs through the
                // mobile-data check; otherwise those permissions are requested.
                if (PermissionUtils.hasPermissionsForGroup((Context) activity, activity.cloudClient.getType())) {
                    activity.taskRunner.checkMobileDataAndRun(new ServiceRefreshRunnable(this));
                    return;
                }
                PermissionUtils.requestPermissionsForType(activity, activity.cloudClient.getType());
            } else if (selected.equalsIgnoreCase(activity.res2.getString(R.string.rec_detail_change_contact))
                    || selected.equalsIgnoreCase(activity.res2.getString(R.string.rec_detail_set_contact))) {
                // The change-contact and set-contact labels lead to the same contact picker.
                ContactLookup.openContactSet(activity, null, activity.recording, ContactSetFragment.mode, 0);
            } else if (selected.equalsIgnoreCase(activity.res2.getString(R.string.rec_detail_remove_contact))) {
                activity.requestSync();
            } else if (selected.equalsIgnoreCase(activity.res2.getString(R.string.spam_list_add))) {
                // With overlay permission the contact dialog opens directly. Otherwise a confirm
                // dialog about that permission is shown.
                if (AlertsPreference.canDrawOverlays(activity)) {
                    ContactAlertDialog alertDialog = new ContactAlertDialog();
                    alertDialog.setListener(activity);
                    Bundle args = new Bundle();
                    // A contact name is passed only when it differs from the phone number. Without
                    // a recording, no dialog is shown.
                    if (activity.recording != null) {
                        activity.recording.resolveNameQuietly(activity);
                        String name = activity.recording.getDisplayName();
                        if (name != null && !name.equals(activity.recording.getPhoneNumber())) {
                            args.putString("contact_name", name);
                        }
                        args.putString("phone_number", activity.recording.getPhoneNumber());
                        alertDialog.setArguments(args);
                        alertDialog.show(activity.getFragmentManager(), "filter_contact");
                        return;
                    }
                    return;
                }
                activity.showConfirmDialogWithButton(R.string.enable_alerts_appear_on_top_permission,
                        activity.contactKey, activity.contactId, R.string.ok);
            } else if (selected.equalsIgnoreCase(activity.res2.getString(R.string.spam_list_remove))) {
                // Updates the entry, then rebuilds the menu so the list shows the matching label.
                activity.updateContactEntry(false);
                activity.refreshMenu();
            } else if (selected.equalsIgnoreCase(activity.res2.getString(R.string.rec_detail_edit_comment))) {
                activity.openComments(activity.recordingId);
            } else if (selected.equalsIgnoreCase(activity.res2.getString(R.string.callsHistory))) {
                // History opens only for a real phone number, with that number passed as the
                // filter extra.
                if (!activity.isNotPhoneNumber()) {
                    Intent intent2 = new Intent((Context) activity, AppConfig.getEnvironment().getHistoryActivityClass());
                    intent2.setAction("history");
                    intent2.putExtra("phone-number", activity.recording.getPhoneNumber());
                    SettingsUtil.startActivityOrLog((Context) activity, intent2, "RecDetailsActivity");
                }
            } else if (selected.contains(String.format("%s -", activity.res2.getString(R.string.rec_detail_call)))) {
                activity.dialNumber();
                activity.backToMain = true;
            } else if (selected.equalsIgnoreCase(activity.res2.getString(R.string.rec_detail_contact_card))) {
                // The name is resolved before the contact card opens.
                activity.recording.resolveNameQuietly(activity);
                activity.viewContact();
            } else if (selected.equalsIgnoreCase(activity.res2.getString(R.string.rec_detail_add_contact_card))) {
                activity.addContact();
            } else if (selected.equalsIgnoreCase(activity.res2.getString(R.string.rec_detail_remove_from_ignore_list))
                    || selected.equalsIgnoreCase(activity.res2.getString(R.string.rec_detail_ignore_list))) {
                // Both ignore-list labels call the same toggle with the contact key.
                activity.toggleIgnoreList(activity.contactKey);
            } else if (selected.contains(activity.res2.getString(R.string.rec_detail_remove_from_autosave_list))
                    || selected.contains(activity.res2.getString(R.string.rec_detail_autosave_list))) {
                // DONE applies the settings. Both SHOULD_ASK results ask the user first, and any
                // other result does nothing.
                if (AppConfig.shouldShowAutoSavePrompt(activity)) {
                    switch (AutosaveChooser.applyListChange(activity, activity.database, "contacts_to_autosave",
                            activity.contactKey, activity.contactId)) {
                        case DONE:
                            activity.refreshRecording();
                            return;
                        case SHOULD_ASK_REMOVE:
                            activity.showConfirmDialog(R.string.are_you_sure_dont_save_contact,
                                    activity.contactKey, activity.contactId);
                            return;
                        case SHOULD_ASK_ADD:
                            activity.showConfirmDialog(R.string.are_you_sure_save_contact,
                                    activity.contactKey, activity.contactId);
                            return;
                        default:
                            return;
                    }
                } else {
                    // When shouldShowAutoSavePrompt is false, the store redirect dialog is shown
                    // instead of changing the list.
                    AppConfig.showDialogFromResource(RecordingDetailsActivity.getInstance(),
                            R.string.redirect_to_google_play,
                            AppConfig.getEnvironment().getPlayStoreUrl());
                }
            } else if (selected.contains("(" + activity.res2.getString(R.string.only_in_pro) + ")")) {
                AppConfig.showDialogFromResource(RecordingDetailsActivity.getInstance(),
                        R.string.redirect_to_google_play,
                        AppConfig.getEnvironment().getPlayStoreUrl());
            } else if (selected.equalsIgnoreCase(
                    activity.res2.getString(activity.mapCloudStringRes(R.string.rec_detail_dropbox_upload)))) {
                activity.showProcessing();
            }
        }
    }
}

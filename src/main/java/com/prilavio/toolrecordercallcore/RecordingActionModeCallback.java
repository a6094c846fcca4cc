/*
 * Drives the contextual action bar for multi-selection in RecordingListFragment.
 * onCreateActionMode builds the menu, onPrepareActionMode re-syncs item visibility with the
 * fragment's upload state, and onActionItemClicked routes item ids to delete, share, save or
 * upload, download and select-all. Delete and save first show a confirmation: a MutableDialog with
 * a checkbox when cloud sync applies, or an AlertDialog otherwise, and its buttons call back into
 * this class or the fragment. Every action reads the fragment's selection, listener and flags, and
 * onDestroyActionMode clears the selection and refreshes the list.
 */
package com.prilavio.toolrecordercallcore;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;

// Listen to action bar actions
class RecordingActionModeCallback implements ActionMode.Callback {

    /**
     * Fragment whose selection, listener, icons and state flags every callback reads; the helper
     * listeners and runnables reach the fragment through this field.
     */
    final RecordingListFragment fragment;

    RecordingActionModeCallback(RecordingListFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * With cloud on and synced recordings in the selection, a MutableDialog offers a local-only
     * checkbox. Otherwise a plain AlertDialog deletes with DeleteConfirmListener(false).
     */
    public void showDeleteConfirmation() {
        // The builder is created and set non-cancelable before branching, but only the
        // plain-dialog branch shows it; the cloud branch builds a MutableDialog instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                fragment.getActivity());
        String msgVersion = String
                .format(fragment.getResources().getString(
                        R.string.are_you_sure_del_all_selected_recordings));
        builder.setCancelable(false);
        // The checkbox dialog is used only when sync is on and at least one selected recording is
        // synced.
        if (fragment.listener.isSyncEnabled()
                && fragment.selection.hasSyncedRecordings()) {
            int cloudType = fragment.listener.getFilterType();

            // A filter type of 0 picks the Dropbox wording and 1 picks the Drive wording; any
            // other value keeps the generic message set above.
            switch (cloudType) {
                case 0:
                    msgVersion = String
                            .format(fragment.getResources().getString(
                                    R.string.are_you_sure_del_all_selected_recordings_dropbox));
                    break;
                case 1:
                    msgVersion = String
                            .format(fragment.getResources().getString(
                                    R.string.are_you_sure_del_all_selected_recordings_gdrive));
                    break;
            }
            MutableDialog messageDialog = new MutableDialog(fragment.getActivity());
            messageDialog.setTitle(R.string.delete);
            messageDialog.setMessage((CharSequence) msgVersion);
            messageDialog.setMuteTextRes(R.string.local_only);
            // OK goes to DeleteLocalConfirmListener, which receives the dialog itself along with
            // this callback; cancel goes to DeleteCancelListener.
            messageDialog.setOkButton(fragment.getResources().getString(
                    R.string.yes),
                    new DeleteLocalConfirmListener(this, messageDialog));
            messageDialog.setCancelButton(fragment.getResources().getString(
                    R.string.cancel), new DeleteCancelListener(this));
            messageDialog.show();

        } else {
            String msgLocalOnly = String
                    .format(fragment.getResources().getString(
                            R.string.are_you_sure_del_all_selected_recordings));

            // Without synced recordings in play, yes calls the fragment's DeleteConfirmListener
            // with false, and cancel only refreshes the action mode.
            builder.setNeutralButton(
                    fragment.getResources().getString(R.string.yes),
                    fragment.new DeleteConfirmListener(false));
            builder.setNegativeButton(
                    fragment.getResources().getString(R.string.cancel),
                    new ActionDeleteCancelListener(this));
            builder.setMessage(msgLocalOnly);
            builder.create().show();
        }
    }

    public void startDownloadAll() {
        // The download starts through the settings helper's checkMobileDataAndRun with a
        // StartDownloadAllCallback, rather than directly.
        fragment.settingsHelper.checkMobileDataAndRun(new StartDownloadAllCallback(this));
    }

    public void shareSelected() {
        // Share after a short delay
        Handler handler = new Handler();
        // new Handler() binds to the calling thread's looper, and ShareTextRunnable runs 100 ms
        // later; it reads the selection at that moment, not when it is posted.
        handler.postDelayed(new ShareTextRunnable(this), 100);
    }

    // Actions like share and delete
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The store URL is read once for the limit messages; when it is null, the Play redirect
        // line is left out.
        String storeUrl = AppConfig.getEnvironment().getStoreUrl();
        // Item ids match those added in onCreateActionMode: 0 delete, 1 share, 2 save or restore,
        // 3 cloud upload, 4 offline download, 5 select all.
        switch (item.getItemId()) {
            case 0:
                showDeleteConfirmation();
                break;
            case 1:
                // When shouldShowAutoSavePrompt is true, sharing skips the limit check. Otherwise
                // more than 5 selected shows the limit alert (for example, 6 selected gives the
                // message with 5 filled in), and 5 or fewer shares directly.
                if (AppConfig.shouldShowAutoSavePrompt(fragment.getActivity())) {
                    shareSelected();
                } else if (fragment.selection.getSelectedCount() > 5) {
                    String msg = String.format(fragment.getResources()
                            .getString(R.string.multiselect_share_limit_msg),
                            5);
                    // The redirect line is appended only when a store URL exists, and the same URL
                    // is then passed to the alert.
                    msg += (storeUrl != null) ? ("\n" + fragment.getResources()
                            .getString(R.string.redirect_to_google_play)) : "";

                    AppConfig.showAlertDialog(fragment.getActivity(), msg,
                            AppConfig.getEnvironment().getStoreUrl());
                } else {
                    shareSelected();
                }
                break;
            case 2:
            case 3:
                // Save and upload follow the same limit rule as share, and pass the item id so
                // showSaveConfirmation knows which of the two was tapped.
                if (AppConfig.shouldShowAutoSavePrompt(fragment.getActivity())) {
                    showSaveConfirmation(item.getItemId());
                } else if (fragment.selection.getSelectedCount() > 5) {
                    String msg = String.format(fragment.getResources()
                            .getString(R.string.multiselect_save_limit_msg),
                            5);
                    msg += (storeUrl != null) ? ("\n" + fragment.getResources()
                            .getString(R.string.redirect_to_google_play)) : "";
                    AppConfig.showAlertDialog(fragment.getActivity(), msg,
                            AppConfig.getEnvironment().getStoreUrl());
                } else {
                    showSaveConfirmation(item.getItemId());
                }
                break;
            case 4:
                // Download All option
                if (fragment.selection.getSelectedCount() > 5) {
                    String msg = String.format(fragment.getResources()
                            .getString(R.string.multiselect_download_limit_msg),
                            5);
                    AppConfig.showAlertDialog(fragment.getActivity(), msg, null);
                } else {
                    startDownloadAll();
                }
                break;
            case 5:
                // After the whole selection is marked, the list is refreshed with both flags true.
                fragment.selection.selectAll();
                fragment.refreshList(true, true);
                break;
            default:
                break;
        }
        // Returning true for every id, unknown ones included, reports the click as handled.
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The custom title view is inflated, and its title TextView is kept on the fragment as
        // selectedCountView until onDestroyActionMode sets it back to null.
        View customNav = fragment.getLayoutInflater(null).inflate(R.layout.action_mode, null);
        fragment.selectedCountView = (TextView) customNav.findViewById(android.support.design.R.id.title);
        mode.setCustomView(customNav);

        Resources r = fragment.getResources();
        PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        // Clearing first means each creation rebuilds every item from scratch.
        menu.clear();
        if (menu.size() > 0) {
            return true;
        }
        // The upload label uses the Drive text only when a cloud service exists and its type is 1;
        // a null service or any other type falls back to the Dropbox label.
        int cloudLabelRes;
        if (fragment.listener.getCloudService() != null
                && fragment.listener.getCloudService().getType() == 1) {
            cloudLabelRes = R.string.rec_detail_gdrive_upload;
        } else {
            cloudLabelRes = R.string.rec_detail_dropbox_upload;
        }
        // Recording type 3 gets a reduced menu: delete, plus restore under id 2 (visible only in
        // SAVE state), in place of save, upload, share and offline. All other types get the full
        // set, with show-as-action flag 1 meaning show if room.
        if (fragment.recordingType != 3) {
            // All items use order 0, so menu indexes follow the add order: index 1 is save, 2 is
            // upload and 4 is offline. onPrepareActionMode depends on these indexes, so reordering
            // the adds breaks it.
            android.support.v4.view.MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, r
                    .getString(R.string.delete)).setIcon(fragment.deleteIconRes), 1);
            // Save and upload are both added, but uploadState makes at most one of them visible:
            // SAVE shows save, CLOUD shows upload, and any other state hides both.
            android.support.v4.view.MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, r
                    .getString(R.string.save))
                    .setIcon(fragment.saveIconRes)
                    .setVisible(
                            fragment.uploadState == RecordingListFragment.UploadState.SAVE), 1);
            android.support.v4.view.MenuItemCompat.setShowAsAction(menu
                    .add(0, 3, 0, r.getString(cloudLabelRes))
                    .setIcon(fragment.cloudSaveIconRes)
                    .setVisible(
                            fragment.uploadState == RecordingListFragment.UploadState.CLOUD), 1);
            android.support.v4.view.MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, r
                    .getString(R.string.share))
                    .setIcon(fragment.shareIconRes), 1);
            android.support.v4.view.MenuItemCompat.setShowAsAction(menu.add(0, 4, 0, r
                    .getString(R.string.rec_detail_offline))
                    .setVisible(fragment.showSyncMessage), 1);
        } else {
            android.support.v4.view.MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, r
                    .getString(R.string.delete)).setIcon(fragment.deleteIconRes), 1);
            android.support.v4.view.MenuItemCompat.setShowAsAction(menu
                    .add(0, 2, 0, r.getString(R.string.restore))
                    .setVisible(
                            fragment.uploadState == RecordingListFragment.UploadState.SAVE), 0);
        }
        // Select all is added last in every menu, so it sits at index 5 in the full menu and at
        // index 2 in the type-3 menu.
        android.support.v4.view.MenuItemCompat.setShowAsAction(menu.add(0, 5, 0, r
                .getString(R.string.select_all)), 8);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The selection is cleared before refreshList, so the refresh sees an empty selection.
        fragment.selectedCountView = null;
        fragment.selection.clear();
        fragment.refreshList(true, true);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // This is skipped for type 3, whose menu holds only three items, so getItem(4) would be
        // out of range there; the size check guards a menu that is still empty.
        if (menu.size() > 0
                && fragment.recordingType != 3) {
            menu.getItem(1).setVisible(
                    fragment.uploadState == RecordingListFragment.UploadState.SAVE);
            menu.getItem(2).setVisible(
                    fragment.uploadState == RecordingListFragment.UploadState.CLOUD);
            menu.getItem(4).setVisible(fragment.showSyncMessage);
        }
        return true;
    }

    /**
     * Id 2 saves and id 3 uploads to the cloud. With cloud on and id 2, a MutableDialog checkbox
     * offers saving to the cloud too, with Dropbox text for type 0 and Drive text for any other
     * type. Otherwise an AlertDialog uses CancelDialogListener(id == 3).
     */
    public void showSaveConfirmation(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                fragment.getActivity());
        String msgVersion = String
                .format(fragment.getResources().getString(
                        R.string.are_you_sure_save_all_selected_recordings));
        builder.setCancelable(false);
        // The checkbox dialog is used only for a plain save (id 2) with sync on; an upload (id 3),
        // or sync being off, falls through to the AlertDialog.
        if (fragment.listener.isSyncEnabled()
                && id != 3) {
            MutableDialog messageDialog = new MutableDialog(
                    fragment.getActivity(), true);
            messageDialog.setTitle(R.string.save);
            messageDialog.setMessage(msgVersion);
            int cloudType = fragment.listener.getFilterType();
            // Type 0 shows the Dropbox checkbox text; any other type, not just 1, shows the Drive
            // text.
            if (cloudType == 0) {
                messageDialog.setMuteTextRes(R.string.save_to_dropbox_too);
            } else {
                messageDialog.setMuteTextRes(R.string.save_to_gdrive_too);
            }
            // Only an OK button is set on this dialog. SaveConfirmClickListener receives the
            // dialog so that its runnable can close it and read the checkbox.
            messageDialog.setOkButtonRes(R.string.save, new SaveConfirmClickListener(this, messageDialog));

            messageDialog.show();
        } else {
            // Yes calls the fragment's CancelDialogListener with true for an upload and false for
            // a save; cancel only refreshes the action mode.
            builder.setNeutralButton(
                    fragment.getResources().getString(R.string.yes),
                    fragment.new CancelDialogListener(id == 3));
            builder.setNegativeButton(
                    fragment.getResources().getString(R.string.cancel),
                    new ActionDialogCancelListener(this));
            // Only an upload swaps in the cloud-only wording, Dropbox for type 0 and Drive for
            // type 1; a save, or any other type, keeps the generic text.
            if (id == 3) {
                int cloudType = fragment.listener.getFilterType();

                switch (cloudType) {
                    case 0:
                        msgVersion = String
                                .format(fragment
                                        .getResources()
                                        .getString(
                                                R.string.are_you_sure_save_all_selected_recordings_only_dropbox));
                        break;
                    case 1:
                        msgVersion = String
                                .format(fragment
                                        .getResources()
                                        .getString(
                                                R.string.are_you_sure_save_all_selected_recordings_only_gdrive));
                        break;
                }
            }
            builder.setMessage(msgVersion);
            builder.create().show();
        }
    }
}

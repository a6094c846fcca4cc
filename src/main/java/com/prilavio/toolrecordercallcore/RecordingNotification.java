/*
 * Keeps a single shared notifier for the recording status notification (id 1234) and the new-call
 * notification (id 1235). Call events set the static recordingActive flag: going offhook or
 * showRecording builds the status notification through updateRecordingState, updateIfRecording and
 * showRecordingNotification, which hands it to the running recorder service or posts it directly.
 * onCallIdle removes the status notification and, when showRecording had set pendingNotify and the
 * recorder is not busy, builds the new-call notification for the latest inbox recording, with
 * actions for adding notes and, in the pro build, for saving. Every cancelNotification call also
 * takes the recorder service out of the foreground, and notificationState tracks which kind of
 * notification was last built.
 */
package com.prilavio.toolrecordercallcore;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;

public class RecordingNotification {
    /**
     * Fetched in init and fetched again by postNotification before each post.
     */
    NotificationManager notificationManager;
    /**
     * Static, so it is shared by every caller; set on offhook and by showRecording, cleared on
     * idle and when the service is created.
     */
    public static boolean recordingActive = false;
    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static RecordingNotification instance = null;

    private Context context = null;
    private SharedPreferences preferences;
    private RecordingsManager helper = null;
    private Resources resources = null;
    /**
     * Set to EMPTY by every cancel, ICON_TEXT while building the new-call notification, and
     * RECORDING or NOT_RECORDING after the status notification is built.
     */
    private NotificationState notificationState = NotificationState.EMPTY;
    /**
     * Cleared by onCallIdle and onServiceCreated whether or not a notification was shown.
     */
    public boolean pendingNotify = false;


    public enum NotificationState {
        EMPTY, ICON_ONGOING, ICON_TEXT, ICON_TEXT_ONGOING, RECORDING, NOT_RECORDING
    }

    private RecordingNotification(Context context) {
        init(context);
    }

    /**
     * Only the context from the first call is kept; later contexts are ignored unless init is
     * called again.
     */
    public static synchronized RecordingNotification getInstance(Context context) {
        if (instance == null) {
            instance = new RecordingNotification(
                    context);
        }
        return instance;
    }

    /**
     * Always builds the status variant with showRecording false, so pending alone decides
     * recording or waiting.
     */
    private void restartRecordingNotification(boolean pending) {
            showRecordingNotification(false, pending);
    }

    /**
     * Matches the configured recording service class name against each running service the system
     * reports.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AppConfig.getEnvironment().getRecordingServiceClass().getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebinds the preferences, the recordings helper and the notification manager to the given
     * context; public so the singleton can be rebound later.
     */
    public void init(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.helper = new RecordingsManager(this.context);

        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    /**
     * Does nothing unless the recording service runs; a missing "newcall_status_notification"
     * setting counts as false here, which removes the new-call notification.
     */
    public void updateCallStatus() {
        if (!isServiceRunning())
            return;

        if (preferences.getBoolean("newcall_status_notification", false)) {
        } else  {
            cancelNotification(1235);
        }
    }

    /**
     * Sets the flag before updating so updateIfRecording builds the status notification rather
     * than returning.
     */
    public void onCallOffhook() {
        recordingActive = true;
        updateRecordingState(false);
    }

    /**
     * After removing the new-call notification, the status notification is rebuilt only while a
     * recording is active.
     */
    public void refreshRecordingNotification() {
        cancelNotification(1235);
        if (recordingActive)
            updateRecordingState(false);
    }

    public void refreshNotification() {
        updateRecordingState(false);
    }

    /**
     * pendingNotify makes onCallIdle post the new-call notification later, once the
     * recorder is no longer busy.
     */
    public void showRecording() {
        // Passing true makes the status notification show the recording state instead of the
        // record button.
        recordingActive = true;
        pendingNotify = true;
        updateRecordingState(true);
    }

    /**
     * Resets both flags and the shared sync status so a new service starts with nothing pending.
     */
    public void onServiceCreated() {
        recordingActive = false;
        pendingNotify = false;
        AppConfig.syncStatus = NotificationState.EMPTY;
    }

    public void hideReadyNotification() {
        cancelNotification(1234);
    }

    /**
     * Only the new-call cancel skips exitForeground; the status cancel still calls it.
     */
    public void cancelAll() {
        hideReadyNotification();
        cancelNewCallNotification();
    }

    public void cancelNewCallNotification() {
        try {
            if ( notificationManager != null )
                notificationManager.cancel(1235);
            // Unlike cancelNotification, this does not take the recorder service out of the
            // foreground.
            notificationState = NotificationState.EMPTY;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * showRecording true with pending false gives the not-recording text and hides the record
     * button.
     */
    public void showNotRecording() {
            showRecordingNotification(true, false);
    }

    public void updateRecordingState(boolean pending)
    {
        // Stored in whole seconds, for example 1700000000123 ms becomes 1700000000, on every
        // update whether or not anything is shown.
        long timestamp = System.currentTimeMillis() / 1000L;
        SettingsUtil.writeLongPref(this.context, "last-recording-notification-time-stamp", timestamp);

        if ( recordingActive ) {
            updateIfRecording(pending);
        }
        else if ( !recordingActive ) {
            // With no recording active this only removes the new-call notification, since
            // refreshRecordingNotification rebuilds nothing when the flag is false.
            refreshRecordingNotification();
        }
    }


    public void onCallIdle() {
        if(!AppConfig.isServiceRun(this.context))
            return;

        // The flag is cleared before cancelling so a later refresh does not rebuild the status
        // notification.
        recordingActive = false;
        cancelNotification(1234);

        // If the recorder is still busy the new-call notification is skipped, and pendingNotify is
        // cleared below either way, so it is not posted later by this method.
        if (!RecorderService.getInstance().isRecorderBusy()) {
            if(pendingNotify)
                showNewCallNotification();
        }
        pendingNotify = false;


    }

    public void onIdle() {

    }

    public void cancelNotification(int notificationId) {
        try {
            // Leaving the foreground happens on every cancel, whichever id is passed; exceptions
            // are printed and the state still resets only when nothing throws.
            if (RecorderService.getInstance() != null)
                RecorderService.getInstance().exitForeground();

            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
            notificationState = NotificationState.EMPTY;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateIfRecording(boolean pending) {
        if (!isServiceRunning())
            return;

        // Checked again after the service test, because callers can reach this method with the
        // flag cleared.
        if(!recordingActive)
            return;
        restartRecordingNotification(pending);
    }

    public static void createNotificationChannel(Context context, String channelId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // An unknown channel id leaves the name and description empty strings.
        String channelName="";
        String channelDesc="";
        switch (channelId) {
            case "ChannelRecording":
                channelName = context.getResources().getString(R.string.notification_channel_call_recording_name);
                channelDesc = context.getResources().getString(R.string.notification_channel_call_recording_desc);
                break;
            case "ChannelSyncing":
                channelName = context.getResources().getString(R.string.notification_channel_sync_name);
                channelDesc = context.getResources().getString(R.string.notification_channel_sync_desc);
                break;
            case "ChannelNewCall":
                channelName = context.getResources().getString(R.string.notification_channel_new_recording_name);
                channelDesc = context.getResources().getString(R.string.notification_channel_new_recording_desc);
                break;
        }
        // Low importance, no launcher badge and full content on the lock screen apply to all three
        // channels.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(channelDesc);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    public void showNewCallNotification() {
        if (!isServiceRunning())
            return;

        // Here a missing setting counts as true, so the notification is shown unless it was turned
        // off.
        if (!preferences.getBoolean("newcall_status_notification", true)) {
            cancelNotification(1235);
            return;
        }

        this.resources = this.context.getResources();

        // Removes the status notification first; through cancelNotification this also takes the
        // service out of the foreground.
        cancelNotification(1234);

        if (AppConfig.serviceClass == null) {
            return;
        }
        Intent intent = new Intent(this.context, RecordingDetailsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("load-last", true);

        // The database is opened only around these reads and closed before the notification is
        // built.
        this.helper.reopenReadable();
        this.helper.getUnsavedCount();
        notificationState = NotificationState.ICON_TEXT;
        RecordingEntry rec = this.helper.getLatestInboxRecording();
        this.helper.closeDatabase();

        // With no inbox recording nothing is posted, though the state already says ICON_TEXT.
        if (rec == null)
            return;

        rec.resolveNameQuietly(this.context);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context, "ChannelNewCall");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(this.context, "ChannelNewCall");
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentTitle(this.resources.getString(R.string.new_call_recorded));
        notificationBuilder.setColor(ContextCompat.getColor(this.context, R.color.appthemePrimaryColorDark));
        String name = rec.getDisplayName();
        // With the caller-image setting on, the contact name is shown when present; otherwise, or
        // when the name is null, the label for the recording's direction index is used.
        if (SettingsUtil.readBooleanPref(this.context, "newcall_notification_caller_image", true))
            notificationBuilder.setContentText(name != null ? name : SettingsUtil.
                    getDirectionLabel(this.context, rec.getIndex()));
        else
            notificationBuilder.setContentText(SettingsUtil.
                    getDirectionLabel(this.context, rec.getIndex()));

        // Using the recording id as request code gives each recording its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras when the same id is posted again.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, rec.getRecordingId(), intent,
                 PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);

        // Label of the voice note input; its text is delivered under "extra_voice_note".
        String noteReplyLabel = this.context.getResources().getString(R.string.add_notes);
        RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_note")
                .setLabel(noteReplyLabel)
                .build();

        // Create an intent for the reply action.
        Intent replyIntent = new Intent(this.context, CommentsActivity.class);
        replyIntent.putExtra("id", rec.getRecordingId());
        replyIntent.putExtra("back-to-details", true);
        replyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The activity and service PendingIntents both use code 4001 but are kept apart because
        // one targets an activity and the other a service.
        PendingIntent replyPendingIntent = PendingIntent.getActivity(this.context,
                4001,
                replyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = R.drawable.ic_action_edit;
        notificationBuilder.addAction(icon,this.context.getString(R.string.add_notes),
                replyPendingIntent);

        Intent commentIntent = new Intent(this.context, UtilsIntentService.class);
        commentIntent.putExtra("id", rec.getRecordingId());
        commentIntent.putExtra("action", 9);
        // This one is mutable because the wearable's RemoteInput must add the typed note to the
        // intent when it is sent.
        PendingIntent commentPendingIntent = PendingIntent.getService(this.context, 4001, commentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Wearable action
        NotificationCompat.Action action =
                new NotificationCompat.Action.Builder(
                        R.drawable.ic_action_edit,
                        context.getString(R.string.add_notes),
                        commentPendingIntent)
                        .addRemoteInput(remoteInput)
                        .build();

        NotificationCompat.WearableExtender actionExtender =
                new NotificationCompat.WearableExtender().addAction(action);
        // The save action appears only in the pro build and only for a recording that is not
        // active; Android O and later start it as a foreground service.
        if (AppConfig.hasProFeatures && !rec.isActive()) {
            Intent saveIntent = new Intent(this.context, UtilsIntentService.class);
            saveIntent.putExtra("action", 5);
            saveIntent.putExtra("rec-id", rec.getRecordingId());
            saveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent savePendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                savePendingIntent = PendingIntent.getForegroundService(this.context, 4003, saveIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                savePendingIntent = PendingIntent.getService(this.context, 4003, saveIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            notificationBuilder.addAction(R.drawable.ic_list_save, context.getString(R.string.save), savePendingIntent);
            // The same save PendingIntent is also added to the wearable extender so both devices
            // offer it.
            action = new NotificationCompat.Action.Builder(
                    R.drawable.ic_list_save,
                    this.context.getString(R.string.save), savePendingIntent)
                    .build();
            actionExtender.addAction(action);
        }
        notificationBuilder.extend(actionExtender);

        if (notificationState == NotificationState.ICON_TEXT) {
            Bitmap contactPhotoBitmap = null;
            // The contact photo is loaded at size 64 only when the caller-image setting is on and
            // lookup details exist; otherwise the default contact drawable is used.
            if (SettingsUtil.readBooleanPref(this.context, "newcall_notification_caller_image", true)) {
                if (!rec.getLookupDetails().isEmpty())
                    contactPhotoBitmap = RecordingEntry.loadContactPhoto2(rec.getLookupDetails(), this.context, 64, false);
            }
            if (contactPhotoBitmap == null){
                if (DeviceInfo.getSdkVersion() < 21)
                contactPhotoBitmap = BitmapFactory.decodeResource(
                        this.context.getResources(),
                        R.drawable.ic_contact_big
                );
                else
                    contactPhotoBitmap = BitmapFactory.decodeResource(
                            this.context.getResources(),
                            R.drawable.ic_contact_big
                    );
            }
            notificationBuilder.setLargeIcon(contactPhotoBitmap);
        } else
            notificationBuilder.setOngoing(true);

        Notification notification = notificationBuilder.build();
        // Posted directly under id 1235, never through the service.
        postNotification(notification, 1235);
    }



    private void showRecordingNotification(boolean showRecording, boolean pending) {
        // Without a service class no notification is built; a short toast is shown instead.
        if (AppConfig.serviceClass == null)
        {
            Toast.makeText(context, this.context.getResources().getString(R.string.recording), Toast.LENGTH_SHORT).show();
            return;
        }


        this.resources = this.context.getResources();
        String notificationInfo = String.format(this.resources.getString(R.string.built_in_mode));

        Intent intent = new Intent(this.context, AppConfig.serviceClass);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context, "ChannelRecording");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, "ChannelRecording");
        }
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.recording_in_prgress_notification);

        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // Pending means a recording is under way: the record button and separator are hidden, and
        // the text says recording unless the recorder is busy.
        if (pending) {
            contentView.setViewVisibility(R.id.recordAction, View.GONE);
            contentView.setViewVisibility(R.id.separator, View.GONE);

            if (!RecorderService.getInstance().isRecorderBusy())
                notificationInfo = resources.getString(R.string.recording);
        } else {
            // Otherwise the record button sends action 6 to UtilsIntentService with request code
            // 7001, as a foreground service on Android O and later.
            Intent controlIntent = new Intent(this.context, UtilsIntentService.class);
            controlIntent.putExtra("action", 6 );
                PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pendingIntent = PendingIntent.getForegroundService(this.context, 7001, controlIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else
            pendingIntent = PendingIntent.getService(this.context, 7001, controlIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            contentView.setOnClickPendingIntent(R.id.recordAction,pendingIntent);
            contentView.setViewVisibility(R.id.recordAction, View.VISIBLE);
            contentView.setViewVisibility(R.id.separator, View.VISIBLE);
            // Texts for the non-pending case: busy and not showRecording gives "built_in_mode -
            // ignoring", busy and showRecording keeps "built_in_mode", idle gives not_recording or
            // not_recording_ignored.
            if (RecorderService.getInstance().isRecorderBusy()) {
                if (!showRecording)
                    notificationInfo = String.format("%s - %s", this.resources.getString(R.string.built_in_mode), this.resources.getString(R.string.ignoring));
            } else
                notificationInfo = showRecording ? this.resources.getString(R.string.not_recording) : this.resources.getString(R.string.not_recording_ignored);

            if (showRecording) {
                contentView.setViewVisibility(R.id.recordAction, View.GONE);
                contentView.setViewVisibility(R.id.separator, View.GONE);
            }
        }

        contentView.setTextViewText(R.id.notificationText, notificationInfo);
        contentView.setImageViewResource(R.id.appImage, AppConfig.hasProFeatures
                ? R.drawable.ic_app_icon_pro
                : R.drawable.ic_launcher);



        // Pending and busy shows the built-in icon, pending and idle the recording overlay, and
        // not pending the not-recording overlay.
        notificationBuilder.setSmallIcon(
                pending ? RecorderService.getInstance().isRecorderBusy()
                        ? R.drawable.ic_status_builtin
                        : R.drawable.ic_overlay_recording
                        : R.drawable.ic_overlay_not_recording);

        notificationBuilder.setContentTitle(this.resources.getString(R.string.call_recorder));
        notificationBuilder.setContentText(notificationInfo);
        notificationBuilder.setContentIntent(pi);
        notificationBuilder.setContent(contentView);
        notificationBuilder.setOngoing(true);
        // The waiting state, with its record button, gets high priority; the recording state uses
        // default priority.
        notificationBuilder.setPriority(!pending ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
        Notification notification = notificationBuilder.build();
        // When the service instance exists it receives the notification and id 1234 is not posted
        // here.
        if(RecorderService.getInstance() != null)
            RecorderService.getInstance().showNotification(notification);
        else
         postNotification(notification, 1234);

        notificationState = (pending ? NotificationState.RECORDING : NotificationState.NOT_RECORDING);
    }


    public void postNotification(Notification notification, int id ) {
        // A SecurityException from notify is only logged, so the notification is dropped without
        // an error for the caller.
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        try{
            this.notificationManager.notify(id, notification);
        }catch (SecurityException e)
        {
            Log.e("RecordingNotification", "SecurityException when notify");
        }
    }

}

/*
 * Background worker that runs one job per intent, chosen by the int "action" extra: refresh the
 * widget from a read-only database, save a finished recording, toggle manual recording, upgrade
 * contact flags, apply a notification-reply comment, or fill in missing durations. On Android O
 * and later, each intent first puts the service in the foreground with a "processing"
 * notification. Database jobs reopen, use and close the one RecordingsManager created in onCreate;
 * IntentService handles intents one at a time, so these cycles don't interleave.
 * saveRecordingToDatabase is public and static, and it builds its own manager when given null.
 */
package com.prilavio.toolrecordercallcore;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.prilavio.toolrecordercallcore.cloud.CloudProvider;
import com.prilavio.toolrecordercallcore.cloud.CloudServiceManager;

import java.util.List;

// An IntentService that handles background actions such as widget refresh, saving recordings and comment updates.
public class UtilsIntentService extends IntentService {

    private Context appContext = null;
    /**
     * Overwritten by each intent and read only inside onHandleIntent.
     */
    private int action;
    private RecordingsManager database;
    /**
     * Every foreground notification uses this same id, so each one replaces the one before it.
     */
    private static int notificationId = 1003;

    public UtilsIntentService() {
        super("WidgetService");
    }

    /**
     * Tapping the notification opens AppConfig.serviceClass; the channel is created only on O and
     * later, where channels exist.
     */
    private void showForegroundNotification() {

        Intent notificationIntent = new Intent(this, AppConfig.serviceClass);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notiBuilder;
        notiBuilder = new NotificationCompat.Builder(this,
                "ChannelSyncing");

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            RecordingNotification.createNotificationChannel(this, "ChannelSyncing");
        }

        notiBuilder.setSmallIcon(com.prilavio.toolrecordercall.R.drawable.ic_processing_notification);
        notiBuilder.setContentTitle(getResources().
                getString(com.prilavio.toolrecordercall.R.string.call_recorder));
        notiBuilder.setWhen(java.lang.System.currentTimeMillis());
        notiBuilder.setContentIntent(pendingIntent);
        notiBuilder.setContentText(getResources().
                getString(com.prilavio.toolrecordercall.R.string.processing));

        Notification noti = notiBuilder.build();
        // FLAG_NO_CLEAR keeps a clear-all action from removing the notification.
        noti.flags |= Notification.FLAG_NO_CLEAR;

        startForeground(notificationId, noti);
    }

    private void sendRefreshBroadcast() {
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        Intent intent1 = new Intent();
        intent1.setAction("com.solsalia.broadcast.refresh_recording_list");

        localBroadcastManager.sendBroadcast(intent1);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        database = new RecordingsManager(appContext);
    }

    @Override
    public void onDestroy() {
        // Removes the foreground notification, which on O and later stays up after each intent.
        stopForeground(true);

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing extra defaults to 1, the widget refresh.
        action = intent.getIntExtra("action", 1);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        if (SettingsUtil.isAndroidO()) {
            showForegroundNotification();
        }

        switch (action) {
            case 1:
                try {
                    // A failed read-only open ends the intent at once, which also skips the
                    // stopForeground step at the end.
                    database.reopenReadable();
                } catch (SQLiteException e) {
                    android.util.Log.e("Sync Service", "Failed to open database file for read only", e);
                    return;
                }
                database.refreshWidget();
                database.closeDatabase();
                break;
            case 5:
                // Notification 1235 is cancelled before the recording named by "rec-id" is saved;
                // the id defaults to -1 when absent.
                notificationManager.cancel(1235);
                int recId = intent.getIntExtra("rec-id", -1);
                android.util.Log.d("UtilsIntentService",
                        String.format("Saving recording with id = %s", recId));
                saveRecording(recId);
                break;
            case 6:
                ManualRecordingDialog.sendStartStopRecordingIntent(this);
                break;
            case 8:
                try {
                    database.reopenWritable();
                    database.upgradeContactFlags();
                    database.closeDatabase();
                } catch (SQLException e) {
                    database.closeDatabase();
                    android.util.Log.e("UtilsIntentService", "Failed to upgrade to contact key", e);
                }

                break;
            case 9:
                int id = intent.getIntExtra("id", -1);
                CharSequence newComment = getVoiceNoteText(intent);
                // The comment is applied only when there is reply text and the id is non-negative.
                if (newComment != null && id > -1) {
                    android.util.Log.d("UtilsIntentService", newComment.toString());
                    updateComment(id, newComment.toString());
                }

                final SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // The setting is stored as a string; Integer.parseInt throws on a non-numeric
                // value.
                String saveVal = prefs.getString("save_on_comment_edit_exit", "0");

                // This save runs even when no comment was applied, with id possibly still -1.
                if (Integer.parseInt(saveVal) == 1) {
                    saveRecordingToDatabase(this, database, id);
                }
                break;
            case 10:
                database.reopenWritable();

                List<RecordingEntry> recordings = database.getAllRecordings();
                // Only entries with duration -1 and a non-empty label get a duration, which
                // SettingsUtil.parseDurationMillis parses from the label.
                for (RecordingEntry entry : recordings) {
                    if (entry.getDuration() == -1) {
                        String label = entry.getLabel();
                        if (label != null && !label.isEmpty()) {
                            int duration = SettingsUtil.parseDurationMillis(label);
                            database.updateDuration(entry.getRecordingId(), duration);
                        }
                    }
                }

                database.closeDatabase();
                // Tells list listeners to reload once the durations are written.
                sendRefreshBroadcast();

                break;
        }

        // On O and later, the notification stays up until onDestroy.
        if (!SettingsUtil.isAndroidO()) {
            stopForeground(true);
        }
    }

    /**
     * Returns the "extra_voice_note" text from a notification inline reply, or null when the
     * intent has no RemoteInput results.
     */
    private CharSequence getVoiceNoteText(Intent intent) {
        CharSequence text = null;
        Bundle remoteInput = RemoteInput
                .getResultsFromIntent(intent);
        if (remoteInput != null) {
            text = remoteInput.getCharSequence("extra_voice_note");
        }
        return text;
    }

    /**
     * An SQLException from the cloud-synced update is only logged, and the new-call notification
     * is cancelled whether or not the update worked.
     */
    private void updateComment(int id, String comment) {
        try {
            AppConfig.runWithCloudSync(this, database, id, comment);
        } catch (SQLException e) {
            android.util.Log.d("UtilsIntentService", "Failed to update comment");
        }

        RecordingNotification.getInstance(getApplicationContext())
                .cancelNewCallNotification();
    }

    /**
     * True only when auto-save to cloud is on and a provider exists that reports connected or
     * syncing after one reconnect attempt.
     */
    private static boolean needsCloudSync(Context context) {

        if (!AppConfig.isAutoSaveToCloud(context)) {
            return false;
        }

        CloudServiceManager sm = new CloudServiceManager(context);
        CloudProvider provider = sm.createProvider();

        if (provider != null) {
            provider.reconnect();
        }

        return (provider != null && (provider.isConnected() || provider.isSyncing()));
    }

    private void saveRecording(int recId) {
        saveRecordingToDatabase(this, database, recId);
    }

    public static void saveRecordingToDatabase(Context appContext, RecordingsManager database, int recId) {
        if (database == null) {
            database = new RecordingsManager(appContext);
        }

        if (database == null) {
            return;
        }

        // Nothing is saved for a missing or still-active entry, and the finally block closes the
        // database on every path, including the early return.
        try {
            database.reopenWritable();
            RecordingEntry entry = database.getRecording(recId);

            if (entry == null || entry.isActive()) {
                return;
            }

            database.saveRecording(entry);
            // Checked after the save, while the database is still open, and it can reconnect the
            // cloud provider.
            boolean cloudSync = needsCloudSync(appContext);

            // With cloud sync, outgoing entries get location 10 and a full sync, while incoming
            // entries get 3 and an upload sync. Without sync, only outgoing entries change, to 9
            // with a full sync.
            if (cloudSync) {
                if (entry.isOutgoing()) {
                    database.setCloudLocation(entry, 10);
                    database.requestSyncAll();
                } else {
                    database.setCloudLocation(entry, 3);
                    database.requestSyncUpload();
                }
            } else {
                if (entry.isOutgoing()) {
                    database.setCloudLocation(entry, 9);
                    database.requestSyncAll();
                }
            }
        } finally {
            database.closeDatabase();
        }
    }
}

/*
 * Runs one sync job per start intent on the IntentService worker thread, choosing the work from
 * the integer "action" extra: deleting, uploading, downloading, contact reconciliation, backup and
 * restore, contact linking, and pending-recording handling. Each run rebuilds the cloud provider,
 * clears the two lazily filled list caches, reopens the database, and may widen actions 1, 2 and 4
 * into the full action 5. Afterwards it closes the database, can schedule a retry job, and tells
 * every registered Messenger client and local broadcast listeners that it finished. Clients
 * register and unregister through the bound Messenger on another thread, so the shared client list
 * is synchronized.
 */
package com.prilavio.toolrecordercallcore.cloud;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prilavio.toolrecordercallcore.AutosaveChooser;
import com.prilavio.toolrecordercallcore.RecorderService;
import com.prilavio.toolrecordercallcore.ContactSetFragment;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.MobileDataWarner;
import com.prilavio.toolrecordercallcore.RecordingEntry;
import com.prilavio.toolrecordercallcore.RecordingNotification;
import com.prilavio.toolrecordercallcore.RecordingSaver;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.builtin.BuiltInRecorder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

// Performs synchronization of recordings, contacts and settings with the cloud.
public class SyncService extends IntentService {

    private final IBinder binder = new LocalBinder();
    private RecordingsManager database;
    private CloudProvider cloud;
    private int action;
    /**
     * Static so isRunning can report progress without a service instance; true only while
     * onHandleIntent is between its setup and its exits.
     */
    private static boolean running;
    private static int notificationId = 1001;
    /**
     * Guards startForegroundNotification and stopForegroundNotification so each posts or removes
     * the notification at most once per state change.
     */
    private boolean foreground;
    /**
     * Written by the Messenger handler thread and drained by the worker thread, so every access
     * locks on the list itself.
     */
    private List<Messenger> clients;
    /**
     * Set during a run when network work was deferred; checked at the end of onHandleIntent to
     * schedule a job 60 seconds later.
     */
    private boolean retryLater;
    /**
     * Lazy caches filled by getQueuedRecordings and getCloudRecordings; null means reload on next
     * access, and both are cleared at the start of each intent.
     */
    private List<RecordingEntry> queuedRecordings;
    private List<RecordingEntry> cloudRecordings;
    private RecordingSaver contactLinker;
    private BuiltInRecorder contactMatcher;
    /**
     * True from onCreate until onDestroy; lets the NullPointerException handler in onHandleIntent
     * tell a destroyed service apart from a real failure.
     */
    private static boolean alive;

    // Process internal messages.
    class MessengerHandler extends Handler {
        /**
         * Message 1 registers the sender's replyTo Messenger for the finish notice, message 3
         * removes it; messages without replyTo are ignored and other codes go to the base Handler.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.replyTo != null)
                        synchronized (clients) {
                            clients.add(msg.replyTo);
                        }
                    break;
                case 3:
                    if (msg.replyTo != null)
                        synchronized (clients) {
                            clients.remove(msg.replyTo);
                        }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    public class LocalBinder extends Binder {
    }

    /**
     * Created when the service object is constructed, so its handler uses the looper of the
     * constructing thread, not the IntentService worker.
     */
    public final Messenger messenger = new Messenger(new MessengerHandler());

    public SyncService() {
        super("SyncService");
    }

    /**
     * Walks every cloud-tracked entry and acts on its kind: 6 removes the row, 7 deletes from the
     * cloud and then the row, 8 deletes only the local file, any other kind is left alone. Only
     * kind 7 needs the network, so on the deferred path it just sets retryLater. A successful
     * cloud delete marks the remote recordings list for re-upload.
     */
    private void processDeletions(boolean isSyncOverMobileData) {
        boolean hasDeletions = false;
        database.getTrimmedTrash();
        ArrayList<RecordingEntry> cloudEntries = database.getCloudRecordings();
        if (!cloudEntries.isEmpty()) {
            for (RecordingEntry cloudEntry : cloudEntries) {
                switch (cloudEntry.getKind()) {
                    // Kind 6 entries are only removed locally, and kind 8 entries lose their local
                    // file; neither needs the network.
                    case 6:
                        database.removeRecording(cloudEntry);
                        break;
                    // A CloudException leaves the row in place and hasDeletions unchanged, so a
                    // failed delete alone does not trigger a list re-upload.
                    case 7:
                        if (!isSyncOverMobileData) {
                            startForegroundNotification();
                            try {
                                cloud.delete(cloudEntry);
                                // If deletion from the cloud fails the entry is kept for the
                                // next sync, otherwise it is removed.
                                hasDeletions = true;
                                database.removeRecording(cloudEntry);
                            } catch (CloudException ex) {
                                Log.e("ERROR", "Failed to delete from cloud", ex);
                            }
                        } else {
                            // We will try to process the deletions again later.
                            retryLater = true;
                        }
                        break;
                    case 8:
                        database.deleteLocalFile(cloudEntry);
                        break;
                }
            }
            if (hasDeletions) {
                // The file on the cloud that lists the existing recordings needs an update.
                AppConfig.setUpdateAllRequired(this, true);
            }
        }
        // The cloud cache is cleared even when nothing was deleted, but only when network work is
        // allowed and a connected provider exists.
        if (!isSyncOverMobileData && cloud != null && cloud.isConnected()) {
            try {
                cloud.clearCache();
            } catch (CloudException ex) {
                Log.e("SyncService", "Cleanup after delete failed", ex);
            }
        }
    }

    /**
     * Posts the ongoing sync notification and promotes the service to foreground; on Android O and
     * later the channel is created first because a notification on a missing channel is not shown
     * there.
     */
    private void startForegroundNotification() {
        if (!foreground) {
            Intent notificationIntent = new Intent(this, AppConfig.serviceClass);
            notificationIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ChannelSyncing");
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                RecordingNotification.createNotificationChannel(this, "ChannelSyncing");
            }
            builder.setSmallIcon(com.prilavio.toolrecordercall.R.drawable.ic_sync_notification);
            builder.setContentTitle(getResources().getString(com.prilavio.toolrecordercall.R.string.call_recorder));
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(pendingIntent);
            builder.setContentText(getResources().getString(com.prilavio.toolrecordercall.R.string.drop_box_syncing));
            Notification notification = builder.build();
            // FLAG_NO_CLEAR keeps the user from swiping the notification away while a sync is
            // running.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(notificationId, notification);
            foreground = true;
        }
    }

    /**
     * Both cache setters share the instance lock with the getters, so a reload never interleaves
     * with a reset.
     */
    synchronized private void clearCloudCache() {
        cloudRecordings = null;
    }

    synchronized private void clearQueueCache() {
        queuedRecordings = null;
    }

    private void stopForegroundNotification() {
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    // Get list of recordings on the cloud.
    synchronized private List<RecordingEntry> getCloudRecordings() {
        // Only the first call per run hits the cloud; later calls return the same list object
        // until clearCloudCache runs.
        if (cloudRecordings == null)
            cloudRecordings = cloud.list();
        return cloudRecordings;
    }

    private int getInboxLimit() {
        return SettingsUtil.getInboxMaxLimit(this);
    }

    // Get list of recordings in the database.
    synchronized private List<RecordingEntry> getQueuedRecordings() {
        // The cached list is returned itself, not a copy, so any caller that appends to it also
        // changes what later callers in the same run see.
        if (queuedRecordings == null)
            queuedRecordings = database.getSavedRecordings();
        return queuedRecordings;
    }

    // Attempt to initialize cloud API connection.
    private void initCloud() {
        CloudServiceManager serviceManager = new CloudServiceManager(this);
        cloud = serviceManager.createProvider();
        // A null provider is left as is; most sync paths check for null and skip their cloud work.
        if (cloud != null)
            cloud.reconnect();
    }

    /**
     * Returns true, meaning network work must be deferred, when the Wi-Fi-only setting is on and
     * Wi-Fi is not connected, or whenever a call recording is in progress regardless of network.
     */
    private boolean isSyncAllowed() {
        MobileDataWarner warner = new MobileDataWarner(this);
        return AppConfig.isSyncWifiOnly(this) && !warner.isWifiConnected() ||
                RecorderService.isRecordingOn();
    }

    /**
     * Sends message 2 to each registered client and unregisters it, so a client is told once and
     * must register again for the next run; a RemoteException from a dead client is swallowed and
     * that client is still removed.
     */
    private void notifyClientsFinished() {
        synchronized (clients) {
            while (clients.size() > 0) {
                try {
                    Messenger messenger = clients.get(0);
                    messenger.send(Message.obtain(null, 2));
                } catch (RemoteException ex) {
                    // Ignore.
                }
                clients.remove(0);
            }
        }
        // The local broadcast reaches in-process receivers even when they never bound to the
        // service.
        LocalBroadcastManager.getInstance(this).
                sendBroadcast(new Intent("com.solsalia.broadcast.sync.finished"));
    }

    // Reload the contact set used by the contacts list.
    private void updateContactSet() {
        // Stores the freshly loaded set in a static field that the contacts list reads, so the
        // list picks it up after links change.
        ContactSetFragment.contactSource = AutosaveChooser.loadContactSet(this,
                "contacts_list_contact_set", database);
    }

    // Perform contact synchronization with cloud.
    private void syncContacts() {
        // Reconciles local rows with the cloud listing in two passes: cloud entries are matched
        // into local ones or added, then local playable entries missing from the cloud are
        // deleted.
        if (cloud == null)
            return;

        startForegroundNotification();

        // The local side combines inbox, all trash, the inbox page and the saved queue, so a cloud
        // entry present in any of them counts as known.
        List<RecordingEntry> inbox = database.getInbox();
        inbox.addAll(database.getAllTrash());
        inbox.addAll(database.getInboxPage());
        inbox.addAll(getQueuedRecordings());

        // findMatching uses RecordingEntry.equals, and each cloud entry scans the whole local
        // list, so cost grows with cloud count times local count.
        List<RecordingEntry> cloudEntries = getCloudRecordings();

        for (RecordingEntry cloudEntry : cloudEntries) {
            RecordingEntry matching = findMatching(cloudEntry, inbox);
            if (matching != null) {
                // Entries that match and already have the same kind are left untouched; only a
                // kind mismatch copies cloud data into the local row.
                if (cloudEntry.getKind() != matching.getKind()) {
                    cloudEntry.setRecordingId(matching.getRecordingId());
                    // A status of 0 is raised to 1 and saved before the cloud info update, so the
                    // row is persisted with the new status even if later steps fail.
                    if (matching.getStatus() == 0) {
                        matching.setStatus(1);
                        database.saveRecording(matching);
                    }
                    matching.setKindSaved(true);
                    matching.copyFrom(cloudEntry);
                    database.updateCloudInfo(matching);
                    continue;
                }
            } else {
                // New cloud entries are inserted as saved recordings, and the three contact check
                // timestamps are reset to 0 under the shared AppConfig lock so contact checks for
                // inbox, saved and history all start over.
                database.addSavedRecording(cloudEntry);
                synchronized (AppConfig.lock) {
                    SettingsUtil.writeLongPref(getBaseContext(),
                            "lastContactsCheckTimeInbox", 0L);
                    SettingsUtil.writeLongPref(getBaseContext(),
                            "lastContactsCheckTimeSaved", 0L);
                    SettingsUtil.writeLongPref(getBaseContext(),
                            "lastContactsCheckTimeHistory", 0L);
                }
            }
        }
        // Non-playable local entries are never removed here, even when the cloud has no match for
        // them.
        for (RecordingEntry queuedEntry : inbox) {
            // Remove local entries that no longer exist on the cloud.
            if (queuedEntry.isPlayable() &&
                    findMatching(queuedEntry, cloudEntries) == null) {
                database.removeRecording(queuedEntry);
                clearQueueCache();
            }
        }
        // Setting the last sync time is what stops onHandleIntent from widening later runs into a
        // full sync and what lets updateRecsFile upload the list.
        AppConfig.setLastSyncTime(this, new Date());
    }

    // Hand each pending cloud recording to the recorder.
    private void processPending() {
        // Runs without the foreground notification or any cloud checks; each pending entry goes to
        // the recorder singleton along with the database.
        List<RecordingEntry> recordings = database.getPendingCloudRecordings();
        for (RecordingEntry recording : recordings) {
            contactMatcher.saveRecording(database, recording);
        }
    }

    /**
     * Does nothing unless some saved recording has kind 3, 4 or 5 (see hasActiveTransfers). Trash
     * or spam/alert entries go through uploadRecording first, and a CloudException there ends the
     * loop and propagates to onHandleIntent.
     */
    private void syncRecordings() throws CloudException {
        if (cloud == null || !hasActiveTransfers())
            return;
        startForegroundNotification();

        List<RecordingEntry> queuedEntries = getQueuedRecordings();
        List<RecordingEntry> allQueued = new ArrayList<>();
        for (RecordingEntry entry : queuedEntries) {
            if (entry.isTrash() || entry.isSpamOrAlert())
                // If the recording was marked for deletion or updated, do so in the cloud.
                uploadRecording(entry);
            if (entry.isPlayable())
                allQueued.add(entry);
        }
        for (RecordingEntry entry : database.getTrimmedTrash())
            if (entry.isPlayable())
                allQueued.add(entry);
        // When logged in, the list file is marked stale before the per-recording updates, so the
        // later updateRecsFile call uploads it.
        if (cloud.isLoggedIn()) {
            AppConfig.setUpdateAllRequired(this, true);
            for (RecordingEntry recording : queuedEntries)
                updateRecording(recording);
        }
    }

    /**
     * Reloads the saved queue, appends all trash, keeps only playable entries, and sends that list
     * to the cloud as the full recordings list; it does nothing when the provider is not logged
     * in.
     */
    private void uploadRecordingList() throws CloudException {
        if (cloud.isLoggedIn()) {
            clearQueueCache();
            // Appending trash here mutates the cached queue list, so the trash entries remain in
            // it until the next clearQueueCache.
            List<RecordingEntry> inactiveQueue = getQueuedRecordings();
            inactiveQueue.addAll(database.getAllTrash());
            List<RecordingEntry> queuedEntries = new ArrayList<>();
            for (RecordingEntry entry : inactiveQueue)
                if (entry.isPlayable())
                    queuedEntries.add(entry);
            // A CloudException here reaches updateRecsFile, which logs it and keeps the update-all
            // flag set for the next run.
            cloud.syncRecordings(queuedEntries);
        }
    }

    /**
     * Queries the database on every call, and both syncRecordings and uploadRecording call it, so
     * one sync can repeat the query once per uploaded entry.
     */
    public boolean hasActiveTransfers() {
        boolean hasPending = false;
        List<RecordingEntry> queuedEntries = database.getSavedRecordings();
        for (RecordingEntry entry : queuedEntries) {
            switch (entry.getKind()) {
                case 3:
                case 4:
                case 5:
                    hasPending = true;
                    break;
            }
            if (hasPending) break;
        }
        return hasPending;
    }

    /**
     * Binding returns the Messenger's binder, so bound clients talk to the service only through
     * messages 1 and 3.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Runs once per service instance, before any intent; on Android O and later the foreground
     * notification is posted immediately because a service started with startForegroundService
     * must call startForeground promptly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (SettingsUtil.isAndroidO()) {
            startForegroundNotification();
        }
        alive = true;
        running = false;
        foreground = false;
        action = 1;
        clients = new ArrayList<>();
        database = new RecordingsManager(this);
        contactLinker = new RecordingSaver(this);
        contactMatcher = BuiltInRecorder.getInstance(this);
        initCloud();
    }

    /**
     * Clearing alive here is what lets a worker still inside onHandleIntent treat a
     * NullPointerException as shutdown instead of a crash.
     */
    @Override
    public void onDestroy() {
        alive = false;
        running = false;
        Log.d("SyncService", "Sync service is done.");
        super.onDestroy();
    }

    /**
     * The connection and caches are rebuilt on every intent because IntentService runs intents one
     * after another on the same instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (SettingsUtil.isAndroidO()) {
            startForegroundNotification();
        }
        initCloud();
        running = true;
        retryLater = false;

        Log.d("SyncService", "Sync is running.");

        // During an active call recording a follow-up job is scheduled for 30 seconds later, since
        // isSyncAllowed will also return true and defer network work in this run.
        if (RecorderService.isRecordingOn()) {
            scheduleSyncJob(this, 30000);
        }
        clearCloudCache();
        clearQueueCache();
        try {
            // If the database cannot be opened the run ends early with a 5 second retry job;
            // clients are not notified and the database is not closed on that path.
            database.reopenWritable();
        } catch (SQLiteException ex) {
            Log.e("SyncService", "Failed to open database file", ex);
            scheduleSyncJob(this, 5000);
            running = false;
            return;
        }

        // A missing extra defaults to 1, which falls into the default branch: deletions, then
        // recording sync or a deferred retry.
        action = intent.getIntExtra("action", 1);
        // True here means cloud work must wait, as computed by isSyncAllowed.
        boolean isSyncOverMobileData = isSyncAllowed();

        // Resetting the flag after the notification may already be shown makes the next
        // startForegroundNotification call post it again with the same id.
        foreground = false;
        Date lastSyncTime = AppConfig.getLastSyncTime(this);

        // Run a full sync if none has been performed yet.
        if (cloud != null && cloud.isLoggedIn() && cloud.isConnected()
                && lastSyncTime == null && !isSyncOverMobileData) {
            // Example: the first run after login, with no last sync time, on an allowed network
            // and action 2 becomes action 5, and so does action 1 or 4; other actions keep their
            // value.
            if (action == 4 || action == 2 || action == 1)
                action = 5;
        }

        try {
            // After any case, updateRecsFile runs once more; it uploads only if the update-all
            // flag is still set, so after an earlier successful upload in the same run it does
            // nothing.
            switch (action) {
                case 2:
                    if (!isSyncOverMobileData) {
                        syncRecordings();
                        updateRecsFile(isSyncOverMobileData);
                    } else {
                        retryLater = true;
                    }
                    break;
                case 3:
                    if (!isSyncOverMobileData)
                        syncContacts();
                    break;
                case 4:
                    processDeletions(isSyncOverMobileData);
                    updateRecsFile(isSyncOverMobileData);
                    break;
                case 5:
                    try {
                        syncContacts();
                        processDeletions(false);
                        syncRecordings();
                        updateRecsFile(isSyncOverMobileData);
                    } catch (CloudException ex) {
                        Log.e("SyncService", "Sync operation failed", ex);
                    } catch (SQLiteException ex) {
                        Log.e("SyncService", "Failed to insert to database", ex);
                    }
                    break;
                case 6:
                    backupFiles();
                    break;
                case 7:
                    restoreSettings(false);
                    break;
                case 8:
                    if (AppConfig.hasProFeatures)
                        restoreSettings(true);
                    break;
                case 9: {
                    int[] recsIds = intent.getIntArrayExtra("recs");
                    if (recsIds != null && recsIds.length > 0)
                        downloadRecordings(recsIds);
                    break;
                }
                case 10: {
                    long contactId = intent.getLongExtra("contact_id", 0L);
                    int recordingId = intent.getIntExtra("recording_id", -1);
                    if (contactId > 0L && recordingId > -1)
                        contactLinker.linkContact(contactId, recordingId);
                    updateContactSet();
                    break;
                }
                case 11: {
                    int recordingId = intent.getIntExtra("recording_id", -1);
                    if (recordingId > -1)
                        contactLinker.unlinkContact(recordingId);
                    updateContactSet();
                    break;
                }
                case 12:
                    processPending();
                    break;
                default:
                    processDeletions(isSyncOverMobileData);
                    if (!isSyncOverMobileData) {
                        syncRecordings();
                    } else if (cloud != null && hasActiveTransfers()) {
                        retryLater = true;
                    }
            }
            // Upload the recordings list once all other updates are complete.
            updateRecsFile(isSyncOverMobileData);
        } catch (NullPointerException ex) {
            // Rethrow unless the service has already been destroyed.
            if (alive)
                throw ex;
            // When the service was already destroyed the run exits here, so the database stays
            // open, no retry is scheduled and clients are not notified.
            stopForegroundNotification();
            running = false;
            return;
        } catch (CloudException ex) {
            Log.e("SyncService", "Sync operation failed", ex);
        } catch (SQLiteException ex) {
            Log.e("Sync Service", "Database operation failed", ex);
        }
        // Reached after normal completion or a logged CloudException or SQLiteException, so
        // cleanup and client notification happen in all three cases.
        database.closeDatabase();
        if (!SettingsUtil.isAndroidO()) {
            stopForegroundNotification();
        }
        running = false;
        Log.d("SyncService", "Sync is not running.");
        // On Android O and later the foreground notification is left up here, since only earlier
        // versions stop it above.
        if (retryLater) {
            scheduleSyncJob(this, 60000);
        }
        notifyClientsFinished();
    }

    /**
     * Reads a static flag without synchronization, so a caller on another thread may briefly see a
     * stale value.
     */
    public static boolean isRunning() {
        return running;
    }

    // Download the given recordings from the cloud.
    private void downloadRecordings(int[] recsIds) throws CloudException {
        // A recording is marked archived and saved only after its download returns; a missing file
        // is logged and the loop moves on, but a CloudException stops the remaining downloads.
        List<RecordingEntry> recordings = database.getRecordingsByIds(recsIds);
        if (recordings.size() > 0) {
            startForegroundNotification();
        }
        for (RecordingEntry recording : recordings) {
            File targetFile = new File(SettingsUtil.
                    resolveStoragePath(recording.getFilePath()));
            try {
                cloud.download(recording, targetFile, true, null);
                recording.setKindArchived(true);
                database.updateCloudInfo(recording);
                Log.d("SyncService", String.format("Downloaded file %s", recording.getFilePath()));
            } catch (FileNotFoundException ex) {
                Log.e("SyncService", "File not found", ex);
            }
        }
    }

    /**
     * Also gated on hasActiveTransfers, so with no kind 3, 4 or 5 saved entries nothing is sent
     * even when called directly.
     */
    private void uploadRecording(RecordingEntry recording) throws CloudException {
        if (cloud == null || !hasActiveTransfers())
            return;
        startForegroundNotification();
        try {
            // Non-playable entries have their cloud record updated and are then flagged saved and
            // spam before the row is persisted.
            if (!recording.isPlayable()) {
                Log.d("SyncService", "Uploading...");
                cloud.updateRecording(recording, null);
                recording.setKindSaved(true);
                recording.setKindSpam(true);
                database.updateCloudInfo(recording);
            }
            // When not logged in, the spam/alert upload is done here per entry, because
            // syncRecordings only runs its own update loop when logged in.
            if (!cloud.isLoggedIn()) {
                updateRecording(recording);
            }
        } catch (CloudException ex) {
            Log.e("SyncService", "Failed to upload recording:", ex);
            // The exception is logged here and rethrown so the caller's loop stops at the first
            // failed upload.
            throw ex;
        }
    }

    /**
     * Returns the first entry in list order that equals the given one, or null for no match or an
     * empty list.
     */
    private RecordingEntry findMatching(RecordingEntry recording, List<RecordingEntry> entries) {
        RecordingEntry found = null;
        for (RecordingEntry entry : entries) {
            if (entry.equals(recording)) {
                found = entry;
                break;
            }
        }
        return found;
    }

    /**
     * Restore errors are only logged, so the inbox limit is still saved and whatever entries the
     * backup object holds are still restored. Saved entries are restored before inbox entries.
     */
    private void restoreSettings(boolean paidFeatureRenew) {
        startForegroundNotification();
        RecordingBackup backup = new RecordingBackup(this);
        try {
            backup.restoreBackup(paidFeatureRenew);
        } catch (org.json.simple.parser.ParseException ex) {
            Log.e("SyncService", "Restore settings failed", ex);
        } catch (IOException ex) {
            Log.e("SyncService", "Restore settings failed", ex);
        } catch (JSONException ex) {
            Log.e("SyncService", "Restore settings failed", ex);
        }
        // Runs before restoreRecordings, which reads the inbox limit through getInboxLimit to size
        // the inbox restore.
        backup.saveInboxLimit();
        List<RecordingEntry> entries = backup.getSaved();
        if (entries != null) {
            Log.d("SyncService", String.format("Saved restore available %d", entries.size()));
            restoreRecordings(entries, true);
        }
        entries = backup.getInbox();
        if (entries != null) {
            Log.d("SyncService", String.format("Inbox restore available %d", entries.size()));
            restoreRecordings(entries, false);
        }
    }

    /**
     * Uploads the full recordings list only when a sync has completed before, the update-all flag
     * is set, and network work is allowed.
     */
    private void updateRecsFile(boolean isSyncOverMobileData) {
        if (AppConfig.getLastSyncTime(this) != null &&
                AppConfig.isUpdateAllRequired(this) && !isSyncOverMobileData) {
            try {
                uploadRecordingList();
                // The flag is cleared only after a successful upload, so a failure leaves it set
                // and the upload is tried again on the next run.
                AppConfig.setUpdateAllRequired(this, false);
            } catch (CloudException ex) {
                Log.e("SyncService", "failied to update recs file", ex);
            }
        }
    }

    /**
     * Backs up the inbox page and the saved queue; I/O and JSON errors are logged and the run
     * continues normally.
     */
    private void backupFiles() {
        RecordingBackup backup = new RecordingBackup(this);
        List<RecordingEntry> saved = getQueuedRecordings();
        ArrayList<RecordingEntry> inbox = database.getInboxPage();
        try {
            backup.backup(inbox, saved);
        } catch (IOException ex) {
            Log.e("SyncService", "Failed to get backup files", ex);
        } catch (JSONException ex) {
            Log.e("SyncService", "Failed to get backup files", ex);
        }
    }

    /**
     * Only spam/alert entries are sent; the spam kind flag is cleared after a successful upload,
     * so an entry is not sent again by later calls.
     */
    private void updateRecording(RecordingEntry recording) throws CloudException {
        if (recording.isSpamOrAlert()) {
            Log.d("SyncService", "Updating...");
            cloud.upload(recording);
            recording.setKindSpam(false);
            database.updateCloudInfo(recording);
        }
    }

    /**
     * Starts the service with action 11, which unlinks the contact from the given recording and
     * reloads the contact set.
     */
    public static void deleteRecording(Context context, int recordingId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", 11);
        intent.putExtra("recording_id", recordingId);
        SettingsUtil.startServiceCompat(context, intent);
    }

    /**
     * Does nothing below Android N. Every call uses job id 123, so a new request replaces any
     * still-pending one instead of queuing a second job.
     */
    public static void scheduleSyncJob(Context context, int delay) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d("SyncService", "Schedule sync job");
            JobScheduler jobScheduler = (JobScheduler) context.
                    getSystemService(Context.JOB_SCHEDULER_SERVICE);
            boolean requireWiFi = AppConfig.isSyncWifiOnly(context);
            ComponentName componentName = new ComponentName(context, SyncJobService.class);
            // With the Wi-Fi-only setting on, the job waits for an unmetered network; it also
            // survives a reboot because it is persisted.
            JobInfo info = new JobInfo.Builder(123, componentName)
                    .setRequiredNetworkType(requireWiFi ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(delay)
                    .setPersisted(true)
                    .build();
            jobScheduler.schedule(info);
        }
    }

    /**
     * Skips backup entries already present locally; for inbox restores it also caps new rows so
     * the inbox page does not exceed the inbox limit.
     */
    private void restoreRecordings(List<RecordingEntry> backup, boolean isSaved) {
        List<RecordingEntry> existing;
        int allowedRestores = 0;
        if (isSaved) {
            existing = database.getTrimmedTrash();
            existing.addAll(getQueuedRecordings());
            allowedRestores = 0;
        } else {
            existing = database.getInbox();
            existing.addAll(database.getTrimmedTrash());
            List<RecordingEntry> allExistingInbox = database.getInboxPage();
            int inboxAvailableSize = allExistingInbox.size();
            existing.addAll(allExistingInbox);
            existing.addAll(getQueuedRecordings());
            // Example: a limit of 100 with 95 entries on the inbox page allows 5 new rows; with
            // 110 entries the result is negative and clamped to 0.
            allowedRestores = getInboxLimit() - inboxAvailableSize;
            if (allowedRestores < 0) {
                allowedRestores = 0;
            }
            Log.d("SyncService", String.format("Inbox restore allowed for %d", allowedRestores));
        }

        for (RecordingEntry recording : backup) {
            RecordingEntry exists = findMatching(recording, existing);
            if (exists == null) {
                // The cap applies only to inbox restores; saved restores ignore allowedRestores
                // even though it is decremented for them too.
                if (!isSaved && allowedRestores <= 0)
                    continue;
                database.persistRecording(recording, isSaved);
                --allowedRestores;
                // Each restored row resets the three contact check timestamps under the shared
                // AppConfig lock, as syncContacts does for new cloud entries.
                synchronized (AppConfig.lock) {
                    SettingsUtil.writeLongPref(getBaseContext(),
                            "lastContactsCheckTimeInbox", 0L);
                    SettingsUtil.writeLongPref(getBaseContext(),
                            "lastContactsCheckTimeSaved", 0L);
                    SettingsUtil.writeLongPref(getBaseContext(),
                            "lastContactsCheckTimeHistory", 0L);
                }
            } else if (!isSaved && exists.isActive()) {
                Log.d("SyncService", String.format("Already exists %s %s %s",
                        exists.getDate(), exists.getPhoneNumber(),
                        exists.isActive() ? "Saved" : ""));
            }
        }
    }

    /**
     * The action code selects the branch in onHandleIntent; an unknown code runs the default
     * branch.
     */
    public static void startSync(Context context, int action) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", action);
        SettingsUtil.startServiceCompat(context, intent);
    }

    /**
     * The link is made only when contactId is above 0 and recordingId is at least 0; otherwise the
     * run just reloads the contact set.
     */
    public static void startContactUpdate(Context context, long contactId, int recordingId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", 10);
        intent.putExtra("recording_id", recordingId);
        intent.putExtra("contact_id", contactId);
        SettingsUtil.startServiceCompat(context, intent);
    }

}

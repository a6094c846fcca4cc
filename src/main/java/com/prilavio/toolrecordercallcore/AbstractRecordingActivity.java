/*
 * Gives list fragments a data source bound to one list type or one contact, and refreshes the
 * shown list when sync broadcasts arrive. onCreate builds one RecordingsManager that all sources
 * share. Each source method that opens the database locks on that manager, reopens it readable or
 * writable, does its work and closes it in a finally block, so open and close calls from different
 * sources never overlap. After writing, the write methods ask the manager to start sync work.
 * onResume registers two local receivers that call the subclass's refreshList and rebuilds the
 * cloud provider that sources report; onPause unregisters the receivers.
 */
package com.prilavio.toolrecordercallcore;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.prilavio.toolrecordercallcore.cloud.CloudProvider;
import com.prilavio.toolrecordercallcore.cloud.CloudServiceManager;
import com.prilavio.toolrecordercallcore.contact.ContactDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base class for activities that manage lists of recordings through
 * {@link RecordingListFragment.RecordingListHost} sources. A source loads
 * recordings by list type or by contact, and adds, updates or deletes
 * recordings.
 */
public abstract class AbstractRecordingActivity extends AppCompatActivity {
	/**
	 * Created in onCreate and shared by every source. It is also the lock those sources
	 * synchronize on, so only one reopen, work and close cycle runs at a time.
	 */
	private RecordingsManager dbHelper;
	/**
	 * Both registered in onResume, each for a different action. Either one leads to refreshList.
	 */
	protected SyncReceiver syncFinishedReceiver;
	protected SyncReceiver refreshReceiver;
	protected SyncReceiver dataReceiver;
	/**
	 * Rebuilt on each onResume and may be null. Sources treat null as no cloud: the filter type is
	 * -1 and sync is disabled.
	 */
	protected CloudProvider cloudService;
	protected ProgressDialog progressDialog;

	/**
	 * Called by SyncReceiver and at the end of addRecordings. Subclasses reload whatever list they
	 * display.
	 */
	protected abstract void refreshList();

	public RecordingListFragment.RecordingListHost createRecordingsSource(String contactKey) {
		// Type 2 is the contact case in getRecordings, which passes contactKey on to
		// getRecordingsForContact.
		return new RecordingActions(2, contactKey);
	}

	public RecordingListFragment.RecordingListHost createSource(int listType) {
		// listType selects the query in getRecordings. Types 0, 1, 3, 4 and 5 have queries, and
		// any other value gives an empty list.
		return new RecordingActions(listType);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = new RecordingsManager(this);
		progressDialog = new ProgressDialog(this);
	}

	@Override
	public void onPause() {
		// Removes the receivers registered in onResume, so broadcasts stop reaching refreshList
		// while the activity is paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncFinishedReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		// Resuming the activity clears any pending new-call notification.
		RecordingNotification notification = RecordingNotification.getInstance(this);
		notification.cancelNewCallNotification();
		// Fresh receiver objects are made on each resume because the earlier ones were
		// unregistered in onPause.
		syncFinishedReceiver = new SyncReceiver();
		refreshReceiver = new SyncReceiver();
		dataReceiver = new SyncReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(syncFinishedReceiver,
				new IntentFilter("com.solsalia.broadcast.sync.finished"));
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
				new IntentFilter("com.solsalia.broadcast.refresh_recording_list"));
		// The provider is recreated on each resume, and reconnect is called only when
		// createProvider returned one.
		cloudService = new CloudServiceManager(this).createProvider();
		if (cloudService != null) {
			cloudService.reconnect();
		}
		// super.onResume runs last. An IllegalArgumentException from it is logged rather than
		// thrown.
		try {
			super.onResume();
		} catch (IllegalArgumentException e) {
			Log.e("AbstrctRecrdingActivity", "Failed to perform super.onResume activity", e);
		}
	}

	protected class SyncReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions lead to the same refresh, and any other action is ignored.
			if (intent.getAction().equals("com.solsalia.broadcast.sync.finished")) {
				refreshList();
			} else if (intent.getAction().equals("com.solsalia.broadcast.refresh_recording_list")) {
				refreshList();
			}
		}
	}

	/**
	 * sourceType selects the query in getRecordings. sourceArg holds the contact key for type 2
	 * and stays null when the one-argument constructor is used.
	 */
	private class RecordingActions implements RecordingListFragment.RecordingListHost {
		private int sourceType;
		private String sourceArg;

		public RecordingActions(int type, String arg) {
			sourceType = type;
			sourceArg = arg;
		}

		public RecordingActions(int type) {
			sourceType = type;
		}

		@Override
		public void addRecordings(List<RecordingEntry> entries, boolean failedToUpload) {
			// Null or empty input returns before the database is opened or any sync is requested.
			if (entries == null || entries.size() < 1) {
				return;
			}
			boolean addedOutgoing = false;
			// Holding the lock across reopen, loop and close keeps another source from closing the
			// database partway through the loop.
			synchronized (dbHelper) {
				try {
					dbHelper.reopenWritable();
					for (RecordingEntry recording : entries) {
						// Only inactive recordings get a saved row, but active ones still go
						// through the cloud-location step below.
						if (!recording.isActive()) {
							dbHelper.saveRecording(recording);
						}
						// Outgoing kind-0 recordings get 9 or 10 from markRecording. Other
						// recordings get 3 only when the upload failed and they are not playable.
						// Example: failedToUpload true, outgoing, kind 0, not playable gives 10.
						if (recording.isOutgoing() && recording.getKind() == 0) {
							markRecording(recording, failedToUpload);
							addedOutgoing = true;
						} else if (failedToUpload && !recording.isPlayable()) {
							dbHelper.setCloudLocation(recording, 3);
						}
					}
				} finally {
					dbHelper.closeDatabase();
				}
			}
			// Runs after the database is closed. A full sync is requested only if an outgoing
			// recording was marked, while an upload sync is requested on every non-empty call.
			refreshList();
			if (addedOutgoing) {
				dbHelper.requestSyncAll();
			}
			dbHelper.requestSyncUpload();
		}

		private void markRecording(RecordingEntry recording, boolean failedToUpload) {
			// 10 needs both a failed upload and a non-playable recording. Example: failedToUpload
			// false gives 9 whatever the playability.
			if (failedToUpload && !recording.isPlayable()) {
				dbHelper.setCloudLocation(recording, 10);
			} else {
				dbHelper.setCloudLocation(recording, 9);
			}
		}

		@Override
		public void updateRecordings(List<RecordingEntry> entries, boolean failedToUpload, boolean failedToDelete) {
			if (entries == null || entries.size() < 1) {
				return;
			}
			synchronized (dbHelper) {
				try {
					dbHelper.reopenWritable();
					for (RecordingEntry recording : entries) {
						// Each entry's cloud status is updated from the two failure flags. A
						// delete sync is requested once the database is closed.
						dbHelper.updateCloudStatus(recording, failedToUpload, failedToDelete);
					}
				} finally {
					dbHelper.closeDatabase();
				}
			}
			dbHelper.requestSyncDelete();
		}

		@Override
		public void removeRecordings(List<RecordingEntry> entries) {
			if (entries == null || entries.size() < 1) {
				return;
			}
			// Makes no local database change; the whole list is handed to the manager's
			// delete-sync request.
			dbHelper.requestSyncDeleteList(entries);
		}

		/**
		 * Trash entries: a recording without a cloud copy loses its file and row at once. One with
		 * a cloud copy is left to the sync service: deleted everywhere (7), or only its local copy
		 * (8) when deleteEverywhere is false.
		 */
		@Override
		public boolean deleteRecordingsPermanently(List<RecordingEntry> entries, boolean deleteEverywhere, boolean deleteCloud) {
			if (entries == null || entries.size() < 1) {
				return false;
			}
			boolean deleted = true;
			synchronized (dbHelper) {
				try {
					dbHelper.reopenWritable();
					for (RecordingEntry recording : entries) {
						if (recording.isPlayable()) {
							// deleteEverywhere and deleteCloud are passed in updateCloudStatus's
							// two flag positions.
							dbHelper.updateCloudStatus(recording, deleteEverywhere, deleteCloud);
						} else {
							dbHelper.removeRecording(recording);
						}
					}
				} catch (SQLException e) {
					Log.e("AbstrctRecrdingActivity", "Failed to delete recordings", e);
					deleted = false;
				} finally {
					dbHelper.closeDatabase();
				}
			}
			dbHelper.requestSyncDelete();
			return deleted;
		}

		@Override
		public boolean deleteRecordings(List<RecordingEntry> entries, boolean failedToUpload, boolean failedToDelete) {
			if (entries == null || entries.size() < 1) {
				return false;
			}
			boolean removedRecordings = false;
			synchronized (dbHelper) {
				try {
					dbHelper.reopenWritable();
					for (RecordingEntry recording : entries) {
						// A non-playable recording goes to trash, and when failedToUpload is true
						// every entry does; otherwise its cloud status is updated. Example:
						// playable entry with failedToUpload false goes to updateCloudStatus.
						if (!recording.isPlayable() || failedToUpload) {
							dbHelper.moveToTrash(recording);
							removedRecordings = true;
						} else {
							dbHelper.updateCloudStatus(recording, failedToUpload, failedToDelete);
						}
					}
				} catch (SQLException e) {
					// The exception is only logged, so the return value reflects only the trash
					// moves made before it.
					Log.e("AbstrctRecrdingActivity", "Failed to delete recordings", e);
				} finally {
					dbHelper.closeDatabase();
				}
			}
			dbHelper.requestSyncDelete();
			return removedRecordings;
		}

		@Override
		public void updateContactName(String contactKey, String contactName) {
			synchronized (dbHelper) {
				try {
					dbHelper.reopenWritable();
					dbHelper.updateContactName(contactKey, contactName);
				} finally {
					dbHelper.closeDatabase();
				}
			}
		}

		@Override
		public Map<String, String> getContactNames() {
			synchronized (dbHelper) {
				try {
					// A readable open is enough here. The name map is built before the finally
					// block closes the database.
					dbHelper.reopenReadable();
					ContactDao alertsData = dbHelper.getAlerts();
					return alertsData.getNamesByNumber();
				} finally {
					dbHelper.closeDatabase();
				}
			}
		}

		@Override
		public ArrayList<RecordingEntry> getRecordings() {
			ArrayList<RecordingEntry> recordings = null;
			synchronized (dbHelper) {
				List<String> contacts;
				// Each case wraps its own reopen and close. Example: type 4 collects the alert
				// numbers of type 1 and loads their recordings, and type 5 does the same for type
				// 0.
				switch (sourceType) {
					case 0:
						try {
							dbHelper.reopenReadable();
							recordings = dbHelper.getInboxPage();
						} finally {
							dbHelper.closeDatabase();
						}
						break;
					case 1:
						try {
							dbHelper.reopenReadable();
							recordings = dbHelper.getSavedRecordings();
						} finally {
							dbHelper.closeDatabase();
						}
						break;
					case 2:
						try {
							dbHelper.reopenReadable();
							recordings = dbHelper.getRecordingsForContact(AbstractRecordingActivity.this,
									sourceArg, false);
						} finally {
							dbHelper.closeDatabase();
						}
						break;
					case 4:
						try {
							dbHelper.reopenReadable();
							contacts = dbHelper.getAlerts().getNumbersByType(1);
							recordings = dbHelper.getRecordingsForContacts(AbstractRecordingActivity.this, contacts,
									false);
						} finally {
							dbHelper.closeDatabase();
						}
						break;
					case 5:
						try {
							dbHelper.reopenReadable();
							contacts = dbHelper.getAlerts().getNumbersByType(0);
							recordings = dbHelper.getRecordingsForContacts(AbstractRecordingActivity.this, contacts,
									false);
						} finally {
							dbHelper.closeDatabase();
						}
						break;
					case 3:
						try {
							dbHelper.reopenReadable();
							recordings = dbHelper.getTrimmedTrash();
						} finally {
							dbHelper.closeDatabase();
						}
						break;
					default:
						break;
				}
			}
			// Never returns null: an unmatched type or a null query result gives an empty list.
			return (recordings != null) ? recordings : new ArrayList<RecordingEntry>();
		}

		@Override
		public CloudProvider getCloudService() {
			return cloudService;
		}

		@Override
		public int getFilterType() {
			// -1 stands for no cloud provider.
			return (cloudService != null) ? cloudService.getType() : -1;
		}

		@Override
		public boolean isSyncEnabled() {
			// True only when a provider exists and is either connected or syncing.
			return cloudService != null && (cloudService.isConnected() || cloudService.isSyncing());
		}
	}

	public boolean shouldHandleAction(int action) {
		// The base class accepts no action; subclasses can override this.
		return false;
	}
}

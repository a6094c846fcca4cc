/*
 * Keeps the app's recordings table and its contact-key tables in an SQLite database, and turns
 * query rows into RecordingEntry objects. Most listings filter rows by a Status code (0 is what
 * the inbox queries read, 1 is what the saved queries read, 2 is set on trashing) and by
 * CloudLocation codes that the cloud-state methods assign. Any status change or row deletion also
 * rebuilds the home-screen widget counts through refreshWidget. Sync work goes to SyncService as
 * an intent with an integer action. The shared `database` field starts as null unless a
 * constructor opens it, so callers must open it before running any query.
 */
package com.prilavio.toolrecordercallcore;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.cloud.SyncService;
import com.prilavio.toolrecordercallcore.builtin.BuiltInRecorder;
import com.prilavio.toolrecordercallcore.contact.ContactDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every SQL statement is built by String.format or concatenation. Text values pass through
 * DatabaseUtils.sqlEscapeString, which quotes them and doubles any embedded quotes. Numeric ids
 * and codes are inserted directly into the SQL.
 */
public class RecordingsManager {
	/**
	 * Modes understood by openDatabase. DB_CLOSE closes a handle that is already open; it never
	 * opens one.
	 */
	private static final int DB_CLOSE = 0;
	private static final int DB_READWRITE = 1;
	private static final int DB_READONLY = 2;
	
	private Context context = null;
	private Resources resources = null;
	/**
	 * Stays null until openDatabase gets a handle from dbHelper. After closeDatabase it still
	 * holds the closed handle, and isDatabaseOpen then reports false.
	 */
	private SQLiteDatabase database;
	private RecordingsDatabaseHelper dbHelper;
	/**
	 * Locked only by the two contact-map builders, so one thread at a time resolves contacts and
	 * may rename keys. No other query takes this lock.
	 */
	private ReentrantLock dbLock = new ReentrantLock();
	/**
	 * BuiltInRecorder instance whose directory deleteFile checks before it removes a file.
	 */
	private BuiltInRecorder settings = null;
	
	public RecordingsManager(Context context, int databaseOpenType) {
		init(context, databaseOpenType);			
	}
	
	/**
	 * Opens nothing. During init the field is still null, so closeDatabase does nothing. Call
	 * reopenWritable or reopenReadable before any query.
	 */
	public RecordingsManager(Context context) {
		init(context, DB_CLOSE);
		}
	
	/**
	 * dbHelper must exist before openDatabase runs, because every open path asks the helper for a
	 * handle.
	 */
	private void init(Context context, int databaseOpenType) {
		this.context = context;
		resources = context.getResources();
		
		// Database file name and schema version 145 are passed to the helper, which creates or
		// upgrades the schema when a handle is first requested.
		dbHelper = new RecordingsDatabaseHelper(context, "recordings.db", null, 145);
		openDatabase(databaseOpenType);
		
		settings = BuiltInRecorder.getInstance(this.context);
		
	}
	
	/**
	 * Status 2 also stamps TrashTime with the current epoch milliseconds, and the trash queries
	 * sort by that column. For recId 5 this runs "UPDATE recordings SET status=2 ,TrashTime=<now>
	 * where id=5". Any other status leaves TrashTime unchanged. The widget is refreshed afterwards
	 * because its counts depend on status.
	 */
	private void updateStatus(int recId, int status) {
		String trashTimeStr = status == 2 ? String.format(Locale.US, ",TrashTime=%d", new Date().getTime()) : "";
		
		database.execSQL(String.format(Locale.US, "UPDATE recordings SET status=%d %s where id=%s", status, trashTimeStr, recId));
		
		refreshWidget();
	}
	
	/**
	 * Both text values are escaped and quoted. The id is formatted with %d, so it must be an int.
	 */
	public void setPhoneAndContact(int recId, String phoneNumber, String contact){
		database.execSQL(String.format(Locale.US, "UPDATE recordings SET PhoneNumber=%s, ContactName=%s WHERE id=%d;",
				DatabaseUtils.sqlEscapeString(phoneNumber), DatabaseUtils.sqlEscapeString(contact), recId));
	}
	
	
	/**
	 * Returns the inbox overflow, not the inbox page. cursorToList reverses the date-ascending
	 * query, so index 0 is the newest row. trimRecordings then drops the oldest rows above limit
	 * plus grace. The sublist starting at the limit is what remains past the inbox limit. Example
	 * with defaults 100 and 30 and 150 rows: the 20 oldest are trimmed, leaving 130, and indices
	 * 100 to 129 are returned (30 entries). With 100 rows or fewer the result is empty.
	 */
	public ArrayList<RecordingEntry> getInbox() {
		Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation " + 
				"from recordings where status=0 and  (CloudLocation <> 6 and CloudLocation <> 7 and CloudLocation <> 8) order by Date asc;", null);
		ArrayList<RecordingEntry> recordings = cursorToList(c);
		c.close();
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String numEntriesStr = sharedPref.getString("inbox_max_rec_limit", "100");
		// Both limits are stored as string preferences. A non-numeric value makes new Integer
		// throw NumberFormatException.
		int numEntries = new Integer(numEntriesStr).intValue();
		
		String trashLimit = sharedPref.getString("inbox_max_trash_limit", "30");
		int keepInTrashLimit = new Integer(trashLimit).intValue();
		
		trimRecordings(recordings, numEntries + keepInTrashLimit);
		
		if (numEntries < recordings.size()) {
			return new ArrayList<RecordingEntry>(recordings.subList(numEntries, recordings.size()));
		}
		
		return new ArrayList<>();
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}
	
	/**
	 * In READWRITE mode a read-only handle is closed and reopened writable, while an open writable
	 * handle is kept. READONLY opens only when nothing is open, so an already-open writable handle
	 * stays in use. Any other mode value does nothing.
	 */
	public void openDatabase(int databaseHandleType) {
		switch (databaseHandleType) {
		case DB_CLOSE:
			closeDatabase();
			break;
		case DB_READWRITE:
			if (isDatabaseOpen()) {
				if (isDatabaseReadOnly()) {
					closeDatabase();
					database = dbHelper.getWritableDatabase();
				}
			} else {
				database = dbHelper.getWritableDatabase();
			}
			break;
		case DB_READONLY:
			if (!isDatabaseOpen())
				database = dbHelper.getReadableDatabase();
			break;
		}
	}
	
	/**
	 * Runs only if and when the garbage collector reclaims this object. It cannot replace an
	 * explicit closeDatabase call.
	 */
	@Override
	public void finalize() throws Throwable {
		closeDatabase();
		super.finalize();
	}

	/**
	 * Max(id) always yields one row, which is NULL when the table is empty. Any exception while
	 * reading it is swallowed, leaving 0.
	 */
	public int getMaxId() {
		Cursor cursor = database.rawQuery(String.format(Locale.US, "select Max(id) from recordings;"), null);
		cursor.moveToFirst();
		int max = 0;
        try {
        	if (cursor.getCount() > 0) {
				max = cursor.getInt(0);
        	}
        } catch(Exception e) {}
        
		cursor.close();
		return max;
	}
	
	/**
	 * The only listing here that selects rows whose CloudLocation is 6, 7 or 8, which are the
	 * codes updateCloudStatus assigns. The inbox and saved listings exclude these codes. The list
	 * comes back newest first.
	 */
	public ArrayList<RecordingEntry> getCloudRecordings() {
		Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation " +
				"from recordings where (status=0 or status=1 or status=2) and  (CloudLocation = 6 or CloudLocation = 7 or CloudLocation = 8) order by Date asc;", null);
		ArrayList<RecordingEntry> recordings = cursorToList(c);
		c.close();
		
		return recordings;
	}
	
	/**
	 * Selects rows with CloudLocation 9 or 10 in any status, returned newest first.
	 */
	public ArrayList<RecordingEntry> getPendingCloudRecordings() {
		Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation " +
				"from recordings where  (CloudLocation = 9 OR CloudLocation = 10) order by Date asc;", null);
		ArrayList<RecordingEntry> recordings = cursorToList(c);
		c.close();
		
		return recordings;
	}
	
	/**
	 * One row per distinct phone number, with the most recent call first. buildContactMap keeps
	 * that order and closes the cursor.
	 */
	public Map<Long, ContactEntry> getContactsMap() {
		String query = String.format(Locale.US, "select PhoneNumber, max(date) from %s group by PhoneNumber order by max(date) desc", "recordings");
		
		Cursor c = database.rawQuery(query, null);
		return buildContactMap(context, "recordings", c);
	}
	
	/**
	 * This query adds an 18th column, duration, which readRecordings reads as the entry's label.
	 * It includes every status and excludes only CloudLocation 6 and 7.
	 */
	public ArrayList<RecordingEntry> getAllRecordings() {
		Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation, duration from recordings " +
				"where (CloudLocation <> 6 and CloudLocation <> 7) order by Date asc", null);
		
		ArrayList<RecordingEntry> listRec = readRecordings(c);
		
		c.close();
		
		return listRec;
	}
		
	public ArrayList<RecordingEntry> getSavedRecordings() {
		Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation " +
				"from recordings where status=1 and  CloudLocation <> 6 and CloudLocation <> 7 order by Date asc", null);
		ArrayList<RecordingEntry> recordings = cursorToList(c);
		c.close();
		
		return recordings;		
	}
	
	/**
	 * If the query throws IllegalStateException, the error is logged and 0 is returned.
	 */
	public int getSavedCount() {
		Cursor c = null;
		int count = 0;
		try {
			c = database.rawQuery("select Id " +
					"from recordings where status=1 and  CloudLocation <> 6 and CloudLocation <> 7", null);
		} catch(IllegalStateException e) {
			Log.e("RecordingsManager", "Can't get saved count", e);
		}
		if(c != null){
			count = c.getCount();
			c.close();
		}

		return count;		
	}
	
	/**
	 * Trims to the max_trash_limit preference. Entries beyond that limit are removed from the
	 * database or marked for cloud deletion as a side effect.
	 */
	public ArrayList<RecordingEntry> getTrimmedTrash() {
		return getTrash(true);
	}
	
	/**
	 * Returns every status-2 row regardless of cloud code, with no trimming. Because the ascending
	 * TrashTime order is reversed, the most recently trashed entry comes first.
	 */
	public ArrayList<RecordingEntry> getAllTrash() {
		Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation " +
				"from recordings where status=2 order by TrashTime asc", null);
		ArrayList<RecordingEntry> recordings = cursorToList(c);
		c.close();
		
		return recordings;
	}
		
	/**
	 * Same trimming as getInbox, but returns the newest numEntries entries. Example: 150 rows with
	 * limits 100 and 30 are trimmed to 130, and indices 0 to 99 are returned. With 100 rows or
	 * fewer the whole list is returned.
	 */
	public ArrayList<RecordingEntry> getInboxPage() {
		Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation " +
				"from recordings where status=0 and  (CloudLocation <> 6 and CloudLocation <> 7 and CloudLocation <> 8) order by Date asc;", null);
		ArrayList<RecordingEntry> recordings = cursorToList(c);
		c.close();
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		
		String numEntriesStr = sharedPref.getString("inbox_max_rec_limit", "100");
		int numEntries = new Integer(numEntriesStr).intValue();
		
		String trashLimit = sharedPref.getString("inbox_max_trash_limit", "30");
		int keepInTrashLimit = new Integer(trashLimit).intValue();
		
		trimRecordings(recordings, numEntries + keepInTrashLimit);
		
		if (numEntries < recordings.size()) {
			return new ArrayList<>(recordings.subList(0, numEntries));
		}
		
		return recordings;
	}
	
	/**
	 * Counts status-0 rows without CloudLocation 6 or 7, capped at the inbox limit. Example: 150
	 * such rows with limit 100 gives 100. A failed query gives 0.
	 */
	public int getUnsavedCount() {
		Cursor c = null;
		int count = 0;
		try {
			c = database.rawQuery("select Id " +
					"from recordings where status=0 and  CloudLocation <> 6 and CloudLocation <> 7", null);
		} catch (IllegalStateException e) {
			Log.e("RecordingsManager", "IllegalStateException in get unsaved count", e);
		}
		if(c != null) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			String recLimit = sharedPref.getString("inbox_max_rec_limit", "100");
			int maxInbox = new Integer(recLimit).intValue();
			count = Math.min(c.getCount(), maxInbox);
			c.close();
		}
		return count;		
	}

	public boolean isDatabaseOpen() {
		return database != null && database.isOpen();
	}
	
	public boolean isDatabaseReadOnly() {
		return isDatabaseOpen() && database.isReadOnly();
	}
	
	public void reopenWritable() {
		openDatabase(DB_READWRITE);
	}
	
	public void reopenReadable() {
		openDatabase(DB_READONLY);
	}
	
	/**
	 * Each request starts SyncService with an integer "action" extra and no other data.
	 */
	public void requestSyncUpload() {
		Intent i = new Intent(context, SyncService.class);
		i.putExtra("action", 2);
		SettingsUtil.startServiceCompat(context, i);
	}
	
	public void requestSyncDelete() {
		Intent i = new Intent(context, SyncService.class);
		i.putExtra("action", 4);
		SettingsUtil.startServiceCompat(context, i);
	}
	
	public void requestSyncAll() {
		Intent i = new Intent(context, SyncService.class);
		// Passes action 12, the sum of 8 and the 4 used by requestSyncDelete.
		i.putExtra("action", 8 + 4);
		SettingsUtil.startServiceCompat(context, i);
	}
	
	/**
	 * Both counts are queried again on every call, so the widget reflects the current table.
	 */
	public void refreshWidget() {
		int inboxCount = getUnsavedCount();
		int savedCount = getSavedCount();
		
		ComponentName widget = new ComponentName(context, AppConfig.receiverClass);

		AppWidgetManager wm = AppWidgetManager.getInstance(context);
		
		// AppConfig.apiLevel is passed as the layout resource id of the remote view.
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), AppConfig.apiLevel);
		updateViews.setTextViewText(R.id.widgetInboxText, String.format(Locale.US, resources.getString(R.string.inbox) + "\n%s", inboxCount));
		updateViews.setTextViewText(R.id.widgetSavedText, String.format(Locale.US, resources.getString(R.string.saved) + "\n%s", savedCount));
		
		Intent inboxWidgetIntent = new Intent(context, AppConfig.serviceClass);
		inboxWidgetIntent.setAction("com.prilavio.widget.inbox");
		// Each PendingIntent gets its own request code (0, 1, 2) as well as its own action. With
		// FLAG_UPDATE_CURRENT, a matching existing PendingIntent keeps its identity and only has
		// its extras replaced. FLAG_IMMUTABLE is required for PendingIntents on recent Android
		// versions.
		PendingIntent pInbox = PendingIntent.getActivity(context, 0, inboxWidgetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		Intent savedWidgetIntent = new Intent(context, AppConfig.serviceClass);
		savedWidgetIntent.setAction("com.prilavio.widget.saved");
		PendingIntent pSaved = PendingIntent.getActivity(context, 1, savedWidgetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		//set up click listeners
		Intent searchIntent = new Intent(context, AppConfig.serviceClass);
		searchIntent.setAction("com.prilavio.widget.search.saved");
		searchIntent.putExtra("SearchCalledFrom", "saved");
		searchIntent.putExtra("Option", "search");
		
		PendingIntent pendingSearchIntent = PendingIntent.getActivity(
				context, 2, searchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);
		
		updateViews.setOnClickPendingIntent(R.id.widgetSearchIcon, pendingSearchIntent);
		updateViews.setOnClickPendingIntent(R.id.widgetInboxText, pInbox);
		updateViews.setOnClickPendingIntent(R.id.widgetSavedText, pSaved);
		// The widget icon reuses the inbox intent.
		updateViews.setOnClickPendingIntent(R.id.widgetIcon, pInbox);
		
		// Updating by ComponentName pushes these views to every placed instance of that widget
		// provider.
		wm.updateAppWidget(widget, updateViews);	
	}
	
	
	/**
	 * Migrates each of the three contact tables once. Its flag is written only after
	 * migrateContactKeys returns, so a migration that throws is tried again on the next call.
	 */
	public void upgradeContactFlags() {
		if (!SettingsUtil.readBooleanPref(context, "db-upgrade-contacts-to-ignore-flag", false)) {
			migrateContactKeys(context, "contacts_to_ignore", database);
			SettingsUtil.writeBooleanPref(context, "db-upgrade-contacts-to-ignore-flag", true);
		}
		
		if(!SettingsUtil.readBooleanPref(context, "db-upgrade-contacts-to-record-flag", false)) {
			migrateContactKeys(context, "contacts_to_record", database);
			SettingsUtil.writeBooleanPref(context, "db-upgrade-contacts-to-record-flag", true);
		}
		
		if(!SettingsUtil.readBooleanPref(context, "db-upgrade-contacts-to-auto-save-flag", false)) {
			migrateContactKeys(context, "contacts_to_autosave", database);
			SettingsUtil.writeBooleanPref(context, "db-upgrade-contacts-to-auto-save-flag", true);
		}
	}
	
	/**
	 * Cursor columns follow the select list. Column 13 (ContactName) is stored through setNote,
	 * and index 13 is skipped in the constructor call. Returns null when no row has this id.
	 */
	public RecordingEntry getRecording(int id) {
		Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation " +
				"from recordings where id="+id, null);
		c.moveToFirst();
		RecordingEntry recordingEntry = null;
		
		if (!c.isAfterLast()) {
			String callerNum = sanitizeCallerName(c.getString(3));
			
			recordingEntry = new RecordingEntry(context, c.getInt(0), c.getString(1), c.getString(2), callerNum, c.getLong(4), c.getInt(5), c.getInt(6), c.getInt(7), c.getString(8), c.getString(9),c.getInt(10),c.getString(11),c.getString(12), c.getInt(14), c.getInt(15), c.getInt(16));
			recordingEntry.setNote(c.getString(13));
		}	
		c.close();
		
		return recordingEntry;
	}
	
	/**
	 * Rewrites every row whose FilePath equals oldPath exactly. Zero or several rows can match.
	 */
	public void updateFilePath(String oldPath, String newPath) {
		String oldPathWithName = DatabaseUtils.sqlEscapeString(oldPath);
		String newPathWithName = DatabaseUtils.sqlEscapeString(newPath);
		
		database.execSQL(String.format(Locale.US, "UPDATE recordings SET FilePath=%s WHERE FilePath=%s;", newPathWithName, oldPathWithName));
	}

	/**
	 * 1, 4 and 7 are the cloud codes whose rows cleanupCloudRecords deletes, so their files are
	 * removed first.
	 */
	private boolean isRemovableCloudState(RecordingEntry item) {
		final int kind = item.getKind();
		return kind == 1 ||
				kind == 4 ||
				kind == 7;
	}

	public void closeDatabase() {
		if (isDatabaseOpen()) {
			database.close();
		}
	}

	public void insertRecording(String name, String filePath, String phoneNumber, long timestamp, int callType, String contact, int editable) {
		insertRecordingFull(name, filePath, phoneNumber, timestamp, callType, contact, editable, -1, BuiltInRecorder.mode);
	}
	
	/**
	 * An empty phone number forces editable from 0 to 1. Every new row gets Status 0, so it lands
	 * in the inbox. In the VALUES list, the duration argument fills RecordingMode and
	 * recordingFilePathSource fills RecordingFileLocation. The long timestamp is formatted with
	 * %s, so no digit grouping is added.
	 */
	public void insertRecordingFull(String name, String filePath, String phoneNumber, long timestamp, int callType, String contact, int editable, int duration, int recordingFilePathSource) {
		String name1 = DatabaseUtils.sqlEscapeString(name);
		String filePath1 = DatabaseUtils.sqlEscapeString(filePath);
		
		if(editable == 0 && (phoneNumber.isEmpty())){
			editable = 1;
		}
		
		phoneNumber = DatabaseUtils.sqlEscapeString(phoneNumber);
		contact = DatabaseUtils.sqlEscapeString(contact);
		
		database.execSQL(String.format("INSERT INTO recordings(Name, FilePath, PhoneNumber, Date, Status,CallType,ContactName,Editable, RecordingMode, RecordingFileLocation) VALUES(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)", name1,filePath1,phoneNumber,timestamp,0,callType,contact,editable,duration, recordingFilePathSource));
	}
	
	/**
	 * Considers both inbox (0) and saved (1) rows and takes the newest by Date. It also resolves
	 * the contact lookup key for the sanitized number. The cursor is closed in finally even if the
	 * lookup throws.
	 */
	public RecordingEntry getLatestInboxRecording() {
		
		RecordingEntry recordingEntry = null;
		Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation " +
				"from recordings where (status=0 or status=1) and  CloudLocation <> 6 and CloudLocation <> 7 order by Date desc limit 1;", null);
		
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				String callerNum = sanitizeCallerName(c.getString(3));
				String lookupKey = ContactLookup.getLookupKey(context, callerNum);
				recordingEntry = new RecordingEntry(context, c.getInt(0), c.getString(1), c.getString(2), callerNum, c.getLong(4), c.getInt(5), c.getInt(6),c.getInt(7),c.getString(8),c.getString(9),c.getInt(10),c.getString(11),c.getString(12), c.getInt(14) , c.getInt(15), c.getInt(16));
				recordingEntry.setLookupDetails(lookupKey);
				recordingEntry.setNote(c.getString(13));
			}
		} finally {
			c.close();
		}
		
		return recordingEntry;	
	}
	
	public void moveToTrash(RecordingEntry item) {
		updateStatus(item.getRecordingId(), 2);
	}
	
	public void addSavedRecording(RecordingEntry item) {
		persistRecording(item, true);		
	}
	
	public void saveRecording(RecordingEntry item) {
		markSaved(item.getRecordingId());
	}
	
	/**
	 * Creates a new ContactDao bound to this manager and the "alerts" table on each call.
	 */
	public ContactDao getAlerts() {
		return new ContactDao(this, "alerts");
	}
	
	/**
	 * Returns "" when no row has this id. A row whose Comment is NULL returns null, because
	 * Cursor.getString returns null for SQL NULL.
	 */
	public String getComment(int recId) {
		Cursor c = database.rawQuery(String.format(Locale.US, "SELECT Comment FROM recordings WHERE Id=%s;", recId), null);
		c.moveToFirst();
		String comment = "";
		if (!c.isAfterLast()) {
			comment = c.getString(0);
		}
		c.close();
		return comment;
	}
		
	public String getCommentSubject(int recId) {
		Cursor c = database.rawQuery(String.format(Locale.US, "SELECT CommentSubject FROM recordings WHERE Id=%s;", recId), null);
		c.moveToFirst();
		String comment = "";
		if (!c.isAfterLast()) {
			comment = c.getString(0);
		}
		c.close();
		return comment;
	}
	
	/**
	 * Searches status-0 rows only, matching name, path, phone and Date. Returns 0 when nothing
	 * matches. If several rows match, the first one the cursor returns is used. Any exception
	 * reading the row also leaves 0.
	 */
	public int findRecordingId(String name, String filePath, String phoneNumber, long timestamp) {
		Cursor c = database.rawQuery(String.format(Locale.US, "select Id from recordings where status=0 and Name = %s and FilePath = %s and PhoneNumber = %s and Date = '%s'",
				DatabaseUtils.sqlEscapeString(name), DatabaseUtils.sqlEscapeString(filePath), DatabaseUtils.sqlEscapeString(phoneNumber), timestamp), null);
		c.moveToFirst();
		
		int recId = 0;
		try {
			if (c.getCount() > 0) {
				recId = c.getInt(0);
			}
		} catch(Exception e) {}
		c.close();
		return recId;
	}
	
	/**
	 * Needs the 18-column query from getAllRecordings, because index 17 is read as the label. Each
	 * row is inserted at index 0, so the date-ascending cursor becomes a newest-first list.
	 */
	private ArrayList<RecordingEntry> readRecordings(Cursor cursor) {
		ArrayList<RecordingEntry> recordings = new ArrayList<>();
		
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			String callerNum = sanitizeCallerName(cursor.getString(3));
			RecordingEntry e = new RecordingEntry(context, cursor.getInt(0), cursor.getString(1), cursor.getString(2), callerNum, cursor.getLong(4),cursor.getInt(5),cursor.getInt(6),cursor.getInt(7),cursor.getString(8),cursor.getString(9),cursor.getInt(10),cursor.getString(11),cursor.getString(12),cursor.getInt(14), cursor.getInt(15), cursor.getInt(16));
			e.setNote(cursor.getString(13)); //set contact name
			
			e.setLabel(cursor.getString(17));
			
			recordings.add(0, e);
			cursor.moveToNext();
		}
		
		return recordings;
	}

	/**
	 * An empty array returns "", which leaves the query unrestricted by id. Example: [3, 7]
	 * becomes " AND (id=3 OR id=7)".
	 */
	private String buildIdClause(int[] postponedRecordings) {
        StringBuilder sb = new StringBuilder(" AND (");
        if(postponedRecordings.length == 0){
            return "";
        }
        boolean first = true;
        for(int post: postponedRecordings){
            if(!first){
                sb.append(" OR ");
            }
            first = false;
            sb.append("id=");
            sb.append(post);
        }
        return sb.append(")").toString();
    }
	
	/**
	 * Writes the entry's kind to CloudLocation, its remote path to CloudPath and its contact key
	 * to CloudMetaPath. Failures are logged and do not propagate.
	 */
	public void updateCloudInfo(RecordingEntry entry) {	
		
		try{
			database.execSQL(String.format("UPDATE recordings SET CloudLocation=%s, CloudPath=%s, CloudMetaPath=%s WHERE ID=%s;"
		            ,entry.getKind(), DatabaseUtils.sqlEscapeString(entry.getRemotePath()), DatabaseUtils.sqlEscapeString(entry.getContactKey()), entry.getRecordingId()));
		}
		catch(Exception e){
			Log.e("RecordingsManager", "Failed to update cloud", e);
		}
	}
	
	public void clearContactInfo(int recId) {
		database.execSQL(String.format(Locale.US, "UPDATE recordings SET PhoneNumber=%s, ContactName=%s WHERE id=%d;"
				,DatabaseUtils.sqlEscapeString("") ,DatabaseUtils.sqlEscapeString(""), recId));
	}
	
	/**
	 * Maps the empty string and the localized incoming and outgoing placeholder strings to "". Any
	 * other value is returned unchanged. A null argument throws NullPointerException, so
	 * PhoneNumber rows read through here must not be NULL.
	 */
	String sanitizeCallerName(String callerNum) {
		boolean empty = false;
		
		empty |= callerNum.equals("");
		empty |= callerNum.equals(resources.getString(R.string.incoming));
		empty |= callerNum.equals(resources.getString(R.string.outgoing));
		
		return empty ? "" : callerNum;
	}
	
	public void updateDuration(int recId, int duration) {
		database.execSQL(String.format(Locale.US, "UPDATE recordings SET RecordingDuration=%s where id=%s",duration, recId));
	}
	
	/**
	 * insertRecording stores Status 0 with editable 0, and findRecordingId searches only status-0
	 * rows with the same four values, so it finds the row just inserted. It returns 0 if no row
	 * matches.
	 */
	public int addRecordingNow(String name, String filePath, String phoneNumber, int callType, String contact) {
		// Get the date
		final long timest = new Date().getTime();
		insertRecording(name, filePath, phoneNumber, timest, callType, contact, 0);
		return findRecordingId(name, filePath, phoneNumber, timest);
	}
	
	/**
	 * Deletes the recording's file and updates its cloud location.
	 */
	public void deleteLocalFile(RecordingEntry item) {
		// deleteFile may leave a built-in recorder file in place. The cloud code below changes
		// anyway.
		deleteFile(item, SettingsUtil.resolveStoragePath(item.getFilePath()));
		// Kind 2 becomes 1, 5 becomes 4 and 8 becomes 1, in both the entry and its row. Any other
		// kind is left unchanged.
		int kind = item.getKind();
		if (kind == 2) {
			item.setKind(1);
			updateCloudLocation(item.getRecordingId(), 1);
		} else if (kind == 5) {
			item.setKind(4);
			updateCloudLocation(item.getRecordingId(), 4);
		} else if (kind == 8) {
			item.setKind(1);
			updateCloudLocation(item.getRecordingId(), 1);
		}
		refreshWidget();
	}
	
	/**
	 * Same insert-then-find pattern as addRecordingNow, but using the caller's start time and the
	 * full set of columns.
	 */
	public int addRecordingWithDate(String name, String filePath, String phoneNumber, int callType, String contact, int editable, Date start, int duration, int recordingFilePathSource) {
		long timest = start.getTime();
		insertRecordingFull(name, filePath, phoneNumber, timest, callType, contact, editable, duration, recordingFilePathSource);
		return findRecordingId(name, filePath, phoneNumber, timest);
	}

    /**
     * Expects a newest-first list, so removing the last element removes the oldest entry. The loop
     * re-reads the size after each removal. Example: limit 2 with 4 entries handles the last two.
     * A playable entry is marked kind 7 and kept in the table. Any other entry loses its file and
     * row. Either way it leaves the list. If at least one entry was marked, a single sync with
     * action 4 starts after the loop.
     */
    private void trimRecordings(ArrayList<RecordingEntry> recordings, int limit) {
		boolean needSync = false;
		for (int i = recordings.size(); i > limit; i = recordings.size()) {
			RecordingEntry e = recordings.get(recordings.size() - 1);
			if (e.isPlayable()) {
				updateCloudStatus(e, true, true);
				needSync = true;
			} else {
				removeRecording(e);
			}
			recordings.remove(e);
		}
		
		if (needSync) {
			SyncService.startSync(context, 4);
		}
	}
	
	/**
	 * Files are deleted before the SQL below runs, because the rows that are then deleted carry
	 * the paths. getSavedRecordings and the trash listing exclude code 7, so a third query adds
	 * saved and trashed rows with code 7.
	 */
	public void cleanupCloudRecords() {
    	//from saved and trashed recordings
    	ArrayList<RecordingEntry>savedAndTrashedRecordings = getSavedRecordings();
    	savedAndTrashedRecordings.addAll(getTrash(false));
    	Cursor cloudCursor = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation " +
    			"from recordings where (status=1 or status=2) and CloudLocation = 7", null);
    	savedAndTrashedRecordings.addAll(cursorToList(cloudCursor));
    	cloudCursor.close();
    	
    	// Only kinds 1, 4 and 7 lose their local file here. These are the same codes whose rows
    	// are deleted further down.
    	for (RecordingEntry item: savedAndTrashedRecordings){
			if (isRemovableCloudState(item)) {
				String fn = SettingsUtil.resolveStoragePath(item.getFilePath());
				deleteFile(item, fn);
			}
		}
    	
    	//reset cloud location and clear paths
    	database.execSQL(String.format(Locale.US, "UPDATE recordings SET cloudlocation=%d,CloudPath='',CloudMetaPath='' WHERE (status=1 or status=2) AND (cloudlocation=%d OR cloudlocation=%d OR cloudlocation=%d)",
				0, 2, 5, 3));
    	
    	// Code 8 becomes 6. This runs before the delete, and 6 is not in the delete set, so these
    	// rows survive.
    	database.execSQL(String.format(Locale.US, "UPDATE recordings SET cloudlocation=%d,CloudPath='',CloudMetaPath='' WHERE (status=1 or status=2) AND cloudlocation=%d",
				6, 8));
    	
    	database.execSQL(String.format(Locale.US, "DELETE FROM recordings WHERE (status=1 or status=2) AND (cloudlocation=%d OR cloudlocation=%d OR cloudlocation=%d)",
				1, 7, 4));
    	
        refreshWidget();
    }
	
	/**
	 * Keeps every non-inbox row, and keeps inbox rows only if their Date is strictly after
	 * epochTime. An inbox row dated exactly at the cutoff is dropped. Rows are prepended, so the
	 * result is newest first.
	 */
	private ArrayList<RecordingEntry> cursorToListAfter(Cursor c, long epochTime) {
		ArrayList<RecordingEntry> arrayList = new ArrayList<>();
		
		c.moveToFirst();
		
		while (!c.isAfterLast()) {
			int status = c.getInt(5);
			long epoch = c.getLong(4);
			if (status != 0 || epoch > epochTime) {
				String callerNum = sanitizeCallerName(c.getString(3));
				RecordingEntry e = new RecordingEntry(context, c.getInt(0), c.getString(1), c.getString(2), callerNum, c.getLong(4),c.getInt(5),c.getInt(6),c.getInt(7),c.getString(8),c.getString(9),c.getInt(10),c.getString(11),c.getString(12), c.getInt(14), c.getInt(15), c.getInt(16));
				e.setNote(c.getString(13));
				
				arrayList.add(0, e);
			}
			c.moveToNext();
		}
		
		return arrayList;
	}
	
	/**
	 * Limited to saved or trashed rows with CloudLocation 1 or 4. An empty ids array returns all
	 * such rows.
	 */
	public ArrayList<RecordingEntry> getRecordingsByIds(int[] ids) {
		Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation " +
				"from recordings where (status=1 or status=2) and  (CloudLocation = 1 or CloudLocation = 4)"
				+ buildIdClause(ids) + " order by Date asc;", null);
		ArrayList<RecordingEntry> recordings = cursorToList(c);
		c.close();
		
		return recordings;
	}
	
	/**
	 * Returns -1 when no row has this id.
	 */
	public int getCloudLocation(int recId) {
		Cursor c = database.rawQuery("select cloudlocation from recordings where id=" + recId, null);

		c.moveToFirst();
		int location = -1;
		if (!c.isAfterLast()) {
			location = c.getInt(0);
		}
		
		c.close();
		
		return location;
	}
	
	/**
	 * Ordered by ascending TrashTime and then reversed, so trimming removes the entries that were
	 * trashed longest ago. The default limit is "10".
	 */
	public ArrayList<RecordingEntry> getTrash(boolean shouldTrim) {
		Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation " +
				"from recordings where status=2 and  CloudLocation <> 6 and CloudLocation <> 7 order by TrashTime asc", null);
		ArrayList<RecordingEntry> recordings = cursorToList(c);
		c.close();
		
		if (shouldTrim) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			String maxTrashLimit = sharedPref.getString("max_trash_limit", "10");
			int maxTrash = new Integer(maxTrashLimit).intValue();
			
			trimRecordings(recordings, maxTrash);
		}
		
		return recordings;
	}
	
	/**
	 * Returns a LinkedHashMap in the cursor's order. A repeated number keeps its first position,
	 * and the later contact replaces the value. Long.parseLong throws NumberFormatException if the
	 * resolved number contains no digits or any non-digit character. The finally block still
	 * closes the cursor and releases the lock. The lock is held during every contact lookup.
	 */
	public HashMap<Long, ContactEntry> buildContactMap(Context context, String contactsName, Cursor c) {
		HashMap<Long, ContactEntry> m = new LinkedHashMap<>();

		dbLock.lock();
		try {

		c.moveToFirst();	
		while (!c.isAfterLast()) {	
			String contactNum = c.getString(0);
			
			if (contactNum != null) {
				//try to get id from realnumber
				StringBuilder realNumber = new StringBuilder();
				
				String accessName = ContactLookup.getLookupKey(context, contactNum);
				if (accessName != null && !accessName.isEmpty()) {
					ContactInfo info = ContactLookup.getContactInfo(context, accessName, realNumber);
					
					if (info != null) {	
						m.put(Long.parseLong(realNumber.toString()), info);
					}
				}
			}
			
			
			c.moveToNext();
		}
		} finally {
			c.close();

			dbLock.unlock();
		}
		
		return m;
	}
	
	/**
	 * Sorting newest first with OFFSET equal to the inbox limit picks the first recording past the
	 * inbox. With limit 100, that is the 101st newest, and its Date is returned. Returns null when
	 * there are no more rows than the limit, or when the grace limit is 0 or less. The parse above
	 * throws on a non-numeric limit before the raw string is added to the SQL.
	 */
	public Date getInboxCutoffDate(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		
		String numEntriesStr = sharedPref.getString("inbox_max_rec_limit", "100");
		int numEntries = new Integer(numEntriesStr).intValue();
		String trashLimit = sharedPref.getString("inbox_max_trash_limit", "30");
		int keepInTrashLimit = new Integer(trashLimit).intValue();	    
	    
	    Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation " +
				"from recordings where status=0 and  (CloudLocation <> 6 and CloudLocation <> 7 and CloudLocation <> 8) " + 
				"order by Date desc " + 
				"LIMIT 1 " + 
				"OFFSET " + numEntriesStr + ";", null);
	    
	    ArrayList<RecordingEntry> recordings = cursorToList(c);
	    c.close();
	    
	    if (recordings.size() > 0 && keepInTrashLimit > 0) {
	    	return recordings.get(0).getDate();
	    } 
	    
	    return null;
	}
	
	public ArrayList<RecordingEntry> getRecordingsForContact(Context context, String contactKey, boolean onlyShowInbox) {
		List<String> phoneList = RecordingEntry.findContactNumbers(context, contactKey);
		Date cutoffDate = getInboxCutoffDate(context);
		return queryRecordingsForNumbers(phoneList, onlyShowInbox, cutoffDate);
	}
	
	public ArrayList<RecordingEntry> getRecordingsForContacts(Context context, List<String> phoneNumbers, boolean onlyShowInbox) {
		Date cutoffDate = getInboxCutoffDate(context);
		return queryRecordingsForNumbers(phoneNumbers, onlyShowInbox, cutoffDate);
	}
	
	/**
	 * Dashes are removed before each number is escaped. The trailing "OR" is cut with substring.
	 * Example: ["555-1234", "777"] gives " PhoneNumber = '5551234' OR PhoneNumber = '777'".
	 * Inbox-only mode uses status 0. Otherwise any status except 2 is included.
	 */
	public ArrayList<RecordingEntry> queryRecordingsForNumbers(List<String> phoneList, boolean onlyShowInbox, Date cutoffDate) {
		if (phoneList == null || phoneList.size() < 1) {
			return new ArrayList<>();
		}
		
		String where = "";
		
		for (String s:phoneList) {
			where += " PhoneNumber = ";
			s = s.replace("-", "");
			where += DatabaseUtils.sqlEscapeString(s);
			where += " OR";
		}
		
		where = where.substring(0, where.length()-2);
		
		String status = "";
		if (onlyShowInbox) {
			status = "status=0 and";
		} else {
			status = "status<>2 and";
		}
		
		Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation " +
				"from recordings where " + status + " (" + where + ") and  CloudLocation <> 6 and CloudLocation <> 7 order by Date asc;", null);
		
		ArrayList<RecordingEntry> recordings;
		
		// With a cutoff, inbox rows at or before that date are dropped, so the result matches what
		// getInboxPage shows.
		if (cutoffDate != null) {
			recordings = cursorToListAfter(c, cutoffDate.getTime());
		} else {
			recordings = cursorToList(c);
		}
		c.close();
		
		return recordings;
	}
	
	/**
	 * The file and its empty parent folder go first, then the row is deleted and the widget
	 * refreshed.
	 */
	public void removeRecording(RecordingEntry item) {
		String fn = SettingsUtil.resolveStoragePath(item.getFilePath());

		deleteFile(item, fn);
		purgeRecordingRow(item);
	}

	/**
	 * A file is skipped when the call direction is 2 and its path contains the built-in recorder
	 * directory (compared case-insensitively), unless managed_built_in_recorder is true. Otherwise
	 * the result of File.delete is ignored and parent cleanup follows.
	 */
	private void deleteFile(RecordingEntry item, String fn) {
		//Files of the built-in recorder are only deleted when managed
		if(item.getCallDirection() == 2 && item.getFilePath().toLowerCase().contains(settings.getDirectory().toLowerCase())){
			if (!SettingsUtil.readBooleanPref(context, "managed_built_in_recorder", false)) {
				return; 
			}
		}
		
		File f = new File(fn);
		f.delete();
		deleteFileAndParent(f);
	}

	/**
	 * Catches only NullPointerException from the parent cleanup and logs it. Other exceptions
	 * propagate.
	 */
	private void deleteFileAndParent(File f) {
		try {
			deleteEmptyParentDir(f);
		} catch (NullPointerException e) {
			AppLog.error("RecordingsManager", "Can't delete empty parent dir", e);
		}
	}
	
	private void purgeRecordingRow(RecordingEntry item) {
		database.execSQL(String.format(Locale.US, "DELETE FROM recordings WHERE id=%s", item.getRecordingId()));
		
		refreshWidget();
	}

	private void markSaved(int recId) {
		updateStatus(recId, 1);
	}

	/**
	 * Only the immediate parent is examined. A lone .nomedia file is deleted first so the folder
	 * can then count as empty. If p.list() returns null, p.delete() is attempted and then
	 * children.length throws NullPointerException, which deleteFileAndParent catches.
	 */
	private void deleteEmptyParentDir(File f) {
		if (f.getParent() != null) {
			File p = new File(f.getParent());
			if (p.isDirectory()) {
				String[] children = p.list();
				if (children != null && children.length == 1 && 
						children[0] != null && 
						children[0].equals(".nomedia")) {
					File nomedia = new File(p.getPath() + "/.nomedia");
					nomedia.delete();
				}
				
				children = p.list();
				if (children == null) {
					p.delete();
				}
				
				if (children.length < 1) {
					p.delete();
				}
			}
		}
	}

	/**
	 * Reads the 17-column layout shared by most queries. It prepends each entry, so a
	 * date-ascending cursor yields a newest-first list. It does not close the cursor; callers do.
	 */
	private ArrayList<RecordingEntry> cursorToList(Cursor cursor) {
		ArrayList<RecordingEntry> arrayList = new ArrayList<>();
		
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			String callerNum = sanitizeCallerName(cursor.getString(3));
			RecordingEntry e = new RecordingEntry(context, cursor.getInt(0), cursor.getString(1), cursor.getString(2), callerNum, cursor.getLong(4), cursor.getInt(5),cursor.getInt(6),cursor.getInt(7),cursor.getString(8),cursor.getString(9),cursor.getInt(10),cursor.getString(11),cursor.getString(12), cursor.getInt(14), cursor.getInt(15), cursor.getInt(16));
			e.setNote(cursor.getString(13));
			
			arrayList.add(0, e);
			cursor.moveToNext();
		}
		
		return arrayList;
	}
	
	/**
	 * First collects the table's existing non-empty contact keys. For each non-zero contact_id, it
	 * resolves a lookup key and inserts it as a new row unless that key was already collected.
	 * Finally it deletes every row with an empty or NULL contact_key, which removes the id-only
	 * rows the new rows replace. Per-id failures are logged and skipped. It always returns null.
	 */
	public HashMap<Long, ContactInfo> migrateContactKeys(Context context, String tableName, SQLiteDatabase db) {
		List<String> contactKeys = new ArrayList<>();
		Cursor c = db.rawQuery(String.format(Locale.US, "select contact_key from %s where contact_key <> ''", tableName), null);
		c.moveToFirst();
		
		String contactKey = "";
		
		while (!c.isAfterLast()) {
			contactKey = c.getString(c.getColumnIndex("contact_key"));
			if(contactKey != "")
				contactKeys.add(contactKey);
			c.moveToNext();
		}
		
		c.close();
		
		Cursor idCursor = db.rawQuery(String.format(Locale.US, "select contact_id from %s where contact_id <> 0", tableName), null);
		idCursor.moveToFirst();
		
		while (!idCursor.isAfterLast()) {
			long contactId = idCursor.getLong(0);
			if (contactId != 0L) {
				try {
					contactKey = ContactLookup.getLookupKeyById(context, String.valueOf(contactId));
					if (!contactKey.isEmpty() && !contactKeys.contains(contactKey)) {
						db.execSQL(String.format("INSERT INTO %S(contact_key) VALUES(%s)", tableName, DatabaseUtils.sqlEscapeString(contactKey)));
					}
				} catch (Exception e) {
					Log.e("RecordingsManager", "Failed to upgrade contact" + contactKey, e);
				}
			}
			idCursor.moveToNext();
		}
		
		try {
			db.execSQL(String.format(Locale.US, "DELETE FROM %s WHERE contact_key='' or contact_key IS NULL", tableName));
		} catch (Exception e) {
			Log.e("RecordingsManager", "Faild to delete rows when contact_key is empty in table " + tableName, e);
		}
		
		idCursor.close();
		
		return null;
	}
	
	/**
	 * Delegates to updateComments and does not use the context.
	 */
	void updateCommentsForContext(Context context, int recId, String subject, String comments) {
		updateComments(recId, subject, comments);
	}
	
	/**
	 * The contact-map builder may rewrite stored keys in this table while it reads them.
	 */
	public Map<Long, ContactEntry> getContactMap(String tableName) {
		Cursor c = database.rawQuery(String.format(Locale.US, "select contact_key from %s", tableName), null);
		return buildContactMapFromCursor(context, tableName, c);
	}

	/**
	 * The map entry and the table row are both added only when the key resolves to a contact. If
	 * parsing the number throws, nothing is inserted.
	 */
	public void addContactKey(String tableName, Map<Long, ContactEntry> m, String contactKey) {
		
		StringBuilder realNumber = new StringBuilder();
		ContactInfo contactInfo = ContactLookup.getContactInfo(context, contactKey, realNumber);
		if (contactInfo != null) {
			m.put(Long.parseLong(realNumber.toString()), contactInfo);
			database.execSQL(String.format(Locale.US, "INSERT INTO %s(contact_key) VALUES(%s)", tableName, DatabaseUtils.sqlEscapeString(contactKey)));
		}
	}

	/**
	 * The map is keyed by the parsed phone number that addContactKey and the builders use, so
	 * contactId must be that same value for the map entry to be removed. The row is deleted by key
	 * regardless.
	 */
	public void removeContactKey(String tableName, Map<Long, ContactEntry> m, String contactKey, long contactId) {
		
		m.remove(contactId);
		database.execSQL(String.format(Locale.US, "DELETE FROM %s WHERE contact_key=%s", tableName, DatabaseUtils.sqlEscapeString(contactKey)));	
	}
	
	/**
	 * Failures are logged and swallowed, so callers are not told whether the row changed.
	 */
	public void updateCloudPaths(int recId, int cloudLocation, String cloudPath, String cloudMetaPath) {		
		try {
		database.execSQL(String.format("UPDATE recordings SET CloudLocation=%s, CloudPath=%s, CloudMetaPath=%s WHERE ID=%s;"
	            ,cloudLocation, DatabaseUtils.sqlEscapeString(cloudPath), DatabaseUtils.sqlEscapeString(cloudMetaPath), recId));
		}
		catch(Exception e) {
			Log.e("RecordingsManager", "Failed to update cloud", e);
		}
	}
	
	public void updateCloudLocation(int recId, int cloudLocation) {
		try {
		database.execSQL(String.format(Locale.US, "UPDATE recordings SET CloudLocation=%s WHERE ID=%s;"
	            ,cloudLocation, recId));
		}
		catch(Exception e) {
			Log.e("RecordingsManager", "Failed to update cloud location", e);
		}
	}
	
	/**
	 * Sends action 9 (4 + 5) with the ids in list order. An empty list sends an empty array.
	 */
	public void requestSyncDeleteList(List<RecordingEntry> deleteList) {
		Intent i = new Intent(context, SyncService.class);
		i.putExtra("action", 4 + 5);
		
		int recs[] = new int[deleteList.size()];
		
		for (int j = 0; j < deleteList.size(); j++) {
			recs[j] = deleteList.get(j).getRecordingId();	
		}
		
		i.putExtra("recs", recs);
		SettingsUtil.startServiceCompat(context, i);
	}
	
	/**
	 * Updates the in-memory entry first, then writes its kind, remote path and contact key to the
	 * row.
	 */
	public void setCloudLocation(RecordingEntry item, int location) {
		item.setKind(location);
		updateCloudPaths(item.getRecordingId(), item.getKind(), item.getRemotePath(), item.getContactKey());
	}
	
	/**
	 * Playable entries become kind 7 when staySaved is true, or kind 8 when only deleteCloud is
	 * true. Entries that are not playable become 6 only when deleteCloud is true. Any other
	 * combination keeps the current kind. The row is written in every case. trimRecordings calls
	 * this with (true, true), giving 7.
	 */
	public void updateCloudStatus(RecordingEntry item, boolean staySaved, boolean deleteCloud) {
		if (item.isPlayable()) {
			if (staySaved) {
				item.setKind(7);
			} else {
				if (deleteCloud) {
					item.setKind(8);
				}
			}
		} else {
			if (deleteCloud) {
				item.setKind(6);	
			}	
		}
		
		updateCloudPaths(item.getRecordingId(), item.getKind(), item.getRemotePath(), item.getContactKey());
	}
	
	public void updateComments(int recId, String subject, String comments) {
		subject = DatabaseUtils.sqlEscapeString(subject);
		comments = DatabaseUtils.sqlEscapeString(comments);
		
		try {
			database.execSQL(String.format("UPDATE recordings SET CommentSubject=%s,Comment = %s WHERE ID=%s;"
		            ,subject, comments, recId));
		}
		catch(Exception e) {
			Log.e("RecordingsManager", "Failed to update comments", e);
		}
	}

	public void updateCommentSubject(int recId, String subject) {
		subject = DatabaseUtils.sqlEscapeString(subject);

		try {
			database.execSQL(String.format("UPDATE recordings SET CommentSubject=%s WHERE ID=%s;",
					subject, recId));
		}
		catch (Exception e) {
			Log.e("RecordingsManager", "Failed to update comments", e);
		}
	}
	
	/**
	 * The getters feed insertRecordingFull positionally. getIndex supplies the call type, getName
	 * the contact, getSyncState editable, getCallDirection the duration argument and
	 * getSubscriptionId the file-location source. findRecordingId must run before saveRecording,
	 * because it searches only status-0 rows. If no row is found, the later updates target id 0.
	 */
	public void persistRecording(RecordingEntry recEntry, boolean saved) {
		RecordingEntry rec = recEntry;
		
		insertRecordingFull(rec.getName(), rec.getFilePath(), rec.getPhoneNumber(), rec.getDate().getTime(),
			rec.getIndex(), rec.getName(), rec.getSyncState(), rec.getCallDirection(), rec.getSubscriptionId());
		
		int recId = findRecordingId(rec.getName(), rec.getFilePath(), rec.getPhoneNumber(), rec.getDate().getTime());
		rec.setRecordingId(recId);
		if (saved) {
			saveRecording(rec);	
		}
		
		updateDuration(recId, rec.getDuration());
		updateCloudPaths(recId, rec.getKind(), rec.getRemotePath(), rec.getContactKey()); //this will update the cloud info
		// Stores the lookup key as the comment subject and the photo URI as the comment.
		updateComments(recId, rec.getLookupKey(), rec.getPhotoUri());
	}
	
	/**
	 * Matches the PhoneNumber column against the contactKey argument. Every recording with that
	 * number gets the new name.
	 */
	public void updateContactName(String contactKey, String contactName) {
		try {
			database.execSQL(String.format("UPDATE recordings SET ContactName=%s WHERE PhoneNumber=%s;"
		            ,DatabaseUtils.sqlEscapeString(contactName), DatabaseUtils.sqlEscapeString(contactKey)));
		}
		catch(Exception e) {
			Log.e("RecordingsManager", "Failed to update contact name", e);
		}
	}
	
	/**
	 * Returns true whenever the two keys differ, even if no row held contactKey.
	 */
	public boolean renameContactKey(Context context, String tableName, String lookupKey, String contactKey) {
		if (!lookupKey.equals(contactKey)) {
			database.execSQL(String.format(Locale.US, "UPDATE '%s' SET contact_key=%s WHERE contact_key=%s", tableName,
					DatabaseUtils.sqlEscapeString(lookupKey), DatabaseUtils.sqlEscapeString(contactKey)));
			return true;
		}
		
		return false;
	}
	
	/**
	 * Column 0 holds stored contact keys. Each one that resolves is turned into a phone number and
	 * back into a lookup key. When that lookup key differs, the row is rewritten and the contact
	 * gets the new key. Unlike buildContactMap, it uses an unordered HashMap. The cursor is closed
	 * and the lock released in finally.
	 */
	public HashMap<Long, ContactEntry> buildContactMapFromCursor(Context context, String contactsName, Cursor c) {
		HashMap<Long, ContactEntry> m = new HashMap<>();
		
		dbLock.lock();
		try {
		
		c.moveToFirst();	
		while (!c.isAfterLast()) {	
			String contactNum = c.getString(0);
			
			if (contactNum != null) {
				//try to get id from realnumber
				StringBuilder realNumber = new StringBuilder();
				ContactInfo contactInfo = ContactLookup.getContactInfo(context, contactNum, realNumber);
				
				if (contactInfo != null) {
					String lookupKey = ContactLookup.getPhoneNumber(context, contactNum);
					if (lookupKey != null && !lookupKey.isEmpty()) {
						lookupKey = ContactLookup.getLookupKey(context, lookupKey);
																	
						if (!lookupKey.isEmpty()) {
							if (renameContactKey(context, contactsName, lookupKey, contactNum)) {
								contactInfo.setLookupKey(lookupKey);
							}
						}
					}
					m.put(Long.parseLong(realNumber.toString()), contactInfo);
				}
			}
			
			
			c.moveToNext();
		}
		} finally {
			c.close();

			dbLock.unlock();
		}
		
		return m;
	}
	    
}

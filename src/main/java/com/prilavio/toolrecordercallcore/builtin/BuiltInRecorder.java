/*
 * Imports call recordings made by the phone's own recorder into the app's recordings database. A
 * single shared instance picks a recordings directory and a settings activity from the device
 * manufacturer on Android P and newer; otherwise the directory stays empty and isConfigured
 * reports false. importRecordings scans that directory for audio files newer than stored
 * timestamps, keeps those whose estimated start falls inside the given call window, and adds each
 * as a database record. saveRecording later moves or copies such a file to the app's own path and
 * updates the record's path and cloud state.
 */
package com.prilavio.toolrecordercallcore.builtin;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Environment;

import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.AppLog;
import com.prilavio.toolrecordercallcore.AudioRecorder2;
import com.prilavio.toolrecordercallcore.RecordingEntry;
import com.prilavio.toolrecordercallcore.ContactLookup;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.RecordingNotification;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class BuiltInRecorder {

	/**
	 * Created lazily by getInstance, and it keeps the context of that first call.
	 */
	private static BuiltInRecorder instance = null;

	/**
	 * Snapshot of one candidate file taken when the directory is listed: its absolute path, its
	 * file name and its modification time in milliseconds.
	 */
	public class BuiltInRecording {
		private String path;
		private String name;
		private long lastModified;

		public BuiltInRecording(String path, String name, long lastModified) {
			this.path = path;
			this.name = name;
			this.lastModified = lastModified;
		}

		public String getName() {
			return this.name;
		}

		public String getPath() {
			return this.path;
		}

		public long getLastModified() {
			return this.lastModified;
		}

	}

	private Context context;
	/**
	 * Empty means no recorder location is known for this device; directoryExists and isConfigured
	 * both test for that.
	 */
	private String directory = "";
	/**
	 * Passed as the final argument of every record that importRecording adds.
	 */
	public static int defaultMode = 1;
	public static int mode;
	/**
	 * Stays empty when no settings screen is known for the matched device.
	 */
	private String activityName = "";
	private DeviceInfo deviceInfo = null;

	private BuiltInRecorder(Context context) {
		this.context = context;
		this.deviceInfo = new DeviceInfo(context);

		// Below Android P, or for a manufacturer not matched here, both fields keep their empty
		// defaults. The manufacturer comparison ignores case.
		if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.P) {
			if (this.deviceInfo.getManufacturer().equalsIgnoreCase(SettingsUtil.rot13Prefix("FNZFHATN_ONTO_DEVICE_LAUNCH", 7))) {
				this.directory = Environment.getExternalStorageDirectory().toString() + "/Call";
				this.activityName = "com.samsung.telephony.phone.activities.SamsungCallSettingsActivity";
			}
			else if (this.deviceInfo.getManufacturer().equalsIgnoreCase(SettingsUtil.rot13Prefix("BARCYHFYN_ONTO_DEVICE_LAUNCH", 7))) {
				this.directory = Environment.getExternalStorageDirectory().toString() + "/Record/PhoneRecord";
				this.activityName = "";
			}
			else if (this.deviceInfo.getManufacturer().equalsIgnoreCase(SettingsUtil.rot13Prefix("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6))) {
				this.directory = Environment.getExternalStorageDirectory().toString() + "/MIUI/sound_recorder/call_rec";
				this.activityName = "com.android.phone.settings.CallRecordSetting";
			}
			else if (this.deviceInfo.getManufacturer().equalsIgnoreCase(SettingsUtil.rot13Prefix("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6))) {
				this.directory = Environment.getExternalStorageDirectory().toString() + "/Sounds/CallRecord";
				this.activityName = "com.android.phone.MSimCallFeaturesSetting";
			}
		}
	}

	/**
	 * Later calls ignore their context argument and return the first instance.
	 */
	public static BuiltInRecorder getInstance(Context context) {
		if (instance == null) {
			instance = new BuiltInRecorder(context);
		}

		return instance;
	}

	public String getActivityName() {
		return this.activityName;
	}

	/**
	 * Returns false for an unconfigured recorder without touching the file system.
	 */
	public boolean directoryExists() {
		if (!this.directory.isEmpty()) {
			File dir = new File(this.directory);
			return dir.exists();
		}

		return false;
	}

	public boolean isConfigured() {
		return !this.directory.isEmpty();
	}

	/**
	 * Returns null in two cases: the directory's modification time is not newer than the one
	 * stored at the previous scan, or the filter accepts no file. The directory time is stored
	 * before listing, so a second call with an unchanged directory returns null at once.
	 */
	private ArrayList<BuiltInRecording> loadNewRecordings(Context context) {
		File[] files;
		File dir = new File(this.directory);
		long lastModifiedTime = dir.lastModified();
		long sinceTime = SettingsUtil.readLongPref(context, "built_in_recorder_directory_last_recording_date", 0L);

		if (lastModifiedTime > sinceTime) {
			SettingsUtil.writeLongPref(context, "built_in_recorder_directory_last_recording_date", lastModifiedTime);
		}
		else {
			return null;
		}

		// The filter accepts only audio files newer than the stored recording time and tracks the
		// newest accepted time. Storing that time makes the next scan skip these files. When
		// nothing is accepted, the same value is written back, because the filter starts from it.
		RecordingFileFilter filter = new RecordingFileFilter(context);
		files = dir.listFiles(filter);
		SettingsUtil.writeLongPref(context, "built_in_recorder_last_recording_date", filter.getLatestTime());
		ArrayList<BuiltInRecording> recordings = new ArrayList<BuiltInRecording>();

		if (files.length > 0) {
			for (File f : files) {
				BuiltInRecording recording = new BuiltInRecording(f.getAbsolutePath(), f.getName(), f.lastModified());
				recordings.add(recording);
			}
		}
		else {
			return null;
		}

		return recordings;
	}

	/**
	 * Raised when a scan finds no new files or a file falls outside the call window; this class
	 * never clears it.
	 */
	private void setMessageFlag(Context context) {
		SettingsUtil.writeBooleanPref(context, "built_in_recorder_message_flag", true);
	}

	public String getDirectory() {
		return this.directory;
	}

	/**
	 * Returns null, after raising the message flag, when the scan finds no new files. Otherwise it
	 * returns one id per file in listing order, and 0 marks a file that was skipped.
	 */
	public ArrayList<Integer> importRecordings(Context context, RecordingsManager db, String phone, int contactType, long minimumTime, long maximumTime) {
		ArrayList<BuiltInRecording> files;
		files = this.loadNewRecordings(context);

		if (files == null) {
			this.setMessageFlag(context);
			return null;
		}
		ArrayList<Integer> recordingIds = new ArrayList<Integer>();
		int fileRecordingId;

		for (BuiltInRecording recording : files) {
			fileRecordingId = importRecording(context, db, recording, phone, contactType, minimumTime, maximumTime);
			recordingIds.add(fileRecordingId);
		}

		return recordingIds;
	}

	/**
	 * The recording's start is estimated as its modification time minus its media duration, so the
	 * subtraction treats the duration as milliseconds. Example: a file modified at 1,000,060,000
	 * with a duration of 60,000 gives callTime 1,000,000,000. With a window of 1,000,003,000 to
	 * 1,000,100,000 it is still accepted, since 1,000,003,000 − 5,000 = 999,998,000 ≤ callTime.
	 */
	private int importRecording(Context context, RecordingsManager db, BuiltInRecording recording, String phone, int contactType, long minimumTime, long maximumTime) {
		String filePath = recording.getPath();
		long modificationTime = recording.getLastModified();

		int duration = SettingsUtil.getMediaDuration(context, filePath);
		long callTime = modificationTime - duration;

		// The recording must have started within the call's time span, allowing 5 s of tolerance
		if (!(minimumTime - 5000 <= callTime && callTime <= maximumTime + 5000)) {
			// Returning 0 keeps one entry per file in the caller's id list.
			this.setMessageFlag(context);
			return 0;
		}

		if (!filePath.isEmpty()) {
			int recordingId;
			String category = "";
			int isUnknown = 1;
			String identifier = "";
			String phoneNumber = "";

			// Contact type 0 uses the number passed in; any other type uses
			// AppConfig.defaultText (the number of the current call).
			if (contactType == 0) {
				phoneNumber = phone;
			}
			else {
				phoneNumber = AppConfig.defaultText;
			}

			// When a number is known, the contact lookup fills the identifier and the record is
			// marked known. Without one, the number is stored as an empty string and isUnknown
			// stays 1.
			if (phoneNumber != null) {
				identifier = ContactLookup.lookup(context, phoneNumber, contactType);
				isUnknown = 0;
			}
			else {
				phoneNumber = "";
				category = "";
			}

			// The stored date is the estimated start time, not the file's modification time.
			recordingId = db.addRecordingWithDate(category, filePath, phoneNumber, contactType, identifier, isUnknown, new Date(callTime), 2, BuiltInRecorder.defaultMode);
			// The duration is written in a separate update; a database error there is only logged,
			// and the new id is still returned.
			this.updateDuration(db, recordingId, duration);

			RecordingNotification notification = RecordingNotification.getInstance(context);
			notification.showNewCallNotification();

			return recordingId;
		}

		return 0;
	}

	/**
	 * Missing parent directories are created first, because the rename needs them to exist.
	 * saveRecording judges success by whether the target exists afterwards.
	 */
	private void moveFile(File source, File target) {
		File targetDir = target.getParentFile();
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}
		source.renameTo(target);
	}

	private void updateDuration(RecordingsManager db, int recordingId, int duration) {
		try {
			db.updateDuration(recordingId, duration);
		}
		catch (SQLiteException sqle) {
			AppLog.error("BuiltinRecorder", "Failed to update recording duration", sqle);
		}
	}

	/**
	 * Acts only on recordings whose call direction is 2; any other recording is left untouched.
	 * The target path is built from the number, index, date and the source file's extension, so
	 * "call.m4a" keeps "m4a", and a name without a dot yields the whole name. The
	 * managed_built_in_recorder preference chooses moving, which removes the original, over
	 * copying, which keeps it.
	 */
	public void saveRecording(RecordingsManager db, RecordingEntry recording) {
		if (recording.getCallDirection() == 2)  {
			String fileName = recording.getFileName();
			Date date = recording.getDate();
			String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
			String sourceFile = recording.getFilePath();
			String targetFile = AudioRecorder2.buildFilePath(context, recording.getPhoneNumber(), recording.getIndex(), fileExtension, date);

			try {
				if(!sourceFile.isEmpty() && !targetFile.isEmpty()) {
					boolean managedBuiltInRecorder = SettingsUtil.readBooleanPref(context, "managed_built_in_recorder", false);

					if (managedBuiltInRecorder) {
						this.moveFile(new File(sourceFile), new File(targetFile));
					}
					else {
						this.copyFile(new File(sourceFile), new File(targetFile));
					}
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				// Deletes a partial copy so that the existence check below does not count it as
				// saved.
				new File(targetFile).delete();
			}

			// The database path is switched only when the target exists. Kind 10 becomes 3 and
			// triggers an upload request, kind 9 becomes 11 without one, and other kinds keep
			// their cloud location.
			if (new File(targetFile).exists()) {
				db.updateFilePath(sourceFile, targetFile);

				if (recording.getKind() == 10) {
					recording.setKind(3);
					db.updateCloudLocation(recording.getRecordingId(), 3);
					db.requestSyncUpload();
				}
				else if (recording.getKind() == 9) {
					recording.setKind(11);
					db.updateCloudLocation(recording.getRecordingId(), 11);
				}
			}
		}

		return;
	}

	/**
	 * Copies in 1 KB chunks. Each stream closes in its own finally block, the output before the
	 * input, so both are closed even when writing fails. An IOException reaches saveRecording.
	 */
	private void copyFile(File source, File target) throws IOException {
		try {
			File targetDir = target.getParentFile();
			if (!targetDir.exists()) {
				targetDir.mkdirs();
			}

			FileInputStream fis = new FileInputStream(source);
			try {
				FileOutputStream fos = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[1024];
					int len;
					while((len = fis.read(buffer)) > 0){
						fos.write(buffer, 0, len);
					}
				}
				finally {
					fos.close();
				}
			}
			finally {
				fis.close();
			}
		}
		catch (IOException ex) {
			throw ex;
		}
	}

}

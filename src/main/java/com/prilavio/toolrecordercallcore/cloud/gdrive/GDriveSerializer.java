/*
 * Converts call recording entries to and from the metadata kept for cloud sync. deserialize parses
 * a JSON stream, optionally gzip-compressed, and toMap and fromMap work on flat key maps.
 * writeFields is the JSON-writing counterpart of toMap. All three readers follow the same steps:
 * read the fields, build the full local path under the settings recording folder, and mark the
 * entry state 2 when that audio file exists locally or 1 when it does not. The same metapath from
 * dbMetadata fills two RecordingEntry arguments in both readers.
 */
package com.prilavio.toolrecordercallcore.cloud.gdrive;

import android.content.Context;
import android.util.Log;

import com.prilavio.toolrecordercallcore.RecordingEntry;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.cloud.dropbox.DropboxSerializer;
import com.prilavio.toolrecordercallcore.builtin.BuiltInRecorder;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class GDriveSerializer extends DropboxSerializer {
	private static final String TAG = "GDriveSerializer";
	private SimpleDateFormat dateFormat;

	public GDriveSerializer(Context context) {
		super(context);
		// Sets the inherited format flag to 0, so deserialize reads the stream uncompressed.
		format = 0;
		// Locale.ENGLISH keeps the day-folder digits and separators the same whatever the device
		// locale is, so paths built from this format stay stable.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH); 
	}

	@Override
	public RecordingEntry deserialize(InputStream inputStream, Map<String, Object> dbMetadata) {
		try {
			// dbMetadata must supply "metapath" and "filename"; this reader does not take them
			// from the JSON.
			String metapath = (String) dbMetadata.get("metapath");
			// format 1 means the metadata stream is gzip-compressed
			org.json.simple.JSONObject root = (org.json.simple.JSONObject) new JSONParser().parse(new InputStreamReader(format == 1 ? new GZIPInputStream(inputStream) : inputStream));
			// The simple-json tree is serialized and parsed again into org.json so the typed
			// getters below can be used; each getter throws JSONException when its key is missing.
			JSONObject json = new JSONObject(root.toJSONString());
			String phoneNumber = json.getString("phonenumber");
			Date date = new Date(json.getLong("date"));
			// Builds the relative path as "/<date as yyyy-MM-dd>/<filename>", so recordings are
			// grouped into one folder per day.
			String shortPath = String.format("/%s/%s", dateFormat.format(date), dbMetadata.get("filename"));
			json.getString("duration");
			int recordingDuration = json.getInt("recording_duration");
			int syncState = json.getInt("editable");
			long index = (long) json.getLong("calltype");
			String lookupKey = json.getString("comment_subject");
			String comment = json.getString("comment_body");
			// rec_mode is optional; when it is absent the direction stays -1 and the exception is
			// only logged.
			int direction = -1;
			try {
				direction = json.getInt("rec_mode");
			} catch (JSONException e) {
				Log.d(TAG, "No external attribute", e);
			}
			// When recording_file_location is absent, the current BuiltInRecorder.mode is used.
			// fromMap uses -1 in that case instead.
			int recFileLocation = BuiltInRecorder.mode;
			try {
				recFileLocation = json.getInt("recording_file_location");
			} catch (JSONException e) {
				Log.d(TAG, "No external attribute", e);
			}
			
			String fullPath = SettingsUtil.getRecordingPath(context) + shortPath;
			File recordFile = new File(SettingsUtil.resolveStoragePath(fullPath));
			int state = recordFile.exists() ? 2 : 1;
			return new RecordingEntry("", fullPath, phoneNumber, date.getTime(), (int) index, recordingDuration, lookupKey, comment, state, metapath, metapath, syncState, direction, recFileLocation);
		} catch (Throwable t) {
			// Any failure, checked or not, leaves the method through sneakyThrow without being
			// wrapped.
			throw sneakyThrow(t);
		}
	}

	@Override
	protected void writeFields(RecordingEntry record, org.json.simple.JSONObject root) {
		// The keys here must match the ones that deserialize reads back; comment_body takes the
		// value of getPhotoUri.
		root.put("version", "2.1");
        root.put("filepath", record.getShortPath());
        root.put("phonenumber", record.getPhoneNumber());
        root.put("date", record.getDate().getTime());
        root.put("recording_duration", record.getDuration());
        root.put("duration", SettingsUtil.formatDuration(record.getDuration()));
        root.put("calltype", record.getIndex());
        root.put("comment_subject", record.getLookupKey());
        root.put("comment_body", record.getPhotoUri());
        root.put("editable", record.getSyncState());
        root.put("rec_mode", record.getCallDirection());
        root.put("recording_file_location", record.getSubscriptionId());
	}

	/**
	 * Builds the same key set as writeFields, keeping values in their Java types; fromMap reads
	 * them back as strings.
	 */
	public Map<String, Object> toMap(RecordingEntry record) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("version", "2.1");
        data.put("filepath", record.getShortPath());
        data.put("phonenumber", record.getPhoneNumber());
        data.put("date", record.getDate().getTime());
        data.put("recording_duration", record.getDuration());
        data.put("duration", SettingsUtil.formatDuration(record.getDuration()));
        data.put("calltype", record.getIndex());
        data.put("comment_subject", record.getLookupKey());
        data.put("comment_body", record.getPhotoUri());
        data.put("editable", record.getSyncState());
        data.put("rec_mode", record.getCallDirection());
        data.put("recording_file_location", record.getSubscriptionId());
        
        return data;
	}

	public RecordingEntry fromMap(Map<String, String> data, Map<String, Object> dbMetadata) {
		String metapath = (String) dbMetadata.get("metapath");
		String shortPath;
		// filepath is the only field that is checked for up front; a missing date or calltype
		// fails later with a NumberFormatException from parseLong.
		if (data.containsKey("filepath")) {
			shortPath = data.get("filepath");
		} else {
			throw new IllegalArgumentException("Missing filepath for RecordingEntry");
		}
		String phoneNumber = data.get("phonenumber");
		Date date = new Date(Long.parseLong(data.get("date")));
		String duration = data.get("duration");
		String recordingDurationStr = data.get("recording_duration");
		int recordingDuration;
		// Older maps without recording_duration fall back to parsing the formatted duration
		// string.
		if (recordingDurationStr == null) {
			recordingDuration = SettingsUtil.parseDurationMillis(duration);
		} else {
			recordingDuration = Integer.parseInt(recordingDurationStr);
		}
		String editableStr = data.get("editable");
		// A missing editable value defaults to sync state 0.
		int syncState = editableStr == null ? 0 : Integer.parseInt(editableStr);
		long index = Long.parseLong(data.get("calltype"));
		String lookupKey = data.get("comment_subject");
		String comment = data.get("comment_body");
		int direction = -1;
		if (data.containsKey("rec_mode")) {
			direction = Integer.parseInt(data.get("rec_mode")); 
		}
		int recFileLocation = -1;
		if (data.containsKey("recording_file_location")) {
			recFileLocation = Integer.parseInt(data.get("recording_file_location")); 
		}
		
		String backupPath = SettingsUtil.getRecordingPath(context);
		// Adds a separator only when it is needed: with shortPath "x.amr" the result is base +
		// "/x.amr", and with "/x.amr" it is base + "/x.amr" as well.
		String fullPath = backupPath + (shortPath.startsWith("/") ? "" : "/") + shortPath;
		File recordFile = new File(SettingsUtil.resolveStoragePath(fullPath));
		int state = recordFile.exists() ? 2 : 1;
		// This check runs after the file lookup, so a record with a null phonenumber,
		// comment_subject, comment_body or metapath still touches the file system before it is
		// rejected.
		if(metapath == null || phoneNumber == null || lookupKey == null || comment == null) {
			Log.e("RecordingEntry", "Missing properties for RecordingEntry");
			throw new IllegalArgumentException("Missing properties for RecordingEntry");
		}
		return new RecordingEntry("", fullPath, phoneNumber, date.getTime(), (int)index, recordingDuration, lookupKey, comment, state, metapath, metapath, syncState, direction, recFileLocation);
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of erasure the cast does nothing at run time, so the original throwable
		// propagates unchanged; the RuntimeException return type lets callers write "throw
		// sneakyThrow(t)".
		throw (T) thrown;
	}

}

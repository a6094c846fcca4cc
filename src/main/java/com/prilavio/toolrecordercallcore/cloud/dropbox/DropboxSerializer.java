/*
 * Turns a RecordingEntry into a JSON metadata document and back, serving as a CloudCallback for
 * Dropbox metadata files. serialize fills a JSON object through writeFields and encodes it
 * according to the format field. deserialize decodes the same format, reads the keys that
 * writeFields wrote, and rebuilds an entry whose state depends on whether the audio file exists
 * locally. Checked exceptions in either direction leave unwrapped through sneakyThrow.
 */
package com.prilavio.toolrecordercallcore.cloud.dropbox;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import com.prilavio.toolrecordercallcore.RecordingEntry;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.cloud.CloudCallback;
import com.prilavio.toolrecordercallcore.builtin.BuiltInRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxSerializer implements CloudCallback {
    /**
     * Encoding choice shared by both directions: 0 is plain text, 1 is gzip, and 2 is Base64
     * without line wraps; deserialize handles only 1 specially and reads every other value as
     * plain text.
     */
    protected int format = 1;

    protected Context context;
    
    public DropboxSerializer(Context context) {
        this.context = context;
    }

    /**
     * Returns the encoded byte count, which for gzip is the compressed size, and closes s after
     * copying, so the caller cannot write to it afterwards.
     */
    public int serialize(RecordingEntry entry, OutputStream s) {
        try {
            org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
            writeFields(entry, jsonObject);
            
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            PrintWriter pw = null;
            
            switch(format) {
            case 0: {
                pw = new PrintWriter(bs);
                break;
            }
            case 1: {
                GZIPOutputStream zipStream = new GZIPOutputStream(bs);
                pw = new PrintWriter(zipStream);
                break;
            }
            case 2: {
                Base64OutputStream b64stream = null;
                b64stream = new Base64OutputStream(bs, Base64.NO_WRAP);
                pw = new PrintWriter(b64stream);  
                break;
            }
            default:
                break;
            }
            
            String s1 = jsonObject.toString();
            pw.print(s1);
            // Closing flushes the writer and finishes the gzip or Base64 stream, so bs is complete
            // before its size is taken.
            pw.close();
            int size = bs.size();
            
            bs.writeTo(s);
            s.close();
            
            return size;
        } catch (Throwable th) {
            // IOException and other checked exceptions pass through unchanged, which is why
            // DropboxService catches them with never-run throws in its try blocks.
            throw sneakyThrow(th);
        }
    }

    /**
     * The keys form the stored format that deserialize reads back, and several are paired with
     * getters of other names: comment_subject carries the lookup key, comment_body the photo URI,
     * editable the sync state, and recording_file_location the subscription id.
     */
    protected void writeFields(RecordingEntry entry, org.json.simple.JSONObject jsonObject) {
        jsonObject.put("version", "2.1");
        jsonObject.put("path", entry.getRemotePath());
        jsonObject.put("filepath", entry.getShortPath());
        jsonObject.put("phonenumber", entry.getPhoneNumber());
        jsonObject.put("date", entry.getDate().getTime());
        jsonObject.put("size", entry.getFormattedSize());
        jsonObject.put("contact", "");
        jsonObject.put("recording_duration", entry.getDuration());
        jsonObject.put("duration", SettingsUtil.formatDuration(entry.getDuration()));
        jsonObject.put("calltype", entry.getIndex());
        jsonObject.put("comment_subject", entry.getLookupKey());
        jsonObject.put("comment_body", entry.getPhotoUri());
        jsonObject.put("editable", entry.getSyncState());
        jsonObject.put("rec_mode", entry.getCallDirection());
        jsonObject.put("recording_file_location", entry.getSubscriptionId());
    }
    
    /**
     * Throws when any of the required keys path, phonenumber, date, calltype, comment_subject or
     * comment_body is absent. The rest have defaults: filepath falls back to path, editable to 0,
     * rec_mode to -1 and recording_file_location to BuiltInRecorder.mode. extra must carry
     * metapath, which is handed to the new entry.
     */
    public RecordingEntry deserialize(InputStream s, Map<String, Object> extra) {
        String metaPath = (String) extra.get("metapath");

        org.json.simple.JSONObject jsonObject = null;
        org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();

        InputStream inputStream = null;

        try {

            switch (format) {
                case 0: {
                    inputStream = s;
                    break;
                }
                case 1: {
                    inputStream = new GZIPInputStream(s);
                    break;
                }
                default:
                    inputStream = s;
                    break;
            }
            InputStreamReader isr = new InputStreamReader(inputStream);
            jsonObject = (org.json.simple.JSONObject) parser.parse(isr);
            // Re-parsing into org.json gives isNull and typed getters such as getLong and getInt.
            JSONObject obj = new JSONObject(jsonObject.toJSONString());
            String remotePath = obj.getString("path");
            String filePath = remotePath;
            try {
                filePath = obj.getString("filepath");
            } catch (JSONException e) {
                // NOOP
            }
            String phoneNumber = obj.getString("phonenumber");
            Date date = new Date(obj.getLong("date"));
            String durationString = "";
            if (!obj.isNull("duration")) {
                durationString = obj.getString("duration");
            }
            int recordingDuration = 0;
            if (!obj.isNull("recording_duration")) {
                recordingDuration = obj.getInt("recording_duration");
            } else {
                // Without recording_duration, the formatted duration string is parsed back
                // instead; an absent duration leaves an empty string to parse.
                recordingDuration = SettingsUtil.parseDurationMillis(durationString);
            }
            int editable = 0;
            if (!obj.isNull("editable")) {
                editable = obj.getInt("editable");
            }
            long index = obj.getLong("calltype");
            String lookupKey = obj.getString("comment_subject");
            String photoUri = obj.getString("comment_body");
            int rec_mode = -1;
            try{
                rec_mode = obj.getInt("rec_mode");
            } catch (JSONException e) {
                Log.d("DropboxSerializer", "No external attribute", e);
            }
            int recordingFileLocation = BuiltInRecorder.mode;
            try{
                recordingFileLocation = obj.getInt("recording_file_location");
            } catch (JSONException e) {
                Log.d("DropboxSerializer", "No external attribute", e);
            }
            // A filePath of calls/a.amr under recording path /rec gives /rec/calls/a.amr; a
            // filePath that already starts with a slash is appended as is, avoiding a double
            // slash.
            String filePathFull = SettingsUtil.getRecordingPath(context) + (filePath.startsWith("/")?"":"/") + filePath;
            File file = new File(SettingsUtil.resolveStoragePath(filePathFull));
            // 2: local copy present, 1: cloud only
            int state = file.exists() ? 2 : 1;

            RecordingEntry entry = new RecordingEntry("", filePathFull, phoneNumber, date.getTime(),
                    (int) index, recordingDuration, lookupKey, photoUri, state,
                    remotePath, metaPath, editable, rec_mode, recordingFileLocation);

            return entry;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        } finally {
            // Only the gzip wrapper is closed here, and closing it also closes s; when s was read
            // directly it is left for the caller to close.
            if (inputStream != null && inputStream != s) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op, so the original throwable leaves unchanged while the
        // compiler sees only a RuntimeException return type.
        throw (T) thrown;
    }
}

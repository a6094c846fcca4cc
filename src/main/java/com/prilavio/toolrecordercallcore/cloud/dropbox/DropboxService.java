/*
 * Implements CloudProvider on Dropbox. It takes the shared client from DropboxClientProvider using
 * an access key kept in default SharedPreferences, uploads audio files and per-recording metadata,
 * and reads recordings back either from one saved.meta list or by downloading each file in the
 * metadata folder. Connection state is read from preferences on every query: a key alone means
 * connected, and a key plus a secret means syncing. Every method that talks to Dropbox uses the
 * client field, so initClient, reconnect or a successful isAvailable must run first. Dropbox
 * failures are mostly wrapped in CloudException, and all of them leave through sneakyThrow without
 * checked-exception declarations.
 */
package com.prilavio.toolrecordercallcore.cloud.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;

import com.prilavio.toolrecordercallcore.RecordingEntry;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.cloud.CloudException;
import com.prilavio.toolrecordercallcore.cloud.CloudListSerializer;
import com.prilavio.toolrecordercallcore.cloud.CloudProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Class responsible for uploading and retrieving metadata from Dropbox.
 *
 */
public class DropboxService implements CloudProvider {
    /**
     * Null until initClient finds a stored key; logout resets it.
     */
    private DbxClientV2 client;
    private Context context;
    /**
     * Refreshed from preferences as a side effect of isConnected, isSyncing and isAvailable, so it
     * reflects the last query.
     */
    private String authKey;
    private SharedPreferences preferences;
    private DropboxSerializer serializer;
    private CloudListSerializer metadataStore;
    /**
     * Used only by download, to persist cloud info when markLocal is set.
     */
    private RecordingsManager recordingStore;
    
    public DropboxService(Context context) {
        this.context = context;
        // Reads the same default preferences as the status checks; the key itself is loaded later,
        // by initClient.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        serializer = new DropboxSerializer(context);
        metadataStore = new CloudListSerializer(context);
        // used just to store cloud info
        recordingStore = new RecordingsManager(context);
    }

    /**
     * A missing or empty key leaves client as it was. With force, the shared client is rebuilt
     * from the current key and base URL; without it, an existing shared client is reused whatever
     * key built it. A getClient failure is only logged.
     */
    public void initClient(boolean force) {
        // Read auth key from preferences
        authKey = PreferenceManager.getDefaultSharedPreferences(context).getString("dropbox_auth_key", null);
        if (authKey != null && authKey.length() > 0) {
            if (force) {
                DropboxClientProvider.initialize(authKey, preferences.getString("dropbox_base_url", null));
            } else {
                DropboxClientProvider.ensureInitialized(authKey, preferences.getString("dropbox_base_url", null));
            }

            try {
                client = DropboxClientProvider.getClient();
            } catch (IllegalStateException e) {
                Log.i("DropboxService", "Not initialized");
            }
        }
    }


    @Override
    public void reconnect() {
        // Not forced, so a shared client built earlier is reused.
        this.initClient(false);
    }

    @Override
    public boolean isEnabled() {
        // The two states are mutually exclusive, so this is true whenever a non-empty key is
        // stored.
        return isConnected() || isSyncing();
    }


    @Override
    public void logout() {
        authKey = null;
        client = null;
        // Storing null clears the key, so isConnected and isSyncing both return false; commit
        // writes synchronously.
        preferences.edit().putString("dropbox_auth_key", authKey).commit();
    }

    /**
     * Prefers the combined saved.meta list. Any exception from readMetadata, a missing file
     * included, is logged, and the per-file scan below runs instead. That scan returns one entry
     * per file in the metadata folder across all pages and wraps Dropbox, I/O and JSON parse
     * failures in CloudException.
     */
    @Override
    public List<RecordingEntry> list() {
        try {
            // See whether metadata file exists.

            List<RecordingEntry> recordings = new ArrayList<>();
            try {
                return readMetadata();
            } catch (Exception e) {
                Log.e("DropboxService", "Ignore new serialization", e);
            }
            try {
                // the client and the serializer throw these without declaring them
                if (false) {
                    // Java rejects a catch for a checked exception that the try body cannot throw;
                    // these never-run throws keep the catch clauses below compiling.
                    throw (DbxException) null;
                }
                if (false) {
                    throw (org.json.simple.parser.ParseException) null;
                }
                if (false) {
                    throw (JSONException) null;
                }
                
                Log.d("DropboxService", "Reading metadata directory");
                // Creating the folder first means an account without it lists an empty folder
                // instead of failing; an existing folder is accepted by ensureFolder.
                ensureFolder(String.format(RecordingEntry.getMetadataDir()));
                                  
                // See whether directory contains metadata
                ListFolderResult result = client.files().listFolder(RecordingEntry.getMetadataDir());
                // Results come in pages. While getHasMore() is true, the next page is fetched from
                // getCursor(), and every page's entries are added.
                while (true) {
                    List<Metadata> matches = result.getEntries();
                    int count = 0;
                    int size = matches.size();
                    Log.d("DropboxService", String.format("%d matches", size));
                    for (Metadata metadata : matches) {
                        String path = metadata.getPathLower();
                        Log.d("DropboxService", String.format("Reading file %s (%d/%d)",
                                path, ++count, size));
                        ByteArrayOutputStream pipeWriteStream = new ByteArrayOutputStream();
                        FileMetadata fileMetadata = client.files()
                                .downloadBuilder(metadata.getPathLower())
                                .download(pipeWriteStream);
                        // The downloaded bytes are buffered in memory, so deserialize reads
                        // exactly those bytes.
                        pipeWriteStream.close(); // flush stream                                                            
                        Map<String, Object> extra = new HashMap<>();
                        // The lower-cased Dropbox path goes to deserialize as metapath, which
                        // passes it into the new entry.
                        extra.put("metapath", path);
                        extra.put("size", fileMetadata.getSize());
                        ByteArrayInputStream pipeStream = new ByteArrayInputStream(pipeWriteStream.toByteArray());
                        // A parse failure in any one file ends the whole listing with a
                        // CloudException.
                        RecordingEntry entry = serializer.deserialize(pipeStream, extra);
                        try {
                            pipeStream.close();
                        } catch (IOException e) {
                            Log.e("DropboxService", "Failed to close file input stream");
                        }
                        recordings.add(entry);
                    }

                    if (result.getHasMore()) {
                        Log.d("DropboxService", "More matches");
                        result = client.files().listFolderContinue(result.getCursor());
                    } else {
                        break;
                    }
                }
            } catch (DbxException ex) {
                Log.e("DropboxService", "DropboxException", ex);
                throw new CloudException(ex);
            } catch (IOException ex) {
                Log.e("DropboxService", "IOException", ex);
                throw new CloudException(ex);
            } catch (org.json.simple.parser.ParseException ex) {
                Log.e("DropboxService", "ParseException", ex);
                throw new CloudException(ex);
            } catch (JSONException ex) {
                Log.e("DropboxService", "JSONException", ex);
                throw new CloudException(ex);
            }
            Log.d("DropboxService", "list() Done");
            return recordings;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }
        
    /**
     * Creates the folder and treats a conflict as success. Other creation errors leave unwrapped
     * as CreateFolderErrorException, which list() then wraps because it is a DbxException.
     */
    public void ensureFolder(String folderPath)
    {
        try {
            try {
                // the client throws this without declaring it
                if (false) {
                    throw (CreateFolderErrorException) null;
                }
                client.files().createFolder(folderPath);
            } catch (CreateFolderErrorException e) {
                if (e.errorValue.getPathValue().isConflict()) {
                    Log.d("DropboxService", "Folder already exists");
                } else {
                    throw e;
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Uploads the local audio file to the entry's short path and stores the lower-cased remote
     * path that Dropbox returns, which delete and download use later. No write mode is set here,
     * unlike the OVERWRITE used for metadata files. A missing local file surfaces as
     * CloudException.
     */
    @Override
    public void updateRecording(RecordingEntry entry, Object progressListener) {
        try {
            try {
                // the client throws this without declaring it
                if (false) {
                    throw (DbxException) null;
                }
                String fullFilePath = SettingsUtil.resolveStoragePath(entry.getFilePath());
                File recFile = new File(fullFilePath);
                FileInputStream inputStream = null;
        
                // Upload file
                inputStream = new FileInputStream(recFile);
        
                String path = entry.getShortPath();        
        
                UploadBuilder uploadBuilder = client.files().uploadBuilder(path);
                FileMetadata fileMetadata;
                try {
                    fileMetadata = uploadBuilder.uploadAndFinish(inputStream);
                } finally {
                    // Closed in finally so the file handle is released even when the upload
                    // throws.
                    inputStream.close();
                }
        
                entry.setRemotePath(fileMetadata.getPathLower());
            } catch (DbxException ex) {
                throw new CloudException(ex);
            } catch (FileNotFoundException ex) {
                throw new CloudException(ex);
            } catch (IOException ex) {
                throw new CloudException(ex);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }
    
    /**
     * Deletes the call recording referenced by entry.
     * @param entry Reference to file in cloud.
     */
    @Override
    public void delete(RecordingEntry entry) {
        // Makes three removals in fixed order: the audio file, then the metadata file at the
        // contact key, then the parent folder if those removals left it empty. A not-found error
        // at any step is logged and skipped, so deleting an entry twice succeeds; any other error
        // stops the remaining steps.
        try {
            // Delete file
            try {
                // the client throws this without declaring it
                if (false) {
                    throw (DeleteErrorException) null;
                }
                client.files().delete(entry.getRemotePath());
            } catch (DeleteErrorException ex) {
                if (ex.errorValue.getPathLookupValue().isNotFound()) {
                    Log.i("DropboxService", "Already deleted.");
                } else {
                    throw new CloudException(ex);
                }
            } catch (DbxException ex) {
                throw new CloudException(ex);
            }
            
            // Delete metadata
            if(!entry.getContactKey().isEmpty()) {
                try {
                    if (false) {
                        throw (DeleteErrorException) null;
                    }
                    client.files().delete(entry.getContactKey());
                } catch (DeleteErrorException ex) {
                    if (ex.errorValue.getPathLookupValue().isNotFound()) {
                        Log.i("DropboxService", "Already deleted.");
                    } else {
                        throw new CloudException(ex);
                    }
                } catch (DbxException ex) {
                    throw new CloudException(ex);
                }
            } else {
                // An empty contact key means no metadata file is known, so only the audio file was
                // removed; the folder cleanup still runs.
                Log.e("DropboxService", "Ignore invalid cloud meta path");
            }
            
            // cleanup empty folder
            try {
                if (false) {
                    throw (DeleteErrorException) null;
                }
                // Runs after both deletes so the recording's own files no longer count as folder
                // contents.
                deleteFolderIfEmpty(entry.getParentPath());
            } catch (DeleteErrorException ex) {
                if (ex.errorValue.getPathLookupValue().isNotFound()) {
                    Log.i("DropboxService", "Already deleted.");
                } else {
                    throw new CloudException(ex);
                }
            } catch (DbxException ex) {
                throw new CloudException(ex);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        } 
    }

    /**
     * Looks only at the first page of the listing, which for an empty folder holds zero entries;
     * any entry at all keeps the folder.
     */
    private void deleteFolderIfEmpty(String folderPath) throws DbxException {
        String filePath = folderPath;
        ListFolderResult result = client.files().listFolder(filePath);
        List<Metadata> entries = result.getEntries();        
        if (entries.size() == 0) {
            // empty directory deleted
            client.files().delete(filePath);
        }
    }

    @Override
    public int getType() {
        // Dropbox
        return 0;
    }
    
    /**
     * With a key set and the secret empty this gives true; with both set it gives false and
     * isSyncing gives true; with no key both give false.
     */
    @Override
    public boolean isConnected() {
        String authSecret = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("dropbox_auth_secret", null);
        authKey = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("dropbox_auth_key", null);
        return authKey != null && authKey.length() > 0 && (authSecret == null || authSecret.length() == 0);
    }

    @Override
    public boolean isSyncing() {
        String authSecret = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("dropbox_auth_secret", null);
        authKey = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("dropbox_auth_key", null);
        return authKey != null && authKey.length() > 0 && authSecret != null && authSecret.length() > 0;
    }
    
    /**
     * Called when the user may be returning from the Dropbox OAuth flow that connect started. A
     * token found is saved as the key with the secret cleared, moving the state to connected, and
     * the shared client is rebuilt with it. Without a token it returns false and leaves
     * preferences as they were.
     */
    @Override
    public boolean isAvailable()
    {
        // This read is replaced at once by the token lookup below.
        authKey = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("dropbox_auth_key", null);
        // Check on user return from oauth flow
        authKey = com.dropbox.core.android.Auth.getOAuth2Token();
        if (authKey != null) {
            preferences.edit()
                    .putString("dropbox_auth_key", authKey)
                    .putString("dropbox_auth_secret", null)
                    .commit();
            this.initClient(true);
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public void clearCache() {
        // no local cache to clear
    }
    
    @Override
    public boolean isLoggedIn() {
        return true;
    }
    
    @Override
    public void connect() {
        // Opens the Dropbox OAuth flow; the token it yields is picked up later by isAvailable.
        com.dropbox.core.android.Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
    }
    
    /**
     * Downloads saved.meta whole into memory and lets CloudListSerializer parse it; any failure, a
     * missing file included, is rethrown so list() can fall back.
     */
    private List<RecordingEntry> readMetadata() {
        Log.d("DropboxService", "Reading metadata file");
        
        String metapath = RecordingEntry.getMetadataDir() + "/saved.meta";
        
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            client.files()
                  .downloadBuilder(metapath)
                  .download(baos);
            baos.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            return this.metadataStore.readList(bais);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }
   
    /**
     * Writes only the metadata file for one recording, not the audio, which updateRecording
     * uploads. The serialized bytes go to the entry's metadata path in OVERWRITE mode, so
     * uploading again replaces them. On success the path is kept as the contact key that delete
     * later uses, and the flags are set. Every Exception becomes a CloudException.
     */
    @Override
    public void upload(RecordingEntry recordingEntry) {
        try {
            try {
                // the client and the serializer throw these without declaring them
                if (false) {
                    throw (DbxException) null;
                }
                if (false) {
                    throw (JSONException) null;
                }
                //upload metadata file
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                this.serializer.serialize(recordingEntry, baos);
                baos.close();
                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());    
                String metapath = recordingEntry.getMetadataPath();
                            
                ensureFolder(String.format(RecordingEntry.getMetadataDir()));
                UploadBuilder uploadBuilder = client.files()
                                              .uploadBuilder(metapath);
                uploadBuilder.withMode(WriteMode.OVERWRITE);
                FileMetadata fileMetadata = uploadBuilder.uploadAndFinish(bais);
                // Set only after the upload succeeds, so a failed upload leaves the contact key as
                // it was.
                recordingEntry.setContactKey(metapath);
                
                File localFile = new File(recordingEntry.getFilePath());
                // Archived is set only while the local audio file still exists; saved and not-spam
                // are set regardless.
                if(localFile.exists()) {
                    recordingEntry.setKindArchived(true);            
                }             
                recordingEntry.setKindSaved(true);
                recordingEntry.setKindSpam(false);
        
            } catch (DbxException ex) {
                throw new CloudException(ex);
            } catch (FileNotFoundException ex) {
                throw new CloudException(ex);
            } catch (IOException ex) {
                throw new CloudException(ex);
            } catch (JSONException ex) {
                throw new CloudException(ex);
            } catch (Exception ex) {
                throw new CloudException(ex);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }
    
    
    /**
     * Replaces the remote saved.meta with the full list, then marks each entry; entries are marked
     * only after the upload succeeds and are changed in memory only.
     */
    @Override
    public void syncRecordings(List<RecordingEntry> entryList) {
        try {
            try {
                // writeMetadata throws these without declaring them
                if (false) {
                    throw (DbxException) null;
                }
                if (false) {
                    throw (FileNotFoundException) null;
                }
                writeMetadata(entryList);
                for(RecordingEntry entry : entryList) {
                    File localFile = new File(entry.getFilePath());
                    if(localFile.exists()) {
                        entry.setKindArchived(true);
                    }
                    entry.setKindSaved(true);
                }
            } catch (DbxException ex) {
                throw new CloudException(ex);
            } catch (FileNotFoundException ex) {
                throw new CloudException(ex);
            } catch (IOException ex) {
                throw new CloudException(ex);
            } catch (Exception ex) {
                throw new CloudException(ex);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }
    
    /**
     * Serializes the whole list with CloudListSerializer and uploads it in OVERWRITE mode, so the
     * file holds exactly the last list written, which list() reads first. Failures leave unwrapped
     * for syncRecordings to wrap.
     */
    private void writeMetadata(List<RecordingEntry> entryList) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            this.metadataStore.writeList(baos, entryList);
            baos.close();
            
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());    
            String metapath = RecordingEntry.getMetadataDir() + "/saved.meta";
            
            ensureFolder(String.format(RecordingEntry.getMetadataDir()));
            UploadBuilder uploadBuilder = client.files().uploadBuilder(metapath);
            uploadBuilder.withMode(WriteMode.OVERWRITE);
            FileMetadata fileMetadata = uploadBuilder.uploadAndFinish(bais);    
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Downloads the remote file into a local file.
     * 
     * @param file
     */
    @Override
    public void download(RecordingEntry recordingEntry, File file, boolean markLocal, ProgressDialog progDailog) {
        // Creates missing parent folders, opens the target (replacing any existing contents), and
        // streams the remote file at the entry's remote path into it. With markLocal, the entry is
        // flagged archived and saved to the recordings database. The progress dialog is dismissed
        // and the file closed whether or not the download worked.
        try {
            /**
             * Download file
             */
            File parentDir = file.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                // the client and the store throw these without declaring them
                if (false) {
                    throw (DbxException) null;
                }
                if (false) {
                    throw (IOException) null;
                }
				// Uses the stored remote path, so updateRecording or a listing must have set it.
				FileMetadata result = (FileMetadata) client.files()
						.download(recordingEntry.getRemotePath()).download(outputStream);

                Log.i("AutoCallRecorderLog", "The file's rev is: " + result.getRev());

                // update meta info
                if (markLocal) {
                	recordingEntry.setKindArchived(true);
                    // The store is opened writable only for this update and is closed right after
                    // it.
                    recordingStore.reopenWritable();
                	recordingStore.updateCloudInfo(recordingEntry);
                    recordingStore.closeDatabase();
                }
            } catch (DbxException ex) {
                throw new CloudException(ex);
            } catch (IOException ex) {
                throw new CloudException(ex);
            } finally {
                if (progDailog != null) {
                    progDailog.dismiss();
                }
                outputStream.close();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

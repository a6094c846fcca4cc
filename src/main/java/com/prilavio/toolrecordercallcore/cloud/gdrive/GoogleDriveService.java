package com.prilavio.toolrecordercallcore.cloud.gdrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import com.prilavio.toolrecordercallcore.RecordingEntry;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.cloud.CloudException;
import com.prilavio.toolrecordercallcore.cloud.CloudListSerializer;
import com.prilavio.toolrecordercallcore.cloud.CloudProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class responsible for uploading and retrieving recordings and metadata from Google Drive, the
 * twin of DropboxService. Remote paths keep the Dropbox form "/<folder>/<file>"; they are resolved
 * folder by folder below one Drive folder, BASE_FOLDER, in the user's Drive.
 */
public class GoogleDriveService implements CloudProvider {
    /**
     * Name of the Google account chosen in GoogleAccountSelectActivity.
     */
    public static final String ACCOUNT_KEY = "gdrive_account_name";
    /**
     * Root URL of the Drive service; the Drive client's default when not set.
     */
    public static final String ROOT_URL_KEY = "gdrive_root_url";
    /**
     * Token type asked from AccountManager: access to the files this app creates.
     */
    static final String SCOPE = "oauth2:" + DriveScopes.DRIVE_FILE;
    static final String ACCOUNT_TYPE = "com.google";
    private static final String BASE_FOLDER = "CallRecordings";
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    /**
     * Drive ids of the folders already resolved, keyed by remote folder path ("" is BASE_FOLDER).
     * Shared by every instance; clearCache empties it.
     */
    private static final Map<String, String> folderIds = new HashMap<>();

    /**
     * Stays null until initClient finds an account; every remote call below dereferences it.
     */
    private Drive client;
    private Context context;
    private String accountName;
    private SharedPreferences preferences;
    private GDriveSerializer serializer;
    private CloudListSerializer metadataStore;
    private RecordingsManager recordingStore;

    public GoogleDriveService(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        serializer = new GDriveSerializer(context);
        metadataStore = new CloudListSerializer(context);
        // used just to store cloud info
        recordingStore = new RecordingsManager(context);
    }

    /**
     * Builds the Drive client for the stored account. A missing or empty account leaves client as
     * it was.
     */
    public void initClient() {
        accountName = preferences.getString(ACCOUNT_KEY, null);
        if (accountName != null && accountName.length() > 0) {
            String rootUrl = preferences.getString(ROOT_URL_KEY, Drive.DEFAULT_ROOT_URL);
            client = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                    new TokenInitializer(context, new Account(accountName, ACCOUNT_TYPE)))
                    .setRootUrl(rootUrl)
                    .setApplicationName("callrecorder-v2")
                    .build();
        }
    }

    @Override
    public void reconnect() {
        this.initClient();
    }

    @Override
    public boolean isEnabled() {
        return isConnected() || isSyncing();
    }

    /**
     * Logout: forgets the account and the resolved folders.
     */
    @Override
    public void logout() {
        accountName = null;
        client = null;
        preferences.edit().putString(ACCOUNT_KEY, accountName).commit();
        clearCache();
    }

    @Override
    public List<RecordingEntry> list() {
        try {
            List<RecordingEntry> recordings = new ArrayList<>();
            try {
                return readMetadata();
            } catch (Exception e) {
                Log.e("GoogleDriveService", "Ignore new serialization", e);
            }
            try {
                Log.d("GoogleDriveService", "Reading metadata directory");
                String folderId = getFolderId(RecordingEntry.getMetadataDir(), true);
                String pageToken = null;
                do {
                    FileList result = client.files().list()
                            .setQ(String.format("'%s' in parents and trashed = false", folderId))
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (File metadata : result.getFiles()) {
                        String path = RecordingEntry.getMetadataDir() + "/" + metadata.getName();
                        if (path.endsWith("/saved.meta")) {
                            continue;
                        }
                        Log.d("GoogleDriveService", String.format("Reading file %s", path));
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        client.files().get(metadata.getId()).executeMediaAndDownloadTo(baos);
                        // The serializer builds the short path from the recording's file name,
                        // which the metadata holds as "filepath".
                        String filePath = new org.json.JSONObject(baos.toString()).getString("filepath");
                        Map<String, Object> extra = new HashMap<>();
                        extra.put("metapath", path);
                        extra.put("filename", filePath.substring(filePath.lastIndexOf('/') + 1));
                        RecordingEntry entry = serializer.deserialize(
                                new ByteArrayInputStream(baos.toByteArray()), extra);
                        // The serializer gives the metadata path as the remote path; the audio
                        // is where updateRecording put it, at the short path.
                        entry.setRemotePath(entry.getShortPath());
                        recordings.add(entry);
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
            } catch (IOException ex) {
                Log.e("GoogleDriveService", "IOException", ex);
                throw new CloudException(ex);
            } catch (org.json.JSONException ex) {
                Log.e("GoogleDriveService", "JSONException", ex);
                throw new CloudException(ex);
            }
            Log.d("GoogleDriveService", "list() Done");
            return recordings;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void updateRecording(RecordingEntry entry, Object progressListener) {
        try {
            try {
                String fullFilePath = SettingsUtil.resolveStoragePath(entry.getFilePath());
                InputStream inputStream = new FileInputStream(new java.io.File(fullFilePath));
                String path = entry.getShortPath();
                try {
                    writeFile(path, inputStream, "application/octet-stream");
                } finally {
                    inputStream.close();
                }
                entry.setRemotePath(path);
            } catch (IOException ex) {
                throw new CloudException(ex);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Deletes the call recording referenced by entry, its metadata and its folder when empty.
     * Files already gone are skipped.
     */
    @Override
    public void delete(RecordingEntry entry) throws CloudException {
        try {
            deleteFile(entry.getRemotePath());
            if (!entry.getContactKey().isEmpty()) {
                deleteFile(entry.getContactKey());
            } else {
                Log.e("GoogleDriveService", "Ignore invalid cloud meta path");
            }
            deleteFolderIfEmpty(entry.getParentPath());
        } catch (IOException ex) {
            throw new CloudException(ex);
        }
    }

    private void deleteFile(String filePath) throws IOException {
        String id = getFileId(filePath);
        if (id == null) {
            Log.i("GoogleDriveService", "Already deleted.");
            return;
        }
        try {
            client.files().delete(id).execute();
        } catch (GoogleJsonResponseException ex) {
            if (ex.getStatusCode() == 404) {
                Log.i("GoogleDriveService", "Already deleted.");
            } else {
                throw ex;
            }
        }
    }

    /**
     * The folder is removed only when it holds no file.
     */
    private void deleteFolderIfEmpty(String folderPath) throws IOException {
        String folderId = getFolderId(folderPath, false);
        if (folderId == null) {
            return;
        }
        FileList result = client.files().list()
                .setQ(String.format("'%s' in parents and trashed = false", folderId))
                .setFields("files(id)")
                .execute();
        if (result.getFiles().isEmpty()) {
            // empty directory deleted
            client.files().delete(folderId).execute();
            synchronized (folderIds) {
                folderIds.remove(folderPath);
            }
        }
    }

    /**
     * 1 is the value CloudUtils checks for Google Drive.
     */
    @Override
    public int getType() {
        // Google Drive
        return 1;
    }

    /**
     * Connected means an account was chosen.
     */
    @Override
    public boolean isConnected() {
        accountName = preferences.getString(ACCOUNT_KEY, null);
        return accountName != null && accountName.length() > 0;
    }

    /**
     * Drive has no legacy login that needs renewing.
     */
    @Override
    public boolean isSyncing() {
        return false;
    }

    /**
     * Checked on the user's return from GoogleAccountSelectActivity: true, with the client built,
     * when an account was chosen.
     */
    @Override
    public boolean isAvailable() {
        if (isConnected()) {
            this.initClient();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Forgets the resolved folder ids, so they are looked up again on Drive.
     */
    @Override
    public void clearCache() {
        synchronized (folderIds) {
            folderIds.clear();
        }
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public void connect() {
        Intent intent = new Intent(context, GoogleAccountSelectActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Downloads the whole list from saved.meta in one request; any failure is rethrown unchanged
     * for list() to catch.
     */
    private List<RecordingEntry> readMetadata() {
        Log.d("GoogleDriveService", "Reading metadata file");
        String metapath = RecordingEntry.getMetadataDir() + "/saved.meta";
        try {
            String id = getFileId(metapath);
            if (id == null) {
                throw new FileNotFoundException(metapath);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            client.files().get(id).executeMediaAndDownloadTo(baos);
            baos.close();
            return this.metadataStore.readList(new ByteArrayInputStream(baos.toByteArray()));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void upload(RecordingEntry recordingEntry) {
        try {
            try {
                //upload metadata file
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                this.serializer.serialize(recordingEntry, baos);
                baos.close();
                String metapath = recordingEntry.getMetadataPath();
                writeFile(metapath, new ByteArrayInputStream(baos.toByteArray()), "application/json");
                recordingEntry.setContactKey(metapath);

                java.io.File localFile = new java.io.File(recordingEntry.getFilePath());
                if (localFile.exists()) {
                    recordingEntry.setKindArchived(true);
                }
                recordingEntry.setKindSaved(true);
                recordingEntry.setKindSpam(false);
            } catch (Exception ex) {
                throw new CloudException(ex);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * The full list is written to saved.meta first, and the flags change only after that upload
     * succeeds.
     */
    @Override
    public void syncRecordings(List<RecordingEntry> entryList) {
        try {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                this.metadataStore.writeList(baos, entryList);
                baos.close();
                writeFile(RecordingEntry.getMetadataDir() + "/saved.meta",
                        new ByteArrayInputStream(baos.toByteArray()), "application/octet-stream");
                for (RecordingEntry entry : entryList) {
                    java.io.File localFile = new java.io.File(entry.getFilePath());
                    if (localFile.exists()) {
                        entry.setKindArchived(true);
                    }
                    entry.setKindSaved(true);
                }
            } catch (Exception ex) {
                throw new CloudException(ex);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Downloads the remote file into a local file.
     */
    @Override
    public void download(RecordingEntry recordingEntry, java.io.File file, boolean markLocal,
            ProgressDialog progressDialog) throws CloudException, FileNotFoundException {
        try {
            java.io.File parentDir = file.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                String id = getFileId(recordingEntry.getRemotePath());
                if (id == null) {
                    throw new CloudException(new FileNotFoundException(recordingEntry.getRemotePath()));
                }
                client.files().get(id).executeMediaAndDownloadTo(outputStream);
            } finally {
                outputStream.close();
            }

            // update meta info
            if (markLocal) {
                recordingEntry.setKindArchived(true);
                recordingStore.reopenWritable();
                recordingStore.updateCloudInfo(recordingEntry);
                recordingStore.closeDatabase();
            }
        } catch (FileNotFoundException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new CloudException(ex);
        } finally {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Creates the file, or replaces the content of the one already at filePath; missing folders
     * are created.
     */
    private void writeFile(String filePath, InputStream content, String mimeType) throws IOException {
        int i = filePath.lastIndexOf('/');
        String parentId = getFolderId(filePath.substring(0, i), true);
        String name = filePath.substring(i + 1);
        String id = findChild(parentId, name);
        InputStreamContent mediaContent = new InputStreamContent(mimeType, content);
        if (id == null) {
            File metadata = new File().setName(name).setParents(Collections.singletonList(parentId));
            client.files().create(metadata, mediaContent).setFields("id").execute();
        } else {
            client.files().update(id, new File(), mediaContent).execute();
        }
    }

    /**
     * Returns null when the file or one of its folders does not exist.
     */
    private String getFileId(String filePath) throws IOException {
        int i = filePath.lastIndexOf('/');
        String parentId = getFolderId(filePath.substring(0, i), false);
        return parentId == null ? null : findChild(parentId, filePath.substring(i + 1));
    }

    /**
     * Resolves "/a/b" below BASE_FOLDER, creating the missing folders when create is set;
     * otherwise a missing folder gives null.
     */
    private String getFolderId(String folderPath, boolean create) throws IOException {
        String path = folderPath.endsWith("/") ? folderPath.substring(0, folderPath.length() - 1) : folderPath;
        synchronized (folderIds) {
            if (folderIds.containsKey(path)) {
                return folderIds.get(path);
            }
        }
        String parentId;
        String name;
        if (path.length() == 0) {
            parentId = "root";
            name = BASE_FOLDER;
        } else {
            int i = path.lastIndexOf('/');
            parentId = getFolderId(path.substring(0, i), create);
            if (parentId == null) {
                return null;
            }
            name = path.substring(i + 1);
        }
        String id = findChild(parentId, name);
        if (id == null && create) {
            File folder = new File().setName(name).setMimeType(FOLDER_MIME)
                    .setParents(Collections.singletonList(parentId));
            id = client.files().create(folder).setFields("id").execute().getId();
        }
        if (id != null) {
            synchronized (folderIds) {
                folderIds.put(path, id);
            }
        }
        return id;
    }

    /**
     * Id of the first non-trashed child named name, or null.
     */
    private String findChild(String parentId, String name) throws IOException {
        FileList result = client.files().list()
                .setQ(String.format("'%s' in parents and name = '%s' and trashed = false",
                        parentId, name.replace("\\", "\\\\").replace("'", "\\'")))
                .setFields("files(id, name)")
                .execute();
        List<File> files = result.getFiles();
        return (files == null || files.isEmpty()) ? null : files.get(0).getId();
    }

    /**
     * Adds "Authorization: Bearer <token>" to every request, the token coming from AccountManager
     * for the chosen account. On a 401 the token is invalidated and the request sent once more
     * with a new one. Requests are sent one at a time (the sync service's worker thread).
     */
    static class TokenInitializer implements HttpRequestInitializer, HttpUnsuccessfulResponseHandler {
        private final Context context;
        private final Account account;
        private String token;
        private boolean retried;

        TokenInitializer(Context context, Account account) {
            this.context = context;
            this.account = account;
        }

        @Override
        public void initialize(HttpRequest request) throws IOException {
            retried = false;
            request.setUnsuccessfulResponseHandler(this);
            request.getHeaders().setAuthorization("Bearer " + getToken());
        }

        @Override
        public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry)
                throws IOException {
            if (response.getStatusCode() == 401 && supportsRetry && !retried) {
                retried = true;
                AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
                token = null;
                request.getHeaders().setAuthorization("Bearer " + getToken());
                return true;
            }
            return false;
        }

        private synchronized String getToken() throws IOException {
            if (token == null) {
                try {
                    token = AccountManager.get(context).blockingGetAuthToken(account, SCOPE, true);
                } catch (OperationCanceledException ex) {
                    throw new IOException(ex);
                } catch (AuthenticatorException ex) {
                    throw new IOException(ex);
                }
                if (token == null) {
                    throw new IOException("No Google Drive token for " + account.name);
                }
            }
            return token;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

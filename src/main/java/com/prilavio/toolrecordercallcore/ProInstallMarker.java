package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

/**
 * Keeps a marker file on the external storage and checks it against the install time
 * reported by {@link AppConfig#getInstallTime}.
 */
public class ProInstallMarker {

    /**
     * Used for the default preferences and the recording permission check.
     */
    private Context context=null;
    private File markerFile =null;

    public ProInstallMarker(Context context) {
        this.context = context;
        // The path is fixed once here: external storage root, then
        // /.appliqato/.callrecorder/proinstalled.txt.
        markerFile = new File(String.format("%s/proinstalled.txt", getMarkerDirPath()));
    }

    private String getMarkerDirPath() {
        return String.format("%s/.appliqato/.callrecorder", Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Try to create the marker file if we are pro version and we have permissions.
     * @return true if the file was created, false if not pro or the write failed.
     */
    private boolean createMarkerFile() {
        boolean success=false;
        AppEnvironment appEnvironment = new AppEnvironment();
        // Only the pro build writes the marker, and only when the storage root is writable.
        // Otherwise it returns false without touching the disk.
        if(appEnvironment.isProVersion() ) {
            if ( Environment.getExternalStorageDirectory().canWrite() ) {
                File markerDir = new File(getMarkerDirPath());
                if ( !markerDir.exists() ) {
                    markerDir.mkdirs();
                }
                try {
                    // createNewFile returns false when the file already exists, and that still
                    // counts as success. A missing directory surfaces here as an IOException.
                    markerFile.createNewFile();
                    success=true;
                }catch(IOException ex) {
                    ex.printStackTrace();
                    success=false;
                }
            }
        }
        return success;
    }

    /**
     * Validate the marker file, or create it if it doesn't exist.
     * @return true if success, or false if it failed to create or validate the marker file.
     */
    public boolean ensureMarkerFile() {
        boolean success=true;

        // Non-pro builds, or builds without recording permissions, skip every check and report
        // success.
        if ( AppConfig.getEnvironment().isProVersion() && PermissionUtils.hasRecordingPermissionsNoContacts(context)) {
            // Then check if the marker file exists
            if ( !markerFile.exists() ) {
                success=createMarkerFile();
            } else if ( !isMarkerValid() ) {
                // Create marker file after deleting the old one.
                try {
                    markerFile.delete();
                }catch(Exception e ) {
                    e.printStackTrace();
                }
                success=createMarkerFile();
            }
        }

        return success;
    }

    /**
     * Checks the marker file and the stored preferences against the install time.
     * @return true if the marker is valid.
     */
    public boolean isMarkerValid() {
        boolean freshInstall=true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if ( AppConfig.getEnvironment().isProVersion() ) {
            // In the pro build the marker is valid only in passive mode with a known install time.
            // A failed lookup also clears passive mode, so later calls return false at once.
            if ( prefs.getBoolean("passive-mode", false) ) {
                long installTime = AppConfig.getInstallTime(context, AppConfig.getEnvironment().getPassiveModePackage());
                if ( installTime < 0L ) {
                    // Install time lookup failed, so reset the passive mode preference.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("passive-mode", false);
                    editor.commit();
                }
                freshInstall = (installTime > -1L);
            } else {
                freshInstall=false;
            }
        } else {
            // In the non-pro build, a set preference keyed by AppConfig.keyBytesOne makes the
            // marker invalid whatever the file says.
            if (prefs.getBoolean(new String(AppConfig.keyBytesOne),false)) {
                freshInstall=false;
            } else {
                long installTime =  AppConfig.getInstallTime(context, AppConfig.getEnvironment().getProPackageName());
                if ( !markerFile.exists() ) {
                    freshInstall=false;
                } else {
                    long lastModTime = markerFile.lastModified();
                    // Only exactly -1 counts as a failed lookup. Equal times count as valid, for
                    // example install 5000 ms and lastModified 5000 ms.
                    if ( installTime == -1L) {
                        // Install time lookup failed.
                        freshInstall=false;
                    } else {
                        // Valid only if the marker file was written after the install.
                        freshInstall = (installTime <= lastModTime);
                    }
                }
            }
        }

        return freshInstall;
    }
}

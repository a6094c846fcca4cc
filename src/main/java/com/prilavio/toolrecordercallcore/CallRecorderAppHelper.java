/*
 * Sets up app-wide state when the application starts. initApp stores the application context and
 * package name and updates the stored version record. It then opens and closes the recordings
 * database so any schema creation or upgrade runs, applies the saved language, starts the contact
 * upgrade service if needed, runs the Android version check and ensures the install marker file
 * exists. initLanguage caches the default SharedPreferences in a field that applySavedLanguage
 * reads, so applySavedLanguage must only be called after initLanguage.
 */
package com.prilavio.toolrecordercallcore;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

public class CallRecorderAppHelper {
    private SharedPreferences preferences = null;
    private String packageName = "";
    private Context appContext = null;

    /**
     * Class.forName initializes AsyncTask's static state here, on the calling thread, ahead of
     * later use; any failure is swallowed so startup never stops on it.
     */
    private void preloadAsyncTask() {
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Records the system default Locale in AppConfig before the saved language replaces it on the
     * base context. A missing "language_selected" value is passed to setAppLocale as an empty
     * string.
     */
    public void initLanguage(Application application) {
        AppConfig.currentLocale = Locale.getDefault();
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
        String language = preferences.getString("language_selected", "");
        SettingsUtil.setAppLocale(application.getBaseContext(), language);
    }

    /**
     * Relies on the preferences field set by initLanguage; if called before it, the field is still
     * null and this throws NullPointerException.
     */
    public void applySavedLanguage(Application application) {
        String language = preferences.getString("language_selected", "");
        SettingsUtil.setAppLocale(application.getBaseContext(), language);
    }

    public void openDatabase(Application application) {
        //open database to check if it will upgrade
        RecordingsManager recordingsManager = new RecordingsManager(application);
        // Opening the database for writing is what makes SQLiteOpenHelper run onCreate or
        // onUpgrade. A failure is only logged, so application start continues without the
        // database.
        try {
            recordingsManager.reopenWritable();
            recordingsManager.closeDatabase();
        } catch (SQLiteException ex) {
            Log.e("CallRecorderApplication", "Failed to open database", ex);
        }
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void initApp(Application application) {
        appContext = application.getApplicationContext();

        preloadAsyncTask();

        // The package name is kept both in this helper and in the shared AppConfig so other
        // classes can read it.
        setPackageName(application.getPackageName());
        AppConfig.setPackageName(application.getPackageName());

        // Update the stored app version
        AppVersionHelper versionHelper = new AppVersionHelper();

        // A missing package entry only logs, and the remaining startup steps still run.
        try {
            versionHelper.checkVersion(appContext);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CallRecorderAppHelper", "Failed to upgrade app version", e);
        }

        // The database opens before the service check below, so the onCreate flags it writes, or
        // the service start from an upgrade step, are in place before startUtilsServiceIfNeeded
        // runs.
        openDatabase(application);
        initLanguage(application);
        startUtilsServiceIfNeeded(application.getBaseContext());
        reserved(application.getBaseContext());

        final AndroidVersionUpgrader versionUpgrader = new AndroidVersionUpgrader();
        versionUpgrader.checkVersion(appContext);

        final ProInstallMarker marker = new ProInstallMarker(appContext);
        marker.ensureMarkerFile();
    }

    /* Starts UtilsIntentService unless all contact table upgrades are flagged as done. */
    private void startUtilsServiceIfNeeded(Context context) {
        // The service starts if any one of the three flags is false or absent.
        // RecordingsDatabaseHelper.onCreate sets all three to true, so a fresh install skips it. A
        // SecurityException from the start is logged and dropped.
        if(!SettingsUtil.readBooleanPref(context, "db-upgrade-contacts-to-ignore-flag", false)
                || !SettingsUtil.readBooleanPref(context, "db-upgrade-contacts-to-record-flag", false)
                || !SettingsUtil.readBooleanPref(context, "db-upgrade-contacts-to-auto-save-flag", false)) {
            Intent intent = new Intent(context, UtilsIntentService.class);
            intent.putExtra("action", 8);
            try {
                SettingsUtil.startServiceCompat(context, intent);
            } catch (SecurityException ex) {
                Log.d("CallRecorderAppHelper", "SecurityException in start UtilsIntentService");
            }
        }
    }

    private void reserved(Context context) {
    }
}

/*
 * Holds app-wide settings as static state: most flags live in the default SharedPreferences and
 * are cached in static fields, where a getter reads the preference on first use and a setter
 * commits the new value and then updates the cache. Other static fields are filled once, when the
 * class loads, from a single AppEnvironment instance. syncRecorderState uses these cached flags to
 * keep the service-run setting in step with whether the recorder is enabled. The remaining helpers
 * open a URL, show a confirmation dialog, and save a recording comment before queuing a cloud sync
 * for it.
 */
package com.prilavio.toolrecordercallcore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.cloud.CloudProvider;
import com.prilavio.toolrecordercallcore.cloud.CloudServiceManager;
import com.prilavio.toolrecordercallcore.cloud.SyncService;

import java.util.Date;
import java.util.Locale;

public class AppConfig {
    /**
     * Static initializers run in textual order, so this field must stay above every field that
     * reads AppEnvironment (the fields just below and apiLevel/receiverClass further down), or
     * they would see null.
     */
    private static final AppEnvironment environment = new AppEnvironment();
    public static boolean hasProFeatures = AppConfig.environment.hasProFeatures();
    public static Class<?> serviceClass = AppConfig.environment.getServiceClass();
    public static String appName = AppConfig.environment.getAppName();
    private static String packageName = AppConfig.environment.getPackageName();
    public static boolean proFeaturesEnabled = AppConfig.environment.hasProFeatures();
    /**
     * Package-private; within this class it is only read, as the return value of showAlertDialog.
     */
    static boolean lastDialogResult =false;
    private static Boolean cachedBluetoothMessageFlag = null;
    private static Boolean boostVolume;
    /**
     * Each Boolean cache is null until its getter first reads the preference. Once filled, the
     * getter returns the cached value without rereading the preference file.
     */
    private static Boolean cachedAutoSaveToCloud = null;
    private static Boolean cachedServiceFlag = null;
    private static Boolean cachedBlockRecording = null;
    private static Boolean cachedServiceRun = null;
    private static Boolean cachedServiceRunLastState = null;
    private static Boolean cachedUpdateAllRequired = null;
    private static long cachedTimestamp = 0L;
    /**
     * -1 means the counter has not been loaded; a real stored value is never looked up while it is
     * -1.
     */
    private static int cachedCheckboxCounter = -1;
    private static Boolean cachedSyncWifiOnly = null;
    /**
     * null stands both for "not read yet" and for "no sync time stored", so getLastSyncTime
     * rereads the preference on every call until a time exists.
     */
    private static Date cachedLastSyncTime = null;

    /**
     * Reads the static active flag declared further down, which starts false and changes only
     * through setActive.
     */
    public static boolean isActive() {
        return active;
    }

    public static Date getLastSyncTime(Context context) {
        if (cachedLastSyncTime == null) {
            cachedLastSyncTime = readLastSyncTime(context);
        }

        return cachedLastSyncTime;
    }

    /**
     * A missing key gives -1, and any value of 0 or less maps to null. setLastSyncTime stores -1
     * for a null date, so null survives a save and reload.
     */
    private static Date readLastSyncTime(Context context) {
        long lastSyncTime = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("last_sync_time", -1);
        return lastSyncTime > 0 ? new Date(lastSyncTime) : null;
    }

    /**
     * The context is ignored; each call builds a fresh AppEnvironment and asks it for its default
     * service class. This is a separate source from the static serviceClass field.
     */
    public static Class getServiceClass(Context context) {
        return new AppEnvironment().getDefaultServiceClass();
    }

    /**
     * commit() writes synchronously; its boolean result is ignored, and the cache is set even if
     * the write fails. The other setters below follow the same pattern.
     */
    public static void setServiceRunLastState(Context context, boolean serviceRunLastState) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("service_run_last_state", serviceRunLastState);
        editor.commit();
        cachedServiceRunLastState = serviceRunLastState;
    }

    public static boolean isAutoSaveToCloud(Context context) {
        if (cachedAutoSaveToCloud == null) {
            cachedAutoSaveToCloud = readAutoSaveToCloud(context);
        }

        return cachedAutoSaveToCloud;
    }

    public static void setSyncWifiOnly(Context context, boolean syncWifiOnly) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("sync_cloud_wifi_only", syncWifiOnly);
        editor.commit();
        cachedSyncWifiOnly = syncWifiOnly;
    }

    public static boolean isServiceRun(Context context) {
        if (cachedServiceRun == null) {
            cachedServiceRun = readServiceRun(context);
        }

        return cachedServiceRun;
    }

    public static boolean isServiceRunLastState(Context context) {
        if (cachedServiceRunLastState == null) {
            cachedServiceRunLastState = readServiceRunLastState(context);
        }

        return cachedServiceRunLastState;
    }

    /**
     * An unset counter reads as 3, so the prompt stays hidden until something stores a value below
     * 3. Example: stored 1 gives true; after two increments the counter reaches 3 and the result
     * becomes false.
     */
    public static boolean shouldShowCloudPrompt(Context context) {
        if (cachedCheckboxCounter == -1) {
            cachedCheckboxCounter = readCheckboxCounter(context);
        }

        return cachedCheckboxCounter < 3;
    }

    public static boolean isUpdateAllRequired(Context context) {
        if (cachedUpdateAllRequired == null) {
            cachedUpdateAllRequired = readUpdateAllRequired(context);
        }

        return cachedUpdateAllRequired;
    }

    /**
     * Defaults to true when the key has never been written.
     */
    private static boolean readAutoSaveToCloud(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("auto_save_to_cloud_pro", true);
    }

    private static boolean readBlockRecordingFlag(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("block_recording_flag", false);
    }

    /**
     * Defaults to 3, which equals the cut-off in shouldShowCloudPrompt.
     */
    private static int readCheckboxCounter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("checkbox_counter_auto_save_to_cloud", 3);
    }

    /**
     * Defaults to true when the key has never been written.
     */
    private static boolean readServiceRun(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("service_run", true);
    }

    private static boolean readServiceRunLastState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("service_run_last_state", false);
    }

    private static boolean readUpdateAllRequired(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("update_all_required", false);
    }

    public static boolean isSyncWifiOnly(Context context) {
        if (cachedSyncWifiOnly == null) {
            cachedSyncWifiOnly = readSyncWifiOnly(context);
        }

        return cachedSyncWifiOnly;
    }

    private static boolean readSyncWifiOnly(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("sync_cloud_wifi_only", true);
    }

    private static boolean isRecorderActive(Context context) {
        ProInstallMarker proInstallMarker = new ProInstallMarker(context);
        return proInstallMarker.isMarkerValid();
    }

    /**
     * Requires both the passive-mode preference and a valid ProInstallMarker; with passive-mode
     * off, no marker is created.
     */
    private static boolean isPassiveModeRecorderActive(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getBoolean("passive-mode", false)) {
            ProInstallMarker proInstallMarker = new ProInstallMarker(context);
            return proInstallMarker.isMarkerValid();
        } else {
            return false;
        }
    }

    /**
     * With pro features present, the passive-mode check is added on top of the marker check;
     * otherwise the marker alone decides.
     */
    private static boolean isRecorderEnabled(Context context) {
        return environment.hasProFeatures() ? isPassiveModeRecorderActive(context) : isRecorderActive(context);
    }

    private static boolean isBlockRecording(Context context) {
        if (cachedBlockRecording == null) {
            cachedBlockRecording = readBlockRecordingFlag(context);
        }

        return cachedBlockRecording;
    }

    public static AppEnvironment getEnvironment() {
        return environment;
    }

    public static void setActive(boolean isActive) {
        active = isActive;
    }

    public static void setPackageName(String p) {
        packageName = p;
    }

    /**
     * An empty package name is replaced by the context's package name and kept for later calls.
     * Any other value, including null, is returned unchanged.
     */
    public static String getPackageName(Context context) {
        if ("".equals(packageName)) {
            packageName = context.getPackageName();
        }

        return packageName;
    }

    public static void setServiceRun(Context context, boolean serviceRun) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("service_run", serviceRun);
        editor.commit();
        cachedServiceRun = serviceRun;
    }

    public static void setAutoSaveToCloud(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("auto_save_to_cloud_pro", flag);
        editor.commit();
        cachedAutoSaveToCloud = flag;
    }

    public static void setBoostVolume(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("boostvolume", flag);
        editor.commit();
        boostVolume = flag;
    }

    public static void setUpdateAllRequired(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("update_all_required", flag);
        editor.commit();
        cachedUpdateAllRequired = flag;
    }

    /**
     * Only the preference is written; no cache field is updated here.
     */
    public static void setBluetoothMessageFlag(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("bluetooth_message_flag", flag);
        editor.commit();
    }

    public static void setBlockRecordingFlag(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("block_recording_flag", flag);
        editor.commit();
        cachedBlockRecording = flag;
    }

    /**
     * Pre-increments the cached value. If no getter has loaded the counter yet, the cache is still
     * -1, so 0 is stored.
     */
    public static void incrementCheckboxCounter(Context context) {
        setCheckboxCounter(context, ++cachedCheckboxCounter);
    }

    /**
     * Reads the preferences directly on every call, without any cache. The keys come from the byte
     * arrays below, converted with new String, which uses the platform default charset.
     */
    public static boolean shouldShowAutoSavePrompt(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (getEnvironment().hasProFeatures()) {
            // preference keys are kept as byte arrays
            boolean hasDismissed = sharedPreferences.getBoolean(new String(keyBytesThree), false);
            // True only when the boolean is false and the stored int is at most 6; an unset int
            // reads as 0. Example: false with 6 gives true; false with 7 gives false.
            return !hasDismissed && sharedPreferences.getInt(new String(keyBytesTwo), 0) <= 6;
        } else {
            return sharedPreferences.getBoolean(new String(keyBytesOne), false);
        }
    }

    /**
     * Writes the preference before the cache, so a later read after a process restart sees the
     * same counter.
     */
    public static void setCheckboxCounter(Context context, int counter) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("checkbox_counter_auto_save_to_cloud", counter);
        editor.commit();
        cachedCheckboxCounter = counter;
    }

    /**
     * Returns the first install time in epoch milliseconds, or -1 when the package manager does
     * not know the package name.
     */
    public static long getInstallTime(Context mobileCallRecorder, String packageName) {
        PackageManager packageManager = mobileCallRecorder.getPackageManager();
        long installTime = -1;

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return installTime;
    }

    /**
     * A null date is stored as -1, which readLastSyncTime turns back into null.
     */
    public static void setLastSyncTime(Context context, Date date) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("last_sync_time", date != null ? date.getTime() : -1);
        editor.commit();
        cachedLastSyncTime = date;
    }

    /**
     * Acts only when the recorder state differs from the stored block flag. On becoming enabled,
     * the current service-run value is saved as the last state. On becoming disabled, service-run
     * is restored from that saved value. The block flag is then set to match, so repeated calls
     * with an unchanged state do nothing. Example: block false, recorder now enabled, service_run
     * true → last state true, block true; later recorder disabled → service_run true again, block
     * false.
     */
    public static boolean syncRecorderState(Context context) {
        boolean recorderEnabled = isRecorderEnabled(context);
        if (recorderEnabled != isBlockRecording(context)) {
            if (recorderEnabled) {
                setServiceRunLastState(context, isServiceRun(context));
            } else {
                setServiceRun(context, isServiceRunLastState(context));
            }

            setBlockRecordingFlag(context, recorderEnabled);
        }

        return recorderEnabled;
    }

    private static boolean active = false;
    private static int counter = 0;

    /**
     * Any exception thrown by startActivity, such as no activity being able to handle the URI, is
     * swallowed and reported as false.
     */
    public static boolean openUrl(Context context, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        try {
            context.startActivity(browserIntent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * messageId must be a string resource; getString throws Resources.NotFoundException for an
     * unknown id.
     */
    public static boolean showDialogFromResource(Context context, int messageId, String dialogName) {
        Resources resources = context.getResources();
        return showAlertDialog(context, resources.getString(messageId), dialogName);
    }

    /**
     * The dialog cannot be cancelled with back or an outside tap. Only OK, which hands dialogKey
     * and the context to SaveSettingClickListener, or Cancel, which uses NoOpClickListener2,
     * closes it.
     */
    public static boolean showAlertDialog(Context context, String message, String dialogKey) {
        Resources resources = context.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.ok),
                        new SaveSettingClickListener(dialogKey, context))
                .setNegativeButton(resources.getString(R.string.cancel),
                        new NoOpClickListener2());
        AlertDialog alert = builder.create();
        alert.show();
        return lastDialogResult;
    }

    /**
     * Saves only the comment text, through the path in runWithCloudSyncAndExtra that takes a null
     * extra.
     */
    public static void runWithCloudSync(Context context, RecordingsManager recordingsManager, int position, String newComment) {
        runWithCloudSyncAndExtra(context, recordingsManager, position, newComment, null);
    }

    public static void runWithCloudSyncAndExtra(Context context, RecordingsManager recordingsManager, int position, String newComment, String extra) {
        try {
            // The database is reopened for writing before any update and is closed in the finally
            // block, even when an update or scheduleCloudSync throws. For example, a null
            // newComment fails at trim().
            recordingsManager.reopenWritable();
            if (extra != null)
                recordingsManager.updateCommentsForContext(context, position, newComment.trim(), extra.trim());
            else
                recordingsManager.updateCommentSubject(position, newComment.trim());

            // Runs while the database is still open, because it reads and may rewrite the
            // recording's cloud location.
            scheduleCloudSync(context, recordingsManager, position);
        } finally {
            recordingsManager.closeDatabase();
        }
    }

    /**
     * Nothing happens without a provider, or when the provider is neither connected nor syncing
     * after reconnect(). Only location codes 1, 2, 4 and 5 lead to a sync; every other code is
     * left alone.
     */
    public static void scheduleCloudSync(Context context, RecordingsManager recordingsManager, int position) {
        int location = recordingsManager.getCloudLocation(position);
        CloudProvider provider = new CloudServiceManager(context).createProvider();
        if (provider != null) {
            provider.reconnect();
            if (provider.isConnected() || provider.isSyncing()) {
                if (location == 1 ||
                        location == 2 ||
                        location == 4 ||
                        location == 5) {
                    // Code 1 becomes 4, and codes 2, 4 and 5 all become 5. A recording already at
                    // 4 or 5 is therefore marked 5 and queued again.
                    if (location == 1) {
                        recordingsManager.updateCloudLocation(position, 4);
                    } else {
                        recordingsManager.updateCloudLocation(position, 5);
                    }

                    Intent serviceIntent = new Intent(context, SyncService.class);
                    // SyncService receives action 2 in its "action" extra;
                    // SettingsUtil.startServiceCompat starts it.
                    serviceIntent.putExtra("action", 2);
                    SettingsUtil.startServiceCompat(context, serviceIntent);
                }
            }
        }
    }

    public static String defaultText = "";
    /**
     * The default shake sensitivity that ShakeDetector uses when no shake_value preference is
     * stored.
     */
    public static int shakeThreshold = 20;
    public static RecordingNotification.NotificationState syncStatus = RecordingNotification.NotificationState.EMPTY;
    public static int apiLevel = AppConfig.environment.getApiLevel();
    public static Class receiverClass = AppConfig.environment.getReceiverClass();

    /**
     * Preference key bytes for shouldShowAutoSavePrompt. keyBytesOne is used when there are no pro
     * features; keyBytesTwo and keyBytesThree are used when there are. Being public final, the
     * references are fixed, but the array elements can still be changed.
     */
    public static final byte[] keyBytesOne = new byte[] {
             (byte) 116, (byte) 105, (byte) 109, (byte) 105, (byte) 110,
            (byte) 103, (byte) 95, (byte) 102, (byte) 108, (byte) 97,
            (byte) 103, (byte) 115
    };

    public static final byte[] keyBytesTwo = new byte[] {

            (byte) 114, (byte) 101, (byte) 99, (byte) 101, (byte) 110,
            (byte) 116, (byte) 95, (byte) 99, (byte) 97, (byte) 108,
            (byte) 108, (byte) 115
    };

    public static final byte[] keyBytesThree = new byte[] {
            (byte) 111, (byte) 117, (byte) 116, (byte) 99, (byte) 97,
            (byte) 108, (byte) 108, (byte) 97, (byte) 100, (byte) 95,
            (byte) 102, (byte) 108, (byte) 97, (byte) 103
    };

    /**
     * Language codes, some with an underscore and a region suffix, such as language_REGION.
     */
    public static final String[] supportedLocales = {
            "en",
            "fr",
            "es_ES",
            "es",
            "pt_BR",
            "pt_PT",
            "ja",
            "ko",
            "de",
            "ru",
            "ar",
            "zh_CN",
            "zh_TW",
            "nl",
            "it",
            "sv",
            "pl",
            "tr",
            "hi",
            "vi",
            "th",
            "sk",
            "no",
            "lt",
            "lv",
            "in",
            "hu",
            "el",
            "fi",
            "et",
            "da",
            "cs",
            "ca",
            "ro",
            "bg",
            "hr",
            "iw",
            "fil",
            "sr",
            "uk",
            "fa",
            "az",
            "bn",
            "kn",
            "mk",
            "ml",
            "ms",
            "my",
            "sl",
            "ta",
            "te",
            "af",
            "am",
            "be",
            "eu",
            "or"
    };

    public static Locale currentLocale = null;

    /**
     * A shared monitor object; nothing in this class synchronizes on it.
     */
    public final static Object lock = new Object();
}

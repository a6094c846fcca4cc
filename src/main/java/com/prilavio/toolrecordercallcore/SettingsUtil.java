/*
 * Static helpers that a call-recording app shares for preferences, recording settings, player
 * launch, file sharing, storage paths and device checks. Most settings come in two sets of keys,
 * and the boolean preference "automatic_configuration_switch" picks which set each getter and
 * setter uses: keys ending in "_presets" or "-presets" when it is true, the plain keys when false.
 * Writers call SharedPreferences.commit, so a read that follows a write on the same thread sees
 * the new value. Several helpers branch on the SDK version read through DeviceInfo. The launch and
 * share helpers all send their intents through startActivityOrLog, which logs failures instead of
 * throwing.
 */
package com.prilavio.toolrecordercallcore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.device.DeviceConditions;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;
import com.prilavio.toolrecordercallcore.presets.AudioPresets;
import com.prilavio.toolrecordercallcore.presets.DefaultPresets;
import com.prilavio.toolrecordercallcore.presets.ExtendedPresets;
import com.prilavio.toolrecordercallcore.presets.LoudnessPresets;
import com.prilavio.toolrecordercallcore.presets.PresetManager;
import com.prilavio.toolrecordercallcore.presets.TimedPresets;
import com.prilavio.toolrecordercallcore.presets.DelayPresets;
import com.prilavio.toolrecordercallcore.player.AdvancedPlayerActivity;
import com.prilavio.toolrecordercallcore.player.SimplePlayerActivity;
import com.prilavio.toolrecordercallcore.player.SimplePlayerActivityLowLevel;
import com.prilavio.toolrecordercallcore.preferences.MainPreferencesActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class SettingsUtil {
    /**
     * Shared mode value; setMode and getMode both lock on SettingsUtil.class, so the read and the
     * write use one monitor.
     */
    private static int mode = 0;
    /**
     * Expands to "/sdcard/CallRecordings" and is the fallback that getRecordingPath uses when
     * "recording_path" is unset.
     */
    public static final String DEFAULT_RECORDING_PATH = String.format("/%s/CallRecordings", "sdcard");

    /**
     * One-shot flag that ignoreFlag raises and consumePendingCheck reads and clears.
     */
    private static boolean pendingCheck = false;
    /**
     * Computed once, when the class is loaded, so a storage state that changes later is not picked
     * up; resolveStoragePath puts this root in front of "/sdcard/" paths.
     */
    private static final String STORAGE_ROOT = resolveStorageRoot();

    public static enum ScreenType {MAIN_SCREEN, PLAYER_SCREEN}

    /**
     * Uses the external storage directory's absolute path only when the state is "mounted" and the
     * directory is writable; otherwise it falls back to the literal "/sdcard".
     */
    private static String resolveStorageRoot() {
        return android.os.Environment.getExternalStorageState().equals("mounted") &&
                Environment.getExternalStorageDirectory().canWrite()
                ? String.format("%s", Environment.getExternalStorageDirectory().getAbsolutePath())
                : String.format("/%s", "sdcard");
    }

    public static void ignoreFlag(boolean disabled) {
        pendingCheck = disabled;
    }

    /**
     * Returns true at most once for each raise of the flag: the first call after ignoreFlag(true)
     * clears it and returns true, and later calls return false until it is raised again.
     */
    public static boolean consumePendingCheck() {
        if (pendingCheck) {
            pendingCheck = false;
            return true;
        } else {
            return false;
        }
    }

    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Below SDK 16 the audio source is ignored and only methodEffective == 2 passes. From 16 on,
     * sources 2, 3 and 4 always pass, and any other source passes only with methodEffective == 2;
     * for example, source 1 with methodEffective 1 gives false.
     */
    public static boolean isRecordingSupported(Context context, int audioSource, int methodEffective) {
        DeviceInfo info = new DeviceInfo(context);
        if (SettingsUtil.isSdkBelow(16)) {
            return methodEffective == 2;
        }

        switch (audioSource) {
            case 2:
            case 3:
            case 4:
                return true;
            default:
                return methodEffective == 2;
        }
    }

    public static boolean isRecordingAllowed(Context context) {
        // Reads the current method and file type through the preset-aware getters, so the answer
        // follows whichever key set is active.
        return isRecordingSupported(context, getAudioMethod(context), getFileType(context));
    }

    /**
     * Returns null when no URI can be built for the file; shareRecordings then shows nothing.
     */
    private static Intent createShareIntent(Context context, String recordingFilePath) {
        Intent shareIntent = new Intent("android.intent.action.SEND");
        final Uri uri = getFileUri(context, recordingFilePath);
        if (uri != null) {
            shareIntent.putExtra("android.intent.extra.STREAM", uri);
        } else {
            shareIntent = null;
        }
        return shareIntent;
    }

    /**
     * Paths that yield no URI are dropped silently, so the list can be shorter than the input, or
     * empty.
     */
    private static Intent createMultiShareIntent(Context context, List<String> recordingFilePaths) {
        Intent shareIntent = new Intent("android.intent.action.SEND_MULTIPLE");
        final ArrayList files = new ArrayList();
        for (String filePath : recordingFilePaths) {
            final Uri uri = getFileUri(context, filePath);
            if (uri != null) files.add(uri);
        }
        shareIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", files);
        return shareIntent;
    }

    private static Uri getFileUri(Context context, String filePath) {
        String ext = getExtension(filePath);
        if (ext.equals(ext.toUpperCase())) filePath = replaceExtension(filePath, ext.toLowerCase());
        File file = new File(filePath);
        if (DeviceInfo.getSdkVersion() >= 24) {
            if (context != null) {
                String packageName = context.getApplicationContext().getPackageName();
                if (packageName != null && !packageName.isEmpty()) {
                    try {
                        return FileProvider.getUriForFile(context, String.format("%s.%s", packageName, "fileprovider"), file);
                    } catch (IllegalArgumentException e) {
                        android.util.Log.e("ServiceUtil", "IllegalArgumentException in getUriForFile", e);
                    }
                }
            }
            return null;
        }
        return Uri.fromFile(file);
    }

    /**
     * Takes everything after the last dot, so "a.b.wav" gives "wav".
     */
    private static String getExtension(String filePath) {
        return filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());
    }

    private static String replaceExtension(String filePath, String ext) {
        // Keeps everything up to and including the last dot and then appends the new extension.
        return String.format("%s%s", filePath.substring(0, 1 + filePath.lastIndexOf(".")), ext);
    }

    /**
     * An empty name falls back to AppConfig.currentLocale. The locale becomes the JVM default and
     * is pushed into the context's resources, so strings loaded afterwards use it.
     */
    public static void setAppLocale(Context context, String localeName) {
        if (localeName.equals("")) {
            localeName = AppConfig.currentLocale.toString();
        }

        Locale locale = parseLocale(localeName);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        if ((context != null) && (context.getResources() != null)) {
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }

    /**
     * "en_US" gives Locale("en", "US"); tokens after the second are dropped, so "en_US_X" gives
     * the same result; a name without "_" is used as the language alone.
     */
    public static Locale parseLocale(String locale) {
        if (locale.contains("_")) {
            String[] locTokens = locale.split("_");
            return new Locale(locTokens[0], locTokens[1]);
        } else {
            return new Locale(locale);
        }
    }

    /**
     * The four writers share this pattern; commit writes synchronously, and its boolean result is
     * ignored.
     */
    public static void writeStringPref(Context context, String prefName, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(prefName, value);
        editor.commit();
    }

    public static void writeIntPref(Context context, String prefName, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(prefName, value);
        editor.commit();
    }

    public static void writeBooleanPref(Context context, String prefName, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(prefName, value);
        editor.commit();
    }

    /**
     * The boxed Long is unboxed by putLong, so a null value cannot be stored.
     */
    public static void writeLongPref(Context context, String prefName, Long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(prefName, value);
        editor.commit();
    }

    /**
     * Only from SDK 16 on, and only for non-empty paths that start with "/sdcard/", does this
     * rewrite the path. substring(7) keeps the slash after "sdcard", so "/sdcard/CallRecordings"
     * becomes STORAGE_ROOT + "/CallRecordings". Other paths, null included, come back unchanged.
     */
    public static String resolveStoragePath(String deviceSpecificPath) {
        if (isSdkAtLeast(16)) {
            if ((deviceSpecificPath != null) && (!deviceSpecificPath.isEmpty()) && (deviceSpecificPath.indexOf(String.format("/%s/", "sdcard")) == 0)) {
                return String.format("%s%s", STORAGE_ROOT, deviceSpecificPath.substring(7));
            }
            return deviceSpecificPath;
        }
        return deviceSpecificPath;
    }

    public static Intent createMainPreferencesIntent(Context context) {
        Intent intent = new Intent(context, MainPreferencesActivity.class);
        // The preferences screen receives the extra "action" = "running".
        intent.putExtra("action", "running");
        return intent;
    }

    /**
     * "app-theme" is stored as a string: "0" selects the light theme, "1" the other one, and any
     * other number leaves the current theme untouched; a non-numeric value makes parseInt throw.
     * setTheme affects only views inflated after it, so this belongs before the layout is set.
     */
    public static void applyTheme(Activity context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String theme = prefs.getString("app-theme", "0");
        switch (Integer.parseInt(theme)) {
            case 0:
                context.setTheme(R.style.Theme_CallRecorder_Light);
                break;
            case 1:
                context.setTheme(R.style.Theme_CallRecorder);
                break;
        }
        // From SDK 21 the window flag is added inside a try block, so a failure is logged and the
        // theme stays applied.
        if (DeviceInfo.getSdkVersion() >= 21) {
            try {
                context.getWindow().addFlags(-2147483648);
            } catch (Exception e) {
                android.util.Log.e("ServiceUtil", "Unable to set status bar colour", e);
            }
        }
    }

    public static void applyToolbarStyle(Activity context) {
        applyToolbarStyle(context, true);
    }

    /**
     * Acts only below SDK 21 and only when setupIcon is true; it expects a Toolbar with id toolbar
     * in the current layout. The title and the back icon are both tinted with the same dark-theme
     * primary text colour, and SRC_IN replaces the icon's colour while keeping its shape.
     */
    public static void applyToolbarStyle(Activity context, boolean setupIcon) {
        if (DeviceInfo.getSdkVersion() < 21) {
            Toolbar toolbar = (Toolbar) context.findViewById(R.id.toolbar);
            if (setupIcon) {
                toolbar.setTitleTextColor(ContextCompat.getColor(context, android.support.design.R.color.abc_primary_text_material_dark));
                Drawable buttonIcon =  ContextCompat.getDrawable(context, R.drawable.ic_toolbar_back);
                buttonIcon.setColorFilter(ContextCompat.getColor(context, android.support.design.R.color.abc_primary_text_material_dark), PorterDuff.Mode.SRC_IN);
                toolbar.setNavigationIcon(buttonIcon);
            }
        }
    }

    public static synchronized void setMode(int mo) {
        mode = mo;
    }

    public static int getMode() {
        synchronized (SettingsUtil.class) {
            int mo = mode;
            return mo;
        }
    }

    /**
     * The launch intent is built before MainActivity is finished. The new activity starts, then
     * the preferences screen and the calling activity close. Any exception on the way is only
     * logged.
     */
    public static void restartApp(Activity activity) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            Intent intent = createPlayerIntent(activity);
            MainActivity.finishInstance();
            startActivityOrLog(activity, intent, "ServiceUtil");
            MainPreferencesActivity.finishInstance();
            activity.finish();
        } catch (Exception e) {
            AppLog.log("ServiceUtil", "Failed to restart app");
        }
    }

    public static Intent createPlayerIntent(Context context) {
        // The target class comes from AppConfig's environment, not from a fixed activity.
        Intent intent = new Intent(context, AppConfig.getEnvironment().getLaunchActivityClass());
        return intent;
    }

    /**
     * Stores loudness level 1 through the SDK-specific preset manager, passing the current preset
     * flag, and then clears the voice-call test state for that same key set so the test runs
     * again.
     */
    public static void enableVoiceCallChecker(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context);
        boolean presetsEnabled = readBooleanPref(context, "automatic_configuration_switch", false);

        AppLog.log("AudioRecorder", "Preset flag: " + String.valueOf(presetsEnabled));

        SettingsUtil.getRecorder(context).saveLoudnessLevel(1, presetsEnabled);

        SettingsUtil.resetVoiceCallTest(context, presetsEnabled);
        AppLog.log("ServiceUtil", "VoiceCall checker is enabled");
    }

    /**
     * Direction 0 is shown as incoming; every other value, not just 1, is shown as outgoing.
     */
    public static String getDirectionLabel(Context context, int direction) {
        if (direction == 0) {
            return context.getResources().getString(R.string.incoming);
        }
        return context.getResources().getString(R.string.outgoing);
    }

    public static void configureAudioManager(Activity activity, AudioManager manager, boolean temporary) {
    }

    /**
     * Below SDK 11 the legacy text clipboard is used; from 11 the report goes in as ClipData
     * labelled "Device info". A long toast confirms the copy either way.
     */
    public static void copyDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo(context);
        String report = info.buildReport();
        if (SettingsUtil.isSdkBelow(11)) {
            copyToClipboard(context, report);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService("clipboard");
            android.content.ClipData clip = android.content.ClipData.newPlainText("Device info", report);
            clipboard.setPrimaryClip(clip);
        }

        final Toast toast = Toast.makeText(context, context.getResources().getString(R.string.copied_to_clipboard), Toast.LENGTH_LONG);
        toast.show();
    }

    // Legacy clipboard API for devices below Honeycomb
    private static void copyToClipboard(Context context, String text) {
        ((ClipboardManager) context.getSystemService("clipboard")).setText(text);
    }

    /**
     * From Android O a background start needs startForegroundService, and the started service must
     * then call startForeground soon after or the system stops it.
     */
    public static void startServiceCompat(Context context, Intent serviceIntent) {
        if (isAndroidO()) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * The voice-call test keeps three values (enabled, done, counter) in each key set; this reads
     * "done" from the set picked by the preset switch.
     */
    public static boolean isVoiceCallTestDone(Context context) {
        boolean presetsEnabled = SettingsUtil.readBooleanPref(context, "automatic_configuration_switch", false);
        if (presetsEnabled) {
            return SettingsUtil.readBooleanPref(context, "audio-source-voice-call-test-done-presets", false);
        } else {
            return SettingsUtil.readBooleanPref(context, "audio-source-voice-call-test-done", false);
        }
    }

    /**
     * Unlike its neighbours, this takes the key set from its argument rather than reading the
     * preset switch, so a caller can reset either set.
     */
    public static void resetVoiceCallTest(Context context, boolean setPresets) {
        if (setPresets) {
            SettingsUtil.writeBooleanPref(context, "audio-source-voice-call-enabled-presets", false);
            SettingsUtil.writeBooleanPref(context, "audio-source-voice-call-test-done-presets", false);
            SettingsUtil.writeIntPref(context, "audio-source-voice-call-test-counter-presets", 0);
        } else {
            SettingsUtil.writeBooleanPref(context, "audio-source-voice-call-enabled", false);
            SettingsUtil.writeBooleanPref(context, "audio-source-voice-call-test-done", false);
            SettingsUtil.writeIntPref(context, "audio-source-voice-call-test-counter", 0);
        }
    }

    /**
     * Records the test result, marks the test done and puts the counter back to 0, all in the
     * active key set.
     */
    public static void setVoiceCallEnabled(Context context, boolean enabled) {
        boolean presetsEnabled = SettingsUtil.readBooleanPref(context, "automatic_configuration_switch", false);
        if (presetsEnabled) {
            SettingsUtil.writeBooleanPref(context, "audio-source-voice-call-enabled-presets", enabled);
            SettingsUtil.writeBooleanPref(context, "audio-source-voice-call-test-done-presets", true);
            SettingsUtil.writeIntPref(context, "audio-source-voice-call-test-counter-presets", 0);
        } else {
            SettingsUtil.writeBooleanPref(context, "audio-source-voice-call-enabled", enabled);
            SettingsUtil.writeBooleanPref(context, "audio-source-voice-call-test-done", true);
            SettingsUtil.writeIntPref(context, "audio-source-voice-call-test-counter", 0);
        }
    }

    public static boolean isVoiceCallEnabled(Context context) {
        boolean presetsEnabled = SettingsUtil.readBooleanPref(context, "automatic_configuration_switch", false);
        if (presetsEnabled) {
            return SettingsUtil.readBooleanPref(context, "audio-source-voice-call-enabled-presets", false);

        } else {
            return SettingsUtil.readBooleanPref(context, "audio-source-voice-call-enabled", false);
        }
    }

    /**
     * Writes counter + 1 instead of adding to the stored value, so the caller must pass the
     * current count, e.g. from getVoiceCallTestCounter; passing 3 stores 4.
     */
    public static void incrementVoiceCallTestCounter(Context context, int counter) {
        boolean presetsEnabled = SettingsUtil.readBooleanPref(context, "automatic_configuration_switch", false);
        if (presetsEnabled) {
            SettingsUtil.writeIntPref(context, "audio-source-voice-call-test-counter-presets", counter + 1);
        } else {
            SettingsUtil.writeIntPref(context, "audio-source-voice-call-test-counter", counter + 1);
        }
    }

    public static int getVoiceCallTestCounter(Context context) {
        boolean presetsEnabled = SettingsUtil.readBooleanPref(context, "automatic_configuration_switch", false);
        if (presetsEnabled) {
            return SettingsUtil.readIntPref(context, "audio-source-voice-call-test-counter-presets", 0);
        } else {
            return SettingsUtil.readIntPref(context, "audio-source-voice-call-test-counter", 0);
        }
    }

    /**
     * Sets the "audio-player-impl" value that launchPlayer checks to pick
     * SimplePlayerActivityLowLevel.
     */
    public static void useLowLevelPlayer(Context context) {
        writeBooleanPref(context, "player_low_level", true);
        writeStringPref(context, "audio-player-impl", "player-custom");
    }

    /**
     * The runnable receives the count from before this call, starting at 0. The stored counter
     * stops growing at 100, so after 100 calls every later call passes 100.
     */
    public static void showTrashMessage(Activity activity, View parentView) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int n = prefs.getInt("trash-message-counter", 0);
        activity.runOnUiThread(new TrashMessageRunnable(n, parentView, activity));
        if (n < 100) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("trash-message-counter", n + 1);
            editor.commit();
        }
    }

    /**
     * The dialog is posted only when the recording has an empty phone number; otherwise nothing
     * happens.
     */
    public static void showRecordingDialog(Activity activity, RecordingListFragment listFragment, View parentView, RecordingEntry item) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (item.getPhoneNumber().isEmpty()) {
            activity.runOnUiThread(new RecordingDialogRunnable(parentView, activity, listFragment, item));
        }
    }

    /**
     * Adds a catch for SecurityException on top of startActivityOrLog, which already handles a
     * missing target activity.
     */
    public static void startActivitySafely(Context ctx, Intent intent, String tag) {
        try {
            startActivityOrLog(ctx, intent, tag);
        } catch (java.lang.SecurityException e) {
            android.util.Log.e(tag, "Failed to start activity", e);
        }
    }

    /**
     * A null context or intent is logged at debug level and skipped; a missing target activity is
     * logged as an error. Other exceptions propagate.
     */
    public static void startActivityOrLog(Context ctx, Intent intent, String tag) {
        try {
            if ((ctx != null) && (intent != null)) {
                ctx.startActivity(intent);
            } else {
                android.util.Log.d(tag, "Failed to start activity");
                return;
            }
        } catch (ActivityNotFoundException e) {
            android.util.Log.e(tag, "Failed to start activity", e);
        }
    }

    public static void openWithExternalPlayer(Activity activity, String path) {
        File file = new File(path);
        Intent intent = new Intent("android.intent.action.VIEW");
        if (DeviceInfo.getSdkVersion() >= 24) {
            AppLog.log("ServiceUtil", "Playing external player: SDK >= 24");
            Uri uri = FileProvider.getUriForFile(activity, String.format("%s.%s", activity.getApplicationContext().getPackageName(), "fileprovider"), file);
            intent.setDataAndType(uri, getMimeTypeFromUri(uri));
            intent.setFlags(1);
        } else {
            AppLog.log("ServiceUtil", "Playing external player: SDK <= 23");
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, getAudioMimeType(uri));
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.runOnUiThread(new ToastRunnable(activity));
        }
    }

    public static void playRecording(Context context, RecordingEntry recording) {
        if (recording != null) {
            // The recording's getIndex() value is passed on in the direction slot, so it ends up
            // in the "call_type" extra.
            launchPlayerNamed(context, recording.resolveContactName(context), recording.getDisplayName(), recording.getRecordingId(), recording.getLookupDetails(), recording.getFilePath(), recording.getDuration(), recording.getIndex());
        }
    }

    public static void launchPlayerNamed(Context context, String name, String displayName, int recordingId, String lookupDetails, String filePath, int duration, int direction) {
        // An empty contact name is replaced by the display name; a null name would throw here.
        launchPlayer(context, name.isEmpty() ? displayName : name, recordingId, lookupDetails, filePath, duration, direction);
    }

    public static void launchPlayer(final Context context, final String name, final int recordingId, String lookupDetails, String filePath, final int duration, final int direction) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Intent intent;
        // Order matters: the advanced player wins when AppConfig allows the auto-save prompt and
        // "background_player" is on; otherwise "player-custom", set by useLowLevelPlayer, selects
        // the low-level player; the simple player is the fallback.
        if (AppConfig.shouldShowAutoSavePrompt(context) && pref.getBoolean("background_player", false)) {
            intent = new Intent(context, AdvancedPlayerActivity.class);
        } else if (readStringPref(context, "audio-player-impl", "").equals("player-custom")) {
            intent = new Intent(context, SimplePlayerActivityLowLevel.class);
        } else {
            intent = new Intent(context, SimplePlayerActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        putPlayerExtras(context, intent, name, recordingId, lookupDetails, filePath, duration, direction);
        startActivityOrLog(context, intent, "ServiceUtil");
    }

    /**
     * These extra keys ("id", "contactkey", "filepath", "name", "duration", "call_type") are what
     * the player activities get from launchPlayer.
     */
    public static Intent putPlayerExtras(Context context, Intent intent, String name, int recordingId, String lookupDetails, String filePath, int duration, int direction) {
        intent.putExtra("id", recordingId);
        intent.putExtra("contactkey", lookupDetails);
        intent.putExtra("filepath", filePath);
        intent.putExtra("name", name);
        intent.putExtra("duration", duration);
        intent.putExtra("call_type", direction);
        return intent;
    }

    public static void shareRecordings(Context context, String text, String shareView, List<String> fileList) {
        Intent sIntentShare = null;
        // Exactly one file uses ACTION_SEND; every other count, zero included, uses
        // ACTION_SEND_MULTIPLE.
        if (fileList.size() == 1) {
            sIntentShare = createShareIntent(context, fileList.get(0));
        } else {
            sIntentShare = createMultiShareIntent(context, fileList);
        }
        // Only the single-file path can yield null, and then nothing is shown.
        if (sIntentShare != null) {
            if (DeviceInfo.getSdkVersion() >= 24) {
                sIntentShare.setFlags(1);
            }
            sIntentShare.setType("audio/*");
            // The subject and text extras are added only when non-empty; a null string would throw
            // here.
            if (!text.isEmpty()) {
                sIntentShare.putExtra("android.intent.extra.SUBJECT", text);
            }
            if (!shareView.isEmpty()) {
                sIntentShare.putExtra("android.intent.extra.TEXT", shareView);
            }
            startActivityOrLog(context, Intent.createChooser(sIntentShare, context.getResources().getString(R.string.share_recording)), "ServiceUtil");
        }
    }

    public static String getCurrentDate() {
        // Six digits: two each for day, month and year.
        return DateFormat.format("ddMMyy", new java.util.Date()).toString();
    }

    public static void setVoicePlayingParameter(Context context) {
        // The service name and the parameter string are both built by rot13Prefix from the
        // literals; the four helpers below follow the same pattern and differ only in the literals
        // and the cut lengths.
        AudioManager audioManager = (AudioManager) context.getSystemService(rot13Prefix("nhqvbes_voice_info", 5));
        audioManager.setParameters(rot13Prefix("VAPNYY_ERPBEQVAT_ZBQR=BADE_PLAYING", 24));
    }

    /**
     * Keeps the first length characters and then applies rot13, so ("Hello", 2) gives "Ur". A
     * length larger than the string throws StringIndexOutOfBoundsException.
     */
    public static String rot13Prefix(String s, int length) {
        return rot13(s.substring(0, (0 + length)));
    }

    public static void setManualRecordingParameter(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(rot13Prefix("nhqvbes_manual_number", 5));
        audioManager.setParameters(rot13Prefix("IBVPR_ERPBEQVAT_ZBQR=BADE_RECORDING", 23));
    }

    public static void clearVoicePlayingParameter(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(rot13Prefix("nhqvbes_voice_info", 5));
        audioManager.setParameters(rot13Prefix("VAPNYY_ERPBEQVAT_ZBQR=BSS_PLAYING", 25));
    }

    public static void clearManualRecordingParameter(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(rot13Prefix("nhqvbes_manual_number", 5));
        audioManager.setParameters(rot13Prefix("IBVPR_ERPBEQVAT_ZBQR=BSS_RECORDING", 24));
    }

    /**
     * "recording_sd" is stored as a string; "1" asks for the second external files directory. If
     * no such directory exists, the preference is put back to "0", so later calls skip the check.
     * Any other value, or a null SD path, returns "recording_path" or DEFAULT_RECORDING_PATH.
     */
    public static String getRecordingPath(Context context) {
        String path;
        int sdPrefs = Integer.valueOf(readStringPref(context, "recording_sd", String.valueOf(0))).intValue();

        path = readStringPref(context, "recording_path", DEFAULT_RECORDING_PATH);
        if (sdPrefs == 1) {
            if (hasSdCard(context)) {
                String path_sd = getSdCardRecordingsDir(context);
                if (path_sd != null) {
                    path = path_sd;
                }
            } else {
                // SD card is gone: switch back to the default storage
                SettingsUtil.writeStringPref(context, "recording_sd", String.valueOf(0));
            }
        }

        return path;

    }

    /**
     * Switches to the low-level player only from Android N and only when DeviceConditions reports
     * the device check as true; otherwise the preferences stay as they are.
     */
    public static void enableLowLevelPlayerIfNeeded(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        DeviceConditions conditions = new DeviceConditions(deviceInfo);

        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.N) return;
        if (!conditions.isOntoDeviceLaunchSupported()) return;
        useLowLevelPlayer(context);
    }

    /**
     * An empty path returns -1 without touching MediaPlayer; -1 also comes back when the player
     * cannot be created or queried. The player is reset and released after reading its duration.
     */
    public static int getMediaDuration(Context context, String recordingFilePath) {
        if (recordingFilePath.isEmpty()) {
            return -1;
        }
        int duration = -1;
        try {
            final MediaPlayer mp = MediaPlayer.create(context, Uri.parse(recordingFilePath));
            duration = mp.getDuration();
            mp.reset();
            mp.release();
        } catch (IllegalArgumentException | IllegalStateException ex) {
            AppLog.logException("ServiceUtil", "Faild to  get duration from file", ex);
        } finally {
            // returning here also swallows any other failure, e.g. a null player
            return duration;
        }
    }

    /**
     * Goes by getExternalStorageDirs, so it is false below KitKat and whenever there are not
     * exactly two dirs with a non-null second one.
     */
    public static boolean hasSdCard(Context context) {
        File[] external = SettingsUtil.getExternalStorageDirs(context);
        return external != null;
    }

    /**
     * Appends "CallRecordings" to the second external files directory, e.g.
     * "<dir>/CallRecordings"; returns null whenever hasSdCard would be false.
     */
    public static String getSdCardRecordingsDir(Context context) {
        File[] external;
        File sdCard = null;
        external = SettingsUtil.getExternalStorageDirs(context);

        if (external != null) {
            sdCard = external[1];
            return String.format("%s/%s", sdCard.getAbsolutePath(), "CallRecordings");
        } else {
            return null;
        }
    }

    /**
     * Below KitKat it returns null at once. It also returns null unless exactly two app-specific
     * external directories come back and the second is non-null, so a device with three volumes
     * also gives null.
     */
    private static File[] getExternalStorageDirs(Context context) {
        new DeviceInfo(context);
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.KITKAT) return null;
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        if (dirs == null || dirs.length != 2 || (dirs[1] == null)) return null;
        return dirs;
    }

    private static String getMimeTypeFromUri(Uri uri) {
        // MimeTypeMap returns null for an extension it does not know, and that null goes straight
        // into the intent.
        String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType;
    }

    /**
     * Checks are case-insensitive substring tests on the extension, in this order: "3GP" gives
     * video/3gpp, "AMR" keeps audio/amr, then WAV, AAC, and M4A or MP4 (audio/mpeg). Anything
     * unmatched, e.g. "ogg" or an empty extension, stays audio/amr.
     */
    private static String getAudioMimeType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getEncodedPath());
        String mimeType = "audio/amr";
        if (extension.toUpperCase().contains("3GP")) {
            mimeType = "video/3gpp";
        } else if (!extension.toUpperCase().contains("AMR")) {
            if (extension.toUpperCase().contains("WAV")) {
                mimeType = "audio/wav";
            } else if (extension.toUpperCase().contains("AAC")) {
                mimeType = "audio/aac";
            } else if (extension.toUpperCase().contains("M4A") || extension.toUpperCase().contains("MP4")) {
                mimeType = "audio/mpeg";
            }
        }
        return mimeType;
    }

    public static boolean needsMiuiPermission(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        DeviceConditions conditions = new DeviceConditions(deviceInfo);

        // True only on API 23, and then only when at least one of the four DeviceConditions checks
        // holds.
        return DeviceInfo.getSdkVersion() == Build.VERSION_CODES.M && (conditions.isKvnbConnectionDevice() || conditions.isNtoDeviceLaunched() || conditions.isConnectionDeviceIdle() || conditions.isNtoModeSet());
    }

    public static int getAudioSource(Context context) {
        boolean presetsEnabled = SettingsUtil.readBooleanPref(context, "automatic_configuration_switch", false);
        // Audio source, method and file type are stored as strings and parsed here, so a
        // non-numeric stored value throws NumberFormatException. Defaults: source "4", method "1",
        // file type "1".
        return presetsEnabled ? Integer.valueOf(SettingsUtil.readStringPref(context, "audio_source_presets", getDefaultAudioSourceString())) : Integer.valueOf(SettingsUtil.readStringPref(context, "audio_source", getDefaultAudioSourceString()));
    }

    public static int getAudioMethod(Context context) {
        boolean presetsEnabled = SettingsUtil.readBooleanPref(context, "automatic_configuration_switch", false);
        return SettingsUtil.getAudioMethodByPreset(context, presetsEnabled);
    }

    public static int getFileType(Context context) {
        return Integer.valueOf(SettingsUtil.readStringPref(context, "file_type", getDefaultFileType()));
    }

    public static int getAudioMethodByPreset(Context context, boolean presetsEnabled) {
        return presetsEnabled ? Integer.parseInt(SettingsUtil.readStringPref(context, "audio_method_presets", String.valueOf(getDefaultAudioMethod()))) : Integer.parseInt(SettingsUtil.readStringPref(context, "audio_method", String.valueOf(getDefaultAudioMethod())));
    }

    /**
     * Picks the preset class by SDK band and returns its manager: below 11 DefaultPresets, below
     * 23 ExtendedPresets, below 25 LoudnessPresets, below 28 TimedPresets, otherwise DelayPresets.
     */
    public static PresetManager getRecorder(Context context) {
        return getRecordingSource(context).getManager();
    }

    private static AudioPresets getRecordingSource(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
            return DefaultPresets.getInstance(context);
        } else if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.M) {
            return ExtendedPresets.getInstance(context);
        } else if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.N_MR1) {
            return LoudnessPresets.getInstance(context);
        } else if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.P) {
            return TimedPresets.getInstance(context);
        } else {
            return DelayPresets.getInstance(context);
        }
    }

    public static String readStringPref(Context context, String prefName, String defValue) {
        return readStringPref2(context, prefName, defValue);
    }

    public static int readIntPref(Context context, String prefName, int defValue) {
        return readIntPref2(context, prefName, defValue);
    }

    public static boolean readBooleanPref(Context context, String prefName, boolean defValue) {
        return readBooleanPref2(context, prefName, defValue);
    }

    /**
     * The default is unboxed by getLong, so a null defValue throws.
     */
    public static Long readLongPref(Context context, String prefName, Long defValue) {
        return readLongPref2(context, prefName, defValue);
    }

    private static String readStringPref2(Context context, String prefName, String defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(prefName, defValue);
    }

    private static int readIntPref2(Context context, String prefName, int defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(prefName, defValue);
    }

    private static boolean readBooleanPref2(Context context, String prefName, boolean defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(prefName, defValue);
    }

    private static Long readLongPref2(Context context, String prefName, Long defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(prefName, defValue);
    }

    public static int getDefaultAudioMethod() {
        return 1;
    }

    public static String getDefaultAudioMethodString() {
        return String.valueOf(getDefaultAudioMethod());
    }

    public static int getDefaultAudioSource() {
        return 4;
    }

    public static String getDefaultAudioSourceString() {
        return String.valueOf(getDefaultAudioSource());
    }

    public static int getDefaultFileTypeCode() {
        return 1;
    }

    public static String getDefaultFileType() {
        return String.valueOf(getDefaultFileTypeCode());
    }

    public static int getDefaultLoudness() {
        return 0;
    }

    public static int getLoudnessLevel(Context context) {
        boolean presetsEnabled = SettingsUtil.readBooleanPref(context, "automatic_configuration_switch", false);
        // Both key sets default to 0 when the level has never been stored.
        return presetsEnabled ? readIntPref(context, "loudness_level_presets", getDefaultLoudness()) : readIntPref(context, "loudness_level", getDefaultLoudness());
    }

    /**
     * Returns the key name that setLoudnessLevel and getLoudnessLevel use under the current preset
     * switch.
     */
    public static String getLoudnessKey(Context context) {
        boolean presetsEnabled = SettingsUtil.readBooleanPref(context, "automatic_configuration_switch", false);
        return presetsEnabled ? "loudness_level_presets" : "loudness_level";
    }

    public static void setLoudnessLevel(Context context, int level) {
        boolean presetsEnabled = SettingsUtil.readBooleanPref(context, "automatic_configuration_switch", false);
        if (presetsEnabled) {
            writeIntPref(context, "loudness_level_presets", level);
        } else {
            writeIntPref(context, "loudness_level", level);
        }
    }

    /**
     * The first field is hours and the second minutes, so "05:30" gives 19,800,000 ms, while
     * "1:02:03" gives 3,600,000 + 120,000 + 3,000 = 3,723,000. A string without ":" returns -1,
     * and non-numeric fields throw.
     */
    public static int parseDurationMillis(String duration) {
        String[] hms = duration.split(":");
        if (hms.length > 1) {
            int millis = Integer.valueOf(hms[0]).intValue() * 60 * 60 * 1000 + Integer.valueOf(hms[1]).intValue() * 60 * 1000;
            if (hms.length == 3) {
                return millis + Integer.valueOf(hms[2]).intValue() * 1000;
            }
            return millis;
        }
        return -1;
    }

    /**
     * -1 is shown as zero. For example, 3,725,000 ms gives hours 1 and rest 125,000, i.e.
     * "1:02:05"; 65,000 ms gives "1:05". Leftover milliseconds are cut off, not rounded.
     */
    public static String formatDuration(long millis) {
        if (millis == -1L) {
            millis = 0L;
        }
        long hours = millis / 3600000L;
        long rest = millis % 3600000L;
        if (hours != 0L) {
            return String.format("%d:%02d:%02d", hours, rest / 60000L, rest % 60000L / 1000L);
        }
        return String.format("%d:%02d", rest / 60000L, rest % 60000L / 1000L);
    }

    /**
     * Targets an explicit component in another package; where that package is missing, starting
     * the intent raises ActivityNotFoundException, which startActivityOrLog catches.
     */
    public static Intent createAutoStartIntent() {
        Intent intent = new Intent();
        ComponentName compName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        intent.setComponent(compName);
        return intent;
    }

    public static int getInboxMaxLimit(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String stringLimit = prefs.getString("inbox_max_rec_limit", "100");
        // The limit is stored as a string with default "100"; a non-numeric value throws
        // NumberFormatException.
        return new Integer(stringLimit);
    }

    public static String getTimestampName() {
        TimeZone timeZone = new GregorianCalendar().getTimeZone();
        // Only the raw zone offset is used, without daylight saving, and TimeUnit truncates to
        // whole hours: +5:30 gives "5" and -5:00 gives "-5".
        int tz = timeZone.getRawOffset();
        long h = TimeUnit.HOURS.convert(tz, TimeUnit.MILLISECONDS);
        String timezoneString = String.valueOf(h);
        DateFormat.format("ddMMyyHHmmss", new java.util.Date()).toString();
        Date date = new Date();
        // Formatting with Locale.ENGLISH keeps the digits ASCII whatever the device locale; the
        // hour offset is appended right after the twelve digits.
        String timestamp = new SimpleDateFormat("ddMMyyHHmmss", Locale.ENGLISH).format(date);
        String timestampFull = String.format("%s%s", timestamp, timezoneString);
        return timestampFull;
    }

    /**
     * Direction 0 reads the incoming key and 1 the outgoing key, each from the active key set with
     * getDelayDefault as the fallback; any other direction returns 0.
     */
    public static int getDelayCall(Context context, int direction) {
        boolean presetsEnabled = SettingsUtil.readBooleanPref(context, "automatic_configuration_switch", false);
        if (presetsEnabled) {
            if (direction == 0) {
                return readIntPref(context, "delay_call_in_presets", getDelayDefault(context, 0));
            } else if (direction == 1) {
                return readIntPref(context, "delay_call_out_presets", getDelayDefault(context, 1));
            }
        } else {
            if (direction == 0) {
                return readIntPref(context, "delay_call_in", getDelayDefault(context, 0));
            } else if (direction == 1) {
                return readIntPref(context, "delay_call_out", getDelayDefault(context, 1));
            }
        }
        return 0;
    }

    public static void setDelayCall(Context context, int direction, int delay) {
        boolean presetsEnabled = SettingsUtil.readBooleanPref(context, "automatic_configuration_switch", false);
        if (presetsEnabled) {
            if (direction == 0) {
                writeIntPref(context, "delay_call_in_presets", delay);
            } else if (direction == 1) {
                writeIntPref(context, "delay_call_out_presets", delay);
            }
        } else {
            if (direction == 0) {
                writeIntPref(context, "delay_call_in", delay);
            } else if (direction == 1) {
                writeIntPref(context, "delay_call_out", delay);
            }
        }
    }

    public static int getDelayDefault(Context context, int direction) {
        // When the active audio method is 1, the fixed 500 (incoming) and 1000 (outgoing) win over
        // any stored default. For other methods the stored "_default" keys of the active set are
        // read, with the same fallbacks. Any direction other than 0 or 1 falls through to 0.
        int audioMethod = getAudioMethodByPreset(context, readBooleanPref(context, "automatic_configuration_switch", false));
        if (audioMethod == 1) {
            if (direction == 0) {
                return 500;
            } else if (direction == 1) {
                return 1000;
            }
        }

        boolean presetsEnabled = SettingsUtil.readBooleanPref(context, "automatic_configuration_switch", false);
        if (presetsEnabled) {
            if (direction == 0) {
                return readIntPref(context, "delay_call_in_default_presets", 500);
            } else if (direction == 1) {
                return readIntPref(context, "delay_call_out_default_presets", 1000);
            }
        } else {
            if (direction == 0) {
                return readIntPref(context, "delay_call_in_default", 500);
            } else if (direction == 1) {
                return readIntPref(context, "delay_call_out_default", 1000);
            }
        }
        return 0;
    }

    public static boolean isSdkBelow(int targetSdk) {
        return DeviceInfo.getSdkVersion() < targetSdk;
    }

    public static boolean isSdkAtLeast(int targetSdk) {
        return DeviceInfo.getSdkVersion() >= targetSdk;
    }

    /**
     * Rotates ASCII letters by 13 within their case and leaves every other character alone, so
     * "Hello-1" becomes "Uryyb-1" and a second pass gives back the input.
     */
    public static String rot13(String input) {
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c >= 'a' && c <= 'm') c += 13;
            else if (c >= 'A' && c <= 'M') c += 13;
            else if (c >= 'n' && c <= 'z') c -= 13;
            else if (c >= 'N' && c <= 'Z') c -= 13;
            chars[i] = c;
        }
        return new String(chars);
    }

    public static boolean isSdkAtLeast23() {
        return isSdkAtLeast(23);
    }

    public static boolean isSdkAtLeast14() {
        return isSdkAtLeast(14);
    }

    public static boolean isAndroidO() {
        // Reads Build.VERSION directly instead of going through DeviceInfo as the other version
        // checks do.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

}

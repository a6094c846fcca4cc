/*
 * An SQLiteOpenHelper for the recordings database that also carries app preference migrations.
 * onCreate builds the current schema (recordings, settings, the three contact lists and alerts)
 * and seeds default preferences. onUpgrade checks old_ver against thresholds in ascending order,
 * so an install several versions behind runs every later step in one pass. Most ALTER statements
 * swallow their exception so that a column which already exists does not stop the remaining steps.
 * Upgrade steps read and write SharedPreferences directly and through SettingsUtil, and some
 * reconfigure recording presets through PresetManager and reset DeviceInfo's stored SDK.
 */
package com.prilavio.toolrecordercallcore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.prilavio.toolrecordercallcore.contact.ContactDao;
import com.prilavio.toolrecordercallcore.device.DeviceConditions;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;
import com.prilavio.toolrecordercallcore.presets.PresetManager;

import java.util.Date;
import java.util.Locale;

public class RecordingsDatabaseHelper extends SQLiteOpenHelper {
    private Context context = null;
    private Resources resources = null;
    /**
     * Enables or disables ConnectivityBroadcastReceiver through PackageManager; DONT_KILL_APP
     * keeps the app process alive while the component state changes.
     */
    private void setReceiverEnabled(boolean isEnabled) {
        Context appContext = context.getApplicationContext();
        PackageManager pckManager = appContext.getPackageManager();
        ComponentName componentName = new ComponentName(context, ConnectivityBroadcastReceiver.class);
        int newState = isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        pckManager.setComponentEnabledSetting(componentName, newState, PackageManager.DONT_KILL_APP);
    }
    private boolean hasContactKeyColumn(SQLiteDatabase db, String tableName) {
        return hasColumn(db, tableName, "contact_key");
    }
    // Function to check column's presence in a table
    private boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor cursor = null;
        try {
            // LIMIT 0 returns no rows, but the cursor still carries the table's column names,
            // which is all getColumnIndex needs. The table name is put straight into the SQL text,
            // and the callers here pass fixed names.
            cursor = db.rawQuery(String.format("SELECT * FROM %s LIMIT 0", table), null);
            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
            if (cursor.getColumnIndex(column) != -1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception Exp) {
            Log.e("DatabaseHelper", "column check", Exp);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
    * Constructor
    */
    public RecordingsDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
        // The context is kept because onCreate and onUpgrade run later, when the database is first
        // opened, and need it for preferences, services and package settings.
        this.resources = context.getResources();
        this.context = context;
    }
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int sdk = DeviceInfo.getSdkVersion();
        // The recordings table is created with every column that the upgrade steps add one at a
        // time, so a new install needs no upgrade step.
        String sql = "create table recordings("
            + "Id integer PRIMARY KEY, "
            + "PhoneNumber char(20), "
            + "ContactName NVARCHAR default '', "
            + "Name char(20), "
            + "FilePath varchar, "
            + "Date integer, "
            + "Status integer default 0, "
            + "CommentSubject NVARCHAR default '',"
            + "Comment NVARCHAR default '',"
            + "CallType int default 0, "
            + "Duration varchar default '',"
            + "CloudLocation integer default 0, "
            + "CloudPath NVARCHAR default '', "
            + "CloudMetaPath NVARCHAR default '', "
	        + "RecordingDuration int default -1, "
            + "TrashTime integer default -1, "
            + "Editable integer default 0, "
            + "RecordingMode integer default -1, "
            + "RecordingFileLocation integer default 0" + ");";
        db.execSQL(sql);
        sql = "create table settings(name char(20) PRIMARY KEY, value char(60));";
        db.execSQL(sql);
        // New contact tables already include contact_key, which is why the three upgrade flags
        // below can be set to true at once.
        db.execSQL("create table contacts_to_record(contact_id long default 0, contact_key varchar default '');");
        db.execSQL("create table contacts_to_ignore(contact_id long default 0, contact_key varchar default '');");
        // The helper ignores errors, so it can also be called from the old_ver <= 4 upgrade step.
        createContactsToAutosaveTable(db);
        // the new tables already have the contact_key column, so mark the contact table upgrades as done
        SettingsUtil.writeBooleanPref(context,
                "db-upgrade-contacts-to-ignore-flag", true);
        SettingsUtil.writeBooleanPref(context,
                "db-upgrade-contacts-to-record-flag", true);
        SettingsUtil.writeBooleanPref(context,
                "db-upgrade-contacts-to-auto-save-flag", true);
        // initRateDefaults writes nothing when "rate_flag" already exists, so counters left from
        // an earlier install are kept.
        initRateDefaults();
        // Create alert table
        ContactDao.createTable(db, "alerts");
        SharedPreferences.Editor editor = preferences.edit();
        boolean isProTool = AppConfig.proFeaturesEnabled;
        // Message box alerts are on by default only for the pro tool
        if(isProTool) {
            editor.putBoolean("recording_notification_alert_messagebox", true);
        } else {
            editor.putBoolean("recording_notification_alert_messagebox", false);
        }
        // commit writes synchronously. The same editor is reused and committed again after
        // "call_subject_comments" is set.
        editor.commit();
        DeviceInfo deviceInfo = new DeviceInfo(context);
        editor.putBoolean("call_subject_comments", true);
        editor.commit();
        // set disclaimer on first launch
        SettingsUtil.writeBooleanPref(context, "show-disclaimer", true);
        // On SDK 26 and above, N mode also switches to the low-level player.
        SettingsUtil.enableLowLevelPlayerIfNeeded(context);
        DeviceConditions deviceConditions = new DeviceConditions(deviceInfo);
        if (deviceConditions.isNtoModeSet()) {
            if (sdk >= 26)
                SettingsUtil.useLowLevelPlayer(context);
        }
        String model = deviceInfo.getModel();
        // Turns Bluetooth recording on by default for devices whose model matches either prefix
        // built by rot13Prefix.
        if (deviceConditions.isNtoDeviceLaunched() && sdk >= 26
            && (model.contains(SettingsUtil.rot13Prefix("FZ-T960St_AUDIO_MODE", 8))
            || model.contains(SettingsUtil.rot13Prefix("FZ-T965St_AUDIO_MODE", 8)))) {
            SettingsUtil.writeBooleanPref(context, "bluetooth_switch", true);
        }
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int old_ver, int new_ver)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        DeviceInfo deviceInfo = new DeviceInfo(context);
        DeviceConditions deviceConditions = new DeviceConditions(deviceInfo);
        if(old_ver <= 3) {
            initRateDefaults();
        }
        // Each ALTER has its own try, so if one column already exists the others are still added.
        // Existing rows get CallType 2 from this default.
        if(old_ver <= 4) {
            createContactsToAutosaveTable(db);
            try {
                String sql = "alter table recordings ADD COLUMN CommentSubject NVARCHAR default '';";
                db.execSQL(sql);
            } catch (Exception e) {
            }
            try {
                String sql = "alter table recordings ADD COLUMN Comment NVARCHAR default '';";
                db.execSQL(sql);
            } catch (Exception e) {
            }
            try {
                String sql = "alter table recordings ADD COLUMN CallType int default 2;";
                db.execSQL(sql);
            } catch (Exception e) {
            }
        }
        // Turns on both notification preferences for every install older than 20.
        if (old_ver <= 19) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("recording_notification_alert_messagebox", true);
            editor.putBoolean("recording_status_notification", true);
            editor.commit();
        }
        if(old_ver <= 32) {
            try {
                String sql = "alter table recordings ADD COLUMN Duration varchar default '';";
                db.execSQL(sql);
            } catch (Exception e) {
            }
        }
        // Adds the three cloud columns, each in its own try.
        if(old_ver <= 36) {
            //add columns to recordigs db
            try {
                String sql = "alter table recordings ADD COLUMN CloudPath NVARCHAR default '';";
                db.execSQL(sql);
            } catch (Exception e) {
            }
            try {
                String sql = "alter table recordings ADD COLUMN CloudLocation int default 0;";
                db.execSQL(sql);
            } catch (Exception e) {
            }
            try {
                String sql = "alter table recordings ADD COLUMN CloudMetaPath NVARCHAR default '';";
                db.execSQL(sql);
            } catch (Exception e) {
            }
	        // The preference key is built from AppConfig.keyBytesThree with the platform default
	        // charset.
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.commit();
	        editor.putBoolean(new String(AppConfig.keyBytesThree), false);
	        editor.commit();
        }
	    // Runs on every upgrade from below 39, whatever state the receiver had.
	    if (old_ver < 39) {
	    	// re-enable the connectivity change receiver on app update
		    setReceiverEnabled(true);
        }
        // Besides the ContactName column, this resets the last sync time to now and marks both
        // welcome headers as not shown.
        if (old_ver < 48) {
            try {
            	db.execSQL("alter table recordings ADD COLUMN ContactName NVARCHAR default '';");
            } catch (Exception e) {
            }
	        AppConfig.setLastSyncTime(context, new Date());
            WelcomeHeaderPrefs.setWelcomeHeaderShown(context,
                    WelcomeHeaderPrefs.HEADER_ONE, false);
            WelcomeHeaderPrefs.setWelcomeHeaderShown(context,
                    WelcomeHeaderPrefs.HEADER_TWO, false);
        }

        // Example: counter 500 with rate_flag true becomes counter 350 and threshold 400. If
        // rate_flag is false, the threshold becomes 1400. When both cases apply, the second put
        // wins, leaving threshold 1400.
        if (old_ver < 51) {
           int counter = preferences.getInt("rate_counter", 0);
           boolean toShow = preferences.getBoolean("rate_flag",true);
           SharedPreferences.Editor editor = preferences.edit();
           if(counter > 410) {
               editor.putInt("rate_counter", 350);
               editor.putInt("rate_counter_threshold", 400);
           }
           if(!toShow) {
               editor.putInt("rate_counter_threshold", 1400);
           }
           editor.commit();
        }
        // Only a threshold of exactly 1000 is changed; any other value, including a missing one
        // (read as 400), is left alone.
        if (old_ver < 56) {
            int counter = preferences.getInt("rate_counter_threshold", 400);
            // If the counter = 1000, set counter to 400.
            if (counter == 1000) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("rate_counter_threshold", 400);
                editor.commit();
            }
        }
	    if (old_ver < 57){
		    SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("checkbox_counter_auto_save_to_cloud", 0);
		    if(!AppConfig.proFeaturesEnabled) {
			    editor.putBoolean("auto_save_to_cloud_pro", false);
            }
			editor.commit();
        }
        // Forces theme "1" for every install older than 63, whatever theme was chosen before.
        if(old_ver < 63) {
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.commit();
	        editor.putString("app-theme", "1");
		    editor.commit();
        }
        // Only installs with AppConfig.hasProFeatures get shake_value seeded from
        // AppConfig.shakeThreshold.
        if(old_ver < 64){
            if(AppConfig.hasProFeatures){
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("shake_value", AppConfig.shakeThreshold);
                editor.commit();
            }
        }
        if (old_ver < 79) {
            // 1-way migration, i.e. addition of the contact_key column.
            if(!hasContactKeyColumn(db, "contacts_to_ignore")) {
                addContactKeyColumn(db, "contacts_to_ignore");
            }
            if(!hasContactKeyColumn(db, "contacts_to_record")) {
                addContactKeyColumn(db, "contacts_to_record");
            }
            if(!hasContactKeyColumn(db, "contacts_to_autosave")) {
                addContactKeyColumn(db, "contacts_to_autosave");
            }

            // Starts the same service with action 8 that CallRecorderAppHelper starts while any
            // contact upgrade flag is unset.
            Intent intent = new Intent(context, UtilsIntentService.class);
            intent.putExtra("action", 8);
            SettingsUtil.startServiceCompat(context, intent);
        }
        if(old_ver < 80) {
            String lowLevelSource = preferences.getString("audio_source",
                    SettingsUtil.getDefaultAudioSourceString());
            // On SDK 14 and above, an audio_source of "1" or "7" turns on the voice call checker.
            // A stored inbox limit of "40" is reset to "100"; other values are kept.
            if(SettingsUtil.isSdkAtLeast14()) {
                if(lowLevelSource.equals(String.valueOf(1))
                        || lowLevelSource.equals(String.valueOf(7))) {
                    SettingsUtil.enableVoiceCallChecker(context);
                }
            }
            String inboxLimit = preferences.getString("inbox_max_rec_limit",
                    "100");
            if(inboxLimit.equals("40")) {
                resetInboxMaxRecLimit(preferences);
            }
        }
        if (old_ver < 84) {
            try {
                // Clears the cached contact name in every recording row.
                db.execSQL("UPDATE recordings SET ContactName='';");
            } catch (Exception e) {
                Log.e("RecordingsManager", "Failed to update contact name", e);
            }
        }
        if (old_ver < 85) {
            SharedPreferences.Editor editor = preferences.edit();
            // Resets the counter stored under the key built from AppConfig.keyBytesTwo to 0.
            editor.putInt(new String(AppConfig.keyBytesTwo), 0);
            editor.commit();
        }
        if (old_ver < 86) {
            if(deviceConditions.isAudioLaunchActive()) {
                int messageCounterInt = SettingsUtil.readIntPref(context, "bat-optimization-message-counter", 0);
                // The battery message state is reset only if its counter was never raised above 0.
                if(messageCounterInt == 0) {
                    SettingsUtil.writeBooleanPref(context, "bat-optimization-message-visible", false);
                    SettingsUtil.writeLongPref(context, "start-measure-time-stamp", 0L);
                }
            }
        }
        if (old_ver < 89) {
            if(deviceConditions.isAudioLaunchPending()) {
                SettingsUtil.enableVoiceCallChecker(context);
            }
        }
	    if (old_ver < 95) {
            try{
			    // SQLite column names ignore case, so this matches the RecordingDuration column
			    // that onCreate defines. ignoreFlag(true) runs only when the ALTER succeeds.
			    String sql = "alter table recordings ADD COLUMN recordingduration int default -1;";
			    db.execSQL(sql);
                SettingsUtil.ignoreFlag(true);
            }
            catch(SQLiteException e)
            {
            	AppLog.error("DatabaseHelper", "insert recordingduration to table recordings", e);
            }
            if (SettingsUtil.isSdkAtLeast(23)) {
                String audioSource = SettingsUtil.readStringPref(context, "audio_source",
                        String.valueOf(4));
                // The value is parsed twice without changing it. A non-numeric audio_source makes
                // Integer.valueOf throw NumberFormatException, which nothing here catches.
                String accessibleAudioSource = Integer.valueOf(audioSource).toString();
                int reCheckAudioSource = Integer.valueOf(accessibleAudioSource);
                if( reCheckAudioSource == 4) {
                    SettingsUtil.enableVoiceCallChecker(context);
                }
            }
        }
        if (old_ver < 107) {
            PresetManager presetManager = SettingsUtil.getRecorder(context);
            if(presetManager != null){
                int auto = presetManager.getSelectedIndex();
                // A selected preset index of 3 makes DeviceInfo drop its stored SDK value.
                if(auto == 3){
                    deviceInfo.resetStoredSdk();
                }
            }
        }
        if(old_ver < 108) {
            int sdk = DeviceInfo.getSdkVersion();
            // Only SDK 23 and 24 have cases here; on 23 an N-device launch also needs the audio
            // mode held, and any other SDK does nothing.
            switch (sdk) {
                case 23:
                    if (deviceConditions.isOntoDeviceLaunched()
                        || deviceConditions.isConnectionMethodSet()
                        || deviceConditions.isNtoModeSet()
                        || (deviceConditions.isNtoDeviceLaunched() && deviceConditions.isAudioModeHeld())) {
                        deviceInfo.resetStoredSdk();
                    }
                    break;
                case 24:
                    if (deviceConditions.isOntoDeviceLaunched()
                        || deviceConditions.isConnectionMethodSet()
                        || deviceConditions.isNtoModeSet()) {
                        deviceInfo.resetStoredSdk();
                    }
                    break;
            }
        }
        if(old_ver < 110) {
            int loudness = SettingsUtil.readIntPref(context, "low-level-recording-gain-decibels", 0);
            int limitGain = 20;
            // Caps gain at 20 dB: a stored 26 is rewritten as 20, while 15 is left unchanged and
            // not rewritten.
            if (loudness > limitGain) {
                loudness = limitGain;
                SettingsUtil.writeIntPref(context, "low-level-recording-gain-decibels", loudness);
            }
            String presetRaw = SettingsUtil.readStringPref(context,
                    "presets_list", String.format("%d", 0));
            // presets_list defaults to "0", so an install with no stored preset takes the
            // automatic branch as old preset 0.
            int presetID = Integer.parseInt(presetRaw);
            int sourceID = Integer.parseInt(SettingsUtil.readStringPref(context,
                    "audio_source", SettingsUtil.getDefaultAudioSourceString()));
            int formatID = Integer.parseInt(SettingsUtil.readStringPref(context,
                    "file_type", SettingsUtil.getDefaultFileType()));
            PresetManager presetManager = SettingsUtil.getRecorder(context);

            // Old preset ids are mapped to new indices, sometimes by SDK and audio source. For
            // example, old preset 3 on SDK 11 or higher selects 4 when the source is 1 and 5
            // otherwise. Ids outside 0 to 6 select nothing but still turn automatic configuration
            // on.
            if(presetID != -1) {
                SettingsUtil.writeIntPref(context, "loudness_level_presets", loudness);
                SettingsUtil.writeBooleanPref(context,
                        "automatic_configuration_switch", true);
                presetManager.useDefaultPreset(false);
                switch (presetID) {
                    case 0:
                        SettingsUtil.enableVoiceCallChecker(context);
                        presetManager.selectPreset(0, true);
                        break;
                    case 1:
                        presetManager.selectPreset(1, true);
                        break;
                    case 2:
                        if(DeviceInfo.getSdkVersion() < 11) {
                            presetManager.selectPreset(2, true);
                        } else {
                            if (sourceID == 1) {
                                presetManager.selectPreset(2, true);
                            } else {
                                presetManager.selectPreset(3, true);
                            }
                        }
                        break;
                    case 3:
                        if(DeviceInfo.getSdkVersion() < 11) {
                            presetManager.selectPreset(3, true);
                        } else {
                            if (sourceID == 1) {
                                presetManager.selectPreset(4, true);
                            } else {
                                presetManager.selectPreset(5, true);
                            }
                        }
                        break;
                    case 4:
                        if (sourceID == 1) {
                            presetManager.selectPreset(6, true);
                        } else {
                            presetManager.selectPreset(7, true);
                        }
                        break;
                    case 5:
                    case 6:
                        if (sourceID == 7) {
                            presetManager.selectPreset(7, true);
                        } else {
                            presetManager.selectPreset(6, true);
                        }
                        break;
                }

            } else {
                SettingsUtil.writeBooleanPref(context, "automatic_configuration_switch", false);
                SettingsUtil.writeIntPref(context, "loudness_level", loudness);

                int audioMethod = 1;
                // Formats 2 and 4 map to method 2; formats 0, 1, 3 and any unlisted value keep the
                // starting value 1.
                switch(formatID){
                    case 0:
                        audioMethod = 1;
                        break;
                    case 1:
                        audioMethod = 1;
                        break;
                    case 2:
                        audioMethod = 2;
                        break;
                    case 3:
                        audioMethod = 1;
                        break;
                    case 4:
                        audioMethod = 2;
                        break;
                }
                SettingsUtil.writeStringPref(context, "audio_method",
                        String.valueOf(audioMethod));
                SettingsUtil.writeStringPref(context, "audio_method_view",
                        String.valueOf(audioMethod));
                SettingsUtil.writeStringPref(context, "audio_source_view",
                        String.valueOf(sourceID));
            }
            // Code to handle recording file type change
            if (formatID == 4) {
                SettingsUtil.writeStringPref(context, "file_type",
                        String.valueOf(3));
            }

        }
	    if (old_ver < 112) {
            SettingsUtil.writeBooleanPref(context,
                    "bat-optimization-message-visible", false);
            SettingsUtil.enableLowLevelPlayerIfNeeded(context);
            int sdk = DeviceInfo.getSdkVersion();
            // SDK 25 with the connection set and a matching launch resets the stored SDK and turns
            // on automatic configuration. Otherwise the call delays are copied to the preset keys,
            // defaulting to 500 and 1000.
            if (sdk == 25
                && deviceConditions.isDpbzConnectionSet()
                && (deviceConditions.isNtoDeviceLaunched() || deviceConditions.isFbalLaunched())) {
                deviceInfo.resetStoredSdk();
                SettingsUtil.writeBooleanPref(context,
                    "automatic_configuration_switch", true);
            } else {
                SettingsUtil.writeIntPref(context,
                        "delay_call_in_presets", SettingsUtil.readIntPref(context
                                , "delay_call_in", 500));
                SettingsUtil.writeIntPref(context,
                        "delay_call_out_presets", SettingsUtil.readIntPref(context
                                , "delay_call_out", 1000));
            }

        }
        if(old_ver < 113) {
            // Copies the voice-call test state to the "-presets" keys; missing values copy as
            // false, false and 0.
            SettingsUtil.writeBooleanPref(context,
                "audio-source-voice-call-enabled-presets",SettingsUtil.readBooleanPref(context
                        ,"audio-source-voice-call-enabled",false));
            SettingsUtil.writeBooleanPref(context,
                "audio-source-voice-call-test-done-presets",SettingsUtil.readBooleanPref(context
                        ,"audio-source-voice-call-test-done",false));
            SettingsUtil.writeIntPref(context,
                "audio-source-voice-call-test-counter-presets",SettingsUtil.readIntPref(context
                        ,"audio-source-voice-call-test-counter",0));
            // Runs only in automatic mode on SDK 24 to 26, when the ByType launch check is false
            // and the preset is 0, 6 or 7. presets_list defaults to "-1" here, which matches no
            // case.
            if(SettingsUtil.readBooleanPref(context,
                    "automatic_configuration_switch", false)) {
                int sdk = DeviceInfo.getSdkVersion();
                String methodString = "";
                int defaultInt = 1;
                switch (sdk) {
                    case 24:
                    case 25:
                    case 26:
                        if (!deviceConditions.isOntoDeviceLaunchedByType()) {
                            String presetString = SettingsUtil.readStringPref(context,
                                    "presets_list", String.format("%d", -1));
                            int presetInt = Integer.parseInt(presetString);
                            switch (presetInt) {
                                case 0:
                                case 6:
                                case 7:
                                    methodString = SettingsUtil.readStringPref(context, "audio_method_presets", String.valueOf(defaultInt));
                                    int method = Integer.parseInt(methodString);
                                    PresetManager presetManager = SettingsUtil.getRecorder(context);
                                    // With method 3, only SDK 25 with an active override reapplies
                                    // the primary gain. With any other method, only preset 0 is
                                    // reset to the default preset with loudness 0; presets 6 and 7
                                    // change nothing.
                                    if (method == 3) {
                                        if (sdk == 25) {
                                            if (presetManager.isOverrideActive(true, 0)) {
                                                presetManager.applyPresetSettings(presetManager.getPrimaryGain(), true);
                                            }
                                        }
                                    } else {
                                        switch (presetInt) {
                                            case 0:
                                                presetManager.useDefaultPreset(true);
                                                SettingsUtil.resetVoiceCallTest(context, true);
                                                presetManager.saveLoudnessLevel(0, true);
                                                presetManager.applyFirstPreset(true);
                                                break;
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                }
            }

        }
        if(old_ver < 114) {
	        // When disable_bt is missing it reads as true, so bluetooth_switch becomes false.
	        SettingsUtil.writeBooleanPref(context, "bluetooth_switch"
                    , !SettingsUtil.readBooleanPref(context, "disable_bt", true));
        }
        if(old_ver < 115) {
            int sdk = DeviceInfo.getSdkVersion();
            // Only SDK 27 with launch support goes back to the default preset and resets the
            // voice-call test.
            if(deviceConditions.isOntoDeviceLaunchSupported()) {
                if (sdk == 27) {
                    PresetManager presetManager = SettingsUtil.getRecorder(context);
                    presetManager.useDefaultPreset(true);
                    SettingsUtil.resetVoiceCallTest(context, true);
                }
            }
        }
	    if(old_ver < 119) {
		    //To set Terms and Condition acceptance by default on update
		    SettingsUtil.writeBooleanPref(context, "user_agree_to_terms", true);
	    }
        if (old_ver < 124) {
            // Applies the same N-mode low-level player rule that onCreate uses for new installs.
            if (deviceConditions.isNtoModeSet()) {
                if (DeviceInfo.getSdkVersion() >= 26)
                    SettingsUtil.useLowLevelPlayer(context);
            }
        }
        if (old_ver < 127) {
            int sdk = DeviceInfo.getSdkVersion();
            String model = deviceInfo.getModel();
            // The same model test as in onCreate, but upgraded installs get their stored SDK reset
            // instead of Bluetooth turned on.
            if (deviceConditions.isNtoDeviceLaunched() && sdk >= 26
                    && (model.contains(SettingsUtil.rot13Prefix("FZ-T960St_AUDIO_MODE", 8))
                    || model.contains(SettingsUtil.rot13Prefix("FZ-T965St_AUDIO_MODE", 8)))) {
                deviceInfo.resetStoredSdk();
            }
        }
	    if (old_ver < 130) {
            /* Move the old default mode to recording_mode. The old shake, auto speaker and
             manual controls values are copied to their UI keys; in manual mode they are also
             moved to the manual mode keys and the old keys are switched off. */
            int defaultMode = Integer.parseInt(SettingsUtil.readStringPref(context,
                    "default_mode", "0"));
            boolean isShaking = SettingsUtil.readBooleanPref(context, "shake_enable", false);
            boolean isAutoSpeaker = SettingsUtil.readBooleanPref(context, "auto_speaker", false);
            boolean isManualControls = SettingsUtil.readBooleanPref(context, "manual_controls", false);
            SettingsUtil.writeBooleanPref(context,"shake_enable_ui", isShaking);
            SettingsUtil.writeBooleanPref(context,"auto_speaker_ui", isAutoSpeaker);
            SettingsUtil.writeBooleanPref(context,"overlay_controls_ui", isManualControls);
            // default_mode 0 and 2 both become recording_mode 1, and 1 becomes 0. Mode 2 also
            // turns off record_contacts_switch, and any other value writes no recording_mode.
            switch(defaultMode){
                case 0:
                    SettingsUtil.writeIntPref(context,"recording_mode",
                            1);
                    break;
                case 1:
                    SettingsUtil.writeIntPref(context,"recording_mode",
                            0);
                    SettingsUtil.writeBooleanPref(context,
                            "shake_enable_manual_mode", isShaking);
                    SettingsUtil.writeBooleanPref(context, "shake_enable", false);
                    SettingsUtil.writeBooleanPref(context, "auto_speaker_manual_mode", isAutoSpeaker);
                    SettingsUtil.writeBooleanPref(context, "auto_speaker", false);
                    SettingsUtil.writeBooleanPref(context, "overlay_controls_manual_mode", isManualControls);
                    SettingsUtil.writeBooleanPref(context, "manual_controls", false);
                    break;
                case 2:
                    SettingsUtil.writeIntPref(context,"recording_mode",
                            1);
                    SettingsUtil.writeBooleanPref(context, "record_contacts_switch", false);
                    break;
            }
            try {
                String sql = "alter table recordings ADD COLUMN TrashTime long default -1;";
                db.execSQL(sql);
            } catch (Exception e) {
            }
        }
	    if (old_ver < 142) {
            try {
                String sql = "alter table recordings ADD COLUMN Editable integer default 0;";
                db.execSQL(sql);
            } catch (Exception e) {
            }
            // Sets show_partial_intro to true for installs older than 142.
            SettingsUtil.writeBooleanPref(context, "show_partial_intro",true);
        }
	    if (old_ver < 143) {
            // Same alerts table that onCreate builds through ContactDao.
            ContactDao.createTable(db, "alerts");
        }
	    if (old_ver < 145) {
            // add the recording mode and file location columns
            String sql = "alter table recordings ADD COLUMN RecordingMode integer default -1;";
            // These ALTERs have no try around them, so an exception here propagates out of
            // onUpgrade.
            db.execSQL(sql);
            sql = "alter table recordings ADD COLUMN RecordingFileLocation integer default 0;";
            db.execSQL(sql);
        }
    }

    /**
     * Errors such as the table already existing are ignored, so both onCreate and the old_ver <= 4
     * step can call this.
     */
    private void createContactsToAutosaveTable(SQLiteDatabase db) {
        //create table
        try{
            String sql1 = "create table contacts_to_autosave(contact_id long default 0," +
                    "contact_key varchar default '');";
            db.execSQL(sql1);
        } catch(Exception e){
        }
    }

    /**
     * Writes all three rating defaults only when rate_flag is absent, so existing counters and
     * thresholds are never overwritten.
     */
    private void initRateDefaults() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(!preferences.contains("rate_flag")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("rate_flag", true);
            editor.putInt("rate_counter", 0);
            editor.putInt("rate_counter_threshold", 400);
            editor.commit();
        }
    }

    private void addContactKeyColumn(SQLiteDatabase db, String tableName) {
        addColumn(db, tableName, "contact_key");
    }

    /**
     * The column is added as varchar with default ''. Locale.US keeps the formatted SQL the same
     * in any locale, and an SQLException is logged rather than thrown.
     */
    private void addColumn(SQLiteDatabase db, String tableName,
            String columnName) {
        try {
            String sqlTemplate = "alter table %s ADD COLUMN %s varchar default '';";
            String sql = String.format(Locale.US, sqlTemplate, tableName, columnName);
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.e("DatabaseHelper", tableName + " table name", e);
        }
    }

    /**
     * Static because it touches only the given preferences; it restores the inbox limit to "100".
     */
    private static void resetInboxMaxRecLimit(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("inbox_max_rec_limit", "100");
        editor.commit();
    }
}

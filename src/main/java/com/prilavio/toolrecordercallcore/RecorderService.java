/*
 * An abstract Android service that follows phone-call state, decides per call whether to record,
 * and drives the recorder, the ongoing notification and two screen overlays. Call-state, settings
 * and record-button events arrive as local broadcasts, while Bluetooth changes arrive as system
 * broadcasts; all of them are funnelled into handleIntent. Call-state changes go through
 * setRecordingState, which queues start or stop work on a single-thread scheduler. When
 * onCallStarted runs, CallRecordingPolicy picks the outcome: no recording, an indicator-only
 * start, or a real AudioRecorder2 start. finishCall or processPendingRecordings then save the
 * result, mark its cloud location and clear the per-call fields. Static fields share call and
 * recording state with other classes, and onCreate must run first because it builds every helper
 * the other methods use.
 */
package com.prilavio.toolrecordercallcore;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solsalia.naudio.Conf;
import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.cloud.CloudProvider;
import com.prilavio.toolrecordercallcore.cloud.CloudServiceManager;
import com.prilavio.toolrecordercallcore.contact.Contact;
import com.prilavio.toolrecordercallcore.device.DeviceConditions;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply nothing shown here. All call handling lives in this class, and its inner
 * classes reach the service's fields and context directly.
 */
public abstract class RecorderService extends Service {

    /**
     * Telephony call-state code most recently accepted. onCallStarted sets it to OFFHOOK, or back
     * to IDLE when the call is not recorded, and the IDLE path in setRecordingState resets it.
     * setRecordingState reads it to drop a repeated OFFHOOK during a call that is already being
     * handled.
     */
    public static int callState = 0;
    /**
     * Last state passed to setRecordingState. The value 0 (CALL_STATE_IDLE), together with an
     * inactive notification flag, lets onStartCommand and FOREGROUND_UPDATE clear the
     * notifications. onDestroy resets it to 0.
     */
    public static int recordingState = 0;
    /**
     * Recomputed on each onCallStarted from isRecordingAllowed. True means this call was not
     * recorded because of the Bluetooth rule.
     */
    public static boolean recordingBlocked;
    /**
     * Goes true in onCallStarted and false when setRecordingState handles IDLE, as well as in
     * onCreate and onDestroy.
     */
    private static boolean callActive;
    /**
     * The same receiver instance is registered with the local broadcast manager and, for
     * Bluetooth, with the context itself, so onDestroy unregisters it from both.
     */
    public final BroadcastReceiver callReceiver = new CallBroadcastReceiver(this);
    /**
     * Set by startRecording and cleared by resetCallState or by a start that fails with
     * IOException. checkCallState treats null as meaning no recorder is running.
     */
    AudioRecorder2 audioRecorder = null;
    /**
     * Most of its methods read recorderSettings, prefs or recordingDatabase, so they only work
     * once onCreate has assigned those fields. runsInBackground reads preferences itself, which is
     * why onCreate can call it first.
     */
    RecorderCallback callPolicy = new CallRecordingPolicy();
    /**
     * Taken from the "callDirection" extra of an OFFHOOK intent, default 0. When the value is 1, a
     * missing number is filled from the phoneNumber field that the OUTGOING_NUMBER action stores.
     * resetCallState returns it to 0.
     */
    public int callDirection = 0;
    /**
     * Id returned by AudioRecorder2.startRecording. A non-zero value makes finishCall save the
     * recording and makes resetCallState open its details screen before the id is reset to 0.
     */
    int recordingId = 0;
    /**
     * True from onCreate until the first CALL_NUMBER intent has been handled. While true,
     * setRecordingState accepts an OFFHOOK even though callState already says OFFHOOK.
     */
    public boolean ready = false;
    Context baseContext = null;
    /**
     * Stamped on each non-forced OFFHOOK that passes setRecordingState's checks. Forced starts
     * keep the earlier value.
     */
    long recordStartTime = 0;
    /**
     * Stamped only when a call goes idle in manual mode while a recording was on.
     */
    long callEndTime = 0;
    /**
     * This service's own view of whether it is recording. The START.STOP action reads it to choose
     * between stopping and starting, and the IDLE path clears it.
     */
    boolean recording = false;
    /**
     * Number remembered for the current call. OUTGOING_NUMBER and any OFFHOOK with a non-empty
     * number set it, and IDLE clears it.
     */
    String phoneNumber;
    public static RecorderService instance;
    /**
     * Replaced with a fresh instance on the CONTACTS.LIST, DEFAULT.MODE and REFRASH actions, and
     * reloaded in place on REC_SETTINGS_UPDATE.
     */
    RecordingModeConfig recorderSettings;
    Handler handler;
    LocalBroadcastManager broadcastManager;
    RecordingsManager recordingDatabase;
    /**
     * Holds only the latest future from scheduleAction; each new call overwrites it.
     */
    ScheduledFuture scheduledAction;
    private DeviceConditions permissionGate;
    private DeviceInfo deviceInfo;
    private CloudProvider cloudUploader;
    private CloudServiceManager cloudFactory;
    private CallerInfoOverlay callerInfoOverlay;
    private RecordButtonOverlay recordButton;
    private boolean foreground = false;
    /**
     * Has a single worker thread, so start, stop, deferred and action tasks run one after another
     * and never overlap.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * At most one start is pending. scheduleStartRecording skips while one is waiting, and
     * scheduleStopCall may cancel it.
     */
    private ScheduledFuture<?> startTask;
    private ScheduledFuture<?> stopTask;
    /**
     * Delayed check queued by scheduleDeferred. scheduleDeferredCheck keeps it to one pending task
     * at a time.
     */
    private ScheduledFuture<?> deferredTask;
    /**
     * Created only when AppConfig.shouldShowAutoSavePrompt was true during onCreate; otherwise it
     * stays null.
     */
    SensorHelper sensorHelper;
    private SharedPreferences prefs;
    AudioManager audioManager;

    public static RecorderService getInstance() {
        return instance;
    }

    public static boolean isCallActive() {
        return callActive;
    }

    /**
     * Reads the notification helper's flag, not this instance's recording field, so the two can
     * disagree for a moment after a toggle.
     */
    public static boolean isRecordingOn() {
        return RecordingNotification.recordingActive;
    }

    /**
     * Binding is not supported: the service is only started, and clients talk to it through
     * broadcasts and intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // Becomes a foreground service before the rest of setup when background running is
        // enabled. The first showNotification call is the one that calls startForeground.
        if (callPolicy.runsInBackground()) {
            this.showForegroundNotification();
        }

        handler = new Handler();
        callActive = false;
        baseContext = getBaseContext();
        deviceInfo = new DeviceInfo(this);
        permissionGate = new DeviceConditions(deviceInfo);
        startTask = null;
        stopTask = null;
        // One thread, so the scheduled call steps are serialised in the order of their due times.
        scheduler = new ScheduledThreadPoolExecutor(1);


        // Creates both overlays early on API 23+. Below that the getters return null, and every
        // later overlay use is guarded by a null check.
        getCallerInfoOverlay();
        getRecordButtonOverlay();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // All eight local actions go to the same receiver. FOREGROUND_UPDATE is handled in
        // handleIntent but is not in this list, so it arrives through an intent passed to
        // onStartCommand.
        IntentFilter iFilter = new IntentFilter("solsalia.callrecorder.custom.intent.CONTACTS.LIST");
        broadcastManager.registerReceiver(callReceiver, iFilter);

        iFilter = new IntentFilter("solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION");
        broadcastManager.registerReceiver(callReceiver, iFilter);

        iFilter = new IntentFilter("solsalia.callrecorder.custom.intent.DEFAULT.MODE");
        broadcastManager.registerReceiver(callReceiver, iFilter);

        iFilter = new IntentFilter("solsalia.callrecorder.custom.intent.REC_SETTINGS_UPDATE");
        broadcastManager.registerReceiver(callReceiver, iFilter);

        iFilter = new IntentFilter("solsalia.callrecorder.custom.intent.START.STOP.RECORDING");
        broadcastManager.registerReceiver(callReceiver, iFilter);

        iFilter = new IntentFilter("solsalia.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS");
        broadcastManager.registerReceiver(callReceiver, iFilter);

        iFilter = new IntentFilter("solsalia.callrecorder.custom.intent.CALL_NUMBER");
        broadcastManager.registerReceiver(callReceiver, iFilter);

        iFilter = new IntentFilter("solsalia.callrecorder.custom.intent.OUTGOING_NUMBER");
        broadcastManager.registerReceiver(callReceiver, iFilter);

        AppLog.debug("RecordingService","Receiver registered");

        // Below API 11 the service follows raw ACL link events, and from API 11 on it follows A2DP
        // connection state. handleIntent has a branch for each.
        if (DeviceInfo.getSdkVersion() < 11) {
            iFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            registerReceiver(callReceiver, iFilter);

            iFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(callReceiver, iFilter);
        } else {
            iFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            registerReceiver(callReceiver, iFilter);
        }

        // Must be set before any call event, because incrementRateCounter, openRecordingDetails
        // and isRecordingAllowed all read prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // startListening only looks up the accelerometer and wires the ShakeDetector. The listener
        // is registered per call, in onCallStarted.
        if (AppConfig.shouldShowAutoSavePrompt(this)) {
            sensorHelper = new SensorHelper();
            sensorHelper.startListening();

        }

        // Lets the first OFFHOOK after creation pass setRecordingState's check even when callState
        // is OFFHOOK.
        ready = true;
        recording = false;
        RecordingNotification.getInstance(baseContext).onServiceCreated();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        recordingDatabase = new RecordingsManager(this, 1);

        recorderSettings = new RecordingModeConfig(this, recordingDatabase);

        // createProvider may give null, and then the reconnect is skipped. finishCall and
        // processRecording build a new provider on every save, so the one made here only starts
        // the connection early.
        cloudFactory = new CloudServiceManager(this);
        cloudUploader = cloudFactory.createProvider();
        if (cloudUploader != null) {
            cloudUploader.reconnect();
        }
    }

    /**
     * Calls TelephonyManager's isWifiCallingAvailable through reflection and returns its boolean
     * result. getDeclaredMethod throws NoSuchMethodException when the method is absent, so a
     * missing or failing method gives false. With display set, the result is also shown as a
     * toast; saveWifiCallingState passes false.
     */
    private boolean checkWifiCalling(boolean display)
    {
        boolean result = false;

        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            Class c = tm.getClass();
            Class[] p = new Class[0];
            try {
                Method method = c.getDeclaredMethod("isWifiCallingAvailable", p);
                if (method == null)
                    return result;

                AppLog.debug("RecordingService", String.format("isWifiCallingAvailable method found"));

                result = (boolean)method.invoke(tm);
                AppLog.debug("RecordingService", String.format("isWifiCallingAvailable = %s", result));
                if (display) {
                    if (result) {
                        Toast.makeText(getApplicationContext(),
                                "Wifi calling is available!!",
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(),
                                "Wifi calling NOT available",
                                Toast.LENGTH_LONG).show();
                    }
                }
                return result;
            }
            catch (NoSuchMethodException e) {
                AppLog.error("RecordingService", String.format("isWifiCallingAvailable method NOT found"));
                return false;
            }
            catch(InvocationTargetException |IllegalAccessException e) {
                AppLog.error("RecordingService", String.format("isWifiCallingAvailable method could not be invoked"));
                return false;
            }
        }

        return result;
    }

    @Override
    public void onDestroy() {
        callActive = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Queues the stop task before the executor is shut down, so a recording that is still
        // running gets its stop step.
        scheduleStopCall(false);

        try {
            if (scheduler != null) {
                // The executor is not shut down before waiting, so this waits the full 2000 ms unless
                // interrupted, giving the queued stop time to finish.
                scheduler.awaitTermination(2000, TimeUnit.MILLISECONDS);
                scheduler.shutdown();
            }
        } catch (InterruptedException e) {
            AppLog.debug("RecordingService", "iterrupted");
            // On interrupt, shutdownNow drops any queued tasks, including a stop that has not yet
            // run.
            scheduler.shutdownNow();
        }

        recordingState = 0;

        if (sensorHelper != null) {
            sensorHelper.unregisterSensor();
        }

        RecordingNotification.getInstance(baseContext).cancelAll();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
        // Second unregistration for the Bluetooth registration that onCreate made on the context.
        unregisterReceiver(callReceiver);
        AppLog.debug("RecordingService", "Receiver Unregistered");

        if (recordingDatabase != null) {
            recordingDatabase.closeDatabase();
        }

        // Tears down the audio library's shared configuration after the database is closed and
        // before the service is finally destroyed.
        Conf.destroyInstance();

        super.onDestroy();
    }

    /**
     * Refreshes the ready notification, applies the intent through handleIntent, and then may
     * clear notifications. The base Service return value is sticky, so the system can restart the
     * service with a null intent, which is why intent is checked for null twice.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkCallState();

        if (intent != null)
            handleIntent(this, intent);

        // This condition removes the message panel if no permissions are given.
        if ((intent == null) || !PermissionUtils.hasRecordingPermissionsNoContacts(this.baseContext)) {
            // On Android O and later, notifications are cleared only when nothing is recording
            // (notification flag off and recordingState 0), so an ongoing recording keeps its
            // notification.
            if (SettingsUtil.isAndroidO()) {
                if ((!isRecordingOn()) && (RecorderService.recordingState == 0)) {
                    RecordingNotification.getInstance(baseContext).cancelAll();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts a real recording through AudioRecorder2. recording, the notification and the overlay
     * switch to "recording" whenever startRecording returns without throwing, even if it returns
     * an id of 0 or less. A positive id additionally sets a one-time preference flag.
     */
    private void startRecording(String phoneNumber) {

        AppLog.debug("RecordingService", "startRecording");

        // On devices that need it, the platform audio parameters are set first. Any failure is
        // ignored so that recording is still attempted.
        if (permissionGate.requiresAudioParameters()) {
            try {
                SettingsUtil.setVoicePlayingParameter(this);
                SettingsUtil.setManualRecordingParameter(this);
            } catch (Exception e) {
            }
        }

        audioRecorder = new AudioRecorder2(this, recordingDatabase, phoneNumber, callDirection);
        AppLog.debug("RecordingService", "AudioRecorder created");
        try {
            recordingId = audioRecorder.startRecording(callDirection);
            if (recordingId > 0) {
                if (SettingsUtil.readBooleanPref(baseContext, "call_log_permission_msg", false) == false) {
                    SettingsUtil.writeBooleanPref(baseContext, "call_log_permission_msg", true);
                }
            }
            AppLog.debug("RecordingService", "Recording stated");
            this.recording = true;
            RecordingNotification.getInstance(baseContext).showRecording();
            if (recordButton != null) {
                recordButton.setRecordButtonState(true);
                RecordingIndicator.getInstance().setRecordingState(true);
            }
            AppLog.debug("RecordingService", "recording notification");
        } catch (SQLiteException sle) {
            Toast.makeText(baseContext, AppConfig.appName + ": Error 2453", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // A "start failed" message means the recorder could not open the audio source. The
            // speakerphone that onCallStarted turned on for auto-speaker is turned off again, and
            // audioRecorder is cleared.
            if (e.getMessage() != null && e.getMessage().contains("start failed")) {
                Toast.makeText(baseContext, getResources().getString(R.string.problem_with_the_recording_only_app),
                        Toast.LENGTH_LONG).show();
            }
            if (recorderSettings.isAutoSpeaker())
                audioManager.setSpeakerphoneOn(false);
            e.printStackTrace();
            audioRecorder = null;
        } catch (Exception ex) {
            AppLog.debug("RecordingService", "Recording failed", ex);
        }

        AppLog.debug("RecordingService", "startRecording Done");
    }

    /**
     * getCallState() 0 is CALL_STATE_IDLE. With no recorder, an idle phone and background mode on,
     * the ready notification is shown. With background mode off, it is hidden on Android O and
     * later. Any other case is left unchanged.
     */
    private void checkCallState() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (audioRecorder == null && tm.getCallState() == 0 && callPolicy.runsInBackground()) {
            showForegroundNotification();
        } else if (!callPolicy.runsInBackground()) {
            if (SettingsUtil.isAndroidO())
                RecordingNotification.getInstance(baseContext).hideReadyNotification();
        }
    }

    /**
     * Counts started calls in "rate_counter", capped at 100000. For example, 99999 becomes 100000
     * and then stays there. commit writes synchronously on the calling thread.
     */
    private void incrementRateCounter() {
        int counter = prefs.getInt("rate_counter", 0);
        if (counter < 100000) {
            SharedPreferences.Editor editor = prefs.edit();
            counter++;
            editor.putInt("rate_counter", counter);
            editor.commit();
        }
    }

    /**
     * Creates a new settings instance so that a changed configuration is picked up.
     */
    private void recreateRecorderSettings() {
        recorderSettings = new RecordingModeConfig(this, recordingDatabase);
    }

    /**
     * Automatic-mode end of call. The recording is saved only when not in manual mode and
     * isAutosaved accepts the number captured in onCallStarted. If a cloud provider is connected
     * or syncing and auto cloud save is on, it is marked with location 3 and an upload is
     * requested. resetCallState runs in every case.
     */
    final void finishCall() {

        if (!isRecorderBusy() && callPolicy.isAutosaved(callDirection, AppConfig.defaultText)) {
            if (recordingId != 0) {
                RecordingEntry cr = recordingDatabase.getRecording(recordingId);
                recordingDatabase.saveRecording(cr);
                cloudUploader = cloudFactory.createProvider();
                if (cloudUploader != null) {
                    cloudUploader.reconnect();
                }

                if (cloudUploader != null && (cloudUploader.isConnected() == true || cloudUploader.isSyncing())
                        && AppConfig.isAutoSaveToCloud(this)) {
                    recordingDatabase.setCloudLocation(cr, 3);
                    recordingDatabase.requestSyncUpload();
                }
            }
        }
        resetCallState();
    }

    /**
     * Finishes the call only when telephony really reports IDLE. It does this by sending a
     * synthetic CALL_NUMBER IDLE intent through handleIntent, the same path a real idle event
     * takes. Otherwise it queues another deferred check 5000 ms later.
     */
    final void sendIdleCallState() {
        // Makes sure the phone is actually idle before finishing the call.
        boolean isPhoneIdle = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE)
            isPhoneIdle = true;

        if (isPhoneIdle) {
            // Keeps the phone-state receiver's last state in line with the synthetic idle event.
            PhoneStateBroadcastReceiver.lastState = TelephonyManager.CALL_STATE_IDLE;
            Intent intent = new Intent();
            intent.setAction("solsalia.callrecorder.custom.intent.CALL_NUMBER");
            intent.putExtra("state", TelephonyManager.CALL_STATE_IDLE);
            handleIntent(RecorderService.this, intent);
        } else {
            scheduleDeferred();
        }
    }

    /**
     * Runs only when the "immediate_action" preference is on. It copies the latest inbox
     * recording's fields into extras for the details screen, with "count_down" set.
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context. If there is
     * no inbox recording, nothing opens.
     */
    private void openRecordingDetails() {
        if (prefs.getBoolean("immediate_action", false) == true) {
            Intent intent = new Intent(this, RecordingDetailsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RecordingEntry latest = recordingDatabase.getLatestInboxRecording();

            if (latest != null) {
                latest.resolveNameQuietly(this);
                intent.putExtra("name", latest.getDisplayName());
                intent.putExtra("phoneNumber", latest.getPhoneNumber());
                intent.putExtra("time", latest.getDate().getTime());
                intent.putExtra("path", latest.getFilePath());
                intent.putExtra("id", latest.getRecordingId());
                intent.putExtra("contactkey", latest.getLookupDetails());
                intent.putExtra("contactid", latest.getLookupId());
                intent.putExtra("status", latest.getStatus());
                intent.putExtra("call_type", latest.getIndex());
                intent.putExtra("recording_duration", latest.getDuration());
                intent.putExtra("cloud_location", latest.getKind());
                intent.putExtra("cloud_path", latest.getRemotePath());
                intent.putExtra("cloud_meta_path", latest.getContactKey());
                intent.putExtra("editable", latest.getSyncState());

                intent.putExtra("count_down", true);

                SettingsUtil.startActivityOrLog(baseContext, intent, "RecordingService");
            }
        }
    }

    /**
     * The details screen is opened before recordingId is zeroed, because the check and the screen
     * both depend on the recording that just ended.
     */
    private void resetCallState() {

        audioRecorder = null;
        callDirection = 0;

        if (recordingId != 0)
            openRecordingDetails();

        recordingId = 0;
    }

    /**
     * "Busy" here means manual recording mode. That mode sends call ends through
     * scheduleRecordingForNumber and processPendingRecordings instead of finishCall, and it skips
     * the Bluetooth rules.
     */
    public boolean isRecorderBusy() {
        return recorderSettings.isManualMode();
    }

    /**
     * Leaves foreground and removes the notification only when background mode is off. Otherwise
     * it re-posts the ready notification.
     */
    public void exitForeground() {
        if (!callPolicy.runsInBackground()) {
            stopForeground(true); //true to remove the status bar notification for this service
            foreground = false;
        } else {
            showForegroundNotification();
        }
    }

    /**
     * The broadcast comes back to callReceiver as START.STOP, the same path the overlay button
     * uses. Before onCreate, broadcastManager is null and nothing is sent.
     */
    public void sendToggleRecordingIntent() {
        Intent intent = new Intent();
        intent.setAction("solsalia.callrecorder.custom.intent.START.STOP.RECORDING");
        if (broadcastManager != null) {
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Queues action code 8 after 500 ms with shouldRecord false, through scheduleAction.
     */
    private void scheduleCallRecording(final String phoneNumber) {
        this.scheduleAction(phoneNumber, 8, 500, false);
    }

    /**
     * Switches the notification and overlay to "recording" without creating an AudioRecorder2.
     * onCallStarted uses it when the mode is 2, so audioRecorder stays null and recordingId stays
     * 0.
     */
    private void beginRecording(final String phoneNumber) {
        this.recording = true;
        RecordingNotification.getInstance(baseContext).showRecording();

        if (recordButton != null) {
            recordButton.setRecordButtonState(true);
            RecordingIndicator.getInstance().setRecordingState(true);
        }
    }

    /**
     * Returns early while an earlier start is still pending. Unforced starts wait the configured
     * delay for their direction: direction 1 also swaps in the remembered number, and any other
     * direction waits 0 ms. Forced starts run at once with the number given. For example,
     * direction 1 with a delay setting of 2000 queues the start 2000 ms later for
     * this.phoneNumber.
     */
    private void scheduleStartRecording(String phoneNumber, boolean forced) {
        AppLog.debug("RecordingService", "schedule startRecording");
        if (startTask != null) {
            if ((!startTask.isCancelled()) && (!startTask.isDone()))
                return;
        }

        int delay = 0;
        if (forced == false) {
            if (callDirection == 0) {
                delay = SettingsUtil.getDelayCall(baseContext, 0);
            } else if (callDirection == 1) {
                phoneNumber = this.phoneNumber;
                delay = SettingsUtil.getDelayCall(baseContext, 1);
            }
        }

        AppLog.debug("RecordingService", String.format("delay = %d", delay));
        startTask = scheduler.schedule(new StartRecordingTask(this, phoneNumber, forced), delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Stop-side UI and audio cleanup. Each overlay is removed when the notification flag is off,
     * or kept and switched to "not recording" when it is on. bindCallerInfo(null) changes no text.
     * The audio parameters are then cleared and StopCallRunnable is queued with no delay behind
     * any earlier task.
     */
    void updateRecordingState(boolean forced) {

        if (recordButton != null) {
            if (RecordingNotification.recordingActive == false) {
                recordButton.removeRecordButtonView();
            } else {
                recordButton.setRecordButtonState(false);
                RecordingIndicator.getInstance().setRecordingState(false);
            }
        }

        if (callerInfoOverlay != null) {
            if (RecordingNotification.recordingActive == false) {
                callerInfoOverlay.removeCallerInfoView();
            } else {
                callerInfoOverlay.bindCallerInfo(null);
            }
        }


        if (permissionGate.requiresAudioParameters()) {
            try {
                SettingsUtil.clearVoicePlayingParameter(this);
                SettingsUtil.clearManualRecordingParameter(this);
            } catch (Exception e) {
            }
        }

        AppLog.debug("RecordingService", "stopCall");
        scheduler.schedule(new StopCallRunnable(this), 0, TimeUnit.SECONDS);

    }

    /**
     * Central dispatcher for every action. It does nothing without recording permissions or
     * without an action. Branches are chosen by exact action string, and actions that no branch
     * matches are ignored.
     */
    void handleIntent(Context context, Intent intent) {
        boolean permissionsOK = PermissionUtils.hasRecordingPermissionsNoContacts(this);

        if (permissionsOK == false) {
            return;
        }

        String action = intent.getAction();

        AppLog.debug("RecordingService", "Received Action: " + ((action != null) ? action : "null"));

        if (action == null)
            return;

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (action.equals("solsalia.callrecorder.custom.intent.CONTACTS.LIST")
                || action.equals("solsalia.callrecorder.custom.intent.DEFAULT.MODE")) {
            System.out.println("GOT THE INTENT");
            recreateRecorderSettings();
        } else if (action.equals("solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION")) {
            RecordingNotification.getInstance(baseContext).updateCallStatus();
        } else if (action.equals("solsalia.callrecorder.custom.intent.REC_SETTINGS_UPDATE")) {
            recorderSettings.loadSettings();
        } else if (action.equals("solsalia.callrecorder.custom.intent.START.STOP.RECORDING")) {
            if (AppConfig.shouldShowAutoSavePrompt(this)) {
                if (sensorHelper != null) {
                    sensorHelper.unregisterSensor();
                }
            }

            // Listening for a shake stops once the user has toggled by hand.
            TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            // State is idle but recording means the app is recording after the call finished. so finish call now.
            if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE && recording == true) {
                PhoneStateBroadcastReceiver.lastState = TelephonyManager.CALL_STATE_IDLE;
                Intent it = new Intent();
                it.setAction("solsalia.callrecorder.custom.intent.CALL_NUMBER");
                it.putExtra("state", TelephonyManager.CALL_STATE_IDLE);
                handleIntent(this, it);
            } else
                if (recording == true) {
                    AppConfig.syncStatus = RecordingNotification.NotificationState.NOT_RECORDING;


                    setRecordingState(TelephonyManager.CALL_STATE_IDLE, phoneNumber, true);
                } else {
                    AppConfig.syncStatus = RecordingNotification.NotificationState.RECORDING;
                    setRecordingState(TelephonyManager.CALL_STATE_OFFHOOK, phoneNumber, true);
                }

        } else if (action.equals("solsalia.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS")) {
            recreateRecorderSettings();
        } else if (action.equals("solsalia.callrecorder.custom.intent.FOREGROUND_UPDATE")) {
            if ((!isRecordingOn()) && (recordingState == 0))
                exitForeground();
        } else if (action.equals("solsalia.callrecorder.custom.intent.OUTGOING_NUMBER")) {
            phoneNumber = intent.getStringExtra("phoneNumber");
        } else if (action.equals("solsalia.callrecorder.custom.intent.CALL_NUMBER")) {
            int state = intent.getIntExtra("state", TelephonyManager.CALL_STATE_IDLE);
            String phoneNumber = intent.getStringExtra("phoneNumber");

            if (!RecordingModeConfig.isOutgoingEventIgnored(this)
                    && (phoneNumber != null) && (phoneNumber.length() > 0)) {
                RecordingModeConfig.setOutgoingEventIgnored(this, true);
            }

            // Call ended. The indicator, shake listener, recording flag and sync status are reset.
            // In manual mode, if a recording was on, the end time is stamped and action 8 is
            // queued for the number. The remembered number is cleared afterwards.
            if (state == TelephonyManager.CALL_STATE_IDLE) {

                AppConfig.syncStatus = RecordingNotification.NotificationState.EMPTY;


                RecordingIndicator va = RecordingIndicator.getInstance();
                va.hide();

                if (sensorHelper != null) {
                    sensorHelper.unregisterSensor();
                }

                boolean r = recording;
                recording = false;
                RecordingNotification.getInstance(baseContext).onCallIdle();

                if (isRecorderBusy() && r) {
                    callEndTime = System.currentTimeMillis();
                    scheduleRecordingForNumber(phoneNumber);
                }

                this.phoneNumber = null;
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // Direction 1 uses the number from OUTGOING_NUMBER when this intent has none.
                callDirection = intent.getIntExtra("callDirection", 0);
                if (callDirection == 1) {
                    if (phoneNumber == null) {
                        phoneNumber = this.phoneNumber;
                    }
                }
                {
                    RecordingNotification.getInstance(baseContext).onCallOffhook();
                }
            }

            setRecordingState(state, phoneNumber, false);
            ready = false;
        } else    // bluetooth
        if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            if (!isRecorderBusy()) {
                AppLog.debug("RecordingService", "ACTION_CONNECTION_STATE_CHANGED");
                int connectionState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);

                switch (connectionState) {
                    case BluetoothA2dp.STATE_CONNECTED:
                        if (RecordingNotification.recordingActive) {
                            if (prefs.getBoolean("bluetooth_switch", false) == false) {
                                AppConfig.syncStatus = RecordingNotification.NotificationState.NOT_RECORDING;
                                setRecordingState(TelephonyManager.CALL_STATE_IDLE, phoneNumber, true);
                            }
                        }
                        break;
                    case BluetoothA2dp.STATE_DISCONNECTED:
                        if (RecordingNotification.recordingActive) {
                            if (prefs.getBoolean("bluetooth_switch", false) == false) {
                                AppConfig.syncStatus = RecordingNotification.NotificationState.EMPTY;

                                setRecordingState(TelephonyManager.CALL_STATE_OFFHOOK, phoneNumber, true);
                            }
                        }
                        break;
                }
            }
        } else {
                // Pre-API 11 counterpart of the A2DP branch: a link connect forces a stop and a
                // disconnect forces a start, under the same conditions.
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    if (!isRecorderBusy()) {
                        if (RecordingNotification.recordingActive && (prefs.getBoolean("bluetooth_switch", false) == false)) {
                            AppConfig.syncStatus = RecordingNotification.NotificationState.NOT_RECORDING;
                            setRecordingState(TelephonyManager.CALL_STATE_IDLE, phoneNumber, true);
                        }
                    }
                } else {
                    if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        if (!isRecorderBusy()) {
                            if (RecordingNotification.recordingActive && (prefs.getBoolean("bluetooth_switch", false) == false)) {
                                AppConfig.syncStatus = RecordingNotification.NotificationState.EMPTY;

                                setRecordingState(TelephonyManager.CALL_STATE_OFFHOOK, phoneNumber, true);
                            }
                        }
                    }
                }
            }
    }

    /**
     * Cancels a start that has not finished. cancel(false) does not interrupt a running task. When
     * it reports success, the method returns without queuing a stop. A start that already
     * completed is just forgotten, and the stop is still queued.
     */
    private void scheduleStopCall(boolean forced) {

        AppLog.debug("RecordingService", "schedule stopCall");

        if (startTask != null) {
            boolean cancelled = startTask.cancel(false);

            if (cancelled) {
                startTask = null;
                return;
            } else if (startTask.isDone() || startTask.isCancelled()) {
                startTask = null;
            }
        }

        // A pending deferred check is cancelled too, but unlike the start this does not end the
        // method.
        if (deferredTask != null) {
            boolean cancelled = deferredTask.cancel(false);

            if (cancelled) {
                deferredTask = null;
            } else if (deferredTask.isDone() || deferredTask.isCancelled()) {
                deferredTask = null;
            }
        }

        if (scheduler != null) {
            // The stop runs after anything already due on the single scheduler thread. forced is
            // passed through to DeferredPostRunnable.
            stopTask = scheduler.schedule(new DeferredPostRunnable(this, forced), 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Creates the overlay lazily, once, on API 23+ and returns the same instance after that. Below
     * API 23 it returns null and leaves the field null.
     */
    public CallerInfoOverlay getCallerInfoOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (callerInfoOverlay == null)
                callerInfoOverlay = new CallerInfoOverlay();
            return callerInfoOverlay;
        }

        return null;
    }

    /**
     * Builds the ongoing high-priority "ready to record" notification. On Android O and later the
     * channel must exist before the notification is posted, so it is created first. The tap intent
     * targets AppConfig.serviceClass.
     */
    public void showForegroundNotification() {
        Intent notificationIntent = new Intent(this, AppConfig.serviceClass);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ChannelRecording");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RecordingNotification.createNotificationChannel(this, "ChannelRecording");
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setColor(ContextCompat.getColor(this, R.color.appthemePrimaryColorDark));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(getResources().getString(R.string.call_recorder));
        builder.setContentText(getResources().getString(R.string.ready_to_record_your_calls));
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        Notification notification = builder.build();

        showNotification(notification);
    }

    /**
     * Same lazy, API 23+ only rule as getCallerInfoOverlay.
     */
    public RecordButtonOverlay getRecordButtonOverlay() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (recordButton == null)
                recordButton = new RecordButtonOverlay();
            return recordButton;
        }

        return null;
    }

    /**
     * Action 0 means nothing is queued. Any other code is run by ScheduledActionTask after delay
     * ms.
     */
    final void scheduleAction(String phoneNumber, int action, int delay, boolean shouldRecord) {

        if (action == 0)
            return;

        scheduledAction = scheduler.schedule(new ScheduledActionTask(this, action, phoneNumber, shouldRecord, delay), delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Re-checks manual mode before queuing, so automatic mode queues nothing here.
     */
    private void scheduleRecordingForNumber(final String phoneNumber) {

        if (isRecorderBusy()) {
            scheduleCallRecording(phoneNumber);
        }
    }

    /**
     * Records the state, remembers a non-empty OFFHOOK number, then queues a stop for IDLE or a
     * start for OFFHOOK. Any other state, such as RINGING, is only recorded. Any exception is
     * reported with a toast.
     */
    public void setRecordingState(int state, String phoneNumber, boolean forcedOn) {

        AppLog.debug("RecordingService", String.format("Current state= %d", state));
        recordingState = state;

        Resources res = getResources();
        try {

            if (state == TelephonyManager.CALL_STATE_OFFHOOK
                    && phoneNumber != null
                    && phoneNumber.length() != 0) {
                this.phoneNumber = phoneNumber;
            }


            // Drops a repeated OFFHOOK while callState is already OFFHOOK and ready is false. For
            // example, a forced start after a declined call passes, because onCallStarted set
            // callState back to IDLE.
            if (state == TelephonyManager.CALL_STATE_IDLE || callState != TelephonyManager.CALL_STATE_OFFHOOK || ready) {
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    callState = state;
                    callActive = false;

                    scheduleStopCall(forcedOn);

                } else {
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        // An OFFHOOK start is refused when AppConfig.syncRecorderState reports
                        // true, when the service is not set to run, or when the terms have not
                        // been accepted.
                        if (AppConfig.syncRecorderState(baseContext)) {
                            return;
                        }

                        if (!AppConfig.isServiceRun(baseContext))
                            return;

                        if (SettingsUtil.readBooleanPref(this, "user_agree_to_terms", false) == false) {
                            return;
                        }

                        if (forcedOn == false) {
                            recordStartTime = System.currentTimeMillis();
                        }
                        scheduleStartRecording(phoneNumber, forcedOn);
                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(baseContext, res.getString(R.string.problem_with_the_recording_only_app), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs at the start of a recording attempt. It gathers Bluetooth state and the number, looks
     * up an alert contact, and stores the number in AppConfig.defaultText. The policy's mode then
     * chooses the outcome: -1 or blocked means not recording, 2 means an indicator-only start, and
     * any other value means AudioRecorder2.
     */
    void onCallStarted(String phoneNumber, boolean forcedOn) {

        boolean mBluetoothConnected = false;
        if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) {
            mBluetoothConnected = true;
        }

        callActive = true;
        incrementRateCounter();

        if (phoneNumber == null || phoneNumber.length() == 0) {
            if (this.callDirection == 1)
                phoneNumber = this.phoneNumber;
        }

        Contact contact = callPolicy.findAlertContact(phoneNumber);

        if (contact != null) {
            Log.i("RecordingService", String.format("SPAM: %s", contact.getName()));
            getCallerInfoOverlay();
        }
        // An empty string stands for an unknown number. finishCall and processPendingRecordings
        // later read this value through isAutosaved.
        AppConfig.defaultText = (phoneNumber == null || phoneNumber.length() == 0) ? "" : phoneNumber;
        RecorderService.callState = TelephonyManager.CALL_STATE_OFFHOOK;

        int recordOption = callPolicy.getRecordingMode(AppConfig.defaultText);

        if (callPolicy.isAutoSpeaker()) {
            // Auto-speaker is switched on only when the call will be recorded in some mode.
            // startRecording switches it off again if the recorder fails to start.
            if (recordOption > -1) {
                audioManager.setSpeakerphoneOn(true);
            }
        }


        // For example, a Bluetooth headset on, "bluetooth_switch" off and no forced start, outside
        // manual mode, gives false. The call is then blocked and the Bluetooth message flag is
        // set.
        if (callPolicy.isRecordingAllowed(forcedOn, mBluetoothConnected)) {
            recordingBlocked = false;
        } else {
            recordingBlocked = true;
            callPolicy.flagBluetoothMessage();
        }

        callPolicy.saveBluetoothState(mBluetoothConnected);

        if (callerInfoOverlay != null) {
            callerInfoOverlay.showCallerInfo(contact);
        }

        if (recordButton != null) {
            recordButton.showRecordButton();
        }

        callPolicy.saveWifiCallingState();

        // Not recording: shake-to-record is armed when it is enabled, callState goes back to IDLE
        // so a later forced OFFHOOK can pass setRecordingState, and the UI shows "not recording".
        if (recordingBlocked || recordOption <= -1) {

            // isShakeEnabled only returns true when shouldShowAutoSavePrompt does, the same check that
            // creates sensorHelper in onCreate.
            if (callPolicy.isShakeEnabled()) {
                sensorHelper.registerSensor();
            }

            callState = TelephonyManager.CALL_STATE_IDLE;
            RecordingNotification.getInstance(baseContext).showNotRecording();

            if (recordButton != null) {
                recordButton.setRecordButtonState(false);
                RecordingIndicator.getInstance().setRecordingState(false);
            }
        } else if (recordOption == 2) {
            beginRecording(AppConfig.defaultText);
        } else {
            startRecording(AppConfig.defaultText);
        }

        // On API 23+ devices whose manufacturer equals the string returned by rot13Prefix, an
        // extra check is queued 5000 ms after the call starts.
        if (deviceInfo.getManufacturer().equalsIgnoreCase(SettingsUtil.rot13Prefix("FNZFHATN_ONTO_DEVICE_LAUNCH", 7))) {
            if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M)
                scheduleDeferred();
        }

    }

    /**
     * Only one deferred check is pending at a time. A new request is dropped while one is still
     * waiting.
     */
    private void scheduleDeferredCheck(long delay) {

        if (deferredTask != null) {
            if ((!deferredTask.isCancelled()) && (!deferredTask.isDone()))
                return;
        }

        deferredTask = scheduler.schedule(new PostRefreshRunnable2(this), delay, TimeUnit.MILLISECONDS);
    }

    private void scheduleDeferred() {
        scheduleDeferredCheck(5000);
    }

    /**
     * Manual-mode end of call. Each id in the list is saved when isAutosaved accepts the call's
     * number. A null list is skipped. resetCallState always runs.
     */
    void processPendingRecordings(ArrayList<Integer> pendingList) {

        if (isRecorderBusy() && callPolicy.isAutosaved(callDirection, AppConfig.defaultText) && pendingList != null) {
            for (int id : pendingList) {
                processRecording(id);
            }
        }

        resetCallState();
    }

    /**
     * Saves one recording and marks it with location 10 when a connected or syncing provider and
     * auto cloud save are available, or 9 otherwise. A full sync is requested in both cases.
     */
    private void processRecording(int recordingId) {
        RecordingEntry cr = recordingDatabase.getRecording(recordingId);
        recordingDatabase.saveRecording(cr);
        cloudUploader = cloudFactory.createProvider();
        if (cloudUploader != null) {
            cloudUploader.reconnect();
        }

        if (cloudUploader != null && (cloudUploader.isConnected() == true || cloudUploader.isSyncing())
                && AppConfig.isAutoSaveToCloud(this)) {
            recordingDatabase.setCloudLocation(cr, 10);
            recordingDatabase.requestSyncAll();
        } else {
            recordingDatabase.setCloudLocation(cr, 9);
            recordingDatabase.requestSyncAll();
        }
    }

    void updateRecordingMeta(RecordingEntry latestRecording) {
        if (latestRecording != null) {
            updateDuration(latestRecording.getRecordingId(), SettingsUtil.resolveStoragePath(latestRecording.getFilePath()));
        }
    }

    /**
     * Ids of 0 or less are skipped, and a duration of -1 from getMediaDuration is not stored.
     */
    private void updateDuration(int recordingId, String filePath) {
        if (recordingId > 0) {
            int duration = SettingsUtil.getMediaDuration(baseContext, filePath);
            if (duration != -1) {
                saveDuration(recordingId, duration);
            }
        }
    }

    /**
     * A database error is logged, so a missing duration never stops the call flow.
     */
    private void saveDuration(int recordingId, int duration) {
        try {
            recordingDatabase.updateDuration(recordingId, duration);
        } catch (SQLiteException e) {
            AppLog.error("RecordingService", "Failed to update recording duration", e);
        }
    }

    /**
     * The first call promotes the service to foreground with id 1234. Later calls re-post under
     * the same id, which replaces the shown notification. exitForeground clears the flag, so the
     * next call starts foreground again.
     */
    public void showNotification(Notification notification) {
        if (!this.foreground) {
            startForeground(1234, notification);
            this.foreground = true;
        } else {
            RecordingNotification.getInstance(baseContext).postNotification(notification, 1234);

        }

    }

    /**
     * Shake support. startListening must run before registerSensor, because only startListening
     * assigns the sensor manager, sensor and detector. The listener is registered per call by
     * onCallStarted and removed on idle, on a manual toggle and in onDestroy.
     */
    class SensorHelper {
        final RecorderService service = RecorderService.this;

        private SensorManager sensorManager;
        private Sensor sensor;
        private ShakeDetector shakeDetector;

        public void startListening() {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensor = sensorManager.
                    getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            shakeDetector = new ShakeDetector(RecorderService.this);
            shakeDetector.setListener(new SensorEventHandler(this));
        }

        public void registerSensor() {
            sensorManager.registerListener(shakeDetector, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        public void unregisterSensor() {
            if ((sensorManager != null) || (shakeDetector != null))
                sensorManager.unregisterListener(shakeDetector);
        }
    }

    /**
     * Per-call recording policy, read through the RecorderCallback interface. Its answers come
     * from recorderSettings, shared preferences and the recordings database's contact lists.
     */
    private class CallRecordingPolicy implements RecorderCallback {
        @Override
        public int getRecordingMode(String phoneNumber) {
            return this.resolveRecordingDecision(phoneNumber, AppConfig.syncStatus);
        }

        /**
         * RECORDING returns the configured mode and NOT_RECORDING returns -1. Any other status
         * picks by default mode: 0 records numbers not on the ignore list, 1 records numbers on
         * the record list, and 2 records unknown numbers or listed ones. Any other default mode
         * gives -1. For example, mode 0 with a number missing from the ignore list returns
         * getRecordingMode().
         */
        public int resolveRecordingDecision(String number, RecordingNotification.NotificationState syncStatus) {
            SettingsUtil.readIntPref(baseContext, "recording_mode", 1);

            switch (syncStatus) {
                case RECORDING: {
                    return recorderSettings.getRecordingMode();
                }
                case NOT_RECORDING: {
                    break;
                }
                default: {
                    int defaultMode = recorderSettings.getDefaultMode();
                    boolean autosave = false;

                    if (defaultMode == 0) {
                        // record all numbers except those on the ignore list
                        autosave = !AutosaveChooser.create(null, "contacts_to_ignore", recordingDatabase)
                                .contains(RecorderService.this, number);
                    } else if (defaultMode == 1) {
                        // record only numbers on the record list
                        autosave = AutosaveChooser.create(null, "contacts_to_record", recordingDatabase)
                                .contains(RecorderService.this, number);
                    } else if (defaultMode == 2) {
                        // record numbers that are not contacts, or that are on the record list
                        if (!ContactLookup.isKnownContact(RecorderService.this, number)
                                || AutosaveChooser.create(null, "contacts_to_record", recordingDatabase)
                                .contains(RecorderService.this, number)) {
                            autosave = true;
                        }
                    }

                    if (autosave) {
                        return recorderSettings.getRecordingMode();
                    }
                    break;
                }
            }

            return -1;
        }

        @Override
        public boolean runsInBackground() {
            boolean ret = false;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RecorderService.this);

            // Both flags must hold, with "service_run" defaulting to true and
            // "run_in_the_background" to false.
            ret = prefs.getBoolean("run_in_the_background", false) && prefs.getBoolean("service_run", true);


            return ret;
        }

        /**
         * Returns true only when shouldShowAutoSavePrompt holds, the same check that creates
         * sensorHelper in onCreate.
         */
        @Override
        public boolean isShakeEnabled() {
            boolean ret = false;

            if (AppConfig.shouldShowAutoSavePrompt(RecorderService.this))
                ret = recorderSettings.isShakeEnabled();

            return ret;
        }

        @Override
        public boolean isAutoSpeaker() {
            return recorderSettings.isAutoSpeaker();
        }

        @Override
        public void flagBluetoothMessage() {
            AppConfig.setBluetoothMessageFlag(baseContext, true);
        }

        @Override
        public boolean isManualControls() {
            return recorderSettings.isManualControls();
        }

        /**
         * Without pro features it is false unless the prompt setting is on. Direction 1 uses the
         * number stored in onCallStarted. The number must be on the autosave list, and any lookup
         * error counts as not autosaved.
         */
        @Override
        public boolean isAutosaved(int callDirection, String phoneNumber) {
            if (!AppConfig.proFeaturesEnabled) {
                if (!AppConfig.shouldShowAutoSavePrompt(baseContext)) {
                    return false;
                }
            }

            String number = callDirection == 1 ? AppConfig.defaultText : phoneNumber;

            try {
                AutosaveChooser autosaveChooser = AutosaveChooser.create(null, "contacts_to_autosave", recordingDatabase);
                return autosaveChooser.contains(RecorderService.this, number);
            } catch (Exception error) {
                return false;
            }
        }

        /**
         * Manual mode is always allowed. Otherwise recording is allowed when forced, when
         * "bluetooth_switch" is on, or when no Bluetooth audio is detected.
         */
        @Override
        public boolean isRecordingAllowed(boolean forcedOn, boolean bluetoothDetected) {
            if (isRecorderBusy()) {
                return true;
            }

            return (forcedOn || prefs.getBoolean("bluetooth_switch", false) || !bluetoothDetected);
        }

        /**
         * Outside manual mode, stores the detection result and switch setting for this call, plus
         * the date whenever Bluetooth was detected.
         */
        @Override
        public void saveBluetoothState(boolean bluetoothDetected) {
            if (!isRecorderBusy()) {
                SettingsUtil.writeBooleanPref(baseContext, "last-bluetooth-detected", bluetoothDetected);
                SettingsUtil.writeBooleanPref(baseContext, "last-bluetooth-switch", SettingsUtil.readBooleanPref(baseContext, "bluetooth_switch", false));

                if (bluetoothDetected)
                    SettingsUtil.writeStringPref(baseContext, "bluetooth-detected-date", SettingsUtil.getCurrentDate());
            }
        }

        /**
         * The visibility flag is only ever set to true here, while the availability flag is
         * overwritten on every call.
         */
        @Override
        public void saveWifiCallingState() {
            boolean connected = checkWifiCalling(false);
            if (connected) {
                SettingsUtil.writeBooleanPref(RecorderService.this, "usr_msg_wifi_calling_visible", true);
            }
            SettingsUtil.writeBooleanPref(baseContext, "last-wifi-calling-available", connected);
            if (connected) {
                SettingsUtil.writeStringPref(baseContext, "wifi-calling-available-date", SettingsUtil.getCurrentDate());
            }
        }

        /**
         * Returns null for a null or empty number. Otherwise it looks the number up in the
         * database's alert list, whose contact type decides how the overlay is styled.
         */
        @Override
        public Contact findAlertContact(String phoneNumber) {
            Contact ret = null;

            if (phoneNumber != null) {
                if (phoneNumber.length() > 0) {
                    ret = recordingDatabase.getAlerts().findContact((Context) null, phoneNumber);
                }
            }

            return ret;
        }
    }

    /**
     * Full-width alert panel shown at the top of the screen during a call for numbers on the alert
     * list. viewAttached tracks whether the window manager holds rootView, and removal happens
     * through its close button or when the call stops with the notification flag off.
     */
    class CallerInfoOverlay {

        private View rootView;
        private WindowManager.LayoutParams layoutParams;
        private TextView callerTextView;
        private TextView titleView;
        private boolean viewAttached = false;

        /**
         * The attached flag is cleared even when the window manager rejects the removal.
         */
        final void removeCallerInfoView() {
            AppLog.debug("RecordingService", "removeCallerInfoView");
            if (viewAttached) {
                WindowManager mWindowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);

                try {
                    mWindowManager.removeViewImmediate(this.rootView);
                } catch (IllegalArgumentException e) {
                    Log.d("RecordingService", "Failed to remove on top record button");
                }
                viewAttached = false;
            }
        }

        /**
         * Inflates the panel once. On Android O and later, overlays must use
         * TYPE_APPLICATION_OVERLAY, while older versions use TYPE_SYSTEM_ALERT. Not focusable and
         * not touch-modal means the panel takes no keyboard focus and touches outside it reach the
         * windows behind.
         */
        private void initCallerInfoView() {
            AppLog.debug("RecordingService", "initRecordButton");
            LayoutInflater inflater = getSystemService(LayoutInflater.class);
            this.rootView = inflater.inflate(R.layout.spam_alert_overlay, null);

            callerTextView = (TextView) this.rootView.findViewById(R.id.callerTextView);
            titleView = (TextView) this.rootView.findViewById(R.id.title_view);
            ImageView closeBtn = (ImageView) this.rootView.findViewById(R.id.closeButton);

            closeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeCallerInfoView();
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
            } else {
                this.layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
            }

            this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            viewAttached = false;
        }

        private void bindCallerInfo(Contact contact) {

            // Text is bound only after the view is attached. A failed add leaves the overlay
            // blank; without a contact (recording stopped during the call) the text stays.
            if (contact != null && callerTextView != null && viewAttached == true) {

                // Type 0 gets the reminder style and type 1 the spam style. Other types keep
                // whatever title style was there before.
                switch (contact.getType()) {
                    // reminder
                    case 0:
                        titleView.setBackgroundColor(Color.parseColor("#FFD733"));
                        titleView.setText(R.string.reminder);
                        callerTextView.setTextColor(Color.BLACK);
                        break;

                    // spam
                    case 1:
                        titleView.setBackgroundResource(R.color.spam_alert);
                        titleView.setText(R.string.spam);
                        callerTextView.setTextColor(getResources().getColor(
                                R.color.spam_alert, getTheme()));
                        break;
                }

                String name = contact.getName();

                // A contact with no name falls back to the spam label.
                if (name != null && name.length() > 0) {
                    callerTextView.setText(String.format("%s", contact.getName()));
                } else {
                    callerTextView.setText(R.string.spam);
                }
            }
        }

        /**
         * Attaching failed, so a possible partial addition is removed. An IllegalArgumentException
         * here only means the view was never added.
         */
        private void handleOverlayError(WindowManager windowManager, Exception exception) {
            AppLog.error("RecordingService", "Failed to add screen overlay", exception);
            try {
                windowManager.removeView(this.rootView);
            } catch (IllegalArgumentException e) {
                AppLog.warn("RecordingService", "Probably not added before", e);
            }
        }

        /**
         * A null contact shows nothing. Otherwise the view is built on first use, attached if
         * needed, and then filled. A failed attach leaves viewAttached false.
         */
        private void showCallerInfo(Contact contact) {

            if (contact == null) {
                return;
            }

            if (callerTextView == null) {
                initCallerInfoView();
            }

            if (viewAttached == false) {
                final WindowManager mWindowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);

                try {
                    mWindowManager.addView(rootView, layoutParams);
                    viewAttached = true;
                } catch (WindowManager.BadTokenException exception) {
                    this.handleOverlayError(mWindowManager, exception);
                } catch (SecurityException exception) {
                    this.handleOverlayError(mWindowManager, exception);
                }
            }

            bindCallerInfo(contact);
        }
    }

    /**
     * Floating record button shown during calls when manual controls are on. A tap broadcasts
     * START.STOP, and its image and enabled state follow setRecordButtonState.
     */
    class RecordButtonOverlay {
        final RecorderService service = RecorderService.this;


        private View rootView;
        private ImageView recordIcon;
        private WindowManager.LayoutParams layoutParams;
        private boolean viewAttached = false;


        final void removeRecordButtonView() {

            AppLog.debug("RecordingService", "removeRecordButtonView");
            if (viewAttached) {
                WindowManager mWindowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
                try {
                    mWindowManager.removeViewImmediate(this.rootView);
                } catch (IllegalArgumentException e) {
                    Log.d("RecordingService", "Failed to remove on top record button");
                }
                viewAttached = false;
            }
        }

        /**
         * Routed back through callReceiver to handleIntent's START.STOP branch.
         */
        private void recordButtonClicked() {
            Intent numberIntent = new Intent("solsalia.callrecorder.custom.intent.START.STOP.RECORDING");

            broadcastManager.sendBroadcast(numberIntent);
        }

        private void initRecordButtonView() {

            AppLog.debug("RecordingService", "initRecordButton");
            LayoutInflater inflater = getSystemService(LayoutInflater.class);
            this.rootView = inflater.inflate(R.layout.overlay, null);

            recordIcon = (ImageView) this.rootView.findViewById(R.id.recordButton);
            ImageView closeBtn = (ImageView) this.rootView.findViewById(R.id.closeButton);

            closeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeRecordButtonView();
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
            } else {
                this.layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
            }

            this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            recordIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    recordButtonClicked();
                }
            });

            viewAttached = false;
        }

        private void handleOverlayError(WindowManager windowManager, Exception exception) {
            AppLog.error("RecordingService", "Failed to add screen overlay", exception);
            try {
                windowManager.removeView(this.rootView);
            } catch (IllegalArgumentException e) {
                AppLog.warn("RecordingService", "Probably not added before", e);
            }
        }

        /**
         * Shown only with manual controls on. The icon starts disabled and becomes usable once
         * setRecordButtonState(false) runs.
         */
        private void showRecordButton() {
            if (!RecorderService.this.callPolicy.isManualControls()) {
                return;
            }

            if (recordIcon == null) {
                initRecordButtonView();
            }

            if (viewAttached == false) {
                final WindowManager mWindowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);

                try {
                    mWindowManager.addView(rootView, layoutParams);
                    viewAttached = true;
                } catch (WindowManager.BadTokenException exception) {
                    this.handleOverlayError(mWindowManager, exception);
                } catch (SecurityException exception) {
                    this.handleOverlayError(mWindowManager, exception);
                }
            }

            recordIcon.setEnabled(false);
        }

        /**
         * Has effect only while the view is attached. The icon is enabled only in the
         * not-recording state, so a tap is accepted only while nothing is recording.
         */
        private void setRecordButtonState(boolean recording) {

            if (recordIcon != null) {
                if (viewAttached) {
                    if (recording) {
                        Drawable drawable = ContextCompat.getDrawable(getApplication(),
                                R.drawable.ic_overlay_recording);
                        recordIcon.setImageDrawable(drawable);
                    } else {

                        Drawable drawable = ContextCompat.getDrawable(getApplication(),
                                R.drawable.ic_overlay_not_recording);
                        recordIcon.setImageDrawable(drawable);
                    }

                    recordIcon.setEnabled(!recording);
                }
            }
        }
    }
}

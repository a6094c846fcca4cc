/*
 * Starts one call recording on a background thread, holding the owner's lock for the whole setup
 * so any other code synchronized on that lock waits until it ends. When the voice-call source (4)
 * is selected and either the test has not been done or the start is automatic, it first probes
 * voice-call capture, stores the outcome in preferences and, on failure, switches to another
 * source or format and rebuilds the owner's capture object. It then maps the owner's format to a
 * file type and starts either a recorder from the factory or the older capture object, depending
 * on SettingsUtil.isRecordingAllowed. A voice-call fallback can finally make the owner refresh its
 * audio source again.
 */
package com.prilavio.toolrecordercallcore;

import android.content.SharedPreferences;
import android.os.Process;
import android.util.Log;

import app.audio.recording.recorder.RawAudioRecorder;

import app.audio.recording.recorder.RecorderFactory;

import com.solsalia.naudio.Conf;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;

import java.io.IOException;

/**
 * Each instance carries one start request; run() reads the owner's fields and replaces several of
 * them.
 */
class RecorderThread extends Thread
{
    /**
     * Supplies the lock, context, preferences, audio method, source and format, file path and both
     * recorder objects that run() reads and overwrites.
     */
    final AudioRecorder2 owner;
    /**
     * When true, the voice-call probe runs even after a completed test, and run() neither
     * increments the test counter nor changes the voice-call enabled setting.
     */
    final boolean isAutomatic;
    /**
     * Passed to owner.refreshFilePath whenever a format change needs a new output path.
     */
    final int mode;
    /**
     * Parsed with Integer.parseInt inside the start try block; a non-numeric value throws there,
     * lands in the general catch and skips the start.
     */
    final String sourceId;
    /**
     * Only takes effect together with isAutomatic, making run() store "4" as the audio source
     * preset at the very end.
     */
    final boolean saveAsPreset;


    RecorderThread(AudioRecorder2 audioRecorder2, boolean isAutomatic, int mode, String sourceId, boolean saveAsPreset) {
        super();
        this.owner = audioRecorder2;
        this.isAutomatic = isAutomatic;
        this.mode = mode;
        this.sourceId = sourceId;
        this.saveAsPreset = saveAsPreset;
    }

    @Override
    public void run()
    {
        String fileType;

        synchronized (this.owner.lock) {
            // Raises the priority of this recording thread only, before any audio work starts.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            // Read before any increment below, so the check at the end of run() uses the value
            // from before this attempt.
            int counter = SettingsUtil.getVoiceCallTestCounter(owner.context);

            AppLog.debug("AudioRecorder", String.format("Automatic configuration switch:  %b", SettingsUtil.readBooleanPref(this.owner.context, "automatic_configuration_switch", false)));
            AppLog.debug("AudioRecorder", String.format("Audio source voice call test done: %b", SettingsUtil.isVoiceCallTestDone(this.owner.context)));


            // set when the voice call source was replaced by the default source (1)
            boolean voiceCallFailed = false;
            // audio source 4: voice call
            if (this.owner.audioSource == 4 && (!SettingsUtil.isVoiceCallTestDone(this.owner.context) || this.isAutomatic)) {
                AppLog.info("AudioRecorder", "Checking voice call");

                boolean VoiceCallSupported = false;
                boolean errorInVoiceDataStream = false;

                try {
                    // First probe; its negated result is stored so later starts know whether
                    // voice-call capture works for WAV.
                    VoiceCallSupported = this.owner.checkVoiceCallSupported();

                    SettingsUtil.writeBooleanPref(this.owner.context, "voice-call-not-Available-for-WAV",
                            !VoiceCallSupported);
                    AppLog.debug("AudioRecorder", "VoiceCall availabile WAV " + VoiceCallSupported );
                } catch (RecorderException e) {
                    AppLog.error("AudioRecorder", "Failed to check Voice Call audio source WAV", e);
                    errorInVoiceDataStream = true;
                } catch (IllegalStateException e) {
                    AppLog.error("AudioRecorder", "Failed to check Voice Call audio source WAV", e);
                    errorInVoiceDataStream = true;
                }


                boolean errorInAmrCheck = false;
                // The second probe runs only when the first one threw, not when it simply returned
                // false.
                if(errorInVoiceDataStream && !VoiceCallSupported)
                {
                    SettingsUtil.writeBooleanPref(this.owner.context, "voice-call-not-Available-for-WAV", true);

                    try {

                        VoiceCallSupported = this.owner.isVoiceCallSupported();

                        SettingsUtil.writeBooleanPref(this.owner.context, "voice-call-not-Available-for-AMR",
                                !VoiceCallSupported);

                        // If the second probe succeeds while WAV ("2") is the chosen file type,
                        // the type becomes AMR ("1"), the output path is rebuilt and a capture
                        // object fixed to method 1, format 1 and source 4 replaces the old one.
                        if (VoiceCallSupported  && this.owner.prefs.getString("file_type", SettingsUtil.getDefaultFileType()).
                                equals(String.valueOf(2))) {
                            final SharedPreferences.Editor editor = this.owner.prefs.edit();
                            editor.putString("file_type", String.valueOf(1));
                            editor.commit();
                            this.owner.refreshFilePath(this.mode);
                            this.owner.audioSource = 4;
                            if (this.owner.audioCapture != null)
                                this.owner.audioCapture.release();
                            this.owner.audioCapture = AudioCapture.create(this.owner.context, 1,
                                    1, owner.audioSource);
                        }
                        AppLog.debug("AudioRecorder", "VoiceCall availabile AMR " + VoiceCallSupported );
                    } catch (RecorderException e) {
                        AppLog.error("AudioRecorder", "Failed to check Voice Call audio source AMR");
                        errorInAmrCheck = true;
                    } catch (IllegalStateException e) {
                        AppLog.error("AudioRecorder", "Failed to check Voice Call audio source AMR", e);
                        errorInAmrCheck = true;
                    }
                }

                // Both probes threw: source 1 replaces voice call, the capture is rebuilt with the
                // owner's method and format, and voiceCallFailed arms the source reset at the end
                // of run().
                if (errorInAmrCheck) {
                    SettingsUtil.writeBooleanPref(this.owner.context, "voice-call-not-Available-for-AMR", true);

                    owner.audioSource = 1;
                    if (owner.audioCapture != null)
                        owner.audioCapture.release();
                    owner.audioCapture = AudioCapture.create(owner.context, owner.audioMethod, owner.audioFormat, owner.audioSource);
                    if(!this.isAutomatic)
                    SettingsUtil.incrementVoiceCallTestCounter( owner.context, counter );
                    voiceCallFailed = true;

                } else if (VoiceCallSupported) {
                    if(!this.isAutomatic)
                    SettingsUtil.setVoiceCallEnabled( this.owner.context, VoiceCallSupported);
                } else
                {
                    if(!this.isAutomatic)
                    SettingsUtil.setVoiceCallEnabled( this.owner.context, false);

                    this.owner.refreshAudioSource(SettingsUtil.readBooleanPref(this.owner.context,
                            "automatic_configuration_switch", false));
                    if (SettingsUtil.isRecordingAllowed(this.owner.context) && this.owner.audioFormat == 0) {
                        SettingsUtil.writeStringPref(this.owner.context, "file_type", String.valueOf(1));
                        this.owner.audioFormat = 1;
                    }
                    this.owner.refreshFilePath(this.mode);

                    if (this.owner.audioCapture != null)
                        this.owner.audioCapture.release();
                    this.owner.audioCapture = AudioCapture.create(this.owner.context, this.owner.audioMethod, this.owner.audioFormat, this.owner.audioSource);
                    AppLog.info("AudioRecorder", "Voice Call not available:");
                }

                AppLog.info("AudioRecorder", String.format("VoiceCall Counter = %d", counter));

                AppLog.debug("AudioRecorder", "Checking voice call done");
            }

            // The factory gets this thread's settings through AudioSettingsProvider and is kept on
            // the owner as stateListener.
            this.owner.stateListener = new RecorderFactory(this.owner.context, new AudioSettingsProvider(this));

            // "AMR" also covers any format value not listed below, for example 7 gives "AMR".
            fileType = "AMR";
            switch (this.owner.audioFormat) {
                case 0:
                    fileType = "3GP";
                    break;
                case 1:
                    fileType = "AMR";
                    break;

                case 2:
                    fileType = "WAV";
                    break;

                case 3:
                    fileType = "AAC";
                    break;

                case 4:
                    fileType = "M4A";
                    break;
            }

            // When recording is allowed, the factory recorder is built from the lowercase type
            // name (format 2 gives "wav") and the older capture object is released and set to
            // null.
            if(SettingsUtil.isRecordingAllowed(this.owner.context)) {
                this.owner.voiceRecorder = owner.stateListener.createRecorder(fileType.toLowerCase());

                if(owner.audioCapture != null)
                    owner.audioCapture.release();
                owner.audioCapture = null;
            } else {

                // Otherwise the existing capture object is reused and must be non-null: reset,
                // given the current path and prepared before it is started below.
                this.owner.audioCapture.reset();
                this.owner.audioCapture.setOutputFile(this.owner.filePath);
                this.owner.audioCapture.prepare();
            }

            boolean startFailed = false;
            try {
                //can throw an exception
                int leftBoost = SettingsUtil.getDelayCall(owner.context, 0);
                // Delay values for channels 0 and 1 are stored as the left and right boosts.
                int rightBoost = SettingsUtil.getDelayCall(owner.context, 1);
                DeviceInfo.storeCallSettings(owner.context, owner.audioMethod, owner.audioSource, owner.audioFormat, Integer.parseInt(this.sourceId), this.owner.getGainDecibels(), leftBoost, rightBoost);
                // The four values are written as digits after "2.", for example method 3, source
                // 4, format 2 and loudness 5 give "2.3425"; values of two digits run together.
                Log.d("AudioRecorder", String.format("2.%d%d%d%d", owner.audioMethod, owner.audioSource, owner.audioFormat, SettingsUtil.getLoudnessLevel(this.owner.context)));
                AppLog.debug("AudioRecorder", String.format("AudioMethod: %d", owner.audioMethod));
                AppLog.debug("AudioRecorder", String.format("AudioSource: %d", owner.audioSource));
                AppLog.debug("AudioRecorder", String.format("AudioFormat: %d", owner.audioFormat));
                AppLog.debug("AudioRecorder", String.format("Loudness: %d", SettingsUtil.getLoudnessLevel(this.owner.context)));


                if(SettingsUtil.isRecordingAllowed(owner.context)) {
                    AppLog.debug("AudioRecorder", "RECORDING: Low level");
                    AppLog.debug("AudioRecorder", String.format("RECORDING: Using New recording library %d", owner.audioSource));
                    Conf con = null;
                    boolean result = false;
                    // The method comes from settings, not from owner.audioMethod; only 3 or 4 run
                    // the Conf setup, and 4 passes the camcorder flag 1.
                    int audioMethod = SettingsUtil.getAudioMethod(owner.context);
                    if (audioMethod == 3
                            || audioMethod == 4) {
                        boolean isCamcorder = audioMethod == 4;
                        con = Conf.getInstance();
                        if (con != null) {

                            // A RawAudioRecorder hands over its AudioRecord; any other recorder
                            // passes null with only its session id.
                            if ( this.owner.voiceRecorder instanceof RawAudioRecorder) {
                                AppLog.debug("AudioRecorder", "RECORDING: recorder instanceof RawAudioRecorder");
                                RawAudioRecorder raw = (RawAudioRecorder) this.owner.voiceRecorder;
                                result = con.phase1(this.owner.context, raw.getAudioRecord(), raw.getAudioSessionId(),
                                        isCamcorder ? 1 : 0);
                            } else {
                                AppLog.debug("AudioRecorder", "RECORDING: recorder NOT instanceof RawAudioRecorder");
                                result = con.phase1(this.owner.context, null, this.owner.voiceRecorder.getAudioSessionId(),
                                        isCamcorder ? 1 : 0);
                            }
                            // is-adv-rec-works is set once and never cleared here, while
                            // last-adv-recording-worked is overwritten on every attempt.
                            if (!SettingsUtil.readBooleanPref(this.owner.context, "is-adv-rec-works", false) && result) {
                                SettingsUtil.writeBooleanPref(this.owner.context, "is-adv-rec-works", true);
                            }


                            AppLog.debug("AudioRecorder", String.format("Result: %s", String.valueOf(result)));

                            SettingsUtil.writeIntPref(this.owner.context, "last-adv-recording-worked",
                                    result ? 1 : 0);
                        }
                    }
                    // The recorder always starts, but phase2 runs only after phase1 returned true,
                    // and only once start has returned.
                    this.owner.voiceRecorder.start(this.owner.filePath);
                    if (result && con != null) {
                        con.phase2();
                    }
                } else {
                    AppLog.debug("AudioRecorder", "RECORDING: High level");
                    AppLog.debug("AudioRecorder", String.format("RECORDING: Using old implementation %d", owner.audioSource));

                    // This path starts the capture object prepared before the try block.
                    this.owner.audioCapture.start();
                }


            } catch (RecorderException e) {
                // Each handler sets startFailed to voiceCallFailed, so a failed start counts only
                // when the voice-call fallback already happened.
                AppLog.error("AudioRecorder", "Failed to start recording.", e);
                startFailed = voiceCallFailed;
            } catch (IOException e) {
                AppLog.error("AudioRecorder", "Failed to start recording.", e);
                startFailed = voiceCallFailed;
            } catch (IllegalStateException e) {
                AppLog.error("AudioRecorder", "Failed to start recording.", e);
                startFailed = voiceCallFailed;
            } catch ( Exception e) {
                AppLog.error("AudioRecorder", "Failed to start recording", e);
                startFailed = voiceCallFailed;
            }

            // Since startFailed implies voiceCallFailed, this fires only after a fallback: start
            // succeeded, or start failed with a counter above 3; for example a failed start with
            // counter 2 leaves the source unchanged, while counter 4 refreshes it.
            if ( ( voiceCallFailed && !startFailed ) || ( startFailed && counter > 3 ) ){
                AppLog.info("AudioRecorder", String.format("Settings Audio Source to MIC (counter = %d)", counter));
                this.owner.refreshAudioSource(SettingsUtil.readBooleanPref(this.owner.context,
                        "automatic_configuration_switch", false));
                if(!this.isAutomatic)
                    SettingsUtil.setVoiceCallEnabled( this.owner.context, false);
            }

            // The preset is written even if the probe or the start failed.
            if(this.isAutomatic && this.saveAsPreset)
                SettingsUtil.writeStringPref(owner.context, "audio_source_presets", String.valueOf(4));

        }
    }
}

package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v7.preference.PreferenceManager;

import app.audio.recording.recorder.RecorderFactory;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records one call: adds its row to the database, builds the file path from the audio settings
 * and hands the set-up and start to a RecorderThread. File types: 0 3GP, 1 AMR, 2 WAV, 3 AAC,
 * 4 M4A.
 */
public class AudioRecorder2 {

    final Object lock = new Object();
    Context context;
    int audioSource;
    int audioMethod;
    int audioFormat;
    SharedPreferences prefs;
    AudioCapture audioCapture;
    String filePath;
    RecorderFactory stateListener;
    app.audio.recording.recorder.AudioRecorder2 voiceRecorder;

    private final RecordingsManager database;
    private final String phoneNumber;
    private final int callDirection;
    private Date startDate;
    private int recordingId = 0;
    private RecorderThread thread;
    private boolean stopped = false;

    public AudioRecorder2(RecorderService service, RecordingsManager database, String phoneNumber, int callDirection) {
        this.context = service;
        this.database = database;
        this.phoneNumber = phoneNumber;
        this.callDirection = callDirection;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * "2024-01-31/20240131-154502_5551234_1.amr" under the recording directory; the folders are
     * created when missing. An unknown number gives "private".
     */
    public static String buildFilePath(Context context, String phoneNumber, int callType, String extension, Date date) {
        // The day's folder: backups and cloud lists store "/yyyy-MM-dd/<file>" and read it back
        // under the recording folder.
        File dir = new File(SettingsUtil.resolveStoragePath(SettingsUtil.getRecordingPath(context)),
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String number = (phoneNumber == null) ? "" : phoneNumber.replaceAll("[^0-9+]", "");
        if (number.length() == 0) {
            number = "private";
        }
        String name = String.format(Locale.US, "%s_%s_%d.%s",
                new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(date), number, callType, extension);
        return new File(dir, name).getAbsolutePath();
    }

    private static String getExtension(int fileType) {
        switch (fileType) {
            case 0:
                return "3gp";
            case 2:
                return "wav";
            case 3:
                return "aac";
            case 4:
                return "m4a";
            case 1:
            default:
                return "amr";
        }
    }

    private boolean isAutomatic() {
        return prefs.getBoolean("automatic_configuration_switch", false);
    }

    /**
     * Adds the database row, then starts the recorder thread. Returns the new row id.
     */
    public int startRecording(int callDirection) throws IOException {
        boolean automatic = isAutomatic();
        audioMethod = SettingsUtil.getAudioMethodByPreset(context, automatic);
        audioSource = SettingsUtil.getAudioSource(context);
        audioFormat = SettingsUtil.getFileType(context);
        startDate = new Date();
        filePath = buildFilePath(context, phoneNumber, callDirection, getExtension(audioFormat), startDate);
        File dir = new File(filePath).getParentFile();
        if (dir == null || !dir.isDirectory()) {
            throw new IOException("start failed: no recording directory " + dir);
        }

        String contact = "";
        if (phoneNumber != null && phoneNumber.length() > 0) {
            contact = ContactLookup.lookup(context, phoneNumber, callDirection);
        }
        recordingId = database.addRecordingNow("", filePath, phoneNumber == null ? "" : phoneNumber, callDirection, contact);

        audioCapture = AudioCapture.create(context, audioMethod, audioFormat, audioSource);
        // In automatic mode a voice call preset is kept as the preset's source after the call, so
        // the next call probes the voice call source again.
        String presetIndex = SettingsUtil.readStringPref(context, "presets_list", "0");
        thread = new RecorderThread(this, automatic, callDirection, presetIndex, automatic && audioSource == 4);
        thread.start();
        return recordingId;
    }

    /**
     * Waits for the recorder thread, then stops and releases whichever recorder it started.
     */
    public void stop() throws IOException {
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                AppLog.warn("AudioRecorder", "Interrupted while waiting for the recorder", e);
            }
        }
        synchronized (lock) {
            if (stopped) {
                throw new IllegalStateException("Recorder already stopped");
            }
            stopped = true;
            if (voiceRecorder != null) {
                voiceRecorder.stop();
                voiceRecorder = null;
            }
            if (audioCapture != null) {
                try {
                    audioCapture.stop();
                } finally {
                    audioCapture.release();
                    audioCapture = null;
                }
            }
        }
    }

    /**
     * Rebuilds the file path from the current file type preference; the row follows the new path.
     */
    void refreshFilePath(int mode) {
        audioFormat = SettingsUtil.getFileType(context);
        String newPath = buildFilePath(context, phoneNumber, mode, getExtension(audioFormat), startDate);
        if (!newPath.equals(filePath)) {
            if (recordingId > 0) {
                database.updateFilePath(filePath, newPath);
            }
            filePath = newPath;
        }
    }

    /**
     * Switches to the microphone (source 1) and stores it under the audio source key of the
     * given mode.
     */
    void refreshAudioSource(boolean automaticConfigurationSwitch) {
        audioSource = 1;
        SettingsUtil.writeStringPref(context,
                automaticConfigurationSwitch ? "audio_source_presets" : "audio_source",
                String.valueOf(audioSource));
    }

    int getGainDecibels() {
        return SettingsUtil.getLoudnessLevel(context);
    }

    /**
     * Probes the voice call source with raw PCM capture (the WAV path). False when it cannot be
     * opened or started; an exception when it starts but gives no audio.
     */
    boolean checkVoiceCallSupported() throws RecorderException {
        int sampleRate = 8000;
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            return false;
        }
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_CALL, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                return false;
            }
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return false;
            }
            byte[] buffer = new byte[bufferSize];
            int read = record.read(buffer, 0, buffer.length);
            if (read <= 0) {
                throw new RecorderException(String.format(Locale.US, "Voice call read failed: %d", read));
            }
            return true;
        } finally {
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop();
            }
            record.release();
        }
    }

    /**
     * Probes the voice call source with MediaRecorder writing AMR to a scratch file.
     */
    boolean isVoiceCallSupported() throws RecorderException {
        MediaRecorder recorder = new MediaRecorder();
        File probe = new File(context.getCacheDir(), "voice_call_probe.amr");
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(probe.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recorder.stop();
            return true;
        } catch (IOException e) {
            throw new RecorderException("Voice call probe failed", e);
        } catch (RuntimeException e) {
            throw new RecorderException("Voice call probe failed", e);
        } finally {
            recorder.release();
            probe.delete();
        }
    }
}

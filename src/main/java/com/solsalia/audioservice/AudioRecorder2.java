package com.solsalia.audioservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import app.audio.recording.recorder.RawAudioRecorder;
import app.audio.recording.recorder.RecorderFactory;
import com.solsalia.audioservice.api.AudioSource;
import com.solsalia.audioservice.api.ExportCallback;
import com.solsalia.audioservice.api.Exporter;
import com.solsalia.audioservice.api.TrackInfo;
import com.solsalia.audioservice.recorder.RecorderAdapter;
import com.solsalia.naudio.Conf;
import com.solsalia.naudio.ConfProvider;

import java.io.File;
import java.util.List;

/**
 * Starts and stops recordings with the recorder chosen in the preferences.
 */
class AudioRecorder2 {

    private ControllerProvider listener;
    private Exporter stopListener;
    private boolean recording = false;
    private ExportCallback currentSession;
    private Context context;

    private String   audioParams;
    private int      audioFormat;
    private int      recorderMethod;
    private boolean  forceVoiceCall;
    
    // Read by the recorder settings classes as well
    int         sampleRate;
    int         audioSource;

    private app.audio.recording.recorder.AudioRecorder2 recorder;

    public AudioRecorder2(Context context) {
        this.context = context;
    }

    private String getRecordingDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Recordings/Voice";
    }

    /**
     * Rereads preferences on every call. A recorderMethod other than 0, 1 or 2 leaves the recorder
     * field unchanged.
     */
    private void configureRecorder() {
        loadPreferences();
        if (recorderMethod == 0) {
            recorder = new RecorderAdapter(audioSource, sampleRate, android.media.AudioFormat.CHANNEL_IN_MONO,
                    16, 1);

        } else if (recorderMethod == 1) {
            VoiceCallConfig config = new VoiceCallConfig(AudioRecorder2.this);
            RecorderFactory recorderFactory
                    = new RecorderFactory(context, config);
            
            recorder = recorderFactory.createRecorder(MediaService.getFileExtension(audioFormat));

        } else if (recorderMethod == 2) {
            DefaultConfig config = new DefaultConfig(this);
            RecorderFactory recorderFactory = new RecorderFactory(context, config);
            
            recorder = recorderFactory.createRecorder(MediaService.getFileExtension(audioFormat));

        }        
    }

    private void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Values are stored as strings and parsed, so a non-numeric stored value throws
        // NumberFormatException. The defaults are method 0, source 1, format 0 and 44100 Hz.
        recorderMethod = Integer.parseInt(preferences.getString("recorder_method", "0"));
        
        audioSource     = Integer.parseInt(preferences.getString("audio_source", "1"));
        audioFormat     = Integer.parseInt(preferences.getString("audio_format", "0"));

        sampleRate      = Integer.parseInt(preferences.getString("sample_rate", "44100"));

        forceVoiceCall  = preferences.getBoolean("force_voicecall", false);
                
        audioParams     = preferences.getString("audio_params", "");
        Log.d("RecorderServiceImpl",
                String.format("AudioConf - AudioSource: %d, SampleRate: %d, force voice call: %s",
                        audioSource,
                        sampleRate,
                        new Boolean(forceVoiceCall)));
    }

    /**
     * Starts recording the current controller when a file name is available
     * and nothing is being recorded; otherwise stops recording.
     */
    public void restartRecording() {
        // With no controller nothing changes.
        AudioSource current   = listener.getController();
        if (current == null)
            return;
        String      fileName  = stopListener.encodeFile(current);
        // This acts as a toggle: while recording, or if no file name could be made, the call stops
        // instead of starting.
        boolean     failure   = fileName == null || recording;

        if (failure) {
            stopRecording();
        } else {
            startRecording(createSource(fileName, current));
        }
    }

    public void setListener(ControllerProvider listener) {
        this.listener = listener;
    }


    public void stopRecording() {

        Log.d("RecorderServiceImpl", "AudioConf - Stop recording");

        this.recorder.stop();
        // When forcing voice call, the conf's second phase also runs after stopping.
        if (forceVoiceCall && audioConf != null)
            audioConf.phase2();

        recording = false;

        if (stopListener != null)
            this.stopListener.setCallback(this.currentSession);
    }


    public void setStopListener(Exporter listener) {
        // audioConf is obtained only here, so the forced voice-call steps are skipped until
        // setStopListener has run or when no conf is available.
        this.audioConf = new ConfProvider().getConf();
        if (this.audioConf == null) {
            Log.d("RecorderServiceImpl", "AudioConf: not available!!!");
        }

        this.stopListener = listener;
    }

    public void onMessage(Message message) {
        int arg1 = message.what;
    }

    public void startRecording(TrackInfo source) {

        Log.d("RecorderServiceImpl", "AudioConf - Start recording");
        // A second start while recording is ignored; it does not restart the recorder.
        if (isRecording()) {
            Log.d("RecorderServiceImpl", "Already recording");
            return;
        }

        // Must run before phase1, which needs the new recorder's audio session id.
        configureRecorder();


        if (forceVoiceCall && audioConf != null && source.getSource() != null) {
            // Only a raw recorder exposes its AudioRecord; other recorders pass null.
            if (recorder instanceof RawAudioRecorder) {
                RawAudioRecorder recorder = (RawAudioRecorder)this.recorder;
                audioConf.phase1(context, recorder.getAudioRecord(),
                        this.recorder.getAudioSessionId(),
                        1);
            } else
                audioConf.phase1(context, null,
                        this.recorder.getAudioSessionId(),
                        1);
        }

        try {
            String path = source.getDisplayName();
            // A null display name falls back to the Voice directory.
            if (path == null) path = getRecordingDirectory();
            File dir = new File(path);
            if (!dir.exists())
                dir.mkdirs();
            // The full path is "directory/fileName.extension", with the extension taken from the
            // audio format preference.
            path = String.format("%s/%s.%s", path, source.getFileName(), MediaService.getFileExtension(audioFormat));
            // Set before start, so it remains the current session even if start throws.
            currentSession = new RecordingSession(this,
                    path,
                    source);
            this.recorder.start(path);        

        } catch (Exception e) {
            // Failure is only logged and not rethrown.
            Log.e("RecorderServiceImpl", "AudioConf - Failed to start recording", e);
        }

        if (forceVoiceCall && audioConf != null && source.getSource() != null) {
            audioConf.phase2();
            // getActiveRecordingConfigurations needs API level N; the loop only logs each client's
            // audio source.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                List<AudioRecordingConfiguration> configurationList = audioManager.getActiveRecordingConfigurations();
                for (AudioRecordingConfiguration conf: configurationList) {
                    Log.d("RecorderServiceImpl", String.format("AudioConf - Recording audio source: %d",
                            conf.getClientAudioSource()));
                }
            }
        }
        
        recording = true;
    }

    public boolean isRecording() {
        return recording;
    }

    TrackInfo createSource(String fileName, AudioSource source) {
        return new CallRecordingSource(this, fileName, source);
    }

    private Conf audioConf;

}

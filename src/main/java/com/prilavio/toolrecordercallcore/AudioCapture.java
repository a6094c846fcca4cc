package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * The old recording implementation: a MediaRecorder configured from the audio method, the file
 * type (0 3GP, 1 AMR, 2 WAV, 3 AAC, 4 M4A) and the audio source. MediaRecorder cannot write WAV,
 * so type 2 records the platform's default format.
 */
class AudioCapture {

    private final int method;
    private final int format;
    private final int source;
    private MediaRecorder recorder;
    /**
     * A failed prepare is kept and reported by start, so prepare itself never throws.
     */
    private IOException prepareError;

    private AudioCapture(int method, int format, int source) {
        this.method = method;
        this.format = format;
        this.source = source;
        this.recorder = new MediaRecorder();
        configure();
    }

    static AudioCapture create(Context context, int method, int format, int source) {
        AppLog.debug("AudioCapture", String.format("method %d, format %d, source %d", method, format, source));
        return new AudioCapture(method, format, source);
    }

    private void configure() {
        recorder.setAudioSource(source);
        switch (format) {
            case 0:
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                break;
            case 1:
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                break;
            case 3:
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                break;
            case 4:
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                break;
            default:
                recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                break;
        }
    }

    /**
     * Clears the recorder and configures it again with the same method, format and source.
     */
    void reset() {
        prepareError = null;
        recorder.reset();
        configure();
    }

    void setOutputFile(String path) {
        recorder.setOutputFile(path);
    }

    void prepare() {
        try {
            recorder.prepare();
            prepareError = null;
        } catch (IOException e) {
            AppLog.error("AudioCapture", "Failed to prepare the recorder", e);
            prepareError = e;
        } catch (IllegalStateException e) {
            AppLog.error("AudioCapture", "Failed to prepare the recorder", e);
            prepareError = new IOException("prepare failed", e);
        }
    }

    void start() throws IOException, RecorderException {
        if (prepareError != null) {
            throw prepareError;
        }
        try {
            recorder.start();
        } catch (RuntimeException e) {
            throw new RecorderException("start failed", e);
        }
    }

    void stop() throws IOException {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            throw new IOException("stop failed", e);
        }
    }

    void release() {
        recorder.release();
    }
}

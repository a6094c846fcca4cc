/*
 * Records straight to a file with the platform MediaRecorder, choosing container and encoder from
 * the file's extension. start() tears down any previous recorder, configures a new one, then
 * prepares and starts it. stop() stops and releases it.
 */
package app.audio.recording.recorder;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.util.Date;

public class HighLevelRecorder implements AudioRecorder2 {
	private RecorderSettings settings;
	private int audioSource;
	private MediaRecorder recorder;
	private long startTime = 0;

	public HighLevelRecorder(RecorderSettings settings) {
		audioSource = settings.getAudioSource();
		this.settings = settings;
	}

    /**
     * Returns the text after the last dot, or "" when there is no dot or the path is shorter than
     * four characters: "a.m4a" gives "m4a", and "abc" gives "".
     */
    private String getExtension(String filePath) {
		if (filePath.length() < 4) {
			return "";
		}
		int index = filePath.lastIndexOf('.');
		if (index < 0)
			return "";
		return filePath.substring(index+1);
    }
    

	@Override
	public boolean start(String file) {
        // Starting again first stops and releases the current recorder.
        if (recorder != null){
        	stop();
        }
    	 
        String ext = getExtension(file);
        
        recorder = new MediaRecorder();
        if (ext.equalsIgnoreCase("amr")){
        	// Source, format, file and encoder are set in this order, because MediaRecorder
        	// requires the source before the format and the format before the encoder.
        	recorder.setAudioSource(audioSource);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setOutputFile(file);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        } else if (ext.equalsIgnoreCase("m4a")) {
        	recorder.setAudioSource(audioSource);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(file);
            recorder.setAudioSamplingRate(settings.getCompressedSampleRate());
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The settings hold kilobits, so 128 becomes 128000 bit/s.
            recorder.setAudioEncodingBitRate(settings.getBitRateKbps() * 1000);
        } else if (ext.equalsIgnoreCase("aac")) {
        	// Extensions other than amr, m4a and aac configure nothing before prepare().
        	recorder.setAudioSource(audioSource);
        	
            // AAC ADTS output format
            recorder.setOutputFormat(6);
            recorder.setOutputFile(file);
            recorder.setAudioSamplingRate(settings.getCompressedSampleRate());
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(settings.getBitRateKbps() * 1000);
        }
   
        try{
            recorder.prepare();
            recorder.start();
            startTime = new Date().getTime();
            return true;
        }
        catch(IOException | RuntimeException e){
            Log.e("ERROR", "prepare() failed", e);
            stop();
            return false;
        }
    	
	}

	@Override
	public void stop() {
        if (recorder != null){
            try {
                // MediaRecorder.stop() can throw a RuntimeException, for instance when no data was
                // captured. It is logged so that release() still runs.
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e("ERROR", "stop() failed", e);
            }
            recorder.release();
            recorder = null;
        }
    	
	}

	@Override
	public int getAudioSessionId() {
		// This recorder exposes no session id and returns -1.
		return -1;
	}

}

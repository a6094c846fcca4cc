/*
 * Common contract for recorders: start into a file, stop, report session id.
 */
package app.audio.recording.recorder;

public interface AudioRecorder2 {
	public boolean start(String file);
	
	public void stop();

	public int getAudioSessionId();
}

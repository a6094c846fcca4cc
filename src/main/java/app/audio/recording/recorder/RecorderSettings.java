package app.audio.recording.recorder;

/**
 * What RecorderFactory and HighLevelRecorder read to build a recorder. Rates are in Hz, the bit
 * rate in kbps and the gain in dB.
 */
public interface RecorderSettings {

	int getSampleRate();

	int getCompressedSampleRate();

	int getBitRateKbps();

	int getAudioSource();

	int getAudioFormat();

	int getChannelConfig();

	int getGainLevel();

	boolean isLowLevelRecordingNeeded(String fileType);

}

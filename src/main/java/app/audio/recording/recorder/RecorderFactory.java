/*
 * Builds a recorder for a file type, choosing PCM capture with a codec output or the platform
 * MediaRecorder according to the settings. On the capture path it picks the sample rate from the
 * settings. If building the recorder fails, it retries at each lower rate from its own table until
 * one works. Every capture recorder gets the gain level from the settings.
 */
package app.audio.recording.recorder;

import android.content.Context;
import android.util.Log;

public class RecorderFactory {
	/**
	 * Fallback rates, highest first, so retries move downward.
	 */
	private static final int [] SAMPLE_RATES = {44100, 32000, 22050, 16000, 11025, 8000};
	
	protected RecorderSettings settings;
	private int sampleRate;
	private int bitRate;
	private int audioSource;
	private int audioFormat;
	private int channelConfig;
	private Context context;


	public RecorderFactory(Context applicationContext, RecorderSettings settings){
		this.context = applicationContext;
		this.settings = settings;
		// Starting values only: createRecorder() overwrites sampleRate and bitRate on the capture
		// path.
		this.sampleRate = settings.getSampleRate();
		this.bitRate = settings.getBitRateKbps() * 1000;
		this.audioSource = settings.getAudioSource();
		this.audioFormat = settings.getAudioFormat();
		this.channelConfig = settings.getChannelConfig();
	}
    
	private AudioRecorder2 createWavRecorder(int sampleRate) {
		RawAudioRecorder recorder = new RawAudioRecorder("wav", this.audioSource, sampleRate, this.channelConfig, this.audioFormat, this.bitRate);
		recorder.setLevel(settings.getGainLevel());
		return recorder;
	}

	private AudioRecorder2 createAmrRecorder(int sampleRate, int bitRate) {
		RawAudioRecorder recorder = new RawAudioRecorder("amr", this.audioSource, sampleRate, this.channelConfig, this.audioFormat, bitRate);
		recorder.setLevel(settings.getGainLevel());
		return recorder;
	}
	
	private AudioRecorder2 createM4aRecorder(int sampleRate, int bitRate) {
		RawAudioRecorder recorder = new RawAudioRecorder("m4a", this.audioSource, sampleRate, this.channelConfig, this.audioFormat, bitRate);
		recorder.setLevel(settings.getGainLevel());
		return recorder;
	}

	private AudioRecorder2 createAacRecorder(int sampleRate, int bitRate) {
		RawAudioRecorder recorder = new RawAudioRecorder("aac", this.audioSource, sampleRate, this.channelConfig, this.audioFormat, bitRate);
		recorder.setLevel(settings.getGainLevel());
		return recorder;
	}
	

	
	public AudioRecorder2 createRecorder(String fileName){
		// The argument is compared with extensions, ignoring case. wav always takes the capture
		// path.
		boolean lowLevelRecordingNeeded = (settings.isLowLevelRecordingNeeded(fileName) || (fileName.equalsIgnoreCase("wav")));
		if (lowLevelRecordingNeeded) {
			Log.d("SoundRecorderFactory", "LOW level recording");
			
			if (fileName.equalsIgnoreCase("wav")) {
				sampleRate = settings.getSampleRate();
			} else if (fileName.equalsIgnoreCase("m4a") || fileName.equalsIgnoreCase("aac")) {
				// Other types, amr included, keep the current sampleRate field. The amr recorder
				// replaces it with 8000 anyway.
				sampleRate = settings.getCompressedSampleRate();
			}
		
			bitRate = settings.getBitRateKbps() * 1000;
			
			// Check if it is possible to initialize the audio recorder with the supplied 
			// file type and sample rate
			try
			{
				if (fileName.equalsIgnoreCase("wav")) {
					return createWavRecorder(sampleRate);
				}
				else if (fileName.equalsIgnoreCase("m4a")) {
					return createM4aRecorder(sampleRate, bitRate);
				}
				else if (fileName.equalsIgnoreCase("aac")) {
					return createAacRecorder(sampleRate, bitRate);
				}
				else {
					// On this path, any type other than wav, m4a or aac gets an AMR recorder.
					Log.d("SoundRecorderFactory", "New AMR output!!!!!");
					return createAmrRecorder(sampleRate, bitRate);
				}
				
			} catch (Exception e)
			{
				// Only Exception is caught, which includes the checked exceptions that
				// constructors rethrow unchanged.
				Log.e("ERROR", String.format("RawRecorder Initialization failed for sample rate %s", sampleRate), e);
				
				int i=0;
				while (i<SAMPLE_RATES.length) {
					// Only rates strictly below the failed one are tried, in table order. After
					// 48000 fails, 44100 is tried, then 32000 and so on down. After 16000 fails,
					// 11025 and then 8000 are tried.
					if (SAMPLE_RATES[i] < sampleRate) {
						try {
							int r = SAMPLE_RATES[i];
							
							if (fileName.equalsIgnoreCase("wav")) {
								return createWavRecorder(r);
							}
							else if (fileName.equalsIgnoreCase("m4a")) {
								return createM4aRecorder(r, bitRate);
							}
							else if (fileName.equalsIgnoreCase("aac")) {
								return createAacRecorder(r, bitRate);
							}
							else {
								Log.d("SoundRecorderFactory", "New AMR output!!!!!");
								return createAmrRecorder(r, bitRate);
							}
						} catch (Exception e1) {
							Log.e("ERROR", String.format("RawRecorder Initialization failed for sample rate %s", SAMPLE_RATES[i]), e1);
						}
					}
					i++;
				}
				// null when every lower rate fails as well.
				return null;
			}

		} else if (fileName.equalsIgnoreCase("amr") || fileName.equalsIgnoreCase("m4a") || fileName.equalsIgnoreCase("aac")){
			// Compressed types that do not need capture use the platform recorder.
			Log.d("SoundRecorderFactory", "HIGH level recording");
			HighLevelRecorder recorder = new HighLevelRecorder(settings);
			return recorder;
		}
		// Any other type gets no recorder.
		return null;

    }
}

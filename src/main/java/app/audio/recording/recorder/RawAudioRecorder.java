/*
 * Captures PCM from an AudioRecord in fixed-size buffers and passes each buffer to an AudioOutput
 * chosen by file type (wav, m4a, amr or aac), optionally through a gain filter. The constructor
 * sizes the buffers and builds both the AudioRecord and the output. startRecording() opens the
 * output and launches a RecordRunnable thread, waiting until it has started capture. From then on,
 * each periodic position notification posts message 2 to that thread's handler, which calls
 * readAudioFrame(). stop() posts message 0, which makes the handler call release() and quit, and
 * then joins the thread.
 */
package app.audio.recording.recorder;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.audio.filter.GainFilter;

import java.io.IOException;
import java.util.Date;

public class RawAudioRecorder implements AudioRecord.OnRecordPositionUpdateListener, AudioRecorder2 {

	private short channelCount;
    private short bitsPerSample;
	private Thread recordingThread;
	private AudioOutput output;
	private int sampleRate;
	private int channelConfig;
	private int audioFormat;
	private int audioSource;
	private int bufferSize;
	private int samplesPerBuffer;
	private String fileType;
	

	AudioRecord audioRecord;
	
	private long startTime;
	private String filePath;

	Handler handler;
	static String TAG="RawAudioRecorder";
	byte[] buffer;
	private boolean recording = false;
	private boolean paused = false;

	private GainFilter gainFilter;

	private int bitRate;

	public RawAudioRecorder(String fileType, int audioSource, int sampleRate,
			int channelConfig, int audioFormat, int bitRate) {
		this.channelConfig = channelConfig;
		this.sampleRate = sampleRate;
		if (fileType.equals("amr")) {
			// AMR is captured at 8000 Hz whatever rate was requested.
			this.sampleRate = 8000;
		}
		this.audioFormat = audioFormat;
		this.fileType = fileType;
		this.audioSource = audioSource;
		this.bitRate = bitRate;
		
		initialize();

	}
	
	private void closeOutput() {
		if (output != null)
			try {
				output.close();
			} catch (IOException e1) {
				Log.e("ERROR", "Failed to close stream: ", e1);				
			}
	}

	
	private void initialize() {		
		try {
			if (audioFormat != AudioFormat.ENCODING_PCM_16BIT)
			{
				// Any encoding other than 16-bit PCM is treated as 8-bit.
				bitsPerSample = 8;
			} else
			{
				bitsPerSample = 16;
			}

			if (channelConfig != AudioFormat.CHANNEL_IN_MONO) 
			{
				// Any channel mask other than mono counts as two channels.
				channelCount = 2;
			} else
			{
				channelCount = 1;
			}
			// 20 ms buffers
			samplesPerBuffer = sampleRate * 20/1000;
			// The AudioRecord buffer holds two 20 ms frames: 882 samples of 16-bit mono give 882 *
			// 2 * 16 * 1 / 8 = 3528 bytes.
			bufferSize = samplesPerBuffer * 2 * bitsPerSample * channelCount / 8;
			if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)) {
				// Check to make sure buffer size is not smaller than the smallest allowed one 
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
				// Re-calculate the samples per buffer for the new buffer size
				samplesPerBuffer = bufferSize  / (2 * bitsPerSample * channelCount / 8);
			}

			// The read buffer is one frame, half of bufferSize: 1764 bytes in the example above.
			// It stays half of bufferSize when the platform minimum was used instead.
			buffer = new byte[samplesPerBuffer * bitsPerSample * channelCount / 8];

			audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);

				// An AudioRecord that failed to initialise aborts construction through the catch
				// below.
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					audioRecord.release();
					throw new Exception();
				}			

			
			audioRecord.setRecordPositionUpdateListener(this);
			// Notifies once per samplesPerBuffer frames, that is once per read buffer. This is
			// what drives readAudioFrame().
			audioRecord.setPositionNotificationPeriod(samplesPerBuffer);
						
					if(fileType.equalsIgnoreCase("wav")) {
					    output = new WavAudioOutput(sampleRate, bitsPerSample, channelConfig, channelCount);
					} else if(fileType.equalsIgnoreCase("m4a")){
					    output = new M4aAudioOutput(sampleRate, bitRate, channelCount, samplesPerBuffer, bufferSize);
					}else if(fileType.equalsIgnoreCase("amr")) {
					    output = new AmrAudioOutput(sampleRate, bitRate, channelCount, samplesPerBuffer, bufferSize);
					}else if(fileType.equalsIgnoreCase("aac")) {
					    output = new AacAudioOutput(sampleRate, bitRate, channelCount, samplesPerBuffer, bufferSize);
					} else {
						// An unknown type aborts construction.
						throw new IllegalArgumentException(fileType);
					}

		} catch (Throwable t) {
			// On any failure the AudioRecord is released and the original throwable is rethrown
			// unchanged, so checked exceptions from codec setup reach the caller too.
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}
			throw RawAudioRecorder.<RuntimeException>sneakyThrow(t);
		}
	
	}

	
	/**
	 * Runs on the recording thread, once per notification. While paused it still reads from the
	 * AudioRecord but discards the data.
	 */
	final void readAudioFrame() {
		if (recording || paused) {
			audioRecord.read(buffer, 0, buffer.length);

			if (!paused) {
				try {
					if (gainFilter != null) {
						// Gain is applied in place before the bytes reach the output.
						gainFilter.process(buffer);
					}
					output.write(buffer, 0, buffer.length);
				} catch (IOException e) {
					Log.e(TAG, "Failed to write to file: ", e);
				} catch (IllegalStateException e) {
					Log.e(TAG, "Failed to write to file: ", e);
				}
			}
		}
	}

	public AudioRecord getAudioRecord() {
		return audioRecord;
	}

	public void onMarkerReached(AudioRecord arg0) {
	}

	public void onPeriodicNotification(AudioRecord r) {
		Message message = new Message();
		// Code 2 makes RecordHandler read one frame.
		message.what = 2;
        // Copied to a local so that the null check and the send use the same reference.
        Handler handler = this.handler;
		if (handler != null) {
			handler.sendMessage(message);
		}

	}


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public int getAudioSessionId() {
		if (audioRecord != null)
			return  audioRecord.getAudioSessionId();
		
		return -1;
		
	}


	/**
	 * Reached from the recording thread through message 0. It clears the flags so that late
	 * notifications read nothing, then stops and releases capture and closes the output, which
	 * finishes the file. It does nothing once audioRecord is null.
	 */
	public void release() {
		recording = false;
		paused = false;
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
			closeOutput();
			audioRecord = null;
		}
	}


	@Override
	public boolean start(String file) {
		this.filePath = file;
		return startRecording(this.filePath, false);
	}
	
	public boolean startRecording(String file, boolean append) {		
		// Holding the monitor keeps the new thread at its synchronized block until wait() releases
		// it. That thread's notifyAll() then wakes this one, or wait() gives up after 1000 ms. The
		// method returns true whenever open() succeeds, and an IOException from open() is rethrown
		// unchanged.
		synchronized(this)
		{	
			this.filePath = file;
			try {
				output.open(this.filePath, append);
			} catch (IOException e) {
				throw RawAudioRecorder.<RuntimeException>sneakyThrow(e);
			}
			this.recording = true;
			this.paused = false;
			startTime = new Date().getTime();
			recordingThread = new Thread(new RecordRunnable(this));
			recordingThread.start();
			
			
			
			try
			{
				Log.d(TAG,"Waiting for recording to start in thread");
				wait(1000);
				Log.d(TAG,"Recording stared - continue");
			}
			catch(InterruptedException it)
			{
				Log.d(TAG,"Intrupted");
			}
		}
		return true;
	}
	
	@Override
	public void stop() {
		// handler is set only by the recording thread, so calling stop() before a start fails
		// here.
		if(handler == null) {
			throw new IllegalStateException();
		}
		Message msg = new Message();
		// Code 0 makes RecordHandler release everything and quit its looper, which lets the join
		// below return.
		msg.what = 0;
		handler.sendMessage(msg);

		try {
			recordingThread.join();
			recordingThread = null;
		} catch (InterruptedException e) {
			Log.e("ERROR", "Error waiting for thread: ", e );
		}
	}

	public void setLevel(int level) {
		// Level 0 removes the filter. Any other level builds a new filter for the current sample
		// width.
		if (level != 0)
			gainFilter = new GainFilter(level, this.bitsPerSample);
		else 
			gainFilter = null;
		
	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}

/*
 * Encodes PCM into AAC-LC with a MediaCodec and stores the frames in an MPEG-4 file through the
 * platform MediaMuxer. The constructor configures the codec and looks up the sample-rate index.
 * open() builds the codec config bytes, adds the track, starts the codec and the muxer, then
 * starts this thread to drain encoded output while write() queues PCM from the caller. close()
 * stops and joins the drain thread, sends end-of-stream, drains the remainder, then stops the
 * muxer before the codec.
 */
package app.audio.recording.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class M4aAudioOutput extends Thread implements AudioOutput {
	/**
	 * Ordered like the MPEG-4 sampling frequency index table, so a rate's position is its 4-bit
	 * index: 44100 is index 4 and 8000 is index 11.
	 */
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private MediaMuxer muxer;
	private final long timeoutUs = 120 * 1000;
    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private int bytesWritten = 0;
    private volatile boolean running;
    private boolean endOfStream;
	private int trackIndex;
	/**
	 * Filled in by the constructor. An unsupported rate makes construction fail.
	 */
	private int sampleRateIndex;
	private int channelCount;
	private int samplesPerFrame;
	MediaFormat format;

	public M4aAudioOutput(int rate, int bitRate, int channelCount, int samplesPerFrame, int maxBufferSize) throws IOException {
		this.samplesPerFrame = samplesPerFrame;
		frameIndex = 0;
		codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
		format = MediaFormat.createAudioFormat("audio/mp4a-latm", rate, channelCount);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxBufferSize);
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, rate);
		Log.i("M4AAudioOutput", "BitRate = " + bitRate);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		sampleRateIndex = indexForSampleRate(rate);
		this.channelCount = channelCount;
	}

	/**
	 * Linear search. A rate missing from the table, such as 50000, throws
	 * IllegalArgumentException.
	 */
	private int indexForSampleRate(int rate) {
		for (int i = 0; i < SAMPLE_RATES.length; i++) {
			if (SAMPLE_RATES[i] == rate) {
				return i;
			}
		}
		throw new IllegalArgumentException(String.format("Sample rate %s not supported", rate));
	}

	@Override
	public void close() {
		running = false;
		try {
			// Waits for the drain loop to end before this thread dequeues output itself.
			join();
			// Queue end-of-stream and drain the remaining encoded frames before stopping the muxer.
			int eosIndex = codec.dequeueInputBuffer(timeoutUs);
			if (eosIndex >= 0) {
				// Empty buffer stamped after the last frame: after 100 writes it carries 2,000,000
				// µs.
				codec.queueInputBuffer(eosIndex, 0, 0, frameIndex * 20 * 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				// Bounded to 20 passes of up to 120 ms each, in case the last frame is never
				// flagged.
				for (int i = 0; i < 20 && !endOfStream; i++) {
					drainOutput();
				}
			}
		} catch (InterruptedException e) {
			Log.e("M4AAudioOutput", "InterruptedException", e);
		} finally
		{
			// Runs even if the join was interrupted. The muxer is stopped first, which finalises
			// the file from the frames already written, and then the codec is released.
			muxer.stop();
			muxer.release();
			codec.stop();
			codec.release();			
			codec = null;
		}
		
	}

	
	@Override
	public void run() {

        // Nothing in this loop throws a checked exception. Codec IllegalStateExceptions are
        // swallowed, and the loop repeats until close() clears running.
        while (running) {
            try {
                drainOutput();
            } catch (IllegalStateException e) {
            }
        }
    }

	@Override
	public void write(byte[] buffer, int offset, int count) {
		// Counts of zero or less dequeue nothing. If no input buffer frees up within 120 ms, the
		// data is dropped.
		int inputBufferIndex = count > 0 ? codec.dequeueInputBuffer(timeoutUs) : -1;
        if (inputBufferIndex >= 0 && count > 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];

            inputBuffer.clear();
            
            inputBuffer.put(buffer, offset, count);
            
            // Each call is taken as 20 ms of audio: frameIndex 5 is stamped 100,000 µs.
            codec.queueInputBuffer(inputBufferIndex, 0, count, frameIndex++ * 20 * 1000, 0);
            
            bytesWritten += count;
        }

		
	}


	@Override
	public void open(String fileName, boolean append) {
		try
		{
			muxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	
			// AAC AudioSpecificConfig: object type, sample rate index and channel count
			ByteBuffer b = ByteBuffer.wrap(new byte[2]);
	        // Worked example: AACObjectLC is 2 and 44100 Hz is index 4, so byte 0 is (2 << 3) | (4
	        // >> 1) = 0x12. For mono, byte 1 is (0 << 7) | (1 << 3) = 0x08.
	        b.put(0, (byte)((MediaCodecInfo.CodecProfileLevel.AACObjectLC << 3) | ((sampleRateIndex >> 1) & 0x7)));	
    		b.put(1, (byte)(((sampleRateIndex & 0x1) << 7) | (channelCount << 3)));
	        format.setByteBuffer("csd-0", b);
	        // MediaMuxer accepts tracks only before start(), so the track is added first.
	        // writeSampleData() later uses the index returned here.
	        trackIndex = muxer.addTrack(format);
	        codec.start();
	        muxer.start();
			// The buffer arrays are available only after codec.start().
			inputBuffers = codec.getInputBuffers();
			outputBuffers = codec.getOutputBuffers();
			running = true;
			this.start();
		}catch(Throwable t)
		{
			// Any failure, checked or not, reaches the caller unchanged even though open()
			// declares no exception.
			throw M4aAudioOutput.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Takes one event per call: writes and releases a filled buffer, refreshes the array on a
	 * buffer change, logs a format change, or does nothing on timeout.
	 */
	public void drainOutput() {
		BufferInfo bufferInfo = new BufferInfo();
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            
        if ( outputBufferIndex >= 0) {
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            outputBuffer.position(bufferInfo.offset);
            // Narrows the buffer to exactly this frame's bytes for the muxer.
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

            writeEncoded(outputBuffer, bufferInfo);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                endOfStream = true;
            }
            
            // Released only after the muxer has consumed the data.
            codec.releaseOutputBuffer(outputBufferIndex, false);
            outputBuffer.clear();
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.i("M4aAudioOutput", "Media format is " + codec.getOutputFormat().toString());
        }	
	}
	
	/**
	 * Runs before the constructor body, which sets it to 0 again.
	 */
	private long frameIndex = 0;

	public void writeEncoded(ByteBuffer outputBuffer, BufferInfo bufferInfo) {
		if (bufferInfo.size -bufferInfo.offset > 0) 
		{			
			// Only buffers whose size exceeds their offset are written, so the empty end-of-stream
			// buffer is skipped.
			muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
		}
	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The RuntimeException return type lets callers write "throw sneakyThrow(t)" to satisfy
		// flow analysis. The method itself never returns.
		throw (T) t;
	}

}

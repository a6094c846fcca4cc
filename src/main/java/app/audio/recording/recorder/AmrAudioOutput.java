/*
 * Encodes raw PCM into AMR narrowband with a MediaCodec and passes each encoded frame to an
 * AmrMuxer. open() starts the muxer, the codec and this thread. The thread's run() drains encoder
 * output while the caller's write() queues PCM into input buffers. close() ends the drain loop,
 * joins it, sends end-of-stream and drains the tail, then releases the codec and closes the file.
 */
package app.audio.recording.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import app.audio.mux.AmrMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AmrAudioOutput extends Thread implements AudioOutput {

	private AmrMuxer fileWriter;
	

	private final long timeoutUs = 120 * 1000;
    private MediaCodec codec;

    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private int bytesWritten = 0;
    /**
     * Read by the drain thread and cleared by close() on another thread, hence volatile.
     */
    private volatile boolean running;
    /**
     * Set by drainOutput() when the codec flags its last buffer. It cuts short the drain loop in
     * close().
     */
    private boolean endOfStream;
	private int trackIndex;
	final int bitrates[] = new int[]{ 4750, 5150, 5900, 6700, 7400, 7950, 10200, 12200 };
	MediaFormat format;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public AmrAudioOutput(int rate, int bitRate, int channelCount, int samplesPerFrame, int maxBufferSize) throws IOException {
		// The rate and bitRate arguments are not used here: the encoder is set to 8000 Hz and
		// 12200 bit/s. Only channelCount and maxBufferSize come from the caller.
		codec = MediaCodec.createEncoderByType("audio/3gpp");
		format = MediaFormat.createAudioFormat("audio/3gpp", 8000, channelCount);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 12200);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxBufferSize);
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
		Log.i("AMRAudioOutput", "BitRate = " + 12200);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}


	@Override
	public void open(String fileName, boolean append) throws IOException {
		fileWriter = new AmrMuxer(fileName);
		this.trackIndex = 0;
		fileWriter.start();
		codec.start();
		inputBuffers = codec.getInputBuffers();
		// Cached after start(). drainOutput() replaces the output array when the codec reports
		// that the buffer set changed.
		outputBuffers = codec.getOutputBuffers();
		
		running = true;
		// Starts the drain loop on this object's thread. A Thread cannot be started twice, so each
		// instance can be opened only once.
		this.start();
	}

	@Override
	public void close() throws IOException {
		running = false;
		try {
			// Once the drain thread has exited, this thread is the only one dequeuing output.
			join();
			// Queue end-of-stream and drain the remaining encoded frames before stopping the codec.
			int eosIndex = codec.dequeueInputBuffer(timeoutUs);
			if (eosIndex >= 0) {
				// Stamped after the last queued frame: after 10 writes the end-of-stream time is
				// 10 * 20 * 1000 = 200,000 µs.
				codec.queueInputBuffer(eosIndex, 0, 0, frameIndex * 20 * 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				// Stops early once end-of-stream is seen. Otherwise it makes 20 passes of up to
				// 120 ms each.
				for (int i = 0; i < 20 && !endOfStream; i++) {
					drainOutput();
				}
			}
		} catch (InterruptedException e) {
			Log.e("AMRAudioOutput", "InterruptedException", e);
		} finally
		{
			// Reached even after an interrupted join, so the codec is always released and the
			// muxer closed.
			codec.stop();
			codec.release();			
			codec = null;
			
			fileWriter.close();
		}
		
	}

	
	@Override
	public void run() {

        try {
            // Codec state errors are swallowed and retried until close() clears running. A writer
            // IOException ends the loop with only a log entry.
            while (running) {
                try {
                    drainOutput();
                } catch (IllegalStateException e) {}
            }
        } catch (IOException e) {
            Log.e("AMRAudioOutput", "Failed to consume encoded frame", e);
        }
    }

	@Override
	public void write(byte[] buffer, int offset, int count) {
		// A count of zero or less dequeues nothing. A 120 ms timeout with no free buffer silently
		// drops this chunk.
		int inputBufferIndex = count > 0 ? codec.dequeueInputBuffer(timeoutUs) : -1;
        if (inputBufferIndex >= 0 && count > 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(buffer, offset, count);
                   
            // Each queued chunk is assumed to span 20 ms, so timestamps advance by 20,000 µs per
            // call.
            codec.queueInputBuffer(inputBufferIndex, 0, count, frameIndex++ * 20 * 1000, 0);
            bytesWritten += count;
        }
		
	}

	public void drainOutput() throws IOException {
        BufferInfo bufferInfo = new BufferInfo();

        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        
        // A non-negative index is a filled output buffer. The two negative codes handled below
        // refresh the buffer array or log the new format.
        if (outputBufferIndex >= 0) {
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

            writeEncoded(outputBuffer, bufferInfo);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                endOfStream = true;
            }

            // Given back only after writeEncoded() returns, since the codec may refill it at once.
            codec.releaseOutputBuffer(outputBufferIndex, false);
            outputBuffer.clear();
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.i("AMRAudioOutput", "Media format is " + codec.getOutputFormat().toString());
        }	
		
	}


	public void writeEncoded(ByteBuffer outputBuffer, BufferInfo bufferInfo) throws IOException {
		// Skips buffers whose size is not greater than their offset, which includes the empty
		// end-of-stream buffer.
		if (bufferInfo.size -bufferInfo.offset > 0) {
			fileWriter.writeSample(trackIndex, outputBuffer, bufferInfo);
		}
	}

	/**
	 * Timestamp counter, advanced once per queued buffer. Field initialisers run before the
	 * constructor body, so its position in the class has no effect.
	 */
	private long frameIndex = 0;
}

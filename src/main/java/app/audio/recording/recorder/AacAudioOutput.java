/*
 * Encodes raw PCM into AAC-LC with a MediaCodec and hands each encoded frame to an AacMuxer file
 * writer. The constructor configures the codec. open() starts the muxer, the codec and then this
 * object's own thread, which loops on drainOutput() while write() feeds input buffers from the
 * caller's thread. close() ends that loop, joins the thread, queues end-of-stream and drains what
 * remains before releasing the codec and closing the file. The codec, its cached buffer arrays and
 * the running flag are shared by the caller's thread and the drain thread.
 */
package app.audio.recording.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import app.audio.mux.AacMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AacAudioOutput extends Thread implements AudioOutput {

	private AacMuxer fileWriter;
	/**
	 * Wait used by every dequeue call: 120 ms expressed in microseconds.
	 */
	private final long timeoutUs = 120 * 1000;
    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private int bytesWritten = 0;
    private volatile boolean running;
    private boolean endOfStream;
	private int trackIndex;
	private MediaFormat format;
	private int maxBufferSize;
	private int sampleRate;
	/**
	 * Number of input buffers queued so far; each one is stamped 20 ms after the previous one.
	 */
	private long frameIndex = 0;


	public AacAudioOutput(int rate, int bitRate, int channelCount, int samplesPerFrame, int maxBufferSize) throws IOException {
		this.maxBufferSize = maxBufferSize;
		this.sampleRate = rate;
		Log.i("AACAudioOutput", "Max Buffer size = " + this.maxBufferSize);
		codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
		format = MediaFormat.createAudioFormat("audio/mp4a-latm", rate, channelCount);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxBufferSize);
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, rate);
		Log.i("AACAudioOutput", "BitRate = " + bitRate);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}


	@Override
	public void open(String fileName, boolean append) throws IOException {
		fileWriter = new AacMuxer(fileName, 2048, this.sampleRate);
		this.trackIndex = 0;
		// The writer is started before the codec, so it is running before any encoded frame can
		// reach writeEncoded().
		fileWriter.start();
		codec.start();
		// The buffer arrays are fetched only after start(). write() and drainOutput() index into
		// them with the indices the codec returns.
		inputBuffers = codec.getInputBuffers();
		outputBuffers = codec.getOutputBuffers();
		
		running = true;
		// Runs run() on this object's thread. A Thread can be started only once, so open() works
		// only once per instance.
		this.start();
	}

	@Override
	public void close() throws IOException {
		running = false;
		try {
			// Waits for the drain loop to exit, so from here on only this thread dequeues output.
			join();
			// Queue end-of-stream and drain the remaining encoded frames before stopping the codec.
			int eosIndex = codec.dequeueInputBuffer(timeoutUs);
			if (eosIndex >= 0) {
				// The end-of-stream buffer is empty and stamped just after the last frame: after
				// 50 writes it carries 50 * 20 * 1000 = 1,000,000 µs.
				codec.queueInputBuffer(eosIndex, 0, 0, frameIndex * 20 * 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				// Bounded, so a codec that never marks its last frame cannot hold the close.
				for (int i = 0; i < 20 && !endOfStream; i++) {
					// Each pass can wait up to 120 ms, so an idle codec holds close() for at most
					// about 20 * 120 ms = 2.4 s.
					drainOutput();
				}
			}
		} catch (InterruptedException e) {
			Log.e("AACAudioOutput", "InterruptedException", e);
		} finally
		{
			// Runs even when the join is interrupted, so the codec is released and the file closed
			// either way.
			codec.stop();
			codec.release();			
			codec = null;
			
			fileWriter.close();
		}
		
	}

	
	@Override
	public void run() {

        try {
            // An IllegalStateException from the codec is ignored and the loop tries again. An
            // IOException from the writer ends the loop, and only the log records it.
            while (running) {
                try {
                    drainOutput();
                } catch (IllegalStateException e) {}
            }
        } catch (IOException e) {
            Log.e("AACAudioOutput", "Failed to consume encoded frame", e);
        }
    }

	@Override
	public void write(byte[] buffer, int offset, int count) {
		// A count of zero or less skips the dequeue. If no input buffer frees up within 120 ms,
		// the data is dropped without an error.
		int inputBufferIndex = count > 0 ? codec.dequeueInputBuffer(timeoutUs) : -1;
        if (inputBufferIndex >= 0 && count > 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(buffer, offset, count);
            // The presentation time in microseconds assumes each call carries 20 ms of audio: the
            // third write (frameIndex 2) is stamped 2 * 20 * 1000 = 40,000 µs.
            codec.queueInputBuffer(inputBufferIndex, 0, count, frameIndex++ * 20 * 1000, 0);
            bytesWritten += count;
        }
		
	}

	/**
	 * Handles at most one output event per call. A frame is written and then returned to the
	 * codec, a buffer-set change refreshes the cached array, a format change is only logged, and a
	 * timeout does nothing.
	 */
	public void drainOutput() throws IOException {
		BufferInfo bufferInfo = new BufferInfo();
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        
        if (outputBufferIndex >= 0) {
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            // Position and limit frame exactly this frame's encoded bytes for the writer.
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

            writeEncoded(outputBuffer, bufferInfo);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                endOfStream = true;
            }

            // The buffer is released only after writing, because the codec may reuse it once it is
            // released.
            codec.releaseOutputBuffer(outputBufferIndex, false);
            outputBuffer.clear();
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.i("M4aAudioOutput", "Media format is " + codec.getOutputFormat().toString());
        }	
	}

	public void writeEncoded(ByteBuffer outputBuffer, BufferInfo bufferInfo) throws IOException {
		// Buffers whose size does not exceed their offset, such as the empty end-of-stream buffer,
		// are not written.
		if (bufferInfo.size -bufferInfo.offset > 0) {
			fileWriter.writeSample(trackIndex, outputBuffer, bufferInfo);
		}
	}

}

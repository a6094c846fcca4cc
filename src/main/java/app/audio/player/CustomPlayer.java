/*
 * Plays the first audio track of a file by feeding MediaExtractor samples into a MediaCodec
 * decoder on its own thread and passing the PCM output to a sink: an AudioTrack, or a WAV file
 * when outputPath is set. The order of calls is setDataSource, which reads the duration, then
 * prepare, which starts the codec, then start, which spawns the thread running run(). stop clears
 * playing and joins that thread. playing and paused are written by callers and read by the loop,
 * and positionUs is written by the loop and read by getCurrentPosition.
 */
package app.audio.player;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import app.audio.filter.GainFilter;
import app.audio.filter.SampleFilter;

@TargetApi(16)
class CustomPlayer implements PlayerEngine, Runnable {
  private MediaCodec codec;
  private long positionUs;

  private Thread thread;
  private AudioSink sink;
  private MediaExtractor extractor;
  private ByteBuffer[] inputBuffers;
  private MediaFormat format;
  private ByteBuffer[] outputBuffers;
  private String path;
  private MediaPlayer.OnCompletionListener completionListener;
  private volatile boolean playing;
  private volatile boolean paused;
  private boolean outputDone;
  /**
   * Set once end of stream is queued; the codec then gives no buffers until it is flushed.
   */
  private boolean endOfStreamQueued;

  /**
   * Both dequeue calls wait up to 120 ms, which also bounds how long the loop takes to notice a
   * stop or pause.
   */
  private final long timeoutUs = 120000L;
  /**
   * Sink that plays decoded PCM through an AudioTrack, using the outer streamType.
   */
  private class AudioTrackSink implements AudioSink {
    private MediaCodec decoder;
    private AudioTrack track;
    private int channelCount;
    private int sampleRate;

    private SampleFilter filter;

    public AudioTrackSink(MediaFormat audioFormat) {
      sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

      createTrack();
    }

    private void createTrack() {
      // Mono or stereo 16-bit streaming, following the channel count, at the minimum buffer size;
      // play() starts at once, so writes are heard as they arrive.
      int channelConfig = channelCount == 2
          ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
      track = new AudioTrack(streamType, sampleRate, channelConfig,
          AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(sampleRate,
          channelConfig, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);


      track.play();
    }

    @Override
    public void setCodec(MediaCodec audioDecoder) {
      decoder = audioDecoder;
    }

    @Override
    public int getAudioSessionId() {
      return track != null ? track.getAudioSessionId() : 0;
    }

    @Override
    public void pause() {
      if (track != null) {
        track.pause();
      }
    }

    @Override
    public void resume() {
      if (track != null) {
        track.play();
      }
    }

    /**
     * Stops and releases the codec passed in by setCodec as well as the track; the outer release
     * depends on this.
     */
    @Override
    public void release() {
      // Get rid of the decoder
      if (decoder != null) {
        decoder.stop();
        decoder.release();
        decoder = null;
      }

      // Get rid of the track
      if (track != null) {
        track.stop();
        track.release();
        track = null;
      }
    }

    @Override
    public void setFilter(SampleFilter filter) {
      this.filter = filter;
    }

    @Override
    public void write(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
      // Apply the filter, if any, before writing.
      SampleFilter audioFilter = this.filter;
      // AudioTrack.write with a ByteBuffer needs API 21, so older devices filter in place through
      // a short view of the codec buffer and copy size / 2 samples, e.g. 4096 bytes give 2048
      // shorts.
      if (Build.VERSION.SDK_INT < 21) {
        ShortBuffer shortBuffer = encodedData.asShortBuffer();
        if (audioFilter != null) {
          audioFilter.processShorts(shortBuffer);
        }
        short[] samples = new short[bufferInfo.size / 2];
        shortBuffer.get(samples);
        track.write(samples, 0, samples.length);
      } else if (audioFilter != null) {
        byte[] samples = new byte[bufferInfo.size];
        encodedData.get(samples);
        audioFilter.process(samples);
        track.write(samples, 0, samples.length);
      } else {
        // Without a filter there is no copy.
        track.write(encodedData, bufferInfo.size, AudioTrack.WRITE_BLOCKING);
      }
    }

    @Override
    public void close() {
      // TODO: Nothing here.
    }
  }

  private int streamType = AudioManager.STREAM_MUSIC;

  /**
   * Stays -1 until setDataSource has read the duration.
   */
  private int durationMs = -1;

  /**
   * Extracts the media file duration and stores it for future reference.
   */
  private void readDuration() throws IOException {
    // A throwaway MediaPlayer is used only to read the duration; the finally block releases it
    // even if prepare throws.
    MediaPlayer mediaPlayer = new MediaPlayer();
    try {
      mediaPlayer.setDataSource(path);
      mediaPlayer.prepare();
      durationMs = mediaPlayer.getDuration();
    } finally {
      mediaPlayer.release();
    }
  }

  /**
   * Null means no gain; the same instance is handed to the sink, so level changes reach it.
   */
  private GainFilter filter;

  /**
   * A value of -1 turns off the start seek in run.
   */
  private long startPositionUs = -1;
  private long endPositionUs = -1;

  /**
   * Before API 21 buffers come as arrays indexed by the dequeue index; later versions fetch each
   * buffer by index.
   */
  private void fetchBuffers() {
    if (Build.VERSION.SDK_INT < 21) {
      inputBuffers = codec.getInputBuffers();
      outputBuffers = codec.getOutputBuffers();
    }
  }

  /**
   * Returns false when no track's MIME type starts with "audio", leaving codec null.
   */
  @Override
  public boolean prepare() throws IOException {
    // Prepare the extractor
    extractor = new MediaExtractor();
    extractor.setDataSource(path);

    // Choose the first audio track
    int trackCount = extractor.getTrackCount();
    for (int i = 0; i < extractor.getTrackCount(); ++i) {
      MediaFormat format = extractor.getTrackFormat(i);
      String mime = format.getString(MediaFormat.KEY_MIME);
      if (mime.startsWith("audio")) {
        extractor.selectTrack(i);
        this.format = format;

        // Create and configure the decoder for the track format
        codec = MediaCodec.createDecoderByType(mime);
        codec.configure(format, null, null, 0);
        codec.start();

        // Correct for API < 21
        fetchBuffers();
        return true;
      }
    }

    return false;
  }

  /**
   * Fetch output data.
   */
  public void drainOutput() {
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    int outputIndex =
        codec.dequeueOutputBuffer(bufferInfo, timeoutUs);

    if (outputIndex >= 0) {
      ByteBuffer pcmData = outputBufferAt(codec, outputIndex);
      sink.write(pcmData, bufferInfo);
      codec.releaseOutputBuffer(outputIndex, false);
      if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        outputDone = true;
      }
    } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
      if (Build.VERSION.SDK_INT < 21) {
        outputBuffers = codec.getOutputBuffers();
      }
    } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
      Log.i("CustomPlayer", "Media format is " + codec.getOutputFormat().toString());
    }
  }

  @Override
  public int getAudioSessionId() {
    return sink.getAudioSessionId();
  }

  @Override
  public int getCurrentPosition() {
    // Return the last position in milliseconds
    return (int) (positionUs / 1000);
  }

  @Override
  public int getDuration() {
    return durationMs;
  }

  @Override
  public boolean isPlaying() {
    return playing && !paused;
  }

  /**
   * Throws until run() has created the sink; setting paused makes the loop sleep in 100 ms steps.
   */
  @Override
  public void pause() {
    if (sink == null) {
      throw new IllegalStateException("Uninitialized");
    }

    paused = true;
    sink.pause();
  }

  /**
   * Each run builds a new sink and flushes the codec if a previous run queued end of stream, since
   * the codec accepts no input until flushed.
   */
  @Override
  public void run() {
    // If a starting position is set, seek first
    if (startPositionUs > -1) {
      seekUs(startPositionUs);
    }

    // Choose the audio sink
    if (outputPath != null) {
      sink = new FileDecoderConsumer(format, outputPath);
    } else {
      sink = new AudioTrackSink(format);
    }

    sink.setFilter(filter);
    sink.setCodec(codec);

    // Once end of stream is queued no more input is taken, but output is drained until outputDone.
    boolean eof = false;
    if (endOfStreamQueued) {
      codec.flush();
      endOfStreamQueued = false;
    }
    outputDone = false;

    paused = false;

    // The main loop
    while (playing) {
      // Wait while paused
      if (paused) {
        try {
          Thread.sleep(100);
        } catch (Throwable throwable) {

        }

        continue;
      }

      // Obtain an input buffer index
      int inputIndex = eof ? -1 : codec.dequeueInputBuffer(timeoutUs);
      if (inputIndex >= 0) {
        // Obtain an input buffer
        ByteBuffer outBuffer = inputBufferAt(codec, inputIndex);

        // A negative size marks end of stream; that is queued to the codec and sets eof.
        final int sampleSize = extractor.readSampleData(outBuffer, 0);
        final int trackIndex;
        if (sampleSize > -1) {
          trackIndex = extractor.getSampleTrackIndex();
          // The time is read before advance() moves to the next sample.
          positionUs = extractor.getSampleTime();
          codec.queueInputBuffer(inputIndex, 0, sampleSize,
              positionUs, 0);

          extractor.advance();
        } else {
          codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
          endOfStreamQueued = true;
          eof = true;
        }
      }

      drainOutput();
      if (outputDone) {
        playing = false;
      }

      // With an end position set, playback stops once the queued input reaches it, before its
      // output is heard.
      if (endPositionUs > -1 && positionUs >= endPositionUs) {
        playing = false;
      }
    }

    sink.close();

    // The listener is called only on a natural end of stream, not after stop or an end position,
    // and gets null because there is no MediaPlayer.
    final MediaPlayer.OnCompletionListener listener = completionListener;
    if (outputDone && listener != null) {
      listener.onCompletion(null);
    }
  }

  @Override
  public void seekTo(int position) {
    // Milliseconds to microseconds, e.g. 2500 becomes 2,500,000.
    seekUs(position * 1000L);
  }

  /*
   * Seek in microseconds.
   */
  public void seekUs(long positionUs) {
    final MediaExtractor extr = extractor;
    if (extr == null) {
      throw new IllegalStateException("Media Extractor is null");
    }

    // The extractor jumps to the nearest sync sample, so positionUs becomes that sample's time,
    // not the requested one.
    extr.seekTo(positionUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

    this.positionUs = extr.getSampleTime();
  }

  /**
   * Spawns a new thread when none is alive, resumes when paused, and otherwise does nothing.
   */
  @Override
  public void start() {
    if (this.thread == null || !thread.isAlive()) {
      thread = new Thread(this);
      // Set before the thread runs, so a stop that follows at once is not overwritten.
      playing = true;
      thread.start();
    } else if (paused) {
      paused = false;
      sink.resume();
    }
  }

  @Override
  public void stop() {
    // join makes stop return only after the loop has exited and closed the sink; an interrupt
    // during the wait is restored on the thread.
    playing = false;

    Thread thread = this.thread;
    if (thread != null && thread.isAlive()) {
      try {
        thread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public void release() {
    if (extractor != null) {
      extractor.release();
    }

    // The sink already stops and releases the codec; the codec is released directly only when no
    // sink exists yet.
    if (sink != null) {
      sink.release();
    } else if (codec != null) {
      codec.release();
    }

    extractor = null;
    sink = null;
  }

  @Override
  public void reset() {
    // TODO: Not implemented
  }

  @Override
  public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
    synchronized (this) {
      completionListener = onCompletionListener;
    }
  }

  @Override
  public void setGainLevel(int db) {
    // Zero or negative levels remove the filter, so gain never attenuates; otherwise the filter is
    // reused, e.g. 6 dB gives a factor of 2^(6 / 6.014), about 1.998.
    if (db < 1) {
      filter = null;
    } else if (filter == null) {
      filter = new GainFilter(db, 16);
    } else {
      filter.setLevel(db);
    }

    if (sink != null) {
      sink.setFilter(filter);
    }
  }

  @Override
  public void setDataSource(String path) throws IOException {
    // Must come before prepare, which opens the extractor on this path.
    this.path = path;
    readDuration();
  }

  /**
   * When set, run writes decoded audio to this WAV path instead of playing it.
   */
  private String outputPath;

  @TargetApi(21)
  private ByteBuffer outputBufferAt(MediaCodec codec, int index) {
    if (Build.VERSION.SDK_INT < 21) {
      return outputBuffers[index];
    } else {
      return codec.getOutputBuffer(index);
    }
  }

  @TargetApi(21)
  private ByteBuffer inputBufferAt(MediaCodec codec, int index) {
    if (Build.VERSION.SDK_INT < 21) {
      return inputBuffers[index];
    } else {
      return codec.getInputBuffer(index);
    }
  }

  @Override
  public boolean isCustomDecoder() {
    return true;
  }
}

/*
 * An audio sink that writes decoded PCM to a WAV file through WavAudioOutput, applying the filter
 * first when one is set. The bit depth comes from the format's PCM encoding, defaulting to 16, and
 * sample rate and channel count come from the format, all before the file is opened in the
 * constructor. pause and resume do nothing, and the session id is 0 because no AudioTrack exists.
 */
package app.audio.player;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import app.audio.filter.SampleFilter;
import app.audio.recording.recorder.AudioOutput;
import app.audio.recording.recorder.WavAudioOutput;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Writes the decoder output to a file.
 */
@TargetApi(16)
public class FileDecoderConsumer implements AudioSink {
  private String path;
  private MediaCodec codec;
  private SampleFilter filter;
  private AudioOutput output;

  private int sampleRate;
  private int channelCount;
  private int pcmEncoding;
  private short bitDepth;

  /**
   * Constructor.
   */
  public FileDecoderConsumer(MediaFormat audioFormat, String path) {
    this.path = path;
    sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

    // E.g. ENCODING_PCM_FLOAT gives 32 bits; an unknown encoding or a missing key gives 16.
    if (audioFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
      pcmEncoding = audioFormat.getInteger(MediaFormat.KEY_PCM_ENCODING);
      switch (pcmEncoding) {
        case (AudioFormat.ENCODING_PCM_8BIT):
          bitDepth = 8;
          break;
        case (AudioFormat.ENCODING_PCM_16BIT):
          bitDepth = 16;
          break;
        case (AudioFormat.ENCODING_PCM_FLOAT):
          bitDepth = 32;
          break;
        default:
          bitDepth = 16;
      }
    } else {
      pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
      bitDepth = 16;
    }

    openWriter();
  }

  private void openWriter() {
    output = new WavAudioOutput(sampleRate, bitDepth, 4,
        (short) channelCount);

    try {
      // An open failure is only logged, and the constructor still returns.
      output.open(path, false);
    } catch (IOException e) {
      Log.e("FileDecoderConsumer", "Failed to open wav", e);
    }
  }

  @Override
  public int getAudioSessionId() {
    return 0;
  }

  @Override
  public void pause() {
    // TODO: Not implemented
  }

  @Override
  public void resume() {
    // TODO: Not implemented
  }

  @Override
  public void setFilter(SampleFilter sampleFilter) {
    filter = sampleFilter;
  }

  @Override
  public void setCodec(MediaCodec audioDecoder) {
    codec = audioDecoder;
  }

  @Override
  public void write(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
    SampleFilter audioFilter = this.filter;
    // processShorts changes the codec buffer in place through the shared view, so the bytes read
    // from encodedData afterwards already carry the filter's effect.
    if (Build.VERSION.SDK_INT < 21) {
      ShortBuffer shortBuffer = encodedData.asShortBuffer();
      if (audioFilter != null) {
        audioFilter.processShorts(shortBuffer);
      }

      short[] samples = new short[bufferInfo.size / 2];
      shortBuffer.get(samples);

      try {
        byte[] bytes = new byte[bufferInfo.size];
        encodedData.get(bytes);
        output.write(bytes, 0, bytes.length);
      } catch (IOException e) {
        Log.e("FileDecoderConsumer", "Failed to write sample", e);
      }
    } else {
      // From API 21 the bytes are copied first and only the copy is filtered.
      byte[] samples = new byte[bufferInfo.size];
      encodedData.get(samples);

      if (audioFilter != null) {
        audioFilter.process(samples);
      }

      try {
        output.write(samples, 0, samples.length);
      } catch (IOException e) {
        Log.e("FileDecoderConsumer", "Failed to write sample", e);
      }
    }
  }

  @Override
  public void close() {
    // Errors are logged and output is kept.
    try {
      output.close();
    } catch (IOException e) {
      Log.e("FileDecoderConsumer", "Failed to close wav", e);
    }
  }

  @Override
  public void release() {
    // Close errors are ignored here, and output is set to null only when the close succeeds.
    if (output != null) {
      try {
        output.close();
        output = null;
      } catch (IOException e) {

      }
    }
  }
}

/*
 * A common interface for player wrappers, letting callers drive the MediaPlayer wrapper and the
 * custom decoder alike, while isCustomDecoder tells them apart; both implementations treat a seek
 * position as milliseconds.
 */
package app.audio.player;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Interface for audio player wrappers.
 */
public interface PlayerEngine {
  int getAudioSessionId();

  int getCurrentPosition();

  int getDuration();

  boolean isPlaying();

  void pause();

  boolean prepare() throws IOException;

  void release();

  void reset();

  void seekTo(int position);

  void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener);

  void setGainLevel(int gain);

  void setDataSource(String dataSource) throws IOException;

  void start();

  void stop();

  boolean isCustomDecoder();
}

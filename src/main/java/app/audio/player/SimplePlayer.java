/*
 * Delegates each call to a MediaPlayer created in the constructor. For paths ending in "aac",
 * start and seekTo never go below 20 ms. setDataSource must run before seekTo or start, since both
 * read path, and gain levels are ignored.
 */
package app.audio.player;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wrap the MediaPlayer class.
 */
class SimplePlayer implements PlayerEngine {
  private MediaPlayer player;
  private String path;

  /**
   *Constructor.
   */
  public SimplePlayer() {
    player = new MediaPlayer();
  }

  /**
   * Prepares the player.
   */
  @Override
  public boolean prepare() throws IOException {
    // Always returns true; failures surface only as exceptions from MediaPlayer.
    player.prepare();
    return true;
  }

  @Override
  public void setDataSource(String path) throws IOException {
    this.path = path;
    player.setDataSource(path);
  }

  @Override
  public int getAudioSessionId() {
    return player.getAudioSessionId();
  }

  @Override
  public int getCurrentPosition() {
    return player.getCurrentPosition();
  }

  @Override
  public int getDuration() {
    return player.getDuration();
  }

  @Override
  public boolean isPlaying() {
    return player.isPlaying();
  }

  @Override
  public void pause() {
    player.pause();
  }

  @Override
  public void reset() {
    player.reset();
  }

  @Override
  public void seekTo(int millis) {
    if (path.endsWith("aac")) {
      // E.g. seekTo(5) on "a.aac" seeks to 20, while seekTo(100) seeks to 100.
      player.seekTo((millis < 20) ? 20 : millis);
    } else {
      player.seekTo(millis);
    }
  }

  @Override
  public void start() {
    if (path.endsWith("aac")) {
      // Playback starting below 20 ms first seeks to 20.
      if (player.getCurrentPosition() < 20) {
        player.seekTo(20);
      }
    }

    player.start();
  }

  @Override
  public void stop() {
    player.stop();
  }

  @Override
  public void release() {
    player.release();
  }

  @Override
  public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
    player.setOnCompletionListener(onCompletionListener);
  }

  @Override
  public void setGainLevel(int db) {
    // TODO: Not supported
  }

  @Override
  public boolean isCustomDecoder() {
    return false;
  }
}

package app.audio.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Factory to create PlayerEngine instances.
 */
public class PlayerFactory {
  private Context context;

  /**
   * Constructor.
   */
  public PlayerFactory(Context context) {
    this.context = context;
  }

  private String getPlayerImplName() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // Any stored value other than "player-custom" gives a SimplePlayer.
    return preferences.getString("audio-player-impl", "player-simple");
  }

  /**
   * Create a player based on the preferences.
   *
   * @return PlayerEngine instance.
   */
  public PlayerEngine createPlayer() {

    String player = getPlayerImplName();

    switch (player) {
      case "player-custom":
        // CustomPlayer needs API 16 for MediaCodec, so older devices fall back to SimplePlayer.
        if (Build.VERSION.SDK_INT >= 16) {
          return new CustomPlayer();
        }
        return new SimplePlayer();
      default:
        return new SimplePlayer();
    }
  }

  /**
   * Create audio engine.
   * @param name Name of the engine to create.
   */
  @TargetApi(16)
  public PlayerEngine createPlayer(String name) {
    switch (name) {
      case "player-custom":
        if (Build.VERSION.SDK_INT >= 16) {
          return new CustomPlayer();
        }
        return new SimplePlayer();
      default:
        return new SimplePlayer();
    }
  }
}

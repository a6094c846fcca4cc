package com.prilavio.toolrecordercallcore.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.solsalia.audioservice.MediaService;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdvancedPlayerActivityTest.SessionShadow.class,
    AdvancedPlayerActivityTest.ControllerShadow.class})
public class AdvancedPlayerActivityTest {

  /**
   * As on a device, a media controller reads the metadata its session was given (Robolectric's
   * controller keeps its own).
   */
  @Implements(MediaSession.class)
  public static class SessionShadow extends ShadowMediaSession {
    static final Map<MediaSession.Token, MediaMetadata> METADATA = new HashMap<>();
    static MediaSession latest;
    @RealObject MediaSession session;

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
      latest = session;
      METADATA.put(session.getSessionToken(), metadata);
    }
  }

  @Implements(MediaController.class)
  public static class ControllerShadow extends ShadowMediaController {
    @RealObject MediaController controller;

    @Implementation
    @Override
    protected MediaMetadata getMetadata() {
      return SessionShadow.METADATA.get(controller.getSessionToken());
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();

  /** Waits for the service's executor, then runs what it posted to the main thread. */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
    Thread.sleep(50);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(condition.getAsBoolean());
  }

  /** The service start with the given action that the app asked for. */
  private Intent nextStartedService(String action) {
    Intent start = shadowOf(app).getNextStartedService();
    while (start != null && !action.equals(start.getAction())) {
      start = shadowOf(app).getNextStartedService();
    }
    return start;
  }

  @Test
  public void playsInTheBackgroundThroughMediaService() throws Exception {
    SettingsUtil.writeStringPref(app, "audio-player-impl", "player-simple");
    File file = new File(Environment.getExternalStorageDirectory(), "CallRecordings/call.m4a");
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
        new ShadowMediaPlayer.MediaInfo(60000, 0));
    MediaPlayer[] players = new MediaPlayer[1];
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0] = player);
    // Android hands the bound service's binder to the screen's connection.
    ServiceController<MediaService> serviceController = Robolectric.buildService(MediaService.class).create();
    MediaService service = serviceController.get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
        service.onBind(new Intent(app, MediaService.class)));

    // Started with the extras the app's launcher puts (the edition check that chooses it stays off).
    Intent intent = SettingsUtil.putPlayerExtras(app, new Intent(app, AdvancedPlayerActivity.class),
        "Alice", 7, "", file.getPath(), 0, 1);
    ActivityController<AdvancedPlayerActivity> controller =
        Robolectric.buildActivity(AdvancedPlayerActivity.class, intent).setup();
    AdvancedPlayerActivity activity = controller.get();

    // The service plays it, with a media session and a playback notification; the screen follows.
    await(service::isPlaying);
    await(() -> activity.seekBar.getMax() == 60000);
    assertEquals(activity.pauseIconRes, shadowOf(activity.playButton.getDrawable()).getCreatedFromResId());
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Alice", shadowOf(notification).getContentTitle().toString());

    // Pause and play with the button.
    activity.playButton.performClick();
    await(() -> !service.isPlaying());
    assertEquals(activity.playIconRes, shadowOf(activity.playButton.getDrawable()).getCreatedFromResId());
    activity.playButton.performClick();
    await(service::isPlaying);

    // Dragging the seek bar moves playback there; the progress follows.
    activity.seekBar.setProgress(30000);
    activity.onStopTrackingTouch(activity.seekBar);
    await(() -> players[0].getCurrentPosition() >= 30000);
    await(() -> activity.seekBar.getProgress() >= 30000);

    // The notification's pause button is a media button: the receiver hands it to the service,
    // which hands it to its session. Robolectric has no system media service to carry it on, so it
    // reaches the session the way that service delivers it.
    Notification playing = shadowOf(service).getLastForegroundNotification();
    Intent button = shadowOf(playing.actions[0].actionIntent).getSavedIntent();
    app.sendBroadcast(button);
    shadowOf(Looper.getMainLooper()).idle();
    Intent forwarded = nextStartedService(Intent.ACTION_MEDIA_BUTTON);
    assertEquals(MediaService.class.getName(), forwarded.getComponent().getClassName());
    serviceController.withIntent(forwarded).startCommand(0, 2);
    ReflectionHelpers.callInstanceMethod(SessionShadow.latest, "dispatchMediaButton",
        ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo(
            app.getPackageName(), Process.myPid(), Process.myUid())),
        ClassParameter.from(Intent.class, button));
    await(() -> !service.isPlaying());
    activity.playButton.performClick();
    await(service::isPlaying);

    // Tapping the notification brings the screen back without restarting the track.
    Intent back = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(AdvancedPlayerActivity.class.getName(), back.getComponent().getClassName());
    assertTrue(back.getBooleanExtra("continue", false));

    // Leaving the screen keeps playing: the background check keeps the service in the foreground.
    // The screen stays bound to the service until it stops.
    controller.pause();
    assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
    Intent check = nextStartedService("recorderservice.background_check");
    assertNotNull(check);
    serviceController.withIntent(check).startCommand(0, 1);
    await(service::isPlaying);
    assertFalse(shadowOf(service).isForegroundStopped());

    // Headphones unplugged pause it.
    app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    await(() -> !service.isPlaying());
    controller.stop().destroy();
    serviceController.destroy();
  }
}

/*
 * Runs as a bound and started media browser service that plays tracks and records calls. Public
 * entry points check whether recording is active and then queue a task on a scheduled executor
 * with one worker thread, so player and recorder work runs off the caller's thread in submission
 * order. Those tasks call back into updatePlaybackState, which derives a state code, updates the
 * media session and moves the service in or out of the foreground with a playback or recording
 * notification. Call start and stop intents arriving in onStartCommand drive the recording side
 * and the floating record button. onCreate must run before any task is queued, because it creates
 * the executor, player, recorder and session.
 */
package com.solsalia.audioservice;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.solsalia.audioservice.api.AudioSource;
import com.solsalia.audioservice.api.AudioTrack2;
import com.solsalia.audioservice.api.Exporter;
import com.solsalia.audioservice.api.PlaybackListener;
import com.solsalia.audioservice.api.Tagged;
import com.solsalia.audioservice.api.TrackInfo;
import com.solsalia.audioservice.api.TrackMetadata;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Service for playback and recording of audio.
 */
public class MediaService extends MediaBrowserServiceCompat implements ControllerProvider,
        MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Maps an output-format code to a file suffix: 1 gives "amr", 2 "aac" and 3 "m4a", while 0 and
     * any other code, such as 7 or -1, give "wav".
     */
    public static String getFileExtension(int outputFormat) {
        String suffix = "wav";
        switch (outputFormat) {
            // The default label sits on the same branch as case 0, so unknown codes fall through
            // to "wav".
            default:
            case 0:
                suffix = "wav";
                break;

            case 1:
                suffix = "amr";
                break;

            case 2:
                suffix = "aac";
                break;

            case 3:
                suffix = "m4a";
                break;
        }
        return suffix;
    }

    /**
     * Class instantiated reflectively by createPlaybackHandler; while it is null, no handler is
     * created and playerHandler stays null.
     */
    private static Class<Tagged> handlerClass;
    /**
     * Exporter implementation that createEngine instantiates once per service instance; it
     * defaults to RecordingExporter.
     */
    private static Class<? extends Exporter> engineClass = RecordingExporter.class;

    /**
     * Mode selector read by isPlayerMode and isRecorderMode; the starting value STATE_NONE (0)
     * enables both the player and the recorder in onCreate.
     */
    protected int playbackState = PlaybackStateCompat.STATE_NONE;
    AudioRecorder2 recorder;
    AudioPlayer player;

    /**
     * Cached builder that getRecordNotification reuses, so the recording channel, large icon and
     * launch intent are set up only once.
     */
    protected NotificationCompat.Builder recordNotification;
    private final IBinder binder = new LocalBinder();
    /**
     * Tracks whether startForeground is in effect, so enterForeground and the background check
     * don't start it twice; every stopForeground path here clears it.
     */
    private boolean foreground = false;
    /**
     * Set between the call-started and call-stopped intents; while set, a stopped state keeps the
     * service in the foreground and showRecordButton may show the overlay.
     */
    private boolean inCall = false;
    /**
     * Last code computed by updatePlaybackState: 1 while recording, otherwise the player's own
     * code, or 0 when there is no player; it is reported to progressListener.
     */
    private int lastState = PlaybackStateCompat.STATE_NONE;

    private Handler uiHandler;
    private ScheduledExecutorService executor;
    /**
     * Handle of the most recently scheduled progress update, cancelled when the state becomes 0.
     */
    private ScheduledFuture<?> progressFuture;
    private PlaybackListener progressListener;
    private RecordOverlay recordOverlay;
    private Exporter engine;

    private Tagged playerHandler;
    /**
     * One shared runnable that the progress loop reschedules every 100 ms through syncPlayerState.
     */
    private Runnable progressTask = new ProgressUpdateTask(this);
    /**
     * Registered for ACTION_AUDIO_BECOMING_NOISY in registerNoisyReceiver and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver noisyReceiver = new MediaButtonReceiver2(this);
    private MediaSessionCompat mediaSession;
    private MediaSessionCompat.Callback sessionCallback = new SessionCallback(this);
    /**
     * Call details from the latest call-started intent, handed out by getController.
     */
    private AudioSource callInfo;

    /**
     * Copies the player's icon, title, subtitle and duration into the session metadata;
     * buildNotification reads this metadata back through the session controller, so it must run
     * before a playing notification is built.
     */
    private void updateMetadata() {
        Bitmap icon = player.getIcon();
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon);
        metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, player.getTitle());
        metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, player.getSubtitle());
        metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getPosition().getDuration());
        MediaMetadataCompat build = metadata.build();
        mediaSession.setMetadata(build);
    }

    /**
     * Puts the service in the foreground with the paused notification under id 1; unlike
     * startPlayForeground it does not refresh the metadata first, so the notification shows what
     * the session last held.
     */
    private void startPauseForeground() {
        NotificationCompat.Builder builder = buildNotification(PlaybackStateCompat.STATE_PAUSED);
        if (builder == null) {
            return;
        }
        // Display the notification and place the service in the foreground
        startForeground(1, builder.build());
        foreground = true;
    }

    private void startPlayForeground() {
        updateMetadata();
        // 4 is the code that buildNotification's switch treats as playing, which gives Pause and
        // Stop actions.
        NotificationCompat.Builder builder = buildNotification(4);
        if (builder == null) {
            return;
        }
        // Display the notification and place the service in the foreground
        startForeground(1, builder.build());
        foreground = true;
    }

    /**
     * Posts through the notification manager rather than startForeground, using the same id 1 so
     * it replaces the playback notification, and marks the service as out of the foreground.
     */
    private void showStoppedNotification() {
        NotificationCompat.Builder builder = buildNotification(PlaybackStateCompat.STATE_STOPPED);
        if (builder == null) {
            return;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        manager.notify(1, builder.build());
        foreground = false;
    }

    /**
     * Starts playback of a given track
     *
     * @param source Track to play
     */
    public void playSource(final TrackMetadata source) {
        // Playback requests are dropped while recording; the queued task checks again on the
        // worker thread, since recording may start in between.
        if (isRecordingActive()) {
            return;
        }
        // A zero delay still queues the task behind any work already waiting for the single worker
        // thread.
        executor.schedule(new StartRecordingTask(this, source), 0, TimeUnit.MILLISECONDS);
    }

    void pauseOnTransientLoss() {
        if (isRecordingActive()) {
            return;
        }
        // Reached from onAudioFocusChange on a transient loss; PauseTask re-checks recording
        // before pausing.
        executor.schedule(new PauseTask(this), 0, TimeUnit.MILLISECONDS);
    }

    public void resumePlayback() {
        if (isRecordingActive()) {
            return;
        }
        executor.schedule(new ResumePlaybackTask(this), 0, TimeUnit.MILLISECONDS);
    }

    void stopCallRecording() {
        // If the recorder is running, ReleaseTask stops it on the worker thread; otherwise the
        // service leaves the foreground at once and removes its notification.
        if (recorder.isRecording()) {
            executor.schedule(new ReleaseTask(this), 0, TimeUnit.MILLISECONDS);
        } else {
            stopForegroundKeep(true);
        }
    }

    void scheduleServiceTask() {
        executor.schedule(new ServiceTask(this), 0, TimeUnit.MILLISECONDS);
    }

    void scheduleProgressUpdate() {
        // Only the newest future is stored, so the cancel in updatePlaybackState reaches the
        // latest step; syncPlayerState reschedules this 100 ms step while the player stays active,
        // forming the progress loop.
        progressFuture = executor.schedule(progressTask, 100, TimeUnit.MILLISECONDS);
    }

    void scheduleBackgroundCheck() {
        // StateUpdateTask simply calls updatePlaybackState on the worker thread.
        executor.schedule(new StateUpdateTask(this), 0, TimeUnit.MILLISECONDS);
    }

    public void togglePlayback(final TrackMetadata source) {
        if (isRecordingActive()) {
            return;
        }
        // PlayTask pauses a playing player, resumes a paused one, or prepares this source.
        executor.schedule(new PlayTask(this, source), 0, TimeUnit.MILLISECONDS);
    }

    boolean isRecordingActive() {
        // False when the recorder was never created, as in player-only mode.
        return recorder != null && recorder.isRecording();
    }

    void enterForeground() {
        // While recording, the foreground is dropped first so the startForeground below always
        // runs with the recording notification (id 234), even if a playback notification held the
        // foreground; without recording, an existing foreground is left as it is.
        if (isRecordingActive()) {
            stopForegroundState();
        }
        if (!foreground) {
            // The notification text and icon follow the current recording state: "Recording" or
            // "Ready to record".
            startForeground(234, getRecordNotification(isRecordingActive()).build());
            foreground = true;
        }
    }

    public void start() {
        // Starting the service on itself keeps it running after clients unbind; on Android O and
        // later startForegroundService obliges the service to call startForeground soon, which the
        // tasks do through enterForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, MediaService.class));
        } else {
            startService(new Intent(this, MediaService.class));
        }
    }

    void stopForegroundState() {
        stopForeground(true);
        foreground = false;
    }

    boolean requestFocus() {
        AudioManager audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus changes after this request arrive in onAudioFocusChange, since this service is
        // passed as the listener.
        int result = audioMgr.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        // True only when focus is granted; the callers then do nothing.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void updatePlaybackState() {
        // The previous code is kept to tell whether the service is leaving a playing or paused
        // state (3 or 4).
        int previousState = lastState;
        if (recorder != null && recorder.isRecording()) {
            // Recording
            lastState = 1;
        } else if (player != null) {
            // Example: a player reporting 3 activates the session, sets STATE_PLAYING and shows
            // the playing notification; 4 sets STATE_PAUSED; 0 stops.
            lastState = player.getPlaybackState();
        } else {
            lastState = 0;
        }
        switch (lastState) {
            case 0:
                setPlaybackStateCode(PlaybackStateCompat.STATE_STOPPED);
                // During a call the foreground is kept so the recording notification stays up.
                if (!inCall) {
                    // Coming from 3 or 4 this passes false, leaving the notification shown until
                    // showStoppedNotification replaces it; from any other code it passes true and
                    // the notification is removed.
                    stopForegroundKeep(!isRecordingState(previousState));
                }
                if (progressFuture != null && !progressFuture.isCancelled()
                        && !progressFuture.isDone()) {
                    // Cancels only a pending step; false lets a step that is already running
                    // finish.
                    progressFuture.cancel(false);
                }
                if (isRecordingState(previousState)) {
                    showStoppedNotification();
                }
                break;

            case 3:
                mediaSession.setActive(true);
                setPlaybackStateCode(PlaybackStateCompat.STATE_PLAYING);
                startPlayForeground();
                break;

            case 4:
                setPlaybackStateCode(PlaybackStateCompat.STATE_PAUSED);
                startPauseForeground();
                break;

            default:
                enterForeground();
                break;
        }
        if (recordOverlay != null) {
            // The overlay icon mirrors whether recording is active after every update.
            recordOverlay.updateOverlayIcon(isRecordingActive());
        }
        // Listeners receive the new lastState after every recomputation.
        notifySessionChanged();
    }

    public boolean isPlayerReady() {
        // True when the player is paused; PlayTask then resumes it instead of preparing the track
        // again.
        return (player != null && player.isPaused());
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void release() {
        // A stop is queued only for an active player, and StopTask checks this again on the worker
        // thread.
        if (!isPlayerPlaying()) {
            return;
        }
        executor.schedule(new StopTask(this), 0, TimeUnit.MILLISECONDS);
    }

    public void notifyCallEnded() {
        if (recordOverlay != null) {
            recordOverlay.hideOverlay();
        }
    }

    public void syncPlayerState() {
        // Each pass reports the current track to a ready listener and schedules the next pass, so
        // the loop ends on the first pass that finds the player inactive.
        if (player != null) {
            if (player.isActive()) {
                try {
                    AudioTrack2 track = player.getPosition();
                    if (progressListener != null && progressListener.isReady()) {
                        progressListener.onTrackChanged(track);
                    }
                    scheduleProgressUpdate();
                } catch (IllegalStateException e) {
                    Log.e("MediaService", "Playback is no more!!");
                }
            }
        }
    }

    /**
     * Handles AudioFocus change events
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus events are ignored unless the player is active; a permanent loss stops playback, a
        // transient loss pauses it, and gain or ducking leave playback unchanged.
        if (player != null) {
            if (player.isActive()) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:
                        release();
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        pauseOnTransientLoss();
                        break;
                }
            }
        }
    }

    /**
     * Returns the LocalBinder, through which same-process clients reach this instance via
     * getService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * When the player reports the end of the media, the state is recomputed from the player.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("MediaService", "onCompletion");
        updatePlaybackState();
    }

    /**
     * The executor is created first; the engine comes before the recorder because the recorder
     * takes it as its stop listener. The player and recorder exist only in their modes, and the
     * media session and noisy receiver only in player mode.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // An existing executor is kept rather than replaced.
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(1);
        }
        createEngine();
        createPlaybackHandler();
        if (isRecorderMode()) {
            if (recorder == null) {
                recorder = new AudioRecorder2(this);
                recorder.setStopListener(engine);
            }
            recorder.setListener(this);
        }

        if (isPlayerMode()) {
            if (player == null) {
                player = new AudioPlayer(this);
                player.setStateListener(playerHandler);
            }
            player.setOnCompletionListener(this);
        }
        // Bound to the looper of the thread running onCreate, which for a service is the main
        // thread.
        uiHandler = new MessageHandler(this, Looper.myLooper());
        if (isPlayerMode()) {
            setupMediaSession();
            registerNoisyReceiver();
        }
    }

    /**
     * Shutting down the executor and waiting up to 5 seconds lets queued tasks finish before the
     * engine is destroyed and the session they use is released.
     */
    @Override
    public void onDestroy() {
        stopForegroundState();
        foreground = false;
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e("MediaService", "Failed to wait for termination", e);
        }
        if (engine != null) {
            engine.destroy();
        }
        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mAudioManager.abandonAudioFocus(this);
        unregisterReceiver(noisyReceiver);
        mediaSession.release();
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        manager.cancel(1);
        super.onDestroy();
    }

    /**
     * With no intent or no action, the service enters the foreground unless the player is active
     * or paused, and queues a state update. Call-started prepares the overlay, stores the call,
     * enters the foreground when needed and may begin recording. Call-stopped clears the call
     * flag, hides the overlay and stops recording. Background-check re-enters the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            if (!isPlayerPlaying() && !isPlayerReady()) {
                enterForeground();
                scheduleBackgroundCheck();
            }
        } else {
            final String action = intent.getAction();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (action.equals("recorderservice.call.started")) {
                // On Android M and later this creates the overlay holder that showRecordButton
                // needs later; below M it returns null and recordOverlay stays null, so no button
                // appears.
                getOverlay();
                callInfo = (AudioSource) intent.getSerializableExtra("call");
                inCall = true;
                // The engine's result is used as the recording file; a null or empty value skips
                // recording.
                String file = engine.encodeFile(callInfo);
                boolean started = preferences.getBoolean("record_button", false);
                // On O and later the service was started through startForegroundService, so it
                // always enters the foreground here.
                if (started || preferences.getBoolean("record_calls", false)
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    enterForeground();
                }
                boolean record_calls = preferences.getBoolean("record_calls", false);
                if (record_calls) {
                    if (file != null && file.length() > 0) {
                        TrackInfo track = recorder.createSource(file, callInfo);
                        playCall(track);
                    }
                }
                if (preferences.getBoolean("record_button", false)) {
                    showRecordButton();
                }
                updatePlaybackState();
            } else if (action.equals("recorderservice.call.stoped")) {
                inCall = false;
                // Stop recording engine
                notifyCallEnded();
                stopCallRecording();
            } else if (action.equals("recorderservice.background_check")) {
                // Same effect as enterForeground, except that a foreground already in effect is
                // not restarted while recording.
                if (!foreground) {
                    startForeground(234, getRecordNotification(
                            isRecordingActive()).build());
                    foreground = true;
                }
                scheduleBackgroundCheck();
            }
        }
        // Every intent, including null, goes to handleIntent, which acts only on media-button
        // intents and otherwise does nothing.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * The argument goes straight to stopForeground(boolean), where true removes the notification
     * and false leaves it shown.
     */
    void stopForegroundKeep(boolean keep) {
        stopForeground(keep);
        foreground = false;
    }

    /**
     * Called on every playback notification build on O and later; creating a channel whose id
     * already exists adds no duplicate.
     */
    private void createPlayChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        String id = "MediaChannel";
        CharSequence name = "Media playback";
        String description = "Media playback controls";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    /**
     * Recording counterpart of createPlayChannel, registering the "RecordChannel" id that
     * buildRecordNotificationChannel uses.
     */
    private void createRecordChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        String id = "RecordChannel";
        CharSequence name = "Recording Audio";
        String description = "Recording Audio in the foreground";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    NotificationCompat.Builder buildRecordNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createRecordChannel();
        }
        // The channel id must match the one registered in createRecordChannel for the notification
        // to show on O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "RecordChannel");
        builder.setContentText("Recording");
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                getApplicationInfo().icon));
        builder.setSmallIcon(DrawableIds.ic_overlay_recording);
        Intent intent = getPackageManager()
                .getLaunchIntentForPackage(getApplicationInfo().packageName);
        // Tapping the notification opens the app's launch activity when the package has one;
        // otherwise no content intent is set.
        if (intent != null) {
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pi);
        }
        return builder;
    }

    /**
     * Reads title, subtitle and icon from the session metadata that updateMetadata stored. Actions
     * depend on the state: stopped gives Play; paused gives Play and Stop; 4 gives Pause and Stop;
     * any other code adds none.
     */
    private NotificationCompat.Builder buildNotification(int state) {
        MediaMetadataCompat controller = mediaSession.getController().getMetadata();
        MediaDescriptionCompat description = null;
        if (controller != null) {
            description = controller.getDescription();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createPlayChannel();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MediaChannel");
        builder.setContentTitle(description.getTitle())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(player.getContentIntent())
                .setContentText(description.getSubtitle())
                .setDeleteIntent(
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(DrawableIds.ic_play_arrow_black_48dp);

        switch (state) {
            case PlaybackStateCompat.STATE_STOPPED:
                builder.addAction(new NotificationCompat.Action(DrawableIds.ic_play_arrow_black_48dp, "Play",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                                PlaybackStateCompat.ACTION_PLAY_PAUSE)));
                break;

            case PlaybackStateCompat.STATE_PAUSED:
                builder.addAction(new NotificationCompat.Action(DrawableIds.ic_play_arrow_black_48dp, "Play",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                                PlaybackStateCompat.ACTION_PLAY_PAUSE)));
                builder.addAction(new NotificationCompat.Action(DrawableIds.ic_stop_black_48dp, "stop",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                                PlaybackStateCompat.ACTION_STOP)));
                break;

            case 4:
                // Playing
                builder.addAction(new NotificationCompat.Action(DrawableIds.ic_pause_black_48dp, "Pause",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                                PlaybackStateCompat.ACTION_PLAY_PAUSE)));
                builder.addAction(new NotificationCompat.Action(DrawableIds.ic_stop_black_48dp, "stop",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                                PlaybackStateCompat.ACTION_STOP)));
                break;
        }

        // Media style linked to the session
        android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle =
                new android.support.v4.media.app.NotificationCompat.MediaStyle();
        mediaStyle.setMediaSession(mediaSession.getSessionToken());
        // Shows only first two buttons in collapsed mode: play/pause and stop
        if (state == PlaybackStateCompat.STATE_STOPPED) {
            mediaStyle.setShowActionsInCompactView(0);
        } else {
            mediaStyle.setShowActionsInCompactView(0, 1);
        }
        builder.setStyle(mediaStyle);
        return builder;
    }

    /**
     * Builds the recording notification once, then updates text and icon on the same shared
     * builder each call; callers receive that shared object.
     */
    protected NotificationCompat.Builder getRecordNotification(boolean start) {
        if (recordNotification == null) {
            recordNotification = buildRecordNotificationChannel();
        }
        recordNotification.setContentText(start ? "Recording" : "Ready to record");
        recordNotification.setSmallIcon(start ? DrawableIds.ic_overlay_recording
                : DrawableIds.ic_overlay_not_recording);
        return recordNotification;
    }

    private void setPlaybackStateCode(int state) {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        // The playing state advertises Pause, every other state advertises Play, and both offer
        // play/pause and stop.
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_STOP);
        } else {
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_STOP);
        }
        // Set the state
        stateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Constructs the handler through its no-argument constructor; any failure is logged and
     * playerHandler stays null.
     */
    private void createPlaybackHandler() {
        if (handlerClass != null) {
            try {
                playerHandler = handlerClass.newInstance();
            } catch (Exception e) {
                Log.e("MediaService", "Failed to create handler", e);
            }
        }
    }

    /**
     * Transport events reach sessionCallback, and media buttons are routed to MediaButtonReceiver.
     * Publishing the token with setSessionToken lets browser clients connect to this session, and
     * the session becomes active immediately.
     */
    private void setupMediaSession() {
        // Start a new MediaSession
        ComponentName mReceiver = new ComponentName(getApplicationContext(),
                MediaButtonReceiver.class);

        mediaSession = new MediaSessionCompat(getApplicationContext(), "Tag", mReceiver, null);
        mediaSession.setCallback(sessionCallback);

        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setClass(getApplicationContext(), MediaButtonReceiver.class);
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        mediaSession.setMediaButtonReceiver(mbrIntent);
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setActive(true);
    }

    private void registerNoisyReceiver() {
        // Handles headphones coming unplugged
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The receiver is unregistered in onDestroy.
        registerReceiver(noisyReceiver, filter);
    }

    /**
     * True for 3 and 4, the codes that updatePlaybackState handles as playing and paused.
     */
    private boolean isRecordingState(int state) {
        return state == 3 || state == 4;
    }

    /**
     * Instantiates and attaches the engine; on any failure the error is logged and the engine
     * stays null.
     */
    private void createEngine() {
        if (engineClass != null) {
            try {
                engine = engineClass.newInstance();
                engine.attach(this);
            } catch (Exception e) {
                Log.e("MediaService", "Failed to create handler", e);
            }
        }
    }

    private boolean isPlayerMode() {
        // With playbackState 2 only the player is set up, with 1 only the recorder, and with 0
        // both.
        return (playbackState == 2 || playbackState == 0);
    }

    private boolean isRecorderMode() {
        return (playbackState == 1 || playbackState == 0);
    }

    private void notifySessionChanged() {
        if (progressListener != null) {
            progressListener.onStateChanged(lastState);
        }
    }

    public boolean isPlayerPlaying() {
        // Gates release, seekTo and StopTask on the player's active flag, which is checked
        // separately from isPlaying.
        return player != null && player.isActive();
    }

    /**
     * Floating window with a record button and a close button, shown during calls. getOverlay
     * creates it only on Android M and later; the view is inflated on the first show, and
     * overlayShown records whether it is attached to the window manager.
     */
    @TargetApi(23)
    class RecordOverlay {
        final MediaService service = MediaService.this;
        private ImageView recordButton;
        private View overlayView;
        private LayoutParams layoutParams;
        private boolean overlayShown = false;

        private RecordOverlay() {
        }

        /**
         * Inflates the overlay, connects the close button to PlayClickListener and the record
         * button to StopClickListener, and sets up a wrap-content window anchored top-left.
         */
        private void createOverlay() {
            Log.d("MediaService", "initRecordButton");
            LayoutInflater inflater =
                    getSystemService(LayoutInflater.class);

            overlayView = inflater.inflate(LayoutIds.overlay, null);

            recordButton = (ImageView) overlayView.findViewById(ViewIds.recordButton);
            ImageView closeButton = (ImageView) overlayView.findViewById(ViewIds.closeButton);
            closeButton.setOnClickListener(new PlayClickListener(this));
            // Not focusable and not touch modal, so touches outside the button reach the app
            // underneath.
            layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_PHONE,
                    LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            recordButton.setOnClickListener(new StopClickListener(this));
            overlayShown = false;
        }

        /**
         * After a failed addView, removal is attempted in case the view was partly attached; an
         * IllegalArgumentException means it was never attached.
         */
        private void removeOverlayOnError(WindowManager mgr, Exception e) {
            Log.e("MediaService", "Failed to add screen overlay", e);
            try {
                mgr.removeView(overlayView);
            } catch (IllegalArgumentException ie) {
                Log.i("MediaService", "Probably not added before", ie);
            }
        }

        /**
         * The view is added only when not already shown. A missing permission or bad token leaves
         * overlayShown false, so the next call tries again. The record button is disabled either
         * way until updateOverlayIcon runs.
         */
        private void showOverlay() {
            if (recordButton == null) {
                createOverlay();
            }
            if (!overlayShown) {
                WindowManager mgr = (WindowManager) MediaService.this
                        .getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                try {
                    mgr.addView(overlayView, layoutParams);
                    overlayShown = true;
                } catch (BadTokenException e) {
                    removeOverlayOnError(mgr, e);
                } catch (SecurityException e) {
                    removeOverlayOnError(mgr, e);
                }
            }
            recordButton.setEnabled(false);
        }

        /**
         * The flag is cleared even if removal fails, so the next showOverlay calls addView again.
         */
        final void hideOverlay() {
            Log.d("MediaService", "removeRecordButtonView");
            if (overlayShown) {
                WindowManager mgr = (WindowManager) MediaService.this
                        .getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                try {
                    mgr.removeViewImmediate(overlayView);
                } catch (IllegalArgumentException e) {
                    Log.d("MediaService", "Failed to remove on top record button");
                }
                overlayShown = false;
            }
        }

        /**
         * Acts only while the overlay is shown: recording shows the recording icon and disables
         * the button; not recording shows the idle icon and enables it.
         */
        private void updateOverlayIcon(boolean enabled) {
            if (recordButton != null && overlayShown) {
                if (enabled) {
                    recordButton.setImageDrawable(ContextCompat.getDrawable(
                            MediaService.this.getApplicationContext(),
                            DrawableIds.ic_overlay_recording));
                } else {
                    recordButton.setImageDrawable(ContextCompat.getDrawable(
                            MediaService.this.getApplicationContext(),
                            DrawableIds.ic_overlay_not_recording));
                }
                recordButton.setEnabled(!enabled);
            }
        }
    }

    /**
     * Binder giving clients direct access to this service.
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can obtain the service through the binder.
         */
        MediaService getService() {
            return MediaService.this;
        }
    }

    public void seekTo(int progress) {
        // Seeks are ignored unless the player is active; the progress value is passed unchanged to
        // SeekTask.
        if (!isPlayerPlaying()) {
            return;
        }
        executor.schedule(new SeekTask(this, progress), 0, TimeUnit.MILLISECONDS);
    }

    public RecordOverlay getOverlay() {
        // Creates the overlay holder on first use on Android M (API 23) and later, matching
        // RecordOverlay's target level; earlier versions get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (recordOverlay == null) {
                recordOverlay = new RecordOverlay();
            }
            return recordOverlay;
        }
        return null;
    }

    /**
     * Offers no browsable items: the result is sent as null.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(null);
    }

    public void showRecordButton() {
        // Needs an overlay already created through getOverlay, as in the call-started path, and an
        // ongoing call; otherwise nothing is shown.
        if (recordOverlay != null) {
            if (getOverlay() != null && inCall) {
                getOverlay().showOverlay();
            }
        }
    }

    /**
     * Only this app's own package gets a browser root; a null root refuses connections from any
     * other package.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(StringIds.app_name), null);
        }
        return null;
    }

    /**
     * Forwards the flag to player.setSimpleMode; it has no effect before the player exists.
     */
    public void setGainEnabled(boolean visible) {
        if (player != null) {
            player.setSimpleMode(visible);
        }
    }

    /**
     * The level is applied only in player mode and once the player exists.
     */
    public void setGainLevel(int progress) {
        if (isPlayerMode() && player != null) {
            player.setVolume(progress);
        }
    }

    /**
     * Null until the first call-started intent has been handled.
     */
    @Override
    public AudioSource getController() {
        return callInfo;
    }

    void playCall(TrackInfo track) {
        // Ignored while already recording; start keeps the service in the started state before
        // PlayItemTask is queued.
        if (recorder.isRecording()) {
            return;
        }
        start();
        executor.schedule(new PlayItemTask(this, track), 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Immediately pushes the current lastState to the new listener and, for an active player, the
     * current track, which also starts a progress loop.
     */
    public void setProgressListener(PlaybackListener listener) {
        progressListener = listener;
        notifySessionChanged();
        syncPlayerState();
    }

    public static void startWithAction(Context context, String action) {
        Intent intent = new Intent(context, MediaService.class);
        // A null action produces a plain start, which onStartCommand handles in its no-action
        // branch.
        if (action != null) {
            intent.setAction(action);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}

/*
 * Plays one call recording on a two-page pager screen: page 0 holds the player controls and page 1
 * is reached from the comment menu item. onCreate reads the recording id, file path, known
 * duration and contact key from the launching intent, builds the views and calls startPlayback.
 * startPlayback prepares a PlayerEngine, stores a newly measured duration in the recordings
 * database, starts playback and starts playerThread. runProgressLoop reads the position once a
 * second and posts progressUpdater to the UI handler. onPause releases the player under the shared
 * lock and sets mediaPlayer to null, which ends that loop; the static playbackPosition carries the
 * position over to later instances.
 */
package com.prilavio.toolrecordercallcore.player;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AppLog;
import com.prilavio.toolrecordercallcore.BlurUtils;
import com.prilavio.toolrecordercallcore.LayoutResolver;
import com.prilavio.toolrecordercallcore.RecordingEntry;
import com.prilavio.toolrecordercallcore.RecordingNotification;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;
import com.prilavio.toolrecordercallcore.overlay.Overlay;
import com.prilavio.toolrecordercallcore.overlay.OverlayFactory;
import app.audio.player.PlayerEngine;
import app.audio.player.PlayerFactory;

import java.io.IOException;

public class SimplePlayerActivity extends AppCompatActivity implements ContactPhotoProvider, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Static, so the last measured length is shared by all instances; startPlayback sets it from
     * the prepared player.
     */
    private static int duration;
    /**
     * Static and reassigned by each onCreate; item 0 is the player page and item 1 the comment
     * page, as onBackPressed and onCreateOptionsMenu assume.
     */
    public static ViewPager viewPager;
    FragmentPagerAdapter pagerAdapter;
    int pauseIcon;
    ImageButton playButton;
    int playIcon;
    SeekBar seekBar;
    TextView progressText;
    /**
     * Null before startPlayback and after onPause; runProgressLoop and onStopTrackingTouch test
     * for null before using it.
     */
    protected PlayerEngine mediaPlayer = null;
    Resources resources = null;
    Intent intent = null;
    int recordingId = 0;
    /**
     * -1 when the intent carried no duration; startPlayback writes only lengths above 0, so -1
     * never matches and the first measured length is saved.
     */
    int knownDuration = -1;
    String filePath = "";
    RecordingsManager recordingDatabase = null;
    /**
     * Position in milliseconds shared by all instances: written by the polling loop and by
     * seek-bar drags, reset to 0 on completion, and used by startPlayback to resume.
     */
    public static int playbackPosition = 0;
    Runnable progressUpdater = null;
    Handler handler = null;
    Thread playerThread = null;
    private int pendingPosition = 0;
    private Overlay adManager = null;
    private Menu optionsMenu = null;
    private AudioManager audioManager = null;
    private SharedPreferences preferences = null;
    private Bitmap contactBitmap = null;
    private String contactKey = null;
    /**
     * Guards mediaPlayer between the polling thread and onPause: release and the null assignment
     * happen under it, and the loop rechecks the field under it before reading the position.
     */
    final Object lock = new Object();
    boolean active = false;
    private TextView durationText = null;
    private int editIcon = 0;
    private int exportIcon = 0;
    private Equalizer equalizer = null;

    /**
     * Hook run right after startPlayback creates the engine; empty here and overridden to apply a
     * loudness level.
     */
    protected void applyVolumeLimit() {
    }

    private boolean isPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return false;
        }
        // The bracket is a union of digits, '#', '*' and '+', so only strings built from those
        // characters match; for example "*21#" matches and "unknown" does not. The empty string
        // also matches, which updateTitle excludes separately.
        return phoneNumber.matches("[[0-9][#][*][+]]*");
    }

    /**
     * Static entry point to the private hideSoftKeyboard for callers that hold only an activity
     * reference.
     */
    static void hideSoftKeyboard(SimplePlayerActivity activity) {
        activity.hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
        // The comment page's subject field supplies the window token; flag 2 is HIDE_NOT_ALWAYS,
        // which keeps a keyboard that was shown forced.
        imm.hideSoftInputFromWindow(CommentsFragment.subjectEdit.getWindowToken(), 2);
    }

    /**
     * Title priority is contact name, then a non-empty dialable number, then the direction label
     * for call_type (0 when absent). Example: name "" and number "*21#" gives "*21#"; name "" and
     * number "unknown" gives the direction label.
     */
    final void updateTitle() {
        String contactName = this.intent.getStringExtra("name");
        String phoneNumber = this.intent.getStringExtra("phoneNumber");
        int callType = this.intent.getIntExtra("call_type", 0);
        if (contactName.equals("")) {
            if (isPhoneNumber(phoneNumber) && !phoneNumber.isEmpty()) {
                getSupportActionBar().setTitle(phoneNumber);
                return;
            } else {
                getSupportActionBar().setTitle(SettingsUtil.getDirectionLabel(this, callType));
                return;
            }
        }
        getSupportActionBar().setTitle(contactName);
    }

    // Raises every equalizer band to its maximum level
    void initEqualizer() {
        if (this.equalizer != null) {
            // The previous instance is released first, so a restart does not leave two equalizers
            // on the player.
            this.equalizer.release();
        }
        try {
            // Priority 0 and the engine's session id tie the equalizer to this playback; if
            // creation throws, the field stays null and playback continues without one.
            this.equalizer = new Equalizer(0, this.mediaPlayer.getAudioSessionId());
        } catch (Exception e) {
            this.equalizer = null;
            return;
        }
        this.equalizer.setEnabled(true);
        short numberFrequencyBands = this.equalizer.getNumberOfBands();
        for (short i = 0; i < numberFrequencyBands; i = (short) (i + 1)) {
            // Index 1 of getBandLevelRange is the upper bound in millibels, so every band gets the
            // highest gain the device allows; a band that rejects it is only logged.
            short equalizerLevel = this.equalizer.getBandLevelRange()[1];
            try {
                this.equalizer.setBandLevel(i, equalizerLevel);
            } catch (Exception e2) {
                Log.e("PlayerActivity", "Failed to set band level");
            }
        }
    }

    void startPlayback() {
        // Each call builds a fresh engine, and applyVolumeLimit runs at once so a subclass can
        // adjust the new engine before playback.
        this.mediaPlayer = new PlayerFactory(this).createPlayer();
        applyVolumeLimit();
        int sdkVersion = DeviceInfo.getSdkVersion();
        // Equalizer exists from API level 9 on, hence the version check.
        if (sdkVersion >= 9) {
            initEqualizer();
        }
        // The thread is created before the try block and started after it, so it runs even when
        // preparing throws; it posts updates only while the engine reports playing.
        this.playerThread = new Thread(new PlayerRefreshRunnable(this));
        try {
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setDataSource(this.filePath);
            this.mediaPlayer.prepare();
            duration = this.mediaPlayer.getDuration();
            // Only a real, changed length is written back. Example: intent duration -1 and
            // prepared length 125000 ms updates the database and sets knownDuration to 125000; a
            // later start with the same length writes nothing.
            if (duration != this.knownDuration && duration > 0) {
                RecordingsManager recordingDatabase = new RecordingsManager(this);
                // The handle is opened writable before the update and closed in finally, so a
                // SQLiteException, which is only logged, still closes it.
                recordingDatabase.reopenWritable();
                try {
                    recordingDatabase.updateDuration(this.recordingId, duration);
                    this.knownDuration = duration;
                } catch (SQLiteException sqle) {
                    AppLog.logError("PlayerActivity", "updateRecordingDuration", sqle);
                } finally {
                    recordingDatabase.closeDatabase();
                }
            }
            this.durationText.setText(SettingsUtil.formatDuration(duration));
            this.seekBar.setMax(duration);
            // Resumes from the shared position; a seek the engine refuses is logged and playback
            // still starts.
            if (playbackPosition != 0) {
                try {
                    this.mediaPlayer.seekTo(playbackPosition);
                } catch (IllegalStateException e) {
                    Log.d("PlayerActivity", "Failed to seek", e);
                }
            }
            this.mediaPlayer.start();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        } catch (SecurityException e3) {
            e3.printStackTrace();
        } catch (IllegalStateException e4) {
            e4.printStackTrace();
        } catch (IOException e5) {
            e5.printStackTrace();
        }
        this.playerThread.start();
    }

    // Polls the playback position once a second until the player is released
    void runProgressLoop() {
        while (true) {
            try {
                // An interrupt only shortens one wait; the loop keeps going until it finds
                // mediaPlayer null.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The field is copied to a local so the unlocked isPlaying call works on one object
            // even if onPause nulls the field meanwhile; an IllegalStateException there counts as
            // not playing.
            PlayerEngine player = this.mediaPlayer;
            if (player == null) {
                return;
            }
            boolean playing = false;
            try {
                playing = player.isPlaying();
            } catch (IllegalStateException e2) {
                Log.e("PlayerActivity", "Not yet started?", e2);
            }
            if (playing) {
                synchronized (this.lock) {
                    // Rechecked under the lock because onPause may have released and nulled the
                    // engine after the unlocked check.
                    if (this.mediaPlayer == null) {
                        return;
                    }
                    try {
                        playbackPosition = this.mediaPlayer.getCurrentPosition();
                    } catch (Exception e3) {
                        // Any failure reading the position resets the shared position to 0.
                        playbackPosition = 0;
                    }
                }
                // Posted outside the lock; the handler was created in onCreate, so progressUpdater
                // runs on the UI thread.
                this.handler.post(this.progressUpdater);
            }
        }
    }

    @Override // android.app.Activity
    protected void onResume() {
        // Opening the player clears the pending new-call notification.
        RecordingNotification recordingNotification = RecordingNotification.getInstance(this);
        recordingNotification.cancelNewCallNotification();
        super.onResume();
        SettingsUtil.configureAudioManager(this, this.audioManager, true);
        refreshState();
    }

    private void refreshState() {
    }

    @Override // android.app.Activity
    protected void onPause() {
        super.onPause();
        this.playButton.setImageResource(this.playIcon);
        if (this.mediaPlayer != null) {
            // Dropping the reference does not stop the thread; it exits once it sees mediaPlayer
            // null.
            this.playerThread = null;
            this.progressText.setText(SettingsUtil.formatDuration(playbackPosition));
            // stop, reset, release and the null assignment all happen under the lock, so the
            // locked position read in the polling loop never meets a released engine.
            synchronized (this.lock) {
                this.mediaPlayer.stop();
                this.mediaPlayer.reset();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
            if (this.equalizer != null) {
                this.equalizer.release();
                this.equalizer = null;
            }
            // Undoes the keep-screen-on set in onCreate once playback is torn down.
            findViewById(R.id.viewPlayer).setKeepScreenOn(false);
        }
        SettingsUtil.configureAudioManager(this, this.audioManager, true);
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        // On the comment page, Back returns to the player page instead of closing the screen.
        if (viewPager.getCurrentItem() == 1) {
            viewPager.setCurrentItem(0, true);
        } else {
            try {
                // An IllegalStateException from the default back handling is logged instead of
                // propagated.
                super.onBackPressed();
            } catch (IllegalStateException e1) {
                Log.e("PlayerActivity", "IllegalStateException in onBackPressed", e1);
            }
        }
    }

    @Override // android.app.Activity, android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override // android.support.v7.app.AppCompatActivity, android.support.v4.app.FragmentActivity, android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so views inflated afterwards use it.
        SettingsUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        // Icons come from theme attributes read in array order (edit, export, pause, play), with 0
        // when the theme lacks one; the array is recycled right after.
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{R.attr.editActionIcon, R.attr.exportActionIcon, R.attr.playerPauseIcon, R.attr.playerPlayIcon});
        this.editIcon = a.getResourceId(0, 0);
        this.exportIcon = a.getResourceId(1, 0);
        this.pauseIcon = a.getResourceId(2, 0);
        this.playIcon = a.getResourceId(3, 0);
        a.recycle();
        setContentView(R.layout.player);
        SettingsUtil.applyToolbarStyle(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.intent = getIntent();
        this.recordingId = this.intent.getIntExtra("id", 0);
        this.filePath = this.intent.getStringExtra("filepath");
        // The path from the intent is passed through resolveStoragePath before the player or the
        // external-player action uses it.
        this.filePath = SettingsUtil.resolveStoragePath(this.filePath);
        // -1 marks an unknown duration; see knownDuration.
        this.knownDuration = this.intent.getIntExtra("duration", -1);
        this.resources = getResources();
        this.audioManager = (AudioManager) getSystemService("audio");
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.pagerAdapter = new PlayerPagerAdapter(getSupportFragmentManager(), getBaseContext());
        this.handler = new Handler();
        viewPager = (ViewPager) findViewById(R.id.pagerPlayer);
        viewPager.setAdapter(this.pagerAdapter);
        viewPager.addOnPageChangeListener(new PagerPageChangeListener(this));
        this.progressText = (TextView) findViewById(R.id.callProgress);
        this.durationText = (TextView) findViewById(R.id.recordingDuration);
        Intent intent = this.intent;
        // A null intent yields an empty key; a null key from the extras is caught by the check
        // below.
        this.contactKey = intent == null ? "" : intent.getExtras().getString("contactkey");
        Bitmap contactPhotoThumb = null;
        ImageView contactImageView = (ImageView) findViewById(R.id.contactImage);
        View contentArea = findViewById(R.id.playerContentArea);
        String str = this.contactKey;
        // Photos load only for a non-empty key: the first bitmap is kept for getContactPhoto and,
        // blurred, becomes the content area background; the second fills the contact image.
        // Without a key both stay null and the layout defaults remain.
        if (str != null && !str.isEmpty()) {
            this.contactBitmap = RecordingEntry.loadContactPhoto(this.contactKey, getBaseContext(), 2, false);
            contactPhotoThumb = RecordingEntry.loadContactPhoto(this.contactKey, getBaseContext(), 1);
        }
        Bitmap contactBlurredBitmap = this.contactBitmap;
        if (contactBlurredBitmap != null) {
            Bitmap contactBlurredBitmap2 = BlurUtils.blur(contactBlurredBitmap, 50);
            BlurUtils.applyBackground(this, contentArea, contactBlurredBitmap2);
        }
        if (contactPhotoThumb != null) {
            contactImageView.setImageBitmap(contactPhotoThumb);
        }
        this.seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
        this.seekBar.setOnSeekBarChangeListener(this);
        this.playButton = (ImageButton) findViewById(R.id.btnPlay);
        this.playButton.setOnClickListener(new PlayPauseClickListener(this));
        // Created before startPlayback so the polling thread finds it set.
        this.progressUpdater = new ProgressUpdateRunnable(this);
        findViewById(R.id.viewPlayer).setKeepScreenOn(true);
        startPlayback();
        LayoutResolver layoutResolver = new LayoutResolver(this);
        if (layoutResolver.isSmall()) {
            // 32 is SOFT_INPUT_ADJUST_PAN: on small layouts the window pans to keep the focused
            // field visible when the keyboard opens.
            getWindow().setSoftInputMode(32);
        }
        // Pan mode and the ad overlay are set up only when proFeaturesEnabled and isSdkAtLeast14
        // are both false; otherwise adManager stays null.
        if (AppConfig.proFeaturesEnabled || SettingsUtil.isSdkAtLeast14()) {
        } else {
            getWindow().setSoftInputMode(32);
            this.adManager = OverlayFactory.create(this, this.preferences, (ViewGroup) findViewById(R.id.adMobView));
            this.adManager.setListener(SettingsUtil.ScreenType.PLAYER_SCREEN);
        }
        // 3 is STREAM_MUSIC, so the hardware volume keys change the playback stream on this
        // screen.
        setVolumeControlStream(3);
    }

    @Override // com.prilavio.toolrecordercallcore.player.ContactPhotoProvider
    public Bitmap getContactPhoto() {
        return this.contactBitmap;
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        // The menu depends on the page: page 0 gets the contact title plus external-player and
        // comment actions, the comment page gets the edit-comment title and only external-player;
        // 2 is SHOW_AS_ACTION_ALWAYS.
        if (viewPager.getCurrentItem() == 0) {
            updateTitle();
            android.support.v4.view.MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, this.resources.getString(R.string.external_player)).setIcon(this.exportIcon), 2);
            android.support.v4.view.MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, this.resources.getString(R.string.comment)).setIcon(this.editIcon), 2);
        } else {
            getSupportActionBar().setTitle(R.string.edit_comment);
            android.support.v4.view.MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, this.resources.getString(R.string.external_player)).setIcon(this.exportIcon), 2);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        // 16908332 is android.R.id.home, the toolbar's up button; the other items are matched by
        // title string, not by the ids 1 and 2 given when they were added.
        if (item.getItemId() == 16908332) {
            finish();
        } else if (item.getTitle().equals(this.resources.getString(R.string.comment))) {
            viewPager.setCurrentItem(1, true);
        } else if (item.getTitle().equals(this.resources.getString(R.string.external_player))) {
            SettingsUtil.openWithExternalPlayer(this, this.filePath);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mp) {
        // Resetting the shared position makes the next start play from the beginning; the view
        // changes go through runOnUiThread.
        playbackPosition = 0;
        runOnUiThread(new PlaybackCompleteRunnable(this));
        this.pendingPosition = 0;
        // The equalizer is released here; startPlayback creates a new one.
        Equalizer equalizer = this.equalizer;
        if (equalizer != null) {
            equalizer.release();
            this.equalizer = null;
        }
    }

    @Override // android.app.Activity, android.view.Window.Callback
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        // When an ad overlay was created, it is shown as the screen is destroyed.
        Overlay overlay = this.adManager;
        if (overlay != null) {
            overlay.show();
        }
        super.onDestroy();
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The drop point becomes the shared position. With an engine it seeks, and when paused it
        // updates the label at once, since the polling loop posts only while playing; without one
        // it keeps the value in pendingPosition and shows it.
        playbackPosition = seekBar.getProgress();
        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.seekTo(playbackPosition);
                if (!this.mediaPlayer.isPlaying()) {
                    this.progressText.setText(SettingsUtil.formatDuration(playbackPosition));
                }
            } catch (IllegalStateException e) {
                Log.d("PlayerActivity", "Failed to seek", e);
            }
        } else {
            this.pendingPosition = playbackPosition;
            this.progressText.setText(SettingsUtil.formatDuration(this.pendingPosition));
        }
    }
}

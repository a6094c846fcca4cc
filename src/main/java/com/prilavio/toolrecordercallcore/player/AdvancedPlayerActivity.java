/*
 * Plays one call recording through a bound media service and shows its contact, progress and
 * comment pages. onCreate reads the recording's id, path, duration, name and number from the
 * starting intent and builds a two-page ViewPager, with the player at index 0 and the comment
 * editor at index 1. onStart binds the service and onStop unbinds it; service callbacks are posted
 * back to the main thread with runOnUiThread. When the "audio-player-impl" preference is
 * "player-custom", the inner AudioRouteController watches headset and Bluetooth broadcasts and
 * steers volume keys toward a loudness dialog; otherwise the service applies its own gain. The
 * SettingsUtil mode value is the gain level that both paths read and write.
 */
package com.prilavio.toolrecordercallcore.player;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solsalia.audioservice.MediaService;
import com.solsalia.audioservice.MediaServiceConnection;
import com.solsalia.audioservice.PlaybackService;
import com.solsalia.audioservice.api.AudioTrack2;
import com.solsalia.audioservice.api.PlaybackListener;
import com.solsalia.audioservice.api.TrackMetadata;
import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AppLog;
import com.prilavio.toolrecordercallcore.BlurUtils;
import com.prilavio.toolrecordercallcore.LayoutResolver;
import com.prilavio.toolrecordercallcore.RecordingEntry;
import com.prilavio.toolrecordercallcore.RecordingNotification;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.overlay.Overlay;
import com.prilavio.toolrecordercallcore.overlay.OverlayFactory;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;

import app.audio.player.PlayerEngine;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("deprecation")
public class AdvancedPlayerActivity extends AppCompatActivity implements ContactPhotoProvider,
		MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener,
		LoudnessDialogFragment.VolumeChangeListener, PlayerDialog.Listener, PlaybackListener {

	// Activity resources
	private Resources resources = null;

	// The intent used to start this activity
	Intent intent = null;

	/**
	 * Drawable ids resolved from theme attributes in onCreate; getResourceId leaves 0 when the
	 * theme does not define the attribute.
	 */
	int playIconRes;
	int pauseIconRes;
	private int editIconRes;
	private int exportIconRes;

	/**
	 * -1 marks an unknown duration; onTrackChanged replaces it with the track's real length and
	 * stores that length in the database.
	 */
	int callId = 0;
	int duration = -1;
	String filePath = "";
	String contactName = "";
	private String phoneNumber = "";

	private RecordingsManager recordingDb = null;

	private Overlay adController = null;

	private AudioManager audioManager = null;

	private SharedPreferences prefs = null;

	// The contact's photo is used by other components
	Bitmap contactPhoto = null;
	/**
	 * Holds the "contactkey" extra, or "" when the intent has none, so refreshContactImage loads
	 * photos only for a non-empty key.
	 */
	String contactKey = null;
	final Object lock = new Object();
	boolean playerReady = false;

	// Audio service
	PlaybackService serviceConnection = null;

	/**
	 * Built from this activity by initPlaybackListener and handed to the service's playSource, so
	 * it is rebuilt whenever the intent fields change.
	 */
	TrackMetadata playbackListener = null;

	// UI elements
	ImageButton playButton;
	SeekBar seekBar;
	TextView callProgressView;
	TextView durationView;

	// The number of times onStart() was called
	private int startCount = 0;

    // A PagerAdapter that returns a fragment for each player section
    private FragmentPagerAdapter pagerAdapter;

    // The ViewPager that hosts the player UI sections
    private ViewPager viewPager;

    /**
     * Wraps this activity as a PlayerEngine and is set as the volume listener of every
     * LoudnessDialogFragment that tryShowLoudnessDialog creates.
     */
    private PlayerEngine loudnessDialogListener =
    		new ServicePlayerWrapper(this);
    
    // For default equalizer
    private Equalizer equalizer;
    
    // Supports enabling/disabling route change listeners and also
    // shows/hides the loudness dialog.
    private AudioRouteController audioController;
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Volume keys are intercepted only with route control enabled and only while the service
		// reports playback; otherwise the system adjusts the music stream as usual.
		if (audioController != null) {
			 MediaServiceConnection control = serviceConnection; 
			 if (control == null || ! control.getControl().isPlaying()) {
				 // If not playing, button press controls volume
				 return super.dispatchKeyEvent(event);
			 }
			 
			 // Below maximum, volume up resets the gain mode to 0 and lets the system raise the
			 // stream; at maximum the key is consumed when the loudness dialog path reports it is
			 // shown.
			 if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
				 if (!audioController.isMaxVolume()) {
					 SettingsUtil.setMode(0);
				 } else if (audioController.shouldShowLoudnessDialog(true)) {
					 return true;
				 }
			 } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
				 // Volume down with extra gain active at full volume offers the dialog again; any
				 // other volume down drops the gain mode to 0 before the system lowers the stream.
				 if (SettingsUtil.getMode() > 0 && audioController.isMaxVolume()) {
					 if (audioController.shouldShowLoudnessDialog(true)) {
						 return true;
					 }
				 } else {
					 SettingsUtil.setMode(0);
				 }
			 }
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onBackPressed() {
		// Page 1 is the comment editor, so Back first returns to the player page; only from page 0
		// is the service's playback released and the activity closed.
		if (this.viewPager.getCurrentItem() == 1) {
			this.viewPager.setCurrentItem(0, true);
		} else {
			try {
				releasePlayer();
				super.onBackPressed();
			} catch (IllegalStateException e) {
				// An IllegalStateException from the back handling is logged, and the activity
				// stays open.
				Log.e("AdvancedPlayerActivity", "IllegalStateException in onBackPressed", e);
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	    // The UI reset is posted to the main thread, and the equalizer is released and cleared so
	    // that a later completion finds nothing left to release.
	    runOnUiThread(new ResetPlaybackUiRunnable(this));

		if (equalizer != null) {
			equalizer.release();
			equalizer = null;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that every view inflated afterwards uses
		// it.
		SettingsUtil.applyTheme(this);
        
        super.onCreate(savedInstanceState);

        String playerImpl = SettingsUtil.readStringPref(this, 
				"audio-player-impl", "");
		// Route control and the loudness dialog are enabled only for exactly "player-custom"; a
		// missing preference reads as "" and selects the service gain path.
		boolean useApplicationPlayer = playerImpl.equals("player-custom");

        // Created here because onStart sets its listener and binds it on every start.
        this.serviceConnection = new ServiceConnectionListener(this);

		// Get images for actionbar items
		int attrs[] = new int[] { R.attr.editActionIcon,
				R.attr.exportActionIcon, R.attr.playerPauseIcon,
				R.attr.playerPlayIcon };
		// The indices follow the attrs array order: 0 edit, 1 export, 2 pause, 3 play. The
		// TypedArray is recycled once all four ids are read.
		TypedArray ta = getTheme().obtainStyledAttributes(attrs);
		this.editIconRes = ta.getResourceId(0, 0);
		this.exportIconRes = ta.getResourceId(1, 0);
		this.pauseIconRes = ta.getResourceId(2, 0);
		this.playIconRes = ta.getResourceId(3, 0);
		ta.recycle();

		setContentView(R.layout.player);
		SettingsUtil.applyToolbarStyle(this);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		this.intent = getIntent();
		// A missing "id" gives 0 and a missing "duration" gives -1; the file path is passed
		// through resolveStoragePath before use.
		callId = intent.getIntExtra("id", 0);
		filePath = intent.getStringExtra("filepath");
		filePath = SettingsUtil.resolveStoragePath(filePath);
		duration = intent.getIntExtra("duration", -1);
		contactName = intent.getStringExtra("name");
		phoneNumber = intent.getStringExtra("phoneNumber");
		this.resources = this.getResources();
		
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Create an adapter that when requested, will return a
		// fragment
		// representing an object in the collection.
		pagerAdapter = new PlayerPagerAdapter(
				getSupportFragmentManager(), this.getBaseContext());
		
		// Set up the ViewPager, attaching the adapter
		viewPager = (ViewPager) findViewById(R.id.pagerPlayer);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new PagerChangeListener(this));

		this.callProgressView = (TextView) findViewById(R.id.callProgress);
		durationView = (TextView) findViewById(R.id.recordingDuration);

		// Runs after this.intent is set, because refreshContactImage reads the contact key from
		// it.
		refreshContactImage();
		
		seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
		seekBar.setOnSeekBarChangeListener(this);
		
		playButton = (ImageButton) findViewById(R.id.btnPlay);
		playButton.setOnClickListener(new PlayClickListener(this));

		LayoutResolver layoutResolver = new LayoutResolver(this);
		boolean smallScreen = layoutResolver.isSmall();
		// Small layouts pan the window instead of resizing it, so the comment editor stays visible
		// above the keyboard.
		if (smallScreen) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		
		// The overlay is created only when pro features are off and the SDK check fails;
		// adController stays null otherwise, and onDestroy checks for that.
		if (!AppConfig.proFeaturesEnabled && !SettingsUtil.isSdkAtLeast14()) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			ViewGroup container = (ViewGroup) findViewById(R.id.adMobView);
			this.adController = OverlayFactory.create(this, prefs,
					container);
			adController.setListener(SettingsUtil.ScreenType.PLAYER_SCREEN);
		}

		// With no key interception, the hardware volume keys change the music stream that playback
		// uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		initPlaybackListener();
		
		// Use application level control for playback gain if set to 
		// application control
		if (useApplicationPlayer) {
			// Created last; its constructor fetches the audio service and builds the receiver and
			// filters that onResume registers.
			this.audioController = new AudioRouteController();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids are 1 for the external player, 2 for comments and 3 for loudness, added by the
		// controller. onOptionsItemSelected matches these items by title, not by id.
		if (this.viewPager.getCurrentItem() == 0) {
			updateTitle();
			MenuItem externalPlayerItem = menu.add(0, 1, 0, 
					resources.getString(R.string.external_player));
			externalPlayerItem.setIcon(this.exportIconRes);
			android.support.v4.view.MenuItemCompat
					.setShowAsAction(externalPlayerItem, 2);
			MenuItem commentItem = menu.add(0, 2, 0, 
					resources.getString(R.string.comment));
			commentItem.setIcon(this.editIconRes);			
			android.support.v4.view.MenuItemCompat
					.setShowAsAction(commentItem, 2);			
		} else {
			getSupportActionBar().setTitle(R.string.edit_comment);
			MenuItem externalPlayerItem = menu.add(0, 1, 0, 
					resources.getString(R.string.external_player));
			externalPlayerItem.setIcon(this.exportIconRes);
			android.support.v4.view.MenuItemCompat
					.setShowAsAction(externalPlayerItem, 2);			
		}
		
		if (audioController != null) {
			audioController.addLoudnessMenuItem(menu);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		if (adController != null) {
			this.adController.show();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Every extra is reread, but playback restarts only when a different recording id arrives
		// and the service connection exists. preparePlayer(true) skips the "continue" and
		// start-count checks.
		this.intent = intent;
		int prevCallId = this.callId;
		callId = intent.getIntExtra("id", 0);
		filePath = intent.getStringExtra("filepath");
		filePath = SettingsUtil.resolveStoragePath(filePath);
		duration = intent.getIntExtra("duration", -1);
		contactName = intent.getStringExtra("name");
		phoneNumber = intent.getStringExtra("phoneNumber");
		initPlaybackListener();
		// Restart the player
		if (prevCallId != callId && serviceConnection != null) {
			refreshContactImage();
			preparePlayer(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {        
        switch (item.getItemId()) {
        case android.R.id.home:
        	releasePlayer();
            this.finish();
            break;
        default:
        	// Items are told apart by their localized titles, so each title string must stay
        	// unique among the menu items.
        	if (item.getTitle().equals(resources.getString(R.string.comment))) {
        		this.viewPager.setCurrentItem(1, true);
        	} else if (item.getTitle().equals(resources.getString(R.string.external_player))) {
        		SettingsUtil.openWithExternalPlayer(this, filePath);
        	} else if (audioController != null) {
        		String itemText = item != null ? item.getTitle().toString() : "";
        		boolean loudnessItem = itemText.equals(this.resources.getString(R.string.loudness_level));
        		
        		if (loudnessItem) {
        			// Choosing the loudness item first raises the music stream to its maximum,
        			// then offers the dialog with automatic levels disabled.
        			if (!audioController.isMaxVolume()) {
        				audioController.setMaxVolume();
        			}
        			audioController.shouldShowLoudnessDialog(false);
        		}
        		
        	}
            break;
        }
        
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	    // The icon is reset because the state callbacks that change it are only handled while the
	    // activity is visible.
	    playButton.setImageResource(this.playIconRes);

	    SettingsUtil.configureAudioManager(this, audioManager, true);
	    if (audioController != null) {
	    	// Pairs with registerRouteReceiver in onResume; both run only when route control
	    	// exists.
	    	audioController.unregisterRouteReceiver();
	    }
		
		if (serviceConnection != null) {
			// The service is told to run its background check before it is unbound in onStop.
			MediaService.startWithAction(this, 
					"recorderservice.background_check");
		}
	}	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		// Opening the player clears any pending new-call notification.
		RecordingNotification.getInstance(this).cancelNewCallNotification();

		super.onResume();
		
	    SettingsUtil.configureAudioManager(this, audioManager, true);
	    if (audioController != null) {
	    	audioController.registerRouteReceiver();
	    }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// From the second onStart on, a preparePlayer call that is not forced returns at once.
		// Returning to the activity therefore does not restart the recording.
		this.startCount++;

		Intent playIntent = new Intent(
				AdvancedPlayerActivity.this, MediaService.class);
		
		// Set the listener before binding
		serviceConnection.setListener(this);
		
		// On API 28 and higher the service is started as a foreground service before it is bound.
		if (android.os.Build.VERSION.SDK_INT > 27) {
			startForegroundService(playIntent);
		}
		
		this.bindService(playIntent, serviceConnection, 
				Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (serviceConnection != null) {
			// Unbinding when not bound throws IllegalArgumentException, which is only logged.
			try {
				unbindService(serviceConnection);
			} catch (IllegalArgumentException e) {
				Log.e("AdvancedPlayerActivity", "Failed to unbind service", e);
			}
		}
	}

	// callback
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	// callback
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	// callback
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		MediaServiceConnection control = this.serviceConnection;
		if (control != null) {
			// The seek bar's progress value goes to seekTo unscaled, so the bar's max must use the
			// same unit as the service's position.
			control.getControl().seekTo(seekBar.getProgress());
		}
	}
	
	// callback
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	
	/**
	 * Determines if the string represents a phone number.
	 * @param str The input string
	 * @return true if the string only contains digits, '#', '*' or '+'
	 */
	private boolean isPhoneNumber(String str) {
		// The character class allows digits, '#', '*' and '+', and the trailing '*' also matches
		// "", so callers must reject empty strings separately.
		return (str != null) && str.matches("[[0-9][#][*][+]]*");
	}

	private void initPlaybackListener() {
		this.playbackListener = new PlayerNotificationProvider(this);
	}
	
	/**
	 * Reads the intent extras directly rather than the fields. The order is: contact name; else
	 * the number, when it is non-empty and holds only dial characters; else the call-direction
	 * label. For example, name "" and number "+4412" give "+4412"; name "" and number "Unknown"
	 * give the label for "call_type".
	 */
	final String getDisplayName() {
		String contactName = intent.getStringExtra("name");
		String phoneNumber = intent.getStringExtra("phoneNumber");
		int callType = intent.getIntExtra("call_type", 0);
		String name = "";
		if (contactName.equals("")) {
			if (isPhoneNumber(phoneNumber) && !phoneNumber.isEmpty()) {
				name = phoneNumber;
			} else {
				name = SettingsUtil.getDirectionLabel(this, callType);
			}
		} else {
			name = contactName;
		}
		
		return name;
	}

	final void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the comment fragment's static subject field, so that field must
		// hold a view attached to this window.
		imm.hideSoftInputFromWindow(
				CommentsFragment.subjectEdit.getWindowToken(), 
				InputMethodManager.HIDE_NOT_ALWAYS);	    	
	}
	
	
	private void releasePlayer() {
		MediaServiceConnection control = this.serviceConnection;
		if (control != null) {
			control.getControl().release();
		}
	}
	
	private void refreshContactImage() {
		// A missing intent or a missing extra both give "", which skips the photo loads below.
		this.contactKey = (intent == null || !intent.hasExtra("contactkey")) ? "" 
				: intent.getExtras().getString("contactkey");
		ImageView imageView = (ImageView) this
				.findViewById(R.id.contactImage);
		View contentArea = findViewById(R.id.playerContentArea);
		Bitmap thumb = null;
		this.contactPhoto = null;
		if (contactKey != null && !contactKey.isEmpty()) {
			// The same key is loaded twice: the first bitmap becomes contactPhoto, shared through
			// getContactPhoto, and the second becomes the round thumbnail.
			this.contactPhoto = RecordingEntry.loadContactPhoto(
					this.contactKey, this.getBaseContext(), 2, false);
			thumb = RecordingEntry.loadContactPhoto(
					this.contactKey, this.getBaseContext(), 1);
		}
		
		if (this.contactPhoto != null) {
			// The shared photo is blurred and used as the content area's background.
			Bitmap blurred = BlurUtils.blur(
					this.contactPhoto, 50);
			BlurUtils.applyBackground(this, contentArea, blurred);
		} else if (contentArea != null) {
			// Without a photo the previous background is cleared, so a new intent does not keep
			// the last contact's image.
			contentArea.setBackground(null);
		}
		if (thumb != null) {
			imageView.setImageBitmap(thumb);
		} else {
			imageView.setImageDrawable(null);
		}
	}

	final void updateTitle() {
		getSupportActionBar().setTitle(this.getDisplayName());
	}
	
	void startPlayback() {
		this.preparePlayer(false);
	}

	void preparePlayer(boolean forceStart) {
		// Unforced calls proceed only when the intent exists, has no "continue" extra and this is
		// the first onStart.
		if (!forceStart) {
			if (intent != null) {
				if (intent.hasExtra("continue")
						|| startCount >= 2) {
					return;
				}
			} else {
				return;
			}
		}
		
		// The service applies its own gain only when the activity is not doing route control. It
		// is then started, given the current gain mode, and asked to play the source, in that
		// order.
		serviceConnection.getControl().setGainEnabled(audioController == null);
		
		serviceConnection.getControl().start();
		serviceConnection.getControl().setGainLevel(SettingsUtil.getMode());
		serviceConnection.getControl().playSource(playbackListener);
	}

	@Override
	public Bitmap getContactPhoto() {
		return this.contactPhoto;
	}

	@Override
	public void onStateChanged(int state) {
		// Callbacks come from the service, so every UI change is posted to the main thread. The
		// service's codes are 0 stopped, 1 recording, 3 playing and 4 paused; unknown states are
		// ignored.
		switch (state) {
		case 3:
			runOnUiThread(new EnablePlayButtonRunnable(this));			
			break;
		case 4:
			runOnUiThread(new ResetControlsRunnable(this));
			break;
		case 0:
			runOnUiThread(new ResetProgressIconRunnable(this));						
			break;
		case 1:
		case 2:
			runOnUiThread(new ResetProgressRunnable(this));			
			break;
		default:
			break;
		}
	}

	@Override
	public void onTrackChanged(AudioTrack2 trackItem) {
		// Only a positive length that differs from the known one is written. For example, a stored
		// -1 and a track of 73000 update the row to 73000.
		int newDuration = (int)trackItem.getDuration();
		if (newDuration != this.duration && newDuration > 0) {
			// Duration differs so store the new duration
			RecordingsManager db = new RecordingsManager(this);
			db.reopenWritable();
			try {
				// On SQLiteException the field keeps its old value, so a later track change
				// retries the write; the database is closed in every case.
				db.updateDuration(this.callId, newDuration);
			
				this.duration = newDuration;
			} catch (SQLiteException e) {
				AppLog.logError("AdvancedPlayerActivity", "updateRecordingDuration", e);
			} finally {
				db.closeDatabase();
			}
		}
		
		// Progress and duration views are updated on the main thread after the database work.
		runOnUiThread(new ProgressUpdateRunnable2(this, trackItem));
	}

	@Override
	public boolean isReady() {
		// Always reports ready to the PlayerDialog listener contract.
		return true;
	}
	
	@Override
	public void onVolumeChanged(int level) {
		// The loudness dialog reports its chosen level here; without route control the value is
		// ignored.
		if (audioController != null) {
			audioController.applyVolume(level);
		}
	}

	
	/**
	 * Tracks headset and Bluetooth output and shows the loudness menu item or dialog only when
	 * sound goes to the built-in speaker. It is created only in route-control mode, and its
	 * receiver is registered only between onResume and onPause.
	 */
	private class AudioRouteController {
		private AudioManager audioManager = null;
		private LoudnessDialogFragment loudnessDialog = null;
		private PlayerDialog warningDialog = null;
		private IntentFilter bluetoothConnectedFilter = null;
		private IntentFilter bluetoothDisconnectedFilter = null;
		private IntentFilter a2dpFilter = null;
		
		private IntentFilter headsetFilter = null;
		/**
		 * Updated only by HEADSET_PLUG broadcasts; that broadcast is sticky, so registering
		 * delivers the current plug state at once.
		 */
		private boolean headsetPlugged = false;
		
		// The broadcast receiver
		private AudioRouteReceiver routeReceiver = null;

		private Menu optionsMenu = null;
		
		/**
		 * Set when a loudness dialog is shown and cleared by applyVolume or a failed show, so that
		 * repeated key presses do not stack dialogs.
		 */
		private AtomicBoolean dialogShowing = null;
		private AtomicBoolean pendingShow = null;
		
		/**
		 * This receiver listens for audio route changes. It is
		 * registered while the activity is resumed.
		 */
		private class AudioRouteReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				AudioRouteController mgr = AudioRouteController.this;
		        String action = intent.getAction();
		        
		        // An A2DP connection resets gain and hides the loudness item; a disconnection
		        // without a wired headset shows the item again.
		        if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
		        	AppLog.log("AdvancedPlayerActivity", "ACTION_CONNECTION_STATE_CHANGED");
		        	int connectionState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
		        	switch (connectionState) {
		        	case BluetoothProfile.STATE_CONNECTED:
		        		mgr.refreshPlayback(false);
		        		break;
		        	case BluetoothProfile.STATE_DISCONNECTED:
		        		if (!mgr.isHeadsetPlugged()) {
		        			mgr.showLoudnessWarning();
		        		}
		        		break;
		        	default:
		        		break;		        	
		        	}
		        	
		        } else if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {
	        		// Used on API levels below 11, where the receiver listens for ACL link changes
	        		// instead of A2DP state.
	        		mgr.refreshPlayback(false);
		        	
		        } else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
		        	if (!mgr.isHeadsetPlugged()) {
	        			mgr.showLoudnessWarning();
	        		}
		        	
		        } else if (action.equals("android.intent.action.HEADSET_PLUG")) {
		        	// 0 means unplugged and 1 plugged; other values leave the stored state
		        	// unchanged.
		        	int state = intent.getIntExtra("state", -1);
		        	
		            switch (state) {
		                case 0:
		                	mgr.headsetPlugged = false;
		            		if (!mgr.isBluetoothAudioOn()) {
		            			mgr.showLoudnessWarning();
		            		}
		                    break;
		                case 1:
		                	mgr.headsetPlugged = true;
		            		mgr.refreshPlayback(false);
		                    break;
		                default:
	                		break;
		            }
		        }		        
			}
		}
		
		private boolean isMaxVolume() {
			// Without an audio manager the volume counts as maximal, so key and menu paths go
			// straight to the dialog logic.
			if (audioManager == null) {
				return true;
			}
			
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			return volume >= maxVolume;
		}
		
		private boolean isHeadsetPlugged() {
			return this.headsetPlugged;
		}
		
		private void setMaxVolume() {
			if (audioManager != null) {
				int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
			}			
		}
		
		private void setLoudnessItemVisible(boolean visible) {
			if (optionsMenu != null) {
				// Id 3 is the id addLoudnessMenuItem uses; before the menu is built, visibility
				// changes are dropped.
				optionsMenu.findItem(3).setVisible(visible);
			}
		}
		
		private void showLoudnessWarning() {
			setLoudnessItemVisible(true);
		}

		private boolean isBluetoothAudioOn() {
			if (audioManager != null) {
				// The non-short-circuit OR queries both A2DP and SCO state.
				return audioManager.isBluetoothA2dpOn() | audioManager.isBluetoothScoOn();
			} else {
				return false;
			}
		}

		public AudioRouteController() {
        	dialogShowing = new AtomicBoolean(false);
        	pendingShow = new AtomicBoolean(false);
        	
			audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

			// Add listener for headset
			this.routeReceiver = new AudioRouteReceiver();
			this.headsetFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
			this.bluetoothConnectedFilter = new IntentFilter(
					"android.bluetooth.device.action.ACL_CONNECTED");
			this.bluetoothDisconnectedFilter = new IntentFilter(
					"android.bluetooth.device.action.ACL_DISCONNECTED");
			this.a2dpFilter = new IntentFilter(
					"android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");

		}			
		
		private boolean tryShowLoudnessDialog(boolean enableAutoLevels) {
			// Shows the dialog when no headset or Bluetooth output is active, or whenever the
			// warning preference is off. It returns true even if a dialog was already flagged as
			// showing.
			if ((!isBluetoothAudioOn() && !isHeadsetPlugged())
					|| !SettingsUtil.readBooleanPref(AdvancedPlayerActivity.this,
							"show_loudness_warning_dialog", true)) {
				if (dialogShowing.compareAndSet(false, true)) {
					try {
						new LoudnessDialogFragment();
						loudnessDialog = LoudnessDialogFragment.newInstance(
								SettingsUtil.getMode(), enableAutoLevels);					
						loudnessDialog
								.setVolumeListener(AdvancedPlayerActivity.this.loudnessDialogListener);
						FragmentManager fragManager = AdvancedPlayerActivity.this
								.getSupportFragmentManager();
						loudnessDialog.show(fragManager, "");					
					} catch (Exception e) {
						// A failed show clears the flag so that the next request can try again.
						dialogShowing.set(false);
						return false;
					}
				}
				
				return true;
			}
			
			return false;
		}		
		
		public void unregisterRouteReceiver() {
			// Remove bluetooth listeners
			AdvancedPlayerActivity.this.unregisterReceiver(this.routeReceiver);
		}

		/**
		 * The wired-headset filter is always registered. The Bluetooth filters depend on the API
		 * level, and AudioRouteReceiver handles both families.
		 */
		public void registerRouteReceiver() {
			// Audio change receiver
			AdvancedPlayerActivity.this.registerReceiver(routeReceiver, headsetFilter);
			
			// Add listeners for bluetooth indicating that dialog doesn't need
			// to be shown.
			if (DeviceInfo.getSdkVersion() < 11) {
				AdvancedPlayerActivity.this.registerReceiver(routeReceiver, 
						bluetoothConnectedFilter);
				AdvancedPlayerActivity.this.registerReceiver(routeReceiver, 
						bluetoothDisconnectedFilter);
			} else {
				AdvancedPlayerActivity.this.registerReceiver(routeReceiver, 
						a2dpFilter);
			}			
		}
		
		/**
		 * Keeps the menu for later visibility changes. The item starts visible and is hidden right
		 * away when a headset or Bluetooth output is active.
		 */
		public void addLoudnessMenuItem(Menu menu) {
			this.optionsMenu = menu;
			int orderInCategory = 0;
			MenuItem loudnessItem = menu.add(0, 3, orderInCategory, 
					AdvancedPlayerActivity.this.resources.getString(R.string.loudness_level));
			android.support.v4.view.MenuItemCompat
					.setShowAsAction(loudnessItem, 0);

			if (isHeadsetPlugged() || isBluetoothAudioOn()) {
				setLoudnessItemVisible(false);
			}
		}
		
		/**
		 * Synchronized so that route broadcasts and menu actions dismiss the dialogs one at a
		 * time. The warning dialog is dismissed only while the warning preference is on.
		 */
		private synchronized void dismissDialogs() {
			if (loudnessDialog != null && loudnessDialog.isAdded()) {
				loudnessDialog.dismiss();
			}
			if (SettingsUtil.readBooleanPref(AdvancedPlayerActivity.this, "show_loudness_warning_dialog", 
					true)) {
				if (warningDialog != null && warningDialog.isAdded()) {
					warningDialog.dismiss();
				}		
			}
		}
		
		/**
		 * A dialog already on screen, a wired headset or Bluetooth output each stop a new dialog
		 * from being offered.
		 */
		private boolean shouldShowLoudnessDialog(boolean enableAutoLevels) {
			if (loudnessDialog != null && loudnessDialog.isVisible()) {
				return false;
			}
			if (this.isHeadsetPlugged()) {
				return false;
			}			
			if (isBluetoothAudioOn()) {
				return false;
			}
			
			return tryShowLoudnessDialog(enableAutoLevels);
		}
		
		/**
		 * Drops any extra gain when output moves to a headset or Bluetooth, pushes the 0 level to
		 * the service, closes the dialogs and sets the item's visibility.
		 */
		public void refreshPlayback(boolean loudnessButton) {
			// Set the gain to 0
			SettingsUtil.setMode(0);
			// Refresh the service
			if (serviceConnection != null) {
				serviceConnection.getControl().setGainLevel(SettingsUtil.getMode());
			}

			dismissDialogs();
			setLoudnessItemVisible(loudnessButton);
			
			// Dismiss any existing dialogs
			dismissDialogs();
			setLoudnessItemVisible(loudnessButton);
		}
		
		/**
		 * Stores the level chosen in the dialog as the shared gain mode and releases the showing
		 * flag for the next dialog.
		 */
		public void applyVolume(int volume) {
			SettingsUtil.setMode(volume);
			this.dialogShowing.set(false);
		}
	}
}

/*
 * Adds a loudness boost to the simple player: a saved level, read and written through
 * SettingsUtil.getMode and setMode, is passed to engines that report isCustomDecoder through
 * setGainLevel. Volume up at full stream volume, or volume down while a boost is active at full
 * volume, opens LoudnessDialogFragment instead of changing the volume, and onVolumeChanged stores
 * the choice and frees the dialog slot. AudioRouteReceiver, registered in onResume and removed in
 * onPause, tracks wired headsets and bluetooth; when either connects, the boost is reset to 0,
 * dialogs are dismissed and the loudness menu item is hidden.
 */
package com.prilavio.toolrecordercallcore.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AppLog;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;
import app.audio.player.PlayerEngine;

import java.util.concurrent.atomic.AtomicBoolean;

public class SimplePlayerActivityLowLevel extends SimplePlayerActivity implements View.OnTouchListener, LoudnessDialogFragment.VolumeChangeListener, PlayerDialog.Listener {
    private IntentFilter headsetFilter;
    private IntentFilter a2dpStateFilter = null;
    private AudioRouteReceiver audioRouteReceiver = null;
    /**
     * Menu holding item id 3, the loudness entry; null until onCreateOptionsMenu runs, so
     * setLoudnessItemVisible does nothing before then.
     */
    private Menu optionsMenu2 = null;
    private IntentFilter bluetoothConnectFilter = null;
    private IntentFilter bluetoothDisconnectFilter = null;
    /**
     * Set only from the HEADSET_PLUG broadcast, which is sticky, so registering in onResume also
     * delivers the current plug state.
     */
    private boolean headsetPlugged = false;
    /**
     * Shadows the parent's private field and is assigned only after super.onCreate returns, so
     * applyVolumeLimit, run from startPlayback during super.onCreate, finds it null and treats the
     * volume as maximal.
     */
    private AudioManager audioManager = null;
    /**
     * Single slot for the loudness dialog, claimed with compareAndSet; cleared by onVolumeChanged
     * or when showing fails.
     */
    private AtomicBoolean dialogPending = null;
    private LoudnessDialogFragment loudnessDialog = null;
    private PlayerDialog warningDialog = null;
    private AtomicBoolean lowVolumeFlag = null;

    private boolean showLoudnessDialog(boolean mandatory) {
        // With headset or bluetooth audio active and the warning preference on (default true), no
        // dialog is shown and false is returned.
        if (isBluetoothAudioOn() || isHeadsetPlugged()) {
            boolean warn = SettingsUtil.readBooleanPref(this, "show_loudness_warning_dialog", true);
            if (warn) {
                return false;
            }
        }
        // Only the call that flips false to true builds the dialog; while the slot is taken, later
        // calls return true without showing anything, so the key press is still consumed.
        if (this.dialogPending.compareAndSet(false, true)) {
            try {
                new LoudnessDialogFragment();
                this.loudnessDialog = LoudnessDialogFragment.newInstance(SettingsUtil.getMode(), mandatory);
                this.loudnessDialog.setVolumeListener(this.mediaPlayer);
                FragmentManager fm = getSupportFragmentManager();
                this.loudnessDialog.show(fm, "");
            } catch (Exception e1) {
                // A failed show frees the slot so a later key press can try again.
                this.dialogPending.set(false);
                return false;
            }
        }
        return true;
    }

    private synchronized void dismissDialogs() {
        // Only dialogs currently added are dismissed, and the warning dialog only while
        // show_loudness_warning_dialog is on.
        if (this.loudnessDialog != null && this.loudnessDialog.isAdded()) {
            this.loudnessDialog.dismiss();
        }
        boolean warn = SettingsUtil.readBooleanPref(this, "show_loudness_warning_dialog", true);
        if (warn) {
            PlayerDialog playerDialog = this.warningDialog;
            if (playerDialog != null && playerDialog.isAdded()) {
                this.warningDialog.dismiss();
            }
        }
    }

    private void showLoudnessItem() {
        setLoudnessItemVisible(true);
    }

    private boolean isBluetoothAudioOn() {
        // Either A2DP media output or SCO audio counts as bluetooth; without an AudioManager the
        // answer is false.
        return this.audioManager != null && (this.audioManager.isBluetoothA2dpOn() | this.audioManager.isBluetoothScoOn());
    }

    private boolean isVolumeAtMax() {
        AudioManager audioManager = this.audioManager;
        if (audioManager != null) {
            // Stream 3 is STREAM_MUSIC; without an AudioManager the volume counts as maximal,
            // which keeps a saved boost in applyVolumeLimit.
            return audioManager.getStreamVolume(3) >= this.audioManager.getStreamMaxVolume(3);
        }
        return true;
    }

    private boolean isHeadsetPlugged() {
        return this.headsetPlugged;
    }

    private void setMaxVolume() {
        AudioManager audioManager = this.audioManager;
        if (audioManager != null) {
            // Raises music volume to its maximum; flags 0 means no volume UI is shown.
            audioManager.setStreamVolume(3, audioManager.getStreamMaxVolume(3), 0);
        }
    }

    @Override // android.app.Activity
    public boolean dispatchKeyEvent(KeyEvent event) {
        PlayerEngine playerEngine = this.mediaPlayer;
        // Volume keys get special handling only while the engine is playing; otherwise every key
        // goes to the default dispatch.
        if (playerEngine != null && playerEngine.isPlaying()) {
            // 24 is KEYCODE_VOLUME_UP and 25 KEYCODE_VOLUME_DOWN. Up at full volume asks for the
            // dialog, and up below full clears the boost and changes the volume normally. Down
            // asks for the dialog only when a boost is active at full volume and otherwise clears
            // the boost. Example: level 2 at volume 15 of 15, pressing down opens the dialog,
            // returns true and leaves the volume unchanged.
            if (event.getKeyCode() != 24) {
                if (event.getKeyCode() == 25) {
                    int loudness = SettingsUtil.getMode();
                    if (loudness > 0 && isVolumeAtMax()) {
                        if (requestLoudnessDialog(true)) {
                            return true;
                        }
                    } else {
                        SettingsUtil.setMode(0);
                        return super.dispatchKeyEvent(event);
                    }
                }
            } else if (isVolumeAtMax()) {
                if (requestLoudnessDialog(true)) {
                    return true;
                }
            } else {
                SettingsUtil.setMode(0);
                return super.dispatchKeyEvent(event);
            }
            // Reached for other keys while playing and when no dialog was requested; the key is
            // handled normally.
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override // com.prilavio.toolrecordercallcore.player.SimplePlayerActivity
    protected void applyVolumeLimit() {
        if (!isVolumeAtMax() && SettingsUtil.getMode() > 0) {
            SettingsUtil.setMode(0);
        }
        if (this.mediaPlayer != null && this.mediaPlayer.isCustomDecoder()) {
            this.mediaPlayer.setGainLevel(SettingsUtil.getMode());
        }
    }

    /**
     * Unlike applyVolumeLimit, clears the boost whatever the volume and pushes 0 to a
     * custom-decoder engine.
     */
    protected void resetLoudness() {
        SettingsUtil.setMode(0);
        if (this.mediaPlayer != null && this.mediaPlayer.isCustomDecoder()) {
            this.mediaPlayer.setGainLevel(SettingsUtil.getMode());
        }
    }

    @Override // com.prilavio.toolrecordercallcore.player.SimplePlayerActivity, android.media.MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mp) {
        // After the base class resets the position and the equalizer, any open loudness or warning
        // dialog is closed.
        super.onCompletion(mp);
        dismissDialogs();
    }

    @Override // com.prilavio.toolrecordercallcore.player.SimplePlayerActivity, android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.dialogPending = new AtomicBoolean(false);
        this.lowVolumeFlag = new AtomicBoolean(false);
        this.audioManager = (AudioManager) getSystemService("audio");
        // One receiver serves all four filters; onResume registers it with those that fit the API
        // level.
        this.audioRouteReceiver = new AudioRouteReceiver();
        this.headsetFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        this.bluetoothConnectFilter = new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED");
        this.bluetoothDisconnectFilter = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED");
        this.a2dpStateFilter = new IntentFilter("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
    }

    @Override // com.prilavio.toolrecordercallcore.player.SimplePlayerActivity, android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu2 = menu;
        // Item id 3 is added before super adds the rest; 0 is SHOW_AS_ACTION_NEVER, keeping it in
        // the overflow. It starts hidden while headset or bluetooth audio is active.
        android.support.v4.view.MenuItemCompat.setShowAsAction(menu.add(0, 3, 0, this.resources.getString(R.string.loudness_level)), 0);
        if (isHeadsetPlugged() || isBluetoothAudioOn()) {
            setLoudnessItemVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override // com.prilavio.toolrecordercallcore.player.SimplePlayerActivity, android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        // super handles the home, comment and external-player items first; this override adds the
        // loudness entry, matched by title.
        boolean ret = super.onOptionsItemSelected(item);
        if (item.getItemId() == 16908332) {
            finish();
        } else {
            String title = item != null ? item.getTitle().toString() : "";
            if (title.equals(this.resources.getString(R.string.loudness_level))) {
                // The stream is raised to full first because a boost only holds at maximum volume;
                // then the non-mandatory dialog is requested.
                if (!isVolumeAtMax()) {
                    setMaxVolume();
                }
                requestLoudnessDialog(false);
            }
        }
        return ret;
    }

    @Override // com.prilavio.toolrecordercallcore.player.SimplePlayerActivity, android.app.Activity
    protected void onPause() {
        super.onPause();
        // unregisterReceiver removes every filter this receiver was registered with in onResume.
        unregisterReceiver(this.audioRouteReceiver);
    }

    @Override // com.prilavio.toolrecordercallcore.player.SimplePlayerActivity, android.app.Activity
    protected void onResume() {
        super.onResume();
        registerReceiver(this.audioRouteReceiver, this.headsetFilter);
        // Below API 11 bluetooth changes are followed through ACL connect and disconnect
        // broadcasts; from 11 on through the A2DP connection-state broadcast.
        if (DeviceInfo.getSdkVersion() < 11) {
            registerReceiver(this.audioRouteReceiver, this.bluetoothConnectFilter);
            registerReceiver(this.audioRouteReceiver, this.bluetoothDisconnectFilter);
        } else {
            registerReceiver(this.audioRouteReceiver, this.a2dpStateFilter);
        }
    }

    private boolean requestLoudnessDialog(boolean mandatory) {
        // No dialog while one is already visible or while headset or bluetooth audio is active;
        // false then lets the key fall through to normal volume handling.
        if (!(this.loudnessDialog != null && this.loudnessDialog.isVisible()) && !isHeadsetPlugged() && !isBluetoothAudioOn()) {
            return showLoudnessDialog(mandatory);
        }
        return false;
    }

    private void setLoudnessItemVisible(boolean loudnessEnabled) {
        Menu menu = this.optionsMenu2;
        if (menu != null) {
            // findItem(3) is the loudness entry added in onCreateOptionsMenu.
            menu.findItem(3).setVisible(loudnessEnabled);
        }
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets touches continue to the view's own handling.
        return false;
    }

    @Override // com.prilavio.toolrecordercallcore.player.LoudnessDialogFragment.VolumeChangeListener
    public void onVolumeChanged(int newLoudness) {
        // Stores the chosen level and frees the dialog slot so the next key press can open the
        // dialog again.
        SettingsUtil.setMode(newLoudness);
        this.dialogPending.set(false);
    }

    /**
     * Route changes pass false, which hides the loudness item; VolumeObserver passes true.
     */
    public void onAudioRouteChanged(boolean bluetoothOnly) {
        // The boost is zeroed on the engine first, then open dialogs are closed, then the item's
        // visibility is set.
        resetLoudness();
        dismissDialogs();
        setLoudnessItemVisible(bluetoothOnly);
    }

    // Tracks headset and bluetooth connections to toggle the loudness option
    private class AudioRouteReceiver extends BroadcastReceiver {
        private AudioRouteReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                AppLog.log("PlayerActivityLowLevel", "ACTION_CONNECTION_STATE_CHANGED");
                // Profile state 2 is connected: reset and hide the loudness item. 0 is
                // disconnected: show it unless a wired headset is in. Connecting, disconnecting
                // and a missing extra (-1) change nothing.
                switch (intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1)) {
                    case 0:
                        if (!SimplePlayerActivityLowLevel.this.isHeadsetPlugged()) {
                            SimplePlayerActivityLowLevel.this.showLoudnessItem();
                            break;
                        }
                        break;
                    case 2:
                        SimplePlayerActivityLowLevel.this.onAudioRouteChanged(false);
                        break;
                }
            } else if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {
                // Any ACL connection resets the boost and hides the loudness item.
                SimplePlayerActivityLowLevel.this.onAudioRouteChanged(false);
            } else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                if (!SimplePlayerActivityLowLevel.this.isHeadsetPlugged()) {
                    SimplePlayerActivityLowLevel.this.showLoudnessItem();
                }
            } else if (action.equals("android.intent.action.HEADSET_PLUG")) {
                // State 1 means plugged: record it, reset and hide the item. State 0 means
                // unplugged: record it and show the item unless bluetooth audio is on. A missing
                // state (-1) changes nothing.
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        SimplePlayerActivityLowLevel.this.headsetPlugged = false;
                        if (!SimplePlayerActivityLowLevel.this.isBluetoothAudioOn()) {
                            SimplePlayerActivityLowLevel.this.showLoudnessItem();
                            break;
                        }
                        break;
                    case 1:
                        SimplePlayerActivityLowLevel.this.headsetPlugged = true;
                        SimplePlayerActivityLowLevel.this.onAudioRouteChanged(false);
                        break;
                }
            }
        }
    }
}

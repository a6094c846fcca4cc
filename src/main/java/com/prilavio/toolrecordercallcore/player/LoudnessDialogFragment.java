/*
 * Shows a seek bar dialog for playback loudness from 0 to 40, set up from newInstance's arguments.
 * Volume keys reach increaseLoudness and decreaseLoudness through LoudnessKeyListener, and seek
 * bar drags go through LoudnessSeekBarListener; both update the shared loudness field. With
 * auto-hide on, each key step restarts a 3000 ms timer whose AutoHideDialogTask removes the
 * dialog. While resumed, a VolumeObserver watches system settings; on pause the dialog removes
 * itself and reports loudness to the host activity.
 */
package com.prilavio.toolrecordercallcore.player;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;

import app.audio.player.PlayerEngine;

import com.prilavio.toolrecordercall.R;

import java.util.Timer;

public class LoudnessDialogFragment extends DialogFragment implements View.OnKeyListener {
  /**
   * The host activity must implement this, because onPause casts getActivity() to it.
   */
  public interface VolumeChangeListener {
    void onVolumeChanged(int volume);
  }

  private final String TAG = "DialogFragment";
  /**
   * This is both the seek bar maximum and the upper bound in increaseLoudness.
   */
  private final int maxLoudness = 40;
  private final int autoHideDelay = 3000;
  PlayerEngine player = null;
  private View view = null;
  private final int seekBarId = R.id.seekBarLoudness;
  /**
   * Shared with the key and seek bar listeners; the key path keeps it within 0 to 40.
   */
  int loudness = 0;
  private boolean autoHide = true;
  SeekBar seekBar = null;
  private Timer hideTimer = null;
  private VolumeObserver volumeObserver = null;

  /**
   * At 0, a further step down removes the dialog instead of going negative.
   */
  final synchronized void decreaseLoudness() {
    if (loudness > 0) {
      loudness--;
      resetHideTimer();
    } else {
      FragmentManager fragmentManager = getFragmentManager();
      fragmentManager.beginTransaction().remove(this).commit();
    }
  }

  /**
   * At 40 nothing changes and the hide timer is not restarted.
   */
  final synchronized void increaseLoudness() {
    if (loudness < maxLoudness) {
      resetHideTimer();
      loudness++;
    }
  }

  /**
   * Each call cancels the previous Timer and starts a new one, so the dialog closes 3000 ms after
   * the last change; with auto-hide off it returns at once.
   */
  private void resetHideTimer() {
    if (!autoHide)
      return;
    if (hideTimer != null)
      hideTimer.cancel();
    hideTimer = new Timer();
    hideTimer.schedule(new AutoHideDialogTask(this), autoHideDelay);
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // Requires the arguments Bundle that newInstance sets.
    loudness = getArguments().getInt("loudness");
    autoHide = getArguments().getBoolean("dialog-auto-hide");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    // Starts the countdown as soon as the dialog exists, so it hides even if no key is pressed.
    resetHideTimer();
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.loudness_player_seekbar, container);
    seekBar = (SeekBar) view.findViewById(seekBarId);
    seekBar.setMax(maxLoudness);
    // Must follow the view assignment, because setLoudnessProgress looks up the seek bar through
    // that view.
    setLoudnessProgress(loudness);
    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    if (volumeObserver != null)
      getActivity().getContentResolver().unregisterContentObserver(volumeObserver);
    FragmentManager fragmentManager = getFragmentManager();
    fragmentManager.beginTransaction().remove(this).commit();
    ((VolumeChangeListener) getActivity()).onVolumeChanged(loudness);
  }

  @Override
  public void onResume() {
    super.onResume();
    volumeObserver = new VolumeObserver(getActivity(), new Handler());
    if (volumeObserver != null)
      getActivity().getContentResolver().registerContentObserver(
          Settings.System.CONTENT_URI, true, volumeObserver);
    // Set here because getDialog() is available once the fragment is resumed.
    getDialog().setOnKeyListener(new LoudnessKeyListener(this));
  }

  @Override
  public void onDestroy() {
    // Cancelled so that no AutoHideDialogTask runs against a destroyed fragment.
    if (hideTimer != null) {
      hideTimer.cancel();
      hideTimer = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Always returns false; key handling happens in the dialog-level LoudnessKeyListener.
    return false;
  }

  public static LoudnessDialogFragment newInstance(int volume, boolean autoHide) {
    LoudnessDialogFragment f = new LoudnessDialogFragment();
    Bundle args = new Bundle();
    args.putInt("loudness", volume);
    args.putBoolean("dialog-auto-hide", autoHide);
    f.setArguments(args);
    return f;
  }

  public void setVolumeListener(PlayerEngine listener) {
    player = listener;
  }

  /**
   * Requires onCreateView to have run. Each call installs a new listener holding the current
   * player, so setVolumeListener must come first for the seek bar to reach the player.
   */
  public void setLoudnessProgress(int progress) {
    SeekBar seek = (SeekBar) view.findViewById(R.id.seekBarLoudness);
    seek.setProgress(progress);
    PlayerEngine pl = player;
    seek.setOnSeekBarChangeListener(new LoudnessSeekBarListener(this, pl));
  }

}

/*
 * Player settings screen that wires change listeners to the external player, background player and
 * low-level player preferences and keeps them consistent. onCreatePreferences drops options that
 * do not apply (background player unless AppConfig allows it, the low-level player below SDK 16)
 * and disables the low-level option while an external player is selected. onPreferenceChange
 * branches on the inherited lastKey, asks for confirmation before an external player is turned on,
 * and maps the low-level switch onto the "audio-player-impl" string preference. Its return value
 * decides whether the framework stores the new value.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.AppConfig;

public class PlayerPreferenceFragment extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // listen for changes to external_player checkbox
        preferenceManager.findPreference("external_player").setOnPreferenceChangeListener(this);

        Preference backgroundPlayer = preferenceManager.findPreference("background_player");
        // The background player option is only shown, and only listened to, when
        // AppConfig.shouldShowAutoSavePrompt is true; otherwise it is removed from the screen.
        if (AppConfig.shouldShowAutoSavePrompt(getActivity())) {
            backgroundPlayer.setOnPreferenceChangeListener(this);
        } else {
            getPreferenceScreen().removePreference(backgroundPlayer);
        }

        // listener for the player_low_level
        Preference playerLowLevelPref = preferenceManager.findPreference("player_low_level");

        // remove the player level option altogether for API 15 and below
        if (SettingsUtil.isSdkBelow(16)) {
            getPreferenceScreen().removePreference(playerLowLevelPref);
        } else {
            playerLowLevelPref.setOnPreferenceChangeListener(this);
        }

        // The low-level player cannot be combined with an external player, so it starts disabled
        // when one is already chosen.
        if (SettingsUtil.readBooleanPref(context, "external_player", false)) {
            setLowLevelPlayerEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);
        // Returning true lets the framework persist the new value; the external player branch
        // below can turn this into a rejection.
        googlePlayRedirect = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (lastKey.equals("external_player")) {
            // The listener runs before the new value is persisted, so this reads the old value:
            // false means the user is turning the external player on.
            if (!prefs.getBoolean("external_player", false)) {
                // The change is rejected here and only a confirmation dialog is shown, so the
                // checkbox stays off until the dialog's listener acts.
                googlePlayRedirect = false;
                showConfirmation(DialogType.external_player);
            } else {
                setLowLevelPlayerEnabled(true);
            }
        } else if (lastKey.equals("player_low_level")) {
            // The new value is parsed from its string form, so only "true" (any case) counts as
            // enabled.
            boolean newValueBool = Boolean.valueOf(newValue.toString());
            if (newValueBool) {
                SettingsUtil.writeStringPref(getActivity(), "audio-player-impl", "player-custom");
                // Switching to the custom player also re-arms the loudness warning dialog.
                SettingsUtil.writeBooleanPref(getActivity(), "show_loudness_warning_dialog", true);
            } else {
                SettingsUtil.writeStringPref(getActivity(), "audio-player-impl", "player-simple");
            }
        }

        return googlePlayRedirect;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);
        return false;
    }

    /**
     * Builds a non-cancelable yes/cancel dialog so the user must pick a button; for types other
     * than external_player the inherited dialogMessage keeps whatever it held before.
     */
    protected void showConfirmation(DialogType type) {
        dialogBuilder = new AlertDialog.Builder(getActivity());
        switch (type) {
            case external_player:
                dialogMessage = resources.getString(R.string.are_you_sure_external_player);
                break;
            default:
                break;
        }

        dialogBuilder.setMessage(dialogMessage)
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.yes), new ExternalPlayerClickListener(this, type));

        dialogBuilder.setNegativeButton(resources.getString(R.string.cancel), new DialogClickListener(this, type));
        dialogBuilder.create().show();
    }

    void setLowLevelPlayerEnabled(boolean enabled) {
        Preference lowLevelPlayer = preferenceManager.findPreference("player_low_level");
        // The lookup can return null when the key is not found, so the call is skipped instead of
        // failing.
        if (lowLevelPlayer != null) {
            lowLevelPlayer.setEnabled(enabled);
        }
    }
}

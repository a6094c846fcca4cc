/*
 * Settings screen for language, theme and overlay controls. Setup attaches listeners and then
 * handles the overlay_controls_ui entry. From API 23 it passes the entry to an AlertsPreference
 * helper; below that it removes the entry. Finally it shows the stored language as a summary. A
 * theme change restarts the app, a click on the language entry opens LanguageSettingsActivity, and
 * onResume lets the helper refresh when it reports stale state.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AlertsPreference;
import com.prilavio.toolrecordercallcore.LanguageSettingsActivity;
import com.prilavio.toolrecordercallcore.SettingsUtil;

import java.util.Locale;

public class LanguageThemeFragment extends BasePreferenceFragment {

    /**
     * Created only on API 23 and later; it stays null below that.
     */
    private AlertsPreference overlayHelper = null;

    /**
     * Builds a Locale from language_selected and shows its display name. An empty stored code
     * yields an empty locale string, which shows the system_default text.
     */
    private void updateLanguageSummary() {
        String language = prefs.getString("language_selected", "");
        Locale locale = new Locale(language);
        Preference pref = preferenceManager.findPreference("language_change");


        if (locale.toString().equals("")) {
            pref.setSummary(getResources().getString(R.string.system_default));
        } else if (locale.getLanguage().equals("ph")) {
            pref.setSummary(new Locale("fil").getDisplayLanguage());
        } else {
            pref.setSummary(locale.getDisplayLanguage());
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        preferenceManager.findPreference("language_change").setOnPreferenceClickListener(this);
        preferenceManager.findPreference("app-theme").setOnPreferenceChangeListener(this);
        preferenceManager.findPreference("call_subject_comments").setOnPreferenceChangeListener(this);

        if (SettingsUtil.isSdkAtLeast23()) {
            overlayHelper = new AlertsPreference(this);
            overlayHelper.init();
        } else {
            // Below API 23 the overlay entry is removed from view_screen. If that screen is not
            // found, nothing is removed.
            Preference myPref = (Preference) preferenceManager.findPreference("overlay_controls_ui");
            PreferenceScreen cat = (PreferenceScreen) preferenceManager.findPreference("view_screen");
            if (cat != null) {
                cat.removePreference(myPref);
            }
        }
        updateLanguageSummary();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);

        boolean result = true;
        // Only a theme change triggers extra work, an app restart. call_subject_comments changes
        // are simply accepted.
        if (lastKey.equals("app-theme")) {
            SettingsUtil.restartApp(getActivity());
        }

        return result;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);

        if (lastKey.equals("language_change")) {
            pendingIntent = new Intent(getActivity(), LanguageSettingsActivity.class);
            SettingsUtil.startActivityOrLog(context, pendingIntent, "ViewPreferenceFragment");
        }

        // Returns false even after launching the language screen, so the click is reported as not
        // consumed.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same version check as in setup guards overlayHelper, which is null below API 23.
        if (SettingsUtil.isSdkAtLeast23()) {
            if (overlayHelper.needsUpdate()) {
                overlayHelper.update();
            }
        }

    }
}

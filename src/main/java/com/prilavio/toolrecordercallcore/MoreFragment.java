package com.prilavio.toolrecordercallcore;

import android.content.Intent;
import android.support.v7.preference.PreferenceScreen;

import com.prilavio.toolrecordercallcore.preferences.MainPreferenceFragment;
import com.prilavio.toolrecordercallcore.preferences.MainPreferencesActivity;

/**
 * The main screen's "More" page: the settings root. Its nested screens open in the settings
 * screen, which hosts their pages.
 */
public class MoreFragment extends MainPreferenceFragment {

    @Override
    public void onNavigateToScreen(PreferenceScreen preferenceScreen) {
        startActivity(new Intent(getActivity(), MainPreferencesActivity.class)
                .putExtra("screen", preferenceScreen.getKey()));
    }
}

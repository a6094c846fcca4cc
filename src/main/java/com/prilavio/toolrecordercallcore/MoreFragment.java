package com.prilavio.toolrecordercallcore;

import com.prilavio.toolrecordercallcore.preferences.MainPreferenceFragment;

/**
 * The main screen's "More" page: the settings root.
 */
public class MoreFragment extends MainPreferenceFragment {
}

/*
 * Click handler for the light theme image: it marks light as selected on the picker page, then
 * saves that theme under the "app-theme" preference.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.view.View;

import com.prilavio.toolrecordercallcore.SettingsUtil;

class LightThemeClickListener implements View.OnClickListener {
    final ThemePickerPage page;
    final View view;

    LightThemeClickListener(ThemePickerPage tp, View v) {
        page = tp;
        view = v;
    }

    @Override
    public void onClick(View v) {
        page.applyTheme(view, IntroPage.PageTheme.LIGHT);

        SettingsUtil.writeStringPref(page.context, "app-theme",
                String.valueOf(IntroPage.PageTheme.LIGHT.ordinal()));
    }
}

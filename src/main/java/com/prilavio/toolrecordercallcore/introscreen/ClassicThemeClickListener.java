/*
 * Click handler for the classic theme image: it marks classic as selected on the picker page, then
 * saves that theme under the "app-theme" preference.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.view.View;

import com.prilavio.toolrecordercallcore.SettingsUtil;

class ClassicThemeClickListener implements View.OnClickListener {
    final ThemePickerPage page;
    final View view;

    ClassicThemeClickListener(ThemePickerPage tp, View v) {
        page = tp;
        view = v;
    }

    @Override
    public void onClick(View v) {
        page.applyTheme(view, IntroPage.PageTheme.CLASSIC);
        // The ordinal is saved as text, so reordering the PageTheme constants would change what
        // already saved values mean.
        SettingsUtil.writeStringPref(page.context, "app-theme",
                String.valueOf(IntroPage.PageTheme.CLASSIC.ordinal()));
    }
}

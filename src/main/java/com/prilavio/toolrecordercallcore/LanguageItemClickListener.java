/*
 * Handles a tap on the language list. Position 0 is applied at once with no confirmation, while
 * any other position opens a LanguageChangeDialog whose arguments carry that position.
 */
package com.prilavio.toolrecordercallcore;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

// Listen to click on the list values
class LanguageItemClickListener implements AdapterView.OnItemClickListener {

    final LanguageSettingsActivity activity;

    LanguageItemClickListener(LanguageSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog fragment is created even for position 0, where it serves only to call
        // applyLanguage and is never shown.
        LanguageSettingsActivity.LanguageChangeDialog dialogFragment =
                new LanguageSettingsActivity.LanguageChangeDialog();
        // If Phone language is clicked show no confirmation dialog
        if (position == 0) {
            dialogFragment.applyLanguage(activity, position);
            return;
        }

        // The position travels in a Bundle under the key "position", and the dialog is shown
        // through the activity's support fragment manager with the tag "no-phone".
        Bundle args = new Bundle();
        args.putInt("position", position);
        dialogFragment.setArguments(args);
        dialogFragment.show(activity.getSupportFragmentManager(),
                "no-phone");
    }
}

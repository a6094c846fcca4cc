/*
 * Handles the dismiss button of an error banner: it writes false under the banner's dismiss key
 * when one is set, then forwards the click to the owner's listener if there is one.
 */
package com.prilavio.toolrecordercallcore.messages;

import android.view.View;

import com.prilavio.toolrecordercallcore.SettingsUtil;

class ErrorButtonListener implements View.OnClickListener {
  final ErrorMessage owner;

  ErrorButtonListener(ErrorMessage owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
    if (owner.dismissKey != null && !owner.dismissKey.isEmpty()) {
      SettingsUtil.writeBooleanPref(owner.activity, owner.dismissKey, false);
    }
    if (owner.clickListener != null) {
      owner.clickListener.onClick(v);
    }
  }
}

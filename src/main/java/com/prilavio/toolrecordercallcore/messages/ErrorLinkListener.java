/*
 * Handles the link of an error banner by launching the owner's intent when one is set, and
 * otherwise passing the click to its fallback listener.
 */
package com.prilavio.toolrecordercallcore.messages;

import android.view.LayoutInflater;
import android.view.View;

import com.prilavio.toolrecordercallcore.SettingsUtil;

class ErrorLinkListener implements View.OnClickListener {
  final ErrorMessage owner;

  ErrorLinkListener(ErrorMessage owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
    // Any exception raised while handling the click is caught and dropped, so a failure never
    // leaves this method.
    try {
      LayoutInflater layoutInflater = owner.activity.getLayoutInflater();
      if (layoutInflater != null) {
        if (owner.intent != null) {
          SettingsUtil.startActivityOrLog(owner.activity, owner.intent, "ErrorMessage");
        } else {
          owner.fallbackListener.onClick(v);
        }
      }
    } catch (Exception ex) {
    }
  }
}

/*
 * On the multiselect banner's close button, writes false to "multiselect-message-show" and
 * forwards the click. Both happen only when the owner has a click listener.
 */
package com.prilavio.toolrecordercallcore.messages;

import android.view.View;

import com.prilavio.toolrecordercallcore.SettingsUtil;

class MultiselectCloseListener implements View.OnClickListener {
  final MultiselectMessage owner;

  MultiselectCloseListener(MultiselectMessage owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
    if (owner.clickListener != null) {
      SettingsUtil.writeBooleanPref(owner.activity, "multiselect-message-show", false);
      owner.clickListener.onClick(v);
    }
  }
}

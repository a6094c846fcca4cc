/*
 * Runs the owning welcome message's expand intent when its expand link is clicked, through
 * startActivityOrLog with a tag naming the source.
 */
package com.prilavio.toolrecordercallcore.messages;

import android.view.View;

import com.prilavio.toolrecordercallcore.SettingsUtil;

class ExpandLinkListener implements View.OnClickListener {
  final WelcomeMessage owner;

  ExpandLinkListener(WelcomeMessage owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
      SettingsUtil.startActivityOrLog(owner.context, owner.expandIntent, "ExpandableMessage");
  }
}

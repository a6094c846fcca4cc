/*
 * Shows or hides a welcome message's expandable section on each click by switching between VISIBLE
 * and GONE; an INVISIBLE target becomes VISIBLE.
 */
package com.prilavio.toolrecordercallcore.messages;

import android.view.View;
import android.view.ViewGroup;

class ExpandToggleListener implements View.OnClickListener {
  final WelcomeMessage owner;
  final ViewGroup target;

  ExpandToggleListener(WelcomeMessage owner, ViewGroup target) {
    this.owner = owner;
    this.target = target;
  }

  @Override
  public void onClick(View v) {
    target.setVisibility(target.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
  }
}

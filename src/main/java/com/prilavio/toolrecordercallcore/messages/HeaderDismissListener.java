/*
 * On the welcome header's close button, dismisses the owner, which clears its stored flag and
 * counter, then forwards the click to the owner's listener.
 */
package com.prilavio.toolrecordercallcore.messages;

import android.view.View;

class HeaderDismissListener implements View.OnClickListener {
  final WelcomeMessage owner;

  HeaderDismissListener(WelcomeMessage owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
    owner.dismiss();
    if (owner.clickListener != null) {
      owner.clickListener.onClick(v);
    }
  }
}

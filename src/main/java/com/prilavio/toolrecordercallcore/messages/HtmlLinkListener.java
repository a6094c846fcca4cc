package com.prilavio.toolrecordercallcore.messages;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.prilavio.toolrecordercallcore.SettingsUtil;

/**
 * Opens the address held in the owner's link string resource.
 */
class HtmlLinkListener implements View.OnClickListener {
  final WelcomeMessage owner;

  HtmlLinkListener(WelcomeMessage owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(owner.context.getString(owner.getLinkResId())));
    SettingsUtil.startActivityOrLog(owner.context, intent, "WelcomeMessage");
  }
}

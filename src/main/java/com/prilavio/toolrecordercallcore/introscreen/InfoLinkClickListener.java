/*
 * Click handler for the call log page's info link that opens a fixed help URL in a viewer
 * activity.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.prilavio.toolrecordercallcore.SettingsUtil;

class InfoLinkClickListener implements View.OnClickListener {
    final CallLogPermissionPage page;

    InfoLinkClickListener(CallLogPermissionPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        // Flagging the return first makes IntroductionActivity.onPause keep the intro open instead
        // of finishing when the browser takes over.
        this.page.navigationListener.onReturned();
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://app-help.example/call-log-permissions-change"));
        SettingsUtil.startActivityOrLog(this.page.context, intent, "CallLogPermissionIntroManager");
    }
}

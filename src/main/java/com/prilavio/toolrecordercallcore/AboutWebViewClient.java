/*
 * Routes links tapped in the About activity's WebView: a URL naming the license file loads in
 * place under a "License" toolbar title, and every other URL goes to an external viewing activity.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AboutWebViewClient extends WebViewClient {
    final AboutActivity activity;

    AboutWebViewClient(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.contains("BCPROV-LICENSE.txt")) {

            view.loadUrl(url);
            activity.getSupportActionBar().setTitle("License");
            // False lets the WebView carry on loading the URL itself; true tells it the app
            // handled the link.
            return false;
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        SettingsUtil.startActivityOrLog(activity, i, "AboutActivity");
        return true;

    }
}

/*
 * Shows the bundled about page in a WebView under a toolbar titled with the about string. Links
 * are handled by AboutWebViewClient. Back returns to the about page first and leaves the activity
 * only from there, resetting the title each time.
 */
package com.prilavio.toolrecordercallcore;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;

import com.prilavio.toolrecordercall.R;

public class AboutActivity extends AppCompatActivity {

    /**
     * The web content
     */
    private WebView webView;

    @Override
    public void onBackPressed() {
        // Any page other than the about page counts as navigated away, so back reloads the start
        // page instead of stepping through WebView history; back closes the screen only from the
        // about page itself.
        if (!webView.getUrl().equals("file:///android_asset/www/about.html"))
        {
            webView.loadUrl("file:///android_asset/www/about.html");
            getSupportActionBar().setTitle(R.string.about_auto_call_recorder);
        } 
        else 
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        SettingsUtil.applyToolbarStyle(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.about_auto_call_recorder);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        webView = (WebView) findViewById(R.id.aboutwebview);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.loadUrl("file:///android_asset/www/about.html");
        webView.setWebViewClient(new AboutWebViewClient(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Reapplies the about title each time the options menu is built.
        getSupportActionBar().setTitle(R.string.about_auto_call_recorder);
        return super.onCreateOptionsMenu(menu);
    }
}

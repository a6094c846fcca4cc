/*
 * Hosts the shake settings layout with a toolbar, applying the app theme and toolbar style before
 * the layout is shown. It keeps the overlay built for the adContainer view hidden while the
 * activity exists and passes pause and resume to it. The toolbar home button finishes the
 * activity.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.overlay.Overlay;
import com.prilavio.toolrecordercallcore.overlay.OverlayFactory;

public class ShakePreferenceActivity extends AppCompatActivity {
    Context context = null;
    private Overlay adHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SettingsUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        context=this;
        getIntent().getStringExtra("action");
        setContentView(R.layout.shake_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        SettingsUtil.applyToolbarStyle(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The overlay is hidden as soon as it is created and shown again only in onDestroy.
        adHelper = OverlayFactory.create(this, prefs, (ViewGroup) findViewById(R.id.adContainer));
        adHelper.hide();
    }

    @Override
    protected void onDestroy() {
        adHelper.show();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home finishes the activity; every menu item returns true, so none is passed on.
            finish();
        }
        return true;
    }

    @Override
    protected void onPause(){
        adHelper.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        adHelper.resume();
        super.onResume();
    }
}

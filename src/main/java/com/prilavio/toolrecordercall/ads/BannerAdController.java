/*
 * Overlay that keeps a context, preferences and a container for a banner ad, all stored by init,
 * which the constructor calls. setListener is the only hook with behavior: the first time, it
 * fills in a default ad unit id, and it then calls hide.
 */
package com.prilavio.toolrecordercall.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.overlay.Overlay;

public class BannerAdController implements Overlay {

    private Context context;

    private SharedPreferences preferences;

    private ViewGroup container = null;

    /**
     * Starts empty so that setListener can tell no ad unit has been chosen yet.
     */
    private String adUnitId = "";

    public BannerAdController(Context context, SharedPreferences preferences, ViewGroup container)
    {
        init(context, preferences, container);
    }

    private Activity activity = null;

    private boolean enabled = true;

    @Override
    public void hide() {
    }

    private void init(Context context, SharedPreferences preferences, ViewGroup container)
    {
        this.context = context;
        this.preferences = preferences;
        this.container = container;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void setListener(SettingsUtil.ScreenType type) {
        // The default is written only while adUnitId is still empty, so a later call keeps the id
        // that is already set.
        if (adUnitId.isEmpty()) {
            adUnitId = "ca-app-pub-0000000000000000/0000000000";
        }
        hide();
    }

    @Override
    public void show() {
    }

}

/*
 * Overlay implementation that holds an activity, an ad unit id, a container view and a loaded flag
 * for an ad. init stores the context and the container an ad would be placed in. hide, pause,
 * resume, setListener and show are the lifecycle hooks that the Overlay interface requires.
 */
package com.prilavio.toolrecordercall.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.prilavio.toolrecordercallcore.LayoutResolver;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.overlay.Overlay;

public class AdLoader implements Overlay {

    private Activity activity;

    private String unitId;

    private Context context;

    private ViewGroup container;

    private boolean loaded;

    private LayoutResolver bannerHolder;

    public AdLoader(Activity activity, ViewGroup container)
    {
    }

    private void init(Context context, ViewGroup container)
    {
        this.context = context;
        this.container = container;
    }

    @Override
    public void hide() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void setListener(SettingsUtil.ScreenType type) {
    }

    @Override
    public void show() {
    }
    
}

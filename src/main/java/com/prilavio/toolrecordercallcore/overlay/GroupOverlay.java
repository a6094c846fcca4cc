/*
 * Fallback overlay that only wraps a view group. hide sets the group to GONE and every other
 * operation does nothing, so this class never makes the container visible.
 */
package com.prilavio.toolrecordercallcore.overlay;

import android.view.View;
import android.view.ViewGroup;

import com.prilavio.toolrecordercallcore.SettingsUtil;

final class GroupOverlay implements Overlay {
    final ViewGroup container;

    GroupOverlay(ViewGroup overlayContainer) {
        container = overlayContainer;
    }

    /**
     * Leaves the container's visibility as it already is.
     */
    @Override
    public void show() {

    }

    @Override
    public void hide() {
        container.setVisibility(View.GONE);
    }

    @Override
    public void setListener(SettingsUtil.ScreenType listener) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}

/*
 * Common lifecycle for a view laid over a screen: show, hide, pause and resume, plus a setter for
 * a screen-type listener.
 */
package com.prilavio.toolrecordercallcore.overlay;

import com.prilavio.toolrecordercallcore.SettingsUtil;

public interface Overlay {
    void hide();
    void setListener(SettingsUtil.ScreenType listener);
    void show();
    void pause();
    void resume();
}

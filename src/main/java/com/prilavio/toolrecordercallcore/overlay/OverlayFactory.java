/*
 * Chooses the overlay a screen gets. When AppConfig.shouldShowAutoSavePrompt returns false, create
 * returns a BannerAdController built with the preferences, and createForActivity returns an
 * AdLoader. When it returns true, both methods return a GroupOverlay over the same container.
 */
package com.prilavio.toolrecordercallcore.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.prilavio.toolrecordercall.ads.AdLoader;
import com.prilavio.toolrecordercall.ads.BannerAdController;
import com.prilavio.toolrecordercallcore.AppConfig;

public class OverlayFactory {
    private static Overlay createDefault(Context context, ViewGroup overlayContainer) {
        return new GroupOverlay(overlayContainer);
    }

    public static Overlay create(Context context,
                                 SharedPreferences prefs,
                                 ViewGroup container) {
        Overlay overlay;

        if (!AppConfig.shouldShowAutoSavePrompt(context)) {
            overlay = new BannerAdController(context, prefs, container);
        } else {
            overlay = createDefault(context, container);
        }

        return overlay;
    }

    /**
     * Makes the same choice as create, but for an Activity and without preferences.
     */
    public static Overlay createForActivity(Activity activity, ViewGroup container) {
        Overlay overlay;

        if (!AppConfig.shouldShowAutoSavePrompt(activity)) {
            overlay = new AdLoader(activity, container);
        } else {
            overlay = createDefault(activity, container);
        }

        return overlay;
    }
}

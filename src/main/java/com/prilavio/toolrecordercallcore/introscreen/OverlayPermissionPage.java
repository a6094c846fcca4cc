/*
 * Intro page with a button that requests the overlay permission through OverlayClickListener.
 * Swiping is free in every direction, and the page counts as done and navigable whether or not the
 * permission is granted.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.prilavio.toolrecordercall.R;

public class OverlayPermissionPage extends IntroPage {
    private Button overlayButton;

    public OverlayPermissionPage(AppCompatActivity activity, View view, int pager, int total) {
        super(activity, view, CustomViewPager.SwipeDirection.ALL, pager, total);
        // done is set here without any check of the overlay permission, and isNavigable returns
        // true without one either.
        done = true;

        overlayButton = (Button) getView().findViewById(R.id.button_overlay_permission);

        if (overlayButton != null) {
            overlayButton.setOnClickListener(new OverlayClickListener(this, activity));
        }
    }

    @Override
    public int getTitleRes() {
        return R.color.intro_button_text;
    }

    @Override
    public boolean isNavigable() {
        return true;
    }
}

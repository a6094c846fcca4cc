/*
 * Intro page where tapping one of two theme images selects the light or classic theme. Each image
 * gets a listener holding the page's root view. On a click the listener calls applyTheme, which
 * stores the choice in defaultTheme and shows only the matching selection marker, and then the
 * listener saves the choice as a preference.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.prilavio.toolrecordercall.R;

public class ThemePickerPage extends IntroPage {
    public ThemePickerPage(AppCompatActivity activity, View view, int pager, int total) {
        super(activity, view, CustomViewPager.SwipeDirection.ALL, pager, total);

        ImageView lightImage = (ImageView) view.findViewById(R.id.theme_light_image);
        if (lightImage != null) {
            // The listener gets the page root rather than the tapped image, because applyTheme
            // finds both selection markers from that root.
            lightImage.setOnClickListener(new LightThemeClickListener(this, view));
        }
        ImageView classicImage = (ImageView) view.findViewById(R.id.theme_classic_image);
        if (classicImage != null) {
            classicImage.setOnClickListener(new ClassicThemeClickListener(this, view));
        }
    }

    /**
     * defaultTheme is set even when neither marker view is in the layout. Any theme other than
     * LIGHT or CLASSIC hides both markers.
     */
    final void applyTheme(View view, PageTheme theme) {
        defaultTheme = theme;
        ImageView lightImage = (ImageView) view.findViewById(R.id.ic_selected_light_image);
        if (lightImage != null) {
            if (theme == PageTheme.LIGHT) {
                lightImage.setVisibility(View.VISIBLE);
            } else {
                lightImage.setVisibility(View.GONE);
            }
        }
        ImageView classicImage = (ImageView) view.findViewById(R.id.ic_selected_classic_image);
        if (classicImage != null) {
            if (theme == PageTheme.CLASSIC) {
                classicImage.setVisibility(View.VISIBLE);
            } else {
                classicImage.setVisibility(View.GONE);
            }
        }
    }
}

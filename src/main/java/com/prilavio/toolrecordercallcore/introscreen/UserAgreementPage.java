/*
 * Intro page that shows the user agreement, with swiping locked and an AGREE button type. When pro
 * features are on, it replaces the app icon with the pro drawable. It renders the agreement string
 * as HTML with tappable links.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AppConfig;

public class UserAgreementPage extends IntroPage {
    public UserAgreementPage(AppCompatActivity activity, View view, int pager, int total) {
        super(activity, view, CustomViewPager.SwipeDirection.NONE, IntroPageManager.IntroButtonType.AGREE, pager, total);

        // When the flag is false, the icon from the layout is left unchanged.
        if (AppConfig.proFeaturesEnabled) {
            ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon);
            if (appIcon != null) {
                appIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(activity,
                        R.drawable.ic_app_icon_pro));
            }
        }

        TextView userAgreement = (TextView) view.findViewById(R.id.user_agreement);

        if (userAgreement != null) {
            userAgreement.setText(Html.fromHtml(context.getString(R.string.user_agreement)));
            // Html.fromHtml turns anchors into link spans, but they only respond to taps once
            // LinkMovementMethod is set; without it the links show but cannot be clicked.
            userAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}

/*
 * Intro page for the call log permission step. It is marked done from the start, so the next page
 * is unlocked, and its info link opens a help page through InfoLinkClickListener.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.introscreen.CustomViewPager.SwipeDirection;

public class CallLogPermissionPage extends IntroPage {
    /**
     * Field initializers run after the IntroPage constructor has stored the view, so getView()
     * already returns the inflated page here.
     */
    private TextView linkView = (TextView)this.getView().findViewById(R.id.info_link);

    public void setupLink() {
        // Nothing to prepare for the link.
    }

    public CallLogPermissionPage(AppCompatActivity activity, View view, int pageNumber, int pageCount) {
        super(activity, view, SwipeDirection.ALL, pageNumber, pageCount);
        this.done = true;
        this.setupLink();
        if(this.linkView != null) {
            this.linkView.setOnClickListener(new InfoLinkClickListener(this));
        }
    }

    @Override
    public boolean isNavigable() {
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.color.intro_button_text;
    }
}

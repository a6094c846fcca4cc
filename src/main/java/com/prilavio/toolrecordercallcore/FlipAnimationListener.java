/*
 * Runs the second half of a two-view flip. While the first animation plays, the front image is
 * visible and the back image hidden. When that animation ends, the two swap visibility and the
 * back image starts flipAnimation, so the back image appears only once the front half has
 * finished.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

class FlipAnimationListener implements Animation.AnimationListener {
    final RecordingListFragment owner;
    final ImageView frontView;
    final ImageView backView;
    final Animation flipAnimation;

    FlipAnimationListener(RecordingListFragment owner,
                          ImageView frontView,
                          ImageView backView,
                          Animation flipAnimation) {
        this.owner = owner;
        this.frontView = frontView;
        this.backView = backView;
        this.flipAnimation = flipAnimation;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        frontView.setVisibility(View.VISIBLE);
        backView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * The back view must be visible before startAnimation, or the second animation would play on a
     * hidden view.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        frontView.setVisibility(View.INVISIBLE);
        backView.setVisibility(View.VISIBLE);
        backView.startAnimation(flipAnimation);
    }
}

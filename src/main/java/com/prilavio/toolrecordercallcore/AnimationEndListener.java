/*
 * Animation listener that reacts only when an animation ends, by calling the fragment's
 * updateActionMode; its start and repeat callbacks are empty.
 */
package com.prilavio.toolrecordercallcore;

import android.view.animation.Animation;

// Listener for Animation
class AnimationEndListener implements Animation.AnimationListener {

    final RecordingListFragment fragment;

    AnimationEndListener(RecordingListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.updateActionMode();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}

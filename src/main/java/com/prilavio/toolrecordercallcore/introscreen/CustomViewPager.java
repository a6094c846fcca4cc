/*
 * Pager that filters touch input by a SwipeDirection set from outside. Both the intercept path and
 * the touch path ask shouldIntercept first, and they return false without passing the event to
 * ViewPager when it refuses. The direction starts as NONE, so swiping stays off until setDirection
 * is called.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private float touchStartX;
    private SwipeDirection direction;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.direction = SwipeDirection.NONE;
    }

    /**
     * ALL passes every event and NONE blocks every event; LEFT and RIGHT remember the down x and
     * refuse only moves in one direction.
     */
    private boolean shouldIntercept(MotionEvent event) {
        if(this.direction == SwipeDirection.ALL) {
            return true;
        } else if(this.direction == SwipeDirection.NONE) {
            return false;
        } else if(event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchStartX = event.getX();
            return true;
        } else {
            // Up and cancel events always pass through.
            if(event.getAction() == MotionEvent.ACTION_MOVE) {
                try {
                    // For example, a down at x=100 and a move to x=140 give deltaX=40, which is
                    // refused under RIGHT; a move to x=60 gives -40, which is refused under LEFT;
                    // a zero delta passes.
                    float deltaX = event.getX() - this.touchStartX;
                    if(deltaX > 0.0F && this.direction == SwipeDirection.RIGHT) {
                        return false;
                    }

                    if(deltaX < 0.0F && this.direction == SwipeDirection.LEFT) {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.shouldIntercept(event)?super.onInterceptTouchEvent(event):false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.shouldIntercept(event)?super.onTouchEvent(event):false;
    }

    public void setDirection(SwipeDirection direction) {
        this.direction = direction;
    }

    public static enum SwipeDirection {
        ALL,
        LEFT,
        RIGHT,
        NONE
    }
}

/*
 * Base for the intro pages. It holds the inflated view, the swipe direction from which the
 * activity derives the pager's direction, the button type, and a done flag that lets the following
 * page widen its swiping. Construction binds the hosting activity as the page's context and as its
 * three listeners, and picks the button type from the page's position in the run.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.introscreen.CustomViewPager.SwipeDirection;

public abstract class IntroPage {

    /**
     * Static, so one theme value is shared by all pages; the static block starts it as LIGHT.
     */
    public static IntroPage.PageTheme defaultTheme;
    protected Context context = null;
    protected AppCompatActivity activity = null;
    protected PageReturnListener navigationListener;
    protected PageRefreshListener refreshListener;
    private View view = null;
    protected SwipeDirection direction;
    protected LeaveListener leaveListener;
    protected IntroPageManager.IntroButtonType buttonType;
    protected boolean done;

    static {
        defaultTheme = IntroPage.PageTheme.LIGHT;
    }
    

	/**
	 * Fields are reset to NONE, NEXT and not done before initPage overwrites direction and button
	 * type.
	 */
	public IntroPage(AppCompatActivity activity, View pageView, SwipeDirection swipeDirection, IntroPageManager.IntroButtonType defaultButtonType, int pageNumber, int pageCount) {
        this.direction = SwipeDirection.NONE;
        this.buttonType = IntroPageManager.IntroButtonType.NEXT;
        this.done = false;
        this.initPage(activity, pageView, swipeDirection, defaultButtonType, pageNumber, pageCount);
    }

    public IntroPage(AppCompatActivity activity, View pageView, SwipeDirection swipeDirection, int pageNumber, int pageCount) {
        this.direction = SwipeDirection.NONE;
        this.buttonType = IntroPageManager.IntroButtonType.NEXT;
        this.done = false;
        // Passes this.buttonType, which was just set to NEXT, so pages built through this
        // constructor default to a Next button.
        this.initPage(activity, pageView, swipeDirection, this.buttonType, pageNumber, pageCount);
    }

    public enum PageTheme {
        LIGHT,
        CLASSIC;
    }
    
    private void initPage(AppCompatActivity activity, View pageView, SwipeDirection swipeDirection, IntroPageManager.IntroButtonType defaultButtonType, int pageNumber, int pageCount) {
        // The activity must implement LeaveListener, PageReturnListener and PageRefreshListener,
        // otherwise these casts throw ClassCastException.
        leaveListener = (LeaveListener) activity;
   
        navigationListener = (PageReturnListener)activity;
        refreshListener = (PageRefreshListener)activity;
        this.activity = activity;
        context = activity;
        view = pageView;
        direction = swipeDirection;
        // A single page always gets OK and the last of several gets DONE; e.g. with pageCount 4,
        // page 3 gets DONE and pages 0 to 2 keep the default.
        if(pageCount == 1) {
            buttonType = IntroPageManager.IntroButtonType.OK;
        } else if(pageNumber == pageCount - 1) {
            buttonType = IntroPageManager.IntroButtonType.DONE;
        } else {
            buttonType = defaultButtonType;
        }

    }

    public interface PageReturnListener {

        void onReturned();
    }

    public interface PageRefreshListener {

        void refresh();
    }

    public interface LeaveListener {

        void onLeaving();
    }

    public interface PageSetupListener {

        void setup();
    }


    public int getButtonLabel() {
        switch(buttonType) {
            case AGREE:
                return R.string.agree;
            case NEXT:
                return R.string.next;
            case SKIP:
                return R.string.skip;
            case DONE:
                return R.string.finish;
            case OK:
                return R.string.ok;
            // NONE falls through to 0, so no string resource is returned for it.
            default:
                return 0;
        }
    }

    /**
     * Returns a color resource; updateButton uses it as the button's text color.
     */
    public int getTitleRes() {
        return R.color.intro_button_text;
    }

    public IntroPageManager.IntroButtonType getButtonType() {
        return this.buttonType;
    }

    public SwipeDirection getDirection() {
        return this.direction;
    }

    public boolean isNavigable() {
        return true;
    }

    public boolean isDone() {
        return this.done;
    }

	public View getView() {
        return this.view;
    }
}

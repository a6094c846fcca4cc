/*
 * A NavigationView that sets a class loader on its saved menu state before the standard restore
 * runs.
 */
package com.prilavio.toolrecordercallcore.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.util.AttributeSet;

public class FixedNavigationView extends NavigationView {

    public FixedNavigationView(Context context) {
        super(context);
    }

    public FixedNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // gives the saved menu state a class loader before the parent restores it
    @Override
    protected final void onRestoreInstanceState(Parcelable state) {
        if (state != null) {
            // The cast assumes the state was saved by a NavigationView; any other Parcelable type
            // would throw here.
            Bundle menuState = ((NavigationView.SavedState) state).menuState;
            if (menuState != null) {
                // The context's class loader lets the Bundle unparcel app-defined classes inside
                // the menu state when the parent reads it.
                menuState.setClassLoader(getContext().getClass().getClassLoader());
            }
        }
        super.onRestoreInstanceState(state);
    }
}

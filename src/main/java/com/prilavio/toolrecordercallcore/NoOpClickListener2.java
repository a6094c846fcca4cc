package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

/**
 * Stateless dialog click listener with an empty onClick, for any button that needs a listener but
 * no action.
 */
final class NoOpClickListener2 implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing to do
    }
}

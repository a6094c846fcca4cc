/*
 * DialogFragment subclass that declares an empty Listener interface and nothing else.
 */
package com.prilavio.toolrecordercallcore.player;

import android.support.v4.app.DialogFragment;

public class PlayerDialog extends DialogFragment {
    public interface Listener {
    }
}

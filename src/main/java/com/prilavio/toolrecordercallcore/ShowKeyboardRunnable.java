/*
 * Clears and focuses the owning fragment's search field, then asks for the soft keyboard; it does
 * nothing when the field does not exist.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardRunnable  implements Runnable
{
    final SearchMenuListener owner;

    ShowKeyboardRunnable(SearchMenuListener fragmentMenuSearch) {
        super();
        this.owner = fragmentMenuSearch;

    }

    @Override
    public void run() {
        if (owner.fragment.searchEdit != null) {
            owner.fragment.searchEdit.setText("");
            owner.fragment.searchEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) owner.fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT lets the system decide whether to show the keyboard, since the user
            // did not ask for it directly.
            imm.showSoftInput(owner.fragment.searchEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}

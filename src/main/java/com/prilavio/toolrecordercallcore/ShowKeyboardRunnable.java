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
        // Does nothing without a search input. The field is cleared and focused first, since
        // showSoftInput acts on the focused view.
        if (owner.fragment.searchInput != null) {
            owner.fragment.searchInput.setText("");
            owner.fragment.searchInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) owner.fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(owner.fragment.searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}

/*
 * Hides the contact dialog's error message as soon as the user adds characters to the name field;
 * deletions leave the message as it is.
 */
package com.prilavio.toolrecordercallcore.contact;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class CallerNameWatcher implements TextWatcher {
	final ContactAlertDialog dialog;
	
	CallerNameWatcher(ContactAlertDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Typing one letter gives count 1 and before 0, which hides the error; a backspace gives
		// count 0 and before 1, which does not.
		if (count > before) {
			dialog.errorView.setVisibility(View.INVISIBLE);
		}
	}
}

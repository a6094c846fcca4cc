/*
 * Cancel button handler that dismisses the contact dialog without saving.
 */
package com.prilavio.toolrecordercallcore.contact;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
	final ContactAlertDialog dialog;
	
	CancelClickListener(ContactAlertDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		dialog.dismiss();
   }
}

/*
 * Handles the dialog's OK button: it reads the chosen type and the entered name, shows the error
 * when the name is too short, and otherwise saves and dismisses.
 */
package com.prilavio.toolrecordercallcore.contact;

import android.view.View;

import com.prilavio.toolrecordercall.R;

class SaveClickListener implements View.OnClickListener {
	final ContactAlertDialog dialog;
	
	SaveClickListener(ContactAlertDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
    	int id = dialog.typeRadioGroup.getCheckedRadioButtonId();
    	// 1 marks a spam entry, 0 a reminder
    	int type = 0;
    	if (id == R.id.spamRadioButton) {
    		type = 1;
    	}
    	String name = dialog.callerNameField.getText().toString();
    	
    	// Names of zero or one character keep the dialog open and show the error; for example "A"
    	// is rejected and "Al" is accepted.
    	if (name == null || name.length() <= 1) {
    		dialog.errorView.setVisibility(View.VISIBLE);
    		return;
    	}
    	
    	dialog.saveContact(type, name);
    	dialog.dismiss();
   }
}

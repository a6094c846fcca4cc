/*
 * Switches the contact dialog between spam and reminder modes whenever the radio selection
 * changes. It updates the title, the name hint and the error text, restores the stored contact
 * name for spam or clears the field for a reminder, and hides the error.
 */
package com.prilavio.toolrecordercallcore.contact;

import android.view.View;
import android.widget.RadioGroup;

import com.prilavio.toolrecordercall.R;

class RadioChangeListener implements RadioGroup.OnCheckedChangeListener {
	final ContactAlertDialog dialog;
	
	RadioChangeListener(ContactAlertDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int id = dialog.typeRadioGroup.getCheckedRadioButtonId();
		if (id == R.id.spamRadioButton) {
			dialog.getDialog().setTitle(R.string.spam);
			dialog.callerNameField.setHint(R.string.caller_name_hint);
			dialog.callerNameField.setText(dialog.contactName); 
			dialog.errorView.setText(R.string.caller_name_hint);
			dialog.errorView.setVisibility(View.GONE);
		} else {
			dialog.getDialog().setTitle(R.string.reminder);
			dialog.callerNameField.setHint(R.string.reminder_hint);
			dialog.callerNameField.setText("");
			dialog.errorView.setText(R.string.reminder_hint);
			dialog.errorView.setVisibility(View.GONE);
		}
	}
}

/*
 * Dialog fragment that lets the user store a phone number with a name as a spam entry (type 1) or
 * a reminder (type 0). Its arguments supply either a name and number or a serialized Contact; when
 * a Contact is given, its values take priority. Package-visible fields are read and written by the
 * separate listener classes. SaveClickListener validates the input and calls saveContact, which
 * writes through the listener's ContactDao and reports the reloaded row. Nothing is stored unless
 * setListener has been called.
 */
package com.prilavio.toolrecordercallcore.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;

public class ContactAlertDialog extends DialogFragment {
    private static final String EXTRA_CONTACT_NAME = "contact_name";
    private static final String EXTRA_CONTACT_PHNONE_NUMBER = "phone_number";
    private static final String EXTRA_CONTACT = "contact";
    
    /**
     * Supplies the DAO used for saving and receives the contact that was saved.
     */
    public static interface ContactAlertListener {
    	public ContactDao getContactDao();
    	public void onContactSaved(Contact contact);
    }
    
    /**
     * Kept so RadioChangeListener can put the original name back when the user switches back to
     * spam.
     */
    String contactName;
    private String phoneNumber;
    private Contact contact;
    
    private Button cancelButton;
    private Button okButton;
    EditText callerNameField;
    RadioGroup typeRadioGroup;
    TextView errorView;
    
    private ContactAlertListener listener;
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Defaults to 1, which checks the spam button when no existing contact is passed.
		int type = 1;
        contactName = (String) getArguments().getString(EXTRA_CONTACT_NAME);
        phoneNumber = getArguments().getString(EXTRA_CONTACT_PHNONE_NUMBER);
        contact = (Contact) getArguments().getSerializable(EXTRA_CONTACT);
        if (contact != null) {
        	phoneNumber = contact.getPhoneNumber();
        	contactName = contact.getName(); 
        	type = contact.getType();
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View rootView = inflater.inflate(R.layout.fragment_contact_alert, null);
        callerNameField = (EditText) rootView.findViewById(R.id.callerNameText);
        callerNameField.setText(contactName);
        callerNameField.addTextChangedListener(new CallerNameWatcher(this));
        
        errorView = (TextView) rootView.findViewById(R.id.errorMsg);
        typeRadioGroup = (RadioGroup) rootView.findViewById(R.id.typeRadioGroup);
        // Any type other than 1 checks the alert button, e.g. an existing contact with type 0.
        if (type != 1) {
        	typeRadioGroup.check(R.id.alertRadioButton);
        } else {
        	typeRadioGroup.check(R.id.spamRadioButton);
        }
        typeRadioGroup.setOnCheckedChangeListener(new RadioChangeListener(this));
        okButton = (Button) rootView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new SaveClickListener(this));
        cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new CancelClickListener(this));
  
        builder.setView(rootView).setTitle(R.string.spam);

        // Create the AlertDialog object and return it
        return builder.create();
	}

    
    public void setListener(ContactAlertListener listener) {
		this.listener = listener;
	}
    
	/**
	 * Returns silently when the fragment is detached or has no listener. Otherwise it updates or
	 * inserts the contact and hands the stored row to the listener.
	 */
	final void saveContact(int type, String name) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
    	if (listener != null) {
    		// The in-memory contact is changed first so that updateContact writes the new name and
    		// type.
    		if (contact != null) {
    			contact.setName(name);
    			contact.setType(type);
    		}
    		ContactDao contactDao = listener.getContactDao();
    		Contact c;
			try {
				// The DAO is released in finally, so the database is closed even when a write or
				// the lookup throws.
				contactDao.beginTransaction();
	    		if (contact != null) {
					contactDao.updateContact(contact);
	    		} else {
	    			contactDao.insertContact(phoneNumber, type, name);
	    		}
				// The row is reloaded by phone number so the listener gets the stored id; the
				// result can be null because insertContact logs and swallows its own failures.
				c = contactDao.findContact(activity, phoneNumber);
			} finally {
				contactDao.release();
			}
    		
    		listener.onContactSaved(c);
    	}
    }
}

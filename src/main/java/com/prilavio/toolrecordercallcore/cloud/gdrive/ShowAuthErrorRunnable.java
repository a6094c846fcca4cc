/*
 * Shows a non-cancelable authentication-failure alert with the given message on the account
 * selection activity. Its OK button finishes the activity through FinishOnClickListener.
 */
package com.prilavio.toolrecordercallcore.cloud.gdrive;

import android.app.AlertDialog;
import android.util.Log;

import com.prilavio.toolrecordercall.R;

class ShowAuthErrorRunnable implements Runnable {
	final GoogleAccountSelectActivity activity;
	final String message;

	ShowAuthErrorRunnable(GoogleAccountSelectActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}
	
	@Override
	public void run() {
		// Sets the activity's allowBack flag before the dialog appears.
		activity.allowBack = true;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(R.string.authentication_failed);
    	builder.setMessage(message);
    	builder.setPositiveButton(R.string.ok, new FinishOnClickListener(this));
    	builder.setCancelable(false);
    	
        AlertDialog dialog = builder.create();
        // show can throw if the activity window is no longer valid; the error is only logged.
        try {
        	dialog.show();
        } catch(Exception e) {
        	Log.e("GoogleAccountSelectActivity", "Cant show authentication error.", e);
        }
	}

}

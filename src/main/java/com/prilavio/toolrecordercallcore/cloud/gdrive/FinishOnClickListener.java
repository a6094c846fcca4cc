/*
 * Dialog button handler that finishes the account selection activity held by the owning auth-error
 * runnable when the button is pressed.
 */
package com.prilavio.toolrecordercallcore.cloud.gdrive;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
	final ShowAuthErrorRunnable owner;
	
	FinishOnClickListener(ShowAuthErrorRunnable owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.activity.finish();
	}

}

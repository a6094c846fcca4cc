/*
 * Listener for the OK button of the Google Drive unsupported dialog. Its onClick returns at once
 * and takes no action.
 */
package com.prilavio.toolrecordercallcore.cloud;

import android.content.DialogInterface;

class GdriveDialogListener implements DialogInterface.OnClickListener
{
	final CloudErrorDialogs owner;

	GdriveDialogListener( CloudErrorDialogs cloudErrorDialogs )
	{
		owner = cloudErrorDialogs;
	}

	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		return;
	}
}

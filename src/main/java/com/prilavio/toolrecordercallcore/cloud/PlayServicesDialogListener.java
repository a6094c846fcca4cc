/*
 * Listener for the OK button of the Play Services error dialog. Its onClick returns at once and
 * takes no action.
 */
package com.prilavio.toolrecordercallcore.cloud;

import android.content.DialogInterface;

class PlayServicesDialogListener implements DialogInterface.OnClickListener
{
	final CloudErrorDialogs owner;

	PlayServicesDialogListener( CloudErrorDialogs cloudDialogs )
	{
		owner = cloudDialogs;
	}

	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		return;
	}
}

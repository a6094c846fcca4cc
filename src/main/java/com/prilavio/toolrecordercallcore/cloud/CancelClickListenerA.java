/*
 * Dialog button listener tied to a CloudSettingsActivity; its click handler is empty, so pressing
 * the button runs no code of its own.
 */
package com.prilavio.toolrecordercallcore.cloud;

import android.content.DialogInterface;

class CancelClickListenerA implements DialogInterface.OnClickListener
{
	final CloudSettingsActivity activity;

	CancelClickListenerA( CloudSettingsActivity cloudSettingsActivity )
	{
		activity = cloudSettingsActivity;
	}

	@Override
	public void onClick( DialogInterface dialog, int which )
	{

	}
}

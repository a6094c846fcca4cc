/*
 * Dialog button listener tied to a CloudSettingsFragment; its click handler is empty, so pressing
 * the button runs no code of its own.
 */
package com.prilavio.toolrecordercallcore.cloud;

import android.content.DialogInterface;

class CancelClickListenerC implements DialogInterface.OnClickListener
{
	final CloudSettingsFragment fragment;

	CancelClickListenerC( CloudSettingsFragment cloudSettingsFragment )
	{
		fragment = cloudSettingsFragment;
	}

	@Override
	public void onClick( DialogInterface dialogInterface, int enable )
	{
	}
}

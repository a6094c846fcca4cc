/*
 * Runnable that shows the confirmation dialog held by the activity it was built with.
 */
package com.prilavio.toolrecordercallcore.cloud;

class ShowDialogRunnable implements Runnable
{
	final CloudSettingsActivity activity;

	ShowDialogRunnable( CloudSettingsActivity cloudSettingsActivity )
	{
		activity = cloudSettingsActivity;
	}

	@Override
	public void run()
	{
		activity.confirmDialog.show();
	}
}

/*
 * Runnable that dismisses the progress dialog of the activity behind the given message handler.
 * When the dialog is not showing, it does nothing.
 */
package com.prilavio.toolrecordercallcore.cloud;

class DismissProgressRunnable implements Runnable
{
	final CloudSettingsActivity.ServiceMessageHandler task;

	DismissProgressRunnable( CloudSettingsActivity.ServiceMessageHandler serviceMessageHandler )
	{
		task = serviceMessageHandler;
	}

	@Override
	public void run()
	{
		if ( task.activity.progressDialog.isShowing() )
		{
			task.activity.progressDialog.dismiss();
		}
	}
}

/*
 * Builds one-message alert dialogs for cloud errors and also serves as the click listener for a
 * service chooser. Each dialog has an OK button whose listener does nothing on click. onClick maps
 * the chosen row to a settings key and opens that screen through CloudUtils.
 */
package com.prilavio.toolrecordercallcore.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.prilavio.toolrecordercall.R;

final class CloudErrorDialogs implements DialogInterface.OnClickListener
{
	final Context context;

	CloudErrorDialogs( Context context )
	{
		this.context = context;
	}
	
	private Dialog createPlayServicesDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( context );
		builder.setMessage( R.string.google_play_services_error );
		builder.setPositiveButton( R.string.ok, 
				new PlayServicesDialogListener( this ) );
		return builder.create();
	}

	private Dialog createGdriveDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( context );
		builder.setMessage( R.string.gdrive_unsupported_message );
		builder.setPositiveButton( R.string.ok, 
				new GdriveDialogListener( this ) );
		return builder.create();
	}

	/**
	 * The chooser's rows: 0 opens the Dropbox login, 1 the Google Drive login.
	 */
	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		// Any value other than 1 opens the Dropbox login, including negative button codes such as
		// DialogInterface.BUTTON_POSITIVE (-1).
		CloudUtils.openCloudSettingsFor( context, which == 1 ? "cloud.gdrive.login" : "cloud.dropbox.login" );
	}
}

/*
 * Builds the top-level settings screen. onCreatePreferences routes most entries to this fragment's
 * shared click and change handlers, which branch on lastKey after the BasePreferenceFragment super
 * call. onResume refreshes the recording-mode and recording summaries from the stored
 * "recording_mode" int. Turning the "service_run" switch off goes through a confirmation dialog
 * (ServiceRunConfirmListener / ServiceRunCancelListener), while turning it on is applied at once.
 * baseContext is set in onCreatePreferences and must be set before the handlers or onResume use
 * it.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.TwoStatePreference;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AboutActivity;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.MainActivity;
import com.prilavio.toolrecordercallcore.RecordingNotification;
import com.prilavio.toolrecordercallcore.RefreshableFragment;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.cloud.CloudUtils;

public class MainPreferenceFragment extends BasePreferenceFragment implements RefreshableFragment
{
	/**
	 * Base context of the hosting activity, used for preference reads, intents and resources; it
	 * is null until onCreatePreferences runs.
	 */
	Context baseContext;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		super.onCreatePreferences(savedInstanceState, rootKey);

		baseContext = getActivity().getBaseContext();

		// The service switch always gets the change listener below, but its enabled state and the
		// upgrade entry are set up only when no auto-save prompt is due.
		TwoStatePreference ts = (TwoStatePreference)preferenceManager.findPreference("service_run");
		if(!AppConfig.shouldShowAutoSavePrompt(getActivity())) {
			// When syncRecorderState returns true, the switch is locked and given the disabled
			// summary; otherwise it is re-enabled.
			if (AppConfig.syncRecorderState(baseContext)) {
				ts.setEnabled(false);
				ts.setSummary(getResources().getString(R.string.disabled_because_pro_is_also_installed));
			} else
				ts.setEnabled(true);

			Preference p2 = preferenceManager.findPreference("get_auto_call_recorder_pro_2");

			// With pro features on, the upgrade entry is hidden; otherwise its clicks reach
			// onPreferenceClick.
			if(AppConfig.getEnvironment().isProEnabled())
				p2.setVisible(false);
			else
				p2.setOnPreferenceClickListener(this);

		}

		preferenceManager.findPreference("share_auto_call_recorder").setOnPreferenceClickListener(this);
		ts.setOnPreferenceChangeListener(this);
		preferenceManager.findPreference("about").setOnPreferenceClickListener(this);
		preferenceManager.findPreference("terms_of_use").setOnPreferenceClickListener(this);
		preferenceManager.findPreference("privacy_policy").setOnPreferenceClickListener(this);
		preferenceManager.findPreference("cloud_dropbox").setOnPreferenceClickListener(this);
		preferenceManager.findPreference("recording_mode_screen").setOnPreferenceClickListener(this);
		preferenceManager.findPreference("shake").setOnPreferenceClickListener(this);

		preferenceManager.findPreference("copy_device_info").setOnPreferenceClickListener(this);
		// If the package lookup fails, version stays an empty string, so the app_version summary
		// is simply blank.
		String version = "";
		try
		{
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
		}

		Preference p = preferenceManager.findPreference("app_version");
		p.setSummary(version);

		// The contact filter screen is hidden below API 23.
		if(!SettingsUtil.isSdkAtLeast23())
			preferenceManager.findPreference("contact_filter_screen").setVisible(false);
	}

	@Override
	public boolean onPreferenceChange(Preference p, Object newValue)
	{
		super.onPreferenceChange(p, newValue);

		// This flag is the return value. True lets the framework store the new value; false, set
		// for the turn-off case, keeps the old value while the dialog is open.
		googlePlayRedirect = true;
		String newValueStr = newValue.toString();

		// onOptionChanged is an empty hook here that receives the key and the new value as text.
		onOptionChanged(lastKey.toString(), newValueStr);

		if (lastKey.equals("service_run"))
		{
			// The listener runs before the new value is stored, so isServiceRun returning true
			// means the user is switching the service off, which needs confirmation. Otherwise the
			// service is enabled and the recording notification refreshed.
			if (AppConfig.isServiceRun(baseContext))
			{
				googlePlayRedirect = false;
				showConfirmation(DialogType.servicerun);
			}
			else
			{
				AppConfig.setServiceRun(baseContext, true);
				RecordingNotification.getInstance(baseContext).refreshRecordingNotification();
			}
		}

		return googlePlayRedirect;
	}

	protected void onOptionChanged(String optionKey, String optionName)
	{
	}

	@Override
	public boolean onPreferenceClick(Preference p)
	{
		super.onPreferenceClick(p);

		// Uses contains, so any key with this prefix, such as "get_auto_call_recorder_pro_2",
		// opens the redirect dialog.
		if(lastKey.contains("get_auto_call_recorder_pro"))
		{
			AppConfig.showDialogFromResource(getActivity(), R.string.redirect_to_google_play, AppConfig.getEnvironment().getRedirectUrl());
		}
		else if (lastKey.equals("share_auto_call_recorder"))
		{
			shareApp(getActivity());
		}
		else if (lastKey.equals("cloud_dropbox"))
		{
			CloudUtils.openCloudSettings(getActivity());
		}
		else if (lastKey.equals("recording_mode_screen"))
		{
			// The two sub-screen branches return true to mark the click as handled; every other
			// branch ends at return false.
			Intent i = new Intent(baseContext, RecordingModePreferenceActivity.class);
			SettingsUtil.startActivityOrLog(getActivity(), i, "MainPreferenceFragment");
			return true;
		}
		else if (lastKey.equals("shake"))
		{
			Intent i = new Intent(baseContext, ShakePreferenceActivity.class);
			SettingsUtil.startActivityOrLog(getActivity(), i, "MainPreferenceFragment");
			return true;
		}
		else if (lastKey.equals(new String(AppConfig.keyBytesThree)))
		{
			try
			{
				Intent i = SettingsUtil.createPlayerIntent(getActivity());
				SettingsUtil.startActivityOrLog(baseContext, i, "MainPreferenceFragment");

				MainActivity.finishInstance();
				getActivity().finish();
			}
			catch (Exception e)
			{
			}
		}
		else if (lastKey.equals("about"))
		{
			Intent intent = new Intent(getActivity(), AboutActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is set because the start goes through the base context rather
			// than an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SettingsUtil.startActivityOrLog(baseContext, intent, "MainPreferenceFragment");
		}
		else if (lastKey.equals("terms_of_use"))
		{
			openUrl("call-recorder-terms-of-use");
		}
		else if (lastKey.equals("privacy_policy"))
		{
			// The privacy policy page path depends on whether pro features are enabled.
			openUrl(AppConfig.proFeaturesEnabled ? "call-recorder-pro-privacy-policy" : "call-recorder-privacy-policy");
		}
		else if (lastKey.equals("copy_device_info"))
		{
			SettingsUtil.copyDeviceInfo(getActivity());
		}

		return false;
	}

	/**
	 * Builds a non-cancelable Yes/Cancel dialog, so the user must pick one of the two listeners.
	 * Only servicerun sets dialogMessage; any other type shows whatever dialogMessage already
	 * holds.
	 */
	protected void showConfirmation(DialogType dialogType)
	{
		dialogBuilder = new AlertDialog.Builder(getActivity());

		switch (dialogType)
		{
		case servicerun:
			dialogMessage = resources.getString(R.string.are_you_sure_turn_off_automatic_recording);
			break;
		default:
			break;
		}

		dialogBuilder.setMessage(dialogMessage).setCancelable(false).setPositiveButton(resources.getString(R.string.yes), new ServiceRunConfirmListener(this, dialogType)).setNegativeButton(resources.getString(R.string.cancel), new ServiceRunCancelListener(this, dialogType));

		dialogBuilder.create().show();
	}

	@Override
	public void refresh()
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Defaults to 1 when unset. For example, 2 shows the built-in summary and disables the
		// recording screen, 1 shows automatic and 0 shows manual. Any other value leaves the mode
		// summary unchanged.
		int mode = SettingsUtil.readIntPref(baseContext, "recording_mode", 1);

		Preference modeScreen = preferenceManager.findPreference("recording_mode_screen");
		Preference recordingScreen = preferenceManager.findPreference("recording_screen");

		preferenceManager.findPreference("shake");

		switch (mode)
		{
		case 2:
			// Mode 2 does not change modeScreen's enabled state, so the screen keeps whatever
			// state it already had.
			modeScreen.setSummary(baseContext.getResources().getString(R.string.built_in));
			break;
		case 1:
			modeScreen.setSummary(baseContext.getResources().getString(R.string.automatic));
			modeScreen.setEnabled(true);
			break;
		case 0:
			modeScreen.setSummary(baseContext.getResources().getString(R.string.manual));
			modeScreen.setEnabled(true);
			break;
		}

		// The recording settings screen is usable only outside built-in mode (2).
		if(mode == 2)
		{
			recordingScreen.setSummary(baseContext.getResources().getString(R.string.built_in_recorder));
			recordingScreen.setEnabled(false);
		}
		else
		{
			recordingScreen.setEnabled(true);
			recordingScreen.setSummary(baseContext.getResources().getString(R.string.recording_settings));
		}
	}

	@Override
	public void onPageShown(Bundle savedInstanceState)
	{
	}

	@Override
	public void onScrolled()
	{
	}

	@Override
	public void onPageHidden()
	{
	}

	@Override
	public void onDragStarted()
	{
	}

	@Override
	public void pause()
	{
	}

	/**
	 * Inserts the path into a fixed legal-pages address and opens it with ACTION_VIEW in a new
	 * task from the base context.
	 */
	private void openUrl(String urlPath)
	{
		String url = String.format("https://legal-pages.example/%s", urlPath);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SettingsUtil.startActivityOrLog(baseContext, i, "MainPreferenceFragment");
	}

	/**
	 * Static so it can be called with any context. It does nothing when the environment has no
	 * share URL.
	 */
	public static void shareApp(Context context)
	{
		String shareUrl = AppConfig.getEnvironment().getShareUrl();

		if(shareUrl == null)
			return;

		Resources r = context.getResources();
		String extension = "txt";
		// Uses the MIME type mapped to the "txt" extension, and picks the pro or regular subject
		// and body strings from the same flag.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		int shareTitleId = AppConfig.proFeaturesEnabled ? R.string.share_app_msg_subject_pro : R.string.share_app_msg_subject;
		int shareBodyId = AppConfig.proFeaturesEnabled ? R.string.share_app_msg_body_pro : R.string.share_app_msg_body;
		String subject = r.getString(shareTitleId);
		// The body resource is a format string whose single argument receives the share URL.
		String body = String.format(r.getString(shareBodyId), shareUrl);

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType(mimeType);

		// An empty subject or body is left out of the intent rather than attached as an empty
		// extra.
		if (subject != null && !subject.equals(""))
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

		if (body != null && !body.equals(""))
			intent.putExtra(android.content.Intent.EXTRA_TEXT, body);

		try
		{
			// If starting the chooser throws, a long toast joining the failure and "use external
			// program" messages is shown instead.
			context.startActivity(Intent.createChooser(intent, r.getString(R.string.share_recording)));
		}
		catch (Exception e)
		{
			String msg = r.getString(R.string.failed_to_share) + "!\n" + r.getString(R.string.please_use_external_program);
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
			toast.show();
		}
	}
};

/*
 * Chooses the cloud service name and settings screen from the provider that CloudServiceManager
 * builds. getCloudName names a provider only while it is connected. openCloudSettingsFor opens
 * CloudSettingsActivity with a Dropbox or Google Drive action. It adds an auto-login flag when a
 * login message or a syncing Dropbox provider calls for one, and otherwise shows a chooser dialog
 * or falls back to Dropbox settings.
 */
package com.prilavio.toolrecordercallcore.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.CloudServiceAdapter;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.AppConfig;

public class CloudUtils {
    /**
     * Builds a new provider on every call; a null provider, a disconnected one, or a type other
     * than 0 or 1 all fall through to the empty string.
     */
    public static String getCloudName(Context context) {
        CloudProvider provider = new CloudServiceManager(context).createProvider();
        // provider type 0 is Dropbox, type 1 is Google Drive
        if ((provider != null) && (provider.getType() == 0) && provider.isConnected()) {
            return "Dropbox";
        } else if ((provider != null) && (provider.getType() == 1) && provider.isConnected()) {
            return "Google drive";
        }
        return "";
    }

    public static void openCloudSettings(Context context) {
        openCloudSettingsFor(context, null);
    }


    private static Dialog createCloudChooserDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // These labels must stay in the same order as the icon array passed below, Dropbox first
        // and Google Drive second.
        final String items[] =
                {context.getResources().getString(R.string.dropbox),
                 context.getResources().getString(R.string.gdrive)};

        builder.setTitle(R.string.select_cloud_service);
        // CloudErrorDialogs is passed as the click listener for the list rows, so it receives the
        // tapped position.
        builder.setAdapter(
                new CloudServiceAdapter(
                        context, R.id.text1, items,
                        new Integer[]{
                                R.drawable.ic_cloud_dropbox,
                                R.drawable.ic_cloud_gdrive }),
                new CloudErrorDialogs(context));
        return builder.create();
    }
    /**
     * Returns at once for a null context. Checks run in order, so connection state wins over the
     * message: with Dropbox connected, a "cloud.gdrive.login" message still opens Dropbox
     * settings.
     */
    public static void openCloudSettingsFor(final Context context, String message) {
        if (context == null) return;
        Intent intent = new Intent(context, CloudSettingsActivity.class);
        CloudProvider provider = 
                new CloudServiceManager(context).createProvider();
        
        //if cloud is already connected, start properly
        if((provider != null) && (provider.getType() == 0) && provider.isConnected()) {
            intent.setAction("com.solsalia.audiorecorder.cloud.DROPBOX");
            SettingsUtil.startActivityOrLog(context, intent, "Utils");
        } else if((provider != null) && (provider.getType() == 1) && provider.isConnected()) {
            intent.setAction("com.solsalia.audiorecorder.cloud.GDRIVE");
            SettingsUtil.startActivityOrLog(context, intent, "Utils");
        } else if((message != null) && message.equals("cloud.dropbox.login")) {
            intent.setAction("com.solsalia.audiorecorder.cloud.DROPBOX");            
            intent.putExtra("auto-login", true);
            SettingsUtil.startActivityOrLog(context, intent, "Utils");
        } else if((message != null) && message.equals("cloud.gdrive.login")) {
            intent.setAction("com.solsalia.audiorecorder.cloud.GDRIVE");            
            intent.putExtra("auto-login", true);
            SettingsUtil.startActivityOrLog(context, intent, "Utils");
        } else if((provider != null) && (provider.getType() == 0) && provider.isSyncing()) {
            intent.setAction("com.solsalia.audiorecorder.cloud.DROPBOX");
            intent.putExtra("auto-login", true);
            SettingsUtil.startActivityOrLog(context, intent, "Utils");
        } else if (AppConfig.getEnvironment().isFeatureEnabled(1)) {
            Dialog dialog = createCloudChooserDialog(context);
            dialog.show();
        } else {
            intent.setAction("com.solsalia.audiorecorder.cloud.DROPBOX");
            SettingsUtil.startActivityOrLog(context, intent, "Utils");
        }
    }
}

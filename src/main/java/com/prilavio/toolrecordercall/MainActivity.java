/*
 * Extends the core main screen with SDK startup, a rate prompt on back, and a binding to a
 * RemoteKeyService that lasts only from onResume to onPause. onCreate and onResume both stop early
 * while AppConfig.shouldShowAutoSavePrompt holds. Otherwise onResume binds when the environment
 * enables the remote key, and MainServiceConnection fills recorderBinder once the connection
 * arrives. onPause unbinds through the serviceBound flag, so each resume's bind is paired with at
 * most one unbind.
 */
package com.prilavio.toolrecordercall;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.remote.RemoteKeyService;
import com.manga.RateDialogHelper;
import com.manga.SdkStarter;
import com.manga.ZAndroidSDK;

public class MainActivity extends com.prilavio.toolrecordercallcore.MainActivity
{
    /**
     * Stays null until MainServiceConnection connects.
     */
    RemoteKeyService recorderBinder = null;

    /** True while bindService has registered serviceConnection; onPause relies on this to unbind. */
    private boolean serviceBound = false;
	
    /**
     * One connection object is reused for every bind and unbind, because unbindService must
     * receive the same instance that bindService registered.
     */
    private ServiceConnection serviceConnection = new MainServiceConnection(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ZAndroidSDK.init(this);
        SdkStarter.start(this);
        // While the auto-save prompt is due, setup stops after the SDK calls and initServices is
        // skipped.
        if(AppConfig.shouldShowAutoSavePrompt(this))
        	return;
        initServices();
    }
    
    private void initServices()
    {
    }
	
    public void showCloudAuthDialog() { }

    public void showCallRecordingWarning() { }
    
    @Override
    public void onDestroy()
    {
        showCallRecordingWarning();
        super.onDestroy();
    }
    
    @Override
    public void onPause()
    {
    	showCloudAuthDialog();
        // Unbinds whenever a binding is registered, and clears the flag so a second
        // pause does not unbind twice.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            recorderBinder = null;
        }
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        getStartupMessages();

        // The same prompt check blocks binding, so no remote key connection is made while the
        // prompt is pending.
        if(AppConfig.shouldShowAutoSavePrompt(this))
        	return;

        if (!AppConfig.getEnvironment().isRemoteKeyEnabled())
            return;

        Intent intent = new Intent();
        intent.setClassName("", "");
        intent.setAction(RemoteKeyService.class.getName());
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Marks the registration so that the next onPause unbinds it and clears the proxy.
        serviceBound = true;
    }
    
    public void getStartupMessages() { }
    
    @Override
    public void onBackPressed()
    {
        // The rate dialog takes the place of the normal back action until a preference flag in the
        // "apprater" file is set; once dontshowagain or click_later is true, back behaves as
        // usual.
        SharedPreferences preferences = getSharedPreferences("apprater", 0);
        if (!preferences.getBoolean("dontshowagain", false) && !preferences.getBoolean("click_later", false))
        {
            RateDialogHelper.showRateDialog(this, preferences.edit(), true);
        }
        else
        {
            super.onBackPressed();
        }
    }
}

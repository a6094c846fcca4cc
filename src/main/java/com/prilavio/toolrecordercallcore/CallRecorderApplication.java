/*
 * Application entry point that builds a CallRecorderAppHelper in onCreate to initialize the app,
 * and asks it to reapply the saved language whenever the device configuration changes.
 */
package com.prilavio.toolrecordercallcore;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class CallRecorderApplication extends Application
{
    CallRecorderAppHelper component;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        component.applySavedLanguage(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        component = new CallRecorderAppHelper();
        component.initApp(this);
    }

}

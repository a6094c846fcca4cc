package com.prilavio.toolrecordercallcore;

import com.prilavio.toolrecordercall.CallRecorderService;
import com.prilavio.toolrecordercall.MainActivity;
import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercall.RecordingListActivity;
import com.prilavio.toolrecordercall.widget.CallRecorderWidgetProvider;

/**
 * Build configuration of this edition: the free build. Pro features stay off unless unlocked at
 * run time; the classes named here are the app's own.
 */
public class AppEnvironment {
    private static final String FREE_PACKAGE = "com.prilavio.toolrecordercall";
    private static final String PRO_PACKAGE = "com.prilavio.toolrecordercallpro";

    public boolean hasProFeatures() {
        return false;
    }

    public boolean isProVersion() {
        return false;
    }

    public boolean isProEnabled() {
        return false;
    }

    /**
     * Off in this build: the unlock service's component is not known (the bind target is blank).
     */
    public boolean isRemoteKeyEnabled() {
        return false;
    }

    public boolean isCallRecordingEnabled() {
        return true;
    }

    /**
     * Feature 1 offers the cloud chooser (Google Drive besides Dropbox).
     */
    public boolean isFeatureEnabled(int feature) {
        return feature == 1;
    }

    /**
     * The screen that widgets, notifications and the intro open.
     */
    public Class<?> getServiceClass() {
        return MainActivity.class;
    }

    public Class getLaunchActivityClass() {
        return MainActivity.class;
    }

    public Class getMainActivityClass() {
        return MainActivity.class;
    }

    public Class getHistoryActivityClass() {
        return RecordingListActivity.class;
    }

    public Class getDefaultServiceClass() {
        return CallRecorderService.class;
    }

    public Class getRecordingServiceClass() {
        return CallRecorderService.class;
    }

    public Class getReceiverClass() {
        return CallRecorderWidgetProvider.class;
    }

    /**
     * The home-screen widget's layout.
     */
    public int getApiLevel() {
        return R.layout.widget_layout;
    }

    public String getAppName() {
        return "Call Recorder";
    }

    public String getPackageName() {
        return FREE_PACKAGE;
    }

    public String getFreePackageName() {
        return FREE_PACKAGE;
    }

    public String getProPackageName() {
        return PRO_PACKAGE;
    }

    /**
     * The other edition's package.
     */
    public String getPassiveModePackage() {
        return PRO_PACKAGE;
    }

    /**
     * Store page of this app, opened by the rate dialog.
     */
    public String getStorePackage() {
        return "market://details?id=" + FREE_PACKAGE;
    }

    public String getShareUrl() {
        return "https://play.google.com/store/apps/details?id=" + FREE_PACKAGE;
    }

    /**
     * Store page of the pro edition.
     */
    public String getStoreUrl() {
        return "market://details?id=" + PRO_PACKAGE;
    }

    public String getPlayStoreUrl() {
        return "market://details?id=" + PRO_PACKAGE;
    }

    public String getRedirectUrl() {
        return "market://details?id=" + PRO_PACKAGE;
    }
}

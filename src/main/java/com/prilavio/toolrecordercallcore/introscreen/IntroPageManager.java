/*
 * Decides which intro pages appear and in what order, maps them to layout resources, and builds
 * and holds one page object per type. The type list is fixed at construction from a flag and the
 * current permission and backup state. The pager adapter then calls loadLayoutIds once and
 * createPage as each position is inflated, and the activity looks pages up by position with
 * getPage. Creating the first page before the terms are agreed, or the only page of a one-page
 * run, calls back into the activity's setup through a static listener.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.prilavio.toolrecordercallcore.LayoutResolver;
import com.prilavio.toolrecordercallcore.LayoutResolver.LayoutKey;
import com.prilavio.toolrecordercallcore.PermissionUtils;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.cloud.RecordingBackup;

import java.util.ArrayList;
import java.util.List;

public class IntroPageManager {

    /**
     * Static, so it holds the most recently constructed activity until
     * IntroductionActivity.onDestroy clears it.
     */
    protected static IntroPage.PageSetupListener activityCallback;
    protected Context context = null;
    /**
     * Parallel to pageTypes once loadLayoutIds has run; until then it is empty and getPageCount
     * reports 0.
     */
    private List<Integer> layoutIds = null;
    private UserAgreementPage agreementPage = null;
    private ThemePickerPage themePage = null;
    private GivePermissionsPage permissionsPage = null;
    private RestoreRecordingsPage restorePage = null;
    private OverlayPermissionPage spamAlertPage = null;
    private CallLogPermissionPage callLogPage = null;
    /**
     * The index of a type in this list is its pager position.
     */
    protected List<LayoutKey> pageTypes = null;

    public IntroPageManager(Activity activity, int flag) {
        this.context = activity;
        this.buildPageTypes(flag);
        this.layoutIds = new ArrayList<>();
        activityCallback = (IntroPage.PageSetupListener)activity;
    }

    /**
     * Flag 0 builds the full first-run sequence, and flag 1 holds only the call log page when
     * permissions are missing; any other flag, or flag 1 with all permissions granted, leaves the
     * list empty.
     */
    private void buildPageTypes(int flag) {
        this.pageTypes = new ArrayList<>();
        switch(flag) {

            case 0:
                // For example, on Marshmallow or later with all permissions held and no backup,
                // the list is agreement, permissions, theme, so the theme page sits at index 2.
                this.pageTypes.add(LayoutKey.USER_AGREEMENT_INTRO);
                if(PermissionUtils.isMarshmallowOrLaterCheck()) {
                    this.pageTypes.add(LayoutKey.PERMISSIONS_INTRO);
                }

                if(!PermissionUtils.hasAllPermissions()) {
                    this.pageTypes.add(LayoutKey.CALL_LOG_PERMISSION_INTRO);
                }

                if(RecordingBackup.backupExists()) {
                    this.pageTypes.add(LayoutKey.RESTORE_RECORDING_LIST_INTRO);
                }

                this.pageTypes.add(LayoutKey.THEME_INTRO);
                return;
            case 1:
                if(!PermissionUtils.hasAllPermissions()) {
                    this.pageTypes.add(LayoutKey.CALL_LOG_PERMISSION_INTRO);
                }
            default:
                return;
        }
    }

    public int indexOfPageType(LayoutKey type) {
        // Returns -1 for a type not in this run's list, and callers compare that against pager
        // positions.
        return this.pageTypes.indexOf(type);
    }

    public int getPageCount() {
        return this.layoutIds != null?this.layoutIds.size(): 0;
    }

    public List<Integer> loadLayoutIds() {
        LayoutResolver resolver = new LayoutResolver(this.context);
        this.layoutIds = new ArrayList<Integer>();

        for (LayoutKey pageType : this.pageTypes) {
            this.layoutIds.add(resolver.getLayoutResource(pageType));
        }

        return this.layoutIds;
    }

    protected boolean isLastPage(int pageNumber) {
        return pageNumber == this.pageTypes.size() - 1;
    }

    protected LayoutKey getPageType(int pageNumber) {
        return this.pageTypes.get(pageNumber);
    }

    /**
     * Replaces the page held for that type, so a page re-inflated by the pager gets a new object
     * bound to the new view.
     */
    public void createPage(AppCompatActivity activity, View view, int pageNumber) {
        LayoutKey page = this.getPageType(pageNumber);
        this.isLastPage(pageNumber);
        int pageCount = this.pageTypes.size();
        switch(page) {
            case USER_AGREEMENT_INTRO:
                this.agreementPage = new UserAgreementPage(activity, view, pageNumber, pageCount);
                break;
            case THEME_INTRO:
                this.themePage = new ThemePickerPage(activity, view, pageNumber, pageCount);
                break;
            case PERMISSIONS_INTRO:
                this.permissionsPage = new GivePermissionsPage(activity, view, pageNumber, pageCount);
                break;
            case RESTORE_RECORDING_LIST_INTRO:

                this.restorePage = new RestoreRecordingsPage(activity, view, pageNumber, pageCount);
                // The disabled state is read from a preference, so a re-created restore page
                // starts with its button disabled again.
                if(SettingsUtil.readBooleanPref(this.context, "restore_button_disable", false)) {
                    this.restorePage.disableRestoreButton();
                }
                break;
            case SPAM_ALERT_INTRO:
                this.spamAlertPage = new OverlayPermissionPage(activity, view, pageNumber, pageCount);
                break;
            case CALL_LOG_PERMISSION_INTRO:
                this.callLogPage = new CallLogPermissionPage(activity, view, pageNumber, pageCount);
        }

        // Reads as (first page and terms not yet agreed) or a single-page run; in those cases the
        // activity wires its button and its page change listener.
        if(pageNumber == 0 && !SettingsUtil.readBooleanPref(this.context, "user_agree_to_terms", false) || pageCount == 1) {
            activityCallback.setup();
        }

    }

    public GivePermissionsPage getPermissionsPage() {
        return this.permissionsPage;
    }

    public RestoreRecordingsPage getRestorePage() {
        return this.restorePage;
    }

    /**
     * Returns null until createPage has built the page for that position's type.
     */
    public IntroPage getPage(int index) {
        LayoutKey page = this.getPageType(index);
        switch(page) {
            case USER_AGREEMENT_INTRO:
                return this.agreementPage;
            case THEME_INTRO:
                return this.themePage;
            case PERMISSIONS_INTRO:
                return this.permissionsPage;
            case RESTORE_RECORDING_LIST_INTRO:
                return this.restorePage;
            case SPAM_ALERT_INTRO:
                return this.spamAlertPage;
            case CALL_LOG_PERMISSION_INTRO:
                return this.callLogPage;
            default:
                return null;
        }
    }

    public static enum IntroButtonType {
        NONE,
        AGREE,
        NEXT,
        SKIP,
        DONE,
        OK
    }
}

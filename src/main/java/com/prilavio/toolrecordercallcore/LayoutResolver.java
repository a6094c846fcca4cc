/*
 * Chooses a layout resource for a screen by its height in density-independent pixels. The
 * constructor measures the display once and stores a SMALL, MEDIUM or LARGE class;
 * getLayoutResource then maps each LayoutKey to the layout made for that class. isSmall, isMedium
 * and isLarge answer from the same stored height with the same thresholds.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.util.DisplayMetrics;

import com.prilavio.toolrecordercall.R;

public class LayoutResolver {
    public enum ScreenSize {
        SMALL, MEDIUM, LARGE
    }

    public enum LayoutKey {
        USER_AGREEMENT_INTRO,
        PERMISSIONS_INTRO,
        RESTORE_RECORDING_LIST_INTRO,
        SPAM_ALERT_INTRO,
        CALL_LOG_PERMISSION_INTRO,
        THEME_INTRO,
        CONTACT_SET,
        CALL_INFO,
        DIALOG_BUILT_IN_RECORDER
    }

    Context context = null;
    private ScreenSize sizeClass = null;
    private DisplayMetrics displayMetrics = null;
    private int dpHeight = 0;

    /**
     * The height is measured once here, so a resolver kept across configuration changes keeps its
     * first size class.
     */
    public LayoutResolver(Context context) {
        this.context = context;
        displayMetrics = context.getResources().getDisplayMetrics();
        // Dividing physical pixels by density gives dp height, and the int cast truncates it.
        // Example: 1920 px at density 3.0 gives 640 dp, which is MEDIUM; 1739 px at 3.0 gives
        // 579.67, truncated to 579, which is SMALL.
        dpHeight = (int) (displayMetrics.heightPixels / displayMetrics.density);
        sizeClass = computeSizeClass();
    }

    /**
     * Below 580 dp is SMALL, 580 to 679 is MEDIUM, and 680 or more is LARGE. isSmall and isLarge
     * repeat these limits, so a change here must be made there too.
     */
    private ScreenSize computeSizeClass() {
        ScreenSize retVal = null;

        if (dpHeight < 580)
            retVal = ScreenSize.SMALL;
        else if (dpHeight < 680)
            retVal = ScreenSize.MEDIUM;
        else
            retVal = ScreenSize.LARGE;

        return retVal;
    }

    /**
     * Returns -1 only when a key has no case in the chosen switch. Every current key has one in
     * all three size classes. A null key throws NullPointerException at the enum switch. CALL_INFO
     * uses one layout for every size. CONTACT_SET and DIALOG_BUILT_IN_RECORDER each share one
     * layout between MEDIUM and LARGE.
     */
    public int getLayoutResource(LayoutKey key) {
        int layoutId = -1;

        if (sizeClass == ScreenSize.SMALL) {
            switch (key) {
                case USER_AGREEMENT_INTRO:
                    layoutId = R.layout.user_agreement_intro;
                    break;
                case PERMISSIONS_INTRO:
                    layoutId = R.layout.permissions_intro;
                    break;
                case RESTORE_RECORDING_LIST_INTRO:
                    layoutId = R.layout.restore_recording_list_intro;
                    break;
                case SPAM_ALERT_INTRO:
                    layoutId = R.layout.spam_alert_intro;
                    break;
                case CALL_LOG_PERMISSION_INTRO:
                    layoutId = R.layout.call_log_permission_msg;
                    break;
                case THEME_INTRO:
                    layoutId = R.layout.theme_intro;
                    break;
                case CONTACT_SET:
                    layoutId = R.layout.activity_contact_set;
                    break;
                case CALL_INFO:
                    layoutId = R.layout.activity_add_call_info_pop;
                    break;
                case DIALOG_BUILT_IN_RECORDER:
                    layoutId = R.layout.dialog_built_in_recorder;
                    break;
                default:
                    break;
            }
        } else if (sizeClass == ScreenSize.MEDIUM) {
            switch (key) {
                case USER_AGREEMENT_INTRO:
                    layoutId = R.layout.user_agreement_intro_medium;
                    break;
                case PERMISSIONS_INTRO:
                    layoutId = R.layout.permissions_intro_medium;
                    break;
                case RESTORE_RECORDING_LIST_INTRO:
                    layoutId = R.layout.restore_recording_list_intro_medium;
                    break;
                case SPAM_ALERT_INTRO:
                    layoutId = R.layout.spam_alert_intro_medium;
                    break;
                case CALL_LOG_PERMISSION_INTRO:
                    layoutId = R.layout.call_log_permission_msg_medium;
                    break;
                case THEME_INTRO:
                    layoutId = R.layout.theme_intro_medium;
                    break;
                case CONTACT_SET:
                    layoutId = R.layout.activity_contact_set_large_med;
                    break;
                case CALL_INFO:
                    layoutId = R.layout.activity_add_call_info_pop;
                    break;
                case DIALOG_BUILT_IN_RECORDER:
                    layoutId = R.layout.dialog_built_in_recorder_large;
                    break;
                default:
                    break;
            }
        } else if (sizeClass == ScreenSize.LARGE) {
            switch (key) {
                case USER_AGREEMENT_INTRO:
                    layoutId = R.layout.user_agreement_intro_large;
                    break;
                case PERMISSIONS_INTRO:
                    layoutId = R.layout.permissions_intro_large;
                    break;
                case RESTORE_RECORDING_LIST_INTRO:
                    layoutId = R.layout.restore_recording_list_intro_large;
                    break;
                case SPAM_ALERT_INTRO:
                    layoutId = R.layout.spam_alert_intro_large;
                    break;
                case CALL_LOG_PERMISSION_INTRO:
                    layoutId = R.layout.call_log_permission_msg_large;
                    break;
                case THEME_INTRO:
                    layoutId = R.layout.theme_intro_large;
                    break;
                case CONTACT_SET:
                    layoutId = R.layout.activity_contact_set_large_med;
                    break;
                case CALL_INFO:
                    layoutId = R.layout.activity_add_call_info_pop;
                    break;
                case DIALOG_BUILT_IN_RECORDER:
                    layoutId = R.layout.dialog_built_in_recorder_large;
                    break;
                default:
                    break;
            }
        }
        return layoutId;
    }

    /**
     * Uses non-short-circuit &, so both checks always run; the result is the same as with &&.
     */
    public boolean isMedium(){
        return !isSmall() & !isLarge();
    }

    public boolean isSmall(){
        return dpHeight < 580;
    }

    public boolean isLarge(){
        return dpHeight >= 680;
    }
}
